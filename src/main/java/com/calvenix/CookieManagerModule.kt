package com.calvenix

import android.util.Log
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.network.ForwardingCookieHandler
import java.net.URI

/**
 * Bridge module that JavaScript reaches as CookieManager.
 */
class CookieManagerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Reading, clearing and writing back all use this one handler.
   */
  val cookieHandler = ForwardingCookieHandler(reactContext)

  companion object {
    const val IDENTIFIER = "_did"
    const val JSESSIONID = "JSESSIONID"
    const val PORTALLANG = "portalLang"

    // clearCookies keeps cookies with these exact names, keeps names starting with IDENTIFIER, and
    // keeps JSESSIONID only when keepSession is true.
    val campusCookies = setOf(
      "appName",
      "campus_hybrid_app",
      PORTALLANG,
      "portalApp"
    )
  }

  override fun getName(): String {
    return "CookieManager"
  }

  @ReactMethod
  fun clearCookies(campusUrl: String, keepSession: Boolean, promise: Promise) {
    val uri = URI(campusUrl)
    // Only the first Cookie header value is parsed; if there is none, every cookie is cleared and
    // nothing is restored.
    val existingCookiesHeaderList = cookieHandler.get(uri, mutableMapOf()) ["Cookie"]

    val existingCookies = mutableMapOf<String, String>()

    // Each pair is split at the first "=" only, so a value like "a=b" stays whole; pairs without
    // "=" are skipped.
    existingCookiesHeaderList?.get(0)?.split(";")?.forEach { cookie ->
      val cookieEntry = cookie.split("=", limit = 2)

      if (cookieEntry.size < 2)
        return@forEach

      val keepAnyway = cookieEntry[0].trim().startsWith(IDENTIFIER)
        || campusCookies.contains(cookieEntry[0].trim())
        || (keepSession && cookieEntry[0].trim() == JSESSIONID)

      if (keepAnyway)
        existingCookies [cookieEntry[0].trim()] = cookieEntry[1].trim()
    }

    val cookiesToKeep = existingCookies.map {
      val rule = when {
        // Example: "_did42" with value v is written back as "_did42=v; Path=/campus".
        it.key.startsWith(IDENTIFIER) || it.key == JSESSIONID -> "; Path=/campus"
        it.key == PORTALLANG -> "; Path=/"
        else -> ""
      }
      "${it.key}=${it.value}$rule"
    }

    // Once every cookie is cleared, write back the ones that should survive
    val onCleared = object: Callback {
      override fun invoke(vararg args: Any?) {
        val headers = mutableMapOf<String, List<String>>()
        headers["Set-Cookie"] = cookiesToKeep

        try {
          cookieHandler.put(uri, headers)
        } catch (e: Exception) {
          Log.e(name, "Failed to replace cookie after clearing", e)
        } finally {
          // The promise resolves even if writing back fails.
          promise.resolve(null)
        }
      }
    }

    // Writing back waits for this asynchronous clear, so the list of kept cookies is built before
    // it runs.
    cookieHandler.clearCookies(onCleared)
  }
}
