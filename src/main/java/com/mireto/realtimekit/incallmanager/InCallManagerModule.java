package com.mireto.realtimekit.incallmanager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Registered by CorePackage so that JS finds a module named "InCallManager". It exposes no methods.
 */
public class InCallManagerModule extends ReactContextBaseJavaModule {

  public InCallManagerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "InCallManager";
  }
}
