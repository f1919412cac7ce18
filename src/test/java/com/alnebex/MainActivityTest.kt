/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and then drive
 * its WebView client, chrome client, JavaScript bridge and activity results. They check the
 * intents it starts, the toasts it shows, the URLs it loads and what a local ApiServer received.
 * Before each test the server's address is put in the alnebex.api.url system property and
 * notification permission is granted; after each test the server is stopped. `open` feeds a
 * synthetic link tap into the WebView client. `awaitOnServer` waits for the app's HTTP calls,
 * which arrive on the server's own threads.
 */
package com.alnebex

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Insets
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import api.ApiServer
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboWebSettings
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new test instance for every test, so each test gets its own server on a free
     * port, with empty tokens and payments maps.
     */
    private val api = ApiServer()
    private val application = RuntimeEnvironment.getApplication()
    /**
     * The tests trace these fields into the UPI intent: vpa becomes pa, payeeName becomes pn and
     * amount becomes am. The id 77 appears in the note, is the key the payment is stored under on
     * the server, and is the id in the result page URL. hash_key and type come back unchanged in
     * the payment report.
     */
    private val payUrl = "https://front.webapp.example/proccess?amount=150.00&vpa=shop@upi&payeeName=Shop&id=77&hash_key=h1&type=order"

    @Before
    fun pointAtApi() {
        // Set before any activity is built, because the token and payment tests read their results
        // from this server.
        System.setProperty("alnebex.api.url", api.url)
        // Granted by default so an ordinary launch has nothing to ask for; launcherStartsTheWebApp
        // denies it first to see the request.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopApi() = api.stop()

    /**
     * Returns the controller after setup rather than the activity, so one test can call recreate
     * on it; the `!!` fails the test if the manifest declares no launcher activity.
     */
    private fun launcher() = Robolectric.buildActivity(
        MainActivity::class.java, application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    ).setup()

    private fun launch(): MainActivity = launcher().get()

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webView)

    /**
     * The Boolean is the client's own answer: true means the app handled the link itself, false
     * means the WebView loads it.
     */
    private fun open(activity: Activity, url: String): Boolean =
        shadowOf(webView(activity)).webViewClient.shouldOverrideUrlLoading(webView(activity), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    /**
     * Idling the main looper runs the work the app has posted there. The server then gets up to
     * 100 reads 50 ms apart, about five seconds, and the first non-null value wins.
     */
    private fun <T> awaitOnServer(read: () -> T?): T {
        shadowOf(Looper.getMainLooper()).idle()
        repeat(100) {
            read()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("the API stand-in kept nothing")
    }

    @Test
    fun launcherStartsTheWebApp() {
        // Denied before launch so the new activity requests it; stdout is captured because the
        // push token is only visible as printed text.
        shadowOf(application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        // The finally block puts System.out back even if launch throws, so later tests still print
        // normally.
        val activity = try { launch() } finally { System.setOut(stdout) }
        val webView = webView(activity)

        assertEquals("https://front.webapp.example", shadowOf(webView).lastLoadedUrl)
        val settings = webView.settings as RoboWebSettings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled && settings.geolocationEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidNative") != null)
        assertTrue(out.toString().contains("FCM Token: ${FirebaseMessaging.getInstance().token.result}"))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        val content = activity.findViewById<View>(android.R.id.content)
        // A 48-pixel status bar inset must become exactly 48 pixels of top padding on the content
        // view.
        content.dispatchApplyWindowInsets(WindowInsets.Builder().setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 48, 0, 0)).build())
        assertEquals(48, content.paddingTop)

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission already granted, a fresh launch requests nothing.
        assertNull(shadowOf(launch()).lastRequestedPermission)
    }

    @Test
    fun pageSendsUserIdAndTheApiKeepsItsPushToken() {
        val bridge = shadowOf(webView(launch())).getJavascriptInterface("AndroidNative")
        // The bridge's class isn't known to the test, so the method is found and called by
        // reflection, as the page's script would call AndroidNative.sendUserIdToNative("42").
        bridge.javaClass.getMethod("sendUserIdToNative", String::class.java).invoke(bridge, "42")

        assertEquals(FirebaseMessaging.getInstance().token.result, awaitOnServer { api.tokens["42"] })
    }

    @Test
    fun paymentLinkOffersUpiAppsThroughTheChooser() {
        val activity = launch()

        assertTrue(open(activity, payUrl))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The same request code 999 is delivered by hand after recreation in
        // upiFailureAndCancelAreReportedAndShown.
        assertEquals(999, started.requestCode)
        assertEquals("Pay with", started.intent.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val upi = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, upi.action)
        // The tn value is "Payment for Order 77" with its spaces percent-encoded, built from
        // id=77; cu is always INR.
        assertEquals("upi://pay?pa=shop@upi&pn=Shop&am=150.00&tn=Payment%20for%20Order%2077&cu=INR", upi.dataString)
    }

    @Test
    fun paymentLinkWithoutVpaStartsNothing() {
        val activity = launch()

        // The link is still claimed (true) even though the VPA is missing; the app shows a toast
        // instead of starting anything.
        assertTrue(open(activity, "https://front.webapp.example/proccess?amount=150.00&id=77"))
        assertEquals("Invalid payment parameters!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Clears earlier reports so awaitOnServer can only see the one this call causes. It then
     * returns the chooser's result for the intent just started, and gives back the fields the
     * server stored under _id 77.
     */
    private fun answerPayment(activity: Activity, resultCode: Int, data: Intent?): Map<String, String> {
        api.payments.clear()
        open(activity, payUrl)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, data)
        return awaitOnServer { api.payments["77"] }
    }

    @Test
    fun upiSuccessIsReportedAndShown() {
        val activity = launch()
        val response = "txnId=T1&responseCode=00&Status=SUCCESS"

        val payment = answerPayment(activity, Activity.RESULT_OK, Intent().putExtra("response", response))
        // Status=SUCCESS in the UPI response becomes "SUCCESS". The raw response goes into
        // responsedata, and responsedata1 carries it wrapped as a JSON object under "response".
        assertEquals(
            mapOf("status" to "SUCCESS", "hash_key" to "h1", "type" to "order", "amount" to "150.00",
                "responsedata" to response, "responsedata1" to "{\"response\":\"$response\"}"),
            payment
        )
        assertEquals("https://front.webapp.example/payment-success?id=77", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun upiFailureAndCancelAreReportedAndShown() {
        val activity = launch()

        // Status=FAILURE is reported as "FAILED", not echoed.
        val failed = answerPayment(activity, Activity.RESULT_OK, Intent().putExtra("response", "txnId=T2&Status=FAILURE"))
        assertEquals("FAILED", failed["status"])
        assertEquals("https://front.webapp.example/payment-failed?id=77", shadowOf(webView(activity)).lastLoadedUrl)

        // A cancel with no data at all still produces a report, with status "CANCELLED".
        val cancelled = answerPayment(activity, Activity.RESULT_CANCELED, null)
        assertEquals("CANCELLED", cancelled["status"])
        assertEquals("https://front.webapp.example/payment-cancelled?id=77", shadowOf(webView(activity)).lastLoadedUrl)

        api.payments.clear()
        // The payment is opened on one instance and answered on the recreated one. hash_key h1
        // must still reach the server, so the pending payment's fields outlive recreation.
        val controller = launcher()
        open(controller.get(), payUrl)
        val recreated = controller.recreate().get()
        shadowOf(recreated).callOnActivityResult(999, Activity.RESULT_CANCELED, null)
        assertEquals("h1", awaitOnServer { api.payments["77"] }["hash_key"])
    }

    @Test
    fun chatLinksOpenTheirAppElseSayItIsMissing() {
        val activity = launch()

        assertTrue(open(activity, "https://wa.me/911234567890"))
        assertEquals("https://wa.me/911234567890", shadowOf(activity).nextStartedActivity.dataString)

        // From here an unresolvable intent makes startActivity fail, which the app turns into the
        // "App not installed" toast.
        shadowOf(application).checkActivities(true)
        assertTrue(open(activity, "tg://resolve?domain=alnebex"))
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun phoneLinksGoToTheirApp() {
        val activity = launch()

        assertTrue(open(activity, "tel:+911234567890"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("tel:+911234567890", started.dataString)

        shadowOf(application).checkActivities(true)
        assertTrue(open(activity, "mailto:shop@example.com"))
        assertEquals("App not installed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun intentLinksStartTheirAppElseLoadTheFallback() {
        val activity = launch()
        val scanner = ComponentName("com.scanner", "com.scanner.Scan")
        // The scanner activity is given a VIEW filter for the zxing scheme; the Settings activity
        // is registered with no filter at all.
        shadowOf(application.packageManager).addActivityIfNotPresent(scanner)
        shadowOf(application.packageManager).addIntentFilterForActivity(scanner, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("zxing")
        })
        shadowOf(application.packageManager).addActivityIfNotPresent(ComponentName("com.scanner", "com.scanner.Settings"))

        assertTrue(open(activity, "intent://scan/#Intent;scheme=zxing;package=com.scanner;end"))
        assertEquals("com.scanner", shadowOf(activity).nextStartedActivity.`package`)
        // A component= link to an activity with no matching filter is claimed but starts nothing.
        assertTrue(open(activity, "intent://open/#Intent;scheme=settings;component=com.scanner/.Settings;end"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // The package is unknown, so the URL-encoded browser_fallback_url is decoded and loaded in
        // the WebView instead.
        assertTrue(open(activity, "intent://scan/#Intent;scheme=zxing;package=com.missing;S.browser_fallback_url=https%3A%2F%2Fscanner.example%2Fweb;end"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("https://scanner.example/web", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun otherLinksStayInTheWebView() {
        val activity = launch()

        // A plain page on the web app's own site returns false and starts nothing, leaving the
        // WebView to load it.
        assertFalse(open(activity, "https://front.webapp.example/orders"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pagePermissionsAreGranted() {
        val chrome = shadowOf(webView(launch())).webChromeClient
        var geolocation: Pair<String?, Boolean>? = null
        // The callback records the origin and the allow flag; the retain flag is ignored.
        chrome.onGeolocationPermissionsShowPrompt("https://front.webapp.example") { origin, allow, _ -> geolocation = origin to allow }
        assertEquals("https://front.webapp.example" to true, geolocation)

        val granted = mutableListOf<String>()
        // Every resource the page asks for must be granted in the order it was asked.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://front.webapp.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
            override fun grant(resources: Array<String>) { granted += resources }
            override fun deny() {}
        })
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE), granted)
    }

    @Test
    fun backGoesBackInTheWebViewElseLeaves() {
        val activity = launch()
        // Two history entries give the WebView a page to go back to on the first press.
        shadowOf(webView(activity)).pushEntryToHistory("https://front.webapp.example")
        shadowOf(webView(activity)).pushEntryToHistory("https://front.webapp.example/orders")

        activity.onBackPressed()
        assertEquals(1, shadowOf(webView(activity)).goBackInvocations)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
