/*
 * Builds the screen body for a pull-to-refresh container as a BoxScope composable lambda, showing
 * a login card or the technician dashboard. All state arrives as caller-owned MutableState
 * holders: composition reads their values and child callbacks write them back, so each write
 * recomposes the lambda and switches what is shown. Login, logout and duty changes also persist
 * through Prefs, keeping stored and in-memory state together.
 */
package com.zensano.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zensano.app.util.Prefs

/* ---------------- PULL TO REFRESH ---------------- */

fun PullToRefreshContent(
    context: Context,
    dutyOn: MutableState<Boolean>,
    loggedIn: MutableState<Boolean>,
    mobile: MutableState<String>,
    isOnline: MutableState<Boolean>,
    dashboardData: MutableState<DashboardData>,
    processing: MutableState<Boolean>
): @Composable BoxScope.() -> Unit =
{

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF4F6F8)),
    ) {

        // Scrolls so content can exceed the screen; the 70dp bottom padding keeps the last items
        // clear of the footer drawn over the outer Box's bottom edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 70.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Logout stops LocationService, clears the stored login through Prefs, then resets
            // duty, login and mobile; loggedIn turning false makes the branch below show LoginCard
            // on recomposition.
            Header(
                dutyOn = dutyOn.value,
                loggedIn = loggedIn.value,
                onLogout = {
                    context.stopService(Intent(context, LocationService::class.java))
                    Prefs.logout(context)
                    loggedIn.value = false
                    dutyOn.value = false
                    mobile.value = ""
                }
            )

            // Network info
            if (!isOnline.value) {
                // Red banner shown only while isOnline is false; it does not hide the login or
                // dashboard content below it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFD32F2F))
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("No Internet Connection", color = Color.White)
                }
            }

            Spacer(Modifier.height(16.dp))

            if (!loggedIn.value) {

                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // Typing writes straight into the shared mobile state; login saves that number
                    // to Prefs before loggedIn flips.
                    LoginCard(
                        mobile = mobile.value,
                        onMobileChange = { mobile.value = it },
                        onLogin = {
                            Prefs.saveLogin(context, mobile.value)
                            loggedIn.value = true
                        }
                    )
                }

            } else {

                TechnicianDashboard(
                    dutyOn = dutyOn.value,
                    data = dashboardData.value
                )
                TechnicianPanel(context = context)

                // AttendanceButtons toggles processing through onProcessingChange; a duty change
                // updates the flag read by Header and TechnicianDashboard, and persists it with
                // Prefs.setDuty.
                AttendanceButtons(
                    context = context,
                    dutyOn = dutyOn.value,
                    processing = processing.value,
                    onProcessingChange = { processing.value = it },
                    onDutyChange = {
                        dutyOn.value = it
                        Prefs.setDuty(context, it)
                    }
                )
                ImageSliderSimple()

            }
        }

        // Composed after the Column, so it is drawn over the scrolling content, pinned to the
        // bottom centre.
        AppFooter(
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}
