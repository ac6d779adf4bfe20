// Stand-in for the web-bridge platform helpers (com.salesforce.nimbus.platform), which this project
// does not fetch: enablement, permission check and logging hooks of a native service.
package com.salesforce.nimbus.platform

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.CountDownLatch

interface NimbusNativeService {
    val pluginId: String
    var loggerDelegate: NimbusLogger?
    var enablementCheck: ((context: Map<String, Any>, completion: ((result: EnablementCheckResult) -> Unit)) -> Unit)?
    var permissionCheck: ((permissions: Array<String>, rationaleText: String?, completion: (() -> Unit)) -> Unit)?

    companion object
}

class PermissionCheckResult(val grants: Map<String, Boolean>) {
    fun areAllPermissionsGranted(): Boolean = grants.values.all { it }
}

/**
 * Enabled when no [NimbusNativeService.enablementCheck] is set; otherwise waits for the result
 * that the check hands to its completion.
 */
fun NimbusNativeService.serviceIsEnabled(context: Map<String, Any>): EnablementCheckResult {
    val check = enablementCheck ?: return EnablementCheckResult(true)
    val done = CountDownLatch(1)
    var result: EnablementCheckResult? = null
    check(context) {
        result = it
        done.countDown()
    }
    done.await()
    return result!!
}

/**
 * Called off the main thread. Answers at once when every permission is granted; otherwise runs
 * [permissionCheck], or [defaultGetPermissions] when none is set, on the main thread, waits until
 * it completes, and checks the grants again.
 */
fun NimbusNativeService.Companion.checkPermissions(
    context: Context,
    permissions: Array<String>,
    rationaleText: String?,
    defaultGetPermissions: (permissions: Array<String>, rationaleText: String?, completion: () -> Unit) -> Unit,
    permissionCheck: ((permissions: Array<String>, rationaleText: String?, completion: () -> Unit) -> Unit)?
): PermissionCheckResult {
    fun grants() = PermissionCheckResult(permissions.associateWith {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    })
    grants().takeIf { it.areAllPermissionsGranted() }?.let { return it }
    val done = CountDownLatch(1)
    Handler(Looper.getMainLooper()).post {
        (permissionCheck ?: defaultGetPermissions)(permissions, rationaleText) { done.countDown() }
    }
    done.await()
    return grants()
}

fun NimbusNativeService.log(tag: String, message: String, level: NimbusLogLevel) {
    loggerDelegate?.log(tag, message, level)
}

fun NimbusNativeService.nimbusTaskStarted(taskName: String) {
    loggerDelegate?.taskStarted(taskName)
}

fun NimbusNativeService.nimbusTaskEnded(taskName: String, results: Map<String, Any>?, failure: NimbusPluginFailure?) {
    loggerDelegate?.taskEnded(taskName, results, failure)
}
