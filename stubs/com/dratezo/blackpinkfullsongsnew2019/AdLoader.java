package com.dratezo.blackpinkfullsongsnew2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build leaves out: it shows no ads and leaves the ad
 * layout empty.
 */
public final class AdLoader {

  private AdLoader() {
  }

  static void load(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.removeAllViews();
    }
  }

  static void reset() {
  }
}
