package com.zalbelio.banksync

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class QrScannerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)

        val etManualQr = findViewById<EditText>(R.id.etManualQr)
        val btnSubmitQr = findViewById<Button>(R.id.btnSubmitQr)
        val btnCancel = findViewById<Button>(R.id.btnCancel)

        // Empty input keeps this screen open. Trimmed text is returned under "qr_result", the key
        // MainActivity reads.
        btnSubmitQr.setOnClickListener {
            val text = etManualQr.text.toString().trim()
            if (text.isNotEmpty()) {
                val intent = Intent()
                intent.putExtra("qr_result", text)
                setResult(Activity.RESULT_OK, intent)
                finish()
            } else {
                Toast.makeText(this, "Silakan tempel atau scan teks konfigurasi QR!", Toast.LENGTH_SHORT).show()
            }
        }

        btnCancel.setOnClickListener {
            // MainActivity acts only on RESULT_OK, so cancelling leaves the config unchanged.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }
}
