/*
 * Stand-in for the app's server (tests and local runs): user search, friend requests, friends, pokes,
 * challenges (SocialApi) and the notifications each of them leaves for the other user (NotificationApi).
 */
package org.meldaren.emassa.stubs

object SocialRoutes : Area() {
    val friendRequests = mutableListOf<MutableMap<String, Any?>>()
    /** Friendships, one entry per direction (user_id -> friend_id). */
    val friendships = mutableListOf<MutableMap<String, Any?>>()
    val pokes = mutableListOf<MutableMap<String, Any?>>()
    val challenges = mutableListOf<MutableMap<String, Any?>>()
    /** Each participant's progress in a challenge. */
    val progress = mutableListOf<MutableMap<String, Any?>>()
    /** Notifications with their receiver ("user_id") and read flag. */
    val notifications = mutableListOf<MutableMap<String, Any?>>()

    override fun reset() = listOf(friendRequests, friendships, pokes, challenges, progress, notifications).forEach { it.clear() }

    private fun user(id: Any?): Account = StandIn.users[id] ?: fail(404, "Usuário não encontrado")

    private fun notify(to: String, type: String, title: String, body: String) {
        notifications += mutableMapOf(
            "id" to newId(), "user_id" to to, "type" to type, "title" to title,
            "body" to body, "created_at" to now(), "read" to false
        )
    }

    /** A stored entry with the users it names embedded, as the DTOs carry them. */
    private fun withUsers(entry: Map<String, Any?>, vararg roles: String) =
        entry + roles.associate { it to StandIn.users[entry["${it}_id"]]?.json() }

    private fun mine(list: List<MutableMap<String, Any?>>, id: String, me: Account, role: String) =
        list.find { it["id"] == id && it[role] == me.id } ?: fail(404, "Não encontrado")

    /** A challenge the caller takes part in. */
    private fun joined(call: Call) = challenges.find {
        it["id"] == call["id"] && (it["creator_id"] == call.me.id || it["opponent_id"] == call.me.id)
    } ?: fail(404, "Desafio não encontrado")

    private fun friends(a: String, b: String) = friendships.any { it["user_id"] == a && it["friend_id"] == b }

