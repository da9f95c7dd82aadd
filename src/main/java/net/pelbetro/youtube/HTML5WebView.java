/*
 * Builds its own screen by inflating custom_screen and placing itself in main_content, with
 * JavaScript on and an inner chrome client for fullscreen video. When the page asks for
 * fullscreen, the client moves the page's view into fullscreen_custom_content, keeps its callback
 * in the shared fields and hides the content frame. Hiding reverses these steps and reports back
 * through the callback. Callers query and end that mode with inCustomView and hideCustomView, and
 * put getLayout() on screen, since the web view already has a parent.
 */
package net.pelbetro.youtube;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.innoapi.InnoControlApi;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A web view for HTML5 pages. It sits in the main_content of the custom_screen layout and shows
 * the page's fullscreen video in fullscreen_custom_content in place of the page.
 */
public class HTML5WebView extends WebView {

	private FrameLayout mLayout;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private MyWebChromeClient mWebChromeClient;

	public HTML5WebView(Context context, InnoControlApi innoCtrlApi) {
		super(context);

		// Inflated with no parent, so the layout is free to be attached by whoever calls
		// getLayout().
		mLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.custom_screen, null);
		mContentView = mLayout.findViewById(R.id.main_content);
		mCustomViewContainer = mLayout.findViewById(R.id.fullscreen_custom_content);

		getSettings().setJavaScriptEnabled(true);
		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);
		setWebViewClient(new WebViewClient());

		// A view may have one parent only, so after this line the web view cannot be added
		// anywhere else.
		mContentView.addView(this);
	}

	public FrameLayout getLayout() {
		return mLayout;
	}

	public boolean inCustomView() {
		return mCustomView != null;
	}

	/**
	 * Goes through the chrome client, so an app-side exit runs the same teardown and callback as
	 * one started by the page.
	 */
	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	/** Ends the page that shows. */
	public void close() {
		// Loading stops first, so the blank page is not overtaken by the one still loading.
		stopLoading();
		loadUrl("about:blank");
	}

	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// View and callback are kept so onHideCustomView can remove the view and report back
			// later.
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mContentView.setVisibility(View.GONE);
			mCustomViewContainer.setVisibility(View.VISIBLE);
		}

		@Override
		public void onHideCustomView() {
			// A hide with nothing shown, such as a second call, returns without touching the
			// layout or calling a callback.
			if (mCustomView == null) {
				return;
			}
			mCustomViewContainer.removeView(mCustomView);
			// Cleared before the callback runs, so inCustomView is already false by then.
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			mContentView.setVisibility(View.VISIBLE);
			mCustomViewCallback.onCustomViewHidden();
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			// The bitmap is decoded again on each call.
			return BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
		}

		@Override
		public View getVideoLoadingProgressView() {
			// Each call inflates a fresh view with no parent.
			return LayoutInflater.from(getContext()).inflate(R.layout.video_loading_progress, null);
		}
	}
}
