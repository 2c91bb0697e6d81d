/*
 * Hosts a WebView for one URL from the intent, with JavaScript on. A WebViewClient keeps http and
 * https links inside the view and hands every other scheme to an ACTION_VIEW intent, while a
 * WebChromeClient drives the progress bar and the toolbar title. Saved state carries the WebView's
 * history across re-creation, Back walks that history before leaving, and the WebView is destroyed
 * with the activity. onCreate can finish before mWebView is set, so the later methods check it for
 * null.
 */
package com.solrelix.highthere.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.solrelix.highthere.R;

/**
 * Shows the page named by the EXTRA_URL extra. The toolbar shows the page's title (its host until
 * the title arrives) and its Up arrow closes the screen; Back first goes back through the pages
 * opened inside. Links to other than web pages (mail, app links) go to the apps that open them.
 */
public class WebViewActivity extends BaseFragmentActivity {

    /**
     * Intent extra key for the page URL; a missing or empty value closes the screen at once.
     */
    public static final String EXTRA_URL = "EXTRA_URL";

    private WebView mWebView;
    private ProgressBar mProgressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The host stands in as the title until onReceivedTitle sets the page's own.
            getSupportActionBar().setTitle(Uri.parse(url).getHost());
        }

        mProgressBar = (ProgressBar) findViewById(R.id.web_progress);
        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // A link with no scheme gives null here, which matches neither check, so it is
                // also sent out. Example: a mailto: link has the scheme mailto and goes to
                // ACTION_VIEW, while an https link returns false and loads here.
                String scheme = Uri.parse(link).getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                    // Nothing on the device opens it; the page stays as it is.
                }
                // True tells the WebView not to load the link itself, whether or not an app took
                // it.
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // The bar shows while progress is below 100 and goes away at 100, so each new page
                // brings it back.
                mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Empty titles are ignored, so the host set in onCreate stays.
                if (getSupportActionBar() != null && !TextUtils.isEmpty(title)) {
                    getSupportActionBar().setTitle(title);
                }
            }
        });

        // After re-creation the view comes back with its own history.
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            // restoreState gives null when the bundle holds no usable state, and the URL is then
            // loaded fresh.
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Saves the back and forward list that restoreState in onCreate reads.
            mWebView.saveState(outState);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Frees the WebView's resources before the activity goes.
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
