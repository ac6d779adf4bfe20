package com.mobilecommunities.facade.extensions

import java.net.URI

/**
 * The login server address of a site. A site whose pages live under "/s" logs in at its address
 * without that trailing segment (a trailing slash aside); other sites log in at their address.
 */
fun URI.toLogin(hasSlashS: Boolean): URI {
    val trimmedPath = path.orEmpty().trimEnd('/')
    if (!hasSlashS || !trimmedPath.endsWith("/s")) return this
    return URI(scheme, authority, trimmedPath.removeSuffix("/s"), query, fragment)
}
