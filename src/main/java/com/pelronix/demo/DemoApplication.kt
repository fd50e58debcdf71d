/*
 * Creates one DemoSession lazily per application instance and saves the chosen backend in the
 * "demo_preferences" file.
 */
package com.pelronix.demo

import android.app.Application
import android.content.Context

class DemoApplication : Application() {
    private val sessionDelegate = lazy { DemoSession(this) }
    val session by sessionDelegate

    /**
     * Accepts only "go" or "java". Once the session exists, only its current backend passes, and
     * otherwise this throws IllegalArgumentException. Checking the delegate avoids creating the
     * session just to compare.
     */
    fun selectBackend(backend: String) {
        require(backend == "go" || backend == "java") {
            "Unsupported Demo backend"
        }
        require(!sessionDelegate.isInitialized() || session.backend == backend) {
            "Restart the Demo before switching backend"
        }
        getSharedPreferences("demo_preferences", Context.MODE_PRIVATE)
            .edit()
            .putString("backend", backend)
            .apply()
    }
}
