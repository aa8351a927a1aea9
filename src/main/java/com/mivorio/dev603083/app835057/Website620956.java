/*
 * Hosts one WebView screen: onCreate sets up the view's settings, attaches a WebClient for
 * navigation and load errors and a ChromeClient for storage quota and geolocation prompts, then
 * loads an asset page named by the launching intent, a saved state, or a URL from resources.
 * WebClient decides for each URL whether the WebView loads it or another app receives an intent,
 * and keeps the last handled URL in lastLoadedUrl so that a later about:blank navigation can
 * replay it. The page start and finish callbacks share the loading flag and refreshItem with the
 * options menu, which shows or hides the refresh action view. A geolocation prompt parks its
 * callback and origin in geoCallback and geoOrigin until onRequestPermissionsResult or a dialog
 * answers it. The lifecycle methods pass pause and resume to the WebView through reflection and
 * start or stop cookie syncing to match.
 */
package com.mivorio.dev603083.app835057;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

/**
 * Activity that shows web content in webView, with a refresh action in the toolbar menu and an ad
 * loaded into contentAdLayout.
 */
public class Website620956 extends MivorioActivity
{
    /**
     * -1 means no id yet; onCreate fills it from AppInfo.getId only while it still holds -1.
     */
    int sessionId = -1;
    private int pendingId = -1;
    WebView webView;
    /**
     * Last non-blank URL a page started loading. Refresh reloads it, and handleLoadError compares
     * each error's URL against it so that only main-page failures show the dialog.
     */
    private String currentUrl;
    /**
     * When false, sms and smsto links go to an intent and other web URLs load in the WebView. When
     * true, non-web URIs are turned into http URIs and opened outside the app.
     */
    private boolean externalSchemeHandling = false;
    /**
     * True between onPageStarted and onPageFinished; onCreateOptionsMenu reads it so a menu built
     * during a load still shows the refresh animation.
     */
    private boolean loading = false;
    /**
     * While false, onCreate leaves WebView geolocation off and ChromeClient denies every
     * geolocation prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for pinch zoom, zoom support, overview mode and the wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Pending WebView geolocation answer, held with geoOrigin while the system permission request
     * runs; both are cleared once onRequestPermissionsResult answers.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Request code that lets onRequestPermissionsResult tell the location request apart from
     * others, which go to the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_ID = 1;
    /**
     * Fine and coarse location are requested together, and a prompt is allowed straight away only
     * when both are granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private static MivorioActivity.MivorioActivityHelper helper = new MivorioActivity.MivorioActivityHelper();

    @Override
    protected boolean isParentReachable()
    {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
         return "Website";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website620956_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Only assigned while still at the -1 default, so an id set earlier is kept.
        if (sessionId == -1)
        {
            sessionId = AppInfo.getId(this);
        }

        setToolbarTitle(R.string.Website620956_activity_title);

        // CookieSyncManager.getInstance throws unless createInstance ran first, and onPause,
        // onResume and onPageFinished all call getInstance, so this must come before them.
        CookieSyncManager.createInstance(this);

        webView = (WebView)findViewById(R.id.webView1);

        webView.setWebChromeClient(new ChromeClient());

        // Geolocation stays off in the settings unless the flag is set; ChromeClient checks the
        // same flag before granting a prompt.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new WebClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database path points into the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie acceptance are API 21 settings, so they are
        // only set on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // With zoomEnabled, pages get a wide viewport and open zoomed out to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to any app that can view the URL with the server's MIME type, for
        // example a PDF viewer for application/pdf; when none exists, the URL goes to
        // IntentUtils.openExternalUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                	Website620956.this.startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    // no app available which can handle given mimetype
                    IntentUtils.openExternalUrl(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the test below checks for null
        // as well as empty.
        String page = "";
        Intent intent = getIntent();
        if (intent != null)
        {
            page = intent.getStringExtra("com.mivorio.dev603083.app835057.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals(""))
        {
            String url = "file:///android_asset/Website620956" + page;
            webView.loadUrl(url);
        }
        else if (savedInstanceState != null)
        {
            // Restores the back/forward list written by webView.saveState in onSaveInstanceState.
            webView.restoreState(savedInstanceState);
        }
        else
        {
            webView.loadUrl(getString(R.string.Website620956_webview_content));
        }

        // The same ad load runs again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // webView is null after onRenderProcessGone has destroyed it, so saving is skipped then.
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Handles only the location request, and only while a WebView prompt is waiting; any other
        // result goes to the superclass.
        if (requestCode == LOCATION_PERMISSION_REQUEST_ID && geoCallback != null && geoOrigin != null)
        {
            boolean permissionsGranted = true;

            // Every result must be granted. An empty array, as an interrupted request gives,
            // counts as denied, and so does {GRANTED, DENIED}.
            if (grantResults.length > 0)
            {
                for (int result: grantResults)
                {
                    if (result != PackageManager.PERMISSION_GRANTED)
                    {
                        permissionsGranted = false;
                        break;
                    }
                }
            }
            else
            {
                permissionsGranted = false;
            }

            // Passing false for retain means the WebView does not remember the answer, so the next
            // prompt asks again. Clearing both fields makes later results fall through to the
            // superclass.
            geoCallback.invoke(geoOrigin, permissionsGranted, false);
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Null until onCreateOptionsMenu runs, which is why animateRefresh and onPageFinished check it
     * first.
     */
    MenuItem refreshItem;

