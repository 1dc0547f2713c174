/*
 * Binds a row that shows web content, chosen by kind. Kind 0 shows a conditions section either as
 * a remote page, with JavaScript and automatic image loading turned on, or as HTML stored in the
 * session's conditions. Kind 1 loads an event's description and any other kind one lift field
 * through loadHtml. The owner is cast to the matching controller, so a mismatched kind throws
 * ClassCastException.
 */
package com.welriria.apis;

import android.webkit.WebSettings;
import android.webkit.WebView;

import app.core2.AppSession;
import plist.Dictionary;

public final class WebRowHolder extends ContentHolder {
    public final SectionedListController owner;
    public final int kind;

    public WebRowHolder(SectionedListController owner, int kind) {
        super(owner, 1);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void bind(IndexPath path) {
        switch (this.kind) {
            case 0: {
                ConditionsViewController owner = (ConditionsViewController)this.owner;
                Dictionary conditionsDict = (Dictionary) ConditionsViewController.getSections(owner).get(path.section);
                // A "url" key loads that page; otherwise "displayKey" names a conditions
                // dictionary whose "value" is the HTML. A missing dictionary or value leaves the
                // view as it was.
                if (conditionsDict.map.containsKey("url")) {
                    String url = conditionsDict.getString("url");
                    WebView view = (WebView) this.contentView;
                    WebSettings wvSettings = view.getSettings();
                    wvSettings.setJavaScriptEnabled(true);
                    wvSettings.setLoadsImagesAutomatically(true);
                    view.loadUrl(url);
                } else {
                    AppSession session = AppSession.getInstance();
                    String code = conditionsDict.getString("displayKey");
                    Dictionary infoDict = session.conditions.getDictionary(code);
                    String html = null;
                    if (infoDict != null) {
                        html = infoDict.getString("value");
                    }
                    if (html != null) {
                        this.loadHtml(html);
                    }
                }
                break;
            }
            case 1: {
                EventsSection section = (EventsSection)this.owner;
                String text = section.dictionary.getString("eventDescription");
                this.loadHtml(text);
                break;
            }
            default: {
                LiftDetailController liftController = (LiftDetailController) this.owner;
                // visibleKeys maps the row to the lift field whose text is loaded as HTML.
                String fieldKey = liftController.visibleKeys.get(path.row);
                String info = liftController.lift.getString(fieldKey);
                this.loadHtml(info);
            }
        }
    }
}
