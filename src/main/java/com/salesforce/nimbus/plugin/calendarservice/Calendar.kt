/*
 * Serializable, immutable record of a calendar's id, title, color, type, and whether it is
 * editable and primary.
 */
package com.salesforce.nimbus.plugin.calendarservice

import kotlinx.serialization.Serializable

@Serializable
data class Calendar(
    val id: String,
    val title: String,
    val allowsContentModifications: Boolean,
    val hexColor: String,
    val type: String,
    val isPrimary: Boolean
)
