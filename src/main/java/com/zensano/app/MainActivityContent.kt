/*
 * Builds the app's main screen from login, duty, connectivity, processing and dashboard state held
 * as remembered Compose state and seeded from Prefs. The raw state holders go to
 * PullToRefreshContent so it can change them, while the later sections get plain values and
 * callbacks. A network callback keeps isOnline current while the screen is composed, and a loop
 * polls DashboardApi every two minutes while loggedIn is true. Pull-to-refresh runs the same fetch
 * on demand, and everything stacks in one scrolling gradient column.
 */
package com.zensano.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.zensano.app.util.Prefs
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainActivityContent() {
    // The MutableState holder is kept apart from the delegated var because the holder itself is
    // passed to PullToRefreshContent, and writes made there recompose this function too.
    val dashboardDataState = remember { mutableStateOf(DashboardData(0, 0, 0)) } // Holds all dashboard stats
    var dashboardData by dashboardDataState

    val context = LocalContext.current

    // A missing mobile becomes an empty string, so loggedIn starts false when Prefs has no
    // non-empty mobile.
    val technicianIdState = remember { mutableStateOf(Prefs.getMobile(context) ?: "") }
    var technicianId by technicianIdState
    val loggedInState = remember { mutableStateOf(technicianId.isNotEmpty()) }
    var loggedIn     by loggedInState
    val dutyOnState = remember { mutableStateOf(Prefs.isDutyOn(context)) }
    var dutyOn       by dutyOnState
    // This starts true and is corrected only when the network callback fires, so the first frames
    // assume connectivity.
    val isOnlineState = remember { mutableStateOf(true) }
    var isOnline     by isOnlineState
    val processingState = remember { mutableStateOf(false) }
    var processing   by processingState
    var isRefreshing by remember { mutableStateOf(false) }

    // Monitor network connectivity
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Keyed on Unit, the callback is registered once when the screen enters composition and
    // unregistered in onDispose when it leaves.
    DisposableEffect(Unit) {
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { isOnline = true }
            override fun onLost(network: Network) { isOnline = false }
            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                // A capability change can set isOnline back to false even when onLost is never
                // called.
                isOnline = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
        onDispose { connectivityManager.unregisterNetworkCallback(networkCallback) }
    }

    // Refresh the dashboard every two minutes while logged in
    LaunchedEffect(loggedIn) {
        while (loggedIn) {
            // fetchDashboard is also called from the non-suspending onRefresh lambda, so the loop
            // does not suspend on it. Failures are ignored and the last data stays shown.
            DashboardApi.fetchDashboard(
                onSuccess = { data -> dashboardData = data },
                onFailure = { }
            )
            delay(120_000L)
        }
    }

    val pullRefreshState = rememberPullToRefreshState()
    MaterialTheme {
        // Both callbacks reset isRefreshing, so the indicator stops after either success or
        // failure.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                isRefreshing = true
                DashboardApi.fetchDashboard(
                    onSuccess = { data ->
                        dashboardData = data
                        isRefreshing = false
                    },
                    onFailure = {
                        isRefreshing = false
                    }
                )
            },
            modifier = Modifier.fillMaxSize(),
            state = pullRefreshState
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .background(
                        Brush.linearGradient(
                            colors = listOf(BharatCyan, BharatBlue)
                        )
                    )
            ) {
                // The box is exactly one screen tall, so the duty toggle, dashboard and billing
                // sections sit below the first screen and are reached by scrolling.
                Box(modifier = Modifier.height(LocalConfiguration.current.screenHeightDp.dp)) {
                    // PullToRefreshContent returns a function that is invoked with this Box's
                    // scope.
                    PullToRefreshContent(
                        context, dutyOnState, loggedInState, technicianIdState, isOnlineState, dashboardDataState, processingState
                    )(this)
                }

                Spacer(modifier = Modifier.height(40.dp))

                // onToggle reads the mobile from Prefs rather than from technicianId, so a login
                // saved in Prefs sets loggedIn and starts the polling loop even though
                // technicianId is not updated here.
                DutyToggleSection(
                    isDutyOn = dutyOn,
                    isOnline = isOnline,
                    context = context,
                    loggedIn = loggedIn,
                    onToggle = { on ->
                        dutyOn = on
                        loggedIn = Prefs.getMobile(context)?.isNotEmpty() == true
                    }
                )

                Spacer(modifier = Modifier.height(32.dp))

                // Both must hold; technicianId is set by the login card.
                if (loggedIn && technicianId.isNotEmpty()) {
                    SmartDashboardSection(data = dashboardData)
                    Spacer(modifier = Modifier.height(32.dp))
                }

                // technicianId is an empty string when nobody is logged in, and mode changes are
                // not acted on here.
                BillingModeSection(mobile = technicianId, onModeChanged = { })

            }
        }
    }
}
