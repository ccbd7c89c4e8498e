/*
 * Stand-in for the app's server (tests and local runs): the release list VersionApi reads (at the
 * web root). It starts with the app's own 1.0.0; StandIn.addRelease puts newer ones on it.
 */
package org.meldaren.emassa.stubs

object ReleaseRoutes : Area() {
    val releases = mutableListOf<Map<String, Any?>>()

    override fun reset() {
        releases.clear()
        add("1.0.0", 1, "Primeira versão", false)
    }

    fun add(version: String, versionCode: Int, releaseNotes: String, isRequired: Boolean) {
        val fileName = "emassa-$version.apk"
        releases += mapOf(
            "id" to newId(), "version" to version, "versionCode" to versionCode, "stage" to "release",
            "releaseNotes" to releaseNotes, "fileSize" to 0,
            "fileName" to fileName, "sha256" to "", "md5" to "", "releaseDate" to now(), "downloads" to 0,
            "isRequired" to isRequired
        )
    }

    /** Newest first, each with where the stand-in would serve its file. */
    private fun newestFirst() = releases.sortedByDescending { it["versionCode"] as Int }
        .map { it + ("downloadUrl" to System.getProperty("emassa.web.url") + "downloads/" + it["fileName"]) }

    init {
        reset()
        on("GET", "api/releases/latest") {
            val r = newestFirst().firstOrNull() ?: fail(404, "Nenhuma versão")
            mapOf(
                "version" to r["version"], "versionCode" to r["versionCode"], "stageVersion" to r["stage"],
                "releaseNotes" to r["releaseNotes"], "downloadUrl" to r["downloadUrl"], "releaseDate" to r["releaseDate"],
                "isRequired" to r["isRequired"]
            )
        }
        on("GET", "api/releases") { call ->
            newestFirst().take(call.query["limit"]?.toInt() ?: 10).mapIndexed { i, r -> r + ("isLatest" to (i == 0)) }
        }
    }
}
