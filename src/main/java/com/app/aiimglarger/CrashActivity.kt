package com.app.aiimglarger

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.app.aiimglarger.presentation.MainActivity

/**
 * 全局异常捕获 Activity。
 * 未被捕获的异常会启动此页面，显示错误提示后返回主页。
 */
class CrashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 返回主页，清掉崩溃栈
        Toast.makeText(this, "Something went wrong. Please try again.", Toast.LENGTH_LONG).show()
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TASK also removes this crash page, so pressing Back from MainActivity does not
            // return here.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        // A crash soon after the last restart means the main screen fails as it starts; restarting it
        // again would loop, so then this page only closes.
        val prefs = getSharedPreferences("crash", MODE_PRIVATE)
        val now = System.currentTimeMillis()
        if (now - prefs.getLong("last_restart", 0L) > 10_000L) {
            prefs.edit().putLong("last_restart", now).commit()
            startActivity(intent)
        }
        // Finishing right away keeps this page from lingering if the flags leave it in place.
        finish()
    }
}
