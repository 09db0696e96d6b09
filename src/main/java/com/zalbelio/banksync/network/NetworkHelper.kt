package com.zalbelio.banksync.network

import android.content.Context
import com.zalbelio.banksync.parser.ParsedMutation
import com.zalbelio.banksync.util.AppPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sends mutations to the stored webhook, with the stored secret in the X-Secret-Token header. */
object NetworkHelper {

    /** True when the webhook answers 2xx; every attempt is logged. */
    suspend fun sendMutation(context: Context, mutation: ParsedMutation): Boolean = withContext(Dispatchers.IO) {
        val label = "${mutation.type} Rp ${mutation.amount} (${mutation.bankName})"
        try {
            val body = JSONObject()
                .put("bank", mutation.bankName)
                .put("amount", mutation.amount)
                .put("type", mutation.type)
                .put("description", mutation.description)
                .put("is_test", mutation.isTest)
                .toString()
            val connection = URL(AppPreferences.getWebhookUrl(context)).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Secret-Token", AppPreferences.getSecretToken(context))
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            connection.disconnect()
            val ok = code in 200..299
            AppPreferences.addLog(context, "${if (ok) "✓ Terkirim" else "✗ Gagal"} $label: HTTP $code")
            ok
        } catch (e: Exception) {
            AppPreferences.addLog(context, "✗ Gagal $label: ${e.message}")
            false
        }
    }
}
