/*
 * Reads per-app foreground time from UsageStatsManager, drops system, launcher and other excluded
 * packages, and attaches labels and icons from PackageManager to build summaries for today and for
 * the last seven days. Both summary entry points go through getUsageSummary, which checks Usage
 * Access, serves a result up to 15 seconds old from memory, and otherwise queries the system
 * again. Today's results are also written to the database as a single daily-total record. The
 * permission check stores the first time access was seen granted, and getWeeklyBreakdown uses that
 * time to report zero for earlier days. The category views combine the installed-app list with
 * today's usage.
 */
package org.meldaren.emassa.repository

import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.util.Log
import androidx.collection.LruCache
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.meldaren.emassa.data.local.AppDatabase
import org.meldaren.emassa.data.local.ScreenTimeDao
import org.meldaren.emassa.models.AppCategory
import org.meldaren.emassa.models.AppUsageInfo
import org.meldaren.emassa.models.AppsByCategory
import org.meldaren.emassa.models.DailyUsageSummary
import org.meldaren.emassa.models.InstalledApp
import org.meldaren.emassa.models.ScreenTimeRecord

/**
 * Needs a Context that can start activities with FLAG_ACTIVITY_NEW_TASK and reach the usage stats,
 * app ops and package services; all state below lives for as long as the instance does.
 */
class UsageStatsRepository(private val context: Context) {
    companion object {
        private const val PREF_FIRST_PERMISSION_TIME = "first_permission_time"
    }

    /**
     * The cast assumes the service is present; if getSystemService returns null, the cast throws
     * while the repository is being built.
     */
    private val usageStatsManager: UsageStatsManager =
        context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    private val packageManager: PackageManager = context.packageManager
    private val database = AppDatabase.getDatabase(context)
    private val screenTimeDao: ScreenTimeDao = database.screenTimeDao()
    /**
     * The preference file only holds PREF_FIRST_PERMISSION_TIME; zero or absent means access has
     * not yet been seen granted.
     */
    private val prefs = context.getSharedPreferences("usage_stats_prefs", Context.MODE_PRIVATE)
    // Simple in-memory caches to avoid repeated heavy retrievals
    @Volatile private var lastDaily: Pair<Long, DailyUsageSummary>? = null
    @Volatile private var lastWeekly: Pair<Long, DailyUsageSummary>? = null
    /**
     * Labels and icons are keyed by package name and never invalidated, so a renamed or updated
     * app keeps its old entry until it is evicted.
     */
    private val labelCache = LruCache<String, String>(256)
    private val iconCache = LruCache<String, Drawable>(128)
    /**
     * Freshness window for lastDaily and lastWeekly: a summary cached at t=0 is returned again at
     * t=10 s and recomputed at t=16 s.
     */
    private val minRefreshMs = 15000L

    /**
     * Check if the app has USAGE_STATS permission
     */
    fun hasUsageStatsPermission(): Boolean {
        // Usage Access is an app-op rather than a runtime permission, so it is read through
        // AppOpsManager for this process's uid and package.
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // From API 29, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow; both return a
        // mode without throwing.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        }
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT and every other mode are treated as
        // denied.
        val hasPermission = mode == AppOpsManager.MODE_ALLOWED

        // Save first time permission was granted
        if (hasPermission && prefs.getLong(PREF_FIRST_PERMISSION_TIME, 0L) == 0L) {
            // The write happens only once, because later calls find a non-zero stored value and
            // skip this branch.
            prefs.edit().putLong(PREF_FIRST_PERMISSION_TIME, System.currentTimeMillis()).apply()
            Log.d("UsageStatsRepository", "First permission granted at ${System.currentTimeMillis()}")
        }

        return hasPermission
    }

