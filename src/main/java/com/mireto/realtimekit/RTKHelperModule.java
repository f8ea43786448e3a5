/*
 * Bridges meeting helpers to JS: keeping the screen on, forcing or restoring the activity's
 * orientation, holding a partial wake lock, sending events to JS from handlers, and starting or
 * stopping KeepAliveService. Window and orientation changes are posted with runOnUiThread;
 * existingOrientation holds the orientation from before the first override until resetOrientation
 * restores it. The wake lock is created once in the constructor, acquired by backgroundTimerStart
 * and released by backgroundTimerStop or when the host is destroyed.
 */
package com.mireto.realtimekit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

@ReactModule(name = "RTKHelper")
public class RTKHelperModule extends ReactContextBaseJavaModule {
  private Handler handler;
  private Runnable runnable;
  private PowerManager powerManager;
  private PowerManager.WakeLock wakeLock;
  /**
   * Set on the calling thread before the UI change runs, so isForcedLandscape can report true
   * before the orientation has changed.
   */
  private boolean isForcedLandscapeToggled;
  /**
   * Null means no override is active; a boxed Integer lets null be told apart from every
   * orientation constant.
   */
  private Integer existingOrientation;
  private static final String ERROR_INVALID_ACTIVITY = "E_INVALID_ACTIVITY";
  private static final String TAG = "RTKHelperModule";
  private final ReactApplicationContext reactContext;
  /**
   * Only host destruction is handled: the wake lock is released there so it does not outlive the
   * React host.
   */
  private final LifecycleEventListener listener = new LifecycleEventListener() {

    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
      if (wakeLock.isHeld()) wakeLock.release();
    }
  };

  public RTKHelperModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;

    powerManager = (PowerManager) getReactApplicationContext().getSystemService(Context.POWER_SERVICE);
    // A partial wake lock keeps the CPU running while the screen is off; every acquire is guarded
    // by isHeld, so at most one hold exists and a single release frees it.
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "realtimekit:wakelock");
    reactContext.addLifecycleEventListener(listener);
  }

  @Override
  public String getName() {
    return "RTKHelper";
  }


  @ReactMethod
  public void activateScreenWake() {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      // Window flags are changed on the UI thread; with no current activity the call does nothing.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
  }

  @ReactMethod
  public void deactivateScreenWake() {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
      });
    }
  }

  @ReactMethod
  public void forceLandscape() {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      isForcedLandscapeToggled = true;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The orientation from before the first override is saved on the UI thread, so
          // resetOrientation can restore it after any number of overrides.
          if (existingOrientation == null) existingOrientation = activity.getRequestedOrientation();
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
      });
    }
  }

  @ReactMethod
  public void forcePotrait() {
    final Activity activity = getCurrentActivity();

    if (activity != null) {
      isForcedLandscapeToggled = false;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Saves under the same rule as forceLandscape, so switching between landscape and
          // portrait keeps the first saved orientation.
          if (existingOrientation == null) existingOrientation = activity.getRequestedOrientation();
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
      });
    }
  }

  @ReactMethod
  public void resetOrientation() {
    final Activity activity = getCurrentActivity();
    if (activity != null) {
      isForcedLandscapeToggled = false;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // E.g. unspecified at first, then forceLandscape and forcePotrait: unspecified is
          // restored here and the field is cleared, so the next override saves afresh.
          if (existingOrientation != null) activity.setRequestedOrientation(existingOrientation);
          existingOrientation = null;
        }
      });
    }
  }

  @ReactMethod
  public void isForcedLandscape(Promise promise) {
    promise.resolve(isForcedLandscapeToggled);
  }

  @ReactMethod
  public void backgroundTimerStart(int delay) {
    // Acquired without a timeout, so the lock stays held until backgroundTimerStop or host
    // destruction.
    if (!wakeLock.isHeld()) wakeLock.acquire();
    // The handler binds to the calling thread's looper; post runs the runnable once, so each start
    // call sends one backgroundTimer event.
    handler = new Handler();
    runnable = new Runnable() {
      public void run() {
        backgroundTimerSendEvent(reactContext, "backgroundTimer");
      }
    };
    handler.post(runnable);
  }

  @ReactMethod
  public void backgroundTimerStop() {
    if (wakeLock.isHeld()) wakeLock.release();
    // Removes the event only if it has not run yet.
    if (handler != null) handler.removeCallbacks(runnable);
  }

  private void backgroundTimerSendEvent(ReactContext reactContext, String eventName) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, null);
  }

  @ReactMethod
  public void startMeetingService(ReadableMap options, final Promise promise) {
    ReactApplicationContext context = getReactApplicationContext();
    // A missing key passes null, which launch replaces with its default.
    String title = options.hasKey("title") ? options.getString("title") : null;
    String text = options.hasKey("text") ? options.getString("text") : null;
    String channelId = options.hasKey("channelId") ? options.getString("channelId") : null;
    String channelName = options.hasKey("channelName") ? options.getString("channelName") : null;
    try {
      KeepAliveService.launch(context, title, text, channelId, channelName);
      promise.resolve(null);
    } catch (RuntimeException e) {
      // Starting the service can fail (e.g. when not allowed from the
      // background); the failure is logged and the promise still resolves.
      Log.w(TAG, "startMeetingService failed: " + e.getMessage());
      promise.resolve(null);
    }
  }

  @ReactMethod
  public void stopMeetingService(final Promise promise) {
    ReactApplicationContext context = getReactApplicationContext();
    KeepAliveService.stop(context);
    // Resolves whether or not the service was running.
    promise.resolve(null);
  }

  @ReactMethod
  public void backgroundTimerSetTimeout(int id, double timeout) {
    // Each timeout posts to a new handler on the calling thread's looper, e.g. 1500.9 waits 1500
    // ms; the id comes back with the event so JS can match it to its timer.
    Handler handler = new Handler();
    // The timeout arrives from JS as a double and is truncated to milliseconds.
    handler.postDelayed(new Runnable() {
      public void run() {
        // The event is dropped if the React instance has gone by the time the delay ends.
        if (getReactApplicationContext().hasActiveCatalystInstance()) {
          getReactApplicationContext()
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("backgroundTimer.timeout", id);
        }
      }
    }, (long) timeout);
  }

  private class Request {
    public boolean[] rationaleStatuses;
    public Callback callback;

    public Request(boolean[] rationaleStatuses, Callback callback) {
      this.rationaleStatuses = rationaleStatuses;
      this.callback = callback;
    }
  }
}
