/*
 * An Android view that stacks a full-size camera preview layer beneath a full-size frame holding
 * plugin views. Outside edit mode it registers with PluginManager, whose onPluginAdded and
 * onPluginRemoved callbacks move plugin views into and out of the top frame; dispose or detaching
 * from the window unregisters it. In the layout editor it shows only a labelled grey placeholder,
 * leaving both layer fields null.
 */
package com.honeywell.barcode;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.honeywell.camera.CameraPreviewLayer;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorEventListener;
import com.honeywell.plugins.SwiftPlugin;

public class HSMDecodeComponent extends FrameLayout  implements PluginMonitorEventListener{

	private CameraPreviewLayer camPreviewLayer;

	/**
	 * One instance shared by both layers and every plugin, so each one fills the component.
	 */
	FrameLayout.LayoutParams layoutParams = 
		new FrameLayout.LayoutParams(
	    FrameLayout.LayoutParams.MATCH_PARENT,
	    FrameLayout.LayoutParams.MATCH_PARENT);
	
	FrameLayout pluginUILayer;



	public HSMDecodeComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public HSMDecodeComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HSMDecodeComponent(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		if (isInEditMode()) {
			TextView tv = new TextView(context);
			tv.setText("HSM Decode Component");
			tv.setTextColor(Color.RED);
			addView(tv);
			setBackgroundColor(Color.LTGRAY);
		} else {
			camPreviewLayer = new CameraPreviewLayer(context);
			addView(camPreviewLayer, layoutParams);
			pluginUILayer = new FrameLayout(context);
			// Added second so plugin views draw above the camera preview.
			addView(pluginUILayer, layoutParams);

			PluginManager.addPluginMonitorEventListener(this);
		}
	}

	public void dispose(){
		PluginManager.removePluginMonitorEventListener(this);

	}


	/**
	 * A null Boolean throws NullPointerException when unboxed.
	 */
	public void enableScanning(Boolean enable) {
		if(enable) {
			camPreviewLayer.startScanning();
		} else {
			camPreviewLayer.stopScanning();
		}

	}

	@Override 
	protected void onDetachedFromWindow() 
	{ 
		PluginManager.removePluginMonitorEventListener(this);
		// Both layers are removed after unregistering, so no plugin is added to a detached frame.
		this.removeAllViews();
	    super.onDetachedFromWindow(); 
	} 
	
	@Override
	public void onPluginAdded(SwiftPlugin plugin) {
		try {
			// A view may have only one parent, so a plugin is first removed from its current
			// FrameLayout; a parent of another type makes the cast throw, which is logged.
			if(plugin.getParent() != null)
				((FrameLayout)plugin.getParent()).removeView(plugin);
			pluginUILayer.addView(plugin, layoutParams);
		} catch (Exception e) {
			HSMLog.e(e);
		}
	}

	@Override
	public void onPluginRemoved(SwiftPlugin plugin) {
		pluginUILayer.removeView(plugin);
	}
	
	@Override
	public void onPluginResultFound() {

		
	}


}
