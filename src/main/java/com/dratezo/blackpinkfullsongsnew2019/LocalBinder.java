package com.dratezo.blackpinkfullsongsnew2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by this app's services to clients in the same process: serviceRef leads to
 * the service itself.
 */
public class LocalBinder<T> extends Binder {

  public final WeakReference<T> serviceRef;

  public LocalBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
