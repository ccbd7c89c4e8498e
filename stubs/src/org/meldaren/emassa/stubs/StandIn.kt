/*
 * Stand-in for the Emassa app's server, for tests and local runs: a small HTTP server on 127.0.0.1
 * that answers the paths the app's Retrofit interfaces call, keeps its data in memory per user and
 * computes every answer from what it was sent. The e-mail codes it "mails" are printed on its console.
 * Each area's routes are in its own file (AuthRoutes, SocialRoutes, TrackingRoutes, BodyRoutes,
 * ReleaseRoutes); this file holds the server, the users and the test API.
 */
package org.meldaren.emassa.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Collections
import java.util.UUID

/** A user of the stand-in, with the profile the app sends (CustomerInfo's fields). */
class Account(val id: String, val email: String, var name: String) {
    var confirmed = false
    var birthDate: String? = null
    var phone: String? = null
    var weight: Double? = null
    var height: Double? = null
    var gender: String? = null
    var device: Map<String, Any?> = emptyMap()

    /** The app's User DTO. */
    fun json(): Map<String, Any?> = mapOf(
        "id" to id, "name" to name, "email" to email,
        "customer_info" to mapOf(
            "name" to name, "birth_date" to birthDate, "weight" to weight,
            "height" to height, "gender" to gender, "phone" to phone
        )
    )
}

/** An answer other than 200: HTTP status and a message. */
class Fail(val code: Int, message: String) : Exception(message)

fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

fun now(): String = Instant.now().toString()

fun newId(): String = UUID.randomUUID().toString()

/** One request as a route sees it. */
class Call(val params: Map<String, String>, val query: Map<String, String>, val body: Map<String, Any?>, val user: Account?) {
    /** The signed-in user; 401 without a valid token. */
    val me: Account get() = user ?: fail(401, "Não autorizado")
    operator fun get(param: String): String = params.getValue(param)
    fun str(key: String): String? = body[key] as String?
    fun num(key: String): Number? = body[key] as Number?
}

class Route(val method: String, val pattern: List<String>, val handle: (Call) -> Any?)

/** An area of the API: its routes and its data. */
abstract class Area {
    val routes = mutableListOf<Route>()
    protected fun on(method: String, path: String, handle: (Call) -> Any?) {
        routes += Route(method, path.split('/'), handle)
    }
    abstract fun reset()
}

object StandIn {
    private const val SERVER_KEY = "emassa.standin.server"
    private val json = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()
    private val areas: List<Area> = listOf(AuthRoutes, SocialRoutes, TrackingRoutes, BodyRoutes, ReleaseRoutes)
    private var base: String? = null

    /** Users by id, and the user id of each token handed out. */
    val users = LinkedHashMap<String, Account>()
    val tokens = HashMap<String, String>()

    /** "METHOD /path" of every request received, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** While true every request answers HTTP 500. */
    @Volatile var failing = false

    /**
     * Starts the server once per JVM (port 0: a free one) and points the app's ApiClient at it through
     * emassa.api.url / emassa.web.url. Robolectric loads this class again in each sandbox: the server
     * is kept in the system properties and this loader's routes take it over. Returns the base URL.
     */
    @Synchronized
    fun start(port: Int = 0): String = base ?: synchronized(System.getProperties()) {
        val props = System.getProperties()
        val server = props[SERVER_KEY] as HttpServer?
            ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
                .also { it.start(); props[SERVER_KEY] = it }
        runCatching { server.removeContext("/") }
        server.createContext("/") { answer(it) }
        val url = "http://127.0.0.1:${server.address.port}/"
        System.setProperty("emassa.api.url", url + "api/")
        System.setProperty("emassa.web.url", url)
        url.also { base = it }
    }

    /** Clears all data (users, codes, social graph, records, releases back to the app's own). */
    @Synchronized
    fun reset() {
        users.clear()
        tokens.clear()
        requests.clear()
        failing = false
        areas.forEach { it.reset() }
    }

    /** The last code "mailed" to this address. */
    @Synchronized
    fun lastCode(email: String): String? = AuthRoutes.codes[email]

    /** Registers and confirms a user; returns a token for "auth_token" in "emassa_prefs". */
    @Synchronized
    fun createUser(email: String, firstName: String, lastName: String): String {
        val user = AuthRoutes.register(email, "$firstName $lastName")
        user.confirmed = true
        return token(user)
    }

    /** Puts a release on the list the version API answers from (the newest versionCode is latest). */
    @Synchronized
    fun addRelease(version: String, versionCode: Int, releaseNotes: String = "Versão $version", isRequired: Boolean = false) =
        ReleaseRoutes.add(version, versionCode, releaseNotes, isRequired)

    @Synchronized
    fun user(email: String): Account? = users.values.find { it.email.equals(email, ignoreCase = true) }

    internal fun token(user: Account): String = newId().also { tokens[it] = user.id }

    private fun answer(exchange: HttpExchange) {
        val (code, reply) = synchronized(this) {
            try {
                200 to route(exchange)
            } catch (e: Fail) {
                e.code to mapOf("message" to e.message)
            } catch (e: Exception) {
                500 to mapOf("message" to e.toString())
            }
        }
        val bytes = json.toJson(reply ?: mapOf("message" to "ok")).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any? {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trim('/')
        requests += "$method /$path"
        if (failing) fail(500, "Falha do servidor")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        @Suppress("UNCHECKED_CAST")
        val body = (if (text.isBlank()) null else json.fromJson(text)) as Map<String, Any?>? ?: emptyMap()
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let { tokens[it] }?.let { users[it] }
        val segments = path.split('/')
        for (route in areas.flatMap { it.routes }) {
            if (route.method != method || route.pattern.size != segments.size) continue
            val params = HashMap<String, String>()
            val matches = route.pattern.indices.all { i ->
                val p = route.pattern[i]
                if (p.startsWith('{')) { params[p.trim('{', '}')] = segments[i]; true } else p == segments[i]
            }
            if (matches) return route.handle(Call(params, query, body, user))
        }
        fail(404, "Não encontrado: $method /$path")
    }
}

/** Runs the stand-in on its own: optional argument, the port. */
fun main(args: Array<String>) {
    println("Stand-in do servidor Emassa em " + StandIn.start(args.firstOrNull()?.toInt() ?: 0))
}
