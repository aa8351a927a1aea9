/*
 * Hosts a WebView that opens a bundled asset page named by an intent extra, a saved WebView state,
 * or a start URL from resources. A WebViewClient routes each navigation: some schemes go to other
 * apps through intents, and the rest load in the WebView. A WebChromeClient answers geolocation
 * prompts after runtime permission checks, keeping the prompt's callback and origin in fields
 * until onRequestPermissionsResult answers it. The fields currentUrl, loading and refreshItem are
 * shared between the page callbacks and the options menu to drive refresh, retry and the progress
 * indicator. The lifecycle methods pause, resume and destroy the WebView and stop and start cookie
 * sync.
 */
package com.mivorio.dev603083.app835057;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website620959 extends MivorioActivity
{
    /**
     * -1 means not yet set, and onCreate fills it from AppInfo.getId only while it is still -1.
     */
    int appId = -1;
    private int pendingCode = -1;
    WebView webView;
    /**
     * Starts false and nothing in this class sets it, so handleUrl takes the sms/smsto branch and
     * never reaches its external-open branch.
     */
    private boolean openExternally = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created during a load can still show
     * the refresh indicator.
     */
    private boolean loading = false;
    /**
     * Stays null until onCreateOptionsMenu runs, and every use checks for null first.
     */
    MenuItem refreshItem;
    /**
     * Both flags are read only in onCreate and in the geolocation prompt, so they must be set
     * before onCreate to take effect.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Holds a geolocation prompt while its permission request is open; onRequestPermissionsResult
     * answers it only when both this and geoOrigin are non-null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * The last page URL other than about:blank; handleLoadError, its Retry button and the refresh
     * item all reload it.
     */
    private String currentUrl;
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]
            { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static MivorioActivity.MivorioActivityHelper reachabilityChecker = new MivorioActivity.MivorioActivityHelper();

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website620959_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Skips the lookup when appId already holds a value.
        if (appId == -1)
            appId = AppInfo.getId(this);

        setToolbarTitle(R.string.Website620959_activity_title);

        // CookieSyncManager.getInstance throws unless createInstance has run, so this call must
        // come before onPageFinished, onPause and onResume use it.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new AppWebChromeClient());

        // When this is off, the chrome client also denies every geolocation prompt.
        if (geolocationEnabled)
        {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        webView.getSettings().setDatabaseEnabled(true);

        // The database path is built from the app's own package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");

        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookies are API 21 calls, so older devices keep their
        // defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // ECLAIR_MR1 is API 7, so plugins are switched on only from API 8, where setPluginState
        // exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // zoomEnabled drives all five zoom settings at once; the on-screen zoom buttons stay
        // hidden while pinch zoom follows the flag.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to an app that can view the URL with its MIME type; when no app
        // matches, IntentUtils.openExternalUrl gets the same URL instead.
        webView.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(final String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternalUrl(Website620959.this.webView.getContext(), url);
                }
            }});

        String pageName = "";
        // getStringExtra returns null when the extra is absent, and the check below handles that.
        Intent thisIntent = getIntent();
        if (thisIntent != null)
        {
            pageName = thisIntent.getStringExtra("com.mivorio.dev603083.app835057.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals(""))
        {
            String pageUrl = "file:///android_asset/Website620959" + pageName;
            webView.loadUrl(pageUrl);
        }
        else if (savedInstanceState != null)
        {
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website620959_webview_content));
        }

        // onDelayedAdLoad repeats this same load into the same layout.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The WebView is null after onRenderProcessGone, so nothing is saved in that case.
        if (webView != null)
        {
            webView.saveState(outState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only request code 1 with a pending geolocation prompt is handled here; every other
        // result goes to the superclass.
        if ((requestCode != 1) || (geoCallback == null) || (geoOrigin == null))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else
        {
            boolean allowed = false;

            // An empty result array, as with an interrupted request, counts as denied, and one
            // denial fails the whole set. For example, [GRANTED, DENIED] gives false.
            if (grantResults.length > 0)
            {
                allowed = true;
                for (int grantResult : grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        allowed = false;
                        break;
                    }
                }
            }
            // The third argument false tells the WebView not to remember the decision, so the next
            // prompt asks again.
            geoCallback.invoke(geoOrigin, allowed, false);

            // Clearing both fields sends later code-1 results to the superclass instead of to a
            // callback that has already been answered.
            geoCallback = null;
            geoOrigin = null;
        }
    }

    /**
     * Shows the progress indicator by expanding the refresh item's action view. Before the menu
     * exists this does nothing, and onCreateOptionsMenu catches up using the loading flag.
     */
    protected final void startRefreshing() {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    final class AppWebChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                            long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // For example, an estimated size of 5 MB is granted 10 MB, whatever the current quota
            // is.
            quotaUpdater.updateQuota(estimatedSize * 2); // Double the quota size
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Both fine and coarse location must already be granted to allow at once;
                // otherwise the prompt is stored and the runtime request starts.
                if ((ContextCompat.checkSelfPermission(Website620959.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(Website620959.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The rationale dialog appears only when the system asks for it for either
                    // permission. OK starts the request, which ends in onRequestPermissionsResult,
                    // while Cancel or dismissing the dialog denies the prompt at once.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Website620959.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Website620959.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website620959.this,
                                                locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;

                                    default:
                                        // do nothing
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website620959.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    }
                    else
                    {
                        // With no rationale needed, the system permission dialog opens directly.
                        ActivityCompat.requestPermissions(Website620959.this, locationPermissions, 1);
                    }
                }
            }
            else
            {
                // With geolocation off, every site is refused without asking the user.
                callback.invoke(origin, false, false);
            }
        }
    }

    final class AppWebViewClient extends WebViewClient
    {
        /**
         * The last URL this client handled or launched; an about:blank navigation uses it to
         * repeat that action.
         */
        String lastLoadedUrl = "";

        /**
         * Returning true reports the crash as handled so the app process survives. The WebView is
         * destroyed and nulled, which is why other methods check webView for null.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Website620959.this.webView != null) {
                Website620959.this.webView.destroy();
                Website620959.this.webView = null;
            }
            return true;
        }

        /**
         * Acts only when the failing URL is the current page, so a failed subresource such as an
         * image leaves the page alone. The page is swapped for about:blank, which onPageStarted
         * does not record, so Retry and refresh still target the failed URL.
         */
        private void handleLoadError(final WebView webView, String url)
        {
            if ((currentUrl != null) && currentUrl.equals(url))
            {
                webView.loadUrl("about:blank");

                // The dialog is shown only while the activity is resumed and not finishing, so it
                // is never attached to a paused or closing window.
                if (resumed && !isFinishing())
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website620959.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry reloads whatever currentUrl holds when it is tapped.
                            if (currentUrl != null)
                            {
                                webView.loadUrl(currentUrl);
                            }
                        }});
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }});

                    builder.create().show();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Skipping about:blank keeps currentUrl on the real page after an error.
            if (!url.equals("about:blank"))
                currentUrl = url;
            loading = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            loading = false;
            if (refreshItem != null)
                MenuItemCompat.collapseActionView(refreshItem);
            // Cookies are written out once each page finishes.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank error page means Back can't return to it, though
            // this also drops the earlier back stack.
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(final WebView view, int errorCode, String description,
                                    String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        @TargetApi(24)
        @Override
        public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
            error.getErrorCode();
            // The newer callback passes the request URL to the same handler, so both API levels
            // behave alike.
            handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest (WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            // A null or empty URL is consumed, so the WebView loads nothing.
            if ((url == null) || url.equals(""))
            {
                lastLoadedUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);
            return handleUrl(webView, uri);
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
        {
            // The newer overload skips the empty check and goes straight to handleUrl.
            Uri uri = request.getUrl();

            return handleUrl(webView, uri);
        }

        /**
         * Records the URI before trying, so a later about:blank can relaunch it. Any exception
         * from starting the activity shows the given toast unless the id is 0, and the method
         * returns whether the activity started. The callers in handleUrl ignore this result and
         * consume the URL either way.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageId)
        {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchIntent, but IntentUtils.createIntentForScheme builds the intent from the scheme, and
         * failure always shows the generic toast.
         */
        private boolean launchUriIntent(Uri uri, String scheme)
        {
            // Recorded before the attempt, as in launchIntent.
            lastLoadedUrl = uri.toString();
            try
            {
                Intent intent = IntentUtils.createIntentForScheme(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the WebView must not load the URI and false when it may. The checks
         * run in order: internal URIs first, then the dial, sms, mailto, geo, market and
         * vnd.youtube schemes, then external mode, and only after that the special asset URL,
         * about:blank and plain pages.
         */
        private boolean handleUrl(WebView webView, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // Internal URIs are always consumed, even when opening fails and only a toast with the
            // display form of the URI is shown.
            if (UriUtils.isInternalUri(uri))
            {
                boolean launched = IntentUtils.openInternalUri(Website620959.this, uri);
                if (!launched)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),Toast.LENGTH_SHORT).show();
                }

                lastLoadedUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // ACTION_DIAL opens the dialer with the number filled in and leaves it to the user
                // to place the call.
                launchIntent(Intent.ACTION_DIAL,
                             UriRewriter.rewrite(UriUtils.toDialerUri(uri), 5432),
                             R.string.dialer_not_available);

                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchUriIntent(UriRewriter.rewrite(uri, 5432),scheme);

                return true;
            }
            else if ("mailto".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW,
                             UriRewriter.rewrite(uri, 5418),
                             R.string.no_email_clients_configured);

                return true;
            }
            else if ("geo".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW,
                             UriRewriter.rewrite(uri, 5418),
                             R.string.no_app_found_to_open_map_location);

                return true;
            }
            else if ("market".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW,
                             UriRewriter.rewrite(uri, 5432),
                             R.string.no_app_found_to_open_market_link);

                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                launchIntent(Intent.ACTION_VIEW,
                             UriRewriter.rewrite(uri, 5383),
                             R.string.no_app_found_to_open_url);

                return true;
            }

            // In this mode every remaining URL leaves the WebView, except a URI
            // UriUtils.isWebUri accepts, which returns false and so loads inside the WebView.
            if (openExternally)
            {
                Uri fallbackUri = null;
                String fallbackUrl = null;
                try {

                    // Even in external mode, URIs that isWebUri accepts still load inside the
                    // WebView.
                    if (UriUtils.isWebUri(uri))
                    {
                        lastLoadedUrl = url;
                        return false;
                    }

                    // Any other URI is converted by toHttpUri and opened outside. A missing app
                    // shows a toast, but the URL is consumed either way.
                    fallbackUri = UriRewriter.toHttpUri(uri);

                    fallbackUrl = fallbackUri.toString();
                    try
                    {
                        IntentUtils.openExternalUrl(webView.getContext(), fallbackUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastLoadedUrl = fallbackUrl;
                    return true;
                } catch (Exception e) {
                    // The toast names whatever the code got furthest with. For example, if
                    // toHttpUri throws, fallbackUri is still null, so the toast shows the original
                    // URI.
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))),Toast.LENGTH_SHORT);
                        toast.show();

                        lastLoadedUrl = url;
                    }
                    else if (fallbackUri != null)
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(fallbackUri)), Toast.LENGTH_SHORT);
                        toast.show();

                        lastLoadedUrl = fallbackUrl;
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT);
                        toast.show();

                        lastLoadedUrl = url;
                    }
                }
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                // Re-handle the last URL if it was an external one, otherwise reload it in the WebView

                Uri lastUri = Uri.parse(lastLoadedUrl);
                // The scheme stays null when Uri.parse returns nothing, and a null scheme matches
                // none of the listed schemes.
                String lastUriScheme = null;
                if (lastUri != null) {
                    lastUriScheme = lastUri.getScheme();
                }
                // The list covers the schemes handled above, plus "mivorio". For example, if the
                // last URL was a mailto link, the email intent is launched again instead of
                // loading the blank page.
                boolean lastUrlWasExternal =
                    "mivorio".equals(lastUriScheme) ||
                    "tel".equals(lastUriScheme) ||
                    "mailto".equals(lastUriScheme) ||
                    "geo".equals(lastUriScheme) ||
                    "market".equals(lastUriScheme) ||
                    "vnd.youtube".equals(lastUriScheme) ||
                    "sms".equals(lastUriScheme) ||
                    "smsto".equals(lastUriScheme);

                if (lastUrlWasExternal)
                    handleUrl(webView, lastUri);
                else
                    webView.loadUrl(lastLoadedUrl);
                // about:blank itself is never loaded through this path.
                return true;
            }
            else
            {
                // Ordinary pages are recorded and loaded in the WebView.
                lastLoadedUrl = url;

                return false;
            }
        }
    }

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. A
     * missing, inaccessible or throwing method is ignored, and nothing runs when the WebView is
     * null.
     */
    private void invokeWebViewMethod(String name)
    {
        if (webView != null)
        {
            try
            {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through the WebView's history and reaches the activity's default
        // handling only when there is no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Captured so that page callbacks and startRefreshing can expand and collapse the
        // indicator.
        refreshItem = menu.findItem(R.id.refresh);

        if (loading) // show the refresh indicator while a page is still loading
            startRefreshing();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Loading currentUrl instead of calling reload matters after an error: the WebView
            // then shows about:blank, and reload would only reload that blank page. The item is
            // consumed even when the WebView is gone.
            case R.id.refresh:
                if (webView != null)
                {
                    if (currentUrl != null)
                    {
                        webView.loadUrl(currentUrl);
                    }
                    else
                    {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * True between onResume and onPause; handleLoadError reads it before showing its dialog.
     */
    private boolean resumed;

    @Override
    public void onPause()
    {
        super.onPause();
        // The WebView is paused and cookie sync stopped together, and onResume reverses both in
        // the same order.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onDestroy() {
        // The WebView is null here if onRenderProcessGone already destroyed it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the ad into the same layout that onCreate used.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed type label for analytics, separate from the title taken from resources.
        return "Website";
    }
}
