/*
 * Sets the whole screen to the MainActivityContent composable, after the one-time location
 * permission request.
 */
package com.zensano.app

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For LocationService; not asked again when recreated.
        if (savedInstanceState == null) requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
        setContent { MainActivityContent() }
    }
}