    /**
     * Open the system screen where the user grants USAGE_STATS access
     */
    fun openUsageAccessSettings() {
        val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
        // Starting an activity from a Context that is not an Activity requires NEW_TASK.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * Check if app is a system app, launcher, or excluded from tracking
     */
    private fun isSystemOrLauncherPackage(packageName: String): Boolean {
        // Filtrar System Apps e componentes específicos
        val systemPackages = setOf(
            "com.android.settings",
            "android",
            "com.google.android.gms",
            "com.google.android.gsf"
        )

        // Exact names are excluded first; the prefix test below also covers several of them.
        if (packageName in systemPackages) return true

        // Filtrar componentes que começam com padrões conhecidos
        val systemPrefixes = setOf(
            "com.android.systemui",
            "com.android.launcher",
            "com.android.inputmethod",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.permissioncontroller",
            "com.google.android.packageinstaller",
            "com.google.android.healthconnect",
            "com.samsung.android.knox",
            "com.samsung.knox",
            "android."
        )

        // Plain prefix match, so "android." excludes any package whose name begins with it, and
        // "com.android.launcher" also catches launcher3 and similar names.
        if (systemPrefixes.any { packageName.startsWith(it) }) return true

        // Filtrar componentes contendo palavras-chave específicas
        val systemKeywords = setOf("sharevia", "resolver", "stub")
        // Substring match on the lower-cased name, so any package containing "stub" anywhere in
        // its name is excluded.
        if (systemKeywords.any { packageName.lowercase().contains(it) }) return true

        // Resolves the current default HOME activity on every call; the package that owns it is
        // treated as the launcher.
        return try {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
            }
            val info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val launcherPackage = info?.activityInfo?.packageName
            launcherPackage == packageName
        } catch (_: Exception) {
            // If resolving the launcher fails, the package is treated as excluded.
            true
        }
    }

