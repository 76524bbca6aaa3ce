/*
 * Shows a service's content either as plain text or in an embedded WebView, choosing between them
 * from markers in one content string. ContentParts splits that string into a `<curl>` URL, an
 * `<html>` block and leftover plain text. loadContent stores the parts, switches the view mode and
 * posts loadContentRunnable, which loads the page later on the UI thread. The static helpers fill
 * scan and session variables into a template first, and the two dialog factories wire a view into
 * a titled dialog: parent dialog set before the load, setupDialog after it. CustomWebViewClient
 * then drives the shared state (loading, clearHistoryPending, httpAuthUserInfo, the web view's
 * height) and sends every link through handleUrl.
 */
package com.velsavan.app.texasjasmine;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;

/**
 * Several methods (setOnClickListener, setEnabled, setupTouchInterception, applyAttributes) each
 * install the web view's single OnTouchListener, so whichever of them runs last decides how
 * touches on the page behave.
 */
public class CustomWebView extends FrameLayout {

    View groupView;
    View controls;
    View groupBody;
    View navControls;
    View titleLayout;
    TextView titleText;
    TextView plainText;
    Context context;
    WebView webView;
    ImageView progressImage;
    ImageView backButton;
    ImageView forwardButton;
    ImageView stopReloadButton;
    AnimationDrawable progressAnimation;
    /**
     * While true, each page start collapses the web view to 40 dp and each finish sets
     * wrap_content; the webViewMatchParent and web_height attributes and setupDialog turn it off.
     */
    private boolean autoHeight = true;
    /**
     * Written by setLoadingMode on page start and finish; the reload button, the menu title and
     * the TouchDelayRunnable loop on its background thread all read it.
     */
    boolean loading = false;
    /**
     * Parts of the most recent loadContent; loadContentRunnable loads from it and the error page
     * puts its plain text above the message.
     */
    ContentParts content;
    /**
     * Raw content last passed to loadContent; during construction applyAttributes fills it from
     * android:text and init then loads it.
     */
    CharSequence text = null;
    String webError = null;
    /**
     * Created only for inline navigation controls without a header; null otherwise, which makes
     * showLoadingIndicator do nothing.
     */
    TouchDelayRunnable touchDelayRunnable = null;
    OnTouchListener touchListener = null;
    /**
     * When non-null, loadContentRunnable sends these bytes as a POST body to the content URL
     * instead of a plain GET.
     */
    byte[] postData = null;
    private String baseDir = null;
    /**
     * When false, setupDialog's menu drops its open-in-browser item.
     */
    boolean showOpenInBrowser = true;
    /**
     * Set by the dialog factories; fullscreen then acts on this dialog's window, and the close
     * link dismisses it instead of finishing the activity.
     */
    private Dialog parentDialog = null;
    private FileChooserActivity.FileType chooseType;
    /**
     * Raised before each content load and consumed by the next onPageFinished, so the loaded
     * content becomes the first history entry and Back cannot return to what was shown before it.
     */
    private boolean clearHistoryPending;
    /**
     * Replaces the current page with an empty document when run.
     */
    Runnable clearPageRunnable = new Runnable() {
        @Override
        public void run() {
            webView.loadUrl("about:blank");
        }
    };
    /**
     * A URL is preferred over inline HTML when content has both; inline HTML is loaded against
     * getBaseDirUrl so its relative links resolve inside the asset directory.
     */
    Runnable loadContentRunnable = new Runnable() {
        @TargetApi(16)
        @Override
        public void run() {
            // Set before the load starts so that the onPageFinished of this very load clears the
            // history.
            clearHistoryPending = true;
            if(content.hasUrl())
                if(postData == null)
                    webView.loadUrl(content.url);
                else
                    webView.postUrl(content.url, postData);
            else if(content.hasHtml()) {
                // The default encoding is set as well as the loadDataWithBaseURL encoding so that
                // text without its own charset declaration is also read as UTF-8.
                webView.getSettings().setDefaultTextEncodingName("utf-8");
                webView.loadDataWithBaseURL(getBaseDirUrl(), content.html, "text/html", "utf-8", null);
            }
        }
    };
    /**
     * User-info (user:password) taken from the URL of the page being started;
     * onReceivedHttpAuthRequest answers with it, and clearHttpAuth drops it once the page
     * finishes.
     */
    String httpAuthUserInfo = null;

