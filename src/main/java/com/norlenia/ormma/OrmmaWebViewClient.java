/*
 * Sends a banner WebView's link loads and page-finished events to its OrmmaView: link loads become
 * onLinkClicked calls and are cancelled, and a finished page triggers onPageFinished. Any other
 * WebView keeps the default behaviour.
 */
package com.norlenia.ormma;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Client of an OrmmaView: hands the links the banner follows to the view, and tells it when the
 * banner's page has finished.
 */
public class OrmmaWebViewClient extends WebViewClient {

    public OrmmaWebViewClient() {
    }

    /**
     * The banner never navigates itself: a link goes to the view, which opens it only after the
     * user's touch.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (view instanceof OrmmaView) {
            ((OrmmaView) view).onLinkClicked(url);
            return true;
        }
        // Returning false lets a WebView that is not an OrmmaView load the URL itself.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The default handling runs before the view is told, so the base client always sees the
        // event.
        super.onPageFinished(view, url);
        if (view instanceof OrmmaView) {
            ((OrmmaView) view).onPageFinished();
        }
    }
}
