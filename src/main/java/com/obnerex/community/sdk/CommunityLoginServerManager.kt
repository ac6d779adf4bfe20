package com.obnerex.community.sdk

import android.content.Context
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.data.Logger
import com.obnerex.community.scopes.AppScope
import com.obnerex.community.service.AppServices
import com.salesforce.androidsdk.config.LoginServerManager
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class CommunityLoginServerManager(context: Context) : LoginServerManager(context) {

    /**
     *  Binds the login server manager to the active site, replacing the custom login server
     *  each time a non-null active site is emitted.
     */
    fun bind(lazyLogger: Lazy<Logger>, scope: CoroutineScope = AppScope) {
        // Null emissions are skipped, so the previous custom server stays until a new active site
        // arrives. Collection lasts as long as scope.
        AppServices.sites.active.filterNotNull().onEach { site ->
            lazyLogger.value.i("Updating the MSDK's login URL with the active site: ${site.url}")
            // A malformed site URL makes URI throw URISyntaxException, which ends this collection.
            selectCustom(URI(site.url).toLogin(site.hasSlashS))
        }.launchIn(scope)
    }

    internal fun selectCustom(url: URI) {
        // Runs first so each new site replaces the earlier custom entry rather than adding
        // another.
        reset()
        addCustomLoginServer("Custom", url.toString())
    }

}
