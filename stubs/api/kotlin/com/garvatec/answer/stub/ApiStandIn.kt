/*
 * Stand-in for the quiz site's API (the real server is not here): a small HTTPS server on 127.0.0.1:443
 * that answers the app's domain and update calls and serves the files the page and the upgrade fetch.
 * Every answer is computed from the request and the served files. The JVM maps the site's host names
 * to 127.0.0.1 (-Djdk.net.hosts.file) and trusts the key pair made at build time (-Djavax.net.ssl.trustStore).
 */
package com.garvatec.answer.stub

import com.garvatec.answer.core.comm.util.DesCipher
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ApiStandIn private constructor() {

    /** The domain handed out by /api/v1/app/domain. */
    @Volatile
    var domain = "https://localhost"

    /** Each request as "METHOD /path?query", oldest first. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** The decrypted `data` of each domain request. */
    val domainRequests: MutableList<JSONObject> = CopyOnWriteArrayList()

    private val stubDir = File(System.getProperty("stub.dir", "target/stub"))
    private val filesDir = File(stubDir, "files")
    private val updateManifest = File("stubs/api/update/AndroidManifest.xml")

    private fun start() {
        val password = System.getProperty("stub.password", "stubpass").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(File(stubDir, "stub.p12")).use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keyManagers.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (t: Throwable) {
                t.printStackTrace()
                send(exchange, 500, t.toString().toByteArray())
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests.add("${exchange.requestMethod} $uri")
        when {
            uri.path == "/api/v1/app/domain" && exchange.requestMethod == "POST" -> answerDomain(exchange)
            uri.path == "/api/v1/app/update" -> answerUpdate(exchange, query(uri.rawQuery))
            uri.path == "/redirect" -> {
                // to=<path> redirects there; without it the redirect points back at itself
                exchange.responseHeaders.add("Location", query(uri.rawQuery)["to"] ?: "/redirect")
                send(exchange, 302, ByteArray(0))
            }
            uri.path.startsWith("/files/") -> {
                val file = File(filesDir, uri.path.removePrefix("/files/"))
                if (file.isFile && file.parentFile == filesDir) {
                    val body = file.readBytes()
                    // ?chunked answers without a Content-Length; ?cut closes the connection halfway through the body
                    when (uri.query) {
                        "chunked" -> {
                            exchange.sendResponseHeaders(200, 0)
                            exchange.responseBody.write(body)
                        }
                        "cut" -> {
                            exchange.sendResponseHeaders(200, body.size.toLong())
                            exchange.responseBody.write(body, 0, body.size / 2)
                            exchange.responseBody.flush()
                        }
                        else -> send(exchange, 200, body)
                    }
                } else {
                    send(exchange, 404, "no such file".toByteArray())
                }
            }
            else -> send(exchange, 404, "not found".toByteArray())
        }
    }

    private fun answerDomain(exchange: HttpExchange) {
        val form = query(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        val raw = form["data"] ?: ""
        val data = try {
            // DesCipher hands back what it cannot decrypt as it is
            val plain = DesCipher.decrypt(raw)
            if (plain == raw) throw IllegalArgumentException("not encrypted")
            JSONObject(plain)
        } catch (e: Throwable) {
            send(exchange, 400, "data does not decrypt".toByteArray())
            return
        }
        domainRequests.add(data)
        val answer = JSONObject().put("domain", DesCipher.encrypt(domain))
        sendJson(exchange, JSONObject().put("data", answer.toString()))
    }

    private fun answerUpdate(exchange: HttpExchange, params: Map<String, String>) {
        val apk = File(filesDir, "update.apk")
        val manifest = updateManifest.readText()
        fun attribute(name: String) = Regex("android:$name=\"([^\"]*)\"").find(manifest)!!.groupValues[1]
        val versionCode = attribute("versionCode").toInt()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val data = JSONObject()
                .put("version_code", versionCode)
                .put("version_name", attribute("versionName"))
                .put("download_url", "https://${exchange.requestHeaders.getFirst("Host")}/files/${apk.name}")
                .put("sha256", sha256)
                .put("release_notes", "${params["version_name"]} -> ${attribute("versionName")}")
                .put("update_type", 2)
        sendJson(exchange, JSONObject().put("status", 0).put("data", data))
    }

    private fun query(raw: String?): Map<String, String> =
            (raw ?: "").split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }

    private fun sendJson(exchange: HttpExchange, json: JSONObject) {
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        send(exchange, 200, json.toString().toByteArray(Charsets.UTF_8))
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
    }

    companion object {
        private var running: ApiStandIn? = null

        /** The one stand-in of this JVM, started on first use. */
        @Synchronized
        fun start(): ApiStandIn = running ?: ApiStandIn().also { it.start(); running = it }
    }
}
