/*
 * Ties the camera preview and the plugin lifecycle to this view's drawing surface. Construction
 * gets the shared camera manager, opens the camera and registers this view for surface callbacks.
 * When the surface is created, its holder is stored, the camera preview is attached to it and
 * plugins start, and a display listener is registered so rotation changes re-orient the preview.
 * When the surface is destroyed, plugins stop, the preview stops, the camera may be closed, and
 * the listener is unregistered. startScanning and stopScanning run the same steps on demand.
 */
package com.honeywell.camera;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;

public class CameraPreviewLayer extends SurfaceView implements SurfaceHolder.Callback
{  
  private CameraManager cameraMgr = null;
  
  private Context context;
  /**
   * Null until surfaceCreated stores the holder, so createSurface only attaches the preview to a
   * real surface after that callback has run.
   */
  private SurfaceHolder surfaceHolder = null;
  /**
   * Registered in surfaceCreated and unregistered in surfaceDestroyed, so rotation updates arrive
   * only while the surface exists; only display changes trigger any action.
   */
  DisplayManager.DisplayListener mDisplayListener;

  @SuppressWarnings("deprecation")
  public CameraPreviewLayer(Context context) {
    super(context);
    this.context = context;

    instantiateSurface();

    mDisplayListener = new DisplayManager.DisplayListener() {
      @Override
      public void onDisplayAdded(int displayId) { }
      @Override
      public void onDisplayRemoved(int displayId) { }
      @Override
      public void onDisplayChanged(int displayId) {adjustCameraDisplayOrientation();}
    };
  }

  /**
   * Process surface that has been created: open the camera, start the
   * preview and, on success, start the plugins.
   */
  private void createSurface()
  {
    HSMLog.trace();

    try{
      // initializeCamera logs its own exceptions and returns false, so plugins start only if
      // opening, attaching and starting the preview all succeeded.
      if(initializeCamera(surfaceHolder))
        PluginManager.startPlugins();
    }catch(Exception e){
      HSMLog.e(e);
    }
  }

  /**
   * Process destruction of the surface: stop the plugins, stop the preview
   * and close the camera unless it is to be kept initialized.
   */
  private void destroySurface()
  {
    HSMLog.trace();

    try{
      PluginManager.stopPlugins();
      // Teardown runs only on an open camera; autofocus is cancelled before the preview is
      // stopped.
      if (cameraMgr.isCameraOpen())
      {
        cameraMgr.killAutofocus();
        // On devices reporting the model "C771", the preview is left running here.
        if (!Build.MODEL.equals("C771")) {
          cameraMgr.stopPreview();
        }
        // With keepCameraInitialized set, the camera stays open after the surface goes away.
        if (cameraMgr.keepCameraInitialized == false)
          cameraMgr.closeCamera();
      }
    } catch(Exception e) {
      HSMLog.e(e);
    }
  }

  /**
   * Initialize camera and start the preview.
   */
  private Boolean initializeCamera(SurfaceHolder holder)
  {
    HSMLog.trace();

    Boolean success = true;

    try{
      // Open camera
      cameraMgr.openCamera();
      cameraMgr.getCamera().setPreviewDisplay(holder);
      
      // Start viewfinder preview
      cameraMgr.startPreview();
    } catch (Exception e) {
      HSMLog.e(e);
      // Any failure in the three steps above yields false rather than propagating.
      success = false;
    }
    return success;
  }

  /**
   * Open the camera and register this view for surface callbacks.
   */
  private void instantiateSurface()
  {
    HSMLog.trace();

    try{
      // The manager is a shared instance, and every other method here dereferences this field.
      cameraMgr = CameraManager.getInstance(context);
      cameraMgr.openCamera();
      
      SurfaceHolder holder = getHolder();
      holder.addCallback(this);
      // Push-buffer surfaces were required for camera preview on old Android versions; newer
      // versions ignore this setting.
      holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    } catch (Exception e) {
      HSMLog.e(e);
    }
  }
  
  public void adjustCameraDisplayOrientation()
  {
     Display mDisplay;
     WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    
     mDisplay = wm.getDefaultDisplay();
     // getRotation returns one of the Surface.ROTATION_* constants, which is passed through
     // unchanged.
     cameraMgr.adjustCameraDisplayOrientation(mDisplay.getRotation());
  }

  /**
   * Order matters: the manager and camera must be ready before createSurface attaches the preview,
   * and orientation is applied once the preview is running.
   */
  public void startScanning() {
    instantiateSurface();
    createSurface();
    adjustCameraDisplayOrientation();
  }

  public void stopScanning() {
    destroySurface();
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width,
      int height)
  {
    HSMLog.trace();

    // Width, height and format are ignored; only orientation is refreshed.
    adjustCameraDisplayOrientation();
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder)
  {
    this.surfaceHolder = surfaceHolder;
    createSurface();

    DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    if (displayManager != null){
      // A null handler means callbacks run on the calling thread's looper.
      displayManager.registerDisplayListener(mDisplayListener,null);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // The camera is released before the listener is removed.
    destroySurface();

    DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    if (displayManager != null) {
      displayManager.unregisterDisplayListener(mDisplayListener);
    }
  }
}
