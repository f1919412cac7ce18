package com.alnebex

import android.app.Activity
import android.webkit.WebView
import api.ApiServer
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The start: the Android host (Robolectric) launches the app through its manifest's launcher intent,
 *  pointed at the API stand-in on 127.0.0.1, and prints what the screen holds. Run: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val api = ApiServer()
        System.setProperty("alnebex.api.url", api.url)
        val application = RuntimeEnvironment.getApplication()
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        println("started: ${activity.javaClass.name}, API stand-in at ${api.url}")
        println("loaded URL: ${webView.lastLoadedUrl}")
        println("bridge: AndroidNative ${if (webView.getJavascriptInterface("AndroidNative") != null) "added" else "missing"}")
        println("push token: ${FirebaseMessaging.getInstance().token.result}")
        api.stop()
    }
}
