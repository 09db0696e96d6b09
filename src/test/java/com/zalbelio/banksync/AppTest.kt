package com.zalbelio.banksync

import android.Manifest
import android.app.Notification
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import com.zalbelio.banksync.parser.MutationParser
import com.zalbelio.banksync.parser.ParsedMutation
import com.zalbelio.banksync.util.AppPreferences
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** One test a job, through MainActivity as Android starts it; start() also prints the first screen. */
@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app = RuntimeEnvironment.getApplication()
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val main by lazy { controller.get() }
    private fun view(id: Int) = main.findViewById<TextView>(id)
    private fun click(id: Int) = view(id).performClick()
    private fun text(id: Int) = view(id).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The webhook: keeps each body sent with X-Secret-Token "rahasia" (200), else 401. */
    private val bodies = CopyOnWriteArrayList<JSONObject>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val ok = exchange.requestHeaders.getFirst("X-Secret-Token") == "rahasia"
            if (ok) bodies.add(JSONObject(String(exchange.requestBody.readBytes())))
            exchange.sendResponseHeaders(if (ok) 200 else 401, -1)
            exchange.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        printScreen(activity.window.decorView)
        printScreen(dialog.window!!.decorView)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(activity).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    private fun printScreen(view: View) {
        if (view is TextView && view.isShown) println("${view.javaClass.simpleName}: ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printScreen(view.getChildAt(i))
    }

    @Test
    fun saveByHandStatusAndSyncSwitch() {
        click(R.id.btnSave)
        assertEquals("URL Webhook tidak boleh kosong!", toast())
        assertTrue(text(R.id.tvStatus).startsWith("🔴"))
        view(R.id.etWebhookUrl).text = " $url "
        view(R.id.etSecretToken).text = "rahasia"
        click(R.id.btnSave)
        assertEquals(url to "rahasia", AppPreferences.getWebhookUrl(app) to AppPreferences.getSecretToken(app))
        assertTrue(text(R.id.tvStatus).startsWith("🟡"))

        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "other.app/.Listener")
        controller.pause().resume()
        assertTrue(text(R.id.tvStatus).startsWith("🟡"))
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/.BankNotificationListener")
        controller.pause().resume()
        assertTrue(text(R.id.tvStatus).startsWith("🟢"))
        click(R.id.swSyncEnabled)
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(restarted.findViewById<Switch>(R.id.swSyncEnabled).isChecked)
        assertEquals("⚪ Sinkronisasi Dinonaktifkan", restarted.findViewById<TextView>(R.id.tvStatus).text)

        click(R.id.btnGrantPermission)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }

    /** Pastes [qr] into the scanner (null: btnCancel) and hands its result back. */
    private fun scan(qr: String?) {
        click(R.id.btnScanQr)
        val request = shadowOf(main).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, request.intent).setup().get()
        scanner.findViewById<TextView>(R.id.etManualQr).text = qr ?: ""
        scanner.findViewById<TextView>(if (qr == null) R.id.btnCancel else R.id.btnSubmitQr).performClick()
        assertEquals(qr != "", scanner.isFinishing)
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
    }

    @Test
    fun settingsFromQrText() {
        click(R.id.btnScanQr)
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        scan("""{"webhook_url":"$url","secret":"s3","school_name":"SMAN 1"}""")
        assertEquals("Berhasil terhubung dengan SMAN 1!", toast())
        assertEquals(listOf(url, "s3", "SMAN 1"), listOf(R.id.etWebhookUrl, R.id.etSecretToken, R.id.tvSchoolName).map(::text))
        assertEquals("SMAN 1", AppPreferences.getSchoolName(app))

        scan("""{"webhook_url":" ","secret":"x"}""")
        assertEquals("Format QR Code tidak valid.", toast())
        scan("bukan json")
        assertTrue(toast().startsWith("Gagal membaca QR Code"))
        scan("")
        scan(null)
        assertEquals("s3", AppPreferences.getSecretToken(app))
    }

    @Test
    fun testConnectionAndLog() {
        assertTrue(text(R.id.tvLogs).startsWith("Belum ada"))
        AppPreferences.saveConfig(app, url, "rahasia", "")
        click(R.id.btnTestConnection)
        idleUntil { toast().contains("BERHASIL") }
        val body = bodies.single()
        assertEquals(listOf("TEST_SIMULASI", 1000.0, "CR", true), listOf(body["bank"], body.getDouble("amount"), body["type"], body["is_test"]))

        AppPreferences.saveConfig(app, url, "salah", "")
        click(R.id.btnTestConnection)
        idleUntil { toast().contains("GAGAL") }
        val logs = text(R.id.tvLogs).split("\n\n")
        assertTrue(logs[0].contains("HTTP 401") && logs[1].contains("✓ Terkirim CR Rp 1000.0"))
        click(R.id.btnClearLogs)
        assertTrue(text(R.id.tvLogs).startsWith("Belum ada"))
    }

    @Test
    fun backgroundSync() {
        val declared = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0)
        assertEquals(BankNotificationListener::class.java.name, declared.single().serviceInfo.name)
        val listener = Robolectric.buildService(BankNotificationListener::class.java).create().get()
        AppPreferences.saveConfig(app, url, "rahasia", "")
        fun post(text: String) {
            val notification = Notification.Builder(app, "bank").setContentTitle("Mutasi").setContentText(text).build()
            listener.onNotificationPosted(StatusBarNotification("com.bank", "com.bank", 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0L))
        }
        AppPreferences.setSyncEnabled(app, false)
        post("Dana masuk Rp 10.000")
        AppPreferences.setSyncEnabled(app, true)
        post("Info promo hari ini")
        post("Dana masuk Rp 1.500.000,00")
        idleUntil { AppPreferences.getLogs(app).any { it.contains("1500000") } }
        assertEquals(listOf("com.bank", 1500000.0), bodies.single().run { listOf(get("bank"), getDouble("amount")) })
    }

    @Test
    fun parserRules() {
        fun parse(text: String) = MutationParser.parse("bank", "", text)
        assertEquals(ParsedMutation("bank", 1500000.0, "CR", "Masuk Rp 1.500.000,00", false), parse("Masuk Rp 1.500.000,00"))
        assertEquals(1500000.0, parse("Diterima Rp1.500.000.")!!.amount, 0.0)
        assertEquals(ParsedMutation("bank", 250000.5, "DB", "Debet IDR 250,000.50", false), parse("Debet IDR 250,000.50"))
        assertNull(parse("Saldo keluar hari ini"))
        assertNull(parse("Promo cashback Rp 50.000"))
    }
}
