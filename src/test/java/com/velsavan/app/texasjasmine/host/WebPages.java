package com.velsavan.app.texasjasmine.host;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, which runs no JavaScript, remembering each web view to which the app gives a
 * script interface; a test then calls that interface as the page's script would (the page's part is
 * written out in the test).
 */
@Implements(WebView.class)
public class WebPages extends ShadowWebView {
    public static final List<WebView> withInterface = new CopyOnWriteArrayList<>();

    @RealObject
    private WebView page;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        withInterface.add(page);
    }

    /** Calls a method of the page's interface object as the WebView's bridge does: by name, on its @JavascriptInterface methods. */
    public static Object call(WebView page, String interfaceName, String method, Object... args) throws Exception {
        Object bridge = ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(page)).getJavascriptInterface(interfaceName);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length && m.isAnnotationPresent(JavascriptInterface.class)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(interfaceName + "." + method);
    }
}
