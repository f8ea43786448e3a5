/*
 * Writes log output through android.util.Log under the RealtimeKit tag, or RealtimeKit:tag when a
 * sub-tag is given. Only debug and info calls check the switch; warnings and errors are always
 * written.
 */
package com.mireto.realtimekit;

import android.util.Log;

/**
 * Centralized logging utility for RealtimeKit.
 * Logging can be enabled/disabled via the enable()/disable() methods.
 * Default: disabled.
 */
public class RTKLogger {
  private static final String BASE_TAG = "RealtimeKit";
  private static boolean isEnabled = false;

  public static void enable() {
    isEnabled = true;
    Log.i(BASE_TAG, "RealtimeKit logging enabled");
  }

  public static void disable() {
    isEnabled = false;
    Log.i(BASE_TAG, "RealtimeKit logging disabled");
  }

  public static boolean isEnabled() {
    return isEnabled;
  }

  public static void d(String message) {
    if (isEnabled) {
      Log.d(BASE_TAG, message);
    }
  }

  public static void d(String tag, String message) {
    if (isEnabled) {
      // E.g. tag Audio logs under RealtimeKit:Audio.
      Log.d(BASE_TAG + ":" + tag, message);
    }
  }

  public static void i(String message) {
    if (isEnabled) {
      Log.i(BASE_TAG, message);
    }
  }

  public static void i(String tag, String message) {
    if (isEnabled) {
      Log.i(BASE_TAG + ":" + tag, message);
    }
  }

  public static void w(String message) {
    Log.w(BASE_TAG, message);
  }

  public static void w(String tag, String message) {
    Log.w(BASE_TAG + ":" + tag, message);
  }

  public static void e(String message) {
    Log.e(BASE_TAG, message);
  }

  public static void e(String tag, String message) {
    Log.e(BASE_TAG + ":" + tag, message);
  }

  public static void e(String message, Throwable throwable) {
    Log.e(BASE_TAG, message, throwable);
  }

  public static void e(String tag, String message, Throwable throwable) {
    Log.e(BASE_TAG + ":" + tag, message, throwable);
  }

  /**
   * Plain String.format with the default locale; a bad format string or missing argument throws an
   * IllegalFormatException.
   */
  public static String format(String format, Object... args) {
    return String.format(format, args);
  }
}
