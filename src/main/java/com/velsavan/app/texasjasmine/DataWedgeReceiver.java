/*
 * Connects DataWedge scanner intents to the app's scan broadcast. enable() registers this receiver
 * for the scan action and the DataWedge result action, then broadcasts an enable command.
 * disable() unregisters, ignoring any failure, and broadcasts disable. Each scan intent's data and
 * label type are wrapped in an ordered config map and passed on as a keyboard-wedge scan.
 */
package com.velsavan.app.texasjasmine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.LinkedHashMap;

public class DataWedgeReceiver extends BroadcastReceiver
{
	private Context context;
	
	
	public DataWedgeReceiver(Context context)
	{
		this.context = context;    
	}

	private void registerReceiver()
	{
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mydw.intent.ACTION");
        filter.addAction("com.symbol.datawedge.api.RESULT_ACTION");
        filter.addCategory("android.intent.category.DEFAULT");
        StringUtils.registerReceiverCompat(context, this, filter);
	}
	
	static void setDataWedgeEnabled(final boolean enabled,final Context context)
	{
		sendToggle(enabled, context, false);
	}
	
	/**
	 * One static timestamp is shared across the whole process. It is overwritten on every call,
	 * deferred calls included.
	 */
	private static long lastToggle;
	private static void sendToggle(final boolean enabled, final Context context, boolean dontThrottle)
	{
		final long now = System.currentTimeMillis();
		final long toggleDelta = now - lastToggle;
		lastToggle = System.currentTimeMillis();
		// A toggle within 1000 ms of the previous one is re-posted 1010 ms later with dontThrottle
		// set, so the retry skips this check. E.g. disable at t=0 is sent at once, and enable at
		// t=300 is sent near t=1310. new Handler() binds to the calling thread's Looper.
		if(toggleDelta < 1000 && !dontThrottle)
		{
			Runnable toggleLater = new Runnable()
			{
				public void run() { sendToggle(enabled, context, true); }
			};
			new Handler().postDelayed(toggleLater, 1010);
			return;
		}
        Intent i = new Intent();
        i.setAction("com.symbol.datawedge.api.ACTION");
        i.putExtra("com.symbol.datawedge.api.ENABLE_DATAWEDGE", enabled);
        i.putExtra("SEND_RESULT", "true");
        i.putExtra("COMMAND_IDENTIFIER", enabled ? "ZEBRA_MY_CMD_ID_ENABLE" : "ZEBRA_MY_CMD_ID_DISABLE");
        context.sendBroadcast(i);
    }

	private void unregisterReceiver()
	{
		context.unregisterReceiver(this);
	}
	
	public static boolean isAvailable()
	{
		return false;
	}
	
	void disable()
	{
		try
		{
			// Throws if the receiver was never registered. Swallowing that lets the disable
			// command still go out.
			unregisterReceiver();
		}
		catch(Exception e)
		{
		}
		setDataWedgeEnabled(false, context);
	}
	
	void enable()
	{
		registerReceiver();
		setDataWedgeEnabled(true, context);
	}
	
	
	void deliverScan(String scanData, String labelType)
	{
		final LinkedHashMap<String,String> config = new LinkedHashMap<String,String>();
		// A LinkedHashMap keeps the entries in insertion order for the consumer.
		config.put("barcode_format",labelType);
		config.put("is_primary_scan","true");
    	ScanActivity.broadcastScan(context, scanData, ScanEngine2.ScanSource.KEYBOARD_WEDGE, config);
	}
	
	
	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if("com.mydw.intent.ACTION".equalsIgnoreCase(action))
		{
			final String scanSource = intent.getStringExtra("com.symbol.datawedge.source");
			final String scanData = intent.getStringExtra("com.symbol.datawedge.data_string");
			final String scanDecoder = intent.getStringExtra("com.symbol.datawedge.label_type");
			this.deliverScan(scanData,scanDecoder);
		}
	}
}
