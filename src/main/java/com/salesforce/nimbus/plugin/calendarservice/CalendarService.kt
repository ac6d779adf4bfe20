/*
 * Exposes calendar operations to a Nimbus bridge as bound plugin methods: listing calendars,
 * adding, updating and removing events, and fetching events. Each public method goes through one
 * gate, verifyServiceAndPermsAreEnabled, which marks the task started, checks service enablement,
 * then checks calendar permissions on a new thread. Only after those checks does the gate call the
 * matching private do* worker. Each worker starts another background thread, calls CalendarUtils,
 * and reports through respondSuccess or respondFailure. Those helpers log the outcome and end the
 * task before invoking the caller's callback, so every outcome path shown ends with
 * nimbusTaskEnded ahead of the callback.
 */
package com.salesforce.nimbus.plugin.calendarservice

import android.Manifest
import android.content.Context
import androidx.fragment.app.FragmentManager
import com.salesforce.nimbus.BindablePlugin
import com.salesforce.nimbus.SerializablePluginMethodBinding
import com.salesforce.nimbus.platform.EnablementCheckResult
import com.salesforce.nimbus.platform.NimbusLogLevel
import com.salesforce.nimbus.platform.NimbusLogger
import com.salesforce.nimbus.platform.NimbusNativeService
import com.salesforce.nimbus.platform.checkPermissions
import com.salesforce.nimbus.platform.log
import com.salesforce.nimbus.platform.nimbusTaskEnded
import com.salesforce.nimbus.platform.nimbusTaskStarted
import com.salesforce.nimbus.platform.serviceIsEnabled

/**
 * fragmentManagerResolver is not stored; it is invoked once while the instance is constructed, and
 * only its result is kept in fragmentManager.
 */
