/*
 * Handles WebView callbacks for two kinds of owner. Kind 1 serves a WebViewController: a spinner
 * runs while a page loads, back and forward follow history, a one-time message and a screen_view
 * event follow each load, errors are logged and SSL errors cancel. Other kinds keep the default
 * behaviour there. For link handling, kind 0 opens web links from a content cell in a new
 * WebViewController fragment, while any other kind treats the owner as a WebViewController and
 * routes documents and non-web schemes.
 */
package com.welriria.apis;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import app.core2.MainApplication;

import java.net.URLEncoder;

public final class WebPageClient extends WebViewClient {
	public final int kind;

	public final Object owner;

	public WebPageClient(Object owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		switch (kind) {
		case 1:
			WebViewController controller = (WebViewController) this.owner;

			controller.backButton.setEnabled(view.canGoBack());
			controller.forwardButton.setEnabled(view.canGoForward());
			break;
		default:
			super.onLoadResource(view, url);
			break;
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		switch (kind) {
		case 1:
			MainApplication.showSpinner(null);

			WebViewController controller = (WebViewController) this.owner;

			controller.backButton.setEnabled(view.canGoBack());
			controller.forwardButton.setEnabled(view.canGoForward());

			if (controller.args.containsKey("message")) {

				MainApplication.showWarning(
						"",
						controller.args.getString("message"));
				// Removing the message from args means it is shown after the first finished page
				// only, not after later navigations.
				controller.args.remove("message");
			}

			// The title falls back from the pageTitle argument to the page's own title and then to
			// "Untitled"; the logged URL is the url argument, not the page just loaded.
			String title = controller.args.getString("pageTitle");

			if (title == null)
				title = view.getTitle();
			if (title == null)
				title = "Untitled";

			String pageUrl = controller.args.getString("url");

			Bundle params = new Bundle(4);
			params.putString("screen_class", "Web View");
			params.putString("screen_name", "Web Page");
			params.putString("app_web_page", title);
			params.putString("app_web_page_url", pageUrl);

			MainApplication.logEvent(params, "screen_view");
			break;
		default:
			super.onPageFinished(view, url);
			break;
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		switch (kind) {
		case 1:
			MainApplication.showSpinner("");
			break;
		default:
			super.onPageStarted(view, url, favicon);
			break;
		}
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request,
			WebResourceError error) {
		switch (kind) {
		case 1:
			Log.e("Error", error.getDescription().toString());
			break;
		default:
			super.onReceivedError(view, request, error);
			break;
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		switch (kind) {
		case 1:
			// cancel() stops the load instead of proceeding past the certificate error.
			handler.cancel();
			break;
		default:
			super.onReceivedSslError(view, handler, error);
			break;
		}
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view,
			WebResourceRequest request) {
		switch (this.kind) {
		case 0:
			String url = request.getUrl().toString();

			// Any URL starting with http, including https, becomes a new fragment, and returning
			// true stops this view from loading it; other URLs load in place.
			if (url.startsWith("http")) {

				WebViewController controller = WebViewController
						.newInstance(url, "");
				ContentHolder contentHolder = (ContentHolder) this.owner;
				SectionedListController listController = (SectionedListController) contentHolder.payload;
				listController.pa.replaceFragment(controller);

				return true;
			}

			return false;
		default:

			WebViewController controller = (WebViewController) this.owner;

			Uri uri = request.getUrl();
			String scheme = uri.getScheme();
			url = uri.toString();

			// Web and file URLs ending in .pdf or .docx are wrapped in the viewer; the viewer
			// check matters because the rewritten URL still ends in .pdf and would otherwise be
			// wrapped again on every load.
			if ("http".equals(scheme) || "https".equals(scheme)
					|| "file".equals(scheme))
				if (!url.contains("docs.google.com/viewer")
						&& (url.endsWith(".pdf") || url.endsWith(".docx"))) {

					// documents are shown through the embedded Google viewer
					try {
						String urlEnc = URLEncoder.encode(url, "UTF-8");
						url = "https://docs.google.com/viewer?embedded=true&url="
								+ urlEnc;
						controller.webView.loadUrl(url);
						return true;
					} catch (Exception e) {
						e.printStackTrace();
					}

					// If encoding fails, returning false lets the WebView load the original URL.
					return false;
				} else
					return false;

			// Any other scheme goes to another app through ACTION_VIEW; true is returned even when
			// no activity starts, so the WebView never loads such URLs itself.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			try {
				controller.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	}

}
