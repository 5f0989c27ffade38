/*
 * Reads values from a context's theme: resource IDs and colours of attributes, a context with
 * another theme laid over it, and the colours for enabled and disabled icons. Each TypedArray is
 * recycled before its method returns.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the context's theme points at, or 0.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to their final value; an attribute that
        // holds a literal rather than a resource leaves resourceId at 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // Black when the theme does not set the attribute.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    static Context getThemedContext(Context context, int themeResId) {
        // The given theme is laid over the context's own, so its attributes win and the rest still
        // come from the base.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The colour of the theme's normal controls, as toolbar icons use it.
     */
    static int getIconColor(Context context) {
        return getAttrColor(context, R.attr.colorControlNormal);
    }

    /**
     * The active colour at the theme's disabled alpha.
     */
    static int getInactiveIconColor(Context context, int activeColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // 0.5 when the theme sets no disabledAlpha.
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        // Keeps the RGB and scales the alpha, for example 0xFF336699 at 0.5 gives round(127.5) =
        // 128, so 0x80336699.
        return (activeColor & 0x00FFFFFF) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
    }
}
