/*
 * Row holder that wraps, by kind, either a web view showing HTML (kind 1) or a text cell with a
 * tappable icon (any other kind). The constructor inflates the matching layout and fills
 * contentView and payload with different objects for each kind, and both setEnabledState and
 * loadHtml depend on those types.
 */
package com.welriria.apis;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppUtils;
import app.core2.MainApplication;
import util.UrlBuilder;

public abstract class ContentHolder extends BaseRowHolder {

    public final int kind;
    public final View contentView;
    public final Object payload;

    public ContentHolder(SectionedListController adapter, int kind) {
        // Kind 1 inflates webview_cell and every other kind inflates text_cell, into the adapter's
        // recycler view without attaching.
        super(adapter, adapter.vInflater.inflate(
                kind == 1 ? R.layout.webview_cell : R.layout.text_cell,
                adapter.recyclerView, false));

        // Set before the switch because setEnabledState, which is called in the kind 1 branch,
        // reads it.
        this.kind = kind;
        final View view = this.itemView;
        switch (kind) {
            default:
                // For text cells, contentView is the icon and payload is the title view. The row
                // itself ignores clicks, and only the icon passes clicks to this holder.
                View contentView = (ImageView) view.findViewById(R.id.iconImageView);
                this.contentView = contentView;
                this.payload = (TextView) view.findViewById(R.id.titleTextView);
                view.setOnClickListener(null);
                contentView.setOnClickListener(this);
                break;
            case 1:
                // For web cells, payload is the adapter itself, and the view starts disabled.
                this.payload = adapter;
                contentView = view.findViewById(R.id.content_webView);
                this.contentView = contentView;
                WebView wView = (WebView) contentView;
                wView.setWebViewClient(new WebPageClient(this, 0));
                wView.setBackgroundColor(MainApplication.instance.getColor(R.color.app_background));
                this.setEnabledState(false);
                break;
        }
    }

    @Override
    public void setEnabledState(boolean b) {
        // Only kind 0 toggles just the icon. Kind 1 and every other kind use the base behaviour,
        // even kinds that were given a text cell.
        switch (this.kind) {
            case 0:
                ((ImageView) this.contentView).setEnabled(b);
                break;
            default:
                super.setEnabledState(b);
                break;
        }
    }

    /**
     * Works only for kind 1, since contentView is cast to WebView; other kinds hold an ImageView
     * and the cast throws. A null html loads the head wrapper around empty content. The urlBase
     * value from settings serves as the base URL, so relative links in the page resolve against
     * it.
     */
    public void loadHtml(String html) {
        if (html == null)
            html = "";
        WebView wView = (WebView) this.contentView;
        final String baseUrl = MainApplication.storage.settings.getString("urlBase");
        html = UrlBuilder.build(new StringBuilder(), AppUtils.htmlHead, html);
        wView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }
}
