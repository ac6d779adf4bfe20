/*
 * Serializable alarm holding a Double offset in seconds, which defaults to zero.
 */
package com.salesforce.nimbus.plugin.calendarservice

import kotlinx.serialization.Serializable

@Serializable
data class Alarm(
    var relativeOffsetSeconds: Double = 0.0
)
