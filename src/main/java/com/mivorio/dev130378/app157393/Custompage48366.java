/*
 * Shows one web page in a WebView screen and decides, for each link the page follows, whether the
 * WebView loads it or another app opens it through an intent. onCreate configures the WebView and
 * installs a chrome client for storage quota and geolocation prompts. It also installs a view
 * client whose handleUrl routes every navigation, then loads an asset page named by an intent
 * extra, restored state, or a default URL from resources. A geolocation prompt parks its callback
 * and origin in shared fields until the rationale dialog or onRequestPermissionsResult answers it.
 * Page start and finish toggle isLoading, which drives the refresh menu item's expanded state.
 */
package com.mivorio.dev130378.app157393;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage48366 extends MivorioActivity {

	WebView webView;
    MenuItem refreshItem;
	/**
	 * -1 means not yet computed; onCreate fills it from the accent color only while it still holds
	 * -1.
	 */
	int cachedCategory = -1;
    private int pendingState = -1;
	
	/**
	 * When true, handleUrl converts non-web URLs and hands them to another app, and sms links go
	 * the same way. When false, sms and smsto get their own branch, other URLs load in the
	 * WebView, and about:blank replays the last URL.
	 */
	private boolean useExternalHandler = true;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it because the
	 * menu may be built after loading has already begun.
	 */
	private boolean isLoading = false;
	/**
	 * While false, the WebView's geolocation setting stays off and every location prompt is denied
	 * at once.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

    /**
     * Holds a single pending prompt; a second prompt arriving before the answer overwrites it.
     * Permission requests for it use request code 1.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    private static String[] locationPermissions = new String[]{ "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private final class CustomChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated need, so an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to answer immediately; the
                // third argument false means the WebView does not retain the decision and will ask
                // again.
                if (ContextCompat.checkSelfPermission(Custompage48366.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Custompage48366.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored so that the asynchronous permission result or dialog button can
                    // answer the page later.
                    geoCallback = callback;
                    geoOrigin = origin;

                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage48366.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Custompage48366.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = Custompage48366.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request with code 1, which
                                // onRequestPermissionsResult matches on; Cancel denies the page
                                // immediately.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage48366.this, locationPermissions, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Dismissing the dialog without pressing a button also counts as a denial,
                        // so the page's request always gets an answer.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Custompage48366.this);
                        builder.setMessage(message)
                                .setPositiveButton(android.R.string.ok, dialogClickListener)
                                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                                .setOnCancelListener(cancelListener);
                        final android.support.v7.app.AlertDialog dialog = builder.create();

                        dialog.show();
                    } else {
                        ActivityCompat.requestPermissions(Custompage48366.this, locationPermissions, 1);
                    }
                }
			} else {
				callback.invoke(origin, false, false);
			}
		}
	}
	
	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Records the most recent URL handled or handed off; the about:blank branch replays it.
		 */
		String lastUrl = "";
		
		/**
		 * Records the URI first, then returns false and shows a toast if building or starting the
		 * intent throws.
		 */
		private boolean launchUriIntent(Uri uri, String defaultMessageText) {
			lastUrl = uri.toString();
			boolean result = true;
			
			try {
				Intent intent = IntentHelper.createIntent(uri, defaultMessageText);
				startActivity(intent);
			} catch(Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				result = false;
			}
			
			return result;
		}
		
		/**
		 * Returns true when the app has consumed the navigation and the WebView must not load it,
		 * false to let the WebView load it. Schemes are tested in order: app links, tel, sms or
		 * smsto (only with the external handler off), mailto, geo, market, vnd.youtube, then
		 * everything else.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String urlString = uri.toString();
			
			if (UriUtils.isAppLink(uri)) {
				if (!IntentHelper.openAppLink(Custompage48366.this, uri)) {
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), 
							Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// Opens the dialer with ACTION_DIAL, which shows the number without placing the
				// call.
				Uri targetUri = UriIntentBuilder.buildIntent(UriUtils.getTelUri(uri), 5432);
				launchIntent(Intent.ACTION_DIAL, targetUri, R.string.dialer_not_available);
				return true;
			} else if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				Uri targetUri = UriIntentBuilder.buildIntent(uri, 5432);
				launchUriIntent(targetUri, scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				Uri targetUri = UriIntentBuilder.buildIntent(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				Uri targetUri = UriIntentBuilder.buildIntent(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				Uri targetUri = UriIntentBuilder.buildIntent(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				Uri targetUri = UriIntentBuilder.buildIntent(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, targetUri, R.string.no_app_found_to_open_url);
				return true;
			} else {
				// In this branch every path except a web URI returns true, so the WebView never
				// loads a URL it could not hand off.
				if (useExternalHandler) {
					Uri launchUri = null;
					String uriString = null;
					
					try {
						// Web and asset URLs return false, so the WebView loads them itself.
						// Every other scheme reaching this branch is converted and sent to an
						// outside browser.
						if (UriUtils.isWebUri(uri)) {
							lastUrl = urlString;
							return false;
						}
						
						// A failure during conversion, or any openUrl failure other than
						// ActivityNotFoundException, lands in the outer catch below.
						launchUri = UriIntentBuilder.toIntentUri(uri);
						
						uriString = launchUri.toString();
						try {
							IntentHelper.openUrl(view.getContext(), uriString);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						lastUrl = uriString;
						return true;
					} catch(Exception eiu) {
						// For a web URI the toast shows a formatted display string. Otherwise it
						// shows the converted URI if conversion succeeded, or the original URI if
						// it did not.
						if (UriUtils.isWebUri(uri))
							Toast.makeText(getApplicationContext(), 
									getString(R.string.failed_to_open_url, 
											UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), 
									Toast.LENGTH_SHORT).show();
						else {
							if (launchUri != null) {
								Toast.makeText(getApplicationContext(), 
										getString(R.string.failed_to_open_url, UriUtils.getDisplayString(launchUri)), 
										Toast.LENGTH_SHORT).show();
								
								lastUrl = uriString;
								return true;
							} else {
								Toast.makeText(getApplicationContext(), 
									getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), 
									Toast.LENGTH_SHORT).show();
							}
						}
						
						lastUrl = urlString;
						return true;
					}
				} else {
					// The asset webkit root is always loaded by the WebView itself.
					if ("file:///android_asset/webkit/".equals(urlString)) {
						return false;
					} else if ("about:blank".equalsIgnoreCase(urlString)) {
						Uri lastUri = Uri.parse(lastUrl);
						
						if (lastUri != null) {
							String lastScheme = lastUri.getScheme();
							boolean handled = "mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) 
									|| "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
									|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
							
							if (handled) {
								handleUrl(view, lastUri);
								return true;
							}
						}
						
						view.loadUrl(lastUrl);
						return true;
					} else {
						lastUrl = urlString;
						return false;
					}
				}
			}
		}
		
		/**
		 * A message id of 0 suppresses the toast. The boolean result reports whether startActivity
		 * succeeded, but the handleUrl branches that call this return true either way.
		 */
		private boolean launchIntent(String action, Uri uri, int errorMessageId) {
			lastUrl = uri.toString();
			boolean result = true;
			
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
			} catch(Exception ex) {
				if (errorMessageId != 0) {
					Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
				}
				result = false;
			}
			
			return result;
		}
		
		/**
		 * API 24 and later call this overload; both overloads share handleUrl so the routing is
		 * identical.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
			return handleUrl(view, uri);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is swallowed by returning true, and lastUrl takes that value.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			} else {
				Uri uri = Uri.parse(url);
				return handleUrl(view, uri);
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the loading state, collapses the refresh action view and flushes cookies to
			// storage.
			isLoading = false;
            if ( refreshItem != null ) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Pairs with onPageFinished; if the menu is not created yet, onCreateOptionsMenu
			// applies the loading state later.
			isLoading = true;
            setRefreshLoading();
        }
	}

    /**
     * Calls a no-argument WebView method by name through reflection. A missing method or an
     * exception inside it is swallowed, so the lifecycle callbacks carry on.
     */
    private void invokeWebViewMethod( String method )
    {
        if ( webView != null ) {
            try {
                WebView.class.getMethod( method ).invoke( webView );
            } catch (NoSuchMethodException |IllegalAccessException|InvocationTargetException ex) {
            }
        }
    }

    private static boolean isAssetUrl(String url)
    {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (!"file".equals(uri.getScheme()) || path == null || !path.startsWith("/android_asset/"))
            return false;
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment.trim()))
                return false;
        }
        return true;
    }

    protected final void setRefreshLoading()
    {
        if ( refreshItem != null ) android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage48366_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,"material");
    }

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Computed once per instance.
        if ( cachedCategory == -1 ) cachedCategory = ColorHelper.getAccentColor(this);

        setToolbarTitle(R.string.Custompage48366_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onPause and
		// onResume.
		CookieSyncManager.createInstance( this );
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomChromeClient());

        if (geolocationEnabled)
        	webView.getSettings().setGeolocationEnabled(true);
        
        webView.setWebViewClient(new CustomWebViewClient());
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

		// Add support for HTML5 database and DOM storage.
		webView.getSettings().setDatabaseEnabled(true);
		// The database path is built from the package name, for example
		// /data/data/<package>/databases/.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// API 21 and later: allow mixed content in compatibility mode and accept third-party
		// cookies for this WebView.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
		
        if (Build.VERSION.SDK_INT > 7) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        
        // zoomEnabled drives built-in zoom, zoom support, overview mode and wide viewport
        // together, while the on-screen zoom buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        
        webView.getSettings().setDisplayZoomControls(false);
        
        webView.getSettings().setSupportZoom(this.zoomEnabled);
    	webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    	webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        
        // Downloads go to a VIEW intent with the reported MIME type; if no app matches, the URL is
        // opened instead.
        webView.setDownloadListener(new DownloadListener() {  			
  			@Override
  			public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) { 		
  				// Support downloads natively by passing off to an app that can handle it
  				Intent i = new Intent(Intent.ACTION_VIEW);
  				i.setDataAndType(Uri.parse(url), mimetype);
  				try {
  					startActivity(i);
  				} catch(ActivityNotFoundException ex) {
  					// All else fails, pass the URL to the browser
  					IntentHelper.openUrl(webView.getContext(), url);
  				}
  			}
  	    });
        
        String pageId = "";
        Intent intent = getIntent();
        if (intent != null)
        	pageId = intent.getStringExtra("com.mivorio.dev130378.app157393.NAVIGATION_PAGE");
        if (pageId == null || pageId.equals("")) {
            if (savedInstanceState != null)
                webView.restoreState(savedInstanceState);
            else
                webView.loadUrl(getString(R.string.Custompage48366_webview_content));
        } else {
	        String url = "file:///android_asset/" + "Custompage48366" + pageId;
	        // A candidate that fails the asset check, such as one containing "..", falls back to
	        // the default URL.
	        if (isAssetUrl(url))
	            webView.loadUrl(url);
	        else
	            webView.loadUrl(getString(R.string.Custompage48366_webview_content));
        }
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}

    @Override
    protected void onPause()
    {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }
    
    @Override
	public void onBackPressed() {
    	super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);	
        // Catches up if onPageStarted ran before the menu existed.
        if (isLoading) setRefreshLoading();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first and leaves the activity only when there is no
	    // history left.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.refresh) {
        	if (webView != null)
        		webView.reload();
        	return true;
        } else {
        	return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which is used only when no page extra is present.
		webView.saveState(outState);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
        // Only request code 1 with a pending prompt is handled here; anything else goes to the
        // superclass.
        if ( requestCode != 1 || geoCallback == null || geoOrigin == null )
        {
            super.onRequestPermissionsResult(requestCode,permissions,grantResults);
            return;
        }
        // An empty grantResults array counts as denied. Otherwise every entry must be granted, so
        // fine granted with coarse denied yields false.
        boolean allAccepted = false;
        if ( grantResults.length>0 )
        {
            allAccepted = true;
            for ( int i : grantResults )
            {
                if ( i!= PackageManager.PERMISSION_GRANTED ) {
                    allAccepted = false;
                    break;
                }
            }
        }
        geoCallback.invoke(geoOrigin,allAccepted,false);
        // Cleared so that a later result with code 1 and no pending prompt falls through to the
        // superclass.
        geoCallback = null;
        geoOrigin = null;
	}
}
