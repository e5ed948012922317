package com.dratezo.blackpinkfullsongsnew2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours taken from the app's themes.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  // The resource that a theme attribute names, or 0.
  static int getResourceAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
  }

  // The primary colour of a theme.
  static int getThemeColor(Context context, int themeRes) {
    TypedArray a = context.obtainStyledAttributes(themeRes, new int[] {R.attr.colorPrimary});
    try {
      return a.getColor(0, Color.BLACK);
    } finally {
      a.recycle();
    }
  }

  static int getColorAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    context.getTheme().resolveAttribute(attr, value, true);
    return value.data;
  }

  // Black on light colours, white on dark ones.
  static int getContrastColor(int color) {
    double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color)
        + 0.114 * Color.blue(color)) / 255;
    return luminance > 0.5 ? Color.BLACK : Color.WHITE;
  }

  // Halfway between the theme colour and the colour drawn on it.
  static int getMutedColor(int themeColor, int onColor) {
    return Color.argb(Color.alpha(onColor),
        (Color.red(themeColor) + Color.red(onColor)) / 2,
        (Color.green(themeColor) + Color.green(onColor)) / 2,
        (Color.blue(themeColor) + Color.blue(onColor)) / 2);
  }
}
