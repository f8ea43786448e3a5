/*
 * Checks and requests Android runtime permissions for React Native callers, reporting each as
 * granted, denied, prompted or unavailable in a map keyed by the permission string. A permission
 * counts as available only if getFieldName knows it and that constant is found on
 * Manifest.permission. A request that needs the system dialog is stored in mRequests under the
 * current mRequestCode, with a callback that fills the map and resolves the promise. The same code
 * goes to requestPermissions; onRequestPermissionsResult later looks it up, runs the callback and
 * removes the entry. mRequestCode is advanced only after the request has been sent.
 */
package com.mireto.realtimekit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import java.util.ArrayList;
import java.util.List;

public class RNPermissionsModule extends ReactContextBaseJavaModule implements PermissionListener {

  private final ReactApplicationContext reactContext;


  /**
   * Pending requests keyed by request code; an entry lives until its result arrives.
   */
  private final SparseArray<Request> mRequests = new SparseArray<>();
  private final String GRANTED = "granted";
  private final String DENIED = "denied";
  private final String UNAVAILABLE = "unavailable";
  private final String BLOCKED = "blocked";
  private final String PROMPTED = "prompted";
  private static final String ERROR_INVALID_ACTIVITY = "E_INVALID_ACTIVITY";
  /**
   * Next request code; it grows by one after each request that is sent to the activity.
   */
  private int mRequestCode = 0;

  public RNPermissionsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "RTKRNPermissions";
  }


  /**
   * Maps a permission string to its Manifest.permission constant name, e.g.
   * android.permission.CAMERA gives CAMERA; anything not listed gives null and is later reported
   * as unavailable. A null permission throws NullPointerException here.
   */
  private String getFieldName(String permission) {
    if (permission.equals(Manifest.permission.CAMERA)) {
      return "CAMERA";
    }

    if (permission.equals(Manifest.permission.BLUETOOTH)) {
      return "BLUETOOTH";
    }

    if (permission.equals(Manifest.permission.BLUETOOTH_CONNECT)) {
      return "BLUETOOTH_CONNECT";
    }

    if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
      return "READ_EXTERNAL_STORAGE";
    }

    if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
      return "READ_PHONE_STATE";
    }

    if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
      return "RECORD_AUDIO";
    }

    if (permission.equals(Manifest.permission.USE_SIP)) {
      return "USE_SIP";
    }

    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      return "WRITE_EXTERNAL_STORAGE";
    }
    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
      return "ACCESS_FINE_LOCATION";
    }

    return null;
  }

  private boolean permissionExists(String permission) {
    String fieldName = this.getFieldName(permission);
    if (fieldName == null) {
      return false;
    }


    // Reflection looks the constant name up on Manifest.permission at run time; a missing field
    // counts as unavailable.
    try {
      Manifest.permission.class.getField(fieldName);
      return true;
    } catch (NoSuchFieldException e) {
      return false;
    }
  }

  /**
   * Reports status only and never shows a dialog; any available permission that is not granted is
   * reported as prompted.
   */
  @ReactMethod
  public void checkMultiplePermissions(ReadableArray permissions, final Promise promise) {
    WritableMap output = new WritableNativeMap();
    Context context = this.getReactApplicationContext().getBaseContext();

    for (int i = 0; i < permissions.size(); i++) {
      String permission = permissions.getString(i);
      if (!this.permissionExists(permission)) {
        output.putString(permission, this.UNAVAILABLE);
      } else if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        output.putString(permission, this.GRANTED);
      } else {
        output.putString(permission, this.PROMPTED);
      }
    }
    promise.resolve(output);
  }

  @ReactMethod
  public void requestMultiplePermissions(ReadableArray permissions, boolean shouldShowRequestPermissionRationale, final Promise promise) {
    // count tallies permissions that already have an entry in output before any dialog is shown.
    int count = 0;
    WritableMap output = new WritableNativeMap();
    final List<String> permissionsToCheck = new ArrayList<>();
    Context context = this.getReactApplicationContext().getBaseContext();
    for (int i = 0; i < permissions.size(); i++) {
      String permission = permissions.getString(i);
      if (!this.permissionExists(permission)) {
        output.putString(permission, this.UNAVAILABLE);
        count++;
      } else if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
        output.putString(permission, this.GRANTED);
        count++;
      } else if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        // A denied permission gets a denied entry now and is also queued for the dialog, where its
        // result will overwrite that entry.
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
          output.putString(permission, this.DENIED);
          permissionsToCheck.add(permission);
          count++;
        } else {
          permissionsToCheck.add(permission);
        }
      }
    }
    // With nothing queued the map resolves at once; e.g. a granted CAMERA plus an unlisted name
    // gives count 2, an empty queue and an immediate resolve.
    if (permissions.size() == count && permissionsToCheck.size() == 0) {
      promise.resolve(output);
    } else {
      try {
        final Activity activity = this.getCurrentActivity();
        boolean[] rationaleStatuses = new boolean[permissions.size()];
        // The callback gets the grant array from onRequestPermissionsResult; results[i] pairs with
        // permissionsToCheck.get(i) because that list, in that order, is what gets requested. An
        // empty array, as from a cancelled dialog, marks every queued permission denied.
        this.mRequests.put(this.mRequestCode, new Request(rationaleStatuses, new Callback() {
          public void invoke(Object... args) {
            int[] results = (int[]) args[0];
            for (int i = 0; i < permissionsToCheck.size(); i++) {
              String permission = permissionsToCheck.get(i);
              if (results.length > 0 && results[i] == PackageManager.PERMISSION_GRANTED) {
                output.putString(permission, GRANTED);
              } else {
                output.putString(permission, DENIED);
              }
            }

            if (promise != null && output != null) {
              promise.resolve(output);
            }
          }
        }));
        try {
          // A PermissionAwareActivity delivers the result to this listener; any other activity is
          // asked directly, and a null activity throws NullPointerException, which the outer catch
          // turns into a rejection.
          if (!(activity instanceof PermissionAwareActivity)) {
            activity.requestPermissions(permissionsToCheck.toArray(new String[0]), this.mRequestCode);
          } else {
            PermissionAwareActivity permissionAwareActivity = (PermissionAwareActivity) activity;
            permissionAwareActivity.requestPermissions(permissionsToCheck.toArray(new String[0]), this.mRequestCode, this);
          }
        } catch (Error e) {
          // Only Errors are caught here; Exceptions go on to the outer catch, which rejects with
          // the same code.
          promise.reject(ERROR_INVALID_ACTIVITY, e);
        }

        this.mRequestCode++;
      } catch (Exception e) {
        promise.reject(ERROR_INVALID_ACTIVITY, e);
      }
    }
  }


  /**
   * Runs the stored callback for the request code and returns true only once no requests remain
   * pending, which tells a PermissionAwareActivity that this listener can be removed; an unknown
   * code or any exception gives false.
   */
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    try {
      if (this.mRequests == null) {
        return false;
      } else {
        Request request = this.mRequests.get(requestCode, null);
        if (request == null) {
          return false;
        } else {
          request.callback.invoke(grantResults);
          // Removed after the callback, so a repeated result for the same code finds nothing and
          // returns false.
          this.mRequests.remove(requestCode);
          return this.mRequests.size() == 0;
        }
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Pairs a pending request's callback with a flag array sized to the requested permission list.
   */
  private class Request {
    public boolean[] rationaleStatuses;
    public Callback callback;

    public Request(boolean[] rationaleStatuses, Callback callback) {
      this.rationaleStatuses = rationaleStatuses;
      this.callback = callback;
    }
  }
}
