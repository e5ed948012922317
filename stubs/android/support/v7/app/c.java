package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in: the app's code calls appcompat-v7's alert dialog under this name, which no served
 * package has. It hands each call on to android.support.v7.app.AlertDialog.Builder.
 */
public class c {

  public static class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
      builder = new AlertDialog.Builder(context);
    }

    public a a() {
      return this;
    }

    public a a(View view) {
      builder.setView(view);
      return this;
    }

    // The positive button.
    public a a(DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(android.R.string.ok, listener);
      return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
      builder.setOnCancelListener(listener);
      return this;
    }

    public a b(CharSequence message) {
      builder.setMessage(message);
      return this;
    }

    // The negative button.
    public a b(DialogInterface.OnClickListener listener) {
      builder.setNegativeButton(android.R.string.cancel, listener);
      return this;
    }

    public AlertDialog b() {
      return builder.create();
    }
  }
}
