/*
 * Static, stateless helpers that read the theme's primary colour and the app's name from
 * resources; the private constructor stops instantiation.
 */
package com.ixtaren.yelyelpramuka;

import android.content.Context;

final class AppHelper {
    private AppHelper() {
    }

    /**
     * The theme's primary colour.
     */
    static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    static String getAppName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }
}
