/*
 * Stand-in for the app's server (tests and local runs): anthropometric records (AnthropometricApi)
 * and the reports made from them (ReportApi), kept per user.
 */
package org.meldaren.emassa.stubs

object BodyRoutes : Area() {
    val records = mutableListOf<Map<String, Any?>>()

    override fun reset() = records.clear()

    private val fields = listOf("weight", "height", "body_fat_mass", "body_fat_percentage", "body_impedance", "body_reactance", "bmi")

    private val summaryKeys = setOf("id", "type", "title", "protocolName", "performedAt", "status")

    private fun mine(me: Account) = records.filter { it["user_id"] == me.id }.sortedBy { it["recorded_at"] as String }

    /** The report's BMI when the record was sent none (the records themselves keep only what was sent). */
    private fun bmi(r: Map<String, Any?>): Double? {
        (r["bmi"] as Double?)?.let { return it }
        val weight = r["weight"] as Double? ?: return null
        val height = r["height"] as Double? ?: return null
        return if (height > 0) weight / (height / 100 * height / 100) else null
    }

    /** A record as the app's Report: its numbers become the measurements. */
    private fun report(r: Map<String, Any?>) = mapOf(
        "id" to r["id"], "userId" to r["user_id"], "type" to "anthropometric", "title" to "Avaliação Antropométrica",
        "protocolName" to "Antropometria", "protocolId" to "anthropometric", "assessmentId" to null,
        "description" to r["notes"], "measurements" to (r + ("bmi" to bmi(r))).let { m -> fields.filter { m[it] != null }.associateWith { m[it] } },
        "status" to "completed", "performedAt" to r["recorded_at"], "createdAt" to r["created_at"],
        "updatedAt" to r["created_at"], "notes" to r["notes"]
    )

    init {
        on("POST", "api/anthropometric") { call ->
            val me = call.me
            val weight = call.num("weight")?.toDouble()
            val height = call.num("height")?.toDouble()
            val record = fields.associateWith { call.num(it)?.toDouble() } + mapOf(
                "id" to newId(), "user_id" to me.id, "recorded_at" to (call.str("recorded_at") ?: now()),
                "gender" to call.num("gender")?.toInt(), "notes" to call.str("notes"), "created_at" to now()
            )
            records += record
            weight?.let { me.weight = it }
            height?.let { me.height = it }
            record - "created_at"
        }
        on("GET", "api/anthropometric") { call ->
            val from = call.query["start_date"]
            val to = call.query["end_date"]
            mine(call.me).filter {
                val day = (it["recorded_at"] as String).take(10)
                (from == null || day >= from.take(10)) && (to == null || day <= to.take(10))
            }.map { it - "created_at" }
        }
        on("GET", "api/anthropometric/latest") { call ->
            (mine(call.me).lastOrNull() ?: fail(404, "Nenhum registro")) - "created_at"
        }
        on("GET", "api/reports") { call ->
            val page = call.query["page"]?.toInt() ?: 1
            val limit = call.query["limit"]?.toInt() ?: 10
            val all = mine(call.me).reversed().map { report(it) }.filter { r ->
                listOf("type", "status").all { call.query[it] == null || r[it] == call.query[it] }
            }
            mapOf(
                "data" to all.drop((page - 1) * limit).take(limit).map { it.filterKeys { k -> k in summaryKeys } },
                "pagination" to mapOf("page" to page, "limit" to limit, "total" to all.size)
            )
        }
        on("GET", "api/reports/{id}") { call ->
            report(mine(call.me).find { it["id"] == call["id"] } ?: fail(404, "Relatório não encontrado"))
        }
    }
}
