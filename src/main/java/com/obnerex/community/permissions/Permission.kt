package com.obnerex.community.permissions

import android.Manifest
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import java.util.UUID

/**
 * A permission that the app asks for, with the Android permissions it covers and the text of its
 * prominent disclosure.
 */
enum class Permission(val androidPermissions: List<String>, @StringRes val disclosureText: Int) {
    Calendar(
        listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
        R.string.prominent_disclosure_calendar_message
    );

    /**
     * Shows the prominent disclosure, then requests the Android permissions when the user
     * continues. [onComplete] runs when the request returns, or at once when the user declines.
     * Each request registers under a key of its own, so that requests made together each complete.
     */
    fun grant(activity: FragmentActivity, prominentDisclosureManager: ProminentDisclosureManager, onComplete: () -> Unit) {
        prominentDisclosureManager.show(activity, this, onDecline = onComplete) {
            lateinit var launcher: ActivityResultLauncher<Array<String>>
            launcher = activity.activityResultRegistry.register(
                "permission_${name}_${UUID.randomUUID()}",
                ActivityResultContracts.RequestMultiplePermissions()
            ) {
                launcher.unregister()
                onComplete()
            }
            launcher.launch(androidPermissions.toTypedArray())
        }
    }
}
