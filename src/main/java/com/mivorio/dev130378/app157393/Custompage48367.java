/*
 * Shows one screen of web content in a WebView and sends links the page should not load itself to
 * other apps through intents. PageViewClient decides for each navigation whether the WebView loads
 * it or an activity is started, and records the URL in lastUrl so an about:blank navigation can
 * retry or reload it. PageChromeClient grants storage quota and handles geolocation prompts,
 * holding the callback in pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult
 * answers request code 1. The lifecycle methods pause and resume the WebView and cookie syncing,
 * and they depend on onCreate having assigned webView and created the CookieSyncManager.
 * pageLoading links the page callbacks to the options menu, so the refresh item shows loading
 * whether the menu is built before or after a load starts.
 */
package com.mivorio.dev130378.app157393;

import android.annotation.TargetApi;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage48367 extends MivorioActivity {
	WebView webView;
	MenuItem refreshItem;
	int parentIndex = -1;
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it by reflection. A missing
	 * method, an access failure or an exception thrown by the method is swallowed, and a null
	 * webView is skipped.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}	
	}
	/**
	 * Shows the loading state by expanding the refresh item's action view. Before
	 * onCreateOptionsMenu sets refreshItem this does nothing, which is why onCreateOptionsMenu
	 * checks pageLoading again.
	 */
	protected final void setRefreshItemLoading() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Static, so every instance shares one checker; isParentReachable passes it this activity and
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Both location permissions are requested together with request code 1, and
	 * onRequestPermissionsResult reports a grant only if every result comes back granted.
	 */
	private static String[] locationPermissions = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	
	/**
	 * When true, a URI that matches none of the earlier scheme checks goes to the general external
	 * branch, and sms/smsto also end up there. When false, such URIs fall through to the asset and
	 * about:blank handling.
	 */
	private boolean handleExternalLinks  = true;
	
	/**
	 * Set in onPageStarted, cleared in onPageFinished, and read when the options menu is created.
	 */
	private boolean pageLoading = false;
	
	/**
	 * When false, onCreate leaves geolocation off in the WebView settings and every page prompt is
	 * denied.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
	 * onCreate.
	 */
	private boolean zoomEnabled = true;
	
	/**
	 * Set only while a permission request or rationale dialog is outstanding. It is cleared after
	 * onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}	
	
	private final class PageViewClient extends WebViewClient {		
		/**
		 * The last URL this client handled, opened or let load; the about:blank case re-dispatches
		 * or reloads it.
		 */
		String lastUrl = "";
		
		/**
		 * Builds the intent with IntentHelper.createIntent using the scheme. Any exception leads
		 * to a toast and false. lastUrl is set before the attempt, so it keeps the URI even on
		 * failure.
		 */
		private boolean openUriInApp(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent i = IntentHelper.createIntent(uri, scheme);
				startActivity(i);
				return true;
			} catch(Exception e) {
			}
			
			Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			return false;
		}		
		/**
		 * An errToastRes of 0 suppresses the toast on failure. The callers in handleUrlOverride
		 * ignore the return value and consume the URL either way.
		 */
		private boolean startIntentOrToast(String action, Uri uri, int errToastRes) {
			lastUrl = uri.toString();
			try {
				Intent i = new Intent(action, uri);
				startActivity(i);
				return true;
			} catch(Exception e) {
			}
			
			if (errToastRes != 0)
				Toast.makeText(getApplicationContext(), errToastRes, Toast.LENGTH_SHORT).show();
			return false;
		}

		
		/////////////////////////////
		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			
            // A null or empty URL is consumed, so the WebView loads nothing, and lastUrl takes
            // that value.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }

            // Parses the string so the pre-N and N+ overloads share one decision routine.
            return handleUrlOverride(view, Uri.parse(url));
		}
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }
        /**
         * Returning true means the WebView does not load the URI, and false lets it load in place.
         * The checks run in a fixed order: app links, then the fixed schemes, then the general
         * external branch, and last the asset and about:blank fallbacks.
         */
        private boolean handleUrlOverride(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String uriString = uri.toString();

            // Override URLs handled by the app
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage48367.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            ///////////////////////
            // Override URLs handled by phone app
            if ("tel".equals(scheme)) {
                // Uses ACTION_DIAL, so the dialer opens with the number and no call is placed. The
                // URI first passes through UriUtils.getTelUri and then
                // UriIntentBuilder.buildIntent.
                startIntentOrToast(Intent.ACTION_DIAL, UriIntentBuilder.buildIntent(UriUtils.getTelUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            ///////////////////////
            // Override URLs handled by messaging app
            if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                openUriInApp(UriIntentBuilder.buildIntent(uri, 5432), scheme);
                return true;
            }

            ///////////////////////
            // Override URLs handled by email apps
            if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriIntentBuilder.buildIntent(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            ///////////////////////
            // Override URLs handled by map apps
            if ("geo".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriIntentBuilder.buildIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            ///////////////////////
            // Override URLs handled by market apps
            if ("market".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriIntentBuilder.buildIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            ///////////////////////
            // Override URLs handled by youtube apps
            if ("vnd.youtube".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriIntentBuilder.buildIntent(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            ///////////////////////
            // Handle all other URLs
            if (handleExternalLinks)
            {
                Uri intentUri = null;
                String intentUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) { // load normally in the WebView
                        lastUrl = uriString;
                        return false;
                    }

                    intentUri = UriIntentBuilder.toIntentUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), intentUrl);
                    }
                    catch (android.content.ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = intentUrl;
                    return true;
                } catch(Exception e) {
                    if (UriUtils.isWebUri(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
                    } else if (intentUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = intentUrl;
                        return true;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                    }
                }
                lastUrl = uriString;
                return true;
            }


            // Reached only when handleExternalLinks is false; this exact asset URL loads normally.
            if ("file:///android_asset/webkit/".equals(uriString))
            {	// ensure file:///android_asset/webkit is local - don't override
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(uriString))
            {
                Uri lUrl = Uri.parse(lastUrl);
                boolean failedLoad = false;
                if (lUrl != null) {
                    String sc = lUrl.getScheme();
                    failedLoad =
                            "mivorio".equals(sc) ||
                            "tel".equals(sc) ||
                            "mailto".equals(sc) ||
                            "geo".equals(sc) ||
                            "market".equals(sc) ||
                            "vnd.youtube".equals(sc) ||
                            "sms".equals(sc) ||
                            "smsto".equals(sc);
                }
                if (failedLoad)
                {
                    handleUrlOverride(view, lUrl);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            } else {
                lastUrl = uriString;
                return false;
            }
        }

        /**
         * Marks loading and expands the refresh item if the menu already exists.
         */
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            
            pageLoading = true;
            setRefreshItemLoading();
		}

        /**
         * Collapses the refresh item and flushes cookies through the CookieSyncManager that
         * onCreate created.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

	}
	/**
	 * Handles storage quota requests and geolocation permission prompts for the page.
	 */
	private final class PageChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {  // Handle Local Storage
            // Grants twice the estimated size each time the quota is exceeded, e.g. an estimate of
            // 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        
        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation disabled, the prompt is denied. With both permissions already held,
            // it is allowed and not retained, since the third argument is false. Otherwise the
            // callback is parked and permission is requested, directly or after a rationale
            // dialog.
            if (geolocationEnabled) {
                // The value 0 equals PackageManager.PERMISSION_GRANTED; both permissions must be
                // held.
                if (ContextCompat.checkSelfPermission(Custompage48367.this, "android.permission.ACCESS_FINE_LOCATION") == 0
                        && ContextCompat.checkSelfPermission(Custompage48367.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    
                    // The rationale dialog appears only when the system asks for one for at least
                    // one of the two permissions.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage48367.this, "android.permission.ACCESS_FINE_LOCATION") &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Custompage48367.this, "android.permission.ACCESS_COARSE_LOCATION")) {

                        ActivityCompat.requestPermissions(Custompage48367.this, Custompage48367.locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel denies at once. OK starts the request, whose result
                                // arrives in onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Custompage48367.this, Custompage48367.locationPermissions, 1);
                                }
                            }
                        };
                        // Dismissing the dialog with back or by touching outside denies the
                        // origin, just like Cancel.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new android.support.v7.app.AlertDialog.Builder(Custompage48367.this).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, clickListener)
                                .setNegativeButton(android.R.string.cancel, clickListener)
                                .setOnCancelListener(cancelListener)
                                .create().show();
                    }
                }
            }
            else {
                callback.invoke(origin, false, false);
            }
        }
    }
	/**
	 * Handles only request code 1 while a callback is pending. Access is granted only if the array
	 * is non-empty and every entry is granted. Example: fine granted and coarse denied gives
	 * false, and an empty array gives false. The pending pair is cleared afterwards, and other
	 * codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean permissionGranted = false;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                    } else {
                        permissionGranted = false;
                        break;
                    }
                }
            } else {
                permissionGranted = false;
            }
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Custom Page";
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Custompage48367_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -1 marks parentIndex as unset, so it is filled from the accent color once.
		if (parentIndex == -1) {
			parentIndex = ColorHelper.getAccentColor(this);
		}

		setToolbarTitle(R.string.Custompage48367_activity_title);
		
		// Must run before onPageFinished, onPause or onResume call CookieSyncManager.getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		// Geolocation is turned on in the settings only when the flag allows it, in line with the
		// chrome client's prompt handling.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		
		webView.getSettings().setDatabaseEnabled(true);
	    // Builds the storage path for the WebView's databases from the package name.
	    String databasePath = "/data/data/" + getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);
		
	    webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and above, mixed content runs in compatibility mode and third-party cookies
		// are accepted.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(android.webkit.WebSettings.PluginState.ON);
		}
		
		// Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Opens a download as ACTION_VIEW with its URL and MIME type. If no activity matches, the
		// URL goes to IntentHelper.openUrl instead.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent= new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				
				try {
					startActivity(intent);
				} catch (android.content.ActivityNotFoundException e) {
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});
	
		
		String url = "";
		Intent i = getIntent();
		if (i != null) {
			url = i.getStringExtra("com.mivorio.dev130378.app157393.NAVIGATION_PAGE");
		}
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Custompage48367" + url;
			webView.loadUrl(url);
		} 
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} 
		else {
			webView.loadUrl(getString(R.string.Custompage48367_webview_content));
		}
		
		// Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history and leaves the activity only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.webview_options_menu, menu);
		// Captures the refresh item so page callbacks can toggle it, and shows loading at once if
		// a load began before the menu existed.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) setRefreshItemLoading();
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			// Reload is skipped while webView is null but the selection is still consumed.
			if (webView != null) webView.reload();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.CONTENT);
    }

    @Override
	protected void onPause() {
		super.onPause();
	
		// Pauses the WebView by reflection, then stops cookie syncing; onResume undoes both in the
		// same order.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {		
		super.onResume();
		
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}	

	@Override
	protected void onStart() {
		super.onStart();		
	}
	
	@Override
	protected void onStop() {
		super.onStop();		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's history in outState; onCreate restores it only when no navigation
		// extra is present.
		webView.saveState(outState);
	}
	
	@Override
	protected void setContentView() {
        setContentView(R.layout.webview_main);
    }
	
	@Override
	public String[] getParentClassNamesArray() {
		// Supplies the parent activity class names from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
