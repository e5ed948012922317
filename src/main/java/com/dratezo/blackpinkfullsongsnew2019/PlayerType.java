package com.dratezo.blackpinkfullsongsnew2019;

/**
 * How remote tracks are played: streamed while they download.
 */
public enum PlayerType {
  STREAM
}
