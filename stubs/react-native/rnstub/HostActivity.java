// Stand-in for React Native's host activity: it asks the system for permissions on a module's
// behalf and hands the answer to that module's listener.
package rnstub;

import android.app.Activity;

import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

public class HostActivity extends Activity implements PermissionAwareActivity {
  private PermissionListener listener;

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    this.listener = listener;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, results)) {
      listener = null;
    }
  }
}
