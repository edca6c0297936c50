/*
 * Stand-in for the hybrid-app host's web view (the host engine cannot be had here). The host
 * makes it with its Activity and puts it in a FrameLayout that is the window.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

public class UZWebView extends WebView {

	public UZWebView(Context context) {
		super(context);
	}
}
