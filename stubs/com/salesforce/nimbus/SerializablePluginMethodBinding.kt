// Stand-in for the web-bridge plug-in SDK (com.salesforce.nimbus), which this project does not
// fetch: a bound method that the host finds by its name and calls.
package com.salesforce.nimbus

import kotlin.reflect.KFunction

class SerializablePluginMethodBinding(val function: KFunction<*>) {
    val name: String
        get() = function.name

    /**
     * Calls the bound method with the host's arguments, in the method's parameter order.
     */
    fun call(vararg args: Any?): Any? = function.call(*args)
}
