package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in: the app's code calls support-v4's MenuItemCompat under this name, which no served
 * package has. b() expands a menu item's action view (the refresh item's spinner), a() collapses
 * it.
 */
public class g {

  public static boolean a(MenuItem item) {
    return MenuItemCompat.collapseActionView(item);
  }

  public static boolean b(MenuItem item) {
    return MenuItemCompat.expandActionView(item);
  }
}
