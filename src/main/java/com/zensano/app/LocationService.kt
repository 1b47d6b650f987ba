/*
 * While started with fine-location permission, the service listens for GPS fixes and posts each
 * one as mobile, lat and lng to baseUrl plus "location" on a new thread. Without the permission it
 * stops itself, and onDestroy unregisters the listener.
 */
package com.zensano.app

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import com.zensano.app.util.Prefs
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// While running, sends each GPS fix to the server with the technician's mobile.
class LocationService : Service(), LocationListener {
    private val locationManager get() = getSystemService(LOCATION_SERVICE) as LocationManager

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The permission is checked first because requestLocationUpdates throws SecurityException
        // without it; the minimums between updates are 10 s and 10 m.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) stopSelf()
        else locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10_000L, 10f, this)
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        val body = "mobile=${Prefs.getMobile(this)}&lat=${location.latitude}&lng=${location.longitude}"
        thread {
            runCatching {
                val connection = URL(DashboardApi.baseUrl + "location").openConnection() as HttpURLConnection
                connection.doOutput = true // makes it a POST
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Reading the response code is what sends the buffered body and waits for the
                // reply; any failure is swallowed, so that fix is dropped.
                connection.responseCode
            }
        }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(this)
        super.onDestroy()
    }
}