    /**
     * Expanding the refresh item's action view shows the loading state; onPageFinished collapses
     * it again.
     */
    protected final void animateRefresh()
    {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through WebView history, and the activity handles it only when there is
        // no history or the WebView was destroyed.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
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
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
    	// onPageStarted may fire before the menu exists, so a load already in progress starts the
    	// animation here.
    	refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            animateRefresh();
    	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.refresh:
                if (webView != null)
                {
                    // Loads currentUrl rather than calling reload because after a load error the
                    // WebView shows about:blank, and reload would only reload the blank page.
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName)
    {
        // getMethod finds only public methods; when the method is absent or fails, nothing
        // happens.
        if (webView != null)
        {
            try
            {
                WebView.class.getMethod(methodName).invoke(webView);
            }
            catch (NoSuchMethodException e) {}
            catch (IllegalAccessException e) {}
            catch (InvocationTargetException e) {}
        }
    }

    /**
     * True between onResume and onPause; handleLoadError shows its dialog only while this is true,
     * so nothing pops up in the background.
     */
    private boolean resumed;

	@Override
	public void onPause()
	{
		super.onPause();
        invokeWebViewMethod("onPause");
		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
        resumed = false;
	}

	@Override
	public void onDestroy()
    {
        // webView may already be null after a renderer crash.
        if (webView != null)
            webView.destroy();
		super.onDestroy();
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
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Routes each navigation to the WebView or to another app, shows a retry dialog for main-page
     * errors, and records the last handled URL.
     */
    final class WebClient extends WebViewClient
	{
        /**
         * Last URL loaded or handed to another app, replayed when the page navigates to
         * about:blank.
         */
        String lastLoadedUrl = "";

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

    	@Override
        public void onLoadResource(WebView view, String url)
        {
        }

        /**
         * Destroys and drops the crashed WebView; returning true tells the system the app handled
         * the crash, so the process is not killed. The null checks elsewhere cover the missing
         * view.
         */
        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail)
        {
            if (Website620956.this.webView != null)
            {
                Website620956.this.webView.destroy();
                Website620956.this.webView = null;
            }
            return true;
        }

        /**
         * Acts only when the failed URL equals currentUrl, so failed images or scripts are
         * ignored. It then blanks the page and offers Retry, but only while resumed and not
         * finishing.
         */
        private void handleLoadError(final WebView view, final String loadUrl)
        {
            if (Website620956.this.currentUrl != null && Website620956.this.currentUrl.equals(loadUrl))
            {
                // onPageStarted does not copy about:blank into currentUrl, so Retry and refresh
                // still target the failed URL.
                view.loadUrl("about:blank");

                if (Website620956.this.resumed && !isFinishing())
                {
                    AlertDialog.Builder b = new AlertDialog.Builder(Website620956.this);
                    b.setTitle("No Internet connection");
                    b.setMessage("Please check your connection and try again.");
                    b.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // currentUrl is read when Retry is clicked, not when the dialog is
                            // built.
                            if (Website620956.this.currentUrl != null)
                                view.loadUrl(Website620956.this.currentUrl);
                        }
                    });
                    b.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = b.create();
                    dialog.show();
                }
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String loadUrl)
        {
            // Older error callback; both overloads go through handleLoadError.
            handleLoadError(view, loadUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // This overload reports errors for every resource, which is why handleLoadError
            // compares the URL with currentUrl.
            final String loadUrl = request.getUrl().toString();
            handleLoadError(view, loadUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // The blank page shown after an error must not replace the URL that Retry and refresh
            // use.
            if (!url.equals("about:blank"))
            {
                currentUrl = url;
            }
            Website620956.this.loading = true;
            animateRefresh();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
        	loading = false;
        	if (refreshItem != null)
        		MenuItemCompat.collapseActionView(refreshItem);

            // Writes cookies to persistent storage after every finished page.
            CookieSyncManager.getInstance().sync();

        	// clearHistory empties the whole back/forward list, so after an error Back leaves the
        	// activity instead of returning to the blank page.
        	if (url.equals("about:blank"))
            {
                view.clearHistory();
            }
        }

        /**
         * Returns true when the URI was handled here and the WebView must not load it, false when
         * the WebView should load it. Schemes are tested in order: internal URIs, tel, sms or
         * smsto, mailto, geo, market, vnd.youtube, then the external or default branch.
         */
        private boolean handleUrlScheme(final WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Internal URIs open inside the app and always return true; a toast reports a failure.
            if (UriUtils.isInternalUri(uri))
            {
                if (!IntentUtils.openInternalUri(Website620956.this, uri))
                {
                    // Failed to open the link.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                lastLoadedUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                Uri dialerUri = UriRewriter.rewrite(UriUtils.toDialerUri(uri), 5432);
                startActivityOrToast(Intent.ACTION_DIAL, dialerUri, R.string.dialer_not_available);
                return true;
            }
            else if (!externalSchemeHandling && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                Uri smsUri = UriRewriter.rewrite(uri, 5432);
                startIntentForUri(smsUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri mailtoUri = UriRewriter.rewrite(uri, 5418);
                startActivityOrToast(Intent.ACTION_VIEW, mailtoUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                Uri geoUri = UriRewriter.rewrite(uri, 5418);
                startActivityOrToast(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                Uri marketUri = UriRewriter.rewrite(uri, 5432);
                startActivityOrToast(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                Uri youTubeUri = UriRewriter.rewrite(uri, 5383);
                startActivityOrToast(Intent.ACTION_VIEW, youTubeUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (externalSchemeHandling)
            {
                Uri httpUri = null;
                String httpUrl = null;
                try
                {
                    if (UriUtils.isWebUri(uri))
                    {
                        lastLoadedUrl = url;
                        // A return inside the try is not affected by the catch below, so web URIs
                        // still load in the WebView.
                        return false;
                    }

                    httpUri = UriRewriter.toHttpUri(uri);
                    httpUrl = httpUri.toString();

                    try
                    {
                        IntentUtils.openExternalUrl(view.getContext(), httpUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastLoadedUrl = httpUrl;
                    return true;
                }
                catch (Exception e)
                {
                    // Failed to open the link.
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    }
                    else if (httpUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(httpUri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = httpUrl;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                        lastLoadedUrl = url;
                    }
                    return true;
                }
            }
            else
            {
                // The built-in asset path loads normally without being recorded.
                if ("file:///android_asset/webkit/".equals(url))
                    return false;

                // A blank navigation replays lastLoadedUrl and still returns true at the end.
                if ("about:blank".equalsIgnoreCase(url))
                {
                    // Re-handle the previous URL if it used an intent scheme, otherwise reload it.
                    Uri previousUri = Uri.parse(lastLoadedUrl);
                    boolean launchedLocalActivity = false;
                    if (previousUri != null)
                    {
                        String previousScheme = previousUri.getScheme();
                        // A previous URL with one of these intent schemes is sent through
                        // handleUrlScheme again, so for example a tel: link reopens the dialer;
                        // any other URL is loaded in the WebView.
                        launchedLocalActivity = ("mivorio".equals(previousScheme) ||
                                "tel".equals(previousScheme) ||
                                "mailto".equals(previousScheme) ||
                                "geo".equals(previousScheme) ||
                                "market".equals(previousScheme) ||
                                "vnd.youtube".equals(previousScheme) ||
                                "sms".equals(previousScheme) ||
                                "smsto".equals(previousScheme));
                    }
                    if (launchedLocalActivity)
                        handleUrlScheme(view, previousUri);
                    else
                        view.loadUrl(lastLoadedUrl);
                }
                else
                {
                    // Every other URL loads in the WebView and is recorded first.
                    lastLoadedUrl = url;
                    return false;
                }
            }
            return true;
        }

        /**
         * Records the URI before trying so an about:blank replay can dispatch it again even if no
         * app was found. Any exception shows the toast unless toastResId is 0.
         */
        private boolean startActivityOrToast(String action, Uri uri, int toastResId)
        {
            lastLoadedUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                Website620956.this.startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                if (toastResId != 0)
                    Toast.makeText(getApplicationContext(), toastResId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Like startActivityOrToast, but IntentUtils builds the intent from the scheme and the
         * toast text is fixed.
         */
        private boolean startIntentForUri(Uri uri, String scheme)
        {
            lastLoadedUrl = uri.toString();
            try
            {
                Intent intent = IntentUtils.createIntentForScheme(uri, scheme);
                Website620956.this.startActivity(intent);
                return true;
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Unlike the String overload, this one has no null or empty check before dispatch.
            return handleUrlScheme(view, request.getUrl());
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
            // A null or empty URL is swallowed: it is recorded and the WebView loads nothing.
            if (url == null || url.equals(""))
            {
                lastLoadedUrl = url;
                return true;
            }

            return handleUrlScheme(view, Uri.parse(url));
		}
	}

    /**
     * Grants storage quota and answers geolocation prompts through the runtime permission flow.
     */
    final class ChromeClient extends WebChromeClient
    {
        @Override
    	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // Grants double the estimated size; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // Request permission if it hasn't already been granted.
                if (ContextCompat.checkSelfPermission(
                        Website620956.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                                Website620956.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    // Both permissions are already granted, so the origin is allowed at once
                    // without being retained.
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before either branch so that the dialog listeners or
                    // onRequestPermissionsResult can answer later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // The system asks for an explanation, usually after an earlier denial: OK
                    // requests the permissions, while Cancel or dismissing the dialog denies the
                    // origin.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            Website620956.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                    Website620956.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Show prompt before requesting permission
                        String title = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website620956.this, locationPermissions, LOCATION_PERMISSION_REQUEST_ID);
                                        break;
                                }
                            }
                        };

                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(Website620956.this);
                        builder.setMessage(title)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create()
                                .show();
                    } else {
                        // Request permission immediately
                        ActivityCompat.requestPermissions(Website620956.this, locationPermissions, LOCATION_PERMISSION_REQUEST_ID);
                    }
                }
            }
            else
            {
                // With geolocation disabled, every origin is refused.
                callback.invoke(origin, false, false);
            }
        }
    }
}
