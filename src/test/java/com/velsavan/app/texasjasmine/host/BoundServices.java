package com.velsavan.app.texasjasmine.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host configuration: Robolectric records a bindService call and hands the connection a null binder. Here,
 * binding one of the app's own services creates it once per application, as the system would, and hands the
 * connection the binder of its onBind. A start command (a started service's work loop) is not run by the
 * host. Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class BoundServices extends ShadowContextImpl {
    private static Application owner;
    private static final Map<String, IBinder> BINDERS = new HashMap<>();

    @Implementation
    @Override
    @SuppressWarnings("unchecked")
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = intent.getComponent();
        if (name != null && name.getPackageName().equals(app.getPackageName())) {
            if (owner != app) {
                owner = app;
                BINDERS.clear();
            }
            IBinder binder = BINDERS.get(name.getClassName());
            if (binder == null) {
                try {
                    Class<Service> type = (Class<Service>) Class.forName(name.getClassName());
                    binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                BINDERS.put(name.getClassName(), binder);
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
        }
        return super.bindService(intent, connection, flags);
    }
}
