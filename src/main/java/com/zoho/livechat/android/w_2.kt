package com.zoho.livechat.android

import android.os.Build
import android.view.WindowManager

/** Window attributes. */
object w_2 {

    /**
     * Sets how the window is laid out around a display cutout (WindowManager.LayoutParams
     * LAYOUT_IN_DISPLAY_CUTOUT_MODE_*: 0 default, 1 short edges). Only from API 28; the caller
     * assigns the attributes back to the window.
     */
    @JvmStatic
    fun a(attrs: WindowManager.LayoutParams, mode: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attrs.layoutInDisplayCutoutMode = mode
        }
    }
}
