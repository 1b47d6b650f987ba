/*
 * Robolectric tests that drive the real MainActivity through its Compose semantics tree, with
 * DashboardApi pointed at a StubServer on a free port whose jobs file the tests rewrite to change
 * the counts. Helpers find nodes by exact text, invoke their semantics actions and pump the main
 * looper. Network replies come from other threads, so waitFor sleeps and steps the looper until
 * its condition holds.
 */
package com.zensano.app

import android.Manifest
import android.location.*
import android.net.ConnectivityManager
import android.os.*
import android.view.*
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import com.zensano.app.util.Prefs
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Three jobs, one of them done, give Total Jobs: 3, Completed: 1 and Pending: 2, which the
     * login checks expect.
     */
    private val jobs = File.createTempFile("jobs", ".csv").apply { deleteOnExit(); writeText("1,done\n2,open\n3,open\n") }
    private val server = StubServer(jobs = jobs)
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * A getter, so after recreate it yields the new activity.
     */
    private val context get() = controller.get()

    @Before fun start() {
        DashboardApi.baseUrl = "http://127.0.0.1:${server.port}/"
        controller.setup()
        idle()
    }

    @After fun stop() {
        controller.destroy() // and flush, or Compose's static dispatcher waits on in the next test
        looper.idle()
        server.stop()
    }

    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Gets the ComposeView under the content frame, then its AndroidComposeView child, which is
     * the ViewRootForTest.
     */
    private fun view() = (context.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
    private fun idle(ms: Long = 100) {
        view().requestLayout() // Compose lays out when drawn, which Robolectric skips
        looper.idleFor(Duration.ofMillis(ms))
    }
    /**
     * Walks the merged tree depth-first, so a button's text sits on the clickable node itself.
     */
    private fun nodes(n: SemanticsNode = (view() as ViewRootForTest).semanticsOwner.rootSemanticsNode): List<SemanticsNode> =
        listOf(n) + n.children.flatMap { nodes(it) }
    /**
     * Text holds a list, so a node matches only when that list, joined with ", ", equals the
     * argument.
     */
    private fun find(text: String) = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == text }
    private fun has(vararg texts: String) = texts.all { find(it) != null }
    private fun enabled(node: SemanticsNode?) = SemanticsProperties.Disabled !in node!!.config
    private fun switch() = nodes().first { SemanticsProperties.ToggleableState in it.config }
    /**
     * Runs the OnClick action directly rather than a touch, then idles so recomposition shows the
     * result.
     */
    private fun click(node: SemanticsNode?) = node!!.config[SemanticsActions.OnClick].action!!().also { idle() }
    private fun click(text: String) = click(find(text))
    private fun refreshing() = nodes().any { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) == ProgressBarRangeInfo.Indeterminate }
    // Steps task by task: idling would not end while the refresh indicator spins.
    private fun waitFor(condition: () -> Boolean) {
        // Waits about three seconds at most: sleeping lets worker threads answer, and each step
        // runs one main-looper task, such as a posted callback.
        repeat(300) { if (condition()) return else Thread.sleep(10).also { looper.runOneTask() } }
        fail()
    }
    private fun login() {
        find("Mobile Number")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("9876543210"))
        idle()
        click("Login")
        waitFor { has("Total Jobs: 3") }
    }
    private fun pull() {
        val t = SystemClock.uptimeMillis()
        // A drag at x 9: DOWN (0), nineteen MOVEs (2), then UP (1), 10 ms apart, with y going from
        // 60 to 860.
        for (i in 0..20) view().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, if (i == 0) 0 else if (i < 20) 2 else 1, 9f, 60f + i * 40, 0))
    }

    @Test fun startShowsLoginCardOnly() {
        assertTrue(has("Zensano", "Zensano Field Service", "Mobile Number"))
        // The empty mobile disables Login, being logged out disables the switch, and billing is
        // hidden.
        assertFalse(enabled(find("Login")) || enabled(switch()) || has("Cash"))
    }

    @Test fun loginDutyOfflineAndLogout() {
        login()
        assertTrue(has("Mobile: 9876543210", "Completed: 1", "Pending: 2", "Cash"))
        click(switch())
        assertTrue(Prefs.isDutyOn(context) && has("On Duty") && !enabled(find("Check In")) && app.nextStartedService != null)
        click(switch())
        assertFalse(Prefs.isDutyOn(context) || has("On Duty") || app.nextStoppedService == null)
        // Fakes lost connectivity by calling onLost on every registered network callback.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        idle()
        assertTrue(has("No Internet Connection") && !enabled(switch()))
        click("Logout")
        assertTrue(app.nextStoppedService != null && Prefs.getMobile(context) == null && has("Login"))
    }

    @Test fun checkInAndOut() {
        login()
        click("Check In")
        assertTrue(Prefs.isDutyOn(context) && has("On Duty") && !enabled(find("Check In")) && app.nextStartedService != null)
        click("Check Out")
        assertFalse(Prefs.isDutyOn(context) || enabled(find("Check Out")) || app.nextStoppedService == null)
        // The dots match the brackets that a list's toString adds, as in [Check In: 09:05], and
        // the count of 2 means both times were recorded.
        assertEquals(2, nodes().count { Regex(".Check (In|Out): \\d\\d:\\d\\d.").matches(it.config.getOrNull(SemanticsProperties.Text).toString()) })
    }

    @Test fun dashboardPollsAndPulls() {
        login()
        jobs.writeText("1,done\n2,done\n3,open\n4,open\n")
        // Ends just short of two minutes after login; with the sleep below, any poll fired this
        // early would have landed, so the unchanged count shows none came early, and the next
        // second must bring the new counts.
        idle(119_000)
        Thread.sleep(300).also { idle() } // lets an early poll's answer arrive
        assertTrue(has("Total Jobs: 3"))
        idle(1_000)
        waitFor { has("Total Jobs: 4", "Completed: 2") }
        jobs.writeText("1,done\n")
        pull()
        waitFor { has("Total Jobs: 1") && !refreshing() }
        idle(1_000)
        // A bare listening socket gives no answer until accepted, which keeps the refresh pending;
        // it then reads the request line and replies 500, and that failure must end the spinner
        // and keep the last counts.
        ServerSocket(0).use { failing ->
            DashboardApi.baseUrl = "http://127.0.0.1:${failing.localPort}/"
            pull()
            waitFor { refreshing() }
            failing.accept().use { it.getInputStream().bufferedReader().readLine(); it.getOutputStream().write("HTTP/1.0 500 \r\n\r\n".toByteArray()) }
        }
        waitFor { !refreshing() && has("Total Jobs: 1") }
    }

    @Test fun billingModeIsKept() {
        login()
        click("Online")
        // Recreate rebuilds the activity with saved state, so the mode must come back from Prefs.
        controller.recreate()
        idle()
        assertTrue(find("Online")!!.config[SemanticsProperties.Selected] && !find("Cash")!!.config[SemanticsProperties.Selected])
    }

    @Test fun locationServiceSendsFixesWithPermissionOnly() {
        // Robolectric denies permissions until they are granted, so the service stops itself.
        assertTrue(shadowOf(Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()).isStoppedBySelf)
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        login()
        click(switch())
        // Robolectric does not run started services, so the service is built from the intent the
        // switch sent.
        Robolectric.buildService(LocationService::class.java, app.nextStartedService).create().startCommand(0, 1)
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location("gps").apply { latitude = 12.5; longitude = 77.25 })
        waitFor { server.fixes == listOf("mobile=9876543210&lat=12.5&lng=77.25") }
    }

    @Test fun sliderPagesThroughThreeSlides() {
        login()
        val slider = nodes().first { SemanticsProperties.HorizontalScrollAxisRange in it.config }
        for (slide in 1..3) {
            assertTrue(has("Slide $slide"))
            slider.config[SemanticsActions.PageRight].action!!()
            idle(1_000)
        }
    }
}
