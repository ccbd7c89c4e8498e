/*
 * Stand-in for the app's server (tests and local runs): sign-up, sign-in by e-mail code, profile and
 * device info (AuthApi, NotificationApi.updateDeviceInfo). A code is made per request and "mailed" by
 * printing it on the console; only that code is accepted. The sign-up mail also carries an e-mail
 * verification token (verify-email).
 */
package org.meldaren.emassa.stubs

import java.security.SecureRandom

object AuthRoutes : Area() {
    private val random = SecureRandom()

    /** The last code sent to each e-mail address. */
    val codes = HashMap<String, String>()

    /** E-mail verification tokens sent at sign-up, to their e-mail address. */
    val emailTokens = HashMap<String, String>()

    override fun reset() {
        codes.clear()
        emailTokens.clear()
    }

    fun register(email: String, name: String): Account {
        StandIn.user(email)?.let { if (it.confirmed) fail(409, "E-mail já cadastrado") else StandIn.users.remove(it.id) }
        return Account(newId(), email, name).also { StandIn.users[it.id] = it }
    }

    private fun mail(email: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = code
        println("[e-mail para $email] Seu código Emassa: $code")
        return "Código enviado para $email"
    }

    private fun checkCode(call: Call): Account {
        val email = call.str("email")!!
        val user = StandIn.user(email) ?: fail(404, "Usuário não encontrado")
        if (codes[email] == null || codes[email] != call.str("code")) fail(400, "Código inválido")
        codes.remove(email)
        return user
    }

    init {
        on("POST", "api/register/customer") { call ->
            val email = call.str("email")!!
            register(email, "${call.str("firstName")} ${call.str("lastName")}").apply {
                birthDate = call.str("birthDate")
                phone = call.str("phone")
            }
            val token = newId().also { emailTokens[it] = email }
            println("[e-mail para $email] Token de verificação: $token")
            mapOf("message" to mail(email))
        }
        on("POST", "api/verify-email") { call ->
            val user = emailTokens.remove(call.str("token"))?.let { StandIn.user(it) } ?: fail(400, "Token inválido ou expirado")
            user.confirmed = true
            mapOf("message" to "E-mail verificado", "user_id" to user.id)
        }
        on("POST", "api/register/confirm") { call ->
            val user = checkCode(call)
            user.confirmed = true
            mapOf("message" to "E-mail confirmado", "user_id" to user.id, "user" to user.json())
        }
        on("POST", "api/login/send-otp") { call ->
            val email = call.str("email")!!
            if (StandIn.user(email)?.confirmed != true) fail(404, "Usuário não encontrado")
            mapOf("message" to mail(email))
        }
        on("POST", "api/login/verify-otp") { call ->
            val user = checkCode(call)
            if (!user.confirmed) fail(403, "E-mail não confirmado")
            mapOf("token" to StandIn.token(user), "user" to user.json())
        }
        on("GET", "api/customer") { it.me.json() }
        on("PUT", "api/customer") { call ->
            call.me.apply {
                call.str("name")?.let { name = it }
                call.str("birth_date")?.let { birthDate = it }
                call.num("weight")?.let { weight = it.toDouble() }
                call.num("height")?.let { height = it.toDouble() }
                call.str("gender")?.let { gender = it }
                call.str("phone")?.let { phone = it }
            }.json()
        }
        on("POST", "api/device-info") { call ->
            call.me.device = call.body
            mapOf("message" to "Dispositivo registrado")
        }
    }
}