    /**
     * Get app usage information
     */
    private fun getAppUsageInfo(usageStats: UsageStats): AppUsageInfo? {
        val packageName = usageStats.packageName

        // Skip system and launcher apps
        if (isSystemOrLauncherPackage(packageName)) return null

        // Returns null both for excluded packages and for packages PackageManager no longer knows,
        // for example ones uninstalled after the stats were recorded.
        return try {
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            val appName = packageManager.getApplicationLabel(appInfo).toString()
            val appIcon = packageManager.getApplicationIcon(packageName)

            AppUsageInfo(
                packageName = packageName,
                appName = appName,
                appIcon = appIcon,
                totalTimeInForeground = usageStats.totalTimeInForeground,
                lastTimeUsed = usageStats.lastTimeUsed
            )
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Get daily usage summary for today
     */
    suspend fun getDailyUsageSummary(): DailyUsageSummary = withContext(Dispatchers.IO) {
        // Local midnight of the current day, so the range runs from today's start to now.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val startTime = calendar.timeInMillis
        val endTime = System.currentTimeMillis()

        getUsageSummary(startTime, endTime, "Hoje", true)
    }

    /**
     * Get weekly usage summary
     */
    suspend fun getWeeklyUsageSummary(): DailyUsageSummary = withContext(Dispatchers.IO) {
        val calendar = Calendar.getInstance().apply {
            // Steps back seven days before clearing the time, so the range covers seven full days
            // plus today's partial day.
            add(Calendar.DAY_OF_YEAR, -7)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val startTime = calendar.timeInMillis
        val endTime = System.currentTimeMillis()

        getUsageSummary(startTime, endTime, "Últimos 7 dias", true)
    }

    /**
     * Get usage summary for a time range
     */
    private fun getUsageSummary(
        startTime: Long,
        endTime: Long,
        dateLabel: String,
        useBestInterval: Boolean = false
    ): DailyUsageSummary {
        Log.d("UsageStatsRepository", "Computing foreground usage: $dateLabel ($startTime..$endTime), useBestInterval=$useBestInterval")
        // The permission is checked before the cache, so losing access returns an empty summary
        // even when a cached one is still fresh.
        if (!hasUsageStatsPermission()) {
            Log.w("UsageStatsRepository", "Missing Usage Access permission; returning empty summary")
            return DailyUsageSummary(
                totalScreenTime = 0,
                appUsages = emptyList(),
                date = dateLabel
            )
        }

        // Serve from cache if fresh
        val now = System.currentTimeMillis()
        // The cache slot is chosen by label: "Hoje" uses lastDaily and any label starting with
        // "Últimos" uses lastWeekly, so a cached result is returned without comparing startTime or
        // endTime.
        if (dateLabel == "Hoje") {
            lastDaily?.let { (ts, summary) ->
                if (now - ts < minRefreshMs) return summary
            }
        } else if (dateLabel.startsWith("Últimos")) {
            lastWeekly?.let { (ts, summary) ->
                if (now - ts < minRefreshMs) return summary
            }
        }

        // Let the system pick the best available bucket for the requested range
        val interval = if (useBestInterval) {
            // INTERVAL_BEST lets the system pick the bucket size for the range; the returned
            // buckets may extend beyond startTime and endTime.
            UsageStatsManager.INTERVAL_BEST
        } else {
            UsageStatsManager.INTERVAL_DAILY
        }
        val usageStatsList = usageStatsManager.queryUsageStats(
            interval,
            startTime,
            endTime
        )

        // Keep apps with meaningful usage and real activity within a recent window
        val minForegroundMs = 10 * 60 * 1000L // 10 minutes
        // Apps below 10 minutes of foreground time are dropped, so 9 minutes is excluded and 10 is
        // kept.
        val recentnessWindowMs = 24 * 60 * 60 * 1000L // 24 hours
        // Filters run in order: usage threshold, exclusion list, recency; then the largest 30 by
        // foreground time are kept. Because the recency test uses lastTimeUsed, the weekly summary
        // also counts only apps last used within the past 24 hours.
        val filteredStats = usageStatsList
            .filter { it.totalTimeInForeground >= minForegroundMs }
            .filter { stats ->
                val pkg = stats.packageName
                if (isSystemOrLauncherPackage(pkg)) return@filter false
                val lastUsed = stats.lastTimeUsed
                // The clock is read again for each package, so the cutoff shifts slightly during
                // the filter.
                val nowMs = System.currentTimeMillis()
                (nowMs - lastUsed) < recentnessWindowMs
            }
            .sortedByDescending { it.totalTimeInForeground }
            .take(30)

        // Convert to AppUsageInfo with label/icon caching to reduce PM overhead
        val appUsages = filteredStats.mapNotNull { stats ->
            try {
                val packageName = stats.packageName
                // Throws for packages that are no longer installed; the catch below turns that
                // into null, so they drop out of the list and out of the total.
                val appInfo = packageManager.getApplicationInfo(packageName, 0)

                // A cache miss asks PackageManager and stores the result, so repeated summaries
                // reuse labels and icons for up to 256 and 128 packages.
                val appName = labelCache.get(packageName) ?: run {
                    val label = packageManager.getApplicationLabel(appInfo).toString()
                    labelCache.put(packageName, label)
                    label
                }

                val appIcon = iconCache.get(packageName) ?: run {
                    val icon = packageManager.getApplicationIcon(packageName)
                    iconCache.put(packageName, icon)
                    icon
                }

                AppUsageInfo(
                    packageName = packageName,
                    appName = appName,
                    appIcon = appIcon,
                    totalTimeInForeground = stats.totalTimeInForeground,
                    lastTimeUsed = stats.lastTimeUsed
                )
            } catch (e: Exception) { null }
        }

        // Calculate totals
        val totalScreenTime = appUsages.sumOf { it.totalTimeInForeground }

        // The log lists the first five entries, which are the largest because the sort order is
        // kept through mapNotNull.
        if (appUsages.isNotEmpty()) {
            val preview = appUsages.take(5).joinToString { "${it.packageName}=${it.totalTimeInForeground}ms" }
            Log.d("UsageStatsRepository", "Apps counted: ${appUsages.size}, total=${totalScreenTime}ms; top5: $preview")
        } else {
            Log.d("UsageStatsRepository", "No foreground apps counted in interval")
        }

        // Persist to database in a safe coroutine
        CoroutineScope(Dispatchers.IO).launch {
            // Only today's summary is persisted; the launched job returns immediately for the
            // weekly label.
            if (dateLabel == "Hoje") {
                persistUsageData(appUsages)
            }
        }

        // The total is the sum over the kept apps only, so time from excluded, filtered or
        // unresolvable apps is not counted.
        val summary = DailyUsageSummary(
            totalScreenTime = totalScreenTime,
            appUsages = appUsages,
            date = dateLabel
        )
        // The cache timestamp is the `now` read before querying, so the 15-second window is
        // measured from the start of this computation.
        if (dateLabel == "Hoje") {
            lastDaily = now to summary
        } else if (dateLabel.startsWith("Últimos")) {
            lastWeekly = now to summary
        }
        return summary
    }

    /**
     * Persist usage data to the database
     */
    private fun persistUsageData(appUsages: List<AppUsageInfo>) {
        // Runs on its own IO coroutine, so callers return before the insert finishes and any
        // failure is only logged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // An empty list writes no record, so a day with no counted apps leaves nothing in
                // the database.
                if (appUsages.isEmpty()) {
                    Log.d("UsageStatsRepository", "No app usages to persist")
                    return@launch
                }

                // Each app is truncated to whole minutes before summing: 125000 ms and 59000 ms
                // give 2 + 0 = 2 minutes, stored as 120000 ms.
                val date = Date()
                // Total screen time from all apps, each app truncated to whole minutes
                val totalScreenTimeMinutes = appUsages.sumOf { it.totalTimeInForeground / 60000 }.toInt()

                // Persist a simple daily record (system-level summary)
                val record = ScreenTimeRecord(
                    packageName = "system.daily",
                    appName = "Daily Total",
                    usageTime = 60000L * totalScreenTimeMinutes,
                    date = date
                )
                // A new record is inserted on every uncached computation of today's summary, so
                // one day can produce several "system.daily" rows; whether they replace one
                // another depends on the DAO.
                screenTimeDao.insertRecord(record)

                Log.d("UsageStatsRepository", "Persisted screen time: $totalScreenTimeMinutes minutes for date $date")

                // Log app breakdown
                appUsages.forEachIndexed { index, usage ->
                    val minutes = (usage.totalTimeInForeground / 60000)
                    Log.d("UsageStatsRepository", "  [$index] ${usage.appName}: $minutes min")
                }
            } catch (e: Exception) {
                Log.e("UsageStatsRepository", "Failed to persist usage data: ${e.message}", e)
            }
        }
    }

    /**
     * Get list of all installed apps
     */
    suspend fun getAllInstalledApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        // GET_META_DATA fills in application metadata; the exclusion test below removes system and
        // launcher packages before any per-app lookups.
        val flags = PackageManager.GET_META_DATA
        val installedApps = mutableListOf<InstalledApp>()

        val packages = packageManager.getInstalledApplications(flags)

        for (appInfo in packages) {
            val packageName = appInfo.packageName

            // Skip system apps and launchers
            if (isSystemOrLauncherPackage(packageName)) continue

            try {
                // Any failure reading the package, label or icon skips only that app.
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val appName = packageManager.getApplicationLabel(appInfo).toString()
                val appIcon = packageManager.getApplicationIcon(packageName)
                val category = AppCategory.fromPackageName(packageName)
                // FLAG_SYSTEM is still recorded, because apps that pass the name-based exclusion
                // can still be system apps.
                val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

                val installedApp = InstalledApp(
                    packageName = packageName,
                    appName = appName,
                    appIcon = appIcon,
                    category = category,
                    isSystemApp = isSystemApp,
                    installTime = packageInfo.firstInstallTime,
                    lastUpdateTime = packageInfo.lastUpdateTime
                )

                installedApps.add(installedApp)
            } catch (_: Exception) {
                // Skip packages that can't be read
            }
        }

        // Sorted by label with the default String ordering, which is case-sensitive.
        installedApps.sortedBy { it.appName }
    }

