/*
 * Hosts one WebView screen and routes its links. The screen loads either a bundled asset page
 * chosen by an intent extra, restored WebView state, or a configured start URL. PageClient sends
 * links by scheme to dialer, messaging, mail, map, store, video or internal handlers, and lets
 * other links load in place; it also records currentUrl so a connection error can show a retry
 * dialog and the refresh item can reload that page. The loading flag and refreshItem together
 * start the refresh animation, whether the page starts or the menu is created first. ChromeClient
 * answers page location requests from the geolocationEnabled flag and the runtime permissions,
 * parking the request until onRequestPermissionsResult answers it.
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

public class Website620957 extends MivorioActivity
{
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	private static MivorioActivity.MivorioActivityHelper helper = new MivorioActivity.MivorioActivityHelper();
	WebView webView;
	int adLoaderId = -1;
	private int requestCode = -1;
	/**
	 * When true, handleUrl lets web links load in place and opens other unmatched links outside
	 * the app; sms and smsto links then skip their own intent branch and fall into that external
	 * branch.
	 */
	private boolean useExternalHandling = false;
	/**
	 * While false, geolocation stays off in the WebView settings and ChromeClient denies every
	 * page location prompt without asking the user.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives all four zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * The last page URL that started loading, excluding about:blank, so it survives the blank page
	 * shown after an error and can be retried or refreshed.
	 */
	private String currentUrl;
	
	@Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website620957_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(adLoaderId == -1) //if not already set
			adLoaderId = AppInfo.getId(this);
		
		setToolbarTitle(R.string.Website620957_activity_title);
		
		// CookieSyncManager.getInstance(), used in onPageFinished, onPause and onResume, needs
		// this instance to exist first.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		
		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Web databases are kept in the app's private data folder, built from the package name.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie acceptance exist only from Lollipop on.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// The on-screen zoom buttons are always hidden, so zooming, when enabled, is by pinch
		// only.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Downloads are handed to any app that can view the URL with the server-reported MIME
		// type; if none exists, the URL goes to IntentUtils.openExternalUrl instead.
		webView.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch(ActivityNotFoundException e) {
					IntentUtils.openExternalUrl(webView.getContext(), url);
				}
			}
		});

		String defaultLocation = "";
		Intent intent = getIntent();
		if(intent != null)
			defaultLocation = intent.getStringExtra("com.mivorio.dev603083.app835057.NAVIGATION_PAGE");
		if(defaultLocation == null || defaultLocation.equals("")) {
			if(savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website620957_webview_content));
			}
		} else {
			defaultLocation = "file:///android_asset/Website620957" + defaultLocation;
			webView.loadUrl(defaultLocation);
		}

        // onDelayedAdLoad runs this same ad load again later.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the WebView's back/forward history into the same bundle that onCreate passes
			// to restoreState when no page extra is given.
			webView.saveState(outState);
		}
	}
			
	/**
	 * True between onResume and onPause; showConnectionError shows its dialog only while this is
	 * set.
	 */
	private boolean resumed;
	
	final class ChromeClient extends WebChromeClient
	{
		/**
		 * Every quota overflow is granted twice the estimated size, so a 5 MB estimate yields a 10
		 * MB quota.
		 */
		final public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		} 

		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			
			if(!geolocationEnabled) {
				// disallow whenever the option is turned off
				callback.invoke(origin, false, false);
			} else if (ContextCompat.checkSelfPermission(Website620957.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(Website620957.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// allow and don't remember we have permissions
				callback.invoke(origin, true, false);
			} else {
				// The request is kept so the dialog buttons and onRequestPermissionsResult can
				// answer it later; a newer prompt overwrites one that is still unanswered.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				
				// A rationale is due when the user has already denied once without choosing not to
				// be asked again, so a dialog explains first.
				if(ActivityCompat.shouldShowRequestPermissionRationale(Website620957.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website620957.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {	
					// explain why location access is needed before asking again
					String alertMsg = getString(R.string.location_permission_request);
					
					DialogInterface.OnClickListener alertDialogClickListener = new DialogInterface.OnClickListener() {
					   @Override
					   public void onClick(DialogInterface dialog, int button) {
						  switch (button){
						  case DialogInterface.BUTTON_POSITIVE:
							  // show permission prompt
							ActivityCompat.requestPermissions(Website620957.this, locationPermissions, 1);
							  break;

						  case DialogInterface.BUTTON_NEGATIVE:
						     // deny
							 pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						     break;
						  }
					   }
					};

					DialogInterface.OnCancelListener alertDialogCancelListener = new DialogInterface.OnCancelListener() {
						   @Override
						   public void onCancel(DialogInterface dialog) {
							// deny
							 pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						   }
						};

					// Each dialog exit is handled: OK goes on to the system prompt, while Cancel
					// and the back button deny straight away.
					AlertDialog.Builder builder = new AlertDialog.Builder(Website620957.this);
					builder.setMessage(alertMsg)
					       .setPositiveButton(android.R.string.ok, alertDialogClickListener)
					       .setNegativeButton(android.R.string.cancel, alertDialogClickListener)
					       .setOnCancelListener(alertDialogCancelListener) // Back Button Pressed
					       .create()
					       .show();
					
				} else {
					// just show permission prompt
					ActivityCompat.requestPermissions(Website620957.this, locationPermissions, 1);
				}
			}
		}
	}
	
	/**
	 * Filled by a location prompt that needs a permission request and cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // request code 1 is the location permission request
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Granted only when the result array is non-empty and every entry is granted:
            // [GRANTED, DENIED] gives false, and an empty array from an interrupted request also
            // counts as denied.
            boolean allPermissionsGranted = grantResults.length > 0;
            for(int permission : grantResults) {
                allPermissionsGranted = allPermissionsGranted && permission == PackageManager.PERMISSION_GRANTED;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);
            // Cleared so a later result with code 1 finds no request to answer and goes to the
            // superclass.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Tracks the current page for errors and refresh, drives the loading animation, and decides
     * for each navigation whether the WebView loads it or the app handles it.
     */
    final class PageClient extends WebViewClient
    {
		/**
		 * The last URL handleUrl saw or launched; an about:blank navigation is replaced by loading
		 * or re-dispatching this URL.
		 */
		String lastUrl = "";

		/**
		 * After a renderer crash the WebView is destroyed and the field nulled, which is why the
		 * other callers check webView for null; returning true reports the crash as handled.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		/**
		 * Acts only when the failing URL is the current page, so a failed image or script does not
		 * blank the page. The page becomes about:blank, which onPageStarted ignores, so currentUrl
		 * still holds the failing URL for Retry.
		 */
		private void showConnectionError(final WebView view, final String failingUrl) {
			if (currentUrl != null) {
				if (currentUrl.equals(failingUrl)) {
					//display dialog to retry

					view.loadUrl("about:blank");
					// The dialog is shown only while the activity is resumed and not finishing.
					if (resumed && ! isFinishing()) {
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Website620957.this);

						alertDialogBuilder.setTitle("No Internet connection");
						alertDialogBuilder
								.setMessage("Please check your connection and try again.")
								.setPositiveButton("Retry",new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(currentUrl != null) {
											view.loadUrl(currentUrl);
										}
									}
								})
								.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

						AlertDialog dialog = alertDialogBuilder.create();
						dialog.show();
					}
				}
			}
		}

		@Override
		final public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so the error placeholder never replaces the URL to retry.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			
    		// The flag lets onCreateOptionsMenu start the animation when the menu is created after
    		// the page has already started.
    		loading = true;
			startRefreshAnimation();
		}
		
		@Override
		final public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if(refreshItem != null) {
				MenuItemCompat.collapseActionView(refreshItem);
			}

			// Cookies are flushed to storage after each page finishes.
			CookieSyncManager.getInstance().sync();
			
			// Once the error placeholder finishes, the whole back/forward list is cleared, so
			// onKeyDown's canGoBack is false afterwards.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}
		
		@Override 
		final public void onReceivedError(final WebView webView, int errorCode, String description, final String failingUrl) 
		{
			showConnectionError(webView, failingUrl);
		}


		@TargetApi(24)
		@Override
		final public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
			// The API 24 form gives the failing request's URL, which passes through the same
			// current-page check.
			error.getErrorCode();
			String url = request.getUrl().toString();
			showConnectionError(webView, url);
		}

		@Override
		final public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

	    @Override
	    final public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	    	// A null or empty URL is recorded and swallowed; returning true keeps the WebView from
	    	// loading it.
	    	if(url != null && !url.equals("")) {
				return handleUrl(view, Uri.parse(url));
	    	} else {
	    		lastUrl = url;
	    		return true;
	    	}
	    }

		@TargetApi(24)
		@Override
		final public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			return handleUrl(webView, request.getUrl());
		}

	    
	    /**
	     * lastUrl is recorded before the attempt, so about:blank handling can dispatch the link
	     * again. Any failure shows errorMessage when it is non-zero. handleUrl ignores the return
	     * value and always reports the link as handled.
	     */
	    private boolean launchIntent(String intentAction, Uri baseUri, int errorMessage) {
	    	lastUrl = baseUri.toString();
			try {
				Intent intent = new Intent(intentAction, baseUri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if(errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage , Toast.LENGTH_SHORT).show();
				}
				return false;
			}
	    }

	    /**
	     * The intent for the sms or smsto scheme comes from IntentUtils; any failure shows the
	     * no-app toast.
	     */
	    private boolean launchUriIntent(Uri baseUri, String scheme) {
	    	lastUrl = baseUri.toString();
	    	try {
	    		Intent intent = IntentUtils.createIntentForScheme(baseUri, scheme);		    		
		        startActivity(intent);
		        return true;
		    } catch (Exception e) {
	    		Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
		    	return false;
		    }
	    }


	    /**
	     * Returns true when the app has dealt with the link and the WebView must not load it,
	     * false to let the WebView load it. The checks run in order: internal URIs, fixed schemes,
	     * external-handling mode, the two special cases, then the default load in place.
	     */
	    private boolean handleUrl(WebView view, Uri uri) {
	    	String scheme = uri.getScheme();
	    	String asString = uri.toString();

			// Internal URIs are opened by the app itself; a failure toast shows the URI's display
			// form, and lastUrl is recorded either way.
			if (UriUtils.isInternalUri(uri)) {
				if (!IntentUtils.openInternalUri(Website620957.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			} else if("tel".equals(scheme)) {
	    		// ACTION_DIAL opens the dialer with the number filled in and places no call.
	    		launchIntent(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toDialerUri(uri), 5432), R.string.dialer_not_available);
				return true;
	    	} else if(!useExternalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	    		launchUriIntent(UriRewriter.rewrite(uri, 5432), scheme);
                return true;	    		
	    	} else if("mailto".equals(scheme)) {	    		
	    		launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_email_clients_configured);
	    		return true;
	    	} else if("geo".equals(scheme)) {
	    		launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
	    		return true;
			} else if("market".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				launchIntent(Intent.ACTION_VIEW, UriRewriter.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
	    	} else if (useExternalHandling) {
				Uri target = null;
				String url = null;
				try {
					if (UriUtils.isWebUri(uri)) {
						lastUrl = asString;
						return false;
					}
					target = UriRewriter.toHttpUri(uri);
					url = target.toString();
		    		try {
						try {
							// A missing app is caught here, so the link still counts as handled;
							// any other exception skips on to the failure toasts below.
							IntentUtils.openExternalUrl(view.getContext(), url);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
		    			lastUrl = url;
		    			return true;
		    		} catch (Exception e) {
		    			//fall through to the failure handling below
		    		}
				} catch (Exception e) {}

				// Reached only when the conversion or the opening threw. The toast shows the
				// original web URI, the converted target, or the original URI, in that order of
				// preference.
				if (UriUtils.isWebUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = asString;
				} else if (target != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(target)), Toast.LENGTH_SHORT).show();
					lastUrl = url;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = asString;
				}
				return true;
			} else if ("file:///android_asset/webkit/".equals(asString)) {
				//special case: let the WebView load this asset itself
				return false;
	    	} else if ("about:blank".equalsIgnoreCase(asString)) {
	    		//special case: go back to the last URL instead of the empty page
	    		uri = Uri.parse(lastUrl);
				// Only the schemes listed below cause lastUrl to go through handleUrl again; for
				// example, a "mailto:" lastUrl fires the mail intent again instead of loading it
				// in the WebView. Any other lastUrl is loaded in the WebView.
				boolean isExternalHandlerUri = false;
				if (uri != null) {
					scheme = uri.getScheme();
					isExternalHandlerUri = "mivorio".equals(scheme)
							|| "tel".equals(scheme)
							|| "mailto".equals(scheme)
							|| "geo".equals(scheme)
							|| "market".equals(scheme)
							|| "vnd.youtube".equals(scheme)
							|| "sms".equals(scheme)
							|| "smsto".equals(scheme);
				}
	    		if (isExternalHandlerUri) {
	    			handleUrl(view, uri);
	    		} else {
	    			view.loadUrl(lastUrl);
	    		}
		        return true;
	    	} else {
	    		// Any other link loads in the WebView and is remembered as lastUrl.
	    		lastUrl = asString;
	    		return false;
	    	}
	    }

		@Override
		final public void onLoadResource(WebView view, String url)
		{
		}
    }
	
	private boolean loading = false;
	
	/**
	 * Expanding the refresh item's action view serves as the loading indicator; before the menu
	 * exists this does nothing.
	 */
	final protected void startRefreshAnimation()
	{
		if(refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Stays null until onCreateOptionsMenu runs, which the animation methods check.
	 */
	MenuItem refreshItem;
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when none is left, or the WebView is
        // gone, does the activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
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
    public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		if (loading)
		{
			startRefreshAnimation();
		}
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{       
		switch(item.getItemId())
        {  	  
            case R.id.refresh: 
                if (webView != null) {
					// currentUrl is loaded instead of reload() so that, after an error has blanked
					// the page, the failing page is retried instead of about:blank.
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
	    
	@Override
	public void onPause() {
		super.onPause();		
		// Pauses the WebView through a reflective call to its onPause.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Cleared so connection-error dialogs stop showing while paused.
		resumed = false;
	}	
	
	@Override
	public void onDestroy() {
		// Null when the renderer-gone handler has already destroyed the view.
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}
    
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Resumes the WebView and cookie syncing before marking the activity resumed.
		invokeWebViewMethod("onResume");
	    CookieSyncManager.getInstance().startSync();
	    resumed = true;
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
	}

	// calls a WebView lifecycle method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String methodName) {
		// Looks up the public no-argument method by name on WebView; a missing or inaccessible
		// method, or an exception thrown inside it, is silently ignored.
		if (webView != null) {
			try {
			    Method method = WebView.class.getMethod(methodName);
			    method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}	    
}
