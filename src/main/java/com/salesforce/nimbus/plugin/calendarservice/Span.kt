package com.salesforce.nimbus.plugin.calendarservice

import kotlinx.serialization.Serializable

/**
 * Which occurrences of a recurring event an update or removal applies to.
 */
@Serializable
enum class Span {
    ThisEvent,
    ThisAndFollowingEvents
}
