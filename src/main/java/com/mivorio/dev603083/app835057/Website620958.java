/*
 * Runs a single WebView screen inside the app's toolbar activity. onCreate configures the view and
 * picks the first page from an intent extra, then saved state, then a string resource. It also
 * wires in a chrome client and a view client. The view client sends navigations through handleUrl,
 * which passes internal and special-scheme links to other activities, lets ordinary links load in
 * place, and records lastUrl for a later about:blank request. The fields currentUrl, loading,
 * resumed and refreshItem are shared between the clients and the activity, so the refresh item and
 * the error dialog act on the latest real page. Page location prompts are answered at once, or
 * after a runtime permission request whose answer arrives in onRequestPermissionsResult.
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

public class Website620958 extends MivorioActivity {
	WebView webView;
    MenuItem refreshItem;
    /**
     * -1 marks "not yet set"; onCreate fills it from AppInfo only while it still holds -1.
     */
    int themeIndex = -1;
    private int spareIndex = -1;
    /**
     * When true, sms links skip their own branch in handleUrl, and every non-web URI not caught
     * earlier is converted by UriRewriter.toHttpUri and opened outside the app; web URIs still
     * load in place.
     */
    private boolean externalHandling = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * indicator if the menu is built while a page is still loading.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the location prompt handling;
     * while false, each page prompt is answered with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together, so
     * they are switched on or off as a group.
     */
    private boolean zoomEnabled = true;
	/**
	 * Both permissions are requested together under request code 1, the same code
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	/**
	 * Holds the WebView's geolocation callback between the permission request and its result;
	 * together with pendingLocationOrigin it marks a request still waiting for an answer.
	 */
	private GeolocationPermissions.Callback pendingLocationCallback = null;
	private String pendingLocationOrigin = null;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static MivorioActivity.MivorioActivityHelper navigationHelper = new MivorioActivity.MivorioActivityHelper();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website620958_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
		if(themeIndex == -1) {
			themeIndex = AppInfo.getId(this);
		}
        
		setToolbarTitle(R.string.Website620958_activity_title);

		// Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
        if(geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true); 
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, so package com.example gives
		// /data/data/com.example/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");

		webView.getSettings().setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// On Lollipop and later, the WebView is set to mixed content compatibility mode and
			// third-party cookies are accepted for this view.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // On-screen zoom buttons stay hidden, so zooming is done by gesture alone.
        webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to another app as ACTION_VIEW with the reported MIME type; if no
        // app takes that pair, the bare URL goes to IntentUtils.openExternalUrl.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentUtils.openExternalUrl(webView.getContext(), url);
                }
            }
        });
      
        // Null and the empty string both mean "no page requested". The extra key is the package
        // prefix plus ".NAVIGATION_PAGE".
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
        	page = intent.getStringExtra("com.mivorio.dev603083.app835057" + ".NAVIGATION_PAGE");
        }
        
        if (page != null && !page.equals("")) {
        	String url = "file:///android_asset/Website620958" + page;
			webView.loadUrl(url);
        } else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
        } else {
        	webView.loadUrl(getString(R.string.Website620958_webview_content));
        }

        // Ads are loaded here once and again in onDelayedAdLoad.
        LinearLayout contentAds = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAds);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// webView can be null here after onRenderProcessGone has destroyed it.
		if(webView != null) {
			webView.saveState(outState);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a code-1 result that finds a waiting callback and origin is handled here; every
		// other result goes to the superclass.
		if(requestCode != 1 || pendingLocationCallback == null || pendingLocationOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Location is granted only if the array has at least one entry and every entry is granted.
		// An empty array counts as a denial.
		boolean requestComplete = grantResults.length > 0;
		boolean anyDenied = false;
		for(int result : grantResults) {
			if(result != PackageManager.PERMISSION_GRANTED) {
				requestComplete = false;
				anyDenied = true;
				break;
			}
		}

		pendingLocationCallback.invoke(pendingLocationOrigin, requestComplete && !anyDenied, false);
		// Clearing both fields ends the waiting request, so a later result falls through to the
		// superclass.
		pendingLocationCallback = null;
		pendingLocationOrigin = null;
	}

	/**
	 * Answers page geolocation prompts. Each prompt is granted only when geolocationEnabled is set
	 * and both location permissions are held or have just been granted. The final false passed to
	 * invoke means the WebView does not remember the choice and asks again on later prompts.
	 */
	final class AppChromeClient extends WebChromeClient {
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if(geolocationEnabled) {
				// Both permissions already held: grant at once with no dialog.
				if (ContextCompat.checkSelfPermission(Website620958.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(Website620958.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingLocationCallback = callback;
					pendingLocationOrigin = origin;

					// If Android advises a rationale, a dialog explains the request first. OK then
					// asks for the permissions, while Cancel or dismissing the dialog denies the
					// page right away.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Website620958.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Website620958.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website620958.this, locationPermissions, 1);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Website620958.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						ActivityCompat.requestPermissions(Website620958.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each overflow doubles the site's estimate, so an estimated 5 MB raises the quota to
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }
    
    /**
     * Routes page navigations and reacts to load events and errors. lastUrl holds the last URL
     * this client handled or let load, and the about:blank branch of handleUrl replays it.
     */
    final class AppWebViewClient extends WebViewClient {
		String lastUrl = "";

		@Override
		public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
			if(webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		private void showConnectionError(final WebView view, String url) {
			// Only a failure of the current page is acted on; errors on other URLs, such as page
			// resources, are ignored. The page is swapped for about:blank, which onPageStarted
			// never stores, so Retry reloads the real page.
			if (currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");
				// No dialog is shown while the activity is paused or finishing.
				if(resumed && !isFinishing()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(Website620958.this);
					builder.setTitle("No Internet connection")
						.setMessage("Please check your connection and try again.")
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (currentUrl != null) {
                                    view.loadUrl(currentUrl);
                                }
                            }
                        })
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
					builder.create().show();
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Keeps currentUrl on the last real page, so about:blank never replaces it.
			if(!url.equals("about:blank")) {
				currentUrl = url;
			}

            loading = true;
            showLoadingIndicator();
        }

		@Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
			if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            CookieSyncManager.getInstance().sync();

            // After the error placeholder loads, clearing history stops the back key from stepping
            // onto it.
            if(url.equals("about:blank")) {
				view.clearHistory();
            }
        }

		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
        }

        @Override 
        public void onLoadResource (WebView view, String url) {
        }

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed without loading, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns true once the intent starts. If it throws, a toast is shown only when a string
		 * id other than 0 is given, and false is returned.
		 */
		private boolean launchIntentForScheme(String action, Uri uri, int stringResourceId)
		{
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (stringResourceId != 0) {
					Toast.makeText(getApplicationContext(), stringResourceId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}

		private boolean launchAppIntent(Uri targetUri, String scheme) {
        	lastUrl = targetUri.toString();
			try {
				Intent intent = IntentUtils.createIntentForScheme(targetUri, scheme);
				startActivity(intent);
				return true;
			} catch(Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the WebView must not load the URL itself and false to let it load.
		 * Checks run in a fixed order: internal URIs, then tel, sms, mailto, geo, market and
		 * vnd.youtube, then the externalHandling branch, then the webkit asset page, then
		 * about:blank, then the default. An earlier match therefore wins.
		 */
		private boolean handleUrl(WebView view, Uri targetUri) {
        	String scheme = targetUri.getScheme();
			String targetUrl = targetUri.toString();

			if(UriUtils.isInternalUri(targetUri)) {
				if(!IntentUtils.openInternalUri(Website620958.this, targetUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = targetUri.toString();
				return true;
			}

			// Dial links go to the dialer whatever externalHandling is set to.
			if("tel".equals(scheme)) {
				launchIntentForScheme(Intent.ACTION_DIAL, UriRewriter.rewrite(UriUtils.toDialerUri(targetUri), 5432), R.string.dialer_not_available);
				return true;
			}

			// With externalHandling on, sms and smsto skip this branch and are converted in the
			// external branch below.
			if(!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri fullTargetUri = UriRewriter.rewrite(targetUri, 5432);
				launchAppIntent(fullTargetUri, scheme);
				return true;
			}

			if("mailto".equals(scheme)) {
				launchIntentForScheme(Intent.ACTION_VIEW, UriRewriter.rewrite(targetUri, 5418), R.string.no_email_clients_configured);
				return true;
			}

			if("geo".equals(scheme)) {
				launchIntentForScheme(Intent.ACTION_VIEW, UriRewriter.rewrite(targetUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}

			if("market".equals(scheme)) {
				launchIntentForScheme(Intent.ACTION_VIEW, UriRewriter.rewrite(targetUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}

			if("vnd.youtube".equals(scheme)) {
				launchIntentForScheme(Intent.ACTION_VIEW, UriRewriter.rewrite(targetUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}

			// Web URIs still load inside the view. Other URIs are turned into an http URI and
			// opened outside the app, and a missing handler only produces a toast.
			if(externalHandling) {
				String newTargetUrl = null;
				Uri newTargetUri = null;
				try {
					if(UriUtils.isWebUri(targetUri)) {
						lastUrl = targetUrl;
						return false;
					}

					newTargetUri = UriRewriter.toHttpUri(targetUri);
					newTargetUrl = newTargetUri.toString();
					try {
						IntentUtils.openExternalUrl(view.getContext(), newTargetUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = newTargetUrl;
					return true;
				} catch(Exception ex) {
					if (UriUtils.isWebUri(targetUri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.toDisplayString(targetUri))), Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
					} else if(newTargetUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(newTargetUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newTargetUrl;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)), Toast.LENGTH_SHORT).show();
						lastUrl = targetUrl;
					}

					return true;
				}
			}

        	if("file:///android_asset/webkit/".equals(targetUrl)) {
        		return false;
        	}
        	
        	if("about:blank".equalsIgnoreCase(targetUrl)) {
				Uri uri = Uri.parse(lastUrl);
				boolean launch = false;
        		if(uri != null) {
        			String scheme2= uri.getScheme();
        			launch = "mivorio".equals(scheme2) || "tel".equals(scheme2) || "mailto".equals(scheme2) ||
							 "geo".equals(scheme2) || "market".equals(scheme2) || "vnd.youtube".equals(scheme2) || "sms".equals(scheme2) || "smsto".equals(scheme2);
        		}
        		if(launch)
        		{
        			handleUrl(view, uri);
        		}
        		else
        		{
        			view.loadUrl(lastUrl);
        		}

				return true;
        	}

			// Any other URL is recorded and left to the WebView to load.
			lastUrl = targetUrl;
        	return false;
        }
    }
    
    /**
     * Does nothing until onCreateOptionsMenu has stored the refresh item.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      
      // Back steps through the WebView's history first and reaches the activity only when there is
      // none left.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
          webView.goBack();
          return true;
      }
        
      return super.onKeyDown(keyCode, event);
    }
    
	@Override
	public void onStart() {
		super.onStart();
	}
    
	@Override
	public void onStop() {
		super.onStop();
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Stored so that page start and finish can expand and collapse its action view.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showLoadingIndicator();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int id = item.getItemId();

		// Loads currentUrl rather than calling reload(), because after an error the view shows
		// about:blank and reload() would only repeat that page. reload() is used only when no page
		// has started yet.
		if (id == R.id.refresh) {
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();

        // Cleared so showConnectionError shows no dialog while the activity is in the background.
        resumed = false;
    }

    /**
     * Written by the view client callbacks and read by refresh and showConnectionError.
     */
    private String currentUrl;
    private boolean resumed;

    @Override
    public void onDestroy() {
        // The view is released before the superclass finishes teardown; it may already be null
        // after a renderer crash.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAds = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAds);
	}

	// Calls a no-argument WebView method by name via reflection, ignoring failures.
	private void invokeWebViewMethod( String name )
	{
		if (webView == null)
		{
			return;
		}

		try {
			// getMethod finds only public methods with no parameters, including inherited ones.
			final Method method = WebView.class.getMethod(name);
				method.invoke(webView);
		} catch (NoSuchMethodException nsme) {
		} catch (IllegalAccessException  iae) {
		} catch (InvocationTargetException ite) {
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}
}
