// Stand-in for the web-bridge platform helpers (com.salesforce.nimbus.platform), which this project
// does not fetch: the logger that a native service hands its lines and tasks to.
package com.salesforce.nimbus.platform

enum class NimbusLogLevel {
    INFO,
    ERROR
}

interface NimbusLogger {
    fun log(tag: String, message: String, level: NimbusLogLevel)
    fun taskStarted(taskName: String)
    fun taskEnded(taskName: String, results: Map<String, Any>?, failure: NimbusPluginFailure?)
}
