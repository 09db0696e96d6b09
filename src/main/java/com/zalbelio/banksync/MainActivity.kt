package com.zalbelio.banksync

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zalbelio.banksync.network.NetworkHelper
import com.zalbelio.banksync.parser.ParsedMutation
import com.zalbelio.banksync.util.AppPreferences

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var etWebhookUrl: EditText
    private lateinit var etSecretToken: EditText
    private lateinit var swSyncEnabled: Switch
    private lateinit var tvSchoolName: TextView
    private lateinit var tvStatus: TextView
    private lateinit var btnScanQr: Button
    private lateinit var btnSave: Button
    private lateinit var btnTestConnection: Button
    private lateinit var btnGrantPermission: Button
    private lateinit var tvLogs: TextView
    private lateinit var btnClearLogs: Button

    /**
     * Registered as a property initializer because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val qrScannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // A missing extra becomes "", which JSONObject rejects, so it ends in the
            // parse-failure toast in handleQrConfig.
            val qrResult = data?.getStringExtra("qr_result") ?: ""
            handleQrConfig(qrResult)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initViews()
        loadConfig()
        checkPermissions()
        refreshLogs()
    }

    private fun initViews() {
        tvStatus = findViewById(R.id.tvStatus)
        tvSchoolName = findViewById(R.id.tvSchoolName)
        etWebhookUrl = findViewById(R.id.etWebhookUrl)
        etSecretToken = findViewById(R.id.etSecretToken)
        swSyncEnabled = findViewById(R.id.swSyncEnabled)
        btnScanQr = findViewById(R.id.btnScanQr)
        btnSave = findViewById(R.id.btnSave)
        btnTestConnection = findViewById(R.id.btnTestConnection)
        btnGrantPermission = findViewById(R.id.btnGrantPermission)
        tvLogs = findViewById(R.id.tvLogs)
        btnClearLogs = findViewById(R.id.btnClearLogs)

        btnScanQr.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                openQrScanner()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 101)
            }
        }

        btnSave.setOnClickListener {
            val url = etWebhookUrl.text.toString().trim()
            val secret = etSecretToken.text.toString().trim()
            if (url.isEmpty()) {
                Toast.makeText(this, "URL Webhook tidak boleh kosong!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The school name comes from the label, so it keeps whatever the last QR or stored
            // config set. An empty secret is accepted.
            AppPreferences.saveConfig(this, url, secret, tvSchoolName.text.toString())
            Toast.makeText(this, "Pengaturan berhasil disimpan!", Toast.LENGTH_SHORT).show()
            updateStatus()
        }

        // loadConfig runs after this listener is attached, so restoring the stored state can fire
        // it. It then just writes the same value back.
        swSyncEnabled.setOnCheckedChangeListener { _, isChecked ->
            AppPreferences.setSyncEnabled(this, isChecked)
            updateStatus()
        }

        btnTestConnection.setOnClickListener {
            testWebhookConnection()
        }

        btnGrantPermission.setOnClickListener {
            openNotificationAccessSettings()
        }

        btnClearLogs.setOnClickListener {
            AppPreferences.clearLogs(this)
            refreshLogs()
            Toast.makeText(this, "Log riwayat dibersihkan", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadConfig() {
        etWebhookUrl.setText(AppPreferences.getWebhookUrl(this))
        etSecretToken.setText(AppPreferences.getSecretToken(this))
        tvSchoolName.text = AppPreferences.getSchoolName(this)
        swSyncEnabled.isChecked = AppPreferences.isSyncEnabled(this)
        updateStatus()
    }

    /**
     * The checks run in priority order: missing URL first, then missing listener access, then sync
     * switched off. Only one state is shown.
     */
    private fun updateStatus() {
        val url = AppPreferences.getWebhookUrl(this)
        val hasPermission = isNotificationServiceEnabled()
        val isSyncOn = AppPreferences.isSyncEnabled(this)

        if (url.isBlank()) {
            tvStatus.text = "🔴 Belum Dikonfigurasi (Scan QR Webhook Sekolah)"
            tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_dark))
        } else if (!hasPermission) {
            tvStatus.text = "🟡 Izin Akses Notifikasi Belum Aktif"
            tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_dark))
        } else if (!isSyncOn) {
            tvStatus.text = "⚪ Sinkronisasi Dinonaktifkan"
            tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray))
        } else {
            tvStatus.text = "🟢 Aktif & Siap Menerima Notifikasi Bank (Background Active)"
            tvStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark))
        }
    }

    private fun isNotificationServiceEnabled(): Boolean {
        val pkgName = packageName
        // The setting holds flattened component names joined by ':'. It is null or empty when no
        // listener is enabled, and entries that fail to parse are skipped. Only the package is
        // compared, so any listener component of this app counts as granted.
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        if (!TextUtils.isEmpty(flat)) {
            val names = flat.split(":")
            for (name in names) {
                val cn = ComponentName.unflattenFromString(name)
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.packageName)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun openNotificationAccessSettings() {
        startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }

    private fun openQrScanner() {
        val intent = Intent(this, QrScannerActivity::class.java)
        qrScannerLauncher.launch(intent)
    }

    private fun handleQrConfig(qrData: String) {
        try {
            val json = JSONObject(qrData)
            val url = json.optString("webhook_url", "")
            val secret = json.optString("secret", "")
            // school_name falls back to "Sekolah", and secret falls back to empty.
            val schoolName = json.optString("school_name", "Sekolah")

            // A blank or missing webhook_url leaves the fields and stored config untouched. A
            // valid QR is saved at once, without pressing Save.
            if (url.isNotBlank()) {
                etWebhookUrl.setText(url)
                etSecretToken.setText(secret)
                tvSchoolName.text = schoolName
                AppPreferences.saveConfig(this, url, secret, schoolName)
                Toast.makeText(this, "Berhasil terhubung dengan $schoolName!", Toast.LENGTH_LONG).show()
                updateStatus()
            } else {
                Toast.makeText(this, "Format QR Code tidak valid.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Gagal membaca QR Code: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun testWebhookConnection() {
        // A fixed test mutation of 1000.0 with type "CR" is sent through the same path as real
        // ones. A successful test therefore proves that both the URL and the secret are accepted.
        val dummyMutation = ParsedMutation(
            "TEST_SIMULASI",
            1000.0,
            "CR",
            "Uji Coba Koneksi dari Aplikasi Android ZalbeLio Bank Sync",
            true
        )
        Toast.makeText(this, "Mengirim uji coba koneksi ke server...", Toast.LENGTH_SHORT).show()
        // Runs on the main thread so the toasts can be shown directly after sendMutation returns.
        CoroutineScope(Dispatchers.Main).launch {
            val success = NetworkHelper.sendMutation(this@MainActivity, dummyMutation)
            if (success) {
                Toast.makeText(this@MainActivity, "✓ KONEKSI BERHASIL! Server merespons OK.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@MainActivity, "✗ GAGAL! Periksa URL Webhook & Secret Token Anda.", Toast.LENGTH_LONG).show()
            }
            // Refreshed after the attempt so that any log entry written while sending shows up.
            refreshLogs()
        }
    }

    private fun refreshLogs() {
        val logs = AppPreferences.getLogs(this)
        if (logs.isEmpty()) {
            tvLogs.text = "Belum ada aktivitas mutasi yang tercatat."
        } else {
            // Entries are separated by a blank line. An empty list shows the placeholder text
            // instead.
            tvLogs.text = logs.joinToString(separator = "\n\n")
        }
    }

    private fun checkPermissions() {
        val permissionsNeeded = mutableListOf<String>()
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested on
        // older versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        if (permissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toTypedArray(), 102)
        }

        // Ask the user to exempt the app from battery optimization
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // This dialog shows on every onCreate until the exemption is granted. "Nanti" only
        // dismisses it.
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            AlertDialog.Builder(this)
                .setTitle("Izin Latar Belakang (Non-Stop)")
                .setMessage("Agar aplikasi dapat memantau mutasi bank 24 jam tanpa dimatikan oleh sistem Android, silakan nonaktifkan optimasi baterai untuk aplikasi ini.")
                .setPositiveButton("Buka Pengaturan") { _, _ ->
                    val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    startActivity(intent)
                }
                .setNegativeButton("Nanti", null)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-checked on every return, since notification access and battery exemption are granted
        // on system screens outside this activity.
        updateStatus()
        refreshLogs()
    }
}
