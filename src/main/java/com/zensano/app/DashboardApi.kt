/*
 * Fetches dashboard job counts off the main thread: a GET of baseUrl plus "dashboard" is parsed as
 * JSON with three integer fields, and either the DashboardData or any thrown exception is posted
 * back to the main looper.
 */
package com.zensano.app

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.URL
import kotlin.concurrent.thread

data class DashboardData(val totalJobs: Int, val completedJobs: Int, val pendingJobs: Int)

object DashboardApi {
    // The server; tests point it at stubs/.
    var baseUrl = "http://localhost:8080/"

    fun fetchDashboard(onSuccess: (DashboardData) -> Unit, onFailure: (Exception) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                // baseUrl needs a trailing slash, because the path is appended directly.
                val json = JSONObject(URL(baseUrl + "dashboard").readText())
                val data = DashboardData(json.getInt("totalJobs"), json.getInt("completedJobs"), json.getInt("pendingJobs"))
                main.post { onSuccess(data) }
            } catch (e: Exception) {
                main.post { onFailure(e) }
            }
        }
    }
}
