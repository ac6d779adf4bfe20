/*
 * Binds the login server manager to an unconfined scope and pushes sites through the shared
 * active-site flow. Each site should become the selected custom login server, and clearing the
 * site should keep the last choice.
 */
package com.obnerex.community.sdk

import com.obnerex.community.data.Logger
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.Site
import com.salesforce.androidsdk.config.LoginServerManager.LoginServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommunityLoginServerManagerTest {
    @Test
    fun theLoginServerFollowsTheActiveSite() {
        // AppServices is a process-wide object, so the flow is reset first in case another test
        // left a site in it.
        val active = AppServices.sites.active.apply { value = null }
        // Unconfined runs the collection inline when a value is set, so each assertion can read
        // the manager straight away.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val manager = CommunityLoginServerManager(RuntimeEnvironment.getApplication())
        manager.bind(lazy { Logger("test") }, scope)

        active.value = Site("https://acme.example.com/community/s/", hasSlashS = true)
        // Both the trailing slash and the "/s" segment are dropped.
        assertEquals(LoginServer("Custom", "https://acme.example.com/community", true), manager.selectedLoginServer)

        active.value = Site("https://help.example.com/support", hasSlashS = false)
        val second = LoginServer("Custom", "https://help.example.com/support", true)
        // The second site replaces the first, so only one custom server remains.
        assertEquals(listOf(second), manager.customLoginServers)

        active.value = null
        // A null site changes nothing.
        assertEquals(second, manager.selectedLoginServer)
        scope.cancel()
    }
}
