package com.obnerex.community.prominentdisclosures

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.obnerex.community.R
import com.obnerex.community.permissions.Permission

/**
 * Shows the prominent disclosure that must come before a permission request: what the app reads
 * and writes with that permission, and why.
 */
class ProminentDisclosureManager {
    fun show(activity: FragmentActivity, permission: Permission, onDecline: () -> Unit, onContinue: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.prominent_disclosure_title)
            .setMessage(permission.disclosureText)
            .setCancelable(false)
            .setPositiveButton(R.string.prominent_disclosure_continue) { _, _ -> onContinue() }
            .setNegativeButton(R.string.prominent_disclosure_decline) { _, _ -> onDecline() }
            .show()
    }
}