    init {
        on("GET", "api/users/search") { call ->
            val me = call.me
            val q = call.query["q"].orEmpty()
            StandIn.users.values.filter {
                it.id != me.id && it.confirmed && (it.name.contains(q, true) || it.email.contains(q, true))
            }.map { it.json() }
        }
        on("POST", "api/friends/request") { call ->
            val me = call.me
            val receiver = user(call.str("receiver_id"))
            if (receiver.id == me.id || friends(me.id, receiver.id) ||
                friendRequests.any { it["status"] == "pending" && it["sender_id"] == me.id && it["receiver_id"] == receiver.id }
            ) fail(409, "Solicitação já existe")
            val request = mutableMapOf<String, Any?>(
                "id" to newId(), "sender_id" to me.id, "receiver_id" to receiver.id, "status" to "pending",
                "created_at" to now(), "updated_at" to now()
            )
            friendRequests += request
            notify(receiver.id, "friend_request", "Solicitação de amizade", "${me.name} quer ser seu amigo")
            mapOf("message" to "Solicitação enviada", "id" to request["id"])
        }
        on("GET", "api/friends/requests") { call ->
            val me = call.me
            val status = call.query["status"]
            friendRequests.filter { it["receiver_id"] == me.id && (status == null || it["status"] == status) }
                .map { withUsers(it, "sender", "receiver") }
        }
        on("POST", "api/friends/requests/{id}/respond") { call ->
            val request = mine(friendRequests, call["id"], call.me, "receiver_id")
            if (request["status"] != "pending") fail(409, "Solicitação já respondida")
            val accepted = call.str("action") == "accept"
            request["status"] = if (accepted) "accepted" else "rejected"
            request["updated_at"] = now()
            if (accepted) {
                val a = request["sender_id"] as String
                val b = request["receiver_id"] as String
                listOf(a to b, b to a).forEach { (u, f) ->
                    friendships += mutableMapOf("id" to newId(), "user_id" to u, "friend_id" to f, "created_at" to now())
                }
            }
            mapOf("message" to if (accepted) "Solicitação aceita" else "Solicitação recusada")
        }
        on("GET", "api/friends") { call ->
            val me = call.me
            friendships.filter { it["user_id"] == me.id }.map { withUsers(it, "friend") }
        }
        on("DELETE", "api/friends/{id}") { call ->
            val me = call.me
            val other = call["id"]
            if (!friends(me.id, other)) fail(404, "Amizade não encontrada")
            friendships.removeAll { (it["user_id"] == me.id && it["friend_id"] == other) || (it["user_id"] == other && it["friend_id"] == me.id) }
            mapOf("message" to "Amizade removida")
        }
        on("POST", "api/pokes") { call ->
            val me = call.me
            val receiver = user(call.str("receiver_id"))
            if (!friends(me.id, receiver.id)) fail(403, "Vocês não são amigos")
            val poke = mutableMapOf<String, Any?>(
                "id" to newId(), "sender_id" to me.id, "receiver_id" to receiver.id,
                "message" to call.str("message"), "read_at" to null, "created_at" to now()
            )
            pokes += poke
            notify(receiver.id, "poke", "Cutucada", call.str("message") ?: "${me.name} cutucou você")
            withUsers(poke, "sender", "receiver")
        }
        on("GET", "api/pokes") { call ->
            val me = call.me
            val unread = call.query["unread"] == "true"
            pokes.filter { it["receiver_id"] == me.id && (!unread || it["read_at"] == null) }
                .map { withUsers(it, "sender", "receiver") }
        }
        on("PUT", "api/pokes/{id}/read") { call ->
            mine(pokes, call["id"], call.me, "receiver_id")["read_at"] = now()
            mapOf("message" to "Cutucada lida")
        }
        on("POST", "api/challenges") { call ->
            val me = call.me
            val opponent = user(call.str("opponent_id"))
            if (!friends(me.id, opponent.id)) fail(403, "Vocês não são amigos")
            val challenge = mutableMapOf<String, Any?>(
                "id" to newId(), "creator_id" to me.id, "opponent_id" to opponent.id,
                "type" to (call.str("type") ?: "steps"), "target_value" to (call.num("target_value")?.toInt() ?: 10000),
                "start_date" to call.str("start_date"), "end_date" to call.str("end_date"), "status" to "pending",
                "winner_id" to null, "created_at" to now(), "updated_at" to now()
            )
            challenges += challenge
            notify(opponent.id, "challenge", "Novo desafio", "${me.name} te desafiou")
            withUsers(challenge, "creator", "opponent", "winner")
        }
        on("GET", "api/challenges") { call ->
            val me = call.me
            val status = call.query["status"]
            challenges.filter { (it["creator_id"] == me.id || it["opponent_id"] == me.id) && (status == null || it["status"] == status) }
                .map { withUsers(it, "creator", "opponent", "winner") }
        }
        on("POST", "api/challenges/{id}/respond") { call ->
            val challenge = mine(challenges, call["id"], call.me, "opponent_id")
            if (challenge["status"] != "pending") fail(409, "Desafio já respondido")
            challenge["status"] = if (call.str("action") == "accept") "accepted" else "rejected"
            challenge["updated_at"] = now()
            withUsers(challenge, "creator", "opponent", "winner")
        }
        on("GET", "api/challenges/{id}/progress") { call ->
            val challenge = joined(call)
            mapOf("challenge_id" to challenge["id"], "status" to challenge["status"],
                "progress" to progress.filter { it["challenge_id"] == challenge["id"] }.map { withUsers(it, "user") })
        }
        on("PUT", "api/challenges/{id}/progress") { call ->
            val challenge = joined(call)
            if (challenge["status"] != "accepted") fail(409, "Desafio não está ativo")
            val entry = progress.find { it["challenge_id"] == challenge["id"] && it["user_id"] == call.me.id }
                ?: mutableMapOf<String, Any?>("id" to newId(), "challenge_id" to challenge["id"], "user_id" to call.me.id, "created_at" to now())
                    .also { progress += it }
            entry["current_value"] = call.num("value")?.toInt() ?: fail(400, "value obrigatório")
            entry["last_updated_at"] = now()
            entry["updated_at"] = now()
            withUsers(entry, "user")
        }
        on("DELETE", "api/challenges/{id}") { call ->
            val challenge = mine(challenges, call["id"], call.me, "creator_id")
            if (challenge["status"] != "pending" && challenge["status"] != "accepted") fail(409, "Desafio já encerrado")
            challenge["status"] = "cancelled"
            challenge["updated_at"] = now()
            mapOf("message" to "Desafio cancelado")
        }
        on("GET", "api/notifications") { call ->
            val me = call.me
            val unreadOnly = call.query["unread_only"] == "true"
            notifications.filter { it["user_id"] == me.id && (!unreadOnly || it["read"] == false) }
        }
    }
}
