// Stand-in for the web-bridge plug-in SDK (com.salesforce.nimbus), which this project does not
// fetch: the members that this project's plug-in overrides and the host calls.
package com.salesforce.nimbus

/**
 * A plug-in that the web bridge binds under [pluginName] and whose [boundMethods] it calls by name.
 */
interface BindablePlugin {
    val pluginName: String
    val pluginVersion: String
    val boundMethods: List<SerializablePluginMethodBinding>
}
