/*
 * Checks the calendar plug-in's permission paths under Robolectric. On the default path,
 * CalendarService starts CalendarPermissionActivity for a result; that activity requests the
 * permissions, may show a rationale dialog, and finishes with OK or CANCELED. Through the app,
 * MainActivity's plug-in shows the prominent disclosure and requests the permissions itself. Each
 * test answers requests by hand with granted or denied results and idles the main looper until
 * getCalendars calls back.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.CalendarTestSupport.calendarPermissions
import com.obnerex.community.CalendarTestSupport.grantCalendarPermissions
import com.obnerex.community.CalendarTestSupport.idleUntil
import com.obnerex.community.CalendarTestSupport.registerStore
import com.obnerex.community.MainActivity
import com.obnerex.community.permissions.Permission
import com.obnerex.community.permissions.PermissionManager
import com.salesforce.nimbus.instrumentation.NimbusAILTNLogger
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CalendarPermissionTest {
    /**
     * One result per calendar permission. answer checks identity with granted to decide whether to
     * also grant the permissions for real.
     */
    private val granted = IntArray(2) { PackageManager.PERMISSION_GRANTED }
    private val denied = IntArray(2) { PackageManager.PERMISSION_DENIED }

    @Before
    fun setUp() {
        // The calendar provider must be registered before getCalendars can query it.
        registerStore()
    }

    /** Calls getCalendars; the answer arrives later. */
    private fun getCalendars(service: CalendarService, rationale: String? = null) =
        AtomicReference<Pair<Array<Calendar>?, CalendarServiceFailure?>?>().also { answer ->
            service.getCalendars(CalendarServiceOptions(rationale)) { c, f -> answer.set(c to f) }
        }

    /** Calls the plug-in on the plug-in's own path, up to the start of the permission activity. */
    private fun callOnTheDefaultPath(rationale: String? = null): Triple<FragmentActivity, Intent, AtomicReference<Pair<Array<Calendar>?, CalendarServiceFailure?>?>> {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Built directly from the host and its fragment manager, which is the plug-in's own
        // wiring, without the app's disclosure manager.
        val answer = getCalendars(CalendarService(host, { host.supportFragmentManager }, NimbusAILTNLogger()), rationale)
        // The permission activity is started asynchronously, so the looper is idled until the
        // start is recorded. The next line then takes it off the queue.
        idleUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
        return Triple(host, shadowOf(host).nextStartedActivityForResult.intent, answer)
    }

    /** Calls the plug-in of the started app, up to the prominent disclosure. */
    private fun callThroughTheApp(): Pair<MainActivity, AtomicReference<Pair<Array<Calendar>?, CalendarServiceFailure?>?>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The app's bindable plug-in is a CalendarService, so the same helper can call it.
        val answer = getCalendars(activity.calendarPlugin as CalendarService)
        // On the app's path the disclosure dialog comes first; once it shows, the call has reached
        // that point.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return activity to answer
    }

    private fun answer(activity: Activity, request: ShadowActivity.PermissionsRequest, results: IntArray) {
        // A granted answer also grants the permissions to the application, so later permission
        // checks agree with the result delivered.
        if (results === granted) grantCalendarPermissions()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        // Runs whatever the result handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theDefaultPathStartsThePermissionActivityAndGoesOnWhenGranted() {
        // The rationale given to getCalendars reaches the permission activity as the
        // permissionRationaleText extra.
        val (host, started, answer) = callOnTheDefaultPath("We show your events.")
        assertEquals(ComponentName(host, CalendarPermissionActivity::class.java), started.component)
        assertEquals("We show your events.", started.getStringExtra("permissionRationaleText"))

        // Built from the recorded intent, so the activity sees the same extras.
        val asking = Robolectric.buildActivity(CalendarPermissionActivity::class.java, started).setup().get()
        val request = shadowOf(asking).lastRequestedPermission
        assertArrayEquals(calendarPermissions, request.requestedPermissions)
        answer(asking, request, granted)
        assertTrue(asking.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(asking).resultCode)

        // Delivering the result to the host lets the plug-in go on and answer with the empty
        // store's calendar list.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, null)
        idleUntil { answer.get() != null }
        assertEquals(0, answer.get()!!.first!!.size)
    }

    @Test
    fun aRefusalShowsTheRationaleAsksAgainOnProceedAndEndsDeniedOnCancel() {
        val (host, started, answer) = callOnTheDefaultPath()

        // With a rationale due, a denial leads to the rationale dialog instead of ending at once.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(calendarPermissions[0], true)
        val asking = Robolectric.buildActivity(CalendarPermissionActivity::class.java, started).setup().get()
        val first = shadowOf(asking).lastRequestedPermission
        answer(asking, first, denied)
        val dialog = latestDialog()
        assertEquals("Permission required", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // No rationale was passed, so the dialog shows the default text.
        assertEquals(
            asking.getString(R.string.nimbus_calendar_service_default_rationale_text),
            dialog.findViewById<TextView>(android.R.id.message)!!.text
        )
        // Proceed asks again, as a new request object.
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        val second = shadowOf(asking).lastRequestedPermission
        assertNotSame(first, second)

        answer(asking, second, denied)
        // Cancelling after the second denial finishes with RESULT_CANCELED. Once the host receives
        // it, the plug-in reports USER_DENIED_PERMISSION.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asking).resultCode)
        shadowOf(host).receiveResult(started, Activity.RESULT_CANCELED, null)
        idleUntil { answer.get() != null }
        assertEquals(CalendarServiceFailureCode.USER_DENIED_PERMISSION.name, answer.get()!!.second!!.code)
    }

    @Test
    fun aSecondCallWhileThePermissionActivityIsUpStartsItToo() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Two calls on one host each start the permission activity, each under its own request
        // code, before either is answered.
        val calls = List(2) {
            val answer = getCalendars(CalendarService(host, { host.supportFragmentManager }, NimbusAILTNLogger()))
            idleUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
            answer to shadowOf(host).nextStartedActivityForResult.requestCode
        }
        grantCalendarPermissions()
        // The results are dispatched straight through the host's registry, one per request code,
        // with the permissions already granted.
        calls.forEach { (_, code) -> host.activityResultRegistry.dispatchResult(code, Activity.RESULT_OK, null) }
        idleUntil { calls.all { it.first.get() != null } }
        assertEquals(listOf(null, null), calls.map { it.first.get()!!.second })
    }

    @Test
    fun turningTheScreenWaitsForTheRequestAndAsksAgainFromTheRationale() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(calendarPermissions[0], true)
        // Built without an intent, so no rationale text is passed.
        val controller = Robolectric.buildActivity(CalendarPermissionActivity::class.java).setup()
        val request = shadowOf(controller.get()).lastRequestedPermission
        // Recreating while the first request is still pending must not finish the activity.
        controller.recreate()
        assertFalse(controller.get().isFinishing)
        answer(controller.get(), request, denied)
        // After this recreation the activity asks again, which shows up as a new last request.
        controller.recreate()
        val again = shadowOf(controller.get()).lastRequestedPermission
        answer(controller.get(), again, granted)
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).resultCode)
    }

    @Test
    fun aRefusalWithNoRationaleDueCancelsAtOnce() {
        // No rationale is set up here, so none is due.
        val asking = Robolectric.buildActivity(CalendarPermissionActivity::class.java).setup().get()
        answer(asking, shadowOf(asking).lastRequestedPermission, denied)
        // The denial shows no dialog and cancels straight away.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asking).resultCode)
    }

    @Test
    fun theAppPathShowsTheDisclosureThenRequestsThePermissions() {
        val (activity, answer) = callThroughTheApp()
        val disclosure = latestDialog()
        assertEquals(
            activity.getString(com.obnerex.community.R.string.prominent_disclosure_calendar_message),
            disclosure.findViewById<TextView>(android.R.id.message)!!.text
        )
        // Continuing requests the calendar permissions from MainActivity itself, not through the
        // permission activity.
        click(disclosure, DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(calendarPermissions, request.requestedPermissions)
        answer(activity, request, granted)
        idleUntil { answer.get() != null }
        assertEquals(0, answer.get()!!.first!!.size)
    }

    @Test
    fun twoCallsThroughTheAppAreEachAnsweredWhenTheirRequestReturns() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each call goes through its own disclosure and is continued, so two requests are made
        // before either returns.
        val calls = List(2) {
            val answer = getCalendars(activity.calendarPlugin as CalendarService)
            idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
            answer to shadowOf(activity).lastRequestedPermission
        }
        // The platform answers a request made while another is up at once, so the second call ends denied.
        answer(activity, calls[0].second, granted)
        idleUntil { calls.all { it.first.get() != null } }
        assertEquals(listOf(null, CalendarServiceFailureCode.USER_DENIED_PERMISSION.name), calls.map { it.first.get()!!.second?.code })
    }

    @Test
    fun decliningTheDisclosureEndsDenied() {
        val (activity, answer) = callThroughTheApp()
        // Declining completes the call at once, so no permission request is made and the call ends
        // denied.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        idleUntil { answer.get() != null }
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertEquals(CalendarServiceFailureCode.USER_DENIED_PERMISSION.name, answer.get()!!.second!!.code)
    }

    @Test
    fun onlyKnownPermissionsAreFound() {
        val manager = PermissionManager()
        // The two calendar permissions map to Calendar, while a permission that no entry covers
        // maps to null.
        assertEquals(Permission.Calendar, manager.getPermissionFromListOfPermissions(calendarPermissions.toList()))
        assertNull(manager.getPermissionFromListOfPermissions(listOf(android.Manifest.permission.CAMERA)))
    }
}
