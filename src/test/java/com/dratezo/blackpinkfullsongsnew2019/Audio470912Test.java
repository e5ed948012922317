package com.dratezo.blackpinkfullsongsnew2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of the first playlist screen, through the screen as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470912Test {

  private Audio470912 screen;

  @Before
  public void setUp() throws Exception {
    Host.setUp(RuntimeEnvironment.getApplication());
  }

  private Audio470912 open() throws Exception {
    screen = Robolectric.buildActivity(Audio470912.class).setup().get();
    Host.pump();
    return screen;
  }

  private View row(int position) {
    RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
    return rows.getLayoutManager().findViewByPosition(position);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private ContextMenuBuilder rowMenu(int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    return menu;
  }

  private MenuItem menuItem(ContextMenuBuilder menu, int group) {
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    throw new AssertionError("No entry of group " + group);
  }

  private String sharedText() {
    Intent shared = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, shared.getAction());
    return shared.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void launcherListsTheScreenAndOpensIt() {
    Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    assertEquals("Blackpink Songs 1", list.getItemAtPosition(0));
    list.performItemClick(null, 0, 0);
    assertEquals(Audio470912.class.getName(),
        shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void upGoesBackToTheLauncher() throws Exception {
    open();
    shadowOf(screen).clickMenuItem(android.R.id.home);
    assertEquals(MainActivity.class.getName(),
        shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    assertTrue(screen.isFinishing());
  }

  @Test
  public void listShowsTheTracks() throws Exception {
    open();
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Tone One", text(row(0), R.id.row_title));
    assertEquals("A short tone in the app", text(row(0), R.id.row_description));
    assertEquals("Live Radio", text(row(2), R.id.row_title));
  }

  @Test
  public void menuShareSharesTheAppLabelWhileNothingPlays() throws Exception {
    open();
    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals("Listening to Blackpink Full Songs", sharedText());
  }

  @Test
  public void rowMenuOffersItsEntriesAndSharesThatTrack() throws Exception {
    open();
    ContextMenuBuilder menu = rowMenu(1);
    assertEquals("Tone Two", menu.getHeaderTitle().toString());
    assertEquals("Track info", menuItem(menu, 6).getTitle());
    assertEquals("Set as notification sound", menuItem(menu, 2).getTitle());
    assertEquals("Set as alarm sound", menuItem(menu, 3).getTitle());
    screen.onContextItemSelected(menuItem(menu, 4));
    assertEquals("Listening to Tone Two http://localhost:8089/Audio470912/tone2.mp3", sharedText());
  }
}
