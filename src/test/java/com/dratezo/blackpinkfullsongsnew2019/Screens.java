package com.dratezo.blackpinkfullsongsnew2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the playlist screens' tests do alike: the start job (the launcher lists the screen and
 * opens it, Up goes back), a user's steps on a row, its menu and the share screen, and a refresh
 * that ends after the user left the screen.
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

  /** A row as the user sees it, scrolled into view. */
  static View row(Activity screen, int position) {
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    rows.scrollToPosition(position);
    shadowOf(Looper.getMainLooper()).idle();
    return rows.getLayoutManager().findViewByPosition(position);
  }

  /** The menu a long press opens on a row. */
  static ContextMenuBuilder rowMenu(Activity screen, int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(screen, position).createContextMenu(menu);
    return menu;
  }

  static MenuItem menuItem(ContextMenuBuilder menu, int group) {
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("No entry of group " + group);
  }

  /** Chooses the entry of a group in a row's menu. */
  static void choose(Activity screen, int position, int group) {
    screen.onContextItemSelected(menuItem(rowMenu(screen, position), group));
  }

  /** The text the screen handed to the share screen. */
  static String sharedText(Activity screen) {
    Intent shared = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    return shared.getStringExtra(Intent.EXTRA_TEXT);
  }

  /**
   * With a track playing, refreshes the list with its remote list slowed down and leaves the
   * screen; the player then gets the manager's expanded list and plays on in it.
   */
  static void assertARefreshWhileAwayReachesThePlayer(ActivityController<?> controller,
      String remoteList, Supplier<Playlist> managerList) throws Exception {
    AudioService player = Host.service(AudioService.class);
    Playlist before = player.getPlaylist();
    String playing = player.getCurrentItem().title;
    Host.slow.add(remoteList);
    shadowOf(controller.get()).clickMenuItem(R.id.refresh);
    controller.pause().stop();
    Host.waitFor("the expansion", () -> managerList.get() != before);
    Host.waitFor("the expanded list in the player", () -> player.getPlaylist() == managerList.get());
    assertEquals(playing, player.getCurrentItem().title);
  }
}
