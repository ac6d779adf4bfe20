// Stand-in for the sign-in SDK's login server manager (com.salesforce.androidsdk.config), which
// this project does not fetch: the custom login servers and the selected one, kept in memory.
package com.salesforce.androidsdk.config

import android.content.Context

open class LoginServerManager(context: Context) {
    data class LoginServer(val name: String, val url: String, val isCustom: Boolean)

    private val customServers = mutableListOf<LoginServer>()

    val customLoginServers: List<LoginServer>
        @Synchronized get() = customServers.toList()

    /**
     * The server that the login flow signs in at.
     */
    @Volatile
    var selectedLoginServer: LoginServer? = null
        private set

    @Synchronized
    fun reset() {
        customServers.clear()
        selectedLoginServer = null
    }

    @Synchronized
    fun addCustomLoginServer(name: String, url: String) {
        val server = LoginServer(name, url, isCustom = true)
        customServers += server
        selectedLoginServer = server
    }
}
