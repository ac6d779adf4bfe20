package com.obnerex.community.permissions

/**
 * Finds the app's known permission that covers a list of Android permissions.
 */
class PermissionManager {
    /**
     * The known permission whose Android permissions include every requested one, or null when
     * none does.
     */
    fun getPermissionFromListOfPermissions(permissions: List<String>): Permission? =
        Permission.values().firstOrNull { it.androidPermissions.containsAll(permissions) }
}
