package com.mivorio.dev603083.app835057;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for colouring views like the toolbar.
 */
public class ThemeUtils {
    /** The resource id that a theme attribute names, or 0 when the theme doesn't set it. */
    public static int resolveAttribute(Context context, int attribute) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attribute, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the context's theme. */
    public static int primaryTextColor(Context context) {
        TypedArray colors = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = colors.getColor(0, 0);
        colors.recycle();
        return color;
    }
}
