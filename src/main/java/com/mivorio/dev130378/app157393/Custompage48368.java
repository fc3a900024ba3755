/*
 * Hosts a WebView screen that loads either a page named by an intent extra from the bundled
 * assets, or a default page from resources, or the WebView state saved in the bundle. A chrome
 * client sets database quotas and turns geolocation prompts into runtime permission requests; it
 * keeps the pending callback and origin in fields that onRequestPermissionsResult answers for
 * request code 1. A view client sends each navigation through handleUrlOverride, which passes
 * special schemes to other apps as intents and keeps lastUrl so that an about:blank navigation can
 * replay or reload the previous target. Page start and finish set pageLoading and expand or
 * collapse the refresh menu item, while lifecycle methods pause and resume the WebView and cookie
 * sync.
 */
package com.mivorio.dev130378.app157393;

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
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage48368 extends MivorioActivity {
    /**
     * Requested together with code 1, and onRequestPermissionsResult grants geolocation only when
     * every entry in the result is granted.
     */
    private static String[] locationPermissions =
            new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by all instances; isParentReachable asks it, with the "material" argument, whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker sharedUtil = new MivorioActivity.ParentChecker();
    WebView webView;
    MenuItem refreshMenuItem;
    /**
     * A value of -1 means not yet set, and onCreate fills it from ColorHelper.getAccentColor.
     */
    int themeId = -1;
    private int pendingValue = -1;
    /**
     * When true, links that no earlier scheme branch matches are opened outside the WebView, and
     * sms/smsto links fall through to that branch instead of going to launchUriIntent.
     */
    private boolean externalLinkHandling = true;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built during a load still shows the loading state.
     */
    private boolean pageLoading = false;
    /**
     * When false, the WebView geolocation setting is left at its default and every geolocation
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds the geolocation prompt that is waiting for a permission result, together with
     * geoOrigin; both are null when no prompt is waiting.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String name) {
        // Does nothing until onCreate has assigned webView.
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(name);
                // An exception thrown inside the invoked WebView method arrives as
                // InvocationTargetException and is swallowed as well.
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the action view shows the loading state, and onPageFinished collapses it again.
     * Before the menu exists refreshMenuItem is null, so this does nothing; onCreateOptionsMenu
     * calls it again if a load is already running.
     */
    protected final void updateRefreshIcon() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage48368_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedUtil.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the first creation of this instance sets the accent color; a value already stored
        // is kept.
        if (themeId == -1) {
            themeId = ColorHelper.getAccentColor(this);
        }

        setToolbarTitle(R.string.Custompage48368_activity_title);

        // The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
        // fetch it with getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        // The setting is only ever switched on here; with geolocationEnabled false it keeps the
        // WebView default.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name, so for example package "a.b" gives
        // "/data/data/a.b/databases/".
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed content mode and the third-party cookie API need API 21, so older versions
        // skip both settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are hidden in every case.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Each download is offered to an app that can view the URL with the server's MIME type; if
        // no such app exists, the URL goes to IntentHelper.openUrl instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                Intent mediaHandler = new Intent(Intent.ACTION_VIEW);
                mediaHandler.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(mediaHandler);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Custompage48368.this.webView.getContext(), url);
                }
            }
        });

        // Load the URL
        String url = "";
        final Intent intent = getIntent();

        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev130378.app157393.NAVIGATION_PAGE");
        }
        if (url == null || url.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Custompage48368_webview_content));
            }
        } else {
            final String baseUrl = "file:///android_asset/";
            StringBuilder sb = new StringBuilder();
            sb.append(baseUrl);
            sb.append("Custompage48368");
            sb.append(url);
            url = sb.toString();
            webView.loadUrl(url);
        }

        // The same ad load runs again in onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);

        // Stored so that the page callbacks can expand and collapse it later.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            updateRefreshIcon();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the WebView history; only when there is no earlier
        // page does the activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Returns true even when webView is null, so the refresh item always counts as handled.
        if (itemId == R.id.refresh) {
            if (webView != null) {
                webView.reload();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Called by name through invokeWebViewMethod; cookie sync stops while paused and restarts
        // in onResume.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a prompt is waiting; any other result, or one that
        // arrives after the pending fields were cleared, goes to super.
        if (requestCode != 1 ||
                geoCallback == null ||
                geoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array counts as denied, and one denied entry denies the whole
        // request; for example {GRANTED, DENIED} gives false.
        boolean granted = false;
        if (grantResults.length > 0) {
            granted = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }

        // The third argument, false, tells the WebView not to keep the decision, so the next
        // request from this origin prompts again.
        geoCallback.invoke(geoOrigin, granted, false);
        // Clearing both fields marks that no prompt is waiting any more.
        geoCallback = null;
        geoOrigin = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history into the bundle that onCreate restores when no page extra is
        // given.
        webView.saveState(outState);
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
    protected void setContentView() {
        // The layout must contain the webView1 and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    private final class CustomWebChromeClient extends WebChromeClient {
        /**
         * The new quota ignores currentQuota and totalUsedQuota; for example, an estimated size of
         * 5 MB yields a quota of 10 MB.
         */
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota, long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {

            // Grant twice the estimated database size as the new quota
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With geolocation off, the prompt is denied without asking the user.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            boolean hasFineLocation =
                    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage48368.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
            boolean hasCoarseLocation =
                    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage48368.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
            // Both permissions must already be granted; if only one is held, both are requested
            // again.
            if (hasFineLocation && hasCoarseLocation) {
                // Permissions already granted, so allow geolocation immediately
                callback.invoke(origin, true, false);
                return;
            }

            // Stored before any request so that onRequestPermissionsResult and the dialog
            // listeners can answer this same prompt.
            geoCallback = callback;
            geoOrigin = origin;

            // Try to request the permission
            final boolean requestPermissionsDirectly = !ActivityCompat.shouldShowRequestPermissionRationale(Custompage48368.this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(Custompage48368.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            // If neither permission needs a rationale, the system request is sent directly;
            // otherwise an explanatory dialog comes first.
            if (requestPermissionsDirectly) {
                ActivityCompat.requestPermissions(
                        Custompage48368.this,
                        locationPermissions,
                        1);
                return;
            }

            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        // BUTTON1 is the positive OK button, which sends the same code-1 request,
                        // and BUTTON2 is the negative Cancel button, which denies the prompt.
                        case DialogInterface.BUTTON1:
                            ActivityCompat.requestPermissions(
                                    Custompage48368.this,
                                    locationPermissions,
                                    1);
                            break;
                        case DialogInterface.BUTTON2:
                            geoCallback.invoke(geoOrigin, false, false);
                            break;
                    }
                }
            };
            // Dismissing the dialog without pressing a button also denies the prompt.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    geoCallback.invoke(geoOrigin, false, false);
                }
            };
            new android.support.v7.app.AlertDialog.Builder(Custompage48368.this)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, onClickListener)
                    .setNegativeButton(android.R.string.cancel, onClickListener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }
    }

    private final class CustomWebViewClient extends WebViewClient {
        /**
         * The last URL this client loaded or launched; it starts empty, and the about:blank branch
         * replays or reloads it.
         */
        String lastUrl = "";

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        private boolean handleUrlOverride(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App links go to IntentHelper.openAppLink, and the WebView load is cancelled whether
            // or not that call succeeds; a failure only shows a toast.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.openAppLink(Custompage48368.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                Uri telUri = UriIntentBuilder.buildIntent(UriUtils.getTelUri(uri), 5432);
                launchIntentWithToast(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!externalLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = UriIntentBuilder.buildIntent(uri, 5432);
                launchUriIntent(smsUri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, UriIntentBuilder.buildIntent(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, UriIntentBuilder.buildIntent(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, UriIntentBuilder.buildIntent(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntentWithToast(Intent.ACTION_VIEW, UriIntentBuilder.buildIntent(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (externalLinkHandling) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isWebUri(uri)) {
                        lastUrl = urlString;
                        return false;
                    }
                    externalUri = UriIntentBuilder.toIntentUri(uri);
                    externalUrl = externalUri.toString();
                    // A missing handler is caught here and reported by a toast, so it still
                    // returns true; only other exceptions reach the outer catch.
                    try {
                        IntentHelper.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ignored) {
                }

                // The fallbacks run in a fixed order: a web URI toast, then a toast for the
                // converted URI, then a toast for the original URI. Each one cancels the load.
                if (UriUtils.isWebUri(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayString(uri))),
                            Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = urlString;
                    return true;
                }

                // A non-null externalUri means the conversion succeeded and a later step threw.
                if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                }

                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
                lastUrl = urlString;
                return true;
            } else {
                // With external handling off, the WebView's internal asset base URL always loads
                // in place.
                if ("file:///android_asset/webkit/".equals(urlString)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(urlString)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    boolean isHandledScheme = false;
                    if (lastUri != null) {
                        scheme = lastUri.getScheme();
                        isHandledScheme =
                                "mivorio".equals(scheme) ||
                                        "tel".equals(scheme) ||
                                        "mailto".equals(scheme) ||
                                        "geo".equals(scheme) ||
                                        "market".equals(scheme) ||
                                        "vnd.youtube".equals(scheme) ||
                                        "sms".equals(scheme) || "smsto".equals(scheme);
                    }
                    if (isHandledScheme) {
                        handleUrlOverride(view, lastUri);
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                }

                // Any other URL loads in the WebView and becomes lastUrl.
                lastUrl = urlString;
                return false;
            }
        }

        /**
         * Records the target before launching so that about:blank can replay it. Any exception
         * from startActivity returns false and shows a toast, unless the resource id is 0.
         */
        private boolean launchIntentWithToast(String action, Uri uri, int errorMessageResId) {
            lastUrl = uri.toString();
            try {
                Intent handleIntent = new Intent(action, uri);
                startActivity(handleIntent);
            } catch (Exception e) {
                if (errorMessageResId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            return true;
        }

        /**
         * IntentHelper.createIntent builds the intent from the scheme; if the launch fails, the
         * toast always appears.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent handleIntent = IntentHelper.createIntent(uri, scheme);
                startActivity(handleIntent);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }

        /**
         * On API 24 and later this overload is used; both overloads lead to handleUrlOverride.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL cancels the load and is still recorded as lastUrl.
            if (null == url || url.equals("")) {
                lastUrl = url;
                return true;
            } else {
                return handleUrlOverride(view, Uri.parse(url));
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        /**
         * Ends the loading state, collapses the refresh item and flushes cookies to storage.
         */
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        /**
         * Starts the loading state and expands the refresh item when the menu exists.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageLoading = true;
            updateRefreshIcon();
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
}
