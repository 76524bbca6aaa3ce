/*
 * Gathers Robolectric shadows that let TabActivity, TabHost and LocalActivityManager run the
 * framework's tab code in tests. RealActivityGroup extends PreparedDialogs, so tab hosts keep the
 * prepare-before-show dialog behaviour. HostedActivities keeps one ActivityController per tab id
 * and tracks the current tab and whether the parent is resumed. It resumes or pauses a child only
 * when that child's recorded state changes, so no child gets two resumes or two pauses in a row.
 */
package com.velsavan.app.texasjasmine.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host configuration: Robolectric's own shadows of TabHost, TabSpec, ActivityGroup and TabActivity keep tabs
 * in a list and start no tab activity, and its ActivityThread cannot launch the activities of a
 * LocalActivityManager. The empty shadows below let the framework's real tab code run, and the
 * LocalActivityManager runs each tab's activity through Robolectric's ActivityController, embedded in its
 * parent as on a device. Registered in robolectric.properties.
 */
public final class RealTabs {
    private RealTabs() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends PreparedDialogs {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class HostedActivities {
        /**
         * The activity passed to the LocalActivityManager constructor; every child is given it as
         * parent.
         */
        private Activity parent;
        /**
         * Child controllers by tab id, kept in start order so teardown walks them in that order.
         */
        private final Map<String, ActivityController<Activity>> children = new LinkedHashMap<>();
        private final Map<String, Boolean> childResumed = new LinkedHashMap<>();
        private String current;
        /**
         * Whether the parent has dispatched resume; a tab started while this is false is only
         * created and started, and waits for dispatchResume.
         */
        private boolean resumed;

        @Implementation
        protected void __constructor__(Activity parent, boolean singleMode) {
            this.parent = parent;
        }

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // Switching tabs pauses the one being left; starting the current id again pauses
            // nothing.
            if (current != null && !current.equals(id)) {
                pause(current);
            }
            ActivityController<Activity> child = children.get(id);
            // A child is built once per id; later calls with that id reuse it and ignore the new
            // intent.
            if (child == null) {
                // The intent must name an explicit component, since the class is loaded from that
                // name.
                Activity activity = (Activity) ReflectionHelpers.callConstructor(Class.forName(intent.getComponent().getClassName()));
                child = ActivityController.of(activity, intent);
                shadowOf(activity).setParent(parent);
                children.put(id, child);
                childResumed.put(id, false);
                // postCreate(null) runs with no saved state, matching saveInstanceState, which
                // saves nothing.
                child.create().start().postCreate(null);
                // Also writes the framework's own mParent field, so Activity code that reads it
                // directly sees the parent.
                ReflectionHelpers.setField(Activity.class, activity, "mParent", parent);
            }
            current = id;
            if (resumed) {
                resume(id);
            }
            // The child's window is what the real TabHost code embeds as the tab's content.
            return child.get().getWindow();
        }

        private void resume(String id) {
            if (!childResumed.get(id)) {
                childResumed.put(id, true);
                children.get(id).resume();
            }
        }

        private void pause(String id) {
            if (childResumed.get(id)) {
                childResumed.put(id, false);
                children.get(id).pause();
            }
        }

        @Implementation
        protected Activity getActivity(String id) {
            ActivityController<Activity> child = children.get(id);
            return child == null ? null : child.get();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return current == null ? null : children.get(current).get();
        }

        @Implementation
        protected String getCurrentId() {
            return current;
        }

        @Implementation
        protected void dispatchCreate(Bundle state) {
        }

        @Implementation
        protected Bundle saveInstanceState() {
            // No tab state is saved, so a recreated parent starts its tabs afresh.
            return null;
        }

        @Implementation
        protected void dispatchResume() {
            resumed = true;
            if (current != null) {
                resume(current);
            }
        }

        @Implementation
        protected void dispatchPause(boolean finishing) {
            // Cleared first, so a tab started while the parent is paused is not resumed.
            resumed = false;
            if (current != null) {
                pause(current);
            }
        }

        @Implementation
        protected void dispatchStop() {
        }

        @Implementation
        protected void dispatchDestroy(boolean finishing) {
            // Each child is paused if it was resumed, then stopped and destroyed, in start order.
            for (String id : children.keySet()) {
                pause(id);
                children.get(id).stop().destroy();
            }
            children.clear();
            current = null;
        }

        @Implementation
        protected void removeAllActivities() {
            // Same teardown as when the parent is destroyed.
            dispatchDestroy(true);
        }

        @Implementation
        protected Window destroyActivity(String id, boolean finish) {
            // An unknown id returns null and changes nothing.
            ActivityController<Activity> child = children.remove(id);
            if (child == null) {
                return null;
            }
            // Drops the id's resumed flag as well, pausing the child first only if it was resumed.
            if (childResumed.remove(id)) {
                child.pause();
            }
            // Destroying the current tab leaves no current tab until the next startActivity.
            if (id.equals(current)) {
                current = null;
            }
            return child.stop().destroy().get().getWindow();
        }
    }
}
