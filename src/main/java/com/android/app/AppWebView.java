/*
 * Shows a WebView over the activity's content and reports page events to native code through
 * loadFinish and nativeCall. setup must store the activity first, which the AndroidApp constructor
 * does. The constructor then builds the view later on the UI thread. Every method posts its work
 * to the UI thread and checks webView_ for null there, so a call made before that work runs, or
 * after destroy, changes nothing. Links with http, https, file or javascript schemes load in the
 * view; native: links go to nativeCall, and other links open outside the view through AppIntent.
 */
package com.android.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

//-----------------------------------------------------------------------------

public class AppWebView
{
	private static Activity activity_ = null;

	/**
	 * Created on the UI thread by the constructor's Runnable and cleared by destroy.
	 */
	private WebView webView_;

	/**
	 * Container added over the activity's existing content; each instance creates its own, since
	 * it starts null.
	 */
	private FrameLayout layout_;

	/**
	 * Set by onReceivedError, cleared only by loadUrl, and passed to loadFinish when a page
	 * finishes.
	 */
	private boolean isLoadError_;

	public static void setup(Activity activity)
	{
		activity_ = activity;
	}

	AppWebView()
	{
		isLoadError_ = false;
		// Without a stored activity no view is built.
		if (activity_ != null)
		{
			activity_.runOnUiThread(new Runnable()
			{
				public void run()
				{
					webView_ = new WebView(activity_);
					webView_.setFocusable(true);
					webView_.setFocusableInTouchMode(true);
					if (layout_ == null)
					{
						layout_ = new FrameLayout(activity_);
						activity_.addContentView(layout_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						layout_.setFocusable(true);
						layout_.setFocusableInTouchMode(true);
					}
					layout_.addView(webView_, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
				    WebViewClient webViewClient = new WebViewClient()
					{
						@Override
						public boolean shouldOverrideUrlLoading(WebView webView, String url)
						{
							// Returning false lets the WebView load these itself; every other
							// branch returns true, so the view does not navigate. For example
							// "native:close" calls nativeCall("close").
							if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://") || url.startsWith("javascript:"))
							{
								return false;
							}
							else if (url.startsWith("native:"))
							{
								String option = url.substring("native:".length());
								nativeCall(option);
							}
							else if (url.startsWith("browser:"))
							{
								// A link that no installed app opens is ignored.
								AppIntent.openUrl(url.substring("browser:".length()));
							}
							else
							{
								// Any other scheme is passed whole to AppIntent.openUrl.
								AppIntent.openUrl(url);
							}
					        return true;
						}

						@Override
				        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
						{
							isLoadError_ = true;
						}

						@Override
						public void onPageFinished(WebView webView, String url)
						{
							// Reports true if any error arrived since the last loadUrl, even when
							// this page loaded.
							loadFinish(isLoadError_);
						}
					};
					webView_.setWebViewClient(webViewClient);
					WebSettings webSettings = webView_.getSettings();
					webSettings.setSupportZoom(false);
					webSettings.setJavaScriptEnabled(true);
					webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
				}
			});
		}
	}

	public void clearCache(final boolean includeDiskFiles)
	{
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (webView_ != null)
				{
					webView_.clearCache(includeDiskFiles);
					webView_.clearHistory();
					webView_.clearMatches();
				}
			}
		});
	}

	public void destroy()
	{
		if (activity_ != null)
		{
			activity_.runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (webView_ != null)
					{
						// The view is removed from the container and the container from its
						// parent; the clients are cleared before destroy, so no later callbacks
						// reach native code.
						layout_.removeView(webView_);
						((ViewGroup) layout_.getParent()).removeView(layout_);
						webView_.setWebChromeClient(null);
						webView_.setWebViewClient(null);
						webView_.destroy();
						webView_ = null;
					}
				}
			});
		}
	}

	public void loadUrl(final String url)
	{
		// Cleared on the calling thread before the load is posted, so an error in the new page is
		// the only way loadFinish reports true.
		isLoadError_ = false;
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (webView_ != null)
				{
					webView_.loadUrl(url);
				}
			}
		});
	}

	public native void loadFinish(boolean error);

	public native void nativeCall(String option);

	public void setRect(int x, int y, int width, int height)
	{
		if (activity_ == null)
		{
			return;
		}
    	// Built on the calling thread; the margins put the view's top-left corner at x, y inside
    	// the container, and the sizes are in pixels.
    	final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.NO_GRAVITY);
	    params.setMargins(x, y, 0, 0);
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
			    if (webView_ != null)
			    {
			    	webView_.setLayoutParams(params);
			    }
			}
		});
	}

	public void setUseCache(final boolean useCache)
	{
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (webView_ != null)
				{
					WebSettings webSettings = webView_.getSettings();
					if (useCache)
					{
						// LOAD_DEFAULT follows the usual HTTP cache rules, while LOAD_NO_CACHE
						// always fetches from the network.
						webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
					}
					else
					{
						webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
					}
				}
			}
		});
	}

	public void setVisible(final boolean visible)
	{
		activity_.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (webView_ != null)
				{
					if (visible)
					{
						webView_.setVisibility(WebView.VISIBLE);
						// Focus goes to the container and then to the view so the page gets key
						// input; GONE also frees its layout space.
						layout_.requestFocus();
						webView_.requestFocus();
					}
					else
					{
						webView_.setVisibility(WebView.GONE);
					}
				}
			}
		});
	}
}