    /**
     * Get apps grouped by category
     */
    suspend fun getAppsByCategory(): List<AppsByCategory> = withContext(Dispatchers.IO) {
        // Installed apps that were not counted in today's summary add 0 to their category's total.
        val allApps = getAllInstalledApps()
        val dailyUsage = getDailyUsageSummary()

        // Create map of package names to usage times
        val usageMap = dailyUsage.appUsages.associate { it.packageName to it.totalTimeInForeground }

        // Group apps by category
        allApps.groupBy { it.category }
            .map { (category, apps) ->
                val totalTime = apps.sumOf { app ->
                    usageMap[app.packageName] ?: 0L
                }
                // Categories are ordered by today's total usage, so categories with no counted
                // usage come last.
                AppsByCategory(
                    category = category,
                    apps = apps,
                    totalUsageTime = totalTime
                )
            }
            .sortedByDescending { it.totalUsageTime }
    }

    /**
     * Get usage by category breakdown for today
     */
    suspend fun getCategorySummary(): Map<AppCategory, Long> = withContext(Dispatchers.IO) {
        // Both lists come from full recomputation, apart from the daily summary's 15-second cache.
        val dailyUsage = getDailyUsageSummary()
        val allApps = getAllInstalledApps()

        // Create map of package names to categories
        val categoryMap = allApps.associate { it.packageName to it.category }

        val categoryTotals = mutableMapOf<AppCategory, Long>()

        // Usage for a package missing from the installed list is added to OTHERS: {A = 60000 ms in
        // a known category, B = 30000 ms not installed} gives that category 60000 and OTHERS
        // 30000.
        dailyUsage.appUsages.forEach { appUsage ->
            val category = categoryMap[appUsage.packageName] ?: AppCategory.OTHERS
            categoryTotals[category] = (categoryTotals[category] ?: 0L) + appUsage.totalTimeInForeground
        }

        categoryTotals
    }

