/*
 * Returns false so that the WebView loads every link itself.
 */
package com.evvolia.mahjongking;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class MahjongKingWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading (WebView view, String url) {
		return false;
	}
}
