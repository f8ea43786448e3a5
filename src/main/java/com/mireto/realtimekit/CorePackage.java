/*
 * Registers the library's four native modules with React Native and adds no view managers.
 */
package com.mireto.realtimekit;

import com.mireto.realtimekit.incallmanager.InCallManagerModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CorePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call builds new module instances bound to the given context, so no module instance is
    // shared between contexts.
    return Arrays.<NativeModule>asList(new CoreModule(reactContext),
      new RNPermissionsModule(reactContext),
      new InCallManagerModule(reactContext),
      new RTKHelperModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
