package com.velvolin.iptv.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velvolin.iptv.R

class VodActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
    }
}
