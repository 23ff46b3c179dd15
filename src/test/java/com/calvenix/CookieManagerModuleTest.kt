/*
 * Checks under Robolectric which cookies CookieManagerModule.clearCookies leaves for a URL in the
 * shared CookieManager store. The test seeds five cookies and calls clearCookies first with true,
 * then with false, checking the store after each call.
 */
package com.calvenix

import android.webkit.CookieManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CookieManagerModuleTest {

  @Test
  fun clearCookiesKeepsOnlyWhatItShould() {
    val url = "https://calvenix.com/campus"
    val module = CookieManagerPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication()))[0] as CookieManagerModule
    val cookies = CookieManager.getInstance()
    var resolved = 0
    val resolve = Callback { resolved++ }
    // The valueless portalApp and the unlisted other cookie are expected to be gone after the
    // first call.
    listOf("_did1=a", "JSESSIONID=s", "portalLang=en", "other=x", "portalApp").forEach { cookies.setCookie(url, it) }

    // The reject callback is null, so only resolves are counted.
    module.clearCookies(url, true, PromiseImpl(resolve, null))
    assertEquals("_did1=a; JSESSIONID=s; portalLang=en", cookies.getCookie(url))

    module.clearCookies(url, false, PromiseImpl(resolve, null))
    assertEquals("_did1=a; portalLang=en", cookies.getCookie(url))
    // Each of the two clearCookies calls resolves its promise exactly once.
    assertEquals(2, resolved)
  }
}
