package com.zoho.livechat.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import util.ChatPreferences;

/**
 * Theme colours and shape drawables.
 */
public class M_2 {

    /** The colour given when there is no context or the theme lacks the attribute. */
    private static final int FALLBACK_COLOR = Color.BLACK;

    private M_2() {
    }

    /** The link (accent) colour of the context's theme: colorAccent. */
    public static int a(Context context) {
        if (context == null) {
            return FALLBACK_COLOR;
        }
        TypedValue value = new TypedValue();
        if (resolveColor(context, androidx.appcompat.R.attr.colorAccent, value)
                || resolveColor(context, android.R.attr.colorAccent, value)) {
            return value.data;
        }
        return FALLBACK_COLOR;
    }

    /** A shape (GradientDrawable.RECTANGLE, OVAL …) filled with color. */
    public static GradientDrawable c(int shape, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        return drawable;
    }

    /** A shape filled with fill, with corners of radiusPx and, when strokePx > 0, a border. */
    public static Drawable d(int shape, int fill, int radiusPx, int strokePx, int strokeColor) {
        GradientDrawable drawable = c(shape, fill);
        if (radiusPx > 0) {
            drawable.setCornerRadius(radiusPx);
        }
        if (strokePx > 0) {
            drawable.setStroke(strokePx, strokeColor);
        }
        return drawable;
    }

    /** The colour a theme attribute of the context names, following references to colours. */
    public static int e(Context context, int attr) {
        if (context == null) {
            return FALLBACK_COLOR;
        }
        TypedValue value = new TypedValue();
        return resolveColor(context, attr, value) ? value.data : FALLBACK_COLOR;
    }

    /** 1 when the typing label shows (setting "show_typing_label", on by default), else 0. */
    public static int k(Context context) {
        return ChatPreferences.getPreferences().getBoolean("show_typing_label", true) ? 1 : 0;
    }

    /** Resolves attr to a colour in value.data; false when the theme does not give one. */
    private static boolean resolveColor(Context context, int attr, TypedValue value) {
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return false;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return true;
        }
        if (value.resourceId != 0) {
            try {
                // A colour resource or a colour state list (its default colour).
                value.data = ContextCompat.getColor(context, value.resourceId);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return false;
    }
}
