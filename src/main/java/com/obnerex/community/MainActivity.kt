/*
 * Builds the calendar plug-in when the screen is created and keeps its bindable form, which the
 * web bridge and the tests call by method name.
 */
package com.obnerex.community

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.nimbus.calendar.CalendarPluginBinder
import com.obnerex.community.permissions.PermissionManager
import com.obnerex.community.prominentdisclosures.ProminentDisclosureManager
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.instrumentation.NimbusAILTNLogger

/**
 * The app's screen that hosts the web bridge; the bridge takes [calendarPlugin].
 */
class MainActivity : FragmentActivity() {

    /**
     * Set in onCreate. Like any unset lateinit property, reading it before onCreate has run
     * throws.
     */
    lateinit var calendarPlugin: BindablePlugin
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        calendarPlugin = CalendarPluginBinder(
            this,
            NimbusAILTNLogger(),
            PermissionManager(),
            ProminentDisclosureManager()
        ).bindablePlugin
    }
}
