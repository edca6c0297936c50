/*
 * Stand-in for the host's module base class. The host has one window here: a FrameLayout that
 * holds the web view.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public abstract class UZModule {

	protected Activity mContext;
	private final UZWebView mWebView;

	public UZModule(UZWebView webView) {
		mWebView = webView;
		mContext = (Activity) webView.getContext();
	}

	/**
	 * A fixed view goes into the window over the page, any other into the web view, where it
	 * scrolls with the page.
	 */
	public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed, boolean unused) {
		if (fixed) {
			FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(params.width, params.height);
			frame.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
			((ViewGroup) mWebView.getParent()).addView(view, frame);
		} else {
			mWebView.addView(view, new AbsoluteLayout.LayoutParams(params.width, params.height, params.leftMargin, params.topMargin));
		}
	}

	public void removeViewFromCurWindow(View view) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public String makeRealPath(String path) {
		if (path.startsWith("fs://")) {
			return new File(mContext.getFilesDir(), path.substring(5)).getPath();
		}
		return path;
	}

	/** The host's configured value; here the JVM system property of that name. */
	public String getSecureValue(String key) {
		return System.getProperty(key);
	}

	protected void onClean() {
	}
}
