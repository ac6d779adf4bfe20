// Stand-in for the web-bridge platform helpers (com.salesforce.nimbus.platform), which this project
// does not fetch: enablement results and failures of a native service.
package com.salesforce.nimbus.platform

/**
 * Not serializable itself, with a no-argument constructor, so that serializable subclasses can
 * extend it.
 */
abstract class NimbusPluginFailure(open val code: String, override val message: String) : Exception(message) {
    constructor() : this("", "")
}

class ServiceAccessException(val kind: String, message: String) : Exception(message)

data class EnablementCheckResult(val enabled: Boolean, val error: ServiceAccessException? = null)
