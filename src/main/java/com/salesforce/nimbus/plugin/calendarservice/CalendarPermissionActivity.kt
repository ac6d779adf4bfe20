/*
 * Asks the user for calendar read and write permission and reports the outcome as the activity
 * result: OK when every answer is a grant, CANCELED otherwise. onCreate starts the request unless
 * saved state says one is still pending. The launcher's callback passes the answers to
 * handleActivityResults. After a denial that the system says deserves a rationale, a
 * non-cancelable dialog explains why. Proceeding asks again, and cancelling finishes.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Intent extra key under which the caller may pass its own rationale text.
 */
private const val rationaleTextExtraField = "permissionRationaleText"
/**
 * Bundle key that keeps the pending-request flag across recreation.
 */
private const val askingStateField = "asking"

class CalendarPermissionActivity : AppCompatActivity() {

    /**
     * Registered in a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
            handleActivityResults(permissions)
        }

    /**
     * Whether a request is waiting for its answer. A recreated activity (the screen turned) keeps
     * waiting for it instead of asking again, which the system would answer at once with nothing.
     */
    private var asking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null bundle or an absent key reads as false, so a fresh launch always asks.
        asking = savedInstanceState?.getBoolean(askingStateField) == true
        if (!asking) askForPermission()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(askingStateField, asking)
    }

    internal fun handleActivityResults(results: Map<String, Boolean>) {
        asking = false
        // An empty map also passes this check and is treated as a grant.
        if (results.values.all { it }) {
            returnResultOK()
        } else {
            // When neither permission calls for a rationale, the activity cancels instead of
            // explaining and asking again.
            if (!(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CALENDAR)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_CALENDAR))
            ) {
                returnResultCanceled()
            } else {
                val alertText = intent?.getStringExtra(rationaleTextExtraField)
                    ?: resources.getString(R.string.nimbus_calendar_service_default_rationale_text)
                val alertTitle = resources.getString(R.string.nimbus_calendar_service_permission_required)
                showAlertDialog(alertTitle, alertText)
            }
        }
    }

    internal fun showAlertDialog(title: CharSequence, message: CharSequence) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.nimbus_calendar_service_proceed) { dialog, _ ->
                dialog.dismiss()
                askForPermission()
            }.setNegativeButton(R.string.nimbus_calendar_service_cancel) { dialog, _ ->
                dialog.dismiss()
                returnResultCanceled()
            }.create()
            .show()
    }

    private fun returnResultOK() {
        setResult(RESULT_OK)
        finish()
    }

    private fun returnResultCanceled() {
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun askForPermission() {
        // Set before launching so a state save during the system prompt records the pending
        // request.
        asking = true
        permissionLauncher.launch(
            arrayOf(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR)
        )
    }
}
