package com.zalbelio.banksync.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/** The webhook config, the sync switch and the activity log, kept in SharedPreferences. */
object AppPreferences {

    private fun prefs(context: Context) = context.getSharedPreferences("banksync", Context.MODE_PRIVATE)

    fun saveConfig(context: Context, url: String, secret: String, schoolName: String) {
        prefs(context).edit()
            .putString("webhook_url", url)
            .putString("secret_token", secret)
            .putString("school_name", schoolName)
            .apply()
    }

    fun getWebhookUrl(context: Context) = prefs(context).getString("webhook_url", "")!!

    fun getSecretToken(context: Context) = prefs(context).getString("secret_token", "")!!

    fun getSchoolName(context: Context) = prefs(context).getString("school_name", "")!!

    fun setSyncEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean("sync_enabled", enabled).apply()
    }

    fun isSyncEnabled(context: Context) = prefs(context).getBoolean("sync_enabled", true)

    /** Newest first. */
    fun getLogs(context: Context): List<String> {
        val array = JSONArray(prefs(context).getString("logs", "[]"))
        return List(array.length()) { array.getString(it) }
    }

    /** Adds a time-stamped entry in front and keeps the newest 50. */
    @Synchronized
    fun addLog(context: Context, message: String) {
        val time = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()).format(Date())
        val logs = (listOf("[$time] $message") + getLogs(context)).take(50)
        prefs(context).edit().putString("logs", JSONArray(logs).toString()).apply()
    }

    fun clearLogs(context: Context) {
        prefs(context).edit().remove("logs").apply()
    }
}
