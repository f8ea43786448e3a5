// Stand-in for React Native's native bridge (a Robolectric shadow): staticInit would load the
// bridge's native library, which does not exist on the JVM.
package rnstub;

import com.facebook.react.bridge.ReactBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {
  @Implementation
  protected static void staticInit() {}
}
