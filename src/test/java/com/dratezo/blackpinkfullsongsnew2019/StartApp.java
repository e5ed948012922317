package com.dratezo.blackpinkfullsongsnew2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a device would: the launcher, then each screen it lists,
 * printing what each one shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Host.setUp(RuntimeEnvironment.getApplication());
    Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("Launcher: " + launcher.getTitle());
    for (int i = 0; i < list.getCount(); i++) {
      System.out.println("  " + list.getItemAtPosition(i));
    }
    for (int i = 0; i < list.getCount(); i++) {
      list.performItemClick(null, i, i);
      Intent intent = shadowOf(launcher).getNextStartedActivity();
      Activity screen = Robolectric.buildActivity(
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
          .setup().get();
      RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
      // A list that a playlist manager expands comes from its worker thread.
      Host.waitFor("the list", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
      System.out.println("Screen: " + screen.getTitle() + " ("
          + ((TextView) screen.findViewById(R.id.track_title)).getText() + ")");
      // Scrolled row by row, as a user would to see them all.
      for (int r = 0; r < rows.getAdapter().getItemCount(); r++) {
        rows.scrollToPosition(r);
        Host.pump();
        View row = rows.getLayoutManager().findViewByPosition(r);
        System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
            + ((TextView) row.findViewById(R.id.row_description)).getText());
      }
    }
  }
}
