// Stand-in for the chat server, which is outside this repository: the chat API routes that the
// app calls, served over HTTPS on 127.0.0.1 with a certificate made for this run, holding its
// accounts, devices, events, attachments and replies in memory. message() plays the other party.
package net.calladex.mobile

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class ChatServer : AutoCloseable {
  private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val base: String get() = "https://127.0.0.1:${server.address.port}"

  /** Bearer token to account id; an unknown token answers 401. */
  private val sessions = ConcurrentHashMap<String, String>()
  private val inactive = ConcurrentHashMap.newKeySet<String>()
  val events = CopyOnWriteArrayList<JSONObject>()
  private val previews = ConcurrentHashMap<String, JSONObject>()
  private val attachments = ConcurrentHashMap<String, ByteArray>()
  /** Device id to {pushToken, bindingId, channelId, enabled, received}. */
  val devices = ConcurrentHashMap<String, JSONObject>()
  /** Client message id to {eventId, text}: each reply is added to its event's conversation once. */
  val replies = ConcurrentHashMap<String, JSONObject>()

  init {
    server.httpsConfigurator = HttpsConfigurator(ssl)
    // The device trusts this certificate, as it would the chat server's.
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  fun signIn(accountId: String): String = UUID.randomUUID().toString().also { sessions[it] = accountId }

  fun signOut(token: String) { sessions.remove(token) }

  /** The account's chat access ends: its calls answer the sign-in message. */
  fun deactivate(accountId: String) { inactive += accountId }

  /** A message from [name] arrives for the account and binding; returns its event, as pushed. */
  fun message(accountId: String, bindingId: String, name: String, text: String, mediaType: String = "",
              media: ByteArray? = null, canReply: Boolean = true): JSONObject {
    val eventId = "evt-${events.size + 1}"
    val event = JSONObject().put("eventId", eventId).put("type", "chat").put("accountId", accountId)
      .put("bindingId", bindingId).put("kind", "message").put("companyId", accountId).put("receiverId", name)
    val mediaUrl = if (media == null) "" else "$base/api/chat/attachments/$eventId".also { attachments[eventId] = media }
    previews[eventId] = JSONObject().put("name", name).put("text", text).put("canReply", canReply)
      .put("mediaType", mediaType).put("mediaUrl", mediaUrl)
    events += event
    return event
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.path
    val account = sessions[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
      ?: return answer(exchange, 401, JSONObject().put("success", false))
    if (account in inactive) return answer(exchange, 200, JSONObject().put("success", false)
      .put("message", "Please sign in with an active chat account."))
    if (exchange.requestMethod == "GET" && path.startsWith("/api/chat/attachments/")) {
      val bytes = attachments[path.substringAfterLast('/')] ?: return answer(exchange, 404, JSONObject())
      exchange.sendResponseHeaders(200, bytes.size.toLong())
      exchange.responseBody.write(bytes)
      return
    }
    val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    val device = devices.getOrPut(body.optString("deviceId")) { JSONObject().put("received", JSONArray()) }
    val received = device.getJSONArray("received")
    val event = events.firstOrNull { it.getString("eventId") == body.optString("eventId") && it.getString("accountId") == account }
    val data = when (path) {
      "/api/chat/settings/device" -> {
        for (key in listOf("pushToken", "provider", "bindingId", "channelId", "enabled")) device.put(key, body.get(key))
        JSONObject()
      }
      "/api/chat/settings/device/received-batch" -> {
        val ids = body.getJSONArray("eventIds")
        for (index in 0 until ids.length()) received.put(ids.getString(index))
        JSONObject()
      }
      "/api/chat/settings/device/check" -> JSONObject().put("events", JSONArray(events.filter { candidate ->
        candidate.getString("accountId") == account &&
          (body.optString("bindingId").isEmpty() || candidate.getString("bindingId") == body.optString("bindingId")) &&
          (0 until received.length()).none { received.getString(it) == candidate.getString("eventId") }
      }))
      "/api/chat/settings/device/preview" -> event?.let { previews[it.getString("eventId")] }
      "/api/chat/settings/device/reply" -> event?.let {
        replies.putIfAbsent(body.getString("clientMessageId"),
          JSONObject().put("eventId", it.getString("eventId")).put("text", body.getString("text")))
        JSONObject()
      }
      else -> null
    } ?: return answer(exchange, 404, JSONObject().put("success", false))
    answer(exchange, 200, JSONObject().put("success", true).put("data", data))
  }

  private fun answer(exchange: HttpExchange, status: Int, payload: JSONObject) {
    val bytes = payload.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  override fun close() = server.stop(0)

  companion object {
    /** One certificate for 127.0.0.1 a run, made by the JDK's keytool. */
    private val ssl: SSLContext by lazy {
      val file = File.createTempFile("chat-server", ".p12").apply { delete(); deleteOnExit() }
      val keytool = File(System.getProperty("java.home"), "bin/keytool").path
      val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "chat", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
        "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
        "-storepass", "changeit").redirectErrorStream(true).start().waitFor()
      check(made == 0) { "keytool failed" }
      val store = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
      val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
      val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
      SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
    }
  }
}
