// Stand-in for the web app's API (https://api.webapp.example/publicApi/...), which can't be reached here.
// update_token.php keeps the device token of each user_id; get_payment.php keeps the payment fields of each _id.
// Each answers, form-encoded, with what it kept for the request. It listens on 127.0.0.1 on a free port.
package api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

class ApiServer {

    val tokens = ConcurrentHashMap<String, String>()
    val payments = ConcurrentHashMap<String, Map<String, String>>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/publicApi/update_token.php") { exchange ->
            val form = readForm(exchange)
            val userId = form.getValue("user_id")
            tokens[userId] = form.getValue("device_token")
            answer(exchange, mapOf("user_id" to userId, "device_token" to tokens.getValue(userId)))
        }
        createContext("/publicApi/get_payment.php") { exchange ->
            val form = readForm(exchange)
            val id = form.getValue("_id")
            payments[id] = form - "_id"
            answer(exchange, mapOf("_id" to id) + payments.getValue(id))
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun readForm(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.bufferedReader().readText().split("&").filter { it.isNotEmpty() }.associate {
            val keyValue = it.split("=", limit = 2)
            URLDecoder.decode(keyValue[0], "UTF-8") to URLDecoder.decode(keyValue.getOrElse(1) { "" }, "UTF-8")
        }

    private fun answer(exchange: HttpExchange, fields: Map<String, String>) {
        val body = fields.entries.joinToString("&") {
            "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}"
        }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/x-www-form-urlencoded")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
