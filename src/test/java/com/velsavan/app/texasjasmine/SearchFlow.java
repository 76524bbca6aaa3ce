package com.velsavan.app.texasjasmine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Steps of the search, history and offline-database tests: what a user sees and does on those screens. */
final class SearchFlow {
    private SearchFlow() {
    }

    /**
     * The system runs the start command of the auto-sync service that the app started and bound (the host
     * binds it, see host/BoundServices): its loop uploads saved scans and syncs the offline database.
     */
    static CRSync startSync(MainActivities main) throws InterruptedException {
        AppFlow.waitFor(() -> main.syncTask != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        main.syncTask.onStartCommand(started, 0, 1);
        return main.syncTask;
    }

    /** The system destroys the started service (its loop ends). */
    static void stopSync(CRSync sync) {
        if (sync != null) {
            sync.onDestroy();
        }
    }

    /** Waits until the offline database of the active service is open with the given version. */
    static void waitForDatabase(MainActivities main, String version) throws InterruptedException {
        if (!await(() -> main.serviceDatabase != null && version.equals(main.activeService.getCachedMod()), 600)) {
            throw new AssertionError("the database did not reach version " + version + " (it has " + main.activeService.getCachedMod() + ")");
        }
    }

    /** The line above the results, e.g. "(1-50) Values: 120". */
    static String info(SearchActivity screen) {
        return ((TextView) screen.findViewById(R.id.searchLabelInfo)).getText().toString();
    }

    /**
     * Waits as time passes on the device (the main looper's clock moves on too, for the app's delayed steps)
     * until the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        if (!await(condition, 400)) {
            throw new AssertionError("timed out");
        }
    }

    /** As {@link #await(BooleanSupplier)}, for at most the given number of 50 ms steps; false when it timed out. */
    static boolean await(BooleanSupplier condition, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }

    /** Waits until the line above the results shows the text and the list has loaded. */
    static void shows(SearchActivity screen, String text) throws InterruptedException {
        try {
            await(() -> text.equals(info(screen)) && !screen.refreshLayout.isRefreshing());
        } catch (AssertionError timedOut) {
            throw new AssertionError("expected \"" + text + "\" but the screen shows \"" + info(screen) + "\"");
        }
    }

    /** The system's search box delivers a query to the search screen (singleTop), as ACTION_SEARCH. */
    static void search(SearchActivity screen, String query) {
        deliver(screen, new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, query));
    }

    /** The system delivers an intent to the open screen (singleTop, or NFC foreground dispatch): onNewIntent. */
    static void deliver(android.app.Activity screen, Intent intent) {
        ReflectionHelpers.callInstanceMethod(screen, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        ShadowLooper.idleMainLooper();
    }

    /** The values of the listed results, as their rows show them. */
    static List<String> values(SearchActivity screen) {
        return column(screen, R.id._id);
    }

    /** The responses of the listed results, as their rows show them (plain text, or the row's web view). */
    static List<String> responses(SearchActivity screen) {
        ListView list = screen.getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            CustomWebView web = row.findViewById(R.id.messageCWV);
            TextView plain = web != null && web.getVisibility() == View.VISIBLE ? web.plainText : (TextView) row.findViewById(R.id.message);
            texts.add(plain.getText().toString());
        }
        return texts;
    }

    /** The texts of one view of every listed row. */
    static List<String> column(SearchActivity screen, int viewId) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            texts.add(((TextView) row.findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** Taps the row that shows the value. */
    static void tap(SearchActivity screen, String value) {
        int row = values(screen).indexOf(value);
        if (row < 0) {
            throw new AssertionError("no row " + value + " in " + values(screen));
        }
        shadowOf(screen.getListView()).performItemClick(row);
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the row that shows the value. */
    static void longPress(SearchActivity screen, String value) {
        ListView list = screen.getListView();
        int row = values(screen).indexOf(value);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        ShadowLooper.idleMainLooper();
    }

    /** Pulls the list down to refresh it. */
    static void pullToRefresh(SearchActivity screen) {
        SwipeRefreshLayout layout = screen.findViewById(R.id.searchPullRefresh);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        layout.setRefreshing(true);
        listener.onRefresh();
    }

    /** Opens the title bar's menu (a popup list of its items). */
    static ListView openMenu(android.app.Activity titleOwner) {
        titleOwner.getWindow().findViewById(R.id.appTitleMenu).performClick();
        ShadowLooper.idleMainLooper();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("the title bar shows no menu");
        }
        return findList(popup.getContentView());
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Opens the title bar's menu and picks the item with the title. */
    static void pickMenu(android.app.Activity titleOwner, String title) {
        ListView menu = openMenu(titleOwner);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (title.contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                shadowOf(menu).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The titles of the checked items of the title bar's menu. */
    static List<String> checkedMenu(android.app.Activity titleOwner) {
        ListView menu = openMenu(titleOwner);
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
            if (item.isChecked()) {
                checked.add(item.getTitle().toString());
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        return checked;
    }
}
