package com.alnebex

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private val PERMISSION_REQUEST_CODE = 123
    /**
     * onActivityResult handles payment results only when requestCode equals this value, which
     * handleUpiPayment passes with the chooser.
     */
    private val UPI_PAYMENT_REQUEST = 999
    /**
     * Holds the URL of the most recent payment navigation. It is set before the UPI app launches
     * and read after it returns, so it is also written in onSaveInstanceState and restored in
     * onCreate. If it is still null when a result arrives and parsing fails, extractParamsFromUrl
     * returns an empty map and the "0" and "" defaults apply.
     */
    private var lastPaymentUrl: String? = null
    /**
     * Reads the JVM system property alnebex.api.url and falls back to the literal default when it
     * is unset. Both server calls append their endpoint paths to this base.
     */
    private val apiBaseUrl = System.getProperty("alnebex.api.url", "https://api.webapp.example")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring here matters when the activity is recreated while the UPI app is in front,
        // because onActivityResult then arrives after onCreate.
        lastPaymentUrl = savedInstanceState?.getString("lastPaymentUrl")
        setContentView(R.layout.activity_main)
        setupSafeArea()
        checkAndRequestPermissions()

        // webView is lateinit, so it must be assigned before setupWebView, loadUrl, onBackPressed
        // or onActivityResult read it, or those reads throw.
        webView = findViewById(R.id.webView)
        webView.clipToPadding = false
        setupWebView()
        webView.loadUrl("https://front.webapp.example")

        // The token is only printed here. Registration with the backend happens in
        // sendTokenToServer once the page supplies a user id.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                println("🔥 FCM Token: $token")
            }
        }

    }


    private fun setupSafeArea() {
        // On API 30 and later the window draws edge to edge, and the listener pads the content
        // view by the status-bar height only. For example, a 24dp status bar gives 24dp of top
        // padding and 0 at the bottom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
            val rootView = findViewById<View>(android.R.id.content)
            rootView.setOnApplyWindowInsetsListener { v, insets ->
                val top = insets.getInsets(WindowInsets.Type.statusBars()).top
                v.setPadding(0, top, 0, 0)
                // The insets are returned as they are rather than consumed, so child views still
                // receive them.
                insets
            }
        } else {
            // Older API levels get the same layout through the legacy window flags.
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
    }

    private fun checkAndRequestPermissions() {
        val allPermissions = arrayOf(
            Manifest.permission.POST_NOTIFICATIONS
        )

        // Only permissions not yet granted are requested; if all are granted, no dialog appears.
        val missingPermissions = allPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), PERMISSION_REQUEST_CODE)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            // JavaScript and DOM storage are needed by the web app. Wide viewport together with
            // overview mode scales the page to the screen width.
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        // Exposes this object to page script as window.AndroidNative; only methods marked
        // @JavascriptInterface are callable. Such calls arrive on a WebView background thread, and
        // sendTokenToServer only starts an asynchronous Firebase task, so no views are touched
        // from that thread.
        webView.addJavascriptInterface(
            object : Any() {
                @JavascriptInterface
                fun sendUserIdToNative(userId: String) {
                    println("🔥 Received userId from WebView: $userId")
                    sendTokenToServer(userId)
                }
            },
            "AndroidNative"
        )

        webView.webViewClient = object : WebViewClient() {
            // Returning true means the app has handled the URL and the WebView does not load it.
            // The checks run in order, so a URL containing "/proccess" is treated as a payment
            // even if it also matches a later scheme.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val url = request.url.toString()

                if (url.contains("/proccess")) {
                    // Stored before launching so that onActivityResult can recover the order
                    // parameters from the query.
                    lastPaymentUrl = url
                    handleUpiPayment(url)
                    return true // Intercepted
                }

                if (url.startsWith("whatsapp://") || url.startsWith("https://wa.me/")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "App not installed", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                if (url.startsWith("tg://") || url.startsWith("https://t.me/")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "App not installed", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                // Same handling as above but without FLAG_ACTIVITY_NEW_TASK, so the target starts
                // in this activity's task.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "App not installed", Toast.LENGTH_SHORT).show()
                    }
                    return true
                }

                // Adding the browsable category and clearing the component and selector turns the
                // parsed Intent into an implicit one, resolved only by its action, data and
                // categories. If nothing resolves, the browser_fallback_url extra is loaded in the
                // WebView instead. If parsing throws, control falls through to return false.
                if (url.startsWith("intent://")) {
                    try {
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        if (intent != null && intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                        } else {
                            val fallbackUrl = intent?.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                view?.loadUrl(fallbackUrl)
                            }
                        }
                        return true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Any other URL, including ordinary http and https pages, loads inside the
                // WebView.
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Grants geolocation to every origin that asks. Because retain is false, the grant
                // is not remembered and this callback runs again for later requests.
                callback?.invoke(origin, true, false)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                this@MainActivity.runOnUiThread {
                    // Grants every resource the page requested, such as camera or microphone; the
                    // grant is posted to the UI thread.
                    request.grant(request.resources)
                }
            }
        }
    }

    // Launch UPI payment
    private fun handleUpiPayment(url: String) {
        try {
            val uri = Uri.parse(url)
            val amount = uri.getQueryParameter("amount")
            val vpa = uri.getQueryParameter("vpa")
            val payeeName = uri.getQueryParameter("payeeName")
            val orderId = uri.getQueryParameter("id")

            if (amount.isNullOrEmpty() || vpa.isNullOrEmpty()) {
                Toast.makeText(this, "Invalid payment parameters!", Toast.LENGTH_SHORT).show()
                return
            }

            // payeeName and orderId are percent-encoded, while vpa and amount are inserted exactly
            // as received.
            val upiUri = Uri.parse("upi://pay?pa=$vpa&pn=${Uri.encode(payeeName)}&am=$amount&tn=Payment%20for%20Order%20${Uri.encode(orderId)}&cu=INR")
            val upiIntent = Intent(Intent.ACTION_VIEW).apply { data = upiUri }

            // The chooser lets the user pick a UPI app, and its result comes back to
            // onActivityResult tagged with UPI_PAYMENT_REQUEST.
            val chooser = Intent.createChooser(upiIntent, "Pay with")
            startActivityForResult(chooser, UPI_PAYMENT_REQUEST)

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Payment initiation failed!", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Persisted so the payment context survives the activity being destroyed while the UPI app
        // is in front.
        outState.putString("lastPaymentUrl", lastPaymentUrl)
    }

    @SuppressLint("UseKtx")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // This runs for every result, before the requestCode check.
        val paramsFromUrl = extractParamsFromUrl(lastPaymentUrl)
        // extractParamsFromUrl maps absent parameters to "", so "0" applies only when the map is
        // empty after a parse failure. A URL with no id therefore gives "", not "0".
        val userId = paramsFromUrl["id"] ?: "0"
        val amount_data = paramsFromUrl["amount"] ?: "0"
        val hash_key=paramsFromUrl["hash_key"] ?: ""
        val type=paramsFromUrl["type"] ?: ""
        Log.d("UPI_API", "🔹 Step 1: API call started for userId = $requestCode")
        Log.d("UPI_API", "🔹 Step 1: API call started for userId = $resultCode")
        Log.d("UPI_API", "🔹 Step 1: API call started for userId = $data")
        Log.d("UPI_API", "🔹 Step 1: API call started for userId = $userId")
        // Every extra of the returned intent is serialized and sent as responsedata1 alongside the
        // raw response.
        val fullDataJson = intentToJson(data).toString()
        Log.d("UPI_API", "🔹 Step 1: API call started for userId = $fullDataJson")
        if (requestCode == UPI_PAYMENT_REQUEST) {
            // When data is null and the result code is anything other than RESULT_CANCELED,
            // nothing is reported and no page loads.
            if (data != null) {
                // UPI apps return an &-joined key=value string in the "response" extra. If it is
                // missing, status becomes FAILED, the failure page loads, and no API call is made.
                val response = data.getStringExtra("response")
                val status = response?.let { getPaymentStatus(it) } ?: "FAILED"

                if (status == "SUCCESS") {
                    // Report successful transaction
                    if (response != null) {

                        callUpiPaymentApi(userId,"SUCCESS",hash_key,type,response,fullDataJson,amount_data)
                    }
                    // The page load does not wait for the background post, so the two run
                    // concurrently.
                    webView.loadUrl("https://front.webapp.example/payment-success?id=$userId")
                } else {
                    // Handle failed transaction
                    if (response != null) {
                        callUpiPaymentApi(userId,"FAILED",hash_key,type,response,fullDataJson,amount_data)
                    }
                    webView.loadUrl("https://front.webapp.example/payment-failed?id=$userId")
                }
            } else if (resultCode == RESULT_CANCELED) {
                // Handle cancellation
                callUpiPaymentApi(userId,"CANCELLED",hash_key,type,"response",fullDataJson,amount_data)
                webView.loadUrl("https://front.webapp.example/payment-cancelled?id=$userId")
            }
        }
    }
    /**
     * Fetches the token asynchronously, then posts user_id and device_token as a form body to
     * update_token.php.
     */
    private fun sendTokenToServer(userId: String) {
        Log.d("TokenUpdate", "API call started for userId---: $userId")

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Log.d("TokenUpdate", "Firebase token fetched successfully: $token")

                // The completion listener runs on the main thread, where Android rejects network
                // I/O, so the request runs on a new thread.
                Thread {
                    try {
                        Log.d("TokenUpdate", "API call started for userId: $userId")

                        val url = URL("$apiBaseUrl/publicApi/update_token.php")
                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        conn.doOutput = true
                        conn.setRequestProperty(
                            "Content-Type",
                            "application/x-www-form-urlencoded"
                        )

                        val postData = "user_id=${URLEncoder.encode(userId, "UTF-8")}&device_token=${URLEncoder.encode(token, "UTF-8")}"
                        Log.d("TokenUpdate", "Post Data: $postData")
                        conn.outputStream.use { os -> os.write(postData.toByteArray()) }

                        val responseCode = conn.responseCode
                        Log.d("TokenUpdate", "Response Code: $responseCode")

                        // For non-2xx codes, inputStream throws and control lands in the catch, so
                        // the error body is not read here.
                        val response = conn.inputStream.bufferedReader().use { it.readText() }
                        Log.d("TokenUpdate", "Server Response: $response")

                        conn.disconnect()
                        Log.d("TokenUpdate", "API call completed successfully")

                    } catch (e: Exception) {
                        Log.e("TokenUpdate", "Error during API call", e)
                    }
                }.start()

            } else {
                Log.e("TokenUpdate", "Failed to fetch Firebase token", task.exception)
            }
        }
    }
    /**
     * Copies every extra of the intent into a JSON object. A null intent or an intent without
     * extras yields {}.
     */
    private fun intentToJson(data: Intent?): JSONObject {
        val json = JSONObject()
        if (data != null) {
            data.extras?.let { bundle ->
                for (key in bundle.keySet()) {
                    json.put(key, bundle.get(key))
                }
            }
        }
        return json
    }
    /**
     * Fire-and-forget: the caller returns immediately, and the server's reply and any failure are
     * only logged.
     */
    private fun callUpiPaymentApi(id: String,status:String,  hash_key:String,type:String,responsedata:String,fullDataJson:String,amount_data:String) {

        Thread {
            try {
                Log.d("UPI_API", "🔹 Step 1: API call started for userId = $id")

                // API URL
                val urlString = "$apiBaseUrl/publicApi/get_payment.php"
                Log.d("UPI_API", "🔹 Step 2: Connecting to URL = $urlString")

                val url = URL(urlString)
                val conn = url.openConnection() as HttpURLConnection

                // Set method and headers
                Log.d("UPI_API", "🔹 Step 3: Setting request method and headers")
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

                // Prepare post data; values are form-encoded since the UPI response itself contains '&' and '='
                fun enc(value: String) = URLEncoder.encode(value, "UTF-8")
                // Each value is form-encoded, so a response of "txnId=7&Status=SUCCESS" is sent as
                // "txnId%3D7%26Status%3DSUCCESS" and cannot split into extra fields.
                val postData = "_id=${enc(id)}&status=${enc(status)}&hash_key=${enc(hash_key)}&type=${enc(type)}&amount=${enc(amount_data)}&responsedata=${enc(responsedata)}&responsedata1=${enc(fullDataJson)}"
                Log.d("UPI_API", "🔹 Step 4: Prepared post data = $postData")

                // Write post data
                conn.outputStream.use { os ->
                    os.write(postData.toByteArray())
                    os.flush()
                }
                Log.d("UPI_API", "✅ Step 5: Post data written successfully")

                // Read response
                val responseCode = conn.responseCode
                Log.d("UPI_API", "🔹 Step 6: Response Code = $responseCode")

                // Reading errorStream for non-2xx codes lets the server's error body be logged. A
                // null errorStream makes the reader constructor throw, which lands in the catch.
                val inputStream = if (responseCode in 200..299) {
                    conn.inputStream
                } else {
                    conn.errorStream
                }

                val response = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
                Log.d("UPI_API", "✅ Step 7: Server Response = $response")

                conn.disconnect()
                Log.d("UPI_API", "🔹 Step 8: Connection closed successfully")

            } catch (e: Exception) {
                Log.e("UPI_API", "❌ ERROR OCCURRED: ${e.message}", e)
                e.printStackTrace()
            }
        }.start()
    }
    /**
     * Matches the key case-insensitively, so "txnId=7&Status=success" yields "SUCCESS". A pair
     * with more than one "=" is skipped because the split must give exactly two parts. With no
     * Status pair the result is "FAILED". Any other value, such as "SUBMITTED", is returned
     * uppercased, and onActivityResult treats it as failure.
     */
    private fun getPaymentStatus(response: String): String {
        response.split("&").forEach { param ->
            val keyValue = param.split("=")
            if (keyValue.size == 2 && keyValue[0].equals("Status", true)) {
                return keyValue[1].uppercase()
            }
        }
        return "FAILED"
    }

    /**
     * Returns all four keys, with "" for any missing parameter, or an empty map if parsing throws.
     */
    private fun extractParamsFromUrl(url: String?): Map<String, String> {
        return try {
            val uri = Uri.parse(url)
            mapOf(
                "id" to (uri.getQueryParameter("id") ?: ""),
                "amount" to (uri.getQueryParameter("amount") ?: ""),
                "hash_key" to (uri.getQueryParameter("hash_key") ?: ""),
                "type" to (uri.getQueryParameter("type") ?: "")
            )
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * Back steps through the WebView history first and leaves the activity only when there is no
     * page to return to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
