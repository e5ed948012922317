/*
 * Reads the app's label resource id, and turns such an id into the label's text.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.content.Context;

/**
 * The app's label, shared when nothing plays.
 */
public final class AppLabels {

  private AppLabels() {
  }

  static int getLabelId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  static String getLabel(Context context, int labelId) {
    // An id of 0 means no string resource, so the package manager loads the label instead.
    return labelId != 0 ? context.getString(labelId)
        : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
  }
}
