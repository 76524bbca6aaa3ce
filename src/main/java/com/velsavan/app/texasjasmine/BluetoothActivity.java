/*
 * Shows the paired and discovered Bluetooth devices, lets the user switch the radio, start
 * discovery and tap a device to open an RFCOMM link to it. connectTo works on a background thread:
 * it closes any live link, cancels pending attempts and starts a ConnectThread (client role) or an
 * AcceptThread (server role), depending on the secure and connectAsClient flags. Either thread
 * hands its socket to onConnected, which replaces the static connectedThread with a
 * ConnectedThread. That thread splits incoming bytes on carriage returns and sends each value out
 * through broadcastScan. The thread fields are static, so the link and isConnected outlive this
 * activity instance, and worker threads reach the UI only through runOnUiThread.
 */
package com.velsavan.app.texasjasmine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

public class BluetoothActivity extends BaseListActivity {

	/**
	 * Backing list of deviceAdapter; ArrayAdapter keeps this same list, so deviceAdapter.add and
	 * clear change it and devices.clear changes what the list shows. It starts with the bonded
	 * devices and gains devices found by discovery.
	 */
	LinkedList<BluetoothDevice> devices;
	/**
	 * Shared by all instances of the activity; connectedThread is the live link read by the static
	 * isConnected and getConnectedDevice.
	 */
	public static ConnectThread connectThread;
	public static AcceptThread acceptThread;
	ArrayAdapter deviceAdapter;
	BluetoothAdapter adapter;
	public static ConnectedThread connectedThread = null;
	BroadcastReceiver adapterStateReceiver;
	BroadcastReceiver foundReceiver;
	BroadcastReceiver remoteScanReceiver;

	TextView scanButton = null;
	ToggleButton radioToggle = null;
	ToggleButton connectionToggle = null;
	AnimationDrawable scanAnimation = null;

	/**
	 * Determines whether the RFCOMM socket to a remote bluetooth device is
	 * created secure or insecure.
	 */
	boolean secure = true;

	/**
	 * Whether this device acts as the client (initiates the connection) or the
	 * server (accepts the connection). Connection roles determine which thread
	 * executes.
	 */
	boolean connectAsClient = true;

	/**
	 * When true, the secure flag is derived from the device name and the
	 * client role is used.
	 */
	boolean autoDetectSecure = true;

	private void showResourceToast(final int resId) {
		showText(getString(resId));
	}

	private void showText(final String message) {
		showToast(message, Toast.LENGTH_LONG);
	}

