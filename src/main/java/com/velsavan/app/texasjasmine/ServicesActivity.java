/*
 * Shows the current session's services as a pull-to-refresh list inside the MainActivities tab
 * host, and opens the service that the user or the auto-open rules pick. A refresh creates a
 * ServicesLoader that POSTs the session's request params. Its callback parses the reply into a
 * UserSession, stores it as the pending session and reposts loadServices, whose applySessionUpdate
 * promotes it to the current session before the adapter is rebuilt. Selecting a service checks
 * authorization and may show a description dialog; its button finishes the selection through the
 * static selectedService, which then opens a web view or switches to the scan tab. The static
 * pendingLoader is read by refreshIndicator to keep the spinner in step with a running load.
 */
package com.velsavan.app.texasjasmine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class ServicesActivity extends BaseListActivity {
	/**
	 * Static, so the description dialog's button reads whichever service was chosen most recently.
	 * The dialog is created once and reused, so the service cannot be captured when the dialog is
	 * built.
	 */
	static AppSettings selectedService;
	TextView lastUpdateView;
	SwipeRefreshLayout refreshLayout;

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog id is a string resource id. The listener reads selectedService at click time,
		// not at creation time.
		switch (id) {
		case R.string.global_service_title:
			return createServiceDialog(this,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							selectService(selectedService);
						}
					},
					R.string.global_continue,
					R.drawable.icon_services_active,
					true);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case R.string.global_service_title:
			try {
				// When the title views are missing, the stale dialog is set to dismiss itself as
				// soon as it shows. removeDialog drops the cached instance, so the following
				// showDialog builds a fresh one through onCreateDialog.
				if (!hasTitleViews(dialog)) {
					// The dialog lacks its title views, so recreate it.
					dialog.setOnShowListener(di -> dismissDialog(dialog, di));
					mainActivity.removeDialog(id);
					mainActivity.showDialog(R.string.global_service_title);
				} else {
					populateDescriptionDialog(dialog, selectedService);
				}
			} catch (Exception e) {
				Log.e("readr", "Failed to prepare service description dialog", e);
			}
			break;
		}

	}

	ArrayAdapter<AppSettings> adapter = null;

	/**
	 * Keeps the spinner in step with the static pendingLoader, so it spins only while a loader
	 * exists and has not been marked done. The layout is re-enabled before setRefreshing because
	 * the scroll listener may have disabled it while the list was scrolled down.
	 */
	Runnable refreshIndicator =
			new Runnable() {
				@Override
				public void run() {
					boolean reloading = pendingLoader != null && !pendingLoader.done;
					if (reloading) {
						if (!refreshLayout.isRefreshing()) {
							if (!refreshLayout.isEnabled()) {
								refreshLayout.setEnabled(true);
							}

							refreshLayout.setRefreshing(true);
						}
					} else {
						refreshLayout.setRefreshing(false);
					}
				}
			};

	/**
	 * The parent tab host, set in onCreate from getParent(). Almost every other method
	 * dereferences it, so they must not run before onCreate.
	 */
	MainActivities mainActivity;

	/**
	 * The constructor starts the request, and run is its completion callback. The done flag makes
	 * a loader single-use: once markDone is called, a late response is ignored.
	 */
	class ServicesLoader implements Runnable {
		boolean done = false;

		HttpRequest request;

		public ServicesLoader() {
			// In emergency mode no request is sent and request stays null; run is still safe
			// because done is already true.
			if (EmergencyMode.isEngineActive()) {
				markDone();
				runOnUiThread(() -> promptLogin());
				return;
			}

			String url =
					TorvoVia.rewriteUrlForEnv(
							TorvoVia.lastUsername,
							getString(R.string.login_url))[1];
			// The request params are filled first, because the request copies
			// TorvoVia.session.requestParams a few steps later.
			TorvoVia.fillRequestParams(ServicesActivity.this);
			request = HttpClientFactory.getInstance().newSession();
			HttpRequest r = request;
			r.setUrl(url);
			r.setMethod("POST");
			r.setParams(TorvoVia.session.requestParams);
			r.setTokenParam("token");
			TorvoVia.applyUdidParams(r, ServicesActivity.this);
			r.execute(ServicesActivity.this, this, -1);
		}

		private void promptLogin() {
			EmergencyMode.startEmergencyCheck(ServicesActivity.this);
		}

		/**
		 * Idempotent: only the first call refreshes the spinner. onUpdateServices calls this on a
		 * superseded loader so that its response is dropped.
		 */
		public void markDone() {
			if (!this.done) {
				this.done = true;
				scheduleRefresh();
			}
		}

		@Override
		public void run() {
			if (this.done)
				return;

			// The reply is handled in one of three ways. A services XML body is applied; a non-XML
			// reply with an expired offline session restarts the app; anything else shows a toast.
			String response = request.getResponse();
			if (TorvoVia.isXmlServices(response)) {
				processSessionXml(response);
			} else if (LoginTask.isSessionExpired(ServicesActivity.this)) {
				TorvoViaApp.restartWithLog("Offline Session Expired");
			} else {
				showToast(getString(R.string.services_refresh_failed), false);
			}

			Log.e("LifeSpan-----", "==" + TorvoVia.session.currentSession.lifespanText);
			markDone();
		}
	}

	/**
	 * The most recent loader. It is static, so it is shared across instances of this activity and
	 * survives them.
	 */
	static ServicesLoader pendingLoader;

	@Override
	public void onBackPressed() {
		// Delegate to the parent activity
		mainActivity.onBackPressed();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services_list);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		lastUpdateView = findViewById(R.id.servicesLastUpdate);
		refreshLayout = findViewById(R.id.servicesPullRefresh);
		refreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						onUpdateServices(lastUpdateView);
					}
				});
		// The scroll listener is attached here, before mainActivity is assigned; the listener
		// reads only the list and refreshLayout.
		attachScrollListener();

		mainActivity = (MainActivities) getParent();
		mainActivity.syncOnlineScans();

		// loadServices needs both mainActivity and lastUpdateView, so it must follow their
		// assignments above.
		loadServices();

		// In offline mode a refresh starts once and the flag is cleared. Otherwise only the
		// spinner is synced, which still matters if a static loader from an earlier instance is
		// running.
		if (mainActivity.offlineMode) {
			onUpdateServices(lastUpdateView);
			mainActivity.offlineMode = false;
		} else {
			scheduleRefresh();
		}
	}

	/**
	 * Called from onCreate and, after a successful refresh, from processSessionXml. A pending
	 * session is promoted first, so the adapter, the CRSync default and the request params all
	 * come from the newest session.
	 */
	private void loadServices() {
		applySessionUpdate();
		String defaultId =
				mainActivity.activeService == null ? null : mainActivity.activeService.id;
		CRSync.connect(mainActivity, TorvoVia.session.currentSession, defaultId);

		// Setup the fields necessary to refresh services...
		TorvoVia.session.requestParams.put("userid", TorvoVia.session.currentSession.userId);
		TorvoVia.session.requestParams.put(
				"deviceid", TorvoVia.session.currentSession.deviceId);
		TorvoVia.session.requestParams.put("token", TorvoVia.session.currentSession.token);

		adapter =
				new ServiceAdapter<>(
						this,
						android.R.layout.simple_list_item_single_choice,
						TorvoVia.session.currentSession.services);
		setListAdapter(adapter);
		getListView()
				.setOnItemClickListener(
						new OnItemClickListener() {
							@Override
							public void onItemClick(
									AdapterView<?> parent, View view, int position, long id) {
								AppSettings item = adapter.getItem(position);
								onServiceSelected(item);
							}
						});

		lastUpdateView.setText(getString(R.string.services_last_update) + " " + getLastUpdateText());

		MainActivities.restoreSession(this);
	}

	/**
	 * Does nothing when there is no pending session. hasNewMessage is computed before the swap
	 * because it compares against the old session's message. Example: old "A" and pending "B" give
	 * true; pending "  " gives false.
	 */
	private void applySessionUpdate() {
		if (TorvoVia.session.pendingSession == null)
			return;

		boolean hasNewMessage =
				TorvoVia.session.pendingSession.messageText != null
						&& !TorvoVia.session.pendingSession.messageText.trim().equals("")
						&& !TorvoVia.session.pendingSession.messageText.equals(
						TorvoVia.session.currentSession.messageText);
		TorvoVia.session.currentSession = TorvoVia.session.pendingSession;
		TorvoVia.session.pendingSession = null;

		boolean needsServiceRefresh = false;
		if (mainActivity.activeService != null) {
			// The active service is looked up again by id in the new session. If it has vanished
			// (null) or its description changed, the user is sent to the services tab.
			AppSettings replacementService =
					TorvoVia.session.currentSession.findService(
							mainActivity.activeService.id);
			if (replacementService != null
					&& !Objects.equals(replacementService.description, mainActivity.activeService.description)) {
				needsServiceRefresh = true;
			}
			mainActivity.activeService = replacementService;
			TorvoVia.setupHeaderMenu(mainActivity);

			if (needsServiceRefresh || mainActivity.activeService == null) {
				if (!mainActivity.isCurrentTab("services")) {
					mainActivity.switchTab("services");
				}
			}
		}

		// A new login message takes precedence. Auto-open runs only when no such dialog is shown.
		if (hasNewMessage && mainActivity.isCurrentTab("services")) {
			try {
				mainActivity.showDialog(R.id.login_dialog);
			} catch (Exception e) {
				Log.e("readr", "Failed to open login message dialog.", e);
			}
		} else {
			// Automatically open the default service, if any
			selectAutoOpenService();
		}
	}

	/**
	 * Returns false only when the session status is not OK; in that case the pending session is
	 * cleared and the activity finishes. An IOException is logged without a toast, while any other
	 * exception shows a generic toast.
	 */
	private boolean processSessionXml(String response) {
		String errorMessage = null;
		try {
			UserSession fullSession =
					new UserSession(
							response,
							TorvoVia.session.currentSession.appId,
							TorvoVia.session.currentSession.appSecret,
							this);

			// The loader's callback runs on the UI thread, where no download may run.
			new Thread(fullSession::downloadBrands).start();

			if (!TorvoVia.saveSession(this, fullSession)) {
				Log.e("readr", "Failed to save services XML.");
			}

			if (!fullSession.isStatusOk()) {
				TorvoVia.session.pendingSession = null;
				showToast(
						"Session Closed"
								+ (fullSession.messageText != null
								? ":\n\n" + fullSession.messageText
								: ""),
						true);
				// finish() returns before the UI-thread reload is queued, so a rejected session is
				// never applied.
				finish();
				return false;
			} else {
				// The new session is not applied here. It waits until loadServices runs
				// applySessionUpdate.
				TorvoVia.session.pendingSession = fullSession;
			}

			TorvoVia.trackEvent("Update Services - Refresh Clicked", null);

			// Reload the service list on the UI thread
			runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							loadServices();
						}
					});
		} catch (IOException e) {
			Log.e("readr", "IO Problem refreshing services", e);
		} catch (Exception e) {
			Log.e("readr", "Problem refreshing services", e);
			errorMessage = "A problem occured while refreshing your services.";
		}
		if (errorMessage != null && !"".equals(errorMessage.trim())) {
			showToast(errorMessage, true);
		}
		return true;
	}

	/**
	 * Recycles convertView and fills the icon, the name and an optional description, which is
	 * hidden when null. Enabled state, bold text and the badge are handled by updateRow.
	 */
	class ServiceAdapter<T> extends ArrayAdapter<T> {
		public ServiceAdapter(Context context, int textViewResourceId, List<T> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public Filter getFilter() {
			return super.getFilter();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.service_row, null);
			}

			AppSettings service = (AppSettings) getItem(position);
			if (service != null) {
				ImageView imageView = view.findViewById(R.id.primaryIcon);
				imageView.setImageResource(service.getIconRes());

				TextView primaryTextView = view.findViewById(R.id.primaryText);
				if (primaryTextView != null) {
					primaryTextView.setText(service.name);
				}

				TextView descriptionView = view.findViewById(R.id.secondaryText);
				if (descriptionView != null) {
					String description = service.getRenderedDescription();
					descriptionView.setVisibility(
							description == null ? View.GONE : View.VISIBLE);
					descriptionView.setText(description == null ? "" : description);
				}

				updateRow(view, service, primaryTextView);
			}
			return view;
		}
	}

	private void scheduleRefresh() {
		runOnUiThread(refreshIndicator);
	}

	/**
	 * A row is enabled only for an authorized service. The active service is shown in bold italic.
	 * The badge shows the cached row count capped at 99: 42 gives "42", 150 gives "99+", and zero
	 * or less hides it.
	 */
	private void updateRow(View view, AppSettings service, TextView primaryTextView) {
		if (view == null)
			return;

		boolean enabled = service != null && service.isAuthorized();
		view.setEnabled(enabled);
		primaryTextView.setEnabled(enabled);
		primaryTextView.setTypeface(
				null,
				service == null || !service.equals(mainActivity.activeService)
						? Typeface.NORMAL
						: Typeface.BOLD_ITALIC);

		long notifyCount = service != null ? service.getCachedRowCount() : 0;
		View notifyIcon = view.findViewById(R.id.helpLayout);
		notifyIcon.setVisibility(notifyCount <= 0 ? View.GONE : View.VISIBLE);
		if (notifyCount > 0) {
			((TextView) notifyIcon.findViewById(R.id.helpText))
					.setText(
							"" + Math.min(notifyCount, 99) + (notifyCount > 99 ? "+" : ""));
		}
	}

	private void selectAutoOpenService() {
		AppSettings service = pickDefaultService(true);
		if (service != null) {
			// At sign-in this tab is made while the tab host adds its first tab: the service opens
			// once the other tabs are there.
			new Handler(Looper.getMainLooper()).post(() -> onServiceSelected(service));
		}
	}

	/**
	 * Returns null when there is no tab host, a service is already active, or there is no session.
	 * A saved kiosk service wins. Otherwise a lone service is chosen whatever its flag, or else
	 * the first service flagged "always" or "once". A "once" service is skipped when it matches
	 * the saved flag. Any other service clears the saved flag (even when isAutoOpen is false) and
	 * is refused if flagged "never".
	 */
	static AppSettings pickDefaultService(boolean isAutoOpen) {
		// We can't auto-open services if we are not in a session
		if (MainActivities.currentInstance == null
				|| MainActivities.currentInstance.activeService != null
				|| TorvoVia.session.currentSession == null)
			return null;

		String kioskId = ScanHistory.getSavedKioskState();
		AppSettings service = TorvoVia.session.currentSession.findService(kioskId);

		// Reset if we are no longer in kiosk mode...
		if (service == null || service.kioskModeConfig == null) {
			ScanHistory.saveKioskState(false);
			service = null;
		}

		// If after resetting kiosk mode it's still null, evaluate "always" or "once"
		if (service == null) {
			// With exactly one service the auto-open flag is not checked here, but a "never" flag
			// still makes the checks below return null.
			if (TorvoVia.session.currentSession.services.size() == 1) {
				service = TorvoVia.session.currentSession.services.getFirst();
			} else {
				for (AppSettings scn : TorvoVia.session.currentSession.services) {
					if (!"always".equalsIgnoreCase(scn.autoOpenFlag)
							&& !"once".equalsIgnoreCase(scn.autoOpenFlag)) continue;

					service = scn;
					break;
				}
			}
		}

		if (service == null)
			return null;

		if ("once".equalsIgnoreCase(service.autoOpenFlag)) {
			// Skip if this is the same service previously opened
			if (matchesAutoOpenFlag(service)) {
				return null;
			}

			// Only a real auto-open records the id; hasDefaultService passes false so it can query
			// without using up the "once".
			if (isAutoOpen) {
				// Save so we never auto open this service again
				OptionsActivity.putStringPref("autoopenflag", service.id, false);
			}
		} else {
			// Clear the last auto open flag
			OptionsActivity.putStringPref("autoopenflag", null, false);

			if ("never".equalsIgnoreCase(service.autoOpenFlag)) {
				return null;
			}
		}

		return service;
	}

	/**
	 * True when the stored id equals the service id, ignoring case. When nothing is stored,
	 * equalsIgnoreCase(null) gives false.
	 */
	private static boolean matchesAutoOpenFlag(AppSettings service) {
		String prevServiceId = OptionsActivity.getStringPref("autoopenflag", null, false);
		return service.id.equalsIgnoreCase(prevServiceId);
	}

	/**
	 * Unauthorized services only show a toast with their note, or a default text followed by the
	 * service name. For the rest, the selection is recorded in selectedService. Services that are
	 * neither web views nor blank-described open the description dialog; all others go straight to
	 * selectService.
	 */
	private void onServiceSelected(AppSettings service) {
		try {
			if (service == null || service.isAuthorized()) {
				Runnable onFinished =
						new Runnable() {
							@Override
							public void run() {
								boolean isFullService =
										service != null && service.isWebView();
								selectedService = service;
								boolean showDescription =
										!isFullService
										&& service.description != null
										&& !"".equals(
										service.description.trim());
								if (showDescription) {
									try {
										mainActivity.showDialog(
												R.string.global_service_title);
										return;
									} catch (Exception e) {
										Log.e("readr", "Failed to open service description dialog.", e);
									}
								}

								selectService(service);
							}
						};

				// The selection runs only while a MainActivities instance exists.
				if (MainActivities.currentInstance != null) {
					onFinished.run();
				}
			} else {
				String reason =
						service.authorizedNote == null
								? getString(R.string.services_unauthorized_for_service)
								+ " "
								+ service.name
								: service.authorizedNote;
				Toast
						.makeText(
								getApplicationContext(),
								reason,
								Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception e) {
			Log.e("readr", "Failed to complete service selection!", e);
		}
	}

	/**
	 * Locks navigation, marks the service active and reconnects CRSync to it. The list is then
	 * refreshed so that the bold row follows the new active service.
	 */
	private void selectService(AppSettings service) {
		mainActivity.setNavRestricted(true);
		mainActivity.setSettingsVisible(true);
		mainActivity.setActiveService(service);

		CRSync.connect(mainActivity, TorvoVia.session.currentSession, service.id);
		adapter.notifyDataSetChanged();

		if (service.isWebView()) {
			openServiceWebView(service);
		} else {
			// Set the current tab to the scan screen
			mainActivity.switchTab("scan");
		}
	}

	private void openServiceWebView(AppSettings service) {
		startActivity(XCallbackWebViewActivity.createWebifyIntent(this, service.description, service, null));
	}

	private static void dismissDialog(Dialog dialog, DialogInterface di) {
		dialog.dismiss();
	}

	private boolean hasTitleViews(Dialog dialog) {
		View titleMenu = dialog.findViewById(R.id.appTitleMenu);
		View titleBack = dialog.findViewById(R.id.appTitleBack);
		return titleMenu != null && titleBack != null;
	}

	@Override
	public boolean onSearchRequested() {
		return MainActivities.currentInstance.onSearchRequested();
	}

	/**
	 * Shows "?" when no login time is stored for the session's app id.
	 */
	private String getLastUpdateText() {
		String refresh =
				TorvoVia.getLoginTime(this, TorvoVia.session.currentSession.appId);
		return refresh == null ? "?" : MainActivities.formatDisplayTime(refresh);
	}

	/**
	 * Marks any running loader done so that its late response is ignored. A new loader is started
	 * only when request params exist; otherwise the tab host restarts.
	 */
	public void onUpdateServices(View view) {
		if (pendingLoader != null) {
			pendingLoader.markDone();
		}

		if (TorvoVia.session.requestParams == null) {
			// Without request params the services can't be refreshed
			mainActivity.restartActivity();
		} else {
			pendingLoader = new ServicesLoader();
		}

		scheduleRefresh();
	}

	/**
	 * Posts to the UI thread because it is also called from loader callbacks.
	 */
	private void showToast(final String text, final boolean isLong) {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								ServicesActivity.this, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * The title menu is hidden even when service is null. Any failure is logged rather than
	 * thrown, so a dialog with missing views still opens.
	 */
	public static void populateDescriptionDialog(Dialog dialog, AppSettings service) {
		try {
			View titleProgress = dialog.findViewById(R.id.appTitleMenu);
			titleProgress.setVisibility(View.GONE);

			if (service == null)
				return;

			TextView titleText = dialog.findViewById(R.id.appTitleTextOnly);
			titleText.setText(service.name);
			String description = service.description;

			CustomWebView descriptionView =
					dialog.findViewById(R.id.service_description);
			if (descriptionView != null) {
				descriptionView.loadServiceUrl(description, service);
			}
		} catch (Exception e) {
			Log.e("readr", "Trouble preparing a service description dialog.", e);
		}
	}

	/**
	 * isService picks the layout and margins: half spacers on all sides for a service, and double
	 * spacers with no bottom margin otherwise. An actionResource of 0 hides the action row.
	 */
	public static Dialog createServiceDialog(
			Context context,
			final OnClickListener actionListener,
			int actionResource,
			int iconResId,
			boolean isService) {
		Dialog dialog =
				TorvoVia.createTitleDialog(
						context,
						isService
								? R.layout.new_dialog_service_view
								: R.layout.dialog_service_view,
						"",
						R.drawable.back,
						iconResId,
						0);

		final OnClickListener buttonListener =
				button -> handleDialogButton(actionListener, dialog, button);

		View view = dialog.findViewById(R.id.service_description);
		if (view instanceof CustomWebView) {
			((CustomWebView) view).setParentDialog(dialog);
		}

		if (view.getLayoutParams() instanceof MarginLayoutParams) {
			MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
			Resources resources = context.getResources();
			if (isService) {
				int size =
						resources.getDimensionPixelSize(R.dimen.contentSpacerHalf);
				layoutParams.setMargins(size, size, size, size);
			} else {
				int size = resources.getDimensionPixelSize(R.dimen.contentSpacer2x);
				layoutParams.setMargins(size, size, size, 0);
			}

			view.requestLayout();
		}
		dialog
				.findViewById(R.id.serviceActionRow)
				.setVisibility(actionResource == 0 ? View.GONE : View.VISIBLE);
		TextView actionButton = dialog.findViewById(R.id.serviceActionButton);
		if (actionButton != null) {
			actionButton.setOnClickListener(buttonListener);
			actionButton.setText(actionResource);
		}
		return dialog;
	}

	/**
	 * The action runs only for the action button, but the dialog is cancelled in every case.
	 */
	private static void handleDialogButton(
			OnClickListener actionListener, Dialog dialog, View button) {
		if (button.getId() == R.id.serviceActionButton && actionListener != null) {
			actionListener.onClick(button);
		}

		dialog.cancel();
	}

	/**
	 * Returns whether a service would be opened automatically.
	 */
	static boolean hasDefaultService() {
		return pickDefaultService(false) != null;
	}

	/**
	 * Pull-to-refresh stays enabled only while the list sits at its top, or while a refresh is
	 * already showing. Example: with the first item's top at -12 the layout is disabled; at 0 it
	 * is enabled.
	 */
	private void attachScrollListener() {
		final ListView list = getListView();
		list.setOnScrollListener(
				new OnScrollListener() {
					@Override
					public void onScroll(
							AbsListView view,
							int firstVisibleItem,
							int visibleItemCount,
							int totalItemCount) {
						int offsetY =
								list != null
										&& list.getChildCount() != 0
										? list.getChildAt(0).getTop()
										: 0;

						boolean enabled =
								firstVisibleItem == 0
										&& offsetY >= 0
										|| refreshLayout.isRefreshing();
						refreshLayout.setEnabled(enabled);
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {}
				});
	}
}