    /**
     * Get weekly breakdown from first permission time
     */
    suspend fun getWeeklyBreakdown(): List<Pair<String, Long>> = withContext(Dispatchers.IO) {
        // With no stored grant time the default is the current time, so only today, which ends
        // after it, reports usage.
        val firstPermissionTime = prefs.getLong(PREF_FIRST_PERMISSION_TIME, System.currentTimeMillis())
        // One Calendar is reused across iterations; each pass resets it to now before shifting it.
        val calendar = Calendar.getInstance()
        val dailyBreakdown = mutableListOf<Pair<String, Long>>()

        // i = 6 is six days ago and i = 0 is today, so the list runs from oldest to newest with
        // seven entries.
        for (i in 6 downTo 0) {
            // Resetting to now keeps each offset independent of the extra day added at the end of
            // the previous pass.
            calendar.timeInMillis = System.currentTimeMillis()
            calendar.add(Calendar.DAY_OF_YEAR, -i)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)

            val startOfDay = calendar.timeInMillis
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            // endOfDay is the next local midnight, so today's range ends in the future; the start
            // and label are read before this shift.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            val endOfDay = calendar.timeInMillis

            // Labels come from the local weekday of startOfDay.
            val dayLabel = when (dayOfWeek) {
                Calendar.SUNDAY -> "Dom"
                Calendar.MONDAY -> "Seg"
                Calendar.TUESDAY -> "Ter"
                Calendar.WEDNESDAY -> "Qua"
                Calendar.THURSDAY -> "Qui"
                Calendar.FRIDAY -> "Sex"
                Calendar.SATURDAY -> "Sáb"
                else -> ""
            }

            // Only get data for days that end after the first permission time
            val usage = if (endOfDay > firstPermissionTime) {
                // Unlike getUsageSummary, there is no permission check, cache, 10-minute
                // threshold, recency window or 30-app cap here; every non-excluded package's
                // foreground time in the buckets is summed.
                val usageStatsList = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_BEST,
                    startOfDay,
                    endOfDay
                )
                // With INTERVAL_BEST the system may return buckets wider than one day, so the sums
                // for adjacent days can overlap.
                usageStatsList
                    .filter { !isSystemOrLauncherPackage(it.packageName) }
                    .sumOf { it.totalTimeInForeground }
            } else {
                0L
            }

            dailyBreakdown.add(dayLabel to usage)
        }

        dailyBreakdown
    }
}
