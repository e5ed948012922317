package com.dratezo.blackpinkfullsongsnew2019;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the content through setContentView(), sets up the
 * toolbar with Up to the parent screen, hands the toolbar theme's colours to the screen and loads
 * the ads a moment after the screen is shown.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  private static final long AD_DELAY_MILLIS = 1000L;

  private final Handler handler = new Handler();

  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };

  /**
   * Tells whether one of a screen's parents is a screen of this app.
   */
  static class ParentChecker {
    boolean check(AndromoActivity activity, String style) {
      return activity.getParentClass() != null;
    }
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  // Class names of the parent screens, the first reachable one is the target of Up.
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  // The toolbar's colour and the colour to draw on it.
  protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

  // Sets the screen's layout, which holds the toolbar.
  protected abstract void setContentView();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null && isToolbarEnabled()) {
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The screen has built its views by now, so it can colour them.
    int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      int color = ThemeUtils.getThemeColor(this, toolbarTheme);
      onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
  }

  @Override
  protected void onPause() {
    handler.removeCallbacks(delayedAdLoad);
    super.onPause();
  }

  public void onDelayedAdLoad() {
  }

  protected void setToolbarTitle(int titleRes) {
    setTitle(titleRes);
  }

  // The screen has inflated its menu; the base adds no items of its own.
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Class<?> parent = getParentClass();
      if (parent != null) {
        Intent intent = new Intent(this, parent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  // The first parent that is a screen of this app, or null.
  private Class<?> getParentClass() {
    for (String name : getParentClassNamesArray()) {
      try {
        Class<?> parent = Class.forName(name);
        if (Activity.class.isAssignableFrom(parent)) {
          getPackageManager().getActivityInfo(new ComponentName(this, parent), 0);
          return parent;
        }
      } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
        // Not a screen of this app: try the next one.
      }
    }
    return null;
  }
}
