package com.salesforce.nimbus.plugin.calendarservice

import kotlinx.serialization.Serializable

/**
 * An attendee of an event.
 */
@Serializable
data class Participant(
    var name: String = "",
    var email: String? = null,
    var role: ParticipantRole = ParticipantRole.Required,
    var status: ParticipantStatus = ParticipantStatus.Unknown
)
