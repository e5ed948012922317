/*
 * Checks Playlist's advance rules and TimeFormat directly, without a screen or service, on lists
 * built by list(n) whose items differ only in title and URL.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The play order rules that the player and the screen's previous and next rest on, and the time
 * format of the controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private static Playlist list(int size) {
    List<AudioItem> items = new ArrayList<>();
    for (int i = 0; i < size; i++) {
      // Titles T0 to Tn-1 with distinct URLs, so only the indexes matter to the rules under test.
      items.add(new AudioItem("T" + i, "", "http://localhost/" + i, AudioItem.MediaType.FILE));
    }
    return new Playlist(items);
  }

  @Test
  public void sequentialOrderStopsOrWrapsAtTheEndAsRepeatSays() {
    Playlist pl = list(3);
    // With no current index set, a manual next gives 0.
    assertEquals(0, pl.next(Playlist.AdvanceReason.MANUAL));
    pl.setCurrentIndex(2);
    // At the last track with repeat off, a completed track returns -1 and the index stays at 2;
    // with repeat all it wraps to 0, and previous from 0 wraps back to 2.
    assertEquals(-1, pl.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, pl.getCurrentIndex());
    pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertEquals(0, pl.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, pl.previous());
    pl.repeatMode = Playlist.RepeatMode.OFF;
    pl.setCurrentIndex(0);
    // With repeat off, previous at index 0 stays at 0 rather than wrapping.
    assertEquals(0, pl.previous());
  }

  @Test
  public void repeatOneReplaysOnlyAtATracksEnd() {
    Playlist pl = list(3);
    pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    pl.setCurrentIndex(1);
    // ONE_TRACK repeats only on COMPLETED; a MANUAL next still moves on, from 1 to 2.
    assertEquals(1, pl.next(Playlist.AdvanceReason.COMPLETED));
    assertEquals(2, pl.next(Playlist.AdvanceReason.MANUAL));
  }

  @Test
  public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
    Playlist pl = list(6);
    pl.setCurrentIndex(4);
    pl.playlistMode = Playlist.PlaylistMode.SHUFFLE;
    // Shuffling with current index 4 gives an order that starts at 4; five completed nexts cover
    // the other five indexes, and one more returns -1.
    pl.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(4);
    for (int i = 0; i < 5; i++) {
      played.add(pl.next(Playlist.AdvanceReason.COMPLETED));
    }
    assertEquals(6, played.size());
    assertEquals(-1, pl.next(Playlist.AdvanceReason.COMPLETED));
    pl.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
    pl.setCurrentIndex(4);
    // Back in sequential mode, next follows index order again, from 4 to 5.
    assertEquals(5, pl.next(Playlist.AdvanceReason.MANUAL));
  }

  @Test
  public void timesShowAsMinutesAndSecondsOrHours() {
    assertEquals("0:00", TimeFormat.format(0));
    // 65999 ms shows as 1:05, so part seconds are cut rather than rounded; 3661000 ms passes an
    // hour and gains an hours field.
    assertEquals("1:05", TimeFormat.format(65999));
    assertEquals("1:01:01", TimeFormat.format(3661000));
    assertEquals("0:00", TimeFormat.format(-1));
  }
}
