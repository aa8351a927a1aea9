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

public class Website620960 extends MivorioActivity {

    /**
     * Shared by all instances of this activity.
     */
    private static MivorioActivity.MivorioActivityHelper parentHelper = new MivorioActivity.MivorioActivityHelper();

    int styleId = -1;

    /**
     * Used to check if parent activity can be reached
     *
     * @return true if can be reached, false otherwise
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    /**
     * Gets the parent class names for this activity
     *
     * @return An array of parent activity class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the string describing this activity for analytics
     *
     * @return A string to use to describe this activity for analytics tracking
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website620960_activity_title);
    }

    /**
     * Gets the string describing this activity type for analytics
     *
     * @return A string to use to describe the type of this activity for analytics tracking
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    /**
     * Gets the whether custom window color should be applied
     *
     * @return true if custom color should be applied, false otherwise
     */
    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;

    }

    /**
     * @return true if this is a detail activity, false otherwise
     */
    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    /**
     * @return true if the toolbar is enabled, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Sets the content view to a layout with a toolbar
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Sets up the webview and loads the page
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // -1 means not yet resolved, so the style is looked up once per instance.
        if (styleId == -1) {
            styleId = AppInfo.getId(this);
        }

        // Add the title to the toolbar
        setToolbarTitle(R.string.Website620960_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPause, onResume and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        // Set default webview settings

        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // geolocationEnabled starts false, so this setting stays off and ChromeClient denies every
        // prompt.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // These two calls exist only from Lollipop onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Runs only on API levels above 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all four settings together. The page is laid out on a wide viewport
        // and zoomed out to fit only when zoom is allowed.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hide the on-screen zoom controls
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is offered to any app that can view the URL with its MIME type. If none can,
        // the URL opens in the browser.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch ( ActivityNotFoundException e ) {
                    // Found no app to handle our MIME type, open in browser instead
                    IntentUtils.openExternalUrl(webView.getContext(), url);
                }

            }

        });

        // getStringExtra may still return null, and the check below treats null the same as empty.
        String urlToLoad = "";

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {
            urlToLoad = receivedIntent.getStringExtra("com.mivorio.dev603083.app835057.NAVIGATION_PAGE");
        }

        if (urlToLoad != null && !urlToLoad.equals("")) {
            urlToLoad = "file:///android_asset/Website620960" + urlToLoad;
            webView.loadUrl(urlToLoad);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website620960_webview_content));
        }

        // Show banner/sidebar ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

    }

    // Used for geolocation support
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    WebView webView;
    MenuItem refreshItem;

    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;

    /**
     * Stores the webview state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // webView may be null after the render process is gone.
        if (webView != null) {
            webView.saveState(savedInstanceState);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request code 1 matches the requestPermissions calls in ChromeClient. Other codes, or
        // results with no pending geolocation prompt, go to the default handling.
        if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Granted only if the array is non-empty and every entry is granted. An empty array, which
        // comes from an interrupted request, counts as a denial.
        boolean bPermissionGranted = false;
        if (grantResults.length > 0) {
            bPermissionGranted = true;
            for (int gr : grantResults) {
                if ( gr != PackageManager.PERMISSION_GRANTED ) {
                    bPermissionGranted = false;
                    break;
                }
            }
        }

        // The third argument false means the page's decision is not remembered. The callback is
        // cleared afterwards so a later result cannot answer it a second time.
        geoCallback.invoke(geoOrigin, bPermissionGranted, false);
        geoCallback = null;
        geoOrigin = null;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Keep a reference to this menu item so it can be used to show animated refresh icon
        refreshItem = menu.findItem(R.id.refresh);

        // Start the animated refresh icon if current webview activity is loading
        if (loading) {
            startRefresh();
        }

        return super.onCreateOptionsMenu(menu);
    }

    protected final void startRefresh() {

        // If the refresh button is visible, replace it with the animated version
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back walks the page history first. It leaves the activity only when no history remains.
        if ( (keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack() ) {
            webView.goBack();
            return true; // Consume the event
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default system behavior
        return super.onKeyDown(keyCode, event);
    }

    private int pendingRequestCode = -1;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    boolean loading = false;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ((item.getItemId())) {
            // Clicked on refresh; refresh the webview page if valid
            case R.id.refresh:
                // currentUrl is preferred over reload() because after a connection error the view
                // holds about:blank, and reload() would only reload that.
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Calls onPause() on the webview
     */
    @Override
    public void onPause() {
        super.onPause();
        // WebView's own onPause/onResume are looked up by name, so where one is absent the call
        // does nothing.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();

    }

    private String currentUrl;
    private boolean resumed;

    /**
     * Calls onResume() on the webview
     */
    @Override
    public void onResume() {

        super.onResume();

        callWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();

        resumed = true;

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Receives notification that the delayed ad load timer expired.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Only no-argument methods can be called. A method that is missing or throws is skipped
     * silently.
     */
    private void callWebViewMethod(String method) {
        if (webView != null) {
            try {
                WebView.class.getMethod(method).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    private boolean handleCustomSchemes = false;

    /**
     * Class for launching activities based on uri action
     */
    final class PageViewClient extends WebViewClient {

        /**
         * The last URL handed to an app or to the view. It lets about:blank recover the previous
         * destination.
         */
        String lastUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Keep track of the current url
            if ( !url.equals("about:blank") ) {
                currentUrl = url;
            }

            loading = true;

            startRefresh(); // Start the refresh icon animation
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // Flushes cookies after every finished page as well as between onResume and onPause.
            CookieSyncManager.getInstance().sync();

            // Clearing history on the blank page means canGoBack is false, so Back falls through
            // to the activity instead of returning to the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * Called when attempts to connect fail.
         *
         * @param view        The WebView that is initiating the callback.
         * @param errorCode   The error code corresponding to an ERROR_* value.
         * @param description A String describing the error.
         * @param failingUrl  The url that failed to load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            // The older callback, used on API levels before N. Both overloads share one handler.
            showConnectionError(view, failingUrl);
        }

        /**
         * Called when the render process of the webview is gone; the webview is destroyed.
         * @param view The WebView that is initiating the callback.
         * @param renderProcessGoneDetail Detail containing the reason why the render process gone
         * @return true, the event is handled
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail renderProcessGoneDetail) {
            // After the renderer dies the view cannot be reused, so it is destroyed and dropped.
            // Every null check on webView in the activity covers this case. Returning true keeps
            // the app process alive.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            final String failingUrl = request.getUrl().toString();
            // From API N this also fires for subresources. showConnectionError reacts only when
            // the failing URL equals currentUrl, so subresource failures show no dialog.
            showConnectionError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlScheme(view, request.getUrl());
        }

        /**
         * Decides whether the url is handled by the app instead of the webview.
         *
         * @param view The WebView that is initiating the callback.
         * @param url  The url to be loaded.
         * @return true to override, false for default behavior
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A null or empty URL is consumed and never loaded.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            Uri uri = Uri.parse(url);

            return handleUrlScheme(view, uri);
        }

        /**
         * Any exception from startActivity counts as no handler being available. lastUrl is set
         * before the attempt, so it is recorded even when the launch fails.
         */
        private boolean launchIntentWithFallback(String action, Uri uri, int fallbackMessage) {
            lastUrl = uri.toString();

            try {
                Intent dialIntent = new Intent(action, uri);
                startActivity(dialIntent);
                return true;
            } catch(Exception ignored) {
            }

            // A resource id of 0 means no fallback message, and no toast is shown.
            if (fallbackMessage != 0)  {
                Toast.makeText(getApplicationContext(), fallbackMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        private boolean launchSchemeIntent(Uri uri, final String scheme) {
            lastUrl = uri.toString();

            try {
                Intent mainIntent = IntentUtils.createIntentForScheme(uri, scheme);
                startActivity(mainIntent);
                return true;
            } catch (Exception ignored) {
            }

            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Returns true when the app has consumed the URL and false to let the WebView load it.
         * Checks run in order: app URIs, tel, sms/smsto (only when custom schemes are off),
         * mailto, geo, market, vnd.youtube, the custom-scheme block, the asset path, then
         * about:blank.
         */
        private boolean handleUrlScheme(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UriUtils.isInternalUri(uri)) {
                // Link handled inside the app
                if (!IntentUtils.openInternalUri(Website620960.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toDialerUri(uri), 5432), R.string.dialer_not_available);
                // Returns true even when no dialer exists, so the WebView never tries to load a
                // tel: URL itself.
                return true;
            }

            // With custom schemes on, sms and smsto skip this branch and go through the
            // custom-scheme block instead.
            if (!handleCustomSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchSchemeIntent(UriRewriter.rewrite(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntentWithFallback(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // When this flag is set, every URL that reaches this block returns from it: it is
            // either loaded in the view or sent to the browser. The asset and about:blank handling
            // below runs only when the flag is false.
            if (handleCustomSchemes) {

                // Declared outside the try so the catch path can report how far the conversion got
                // before it failed.
                Uri edgeUri = null;
                String edgeUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        // Let the webview load it
                        lastUrl = url;
                        return false;
                    }

                    edgeUri = UriRewriter.toHttpUri(uri);
                    edgeUrl = edgeUri.toString();
                    try {
                        IntentUtils.openExternalUrl(view.getContext(), edgeUrl);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = edgeUrl;
                    return true;

                } catch (Exception ignored) {
                }

                // The toast shows the URI that was actually being opened: the original when it
                // belongs in the view, the browser form if that was built, otherwise the original.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                } else if (edgeUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(edgeUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = edgeUrl;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                }
                return true;
            }

            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            // Handle about:blank page
            if ("about:blank".equalsIgnoreCase(url)) {

                // Parse priorUrl
                Uri priorUri = Uri.parse(lastUrl);

                // Check priorUrl for a scheme that is handled by the app
                if (priorUri != null) {
                    String priorScheme = priorUri.getScheme();
                    if ("mivorio".equals(priorScheme) ||
                            "tel".equals(priorScheme) ||
                            "mailto".equals(priorScheme) ||
                            "geo".equals(priorScheme) ||
                            "market".equals(priorScheme) ||
                            "vnd.youtube".equals(priorScheme) ||
                            "sms".equals(priorScheme) ||
                            "smsto".equals(priorScheme) ) {
                        // Handle another or the same URL
                        handleUrlScheme(view, priorUri);
                    } else {
                        view.loadUrl(lastUrl);
                    }
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            lastUrl = url;
            return false;
        }

        /**
         * Handles incoming connection errors
         *
         * @param view       The webview that encountered the error
         * @param failingUrl The url that could not be fully loaded
         */
        private void showConnectionError(final WebView view, final String failingUrl) {

            // If the failing url was the one expected, notify the user so that they can retry
            if ( (currentUrl != null) && currentUrl.equals(failingUrl) ) {

                // The error page is replaced with about:blank. currentUrl keeps the failed page
                // because onPageStarted skips about:blank, so Retry and the refresh item reload
                // the original URL.
                view.loadUrl("about:blank");

                // The dialog is shown only while the activity is resumed and not finishing, so it
                // is never attached to a window that is paused or being torn down. resumed is set
                // in onResume and cleared in onPause.
                if (resumed && !isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Website620960.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // currentUrl is read when Retry is clicked, not when the error
                            // happened, so it reloads whatever page was started most recently.
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

    }

    /**
     * Class to handle browser events outside the page itself (such as exceeding local storage limit)
     */
    final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the grant is twice the estimated size. For example,
            // an estimate of 5 MB is granted 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            // With geolocation disabled, every page request is denied without prompting the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check if "Location" permission is already granted
            if (ContextCompat.checkSelfPermission(Website620960.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(Website620960.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                callback.invoke(origin, true, false);
                return;
            }

            // Save data so method can be recalled once permissions granted
            geoCallback = callback;
            geoOrigin = origin;

            // The rationale dialog appears only when the system says an explanation is due. OK
            // requests the permissions, while Cancel or dismissing denies the page.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website620960.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website620960.this, Manifest.permission.ACCESS_COARSE_LOCATION)){

                String permissionText = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Finally, request permission
                                ActivityCompat.requestPermissions(Website620960.this, locationPermissions, 1);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        geoCallback.invoke(geoOrigin, false, false);
                    }
                };
                new AlertDialog.Builder(Website620960.this)
                        .setMessage(permissionText)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();

            } else {
                // Request permission (will result in "onRequestPermissionsResult" call)
                ActivityCompat.requestPermissions(Website620960.this, locationPermissions, 1);
            }
        }

    }

}
