/*
 * Wraps a Nimbus calendar service as a bindable plugin for a host activity, sending its permission
 * requests through the app's permission and prominent disclosure managers.
 */
package com.obnerex.community.nimbus.calendar

import androidx.fragment.app.FragmentActivity
import com.obnerex.community.permissions.PermissionManager
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.instrumentation.NimbusAILTNLogger
import com.salesforce.nimbus.plugin.calendarservice.CalendarService

class CalendarPluginBinder(
    private val hostActivity: FragmentActivity,
    nimbusAILTNLogger: NimbusAILTNLogger,
    private val permissionManager: PermissionManager,
    private val prominentDisclosureManager: ProminentDisclosureManager
) {

    private val calendarService =
        CalendarService(
            hostActivity,
            { hostActivity.supportFragmentManager },
            nimbusAILTNLogger
        ).apply {
            // Replaces the service's permission check so that each request goes through
            // calendarPermissionChecker.
            permissionCheck = ::calendarPermissionChecker
        }

    val bindablePlugin: BindablePlugin
        get() = calendarService

    private fun calendarPermissionChecker(
        permissions: Array<String>,
        rationaleText: String?,
        completion: () -> Unit
    ) {
        // If no permission matches the requested list, the lookup returns null, grant is skipped
        // and completion is never invoked; rationaleText goes unused.
        permissionManager.getPermissionFromListOfPermissions(permissions.toList())?.grant(
            hostActivity,
            prominentDisclosureManager
        ) { completion.invoke() }
    }
}
