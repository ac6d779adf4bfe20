package com.obnerex.community.service

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The app's services.
 */
object AppServices {
    val sites = Sites()
}

class Sites {
    /**
     * The active site, null until one is chosen; the part of the app that chooses it sets it.
     */
    val active = MutableStateFlow<Site?>(null)
}

/**
 * A community site: its address and whether its pages live under "/s".
 */
data class Site(val url: String, val hasSlashS: Boolean)
