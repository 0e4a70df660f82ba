/*
 * The blocked-device screen: shows the backend's message; retry boots the app anew.
 */
package com.velvolin.iptv.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R

class UnauthorizedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unauthorized)
        // Shows the backend's message when the extra is present, otherwise the generic blocked
        // text.
        findViewById<TextView>(R.id.message).text = intent.getStringExtra("message") ?: getString(R.string.device_blocked)
        findViewById<TextView>(R.id.btn_retry).setOnClickListener {
            // Starting SplashActivity runs the whole boot check again. Finishing this screen means
            // Back cannot return to it.
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }
}
