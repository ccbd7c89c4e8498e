/*
 * Stand-in for the app's server (tests and local runs): steps sync (AuthApi.syncSteps), screen time
 * (ScreenTimeApi), goals (GoalsApi) and activities (ActivityApi), kept per user.
 */
package org.meldaren.emassa.stubs

import java.time.Instant
import java.time.ZoneId

/**
 * Keeps each user's tracking data in memory and answers every route from what the request sent.
 * Step sync stores readings by timestamp, then for each local day (system time zone) in the batch
 * sums stepsPerMinute over all stored readings of that day. Screen time and goals replace an
 * earlier entry with the same date and type, or the same type, and a replaced goal keeps its id
 * and created_at. Activities must name an id from the fixed catalog, and reset() leaves that
 * catalog as it is.
 */
object TrackingRoutes : Area() {
    /** The activity catalog the server offers (GET activities). */
    val catalog = listOf("Caminhada", "Corrida", "Ciclismo", "Natação", "Musculação", "Yoga")
        .mapIndexed { i, name -> mapOf("id" to i + 1, "name" to name) }

    /** Step readings per user, by timestamp (a reading sent again replaces itself). */
    val steps = HashMap<String, MutableMap<Long, Map<String, Any?>>>()
    /** Screen time per user, by date and type. */
    val screenTime = HashMap<String, MutableMap<String, Map<String, Any?>>>()
    /** Goals per user, by type. */
    val goals = HashMap<String, MutableMap<String, Map<String, Any?>>>()
    val myActivities = mutableListOf<Map<String, Any?>>()

    override fun reset() {
        steps.clear(); screenTime.clear(); goals.clear(); myActivities.clear()
    }

    private fun day(timestamp: Long) = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    init {
        on("POST", "api/steps/sync") { call ->
            val mine = steps.getOrPut(call.me.id) { sortedMapOf() }
            @Suppress("UNCHECKED_CAST")
            val sent = (call.body["readings"] as List<Map<String, Any?>>)
            sent.forEach { mine[(it["timestamp"] as Number).toLong()] = it }
            val days = sent.map { day((it["timestamp"] as Number).toLong()) }.distinct().sorted()
            mapOf(
                "success" to true,
                "message" to "${sent.size} leituras sincronizadas",
                "data" to days.map { d ->
                    val ofDay = mine.filterKeys { day(it) == d }.values
                    mapOf("date" to d, "totalSteps" to ofDay.sumOf { (it["stepsPerMinute"] as Number).toInt() }, "readingsCount" to ofDay.size)
                }
            )
        }
        on("POST", "api/screen-time") { call ->
            val me = call.me
            val record = mapOf(
                "id" to newId(), "user_id" to me.id, "date" to call.str("date"),
                "duration" to call.num("duration")!!.toInt(), "type" to (call.str("type") ?: "daily")
            )
            screenTime.getOrPut(me.id) { sortedMapOf() }["${record["date"]}/${record["type"]}"] = record
            record.mapValues { it.value.toString() }
        }
        on("POST", "api/my-goals") { call ->
            val me = call.me
            val type = call.str("type")!!
            val old = goals[me.id]?.get(type)
            val goal = mapOf(
                "id" to (old?.get("id") ?: newId()), "user_id" to me.id, "type" to type,
                "value" to call.num("value")!!.toInt(), "created_at" to (old?.get("created_at") ?: now()),
                "updated_at" to now()
            )
            goals.getOrPut(me.id) { LinkedHashMap() }[type] = goal
            goal
        }
        on("GET", "api/my-goals") { call -> goals[call.me.id]?.values?.toList().orEmpty() }
        on("DELETE", "api/my-goals/{id}") { call ->
            if (goals[call.me.id]?.values?.removeIf { it["id"] == call["id"] } != true) fail(404, "Meta não encontrada")
            mapOf("message" to "Meta removida")
        }
        on("GET", "api/activities") { catalog }
        on("POST", "api/my-activity") { call ->
            val me = call.me
            val activityId = call.num("activity_id")!!.toInt()
            val activity = catalog.find { it["id"] == activityId } ?: fail(404, "Atividade não encontrada")
            mapOf(
                "id" to newId(), "user_id" to me.id, "activity_id" to activityId,
                "duration" to call.num("duration")!!.toInt(), "date" to call.str("date"), "activity" to activity
            ).also { myActivities += it }
        }
        on("GET", "api/my-activity") { call ->
            val me = call.me
            myActivities.filter { it["user_id"] == me.id }
        }
        on("DELETE", "api/my-activity/{id}") { call ->
            val me = call.me
            if (!myActivities.removeIf { it["id"] == call["id"] && it["user_id"] == me.id }) fail(404, "Atividade não encontrada")
            mapOf("message" to "Atividade removida")
        }
    }
}