    public CustomWebView(Context context) {
        super(context);
        init(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Fills only the scan value into the template; status and response tokens are left in place.
     */
    public static String buildUrl(AppSettings settings, String value, String text) {
        return substituteScanVars(settings, value, null, null, text);
    }

    /**
     * The template is the last argument; when it or settings is null it comes back untouched, even
     * if a value was given. For example, value "123" turns "q=__SCAN_VALUE__" into "q=123", after
     * which the session variables are expanded.
     */
    public static String substituteScanVars(AppSettings settings, String value, String status, String response, String text) {
        if (text != null && settings != null) {
            if (value != null)
                text = text.replace("$(SCAN_VALUE)", value);
            if (value != null)
                text = text.replace("__SCAN_VALUE__", value);
            if (status != null)
                text = text.replace("__SCAN_STATUS__", status);
            if (response != null)
                text = text.replace("__SCAN_RESPONSE__", response);
            // Runs after the scan substitutions, so any variable tokens that arrive inside the
            // substituted values are expanded as well.
            text = expandVariables(settings, text);
        }
        return text;
    }

    /**
     * Accepts any string with a colon after at least one character: "a:b" and "tel:1" pass, ":b",
     * "abc" and null do not.
     */
    private static boolean hasScheme(String url) {
        if (url != null) {
            int colonIdx = url.indexOf(':');
            if (colonIdx > 0 && colonIdx < url.length()) {
                return true;
            }
        }

        return false;
    }

    /**
     * String.replace throws NullPointerException when a replacement is null. The catch then ends
     * the expansion at that point, so the tokens already replaced stay replaced and all later ones
     * stay literal. For example, a null device id leaves __DEVICE_ID__ and every token after it
     * unexpanded. The $(USER_NAME) and __USERNAME__ tokens both take settings.getAppId().
     */
    public static String expandVariables(AppSettings settings, String text) {
        if (text != null && settings != null) {
            try {
                text = text.replace("$(USER_ID)", settings.getUserId());
                text = text.replace("$(USER_NAME)", settings.getAppId());
                text = text.replace("$(SERVICE_ID)", settings.id);
                text = text.replace("__DEVICE_ID__", settings.getDeviceId());
                text = text.replace("__USER_ID__", settings.getUserId());
                text = text.replace("__USERNAME__", settings.getAppId());
                text = text.replace("__SERVICE_ID__", settings.id);
                text = text.replace("__SERVICE_NAME__", settings.name);
                text = text.replace("__APP_ID__", TorvoVia.session.requestParams.get("app_id"));
                text = text.replace("__APP_VERSION__", TorvoVia.getAppVersion(settings.userSession.context));
                text = text.replace("__DEVICE_OS__", TorvoVia.session.requestParams.get("os"));
                text = text.replace("__DEVICE_MODEL__", TorvoVia.session.requestParams.get("make"));
                text = text.replace("__CR_SESSION_TOKEN__", settings.getToken());
            } catch (NullPointerException e) {
                Log.e("readr", "Trouble with context variables", e);
            }
        }

        return text;
    }

    /**
     * True for a URL that the x-callback web-view action marks for the in-app viewer
     * (cr_open_in_app=true or 1, see CallbackHandler).
     */
    static boolean isXCallbackUrl(String url) {
        String flag = null;
        try {
            flag = Uri.parse(url).getQueryParameter("cr_open_in_app");
        } catch (Exception e) {
            // null or not a hierarchical URL
        }
        // Only "true" (in any case) or exactly "1" counts; a missing parameter yields null and so
        // false.
        return "true".equalsIgnoreCase(flag) || "1".equals(flag);
    }

    /**
     * Content for XCallbackWebViewActivity: a bare URL becomes {@code <curl>} content, markup and
     * plain text stay; the service's variables are expanded.
     */
    static String webify(AppSettings settings, String data) {
        // Markup is checked first so that tagged content is never wrapped. Otherwise the trimmed
        // text must be a scheme (a letter, then letters, digits, '+', '.' or '-'), a colon and no
        // whitespace. For example, " tel:123 " becomes "<curl>tel:123</curl>", while "call
        // tel:123" stays plain text.
        if (data != null && !isMarkup(data) && data.trim().matches("[A-Za-z][A-Za-z0-9+.-]*:\\S+")) {
            data = "<curl>" + data.trim() + "</curl>";
        }
        return expandVariables(settings, data);
    }

    /**
     * As webify, for data of the given MIME type: text/html is wrapped as markup, other text stays
     * plain, anything else is loaded from its URL.
     */
    static String webifyAs(AppSettings settings, String mime, String data) {
        // mime must be non-null; the prefix test also matches parameters, so "text/html;
        // charset=utf-8" is wrapped as HTML.
        if (mime.startsWith("text/html")) {
            data = "<html>" + data + "</html>";
        } else if (!mime.startsWith("text/")) {
            // Any non-text type is taken to be a location and wrapped so ContentParts loads it as
            // a URL.
            data = "<curl>" + data + "</curl>";
        }
        return expandVariables(settings, data);
    }

    /**
     * Lowercases first, so tags match in any case, then compares the positions of the opening and
     * closing tags. For example, "<HTML>x</HTML>" gives 0 < 7 and is markup; with neither tag
     * present both positions are -1 and it is not.
     */
    public static boolean isMarkup(String value) {
        if (value == null)
            value = "";
        else
            value = value.toLowerCase();
        return value.indexOf("<html>") < value.indexOf("</html>") ||
                value.indexOf("<curl>") < value.indexOf("</curl>");
    }

    /**
     * Requires both lowercase tags in order; since extractBetween lowercases only the source,
     * "<HTML>..</HTML>" also counts.
     */
    private static boolean isHtml(String text) {
        return text != null && extractBetween(text, "<html>", "</html>", true) != null;
    }

    /**
     * Does nothing until setupDialog has supplied titleLayout, so it only acts in dialog mode. It
     * hides or shows the title bar, forces full heights, then sets the system UI flags on the
     * dialog's window, or on the activity's window when there is no dialog.
     */
    void setFullscreen(boolean on) {
        if (titleLayout != null) {
            titleLayout.setVisibility(on ? View.GONE : View.VISIBLE);
            matchParentLayouts();
            final Window window;
            if (parentDialog != null)
                window = parentDialog.getWindow();
            else
                window = getActivity().getWindow();
            if (window != null) {
                // Fullscreen hides the status bar; turning it off sets LAYOUT_STABLE, which also
                // clears the fullscreen flag set before.
                final int sys = on ? View.SYSTEM_UI_FLAG_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                window.getDecorView().setSystemUiVisibility(sys);
            }
        }
    }

    /**
     * Runs after each page finishes. The script reads the content of the page's
     * torvovia-fullscreen meta tag and always reports a result through the CRHOOK bridge
     * registered in init. When the tag is missing, querySelector returns null, reading .content
     * throws, the error is logged and the finally block reports false.
     */
    public void injectFullscreenScript(WebView view, String url) {
        setLoadedTitle(view.getTitle());
        view.loadUrl("javascript:" +
                "( function () {\n"
                + "var enabled = false;\n"
                + "try { enabled = document.querySelector('meta[name=\"torvovia-fullscreen\"]').content; }\n"
                + "catch(err) { console.log(err); }\n"
                + "finally { window.CRHOOK.onMetaFullScreen(enabled); }\n"
                + "} ) ()");
    }

    /**
     * Sets all four layout levels to MATCH_PARENT, so that a dialog-hosted view fills its
     * container instead of wrapping its content.
     */
    private void matchParentLayouts() {
        findViewById(R.id.cwvRootLayout).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(R.id.cwvGroup).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(R.id.cwvGroupBody).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        findViewById(R.id.cwvWebPage).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    // Tags are matched case-insensitively; the returned part keeps the source's case
    static String extractBetween(String source, String startTag, String endTag, boolean tagsIncluded) {
        if (source == null) {
            return null;
        } else {
            String lower = source.toLowerCase();
            int start = lower.indexOf(startTag);
            if (start == -1) return null;
            start += tagsIncluded ? 0 : startTag.length();
            // The end tag is searched from the start position, so a closing tag that appears
            // before the opening one is skipped.
            int end = lower.indexOf(endTag, start);
            if (end != -1) {
                return source.substring(start, end += tagsIncluded ? endTag.length() : 0);
            } else {
                return null;
            }
        }
    }

    static String getBaseDirUrlForWww() {
        return "file:///android_asset/www/";
    }

    /**
     * Resets baseDir to null, so every service load resolves relative content against the asset
     * www directory.
     */
    private void setBaseFileUrlPath(AppSettings settings) {
        this.baseDir = null;
    }

    /**
     * Called on page start. A URL with user-info "user:pw" stores "user:pw", a URL without it
     * stores null, a malformed URL keeps the previous value because the exception is dropped, and
     * a null URL clears it.
     */
    private void updateHttpAuth(WebView view, String url) {
        if (url != null) {
            try {
                URL tempUrl = new URL(url);
                this.httpAuthUserInfo = tempUrl.getUserInfo();
            } catch (Exception e) {
            }
        } else {
            this.httpAuthUserInfo = null;
        }

    }

    /**
     * Does nothing until setupDialog supplies a title view.
     */
    private void setLoadedTitle(String title) {
        if (this.titleText != null) {
            this.titleText.setText(title);
        }

    }

    /**
     * One listener serves all three buttons by comparing the clicked view's id with the ids of the
     * current button fields; bindNavButtons then attaches it to those fields.
     */
    private void setupNavButtons(ImageView backButton, ImageView forwardButton, ImageView stopReload) {
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == CustomWebView.this.backButton.getId()) {
                    onBackClick(v);
                } else if (v.getId() == CustomWebView.this.forwardButton.getId()) {
                    onForwardClick(v);
                } else if (v.getId() == CustomWebView.this.stopReloadButton.getId()) {
                    onReloadClick(v);
                }

            }
        };
        this.bindNavButtons(this.backButton, this.forwardButton, this.stopReloadButton, listener);
    }

