package com.zoho.livechat.android.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.zoho.livechat.android.R
import com.zoho.livechat.android.ZohoLiveChat

/** Permissions the user must grant in the app settings. */
object I_2 {

    /**
     * For a permission the system will no longer ask for: tells the user to allow it and opens the
     * app's settings screen. Does nothing without an application.
     */
    @JvmStatic
    fun b(permission: String) {
        val application = ZohoLiveChat.getApplicationManager()?.application ?: return
        val name = permission.substringAfterLast('.').replace('_', ' ').lowercase()
        Toast.makeText(application, application.getString(R.string.utils_permission_in_settings, name), Toast.LENGTH_LONG).show()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", application.packageName, null))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            application.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No settings screen on this device: the toast is all the user gets.
        }
    }
}
