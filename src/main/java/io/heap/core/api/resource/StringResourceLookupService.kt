/*
 * Maps a displayed string back to a resource identifier by querying a SQLite database that ships
 * in the app's assets. On construction, the asset is copied over the database file when the file
 * is missing or the app's version code is higher than the one recorded in shared preferences.
 * Lookups then read through the open helper's readable database. Installing and lookup are
 * synchronized on the instance, and the Provider lazily creates one instance per provider object.
 */
package io.heap.core.api.resource

import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import io.heap.core.logs.HeapLogger
import java.io.File

/**
 * SQLiteOpenHelper rejects versions below 1, so a version code of 0 is raised to 1; the helper's
 * version follows the app version.
 */
class StringResourceLookupService private constructor(private val context: Context) :
    SQLiteOpenHelper(
        context.applicationContext,
        DATABASE_NAME,
        null,
        getAppVersionCode(context).coerceAtLeast(1)
    ),
    ResourceLookupService {

    private val dbPath: File = context.getDatabasePath(DATABASE_NAME)

    init {
        ensureDatabaseFileExists()
    }

    @Synchronized
    private fun ensureDatabaseFileExists() {
        val currentAppVersion = getAppVersionCode(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastInstalledVersion = prefs.getInt(KEY_LAST_INSTALLED_VERSION, -1)

        // The stored value defaults to -1, so a first run always installs. For example, stored 12
        // and current 13 reinstalls, while stored 13 and current 13 with the file present keeps
        // the file.
        val needsInstall = !dbPath.exists() || currentAppVersion > lastInstalledVersion

        if (needsInstall) {
            // Closes any database the helper holds open before its file is replaced.
            close()
            val success = copyDatabaseFromAssets()

            if (success) {
                // Record the installed version only after a successful copy, so a failed copy is retried.
                prefs.edit().putInt(KEY_LAST_INSTALLED_VERSION, currentAppVersion).apply()
            }
        }
    }

    private fun copyDatabaseFromAssets(): Boolean {
        return try {
            dbPath.parentFile?.mkdirs()
            context.assets.open(DATABASE_NAME).use { input ->
                val tempFile = File(context.cacheDir, "temp_res.db")
                tempFile.outputStream().use { output ->
                    input.copyTo(output)
                }
                if (!tempFile.renameTo(dbPath)) {
                    tempFile.copyTo(dbPath, true)
                    tempFile.delete()
                }
            }
            true
        } catch (e: Exception) {
            HeapLogger.trace("Failed to copy database from assets.", cause = e)
            false
        }
    }

    @Synchronized
    override fun getFullResourceName(searchValue: String): String? {
        // Strip bidirectional marks and embedding/override controls before matching.
        val sanitizedValue = searchValue
            .replace(Regex("[\u200e\u200f\u202a-\u202e]"), "")
            .trim()

        val locale = context.resources.configuration.locales[0]
        // Builds the Android resource-qualifier form: language "en" with country "US" gives
        // "en-rUS", and no country gives just "en".
        val localeStr = "${locale.language}${if (locale.country.isNotEmpty()) "-r${locale.country}" else ""}"

        // The input is the left side of LIKE, so stored values act as patterns with backslash
        // escapes. Only rows for the exact locale, the bare language or "default" qualify, ranked
        // in that order. For example, on fr-rCA with "fr" and "default" rows, the "fr" row is
        // returned.
        val query = """
            SELECT m.appId || ':' || m.type || '/' || s.res_name
            FROM string_map s
            JOIN metadata m ON s.meta_id = m.id
            WHERE ? LIKE s.value ESCAPE '\' 
            AND (s.locale = ? OR s.locale = ? OR s.locale = 'default') 
            ORDER BY 
                CASE 
                    WHEN s.locale = ? THEN 1 
                    WHEN s.locale = ? THEN 2 
                    ELSE 3 
                END ASC
            LIMIT 1
        """.trimIndent()

        // Order matches the placeholders: the value, then the locale pair for WHERE, then the same
        // pair for ORDER BY.
        val args = arrayOf(sanitizedValue, localeStr, locale.language, localeStr, locale.language)

        var result: String? = null
        try {
            readableDatabase.rawQuery(query, args).use { cursor ->
                result = if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (e: Exception) {
            // Any query failure is logged and yields null, the same as no match.
            HeapLogger.debug("Resource lookup for string ($searchValue) failed to execute.", cause = e)
        }
        return result
    }

    /**
     * The schema and data come only from the copied asset, so there is nothing to create.
     */
    override fun onCreate(db: SQLiteDatabase) {}

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // no-op
    }

    /**
     * A downgrade keeps the file that the newer build opened, so its higher version is accepted
     * rather than failing every lookup.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    class Provider(private val context: Context) : ResourceLookupService.Provider {
        /**
         * The asset copy happens on the first getResourceLookupService call, not when the Provider
         * is built.
         */
        private val stringResourceLookupService: StringResourceLookupService by lazy {
            StringResourceLookupService(context)
        }

        override fun getResourceLookupService(): ResourceLookupService {
            return stringResourceLookupService
        }
    }

    companion object {
        private const val DATABASE_NAME = "resource_map.db"
        private const val PREFS_NAME = "heap_res_db_prefs"
        private const val KEY_LAST_INSTALLED_VERSION = "last_installed_version"

        private fun getAppVersionCode(context: Context): Int {
            return try {
                val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // On API 28 and later, the long version code is folded into an Int; for example,
                // 2147483648 becomes 1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    (pInfo.longVersionCode % Int.MAX_VALUE).toInt()
                } else {
                    pInfo.versionCode
                }
            } catch (_: PackageManager.NameNotFoundException) {
                // An unknown package falls back to version 1.
                1
            }
        }
    }
}
