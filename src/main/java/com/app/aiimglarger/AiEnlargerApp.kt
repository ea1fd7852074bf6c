/*
 * Installs a process-wide handler for uncaught exceptions at application start. The handler logs
 * the error and tries to open CrashActivity in a fresh task, carrying the error text. It then
 * passes the exception on to the handler that was set before.
 */
package com.app.aiimglarger

import android.app.Application
import android.content.Intent
import android.util.Log

import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class AiEnlargerApp : Hilt_AiEnlargerApp() {

    override fun onCreate() {
        super.onCreate()
        setupGlobalCrashHandler()
    }

    /**
     * 全局异常捕获：记录所有线程的 uncaught exception，启动 CrashActivity，
     * 然后交给原来的默认处理器。
     */
    private fun setupGlobalCrashHandler() {
        // Captured before being replaced so the earlier handler still runs last; if it is null,
        // the ?. call skips it.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("AiEnlargerApp", "Uncaught exception on thread=${thread.name}", throwable)
            try {
                val intent = Intent(this@AiEnlargerApp, CrashActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    putExtra("crash_message", throwable.localizedMessage ?: throwable.javaClass.simpleName)
                }
                startActivity(intent)
            } catch (e: Exception) {
                Log.e("AiEnlargerApp", "Failed to launch CrashActivity", e)
            }
            // The short pause lets the activity start go out before the earlier handler runs.
            Thread.sleep(300)
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }
}
