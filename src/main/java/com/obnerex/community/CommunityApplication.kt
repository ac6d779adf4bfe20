package com.obnerex.community

import android.app.Application
import com.obnerex.community.data.Logger
import com.obnerex.community.sdk.CommunityLoginServerManager

/**
 * The app's start: the login server follows the active site from here on.
 */
class CommunityApplication : Application() {

    lateinit var loginServerManager: CommunityLoginServerManager
        private set

    override fun onCreate() {
        super.onCreate()
        loginServerManager = CommunityLoginServerManager(this).apply {
            bind(lazy { Logger("CommunityLoginServerManager") })
        }
    }
}
