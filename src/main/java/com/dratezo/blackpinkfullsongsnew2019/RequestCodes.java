package com.dratezo.blackpinkfullsongsnew2019;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent.
 */
public final class RequestCodes {

  private static final AtomicInteger last = new AtomicInteger(1000);

  private RequestCodes() {
  }

  static int next() {
    return last.incrementAndGet();
  }
}
