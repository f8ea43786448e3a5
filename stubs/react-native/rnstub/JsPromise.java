// Stand-in for React Native's JavaScript side: a promise that records how native code settled it.
package rnstub;

import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;

public final class JsPromise {
  /** "resolve" or "reject"; null while the promise is pending. */
  public String settled;
  public Object[] args;

  public final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
      new Class<?>[] {Promise.class}, (proxy, method, args) -> {
        this.settled = method.getName();
        this.args = args;
        return null;
      });
}
