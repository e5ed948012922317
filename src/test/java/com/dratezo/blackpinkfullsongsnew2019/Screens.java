package com.dratezo.blackpinkfullsongsnew2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;

/**
 * The start job, which every playlist screen shares: the launcher lists the screen and opens it,
 * and the screen's Up goes back to the launcher.
 */
final class Screens {

  private Screens() {
  }

  static void assertLauncherOpens(String title, Class<? extends Activity> screen) {
    Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    int position = 0;
    while (!title.equals(list.getItemAtPosition(position))) {
      position++;
    }
    list.performItemClick(null, position, position);
    assertEquals(screen.getName(),
        shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
  }

  static void assertUpReturnsToLauncher(Activity screen) {
    shadowOf(screen).clickMenuItem(android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }
}
