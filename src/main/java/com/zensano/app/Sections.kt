/*
 * Composable pieces of the technician screen, each drawing from its parameters and Prefs and
 * reporting user actions through callbacks so the caller can update its own state. Duty changes,
 * whether from the switch or the attendance buttons, start or stop LocationService through track.
 * Billing mode and attendance times are read from and written to Prefs directly, so they persist
 * across activity recreation.
 */
package com.zensano.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zensano.app.util.Prefs
import java.text.SimpleDateFormat

val BharatCyan = Color(0xFF00ACC1)
val BharatBlue = Color(0xFF1565C0)

/**
 * Stopping the service runs its onDestroy, which removes location updates.
 */
private fun track(context: Context, on: Boolean) {
    val intent = Intent(context, LocationService::class.java)
    if (on) context.startService(intent) else context.stopService(intent)
}

/**
 * Gives the header, the switch label and the dashboard line one wording, which the tests search
 * for.
 */
private fun dutyText(on: Boolean) = if (on) "On Duty" else "Off Duty"

@Composable
fun DutyToggleSection(isDutyOn: Boolean, isOnline: Boolean, context: Context, loggedIn: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.padding(16.dp)) {
        Text(dutyText(isDutyOn), Modifier.weight(1f), Color.White)
        // The switch saves to Prefs and starts or stops tracking before notifying the caller; it
        // is disabled while logged out or offline, so duty cannot change then.
        Switch(isDutyOn, { on ->
            Prefs.setDuty(context, on)
            track(context, on)
            onToggle(on)
        }, enabled = loggedIn && isOnline)
    }
}

@Composable
fun SmartDashboardSection(data: DashboardData) {
    Card(Modifier.padding(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text("Total Jobs: ${data.totalJobs}")
            Text("Completed: ${data.completedJobs}")
            Text("Pending: ${data.pendingJobs}")
        }
    }
}

@Composable
fun BillingModeSection(mobile: String, onModeChanged: (String) -> Unit) {
    // Nothing is drawn when no mobile is set, which hides the choice until login.
    if (mobile.isEmpty()) return
    val context = LocalContext.current
    // Read from Prefs when first composed, so a recreated activity shows the saved mode.
    var mode by remember { mutableStateOf(Prefs.getBillingMode(context)) }
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        for (m in listOf("Cash", "Online")) {
            // A null onClick makes the radio itself inert; the selectable label is the tap target
            // and carries the Selected state.
            RadioButton(mode == m, null)
            Text(m, Modifier.selectable(mode == m) {
                mode = m
                Prefs.setBillingMode(context, m)
                onModeChanged(m)
            }, Color.White)
        }
    }
}

@Composable
fun Header(dutyOn: Boolean, loggedIn: Boolean, onLogout: () -> Unit) {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Zensano", Modifier.weight(1f))
        if (loggedIn) {
            Text(dutyText(dutyOn))
            Button(onLogout) { Text("Logout") }
        }
    }
}

@Composable
fun LoginCard(mobile: String, onMobileChange: (String) -> Unit, onLogin: () -> Unit) {
    Card(Modifier.padding(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(mobile, onMobileChange, label = { Text("Mobile Number") })
            Button(onLogin, enabled = mobile.isNotEmpty()) { Text("Login") }
        }
    }
}

@Composable
fun TechnicianDashboard(dutyOn: Boolean, data: DashboardData) {
    Text("Duty: ${dutyText(dutyOn)}", Modifier.padding(16.dp, 0.dp))
    SmartDashboardSection(data)
}

/**
 * Zero means no time was recorded and shows "--"; otherwise DateFormat.format takes the Long as
 * epoch millis and gives something like "09:05" in the default time zone.
 */
private fun time(millis: Long) = if (millis == 0L) "--" else SimpleDateFormat("HH:mm").format(millis)

// Not skipped, so that it shows new times from Prefs at once.
@NonSkippableComposable
@Composable
fun TechnicianPanel(context: Context) {
    Column(Modifier.padding(16.dp)) {
        Text("Mobile: ${Prefs.getMobile(context)}")
        Text("Check In: ${time(Prefs.getAttendanceIn(context))}")
        Text("Check Out: ${time(Prefs.getAttendanceOut(context))}")
    }
}

@Composable
fun AttendanceButtons(
    context: Context,
    dutyOn: Boolean,
    processing: Boolean,
    onProcessingChange: (Boolean) -> Unit,
    onDutyChange: (Boolean) -> Unit
) {
    fun mark(checkIn: Boolean) {
        onProcessingChange(true)
        // Check-in lets Prefs take the time itself, while check-out passes the current millis;
        // both then toggle tracking and duty as the switch does.
        if (checkIn) Prefs.saveAttendanceIn(context) else Prefs.saveAttendanceOut(context, System.currentTimeMillis())
        track(context, checkIn)
        onDutyChange(checkIn)
        onProcessingChange(false)
    }
    Row(Modifier.padding(16.dp)) {
        // When not processing, exactly one button is enabled: Check In while off duty, Check Out
        // while on duty.
        Button({ mark(true) }, enabled = !dutyOn && !processing) { Text("Check In") }
        Button({ mark(false) }, Modifier.padding(start = 16.dp), enabled = dutyOn && !processing) { Text("Check Out") }
    }
}

@Composable
fun ImageSliderSimple() {
    val slides = listOf(R.drawable.slide1, R.drawable.slide2, R.drawable.slide3)
    // Three pages, indexed 0 to 2, are labelled Slide 1 to Slide 3 through page + 1.
    HorizontalPager(rememberPagerState { slides.size }, Modifier.height(160.dp)) { page ->
        Column {
            // weight(1f) gives the image whatever height is left of the 160 dp after the label.
            Image(painterResource(slides[page]), null, Modifier.weight(1f))
            Text("Slide ${page + 1}")
        }
    }
}

@Composable
fun AppFooter(modifier: Modifier) {
    Text("Zensano Field Service", modifier.padding(8.dp))
}
