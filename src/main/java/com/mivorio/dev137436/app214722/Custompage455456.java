/*
 * Shows one web page in a WebView, with a toolbar, a refresh action and a banner ad, and decides
 * for each link whether the WebView loads it or another app handles it. onCreate configures the
 * WebView, installs ChromeClient for storage quota and location prompts and PageClient for
 * navigation, then loads one of three things: a named asset page from the launching intent, the
 * saved history, or the default page resource. PageClient records pageUrl and pageLoading, which
 * the refresh menu item and the load-error dialog read. The resumed flag, set in onResume and
 * cleared in onPause, keeps that dialog from opening while the activity is not in front. A
 * location prompt parks its callback in geoCallback and geoOrigin until the permission result or
 * the rationale dialog answers it.
 */
package com.mivorio.dev137436.app214722;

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

public class Custompage455456 extends MivorioActivity {
	/**
	 * True only between onResume and onPause; showLoadError checks it so that an error dialog is
	 * built only while the activity is in the foreground.
	 */
	private boolean resumed;
	/**
	 * Both are requested together under request code 1, which onRequestPermissionsResult matches
	 * to find this request.
	 */
	private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };

	WebView webView;
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper the first time.
	 */
	int themeId = -1;
	/**
	 * Null until onCreateOptionsMenu runs. An expanded action view marks a page as loading, and a
	 * collapsed one marks it as done.
	 */
	MenuItem refreshItem;

	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private int pendingCode = -1;
	/**
	 * The last URL other than about:blank that started loading. Refresh and Retry use it, and
	 * showLoadError uses it to tell main-page failures from others.
	 */
	private String pageUrl;
	/**
	 * When true, any link not matched by an earlier scheme check in handleUrl goes to the browser
	 * instead of the WebView. When false, those links load in place and sms links are sent by
	 * intent.
	 */
	private boolean openExternally = true;
	private boolean pageLoading = false;

	/**
	 * While false, every page location request is refused at once, and the WebView geolocation
	 * setting is left off.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Set only while a permission request or rationale dialog is pending, and cleared once the
	 * result has been delivered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time the quota runs out, so an estimate of 5 MB
            // gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            // The third argument, false, means the answer is not retained, so the page is asked
            // again on its next request.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Both fine and coarse location must already be granted to allow the prompt at once.
            if ((ContextCompat.checkSelfPermission(Custompage455456.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(Custompage455456.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
            {
                callback.invoke(origin, true, false);
                return;
            }

            // Kept because the answer arrives later, through onRequestPermissionsResult or the
            // dialog buttons.
            geoCallback = callback;
            geoOrigin = origin;

            // The explanation dialog is shown first when the system reports that either permission
            // was declined before.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage455456.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Custompage455456.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String permRationale = getString(R.string.location_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Custompage455456.this, locationPermissions, 1);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                geoCallback.invoke(geoOrigin, false, false);
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(Custompage455456.this).setMessage(permRationale)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or outside tap denies access like
                                // Cancel, so the page is not left waiting for an answer.
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        })
                        .create().show();
            }
            else {
                // No explanation is needed, so the request is made directly; the answer comes back
                // to onRequestPermissionsResult with code 1.
                ActivityCompat.requestPermissions(Custompage455456.this, locationPermissions, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the location request from ChromeClient is handled here. Other codes, or a result
        // with no pending callback, go to the superclass.
        if ((requestCode == 1) && (geoCallback != null) && (geoOrigin != null)) {
            boolean allGranted = true;

            // An empty result array, as from an interrupted request, counts as a denial. Otherwise
            // one denied permission denies the page: fine denied and coarse granted gives false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }

            geoCallback.invoke(geoOrigin, allGranted, false);
            // Cleared so that a later result cannot answer the same callback a second time.
            geoCallback = null;
            geoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * Calls a public no-argument WebView method by name through reflection. A missing method or a
	 * failure inside it is ignored, so callers never see an error, and nothing happens once
	 * webView is null.
	 */
	private void invokeWebViewMethod(String methodName) {
        if (webView == null) {
            return;
        }

		try {
			WebView.class.getMethod(methodName).invoke(webView);
		} catch (NoSuchMethodException e) {
			// do nothing
		} catch (IllegalAccessException e) {
			// do nothing
		} catch (InvocationTargetException e) {
			// do nothing
		}
	}

	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			// Puts the refresh item into its loading state; onPageFinished collapses it again.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    private final class PageClient extends WebViewClient {
        /**
         * The last URL that handleUrl loaded or passed to an app. A later request for about:blank
         * goes back to it.
         */
        String lastUrl = "";

        public PageClient() {
            super();
        }

        /**
         * Only a failure of the main page gets a response; errors on sub-resources, whose URL
         * differs from pageUrl, are ignored.
         */
        private void showLoadError(WebView view, String failingUrl) {
            if ((pageUrl == null) || !pageUrl.equals(failingUrl)) {
                return;
            }

            // The blank page replaces the error page. onPageStarted does not store about:blank in
            // pageUrl, so Retry still loads the page that failed.
            view.loadUrl("about:blank");

            // When the activity is paused or finishing, no dialog is shown, but the blank page
            // stays.
            if (!resumed || isFinishing()) {
                return;
            }

            final WebView webView = view;

            AlertDialog.Builder dlg = new AlertDialog.Builder(Custompage455456.this);
            dlg.setTitle("No Internet connection");
            dlg.setMessage("Please check your connection and try again.");
            dlg.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (pageUrl != null) {
                        webView.loadUrl(pageUrl);
                    }
                }
            });
            dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dlg.create().show();
        }

        /**
         * The older error callback passes the failing URL as a string, while the request-based one
         * below passes it inside the request; both go to showLoadError.
         */
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showLoadError(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            showLoadError(view, req.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed: returning true keeps the WebView from loading it.
            if ((url == null) || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            return handleUrl(view, req.getUrl());
        }

        /**
         * lastUrl is updated before the attempt. If building or starting the intent throws, a
         * toast is shown and false is returned.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = IntentUtils.buildIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * A messageResource of 0 means a failure shows no toast.
         */
        private boolean startIntentWithFallback(String intentType, Uri intentUri, int messageResource) {
            lastUrl = intentUri.toString();

            try {
                Intent intent = new Intent(intentType, intentUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (messageResource != 0) {
                    Toast.makeText(getApplicationContext(), messageResource, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();

            if (UrlUtils.isAppScheme(uri)) {
                if (!IntentUtils.tryOpenWithApp(Custompage455456.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = uri.toString();
                return true;
            }

            // The result of startIntentWithFallback is not used, so a tel link is consumed even
            // when no dialer opens.
            if ("tel".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_DIAL, UriUtils.toIntentUri(UrlUtils.getPhoneNumber(uri), 5432),
                        R.string.dialer_not_available);
                return true;
            }

            if (!openExternally && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                launchIntentForUri(UriUtils.toIntentUri(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriUtils.toIntentUri(uri, 5418),
                                                R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriUtils.toIntentUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriUtils.toIntentUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                startIntentWithFallback(Intent.ACTION_VIEW, UriUtils.toIntentUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            if (openExternally) {
                Uri intentUri = null;
                String intentUrl = null;

                try {
                    // URIs that UrlUtils flags as invalid are loaded by the WebView rather than
                    // sent to the browser.
                    if (UrlUtils.isInvalidUri(uri)) {
                        lastUrl = url;
                        return false;
                    }

                    intentUri = UriUtils.toIntentUri(uri);
                    intentUrl = intentUri.toString();

                    try {
                        IntentUtils.openInBrowser(view.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = intentUrl;
                    // This also runs after ActivityNotFoundException, so the link is consumed even
                    // when no browser opened.
                    return true;
                } catch (Exception ignored) {
                    // do nothing
                }

                // Reached only when something else in the try block threw. The toast names the
                // most converted form of the URI available, and the URL is consumed in every
                // branch.
                if (UrlUtils.isInvalidUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForMessage(UrlUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                }
                else if (intentUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(intentUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = intentUrl;
                    return true;
                }
                else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = url;
                return true;
            }

            // This asset page is the one link that always loads in the WebView, even when
            // openExternally is on.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }

            // A request for the blank page replays lastUrl instead: special schemes go back
            // through handleUrl, and anything else loads in the WebView.
            if ("about:blank".equalsIgnoreCase(url)) {
                Uri loadUri = Uri.parse(lastUrl);
                boolean resolve = false;

                if (loadUri != null) {
                    scheme = loadUri.getScheme();

                    resolve = "mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
                            "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                            "sms".equals(scheme) || "smsto".equals(scheme);
                }

                if (resolve) {
                    handleUrl(view, loadUri);
                }
                else {
                    view.loadUrl(lastUrl);
                }

                return true;
            }

            // This is an ordinary link with opening in the browser off, so it is recorded and
            // loaded in place.
            lastUrl = url;
            return false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Writes the cookies to storage after every page.
            CookieSyncManager.getInstance().sync();

            // Clearing history after the blank page stops the back key from returning to pages
            // loaded before it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Skipping about:blank keeps pageUrl on the real page for Refresh and Retry.
            if (!url.equals("about:blank")) {
                pageUrl = url;
            }

            pageLoading = true;
            updateRefreshItem();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Custompage455456_activity_title); }

	@Override
	protected String getActivityTypeForAnalytics() { return "Custom Page"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected void setContentView() { setContentView(R.layout.webview_main); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is looked up only once per instance.
		if (this.themeId == -1) {
			this.themeId = ThemeHelper.getThemeId(this);
		}

		setToolbarTitle(R.string.Custompage455456_activity_title);

		// Created before any getInstance call in onResume or onPageFinished, which rely on it
		// existing.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Databases are kept under the app's own data directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure sub-resources instead of
            // blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // zoomEnabled drives all four zoom and viewport settings together, while the on-screen
        // zoom buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download is handed to an app for its MIME type; if no app accepts it, the URL opens in
        // the browser instead.
        webView.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long size) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Custompage455456.this.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    IntentUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

		String pageName = "";
		Intent intent = getIntent();

		if (intent != null) {
			pageName = intent.getStringExtra("com.mivorio.dev137436.app214722.NAVIGATION_PAGE");
		}

		// With no page name, the saved history is restored after recreation; otherwise the default
		// page resource is loaded.
		if ((pageName == null) || pageName.equals("")) {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Custompage455456_webview_content));
			}
		} else {
			String assetUrl = "file:///android_asset/Custompage455456" + pageName;

			// A name with a ".." path part falls back to the default page instead of the asset.
			if (isAssetPath(Uri.parse(assetUrl))) {
				webView.loadUrl(assetUrl);
			} else {
				webView.loadUrl(getString(R.string.Custompage455456_webview_content));
			}
		}

		// The banner is attached here and again in onDelayedAdLoad.
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);
	}

	/**
	 * Returns false when any path segment, split again on '/' or '\', equals "..", as in "a/../b"
	 * or "a\..\b". Otherwise it returns true, including for an empty path.
	 */
	private static boolean isAssetPath(Uri uri) {
		for (String segment : uri.getPathSegments()) {
			for (String part : segment.split("[/\\\\]")) {
				if (part.equals("..")) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resumes the WebView and cookie syncing before resumed is set, so dialogs are allowed
		// again only after that.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

		resumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the WebView and stops cookie syncing while the activity is in the background.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saves the back and forward list so onCreate can restore it when the intent names no
			// page.
			webView.saveState(outState);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils2.ScrollDirection.NONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks the WebView history first, and the activity handles it only once no
		// earlier page is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		refreshItem = menu.findItem(R.id.refresh);

		// If a page started loading before the menu existed, the refresh item is put into its
		// loading state now.
		if (pageLoading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh: {
				if (webView != null) {
					// Refresh loads pageUrl rather than the current page, so after an error's
					// blank page it retries the page that failed. reload() is used only when no
					// page has started yet.
					if (pageUrl != null) {
						webView.loadUrl(pageUrl);
					}
					else {
						webView.reload();
					}
				}

				return true;
			}

			default: {
				return super.onOptionsItemSelected(item);
			}
		}
	}
}
