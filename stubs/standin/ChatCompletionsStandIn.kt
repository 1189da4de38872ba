/*
 * Stand-in for the user's AI chat/completions service (no AI model can be had here): a small HTTPS
 * server on this machine that speaks the protocol as ScoreAiClient sends it. It checks the Bearer
 * key, reads the JSON body's model and messages, and answers choices[0].message.content from what
 * it got: for a lyrics prompt, lines made from the prompt's theme words; for a prompt with images,
 * a score in the JSON shape ScoreAiClient.decodeRecognition reads, one quarter note for each
 * eighth of the first image's width, higher where that strip is darker. Its certificate is
 * self-signed (made with the JDK's keytool into the given folder); clients trust it through
 * sslContext. Run it alone with main(port, key, folder).
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class ChatCompletionsStandIn(private val key: String, folder: File, port: Int = 0) {
    private val password = "standin".toCharArray()
    private val store: KeyStore
    private val server: HttpsServer
    val port get() = server.address.port
    /** The endpoint to put in the app's AI settings. */
    val endpoint get() = "https://localhost:$port/v1/chat/completions"
    /** Trusts this server's certificate. */
    val sslContext: SSLContext

    init {
        val file = File(folder, "standin-ai.p12")
        if (!file.exists()) {
            folder.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-keystore", file.path, "-storetype", "PKCS12",
                "-storepass", String(password), "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1")
                .redirectErrorStream(true).start()
            check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
        }
        store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val serverContext = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        sslContext = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(serverContext)
        server.createContext("/v1/chat/completions") { exchange ->
            val (status, body) = try {
                if (exchange.requestMethod != "POST") 405 to error("method")
                else if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $key") 401 to error("invalid api key")
                else 200 to answer(JsonParser.parseString(exchange.requestBody.readBytes().decodeToString()).asJsonObject)
            } catch (e: RuntimeException) {
                400 to error(e.message ?: "bad request")
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun error(message: String) = JsonObject().apply {
        add("error", JsonObject().apply { addProperty("message", message) })
    }.toString()

    private fun answer(request: JsonObject): String {
        val model = request.get("model").asString
        require(model.isNotBlank()) { "model" }
        val parts = request.getAsJsonArray("messages").last().asJsonObject.getAsJsonArray("content")
        val text = parts.map { it.asJsonObject }.filter { it.get("type").asString == "text" }
            .joinToString("\n") { it.get("text").asString }
        val images = parts.map { it.asJsonObject }.filter { it.get("type").asString == "image_url" }
            .map { it.getAsJsonObject("image_url").get("url").asString.substringAfter("base64,") }
        val content = if (images.isNotEmpty()) recognition(images.first()) else lyrics(text)
        return JsonObject().apply {
            addProperty("object", "chat.completion")
            addProperty("model", model)
            add("choices", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("index", 0)
                    add("message", JsonObject().apply { addProperty("role", "assistant"); addProperty("content", content) })
                    addProperty("finish_reason", "stop")
                })
            })
        }.toString()
    }

    /** Four lines a verse, each built around the theme's words in turn. */
    private fun lyrics(prompt: String): String {
        val theme = prompt.substringAfter("主题：").substringBefore("。")
        val words = theme.split(Regex("[\\s,，、]+")).filter { it.isNotBlank() }.ifEmpty { listOf(theme) }
        val endings = listOf("在风里轻轻唱", "落进我心上", "陪我走过远方", "照亮回家的方向")
        return endings.mapIndexed { index, ending -> words[index % words.size] + ending }.joinToString("\n")
    }

    /** One bar of quarter notes for each half of the picture; darker strips give higher degrees. */
    private fun recognition(image: String): String {
        val picture = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(image)))
            ?: throw IllegalArgumentException("image")
        val degrees = (0 until 8).map { strip ->
            val from = picture.width * strip / 8
            val to = maxOf(from + 1, picture.width * (strip + 1) / 8)
            var dark = 0.0
            for (x in from until to) for (y in 0 until picture.height) {
                val rgb = picture.getRGB(x, y)
                dark += 1 - ((rgb shr 16 and 255) + (rgb shr 8 and 255) + (rgb and 255)) / 765.0
            }
            1 + (dark / ((to - from) * picture.height) * 6.999).toInt()
        }
        val bars = degrees.chunked(4).map { notes ->
            JsonObject().apply {
                add("notes", JsonArray().apply {
                    notes.forEach { degree -> add(JsonObject().apply { addProperty("degree", degree); addProperty("ticks", 480) }) }
                })
            }
        }
        return JsonObject().apply {
            addProperty("title", "识谱候选"); addProperty("key", "C"); addProperty("bpm", 80)
            addProperty("beats", 4); addProperty("beatUnit", 4)
            add("bars", JsonArray().apply { bars.forEach(::add) })
            add("warnings", JsonArray())
        }.toString()
    }
}

/** Starts the stand-in alone: port, key and the folder for its certificate. */
fun main(args: Array<String>) {
    val standIn = ChatCompletionsStandIn(args.getOrElse(1) { "standin-key" }, File(args.getOrElse(2) { "target/standin" }), args.getOrElse(0) { "8443" }.toInt())
    println("AI stand-in at ${standIn.endpoint}")
}