class CalendarService(
    private val context: Context,
    fragmentManagerResolver: () -> FragmentManager,
    override var loggerDelegate: NimbusLogger?
) : BindablePlugin, NimbusNativeService, CalendarServiceInterface {

    /**
     * These names are passed to nimbusTaskStarted, nimbusTaskEnded and log, and as
     * "PluginTaskName" in the enablement context, so one operation's start and end records share a
     * key.
     */
    companion object {
        const val GET_CALENDARS_TASK_NAME = "GetCalendars"
        const val ADD_EVENT_TASK_NAME = "AddEvent"
        const val UPDATE_EVENT_TASK_NAME = "UpdateEvent"
        const val REMOVE_EVENT_TASK_NAME = "RemoveEvent"
        const val GET_EVENTS_TASK_NAME = "GetEvents"
    }

    override val pluginVersion = "2.2.0"

    override var enablementCheck: ((context: Map<String, Any>, completion: ((result: EnablementCheckResult) -> Unit)) -> Unit)? =
        null

    /**
     * Handed to checkPermissions together with defaultGetPermissions, which shows
     * CalendarPermissionFragment.
     */
    override var permissionCheck: ((permissions: Array<String>, rationaleText: String?, completion: (() -> Unit)) -> Unit)? =
        null

    override val pluginId = "CalendarService"

    override val pluginName = "calendarService"

    /**
     * Lazy because the bindings take references to this instance's methods; the list is built on
     * first access and reused afterwards.
     */
    override val boundMethods by lazy {
        listOf(
            SerializablePluginMethodBinding(this::getCalendars),
            SerializablePluginMethodBinding(this::addEvent),
            SerializablePluginMethodBinding(this::updateEvent),
            SerializablePluginMethodBinding(this::removeEvent),
            SerializablePluginMethodBinding(this::getEvents)
        )
    }

    /**
     * Resolved eagerly during construction, so the permission fragment is always launched on this
     * manager even if the host's manager changes later.
     */
    private val fragmentManager: FragmentManager = fragmentManagerResolver()

    override fun getCalendars(
        options: CalendarServiceOptions?,
        callback: (
            calendars: Array<Calendar>?,
            failure: CalendarServiceFailure?
        ) -> Unit
    ) {
        // If the gate fails, the callback receives a null result and the failure; if it succeeds,
        // doGetCalendars supplies the result and invokes the callback itself.
        verifyServiceAndPermsAreEnabled(
            taskName = GET_CALENDARS_TASK_NAME,
            options?.permissionRationaleText,
            onSuccessBlock = {
                doGetCalendars(callback)
            },
            onFailureBlock = {
                callback(null, it)
            }
        )
    }

    override fun addEvent(
        event: Event,
        options: CalendarServiceOptions?,
        callback: (
            event: Event?,
            failure: CalendarServiceFailure?
        ) -> Unit
    ) {
        verifyServiceAndPermsAreEnabled(
            taskName = ADD_EVENT_TASK_NAME,
            options?.permissionRationaleText,
            onSuccessBlock = {
                doAddEvent(event, callback)
            },
            onFailureBlock = {
                callback(null, it)
            }
        )
    }

    override fun updateEvent(
        updatedEvent: Event,
        options: CalendarServiceOptions?,
        callback: (
            event: Event?,
            failure: CalendarServiceFailure?
        ) -> Unit
    ) {
        verifyServiceAndPermsAreEnabled(
            taskName = UPDATE_EVENT_TASK_NAME,
            options?.permissionRationaleText,
            onSuccessBlock = {
                doUpdateEvent(updatedEvent, options, callback)
            },
            onFailureBlock = {
                callback(null, it)
            }
        )
    }

    override fun removeEvent(
        event: Event,
        options: CalendarServiceOptions?,
        callback: (failure: CalendarServiceFailure?) -> Unit
    ) {
        // removeEvent's callback carries only a failure, so success is signalled by a null
        // argument.
        verifyServiceAndPermsAreEnabled(
            taskName = REMOVE_EVENT_TASK_NAME,
            options?.permissionRationaleText,
            onSuccessBlock = {
                doRemoveEvent(event, options, callback)
            },
            onFailureBlock = {
                callback(it)
            }
        )
    }

    override fun getEvents(
        startDateSecondsUTC: Double,
        endDateSecondsUTC: Double,
        calendars: Array<String>?,
        options: CalendarServiceOptions?,
        callback: (
            events: Array<Event>?,
            failure: CalendarServiceFailure?
        ) -> Unit
    ) {
        verifyServiceAndPermsAreEnabled(
            taskName = GET_EVENTS_TASK_NAME,
            options?.permissionRationaleText,
            onSuccessBlock = {
                doGetEvents(
                    startDateSecondsUTC,
                    endDateSecondsUTC,
                    calendars,
                    callback
                )
            },
            onFailureBlock = {
                callback(null, it)
            }
        )
    }

    /**
     * Logs the localized message when present, else the plain message, then ends the task with no
     * results. The block defaults to empty because the gate runs onFailureBlock itself after
     * calling this.
     */
    private fun respondFailure(taskName: String, failure: CalendarServiceFailure, block: () -> Unit = {}) {
        log(taskName, failure.localizedMessage ?: failure.message, NimbusLogLevel.ERROR)
        nimbusTaskEnded(taskName, null, failure)
        block()
    }

    /**
     * Add, update and remove leave taskResults null; only the two listing tasks attach an
     * item_count.
     */
    private fun respondSuccess(taskName: String, message: String, taskResults: HashMap<String, Any>? = null, block: () -> Unit = {}) {
        log(taskName, message, NimbusLogLevel.INFO)
        nimbusTaskEnded(taskName, taskResults, null)
        block()
    }

    /**
     * Order matters: the task is started before any check, so every failure path below can end it
     * through respondFailure.
     */
    private fun verifyServiceAndPermsAreEnabled(
        taskName: String,
        permissionRationaleText: String?,
        onSuccessBlock: () -> Unit,
        onFailureBlock: (failure: CalendarServiceFailure) -> Unit
    ) {
        nimbusTaskStarted(taskName)

        val serviceIsEnabledResult = serviceIsEnabled(
            mapOf("PluginTaskName" to taskName)
        )

        // This branch runs synchronously on the caller's thread and returns before any thread
        // starts, so a disabled service is the one case where the callback runs on the calling
        // thread.
        if (!serviceIsEnabledResult.enabled) {
            val failure = CalendarServiceFailure.serviceNotEnabled(
                context = context,
                failure = serviceIsEnabledResult.error
            )

            respondFailure(taskName, failure)

            onFailureBlock(failure)
            return
        }

        // The permission check and onSuccessBlock run on a new thread, so both the success path
        // and the permission-failure path reach the callback off the calling thread.
        runOnBackgroundThread {
            val permissionCheckResult = NimbusNativeService.checkPermissions(
                context,
                arrayOf(
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
                ),
                permissionRationaleText,
                ::defaultGetPermissions,
                permissionCheck
            )

            // Both READ_CALENDAR and WRITE_CALENDAR must be granted; granting only read still
            // yields userDeniedPermissionToCalendar, even for read-only tasks such as getEvents.
            if (permissionCheckResult.areAllPermissionsGranted()) {
                onSuccessBlock()
            } else {
                val failure =
                    CalendarServiceFailure.userDeniedPermissionToCalendar(context = context)
                respondFailure(taskName, failure)
                onFailureBlock(failure)
            }
        }
    }

    /**
     * Passed to checkPermissions as the default way to request permissions. It shows
     * CalendarPermissionFragment with the optional rationale and calls completion when the
     * fragment reports back.
     */
    private fun defaultGetPermissions(permissions: Array<String>, rationaleText: String?, completion: (() -> Unit)) {
        CalendarPermissionFragment().launch(context, fragmentManager, rationaleText) {
            completion()
        }
    }

    private fun doGetCalendars(
        callback: (
            calendars: Array<Calendar>?,
            failure: CalendarServiceFailure?
        ) -> Unit
    ) {
        // Another thread hop on top of the gate's thread. There is no failure branch here: with
        // three calendars the log reads "Successfully enumerated 3 calendars." and item_count is
        // 3.
        runOnBackgroundThread {
            val calendars = CalendarUtils.getAllCalendars(context)

            respondSuccess(
                taskName = GET_CALENDARS_TASK_NAME,
                message = "Successfully enumerated ${calendars.size} calendars.",
                taskResults = hashMapOf(
                    "item_count" to calendars.size
                )
            ) {
                callback(
                    calendars,
                    null
                )
            }
        }
    }

    private fun doAddEvent(
        event: Event,
        callback: (
            event: Event?,
            failure: CalendarServiceFailure?
        ) -> Unit
    ) {
        runOnBackgroundThread {
            // CalendarUtils returns a result and failure pair. A non-null failure wins, and any
            // event returned alongside it is dropped.
            val (eventFromResp, failureResp) = CalendarUtils.addCalendarEvent(context, event)

            if (failureResp != null) {
                respondFailure(ADD_EVENT_TASK_NAME, failureResp) {
                    callback(
                        null,
                        failureResp
                    )
                }
            } else {
                respondSuccess(ADD_EVENT_TASK_NAME, "Successfully added calendar event.") {
                    callback(
                        eventFromResp,
                        null
                    )
                }
            }
        }
    }

    private fun doUpdateEvent(
        updatedEvent: Event,
        options: CalendarServiceOptions?,
        callback: (
            event: Event?,
            failure: CalendarServiceFailure?
        ) -> Unit
    ) {
        runOnBackgroundThread {
            // A missing options object or a null span both fall back to Span.ThisEvent, so by
            // default only the single occurrence is updated.
            val span = options?.span ?: Span.ThisEvent

            val (eventFromResp, failureResp) = CalendarUtils.updateCalendarEvent(context, updatedEvent, span)

            if (failureResp != null) {
                respondFailure(UPDATE_EVENT_TASK_NAME, failureResp) {
                    callback(
                        null,
                        failureResp
                    )
                }
            } else {
                respondSuccess(UPDATE_EVENT_TASK_NAME, "Successfully updated calendar event.") {
                    callback(
                        eventFromResp,
                        null
                    )
                }
            }
        }
    }

    private fun doRemoveEvent(
        event: Event,
        options: CalendarServiceOptions?,
        callback: (failure: CalendarServiceFailure?) -> Unit
    ) {
        runOnBackgroundThread {
            // Same default as updateEvent: without an explicit span, only this occurrence is
            // removed.
            val span = options?.span ?: Span.ThisEvent

            val failureResp =
                CalendarUtils.removeCalendarEvent(context, event, span)

            if (failureResp != null) {
                respondFailure(REMOVE_EVENT_TASK_NAME, failureResp) {
                    callback(failureResp)
                }
            } else {
                respondSuccess(REMOVE_EVENT_TASK_NAME, "Successfully removed calendar event.") {
                    callback(null)
                }
            }
        }
    }

    private fun doGetEvents(
        startDateSecondsUTC: Double,
        endDateSecondsUTC: Double,
        calendars: Array<String>?,
        callback: (
            events: Array<Event>?,
            failure: CalendarServiceFailure?
        ) -> Unit
    ) {
        runOnBackgroundThread {
            val (events, failure) = CalendarUtils.getCalendarEvents(
                context = context,
                startDateSecondsUTC = startDateSecondsUTC,
                endDateSecondsUTC = endDateSecondsUTC,
                calendars = calendars
            )

            // The callback receives null events with the failure; any events returned alongside it
            // are dropped.
            if (failure != null) {
                respondFailure(GET_EVENTS_TASK_NAME, failure) {
                    callback(null, failure)
                }
            } else {
                // A null events array with no failure counts as 0: the log says "Successfully
                // fetched 0 events from calendar.", item_count is 0, and the callback still
                // receives null rather than an empty array.
                val eventCount = events?.size ?: 0
                respondSuccess(
                    taskName = GET_EVENTS_TASK_NAME,
                    message = "Successfully fetched $eventCount events from calendar.",
                    taskResults = hashMapOf(
                        "item_count" to eventCount
                    )
                ) {
                    callback(events, null)
                }
            }
        }
    }

    /**
     * Starts a fresh, unpooled Thread for every call; the gate and each worker call this once, so
     * one successful request uses two threads in turn.
     */
    private fun runOnBackgroundThread(block: () -> Unit) = Thread { block() }.start()
}