    private void bindNavButtons(ImageView backButton, ImageView forwardButton, ImageView stopReload, OnClickListener listener) {
        this.backButton = backButton;
        this.backButton.setOnClickListener(listener);
        this.forwardButton = forwardButton;
        this.forwardButton.setOnClickListener(listener);
        this.stopReloadButton = stopReload;
        this.stopReloadButton.setOnClickListener(listener);
    }

    /**
     * Turning loading on also calls showLoadingIndicator, so the inline controls appear for the
     * whole load; the stop/reload icon follows the same flag that onReloadClick reads.
     */
    private void setLoadingMode(boolean on) {
        this.loading = on;
        this.progressImage.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) {
            this.showLoadingIndicator();
            this.progressAnimation.start();
        } else {
            this.progressAnimation.stop();
        }

        if (this.stopReloadButton != null) {
            this.stopReloadButton.setImageResource(on ? R.drawable.web_stop : R.drawable.web_reload);
        }

    }

    /**
     * Null becomes empty content, which yields plain mode with empty text. The load is posted to
     * the web view rather than run directly, so it happens later on the UI thread. For example,
     * "Hello" has no URL or HTML, so it is shown as text and false is returned;
     * "<html><b>Hi</b></html>" has HTML and empty plain text, so web mode is chosen and true is
     * returned.
     */
    private boolean loadContent(String content) {
        if (content == null) {
            content = "";
        }

        this.text = content;
        this.content = new CustomWebView.ContentParts(content.toString());
        this.content.url = this.resolveUrl(this.content.url);
        boolean hasContent = this.content.hasUrl() || this.content.hasHtml();
        if (hasContent) {
            this.webView.post(this.loadContentRunnable);
        }

        // The plain text is set even in web mode, where it stays hidden.
        this.plainText.setText(this.content.plain);
        this.setContentMode(hasContent);
        return hasContent;
    }

    /**
     * Shows exactly one of the two: the text view or the web group.
     */
    private void setContentMode(boolean webMode) {
        this.plainText.setVisibility(webMode ? GONE : VISIBLE);
        this.groupView.setVisibility(webMode ? VISIBLE : GONE);
    }

    /**
     * If the background loop is already running, this only restarts its three-second idle timer;
     * otherwise it starts a new thread, which shows the controls.
     */
    private void showLoadingIndicator() {
        if (this.touchDelayRunnable != null) {
            if (this.touchDelayRunnable.running) {
                this.touchDelayRunnable.touch();
            } else {
                (new Thread(this.touchDelayRunnable)).start();
            }
        }

    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; a plain application context gives
     * null.
     */
    private Activity getActivity() {
        for (Context context = this.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }

        return null;
    }

    private String getBaseDirUrl() {
        return this.baseDir == null ? getBaseDirUrlForWww() : this.baseDir;
    }

    private String resolveUrl(String curl) {
        if (curl != null && !curl.startsWith("file:///android_asset/") && !curl.startsWith("file:///android_res")) {
            if (curl.startsWith("www://")) {
                curl = curl.substring(6);
                curl = getBaseDirUrlForWww() + curl;
            } else if (curl.startsWith("file://")) {
                curl = curl.substring(7);
                curl = getBaseDirUrl() + curl;
            }
        }

        return curl;
    }

    /**
     * Runs after each page finishes. When the page's URL carried credentials, it wipes all HTTP
     * auth usernames and passwords stored in the WebView database, not only those of this host.
     */
    private void clearHttpAuth(WebView view) {
        if (this.httpAuthUserInfo != null) {
            WebViewDatabase.getInstance(view.getContext()).clearHttpAuthUsernamePassword();
            this.httpAuthUserInfo = null;
        }

    }

    /**
     * The dialog layout must contain a CustomWebView with id service_description. curl becomes the
     * POST body, not the address; the page itself is servUrl, wrapped by appendCurl as "
     * <curl>servUrl</curl>". When the browser may be opened, the inline buttons are hidden and
     * navigation moves to the dialog's menu.
     */
    public static Dialog createServiceDialog(Context context, String title, String servUrl, String curl, boolean canOpenBrowser, AppSettings settings) {
        TorvoVia.DoubleBackDialog dialog = TorvoVia.createTitleDialog(context, R.layout.dialog_service_view, title, R.drawable.back, R.drawable.back_scanner, 0);
        dialog.exitArmed = true;
        CustomWebView cwv = (CustomWebView) dialog.findViewById(R.id.service_description);
        cwv.setParentDialog(dialog);
        cwv.showOpenInBrowser = canOpenBrowser;
        if (curl != null) cwv.setPostData(curl);
        if (canOpenBrowser) cwv.setInlineControlsEnabled(false);
        cwv.loadServiceUrl(appendCurl(servUrl, null), settings);
        cwv.setupDialog(dialog);
        return dialog;
    }

    /**
     * Puts one backslash before each of the four $(...) tokens. The source literal is three
     * backslashes, which a regex replacement reads as a literal backslash followed by an escaped
     * dollar, so "id=$(USER_ID)" becomes "id=\$(USER_ID)". Pattern.quote makes the token match
     * literally, and any other '$' is left alone.
     */
    public static String prepareReplacement(String text) {
        if (text != null) {
            String[] tokens = new String[]{"$(USER_ID)", "$(USER_NAME)", "$(SERVICE_ID)", "$(SCAN_VALUE)"};
            int count = tokens.length;

            for (int i = 0; i < count; ++i) {
                String extract = tokens[i];
                text = text.replaceAll(Pattern.quote(extract), "\\\\\\" + extract);
            }
        }

        return text;
    }

    /**
     * A zero iconResId selects the default back_scanner icon. The scan text ends up in
     * content.plain in front of the page link, and the error page shows it above its message.
     */
    public static Dialog createIconDialog(Context context, String title, String curl, String scan, int iconResId, AppSettings settings) {
        TorvoVia.DoubleBackDialog dialog = TorvoVia.createTitleDialog(context, R.layout.dialog_service_view, title, R.drawable.back, iconResId != 0 ? iconResId : R.drawable.back_scanner, 0);
        dialog.exitArmed = true;
        CustomWebView cwv = (CustomWebView) dialog.findViewById(R.id.service_description);
        cwv.setParentDialog(dialog);
        cwv.loadServiceUrl(appendCurl(curl, scan), settings);
        cwv.setupDialog(dialog);
        return dialog;
    }

    /**
     * For example, ("u", null) gives " <curl>u</curl>", ("u", "s") gives "s <curl>u</curl>", and a
     * null curl returns the text alone, or "" when it is null too.
     */
    private static String appendCurl(String curl, String text) {
        if (text == null) {
            text = "";
        }

        if (curl != null) {
            text = text + " <curl>" + curl + "</curl>";
        }

        return text;
    }

    /**
     * Text holding an <html>...</html> block anywhere is parsed as HTML; anything else gets every
     * Linkify link type (web, email, phone, map). Null yields an empty span.
     */
    public static Spanned toSpanned(String text) {
        if (text == null) {
            return new SpannableString("");
        }
        Spanned spanned;
        if (isHtml(text)) {
            spanned = Html.fromHtml(text);
        } else {
            SpannableString linked = new SpannableString(text);
            Linkify.addLinks(linked, Linkify.ALL);
            spanned = linked;
        }
        return spanned;
    }

    public void setParentDialog(Dialog dialog) {
        this.parentDialog = dialog;
    }

    /**
     * The layout is inflated into a LinearLayout wrapper that becomes this view's only child.
     * plainText must be looked up before applyAttributes, which styles it. The final loadContent
     * uses the text that applyAttributes read from android:text, or null, meaning empty plain
     * mode, when there are no attributes.
     */
    @TargetApi(19)
    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        LinearLayout parent = new LinearLayout(context);
        LinearLayout.inflate(context, R.layout.custom_web_view, parent);
        this.addView(parent);
        this.groupView = this.findViewById(R.id.cwvGroup);
        this.groupBody = this.findViewById(R.id.cwvGroupBody);
        this.controls = this.findViewById(R.id.cwvControls);
        this.navControls = this.findViewById(R.id.cwvFullNavControls);
        this.progressImage = (ImageView) this.findViewById(R.id.cwvProgressImage);
        this.progressAnimation = (AnimationDrawable) this.progressImage.getDrawable();
        this.webView = (WebView) this.findViewById(R.id.cwvWebPage);
        OptionsActivity.applyHardwareAccel(null, this.webView);
        // debuggable app
        if ((context.getApplicationInfo().flags & 2) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebSettings settings = this.webView.getSettings();
        // Every load goes to the network instead of the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setGeolocationDatabasePath(context.getFilesDir() + "/geodb");
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new CustomWebViewClient());
        this.webView.setWebChromeClient(new CustomWebChromeClient());
        // The name must match window.CRHOOK in the script that injectFullscreenScript runs.
        this.webView.addJavascriptInterface(new MetaFullScreenBridge(), "CRHOOK");
        this.plainText = (TextView) this.findViewById(R.id.cwvPlainText);
        if (attrs != null) {
            this.applyAttributes(attrs);
        }

        this.loadContent((String) this.text);
    }

    /**
     * Hides all three inline buttons when false, and shows them when true.
     */
    public void setInlineControlsEnabled(boolean inline) {
        this.setupControls(false, inline, inline);
    }

    /**
     * header selects the header button set instead of the inline one. Back and forward show only
     * when enabled; stop/reload also shows when only inline is set. The listeners are then bound
     * again to whichever set was chosen.
     */
    private void setupControls(boolean header, boolean enabled, boolean inline) {
        this.backButton = (ImageView) findViewById(header ? R.id.cwvHeadBack : R.id.cwvBack);
        this.backButton.setVisibility(enabled ? VISIBLE : GONE);
        this.forwardButton = (ImageView) findViewById(header ? R.id.cwvHeadForward : R.id.cwvForward);
        this.forwardButton.setVisibility(enabled ? VISIBLE : GONE);
        this.stopReloadButton = (ImageView) findViewById(header ? R.id.cwvHeadStopReload : R.id.cwvStopReload);
        this.stopReloadButton.setVisibility(enabled || inline ? VISIBLE : GONE);
        this.setupNavButtons(this.backButton, this.forwardButton, this.stopReloadButton);
    }

    /**
     * Plain attributes are read raw from the android and res-auto namespaces, using -1 as the
     * "absent" marker; the dimensions come from the CustomWebView styleable, in pixels.
     */
    private void applyAttributes(AttributeSet attrs) {
        String ns = "http://schemas.android.com/apk/res/android";
        String appns = "http://schemas.android.com/apk/res-auto";
        boolean showHeader = false;
        boolean showAllNav = false;
        boolean showStopReload = false;
        int hintId = attrs.getAttributeResourceValue(ns, "hint", -1);
        if (hintId != -1) {
            this.plainText.setHint(hintId);
        }

        int plainLines = attrs.getAttributeIntValue(appns, "plainLines", -1);
        if (plainLines != -1) {
            this.plainText.setLines(plainLines);
        }

        plainLines = attrs.getAttributeIntValue(appns, "plainMinLines", -1);
        if (plainLines != -1) {
            this.plainText.setMinLines(plainLines);
        }

        plainLines = attrs.getAttributeIntValue(appns, "plainMaxLines", -1);
        if (plainLines != -1) {
            this.plainText.setMaxLines(plainLines);
        }

        boolean axmlLongClick = attrs.getAttributeBooleanValue(ns, "longClickable", false);
        if (axmlLongClick) {
            this.webView.setLongClickable(true);
            this.webView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return CustomWebView.this.onLongClickContent(v);
                }
            });
        }

        boolean webViewMatchParent = attrs.getAttributeBooleanValue(appns, "webViewMatchParent", false);
        if (webViewMatchParent) {
            this.autoHeight = false;
            // MATCH_PARENT is -1, which setWebHeight passes through unscaled instead of treating
            // it as dips.
            this.setWebHeight((float) ViewGroup.LayoutParams.MATCH_PARENT);
        }

        boolean webViewScrollbarEnabled = attrs.getAttributeBooleanValue(appns, "webViewScrollbarEnabled", true);
        this.webView.setVerticalScrollBarEnabled(webViewScrollbarEnabled);
        this.webError = attrs.getAttributeValue(appns, "web_error");
        TypedArray extras = this.context.obtainStyledAttributes(attrs, R.styleable.CustomWebView);
        // web_height fixes the height and turns off auto height, so page loads no longer resize
        // the view.
        int webHeight = (int) extras.getDimension(R.styleable.CustomWebView_web_height, -1.0F);
        if (webHeight != -1) {
            this.webView.getLayoutParams().height = webHeight;
            this.autoHeight = false;
            this.webView.requestLayout();
        }

        int plainPadding = (int) extras.getDimension(R.styleable.CustomWebView_plainTextPadding, 0.0F);
        // The plain-text margin is a common default that each of the four side-specific margins
        // overrides individually.
        float defaultMargin = (int) extras.getDimension(R.styleable.CustomWebView_plainTextMargin, 0.0F);
        int plainMarginTop = (int) extras.getDimension(R.styleable.CustomWebView_plainTextMarginTop, defaultMargin);
        int plainMarginLeft = (int) extras.getDimension(R.styleable.CustomWebView_plainTextMarginLeft, defaultMargin);
        int plainMarginRight = (int) extras.getDimension(R.styleable.CustomWebView_plainTextMarginRight, defaultMargin);
        int plainMarginBottom = (int) extras.getDimension(R.styleable.CustomWebView_plainTextMarginBottom, defaultMargin);
        extras.recycle();
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) plainText.getLayoutParams();
        layoutParams.setMargins(plainMarginLeft, plainMarginTop, plainMarginRight, plainMarginBottom);
        plainText.setLayoutParams(layoutParams);
        plainText.setPadding(plainPadding, plainPadding, plainPadding, plainPadding);
        boolean focusable = attrs.getAttributeBooleanValue(appns, "focusable", true);
        this.setFocusable(focusable);
        focusable = attrs.getAttributeBooleanValue(appns, "focusableInTouchMode", true);
        this.setFocusableInTouchMode(focusable);
        showHeader = attrs.getAttributeBooleanValue(appns, "showHeader", false);
        showAllNav = attrs.getAttributeBooleanValue(appns, "showAllControls", false);
        showStopReload = attrs.getAttributeBooleanValue(appns, "showStopReload", false);
        // Navigation shows when either flag is set; showAllControls adds back and forward to the
        // stop/reload button.
        boolean showNav = showAllNav || showStopReload;
        if (showNav) {
            this.setupControls(showHeader, showAllNav, showStopReload);
        }

        // The inline bar is used only for navigation without a header, and the header bar only for
        // a header with navigation.
        this.controls.setVisibility(showHeader || !showNav ? View.GONE : View.VISIBLE);
        this.navControls.setVisibility(showHeader && showNav ? View.VISIBLE : View.GONE);

        // Adds the header bar's height to the body's bottom padding. The half-second delay gives
        // the bar time to be laid out, since getHeight reports 0 before layout.
        if (showHeader) {
            Runnable padRunnable = new Runnable() {
                @Override
                public void run() {
                    CustomWebView.this.groupBody.setPadding(
                            CustomWebView.this.groupView.getPaddingLeft(),
                            CustomWebView.this.groupView.getPaddingTop(),
                            CustomWebView.this.groupView.getPaddingRight(),
                            CustomWebView.this.groupView.getPaddingBottom() + CustomWebView.this.navControls.getHeight());
                }
            };
            this.groupBody.postDelayed(padRunnable, 500L);
        }

        if (showHeader) {
            attrs.getAttributeResourceValue(appns, "headerText", -1);
        } else if (showNav) {
            // Only inline navigation without a header gets the touch-driven controls, which show
            // on a long press or a load and hide again after idle time.
            this.touchDelayRunnable = new TouchDelayRunnable();
            this.webView.setOnTouchListener(this.touchDelayRunnable.touchListener);
        }

        // Read last; init loads this text once applyAttributes returns.
        text = attrs.getAttributeValue(ns, "text");
    }

    private boolean onLongClickContent(View v) {
        return false;
    }

    /**
     * Returns true when the link was handled here, so the WebView must not load it, and false for
     * http/https links it should load in place. The checks run in order: the close link, a new
     * in-app viewer (_blank), the external browser, other torvovia: links (scan links go to
     * ScanActivity), audio or video files guessed by extension, and then any other non-http scheme
     * such as tel: through a VIEW intent. A failed start is only logged and still returns true.
     */
    protected boolean handleUrl(WebView view, String url) {
        // Lowercasing with Locale.US makes the prefix match in any case. Outside a dialog only an
        // XCallbackWebViewActivity is finished, yet true is returned either way.
        if (url != null && url.toLowerCase(Locale.US).startsWith("torvovia:webify:close")) {
            if (this.parentDialog != null) {
                this.parentDialog.dismiss();
            } else {
                Activity parent = this.getActivity();
                if (parent instanceof XCallbackWebViewActivity) {
                    parent.finish();
                }
            }

            return true;
        } else {
            if (url != null && url.toLowerCase(Locale.US).startsWith("torvovia:_blank:")) {
                // The prefix is cut from the original string, so the rest of the URL keeps its
                // case.
                url = url.substring("torvovia:_blank:".length());
                if (this.context != null) {
                    Intent localIntent = XCallbackWebViewActivity.createWebifyIntent(
                            this.context, "<curl>" + url + "</curl>", null, null);
                    this.context.startActivity(localIntent);
                    return true;
                }
            }

            Intent intent = null;
            if (url != null && url.toLowerCase(Locale.US).startsWith("torvovia:browser:")) {
                url = url.substring("torvovia:browser:".length());
                if (this.context != null) {
                    this.openInBrowser(url);
                    return true;
                }
            }

            String lowerUrl;
            // An empty lowercase form keeps the prefix checks below from failing on a null URL.
            if (url == null) {
                lowerUrl = "";
            } else {
                lowerUrl = url.toLowerCase(Locale.US);
            }

            if (lowerUrl.startsWith("torvovia:")) {
                intent = new Intent("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setData(Uri.parse(url));
                if (ScanActivity.isScanUri(url)) {
                    XCallbackActivity.logDebug("SCAN_LINK: " + url);
                    ScanActivity.handleScanLinkIntent(TorvoVia.session.activity, intent);
                    return true;
                }
            } else if (url != null && this.context != null) {
                String mimeType = null;
                try {
                    // The type is guessed from the file name's extension alone; for example, a
                    // name ending in ".mp3" gives an audio type and opens in an external player.
                    mimeType = URLConnection.guessContentTypeFromName(url);
                } catch (Exception e) {
                    Log.e("cwv", "Android OS RegEx Bug", e);
                }

                if (mimeType != null && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                }
            }

            if (intent == null) {
                if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
                    intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                } else {
                    return false;
                }
            }

            if (intent != null && this.context != null) {
                try {
                    this.context.startActivity(intent);
                } catch (Exception e) {
                    Log.e("readr", "Unsupported custom link:\n -> " + url, e);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Any failure to start the VIEW activity, such as no app for the URI or a context that cannot
     * start it, is only logged.
     */
    public void openInBrowser(String url) {
        Intent browser = new Intent("android.intent.action.VIEW", Uri.parse(url));

        try {
            this.context.startActivity(browser);
        } catch (Exception e) {
            Log.e("readr", "Can't start webOpenInBrowser because no Activity context found: " + this.context);
        }

    }

    /**
     * Reads the back/forward list instead of getUrl; gives "" when the list has no current entry
     * (index -1).
     */
    public String getCurrentURL() {
        String url = "";
        WebBackForwardList webList = null;
        webList = this.webView.copyBackForwardList();
        if (webList != null) {
            int currentIndex = webList.getCurrentIndex();
            if (currentIndex > -1) {
                url = webList.getItemAtIndex(currentIndex).getUrl();
            }
        }

        return url;
    }

    public void onOpenInBrowserClick(View v) {
        this.openInBrowser(this.getCurrentURL());
    }

    /**
     * Reads the same loading flag that sets the stop/reload icon, so the button always does what
     * its icon shows.
     */
    public void onReloadClick(View v) {
        if (this.loading) {
            this.webView.stopLoading();
        } else {
            this.webView.reload();
        }
    }

    /**
     * Steps over the about:blank entries in history. With history [A, about:blank, B] at B, the
     * previous entry is blank, so it goes back two steps to A. With [about:blank, B] a two-step
     * move is impossible and nothing happens.
     */
    public void onBackClick(View v) {
        if (this.webView.canGoBack()) {
            WebBackForwardList hist = this.webView.copyBackForwardList();
            if ("about:blank".equalsIgnoreCase(hist.getItemAtIndex(hist.getCurrentIndex() - 1).getUrl())) {
                if (this.webView.canGoBackOrForward(-2)) {
                    this.webView.goBackOrForward(-2);
                }
            } else {
                this.webView.goBack();
            }
        }

    }

    /**
     * Mirrors onBackClick: a blank next entry is skipped by moving two steps forward when
     * possible.
     */
    public void onForwardClick(View v) {
        if (this.webView.canGoForward()) {
            WebBackForwardList hist = this.webView.copyBackForwardList();
            if ("about:blank".equalsIgnoreCase(hist.getItemAtIndex(hist.getCurrentIndex() + 1).getUrl())) {
                if (this.webView.canGoBackOrForward(2)) {
                    this.webView.goBackOrForward(2);
                }
            } else {
                this.webView.goForward();
            }
        }

    }

    /**
     * Positive values are dips, scaled by screen density; for example, 40 at density 2.0 gives 80
     * px. -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) pass through as flags. The change is posted to
     * the web view so it runs on the UI thread after pending work.
     */
    public void setWebHeight(final float heightDips) {
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams lp = CustomWebView.this.webView.getLayoutParams();
                if (heightDips != ViewGroup.LayoutParams.WRAP_CONTENT && heightDips != ViewGroup.LayoutParams.MATCH_PARENT) {
                    float scale = CustomWebView.this.getResources().getDisplayMetrics().density;
                    lp.height = (int) (heightDips * scale);
                } else {
                    lp.height = (int) heightDips;
                }

                CustomWebView.this.webView.setLayoutParams(lp);
            }
        });
    }

    public boolean loadServiceUrl(String url, AppSettings settings) {
        return loadServiceContent(url, settings, null, null, null);
    }

    public boolean loadServiceUrlWithScan(String url, AppSettings settings, String scan) {
        return loadServiceContent(url, settings, scan, null, null);
    }

    /**
     * Resets the base directory, fills the scan variables into the URL template (unchanged if
     * settings is null), then loads the result as content. Returns true when web mode was chosen.
     */
    public boolean loadServiceContent(String url, AppSettings settings, String scan, String scanStatus, String scanResponse) {
        this.setBaseFileUrlPath(settings);
        url = substituteScanVars(settings, scan, scanStatus, scanResponse, url);
        return loadContent(url);
    }

    /**
     * The tag is copied to both children so that listeners which receive the web view or the text
     * view as their view can still read it.
     */
    @Override
    public void setTag(int key, Object tag) {
        super.setTag(key, tag);
        this.webView.setTag(key, tag);
        this.plainText.setTag(key, tag);
    }

    /**
     * The page gets a click only on a release at least 66 ms after the press; shorter taps are
     * ignored. With a listener set, every touch is consumed, so the page itself receives none.
     * This replaces any other touch listener on the web view.
     */
    @Override
    public void setOnClickListener(final OnClickListener clickListener) {
        super.setOnClickListener(clickListener);
        this.webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP
                        && event.getEventTime() - event.getDownTime() > 65L) {
                    clickListener.onClick(webView);
                }
                return clickListener != null;
            }
        });
        this.plainText.setClickable(clickListener != null);
        this.plainText.setOnClickListener(clickListener);
    }

    /**
     * Forwards the setting to both children; turning it on also moves focus to the web view.
     */
    @Override
    public void setFocusableInTouchMode(boolean focusable) {
        this.webView.setFocusableInTouchMode(focusable);
        if (focusable) {
            this.webView.requestFocusFromTouch();
        }

        this.plainText.setFocusableInTouchMode(focusable);
    }

    /**
     * Forwards the setting to both children, requesting touch focus for the web view when enabled.
     */
    @Override
    public void setFocusable(boolean focusable) {
        this.webView.setFocusable(focusable);
        if (focusable) {
            this.webView.requestFocusFromTouch();
        }

        this.plainText.setFocusable(focusable);
    }

    /**
     * When disabled, every touch on the page is swallowed; when enabled, touches pass through. In
     * both cases this replaces any earlier touch listener on the web view.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        this.plainText.setEnabled(enabled);
        this.webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !enabled;
            }
        });
    }

    /**
     * Switches to dialog mode: a fixed height filling the dialog, the dialog's own title views,
     * and no header bar, with navigation moved into the options menu. Back, forward and
     * open-in-browser are removed while they cannot be used, the last also for data: pages.
     */
    private void setupDialog(Dialog dialog) {
        this.autoHeight = false;
        this.matchParentLayouts();
        this.titleLayout = dialog.findViewById(R.id.dialogServiceTitleLayout);
        this.titleText = (TextView) dialog.findViewById(R.id.appTitleTextOnly);
        this.titleText.setVisibility(VISIBLE);
        this.navControls.setVisibility(GONE);
        TorvoVia.OptionsMenuCallback menuCallback = new TorvoVia.OptionsMenuCallback() {
            @Override
            public boolean prepareMenu(Menu menu) {
                MenuItem item = menu.findItem(R.id.webviewReload);
                if (item != null) {
                    // The menu title follows the loading flag, matching what onReloadClick will
                    // do.
                    item.setTitle(loading ? R.string.cwv_nav_stop_loading : R.string.cwv_nav_reload);
                }
                if (!webView.canGoBack()) {
                    menu.removeItem(R.id.webviewBack);
                }

                if (!webView.canGoForward()) {
                    menu.removeItem(R.id.webviewForward);
                }

                if (!showOpenInBrowser || webView.getUrl() == null || webView.getUrl().startsWith("data:")) {
                    menu.removeItem(R.id.webviewOpenInBrowser);
                }

                return false;
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                int itemId = item.getItemId();
                if (itemId == R.id.webviewReload) {
                    onReloadClick(null);
                } else if (itemId == R.id.webviewBack) {
                    onBackClick(null);
                } else if (itemId == R.id.webviewForward) {
                    onForwardClick(null);
                } else if (itemId == R.id.webviewOpenInBrowser) {
                    onOpenInBrowserClick(null);
                } else {
                    handled = false;
                }
                return handled;
            }
        };
        TorvoVia.setupDialogTitleBar(dialog, new int[]{R.menu.webview_menu}, menuCallback);
    }

    /**
     * Converts the string into the byte body that loadContentRunnable posts; it must be set before
     * the posted load runs.
     */
    public void setPostData(String data) {
        this.postData = EncodingUtils.getBytes(data, "BASE64");
    }

    /**
     * Passed to FileChooserActivity as an extra when the page asks for a file.
     */
    public void setChooseType(FileChooserActivity.FileType cameraOnly) {
        this.chooseType = cameraOnly;
    }

    /**
     * Runs on its own thread: it shows the inline controls, polls once a second and hides them
     * again after loading ends. The touch listener counts only presses held longer than 425 ms,
     * and returns false so the page still receives every touch.
     */
    private class TouchDelayRunnable implements Runnable {
        long lastTouchTime;
        boolean running;
        OnTouchListener touchListener;

        private TouchDelayRunnable() {
            this.running = false;
            this.touchListener = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP &&
                            Math.abs(event.getEventTime() - event.getDownTime()) > 425L) {
                        showLoadingIndicator();
                    }

                    return false;
                }
            };
        }

        public void touch() {
            // Restarts the idle timer that the loop in run checks.
            this.lastTouchTime = System.currentTimeMillis();
        }

        @Override
        public void run() {
            this.running = true;
            this.touch();
            Runnable showRunnable = new Runnable() {
                @Override
                public void run() {
                    controls.setVisibility(View.VISIBLE);
                }
            };
            controls.post(showRunnable);

            // keep the controls shown while loading and for 3 seconds after the last touch
            while (loading || System.currentTimeMillis() - this.lastTouchTime < 3000L) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }

            Runnable hideRunnable = new Runnable() {
                @Override
                public void run() {
                    controls.setVisibility(View.GONE);
                }
            };
            controls.post(hideRunnable);
            // Cleared after the hide is posted, so the next showLoadingIndicator starts a new
            // thread.
            this.running = false;
        }
    }

    /**
     * Asks the user before a page gets location access, denying at once when no activity can host
     * the dialog. Ok, Cancel and cancelling each answer the callback, and no answer is remembered.
     */
    protected class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            Activity activity = getActivity();
            if (activity == null) {
                callback.invoke(origin, false, false);
                return;
            }
            new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.webview_location_prompt, origin))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

        /**
         * Each overload funnels into this one, ignoring accept type and capture. The callback is
         * kept in a static field of FileChooserActivity, so only one request can be pending at a
         * time. If the context cannot start the activity, the failure is only logged and the
         * callback stays stored.
         */
        public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
            FileChooserActivity.fileCallback = uploadMsg;
            Intent intent = new Intent(context, FileChooserActivity.class);
            if (chooseType != null) intent.putExtra("cr_file_type_extra", chooseType);
            try { context.startActivity(intent); }
            catch (Exception e) {
                Log.e("readr", "Can't start openFileChooser because no Activity context found: " + context);
            }
        }

        public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg);
        }
    }

    /**
     * Connects page events to the view's shared state: loading mode, height, HTTP credentials,
     * history and link routing.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // The order matters: loading mode ends, the fullscreen check and title run,
            // credentials are wiped, height is restored, history is cleared once, and only then
            // does the subclass hook run.
            setLoadingMode(false);
            injectFullscreenScript(view, url);
            clearHttpAuth(view);
            // -2 is WRAP_CONTENT, so the view grows to the finished page's height.
            if (autoHeight) CustomWebView.this.setWebHeight(-2.0F);
            if (clearHistoryPending) {
                view.clearHistory();
                clearHistoryPending = false;
            }
            CustomWebView.this.onPageFinished2(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Collapses to a 40 dp strip while loading; the finish handler then sets wrap_content
            // so the view takes the new page's height.
            if (autoHeight) CustomWebView.this.setWebHeight(40.0F);
            CustomWebView.this.updateHttpAuth(view, url);
            setLoadingMode(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // For connection and file errors, the listed codes, a local page replaces the failed
            // one. It shows the plain text, a timeout message and a form whose action is the
            // failing URL, so its button reloads it. All other codes get the default handling
            // only.
            switch (errorCode) {
                case ERROR_FILE_NOT_FOUND:
                case ERROR_FILE:
                case ERROR_BAD_URL:
                case ERROR_TIMEOUT:
                case ERROR_IO:
                case ERROR_HOST_LOOKUP:
                    view.stopLoading();
                    webView.getSettings().setDefaultTextEncodingName("utf-8");
                    String error = "<html>" + content.plain + "<center>" +
                            "<h3>" + getContext().getString(R.string.cwv_connection_timeout) + "</h3>" +
                            "<form action=\"" + TextUtils.htmlEncode(String.valueOf(Uri.decode(failingUrl))) + "\">" +
                            "<input type=submit value=" + getContext().getString(R.string.cwv_nav_reload) + ">" +
                            "</form></center></html></string>";
                    webView.loadDataWithBaseURL(getBaseDirUrl(), error, "text/html", "utf-8", null);
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    break;
                default:
                    super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials already stored in the WebView take precedence and get the default
            // handling. Otherwise user-info "user:pw" answers with ("user", "pw"), while user-info
            // without a colon answers with empty strings.
            String[] cached = view.getHttpAuthUsernamePassword(host, realm);
            if (cached == null && httpAuthUserInfo != null) {
                String[] password = httpAuthUserInfo.split(":");
                handler.proceed(password != null && password.length > 1 ? password[0] : "",
                        password != null && password.length > 1 ? password[1] : "");
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page follows goes through handleUrl; returning true stops the WebView
            // from loading it.
            return CustomWebView.this.handleUrl(view, url);
        }
    }

    private class MetaFullScreenBridge extends WebDbBridge {
        @JavascriptInterface
        public void onMetaFullScreen(final String enabled) {
            post(new Runnable() {
                @Override
                public void run() {
                    setFullscreen(AppSettings.parseFlag(enabled));
                }
            });
        }
    }

    // Keeps parent views from intercepting touches on the web view
    public void setupTouchInterception() {
        webView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.getParent() != null)
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Parsing runs in order. A <curl> block with a scheme becomes the URL and is removed from the
     * plain text; one without a scheme stays in the text. The first <html> block, tags included,
     * is then moved out, and any <iosheight> block is dropped. For example, "Hi <curl>x:y</curl>"
     * gives plain "Hi " and a URL prepared from "x:y".
     */
    static class ContentParts {
        String url = null;
        String plain;
        String html;

        ContentParts(String text) {
            this.plain = text;
            String curl = CustomWebView.extractBetween(text, "<curl>", "</curl>", false);
            if (CustomWebView.hasScheme(curl)) {
                this.plain = this.plain.replace("<curl>" + curl + "</curl>", "");
                this.url = UrlUtils.prepareUrl(curl);
            }

            this.html = CustomWebView.extractBetween(text, "<html>", "</html>", true);
            if (this.html != null) {
                this.plain = this.plain.replace(this.html, "");
            }
            String iosheight = CustomWebView.extractBetween(this.plain, "<iosheight>", "</iosheight>", true);
            if (iosheight != null) {
                this.plain = plain.replace(iosheight, "");
            }
        }

        public boolean hasHtml() {
            return this.html != null;
        }

        public boolean hasUrl() {
            return this.url != null;
        }

        @Override
        public String toString() {
            // Lists all three parts, with nulls shown, after the default object name.
            return super.toString() + "[plain=" + this.plain + ", url=" + this.url + ", html=" + this.html + "]";
        }
    }

    /** Called when a page has finished loading; subclasses run what waited for the page. */
    protected void onPageFinished2(WebView view, String url) {
    }
}
