// Stand-in for React Native's JavaScript side: a ReactApplicationContext whose JavaScript modules
// record each event that native code emits, in the order emitted.
package rnstub;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsReactContext extends ReactApplicationContext {
  /** Each emit call: the event name followed by its arguments. */
  public final List<List<Object>> events = new ArrayList<>();

  public JsReactContext(Context base) {
    super(base);
  }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
        new Class<?>[] {jsInterface}, (proxy, method, args) -> {
          events.add(Arrays.asList(args));
          return null;
        }));
  }

  @Override
  public boolean hasActiveCatalystInstance() {
    return true;
  }
}
