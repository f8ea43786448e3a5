// Stand-in for React Native's native bridge (a Robolectric shadow): the C++ side of a native map,
// kept as a Java map that the real ReadableNativeMap imports its keys, values and types from.
package rnstub;

import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap {
  protected final Map<String, Object> values = new LinkedHashMap<>();

  @Implementation
  protected String[] importKeys() {
    return values.keySet().toArray(new String[0]);
  }

  @Implementation
  protected Object[] importValues() {
    return values.values().toArray();
  }

  /** Only strings are ever put (see ShadowWritableNativeMap). */
  @Implementation
  protected Object[] importTypes() {
    return values.values().stream()
        .map(v -> v == null ? ReadableType.Null : ReadableType.String)
        .toArray();
  }
}
