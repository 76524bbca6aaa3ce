package com.velsavan.app.texasjasmine;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

/**
 * Keeps the device location for services that record it (the gps_location scan property and gps
 * questions). Wraps the LocationManager: GPS and network updates while requested, the status text
 * and colour shown on the scan tab, and a dialog that explains the state.
 */
public class LocationTracker implements LocationListener {

	/** Told about every location or provider change, on the UI thread. */
	public interface LocationUpdateListener {
		void onLocationUpdated(LocationTracker locationService);
	}

	/** A fix older than this no longer counts as valid. */
	private static final long MAX_FIX_AGE_MS = 2 * 60 * 1000L;
	private static final String GEO_PREFIX = "geo://";

	private final Context context;
	private final LocationManager manager;
	private LocationUpdateListener listener;
	private Location lastLocation;
	private boolean updating = false;
	/** True once a recent location has been received. */
	boolean hasValidFix = false;

	public LocationTracker(Context context) {
		this.context = context;
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		requestUpdate();
	}

	public void setListener(LocationUpdateListener listener) {
		this.listener = listener;
		notifyListener();
	}

	private boolean hasPermission() {
		return TorvoViaApp.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, context, false)
				|| TorvoViaApp.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context, false);
	}

	private boolean isProviderEnabled() {
		try {
			return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		} catch (Exception x) {
			return false;
		}
	}

	/** Starts (or restarts) location updates; asks for the permission when it is missing. */
	@SuppressWarnings("MissingPermission")
	public void requestUpdate() {
		if (manager == null) {
			return;
		}
		if (!hasPermission()) {
			TorvoViaApp.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, context, true);
			notifyListener();
			return;
		}
		try {
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (manager.getAllProviders().contains(provider)) {
					Location last = manager.getLastKnownLocation(provider);
					if (last != null) {
						useLocation(last);
					}
					manager.requestLocationUpdates(provider, 5000L, 0f, this, Looper.getMainLooper());
					updating = true;
				}
			}
		} catch (Exception x) {
			Log.e("readr", "Location updates could not start", x);
		}
		notifyListener();
	}

	public void stopUpdates() {
		if (manager != null && updating) {
			manager.removeUpdates(this);
		}
		updating = false;
	}

	/** True when the active service needs a location with each scan (gps_prop_enabled). */
	public boolean isRequired() {
		MainActivities main = MainActivities.currentInstance;
		return main != null && main.activeService != null && main.activeService.gpsPropEnabled;
	}

	private void useLocation(Location location) {
		if (lastLocation == null || location.getTime() >= lastLocation.getTime()) {
			lastLocation = location;
		}
		hasValidFix = System.currentTimeMillis() - lastLocation.getTime() <= MAX_FIX_AGE_MS;
	}

	private void notifyListener() {
		final LocationUpdateListener l = listener;
		if (l != null) {
			ui.UiThread.run(() -> l.onLocationUpdated(this));
		}
	}

	/** The location as sent with a scan, or "Location Unavailable.". */
	public String getLocationText() {
		return lastLocation == null ? "Location Unavailable." : toGeoUri(lastLocation);
	}

	public String getLocationStatus() {
		if (!hasPermission()) {
			return "No permission";
		}
		if (!isProviderEnabled()) {
			return "Off";
		}
		if (lastLocation == null) {
			return "Searching...";
		}
		String accuracy = lastLocation.hasAccuracy() ? String.format(Locale.US, " \u00b1%.0f m", lastLocation.getAccuracy()) : "";
		return (hasValidFix ? "On" : "Old fix") + accuracy;
	}

	/** Green with a valid fix, amber while searching or with an old fix, red when unavailable. */
	public int getLocationColor() {
		if (!hasPermission() || !isProviderEnabled()) {
			return Color.rgb(0xC6, 0x28, 0x28);
		}
		return hasValidFix ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0xEF, 0x8F, 0x00);
	}

	/** The last location, with its street address in the extras ("address") when one is found. */
	public Location getLocationWithAddress() {
		if (lastLocation == null) {
			return null;
		}
		Location location = new Location(lastLocation);
		try {
			if (Geocoder.isPresent()) {
				List<Address> addresses = new Geocoder(context, Locale.getDefault())
						.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty()) {
					Address a = addresses.get(0);
					StringBuilder text = new StringBuilder();
					for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
						text.append(i > 0 ? ", " : "").append(a.getAddressLine(i));
					}
					Bundle extras = new Bundle();
					extras.putString("address", text.toString());
					location.setExtras(extras);
				}
			}
		} catch (Exception x) {
			Log.e("readr", "No address for the location", x);
		}
		return location;
	}

	/** Shows the location state, with a way to the system's location settings when it is off. */
	public void showDialog() {
		requestUpdate();
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(R.string.scan_location_title)
				.setMessage(getLocationStatus() + (lastLocation != null ? "\n\n" + describe(lastLocation) : ""))
				.setPositiveButton(android.R.string.ok, null);
		if (!isProviderEnabled()) {
			builder.setNeutralButton("Settings", (d, w) -> context.startActivity(
					new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
		}
		builder.show();
	}

	@Override
	public void onLocationChanged(Location location) {
		useLocation(location);
		notifyListener();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		notifyListener();
	}

	@Override
	public void onProviderDisabled(String provider) {
		hasValidFix = hasValidFix && isProviderEnabled();
		notifyListener();
	}

	// ---- geo helpers (answers of gps questions are stored as "geo://<latitude>,<longitude>")

	public static String toGeoUri(Location location) {
		return GEO_PREFIX + location.getLatitude() + "," + location.getLongitude();
	}

	/** Reads "geo://lat,lng" (or "geo:lat,lng"); anything else gives null. */
	public static Location parseGeoUri(String text) {
		if (text == null) {
			return null;
		}
		String value = text.trim();
		if (value.startsWith(GEO_PREFIX)) {
			value = value.substring(GEO_PREFIX.length());
		} else if (value.startsWith("geo:")) {
			value = value.substring(4);
		} else {
			return null;
		}
		String[] parts = value.split("[,;?]");
		try {
			Location location = new Location("geo");
			location.setLatitude(Double.parseDouble(parts[0].trim()));
			location.setLongitude(Double.parseDouble(parts[1].trim()));
			return location;
		} catch (Exception x) {
			return null;
		}
	}

	private static String describe(Location location) {
		String text = String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
		Bundle extras = location.getExtras();
		String address = extras == null ? null : extras.getString("address");
		return address == null ? text : text + "\n" + address;
	}

	/** A view showing the location (and its accuracy when it is a current fix). */
	public static View createLocationView(Context context, Location location, boolean currentFix, AppSettings service, String mode) {
		if (location == null) {
			return createMessageView(context, "Location Unavailable.");
		}
		String text = describe(location);
		if (currentFix && location.hasAccuracy()) {
			text += String.format(Locale.US, " (\u00b1%.0f m)", location.getAccuracy());
		}
		return createMessageView(context, text);
	}

	public static View createMessageView(Context context, String message) {
		TextView view = new TextView(context);
		view.setText(message);
		int pad = StringUtils.dpToPx(4, context);
		view.setPadding(pad, pad, pad, pad);
		return view;
	}
}
