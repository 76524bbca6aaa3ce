/*
 * Full-screen activity that keeps the screen on, shows the preview layout, and closes itself when
 * a plugin reports a result or Back is pressed. It listens for plugin events only between onStart
 * and onStop, so results arrive only while the activity is visible.
 */
package com.honeywell.camera;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.honeywell.barcode.GlobalState;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

public class HSMCameraPreview extends Activity implements PluginMonitorEventListener
{
  private void InitializeUI() {
    HSMLog.trace();

    try
    {
      // Set window features.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
      // Keeps the display awake for as long as the preview window is shown.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      // Set UI layout -- nothing more.
      setContentView(GlobalState.getResId(getApplication(),
          "layout", "hsm_preview"));
    }
    catch (Exception ex)
    {
      HSMLog.e(ex);
    }
  }

  @Override
  public void onBackPressed() {
    HSMLog.trace();

    try
    {
      // Close the preview on back press.
      finish();
    }
    catch (Exception ex)
    {
      HSMLog.e(ex);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    HSMLog.trace();

    try
    {
      super.onCreate(savedInstanceState);
      // requestWindowFeature must run before setContentView, which is why window features are set
      // first inside InitializeUI.
      InitializeUI();
    }
    catch (Exception ex)
    {
      HSMLog.e(ex);
    }
  }

  @Override
  public void onPluginAdded(SwiftPlugin plugin) {}

  @Override
  public void onPluginRemoved(SwiftPlugin plugin) {}

  @Override
  public void onPluginResultFound() {
    // The preview and plugins are stopped before finishing, so nothing keeps scanning after the
    // screen closes.
    CameraManager.getInstance(this).stopPreview();
    PluginManager.stopPlugins();
    finish();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Pairs with the removal in onStop, so the manager never holds a listener for a stopped
    // activity.
    PluginManager.addPluginMonitorEventListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    PluginManager.removePluginMonitorEventListener(this);
  }
}
