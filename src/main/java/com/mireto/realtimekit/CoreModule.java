/*
 * Exposes a React Native module named Core with a promise-based integer multiply, a synchronous
 * call that returns secure random bytes as Base64, and two calls that switch RTKLogger's debug and
 * info output on or off.
 */
package com.mireto.realtimekit;

import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

@ReactModule(name = CoreModule.NAME)
public class CoreModule extends ReactContextBaseJavaModule {
  public static final String NAME = "Core";

  public CoreModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void multiply(int a, int b, Promise promise) {
    promise.resolve(a * b);
  }

  /**
   * Runs as a blocking call, so JS gets the string back directly; NO_WRAP keeps it on one line,
   * e.g. size 16 gives 24 characters, and a negative size throws.
   */
  @ReactMethod(isBlockingSynchronousMethod=true)
  public String getRandomBase64(int size) throws NoSuchAlgorithmException {

    SecureRandom rng = new SecureRandom();
    byte[] arr = new byte[size];
     rng.nextBytes(arr);

    return Base64.encodeToString(arr, Base64.NO_WRAP);
  }

  @ReactMethod
  public void enableLogging() {
    RTKLogger.enable();
  }

  @ReactMethod
  public void disableLogging() {
    RTKLogger.disable();
  }
  
  public static native int nativeMultiply(int a, int b);
}
