package com.salesforce.nimbus.plugin.calendarservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import java.util.UUID

/**
 * Headless fragment that launches [CalendarPermissionActivity] and reports
 * whether it finished with `Activity.RESULT_OK`.
 */
class CalendarPermissionFragment : Fragment() {

    /**
     * Each instance has a tag of its own, so a request made while another one's activity is up
     * adds its own fragment.
     */
    private val fragmentTag = "CALENDAR_PERMISSION_FRAGMENT_${UUID.randomUUID()}"
    private var resultCallback: ((Boolean) -> Unit)? = null
    /**
     * Registered as a property initializer because launchers must be registered before the
     * fragment reaches CREATED. Only RESULT_OK reports true; cancel or any other code reports
     * false.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        launched = false
        removeCalendarPermissionFragment()
        this.resultCallback?.invoke(result.resultCode == Activity.RESULT_OK)
    }
    private var manager: FragmentManager? = null
    private var launched : Boolean = false // Guard against multiple invocations that would cause issues

    private fun addCalendarPermissionFragment(intent: Intent) {
        // With no manager set (launch not yet called) nothing is added or launched.
        val fragmentManager = this.manager ?: return

        val launchAct = {
            launcher.launch(intent)
            launched = true
        }

        // add fragment first; the launcher is used once the transaction has been committed
        if(fragmentManager.findFragmentByTag(this.fragmentTag) == null) {
            fragmentManager
                .beginTransaction()
                .add(this, this.fragmentTag)
                .runOnCommit(launchAct) // able to use launcher to request perms
                .commit()
        } else {
            // This fragment is already added, so launch directly without adding it again.
            launchAct()
        }
    }

    private fun removeCalendarPermissionFragment() {
        val fragmentManager = this.manager ?: return

        // Only this instance is removed, never another fragment holding the same tag.
        if(fragmentManager.findFragmentByTag(this.fragmentTag) == this) {
            fragmentManager
                .beginTransaction()
                .remove(this)
                .commit()
        }
    }

    fun launch(
        context: Context,
        fragmentManager: FragmentManager,
        permissionRationaleText: String?,
        callback: (Boolean) -> Unit
    ) {
        // A call made while a launch is pending is dropped, and its callback is never invoked.
        if(launched) {
            return
        }
        this.manager = fragmentManager
        this.resultCallback = callback

        val launchIntent = Intent(context.applicationContext, CalendarPermissionActivity::class.java).apply {
            putExtra("permissionRationaleText", permissionRationaleText)
        }

        addCalendarPermissionFragment(launchIntent)
    }
}
