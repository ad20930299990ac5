/*
 * Shows a web page in a full-screen activity with a title bar, a back button and a progress
 * indicator. Callers use launch, or showPrivacyPolicy and showUserAgreement, which pick a hosted
 * page when the network is available and a bundled asset page otherwise. launch packs the URL,
 * title resource, alias and JavaScript flag into intent extras. onCreate reads them back,
 * configures the WebView and loads the URL. LoadingWebViewClient reports page start, finish, error
 * and navigation to a listener, which toggles progressBar.
 */
package com.lanvolia.videoeditor.videocreator.module.webview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import video.editor.app.common.base.activity.BaseActivity;
import app.util.Logger;
import video.util.VideoUtils;
import video.editor.app.common.base.util.StatusBarUtils;

import com.qingying.videoeditor.videocreator.R;

public class VMWebViewActivity extends BaseActivity {

    /**
     * Intent extra keys shared by launch and onCreate; renaming a key in one place without the
     * other loses that value.
     */
    private static final String URL = "url";
    private static final String TITLE = "title";
    private static final String TITLE_STRING = "title_string";
    private static final String ENABLE_JS = "enable_js";
    private static final String ACTIVITY_ALIAS = "activity_alias";

    /**
     * When online the hosted page is shown, and offline the copy under android_asset is used;
     * JavaScript stays off in both cases.
     */
    public static void showPrivacyPolicy(Context context) {
        if (VideoUtils.isNetworkAvailable(context)){
            launch(context, "https://static.example/privacy-policy.html", R.string.vids_privacy_policy, "隐私权政策页", false);
        } else {
            launch(context, "file:///android_asset/privacy-policy.html", R.string.vids_privacy_policy, "隐私权政策页", false);
        }
    }

    /**
     * Unlike the privacy page, JavaScript is on only for the hosted page; the asset copy loads
     * with it off.
     */
    public static void showUserAgreement(Context context) {
        if (VideoUtils.isNetworkAvailable(context)){
            launch(context, "https://static.example/user-agreement.html", R.string.vids_about_protocol, "用户协议页", true);
        } else {
            launch(context, "file:///android_asset/user-agreement.html", R.string.vids_about_protocol, "用户协议页", false);
        }
    }


    /**
     * titleRes must be a string resource id, because onCreate passes it to getString.
     */
    public static void launch(Context context, String url, int titleRes, String activityAlias , boolean enableJs) {
        Intent intent = new Intent(context, VMWebViewActivity.class);
        intent.putExtra(URL, url);
        intent.putExtra(TITLE, titleRes);
        intent.putExtra(ACTIVITY_ALIAS, activityAlias);
        intent.putExtra(ENABLE_JS, enableJs);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vids_webview_activity);
        StatusBarUtils.setStatusBarColor(this, this.getResources().getColor(R.color.vids_white), true);
        StatusBarUtils.initStatusBar(this);

        Intent intent = getIntent();
        String url = intent.getStringExtra(URL);
        // Without a URL there is nothing to load, so the activity closes before any view is wired.
        if (TextUtils.isEmpty(url)) {
            this.finish();
            return;
        }
        // A literal title extra takes precedence over the resource id; if neither is set, the app
        // name is used.
        String titleString = intent.getStringExtra(TITLE_STRING);
        if (TextUtils.isEmpty(titleString)) {
            titleString = getString(intent.getIntExtra(TITLE, R.string.app_name));
        }
        TextView titleTextView = findViewById(R.id.vids_white_title);
        titleTextView.setText(titleString);
        findViewById(R.id.vids_white_back).setOnClickListener(v -> this.finish());
        // Assigned before the listener below is created, because the listener reads this field
        // each time a page starts or stops loading.
        progressBar = findViewById(R.id.progress_bar);

        boolean enableJS = intent.getBooleanExtra(ENABLE_JS, false);
        LoadingWebViewClient loadingWebViewClient = new LoadingWebViewClient();
        loadingWebViewClient.listener = loading -> {
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        };

        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // Form data and passwords are not stored and zoom is off; JavaScript follows the launch
        // flag and defaults to off.
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(enableJS);

        // The client is set before loadUrl so that onPageStarted for the first page already
        // reaches the listener.
        webView.setWebViewClient(loadingWebViewClient);
        webView.loadUrl(url);

        Logger.log("webview", "url:" + url);
    }

    /**
     * Each callback checks listener for null, so this client also works with no listener attached
     * and then only logs.
     */
    public static class LoadingWebViewClient extends WebViewClient {
        public LoadingListener listener;

        public interface LoadingListener {
            void onLoadingChanged(boolean loading);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.log("webview", "onPageStarted:");
            if (listener != null) {
                listener.onLoadingChanged(true);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (listener != null) {
                listener.onLoadingChanged(false);
            }
        }

        /**
         * An error clears the loading state; if onPageFinished also arrives, hiding the indicator
         * again has no further effect.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (listener != null) {
                listener.onLoadingChanged(false);
            }
        }

        /**
         * Shows loading as soon as a link is followed, before onPageStarted fires; returning the
         * superclass result lets the WebView load the link itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (listener != null) {
                listener.onLoadingChanged(true);
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    /**
     * Set in onCreate, and left null if the activity finishes early because the URL is missing.
     */
    public View progressBar;
}
