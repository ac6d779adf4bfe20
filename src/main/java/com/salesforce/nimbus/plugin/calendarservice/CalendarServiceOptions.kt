/*
 * Serializable options: optional permission rationale text, and a span defaulting to ThisEvent.
 */
package com.salesforce.nimbus.plugin.calendarservice

import kotlinx.serialization.Serializable

@Serializable
public data class CalendarServiceOptions(
    val permissionRationaleText: String? = null,
    val span: Span? = Span.ThisEvent
)
