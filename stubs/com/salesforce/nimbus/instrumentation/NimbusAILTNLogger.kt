// Stand-in for the web-bridge instrumentation library (com.salesforce.nimbus.instrumentation),
// which this project does not fetch: the app's plug-in logger, writing to android.util.Log.
package com.salesforce.nimbus.instrumentation

import android.util.Log
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import com.salesforce.nimbus.platform.NimbusPluginFailure

class NimbusAILTNLogger : NimbusLogger {
    private val tag = "NimbusAILTNLogger"

    override fun log(tag: String, message: String, level: NimbusLogLevel) {
        if (level == NimbusLogLevel.ERROR) Log.e(tag, message) else Log.i(tag, message)
    }

    override fun taskStarted(taskName: String) {
        Log.i(tag, "Task started: $taskName")
    }

    override fun taskEnded(taskName: String, results: Map<String, Any>?, failure: NimbusPluginFailure?) {
        Log.i(tag, "Task ended: $taskName results=$results failure=${failure?.code}")
    }
}
