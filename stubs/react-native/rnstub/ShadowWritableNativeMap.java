// Stand-in for React Native's native bridge (a Robolectric shadow): a WritableNativeMap with no
// native peer, whose putString writes the map that ShadowReadableNativeMap keeps.
package rnstub;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
  @Implementation
  protected static HybridData initHybrid() {
    return null;
  }

  @Implementation
  protected void putString(String key, String value) {
    values.put(key, value);
  }
}