	/**
	 * Posted to the UI thread because it is also called from ConnectThread, AcceptThread and
	 * ConnectedThread.
	 */
	private void showToast(final String message, final int duration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, duration)
						.show();
			};
		});
	}

	private Spanned describeDevice(BluetoothDevice device) {
		return describeDeviceState(device, false);
	}

	/**
	 * Unknown bond states keep the not-paired label. Example: a bonded device with
	 * deviceIsConnected true shows bt_connected, and the same device with false shows
	 * bt_state_paired.
	 */
	private Spanned describeDeviceState(BluetoothDevice device,
			boolean deviceIsConnected) {
		int resId = R.string.bt_state_not_paired;
		switch (device.getBondState()) {
		case BluetoothDevice.ERROR:
			resId = R.string.bt_state_pairing_error;
			break;
		case BluetoothDevice.BOND_BONDING:
			resId = R.string.bt_state_pairing;
			break;
		case BluetoothDevice.BOND_BONDED:
			resId = R.string.bt_state_paired;
			if (deviceIsConnected) {
				resId = R.string.bt_connected;
			}
			break;
		default:
			break;
		}
		// Builds three lines: the name, the state in bold, and "ID" followed by the MAC address.
		return TorvoVia.formatHtml(device.getName() + "<br><b>"
				+ getString(resId) + "</b></br><br>ID " + device.getAddress()
				+ "</br>", "");
	}

	private void unregisterScanReceiver() {
		StringUtils.unregisterSafely(this, remoteScanReceiver);
	}

	private void setScanning(boolean isScanning) {
		// Does nothing when the scan button had no left drawable in onCreate, so the button then
		// never shows the animation or gets disabled here.
		if (scanAnimation != null) {
			if (isScanning) {
				scanButton.setCompoundDrawablesWithIntrinsicBounds(
						scanAnimation, null, null, null);
				scanButton.setEnabled(false);
				scanAnimation.setVisible(true, true);
				scanAnimation.start();

				// Checks every 3000 ms; once discovery ends it stops the animation and re-enables
				// the button only if the radio is still on.
				Runnable checkDiscovery = new Runnable() {
					@Override
					public void run() {
						if (adapter.isDiscovering()) {
							// keep polling until the discovery scan finishes
							scanButton.postDelayed(this, 3000);
						} else {
							scanAnimation.stop();
							scanButton
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, 0, 0);
							scanButton.setEnabled(adapter.isEnabled());
						}
					}
				};
				scanButton.postDelayed(checkDiscovery, 3000);
			} else {
				scanAnimation.stop();
				scanButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				scanButton.setEnabled(adapter.isEnabled());
			}
		}
	}

	private void refreshState() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean radioIsEnabled = adapter.isEnabled();
				radioToggle.setChecked(radioIsEnabled);

				// The connection toggle is enabled only while a link is alive, so it can only be
				// used to disconnect; reconnecting without a live link needs the toggle to be
				// enabled elsewhere.
				boolean connected = radioIsEnabled
						&& isConnected(BluetoothActivity.this);
				connectionToggle.setChecked(connected);
				connectionToggle.setEnabled(connected);

				scanButton.setEnabled(radioIsEnabled);

				// Clearing through the adapter also empties devices, so a radio switched off
				// leaves no stale rows.
				if (!radioIsEnabled) {
					deviceAdapter.clear();
				}

				deviceAdapter.notifyDataSetInvalidated();
				deviceAdapter.notifyDataSetChanged();
				getListView().requestLayout();
			};
		});
	}

	/**
	 * Static so that ConnectedThread can call it for any activity. Bluetooth scans also carry the
	 * MAC address and name of the linked device, or "Unknown" when there is no connectedThread.
	 * The LinkedHashMap is Serializable, so it can go into the intent. Other sources carry only
	 * the type.
	 */
	public static void broadcastScan(Activity activity, String scanValue,
			ScanEngine2.ScanSource type) {
		final Intent scanIntent = new Intent(
				"com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION");
		scanIntent.putExtra("EXTRA_SCAN_VALUE", scanValue);
		if (type == ScanEngine2.ScanSource.BLUETOOTH_SCAN) {
			scanIntent.putExtra("EXTRA_SCAN_TYPE",
					ScanEngine2.ScanSource.BLUETOOTH_SCAN);
			LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
			properties.put("blue_device_mac",
					connectedThread == null ? "Unknown"
							: connectedThread.device.getAddress());
			properties.put("blue_device_name",
					connectedThread == null ? "Unknown"
							: connectedThread.device.getName());
			scanIntent.putExtra("EXTRA_SCAN_PROPERTIES", properties);
		} else {
			scanIntent.putExtra("EXTRA_SCAN_TYPE", type);
		}
		activity.sendBroadcast(scanIntent);
	}

	/**
	 * Lets onConnected take the socket and device from either connection thread.
	 */
	interface ConnectionHandle {
		BluetoothDevice getDevice();

		BluetoothSocket getSocket();
	}

	/**
	 * Server role: waits for the remote device to connect. The device is kept only for logging and
	 * for handing on to ConnectedThread.
	 */
	class AcceptThread extends Thread implements ConnectionHandle {
		private BluetoothSocket socket;
		private BluetoothDevice device;
		private final BluetoothServerSocket serverSocket;

		@TargetApi(10)
		public AcceptThread(BluetoothDevice device) {
			this.device = device;
			BluetoothServerSocket temp = null;
			try {
				final String ZEBRA_BLUETOOTH_SOCKET = "00001101-0000-1000-8000-00805F9B34FB";
				String label = "com.example.remotescan";
				// If creating the listener fails, the error is logged and serverSocket stays null.
				temp = secure ? adapter.listenUsingRfcommWithServiceRecord(
						label, UUID.fromString(ZEBRA_BLUETOOTH_SOCKET))
						: adapter
								.listenUsingInsecureRfcommWithServiceRecord(
										label,
										UUID.fromString(ZEBRA_BLUETOOTH_SOCKET));
			} catch (Exception e) {
				Log.e("bt",
						"Failed to create a BluetoothServerSocket [secure="
								+ secure + ", device=" + device + "]", e);
			}
			serverSocket = temp;
		}

		@Override
		public BluetoothDevice getDevice() {
			return device;
		}

		public void cancel() {
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (Exception e) {
			}
		}

		@Override
		public BluetoothSocket getSocket() {
			return socket;
		}

		/**
		 * accept() blocks; cancel() closes the server socket, which makes accept() throw, so a
		 * cancelled wait ends in the catch with the failure toast.
		 */
		public void run() {
			try {
				while (true) {
					socket = serverSocket.accept();
					if (socket != null)
						break;
				}
			} catch (Exception e) {
				Log.e("bt", "Failed to ACCEPT socket from " + device
						+ "\n ss=" + serverSocket, e);
				showText(getString(R.string.bt_connect_failed_msg) + " "
						+ device.getName());
				return;
			}
			// The accepted socket goes to onConnected first; closing the server socket afterwards
			// stops further connections but leaves the accepted socket open.
			onConnected(this);
			cancel();

		}
	}

	/**
	 * Client role: opens an RFCOMM socket to the chosen device with the same service UUID that
	 * AcceptThread listens on.
	 */
	class ConnectThread extends Thread implements ConnectionHandle {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;

		@TargetApi(10)
		public ConnectThread(BluetoothDevice device) {
			this.device = device;
			BluetoothSocket temp = null;
			try {

				final String ZEBRA_BLUETOOTH_SOCKET = "00001101-0000-1000-8000-00805F9B34FB";
				temp = secure ? device
						.createRfcommSocketToServiceRecord(UUID
								.fromString(ZEBRA_BLUETOOTH_SOCKET))
						: device
								.createInsecureRfcommSocketToServiceRecord(UUID
										.fromString(ZEBRA_BLUETOOTH_SOCKET));
			} catch (Exception e) {
				Log.e("bt",
						"Failed to create a BluetoothSocket [secure=" + secure
								+ ", device=" + this.device + "[", e);
			}
			socket = temp;
		}

		@Override
		public BluetoothDevice getDevice() {
			return device;
		}

		public void cancel() {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}

		@Override
		public BluetoothSocket getSocket() {
			return socket;
		}

		public void run() {
			// An ongoing discovery slows down connecting, so it is stopped before connect().
			adapter.cancelDiscovery();
			try {
				// connect() blocks until the link is up or it throws. On failure the socket is
				// closed, and connectThread stays set until the next connectTo.
				socket.connect();
				onConnected(this);
			} catch (Exception e) {
				Log.e("bt", "Failed to connect to " + device, e);
				showText(getString(R.string.bt_connect_failed_msg) + " "
						+ device.getName());
				try {
					socket.close();
				} catch (Exception e1) {
				}
			}
		}

	}

	/**
	 * Guesses from the device name whether the device is a Socket 7 scanner.
	 */
	private boolean isSocketDevice(BluetoothDevice device) {
		// A null device or name gives false; the prefix test ignores case, so a name starting
		// "SOCKET 7" also matches.
		if (device != null && device.getName() != null) {
			return device.getName().toLowerCase().startsWith("socket 7");
		}
		return false;
	}

	private BroadcastReceiver registerStateReceiver() {

		// Returns null when the device has no adapter, so adapterStateReceiver may be null.
		if (BluetoothAdapter.getDefaultAdapter() == null) // device DOES NOT
															// SUPPORT BT
			return null;

		// Syncs the toggles first, because the receiver only reacts to later changes.
		refreshState();
		BroadcastReceiver rx = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, final Intent intent) {
				Runnable doEvent = new Runnable() {
					@Override
					public void run() {
						if (BluetoothAdapter.ACTION_STATE_CHANGED
								.equalsIgnoreCase(intent.getAction())) {
							int bluetoothState = intent
									.getIntExtra(
											BluetoothAdapter.EXTRA_STATE,
											0);

							// A missing extra gives 0, which matches no case. Turning-on and
							// turning-off states are ignored. STATE_ON also restarts discovery,
							// and the null view is fine because searchForDevices does not use it.
							switch (bluetoothState) {
							case BluetoothAdapter.STATE_ON:
								refreshState();
								searchForDevices(null);
								break;
							case BluetoothAdapter.STATE_OFF:
								refreshState();
								break;
							default:
								break;
							}

						}
					};
				};
				runOnUiThread(doEvent);
			}
		};

		StringUtils.registerReceiverCompat(this, rx, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
		return rx;
	}

	private void registerFoundReceiver() {
		// Adds each device found by discovery unless the list already holds it, so rescans do not
		// duplicate rows.
		foundReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (!devices.contains(device))
						deviceAdapter.add(device);
				}
			}
		};
		IntentFilter actionFound = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		StringUtils.registerReceiverCompat(this, foundReceiver, actionFound);
	}

	private void registerScanReceiver() {
		remoteScanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Vibrates for 100 ms on each broadcast it receives, then shows a centred hint
				// pointing to the scan tab.
				Vibrator vibrator = (Vibrator) context
						.getSystemService(VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(100);
				}
				if ("com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION"
						.equals(action)) {
					Toast toast = Toast.makeText(BluetoothActivity.this,
							R.string.global_goto_scan_tab, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		};
		IntentFilter actionFound = new IntentFilter(
				"com.velsavan.app.texasjasmine.REMOTE_SCAN_ACTION");
		StringUtils.registerReceiverCompat(this, remoteScanReceiver,
				actionFound);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TorvoVia.setupCustomTitle(this, R.layout.bluetooth_view,
				R.string.bt_title, null);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Header and footer are added before setListAdapter, the order ListView has needed on
		// older platforms.
		View header = inflater.inflate(R.layout.bluetooth_view_header, null);
		getListView().addHeaderView(header);

		View footer = inflater.inflate(R.layout.bluetooth_view_footer, null);
		getListView().addFooterView(footer);

		adapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter the activity finishes here, and none of the fields below are set.
		if (adapter == null) {
			Toast.makeText(this, R.string.bt_not_supported_msg,
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		TextView titleText = (TextView) findViewById(R.id.btDevicesListTitle);
		titleText.setText(R.string.bt_devices_title);

		scanButton = (TextView) findViewById(R.id.btScanForDevices);
		// Keeps the button's left drawable as the scan animation, then removes it so the icon only
		// shows while scanning; a left drawable that is not an AnimationDrawable makes the cast
		// throw.
		Drawable[] compoundDrawables = scanButton.getCompoundDrawables();
		if (compoundDrawables != null && compoundDrawables.length > 0) {
			if (compoundDrawables[0] != null) {
				scanAnimation = (AnimationDrawable) compoundDrawables[0];
			}
		}
		scanButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		Set<BluetoothDevice> bondedSet = adapter.getBondedDevices();
		devices = new LinkedList<BluetoothDevice>(bondedSet);
		deviceAdapter = new ArrayAdapter(this,
				android.R.layout.activity_list_item, devices) {

			// The first row's default text colours are cached so that recycled rows can drop the
			// highlight colour again.
			ColorStateList defaultColors = null;

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				BluetoothDevice device = (BluetoothDevice) getItem(position);
				if (device == null)
					return super.getView(position, convertView, parent);

				TextView view = null;
				if (convertView != null && convertView instanceof TextView) {
					view = (TextView) convertView;
				} else {
					view = new TextView(BluetoothActivity.this);
				}
				if(defaultColors == null) {
					defaultColors = view.getTextColors();
				}
				int spacerXY = getResources().getDimensionPixelOffset(
						R.dimen.contentSpacer2x);
				int spacerY = getResources().getDimensionPixelOffset(
						R.dimen.contentSpacer);
				view.setPadding(spacerXY, spacerY, spacerXY, spacerY);
				BluetoothDevice connected = BluetoothActivity
						.getConnectedDevice(BluetoothActivity.this);
				// The row whose address equals the linked device's address is highlighted and
				// labelled connected.
				if (connected != null
						&& device.getAddress().toString()
								.equals(connected.getAddress())) {
					view.setText(describeDeviceState(device, true));
					view.setTextColor(getResources().getColor(
							R.color.accent_app_light));
				} else {
					view.setText(describeDevice(device));
					view.setTextColor(defaultColors);
				}
				return view;
			}
		};
		setListAdapter(deviceAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// The row id is used as the index into devices; any error is only logged.
					connectTo(devices.get((int) id));
				} catch (Exception e) {
					Log.e("bt", "Trouble connecting to device id = " + id);
				}
			}

		});

		registerFoundReceiver();

		radioToggle = (ToggleButton) findViewById(R.id.btRadioStatus);
		connectionToggle = (ToggleButton) findViewById(R.id.btConnStatus);

		refreshState();

		// If the radio is off, the enable request is shown after 500 ms.
		if (!adapter.isEnabled()) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					toggleRadio(radioToggle);
				}
			};
			radioToggle.postDelayed(run, 500);
		}
		registerScanReceiver();
	}

	@Override
	public void onDestroy() {
		// The found and scan receivers live from onCreate to onDestroy; the state receiver only
		// between onResume and onPause.
		StringUtils.unregisterSafely(this, foundReceiver);
		unregisterScanReceiver();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		StringUtils.unregisterSafely(this, adapterStateReceiver);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When attachActivity returns true, resume stops here: no state receiver is registered and
		// no scan starts.
		if (TorvoVia.SessionHolder.attachActivity(this))
			return;

		// After 200 ms the scan button is matched to whatever discovery is running.
		scanButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				setScanning(adapter.isDiscovering());
			}
		}, 200);

		adapterStateReceiver = registerStateReceiver();

		// Any running discovery is cancelled and searchForDevices starts a new one.
		if (adapter != null)
			adapter.cancelDiscovery();
		searchForDevices(scanButton);
	}

	public void openSystemSettings(View view) {
		startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
	}

	/**
	 * Three outcomes: no discovery running and starting it works, which reloads the bonded devices
	 * and animates; start fails, which shows the failure toast; discovery already running, which
	 * shows the search message and leaves the list as it is.
	 */
	public void searchForDevices(View view) {
		int errResId = R.string.bt_search_scan_msg;

		if (!adapter.isDiscovering()) {
			devices.clear();
			devices.addAll(adapter.getBondedDevices());
			deviceAdapter.notifyDataSetChanged();
			if (adapter.startDiscovery()) {
				setScanning(true);
				return;
			} else {
				errResId = R.string.bt_scan_failed_msg;
			}
		}
		Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
	}

	public void toggleConnection(View view) {
		ToggleButton btn = (ToggleButton) view;
		// The button is unchecked at once; refreshState later sets the real state.
		btn.setChecked(false);
		// A live link is closed. A dead link is reopened to its device. Without any earlier link
		// the user is told to search and connect.
		if (connectedThread != null) {
			if (isConnected(this)) {
				connectedThread.cancel();
				refreshState();
				return;
			} else {
				// Reconnect to the device of the last connection.
				BluetoothDevice device = connectedThread.device;
				if (device != null) {
					connectTo(device);
					return;
				}
			}
		}
		Toast.makeText(this, R.string.bt_search_and_connect, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Returns the device only while connectedThread is alive; ctx is not used.
	 */
	public static BluetoothDevice getConnectedDevice(Context ctx) {
		if (isConnected(ctx))
			try {
				return connectedThread.device;
			} catch (Exception e) {
				Log.e("bt",
						"Failed to get remote bluetooth device from the last connected thread.",
						e);
			}
		return null;
	}

	public void toggleIntro(View view) {
		TextView text = (TextView) view.findViewById(R.id.btIntroTitle);
		View description = (View) view.findViewById(R.id.btIntroNote);
		ImageView rightIcon = (ImageView) view
				.findViewById(R.id.cardViewRightSide);

		int id = -1;
		// Flips the instructions text between shown and hidden and swaps the arrow icon to match.
		if (description.getVisibility() == View.VISIBLE) {
			text.setText(R.string.bt_show_instructions);
			description.setVisibility(View.GONE);
			id = R.drawable.ic_keyboard_arrow_right_black_24dp;
		} else {
			text.setText(R.string.bt_hide_instructions);
			description.setVisibility(View.VISIBLE);
			id = R.drawable.ic_keyboard_arrow_down_black_24dp;
		}
		rightIcon.setImageResource(id);
	}

	public void toggleRadio(View view) {
		// Enabling goes through the system request; the result arrives through the state receiver.
		// Disabling is done directly.
		if (!adapter.isEnabled()) {
			startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
		} else {
			adapter.disable();
			refreshState();
		}
	}

	/**
	 * Runs on its own thread because closing sockets and creating new ones can block.
	 */
	private void connectTo(final BluetoothDevice device) {

		Runnable connectTask = new Runnable() {

			@Override
			public void run() {
				// Order matters: close the live link, stop discovery, pick the flags, cancel
				// pending attempts, and only then start the new thread.
				if (isConnected(BluetoothActivity.this)) {
					connectedThread.cancel();
					showToast(getString(R.string.bt_disconnecting_msg),
							Toast.LENGTH_SHORT);
				}

				adapter.cancelDiscovery();
				showToast(getString(R.string.global_connecting),
						Toast.LENGTH_SHORT);
				if (autoDetectSecure) {
					// In auto mode, names starting "socket 7" get an insecure socket, all others a
					// secure one, and the client role is always used.
					secure = !isSocketDevice(device);
					connectAsClient = true;
				}

				if (acceptThread != null) {
					acceptThread.cancel();
				}
				if (connectThread != null) {
					connectThread.cancel();
				}

				Thread thread;
				if (connectAsClient) {
					connectThread = new ConnectThread(device);
					thread = connectThread;
				} else {
					acceptThread = new AcceptThread(device);
					thread = acceptThread;
				}
				thread.start();
			}
		};
		new Thread(connectTask).start();
	}

	public static boolean isBluetoothAvailable() {
		return BluetoothAdapter.getDefaultAdapter() != null;
	}

	/**
	 * A link counts as connected only while its reading thread is alive; ctx is not used.
	 */
	public static boolean isConnected(Context ctx) {
		return connectedThread != null ? connectedThread.isAlive() : false;
	}

	/**
	 * Runs on the connecting thread; the old link is closed before it is replaced, so only one
	 * ConnectedThread reads at a time.
	 */
	public void onConnected(ConnectionHandle connection) {
		if (connectedThread != null)
			connectedThread.cancel();
		connectedThread = new ConnectedThread(connection.getSocket(),
				connection.getDevice());
		connectedThread.start();
	}

	class ConnectedThread extends Thread {

		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private final BluetoothDevice device;
		private final int terminator = 13; // CARRIAGE RETURN (AKA CR)

		public ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
			this.socket = socket;
			InputStream tempIn = null;
			OutputStream tempOut = null;
			this.device = device;
			try {
				// If getting the streams fails, they stay null and the read in run throws, which
				// ends the thread.
				tempIn = socket.getInputStream();
				tempOut = socket.getOutputStream();
			} catch (Exception e) {
				Log.e("bt", this + " IO Stream Trouble", e);
			}
			inputStream = tempIn;
			outputStream = tempOut;
		}

		public void cancel() {
			try {
				socket.close();
			} catch (Exception exception) {
			}
		}

		/**
		 * Ends when read returns -1 or throws, for example after cancel() closes the socket; then
		 * refreshState updates the toggles.
		 */
		public void run() {
			int bufferLen = 5 * 1024;
			byte[] buffer = new byte[bufferLen];
			int bytesRead;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			showResourceToast(R.string.bt_connected);
			refreshState();
			try {
				while (true) {
					bytesRead = inputStream.read(buffer);
					if (bytesRead == -1)
						break;
					// a scan value ends with the terminator byte; one read may hold several
					int start = 0;
					for (int i = 0; i < bytesRead; i++) {
						if (buffer[i] == terminator) {
							baos.write(buffer, start, i - start);
							String data = baos.toString();
							baos.reset();
							broadcastScan(BluetoothActivity.this, data,
									ScanEngine2.ScanSource.BLUETOOTH_SCAN);
							start = i + 1;
						}
					}
					// Bytes after the last terminator are kept in baos and joined with the next
					// read.
					baos.write(buffer, start, bytesRead - start);
				}
			} catch (Exception e) {
				Log.e("bt", this + " IO READ Trouble", e);
			}
			try {
				baos.close();
			} catch (Exception e) {
			}
			refreshState();
		}
	}
}
