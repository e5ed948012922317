/*
 * Builds its list view in code, with no layout resource, from two parallel arrays: the screen
 * classes and their title string resources. A tapped row's position picks the screen to start.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by their titles and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

  /**
   * SCREENS and TITLES are read by the same index, so they must keep the same length and order.
   */
  private static final Class<?>[] SCREENS = {Audio470912.class, Audio470961.class,
      Audio470983.class, Audio470993.class};
  private static final int[] TITLES = {R.string.Audio470912_activity_title,
      R.string.Audio470961_activity_title, R.string.Audio470983_activity_title,
      R.string.Audio470993_activity_title};

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    String[] titles = new String[TITLES.length];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = getString(TITLES[i]);
    }
    ListView list = new ListView(this);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter shows titles in array order, so position 2 opens SCREENS[2].
        startActivity(new Intent(MainActivity.this, SCREENS[position]));
      }
    });
    setContentView(list);
  }
}
