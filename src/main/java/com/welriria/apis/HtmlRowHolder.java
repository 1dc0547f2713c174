/*
 * Binds a single web content row by building an HTML string and passing it to loadHtml. Mode 0
 * wraps the session bulletin in a paragraph with class "bulletin". Any other mode uses the ticket
 * data's "info" string as is.
 */
package com.welriria.apis;

import app.core2.AppSession;
import app.core2.TicketManager;

public final class HtmlRowHolder extends ContentHolder {

    public final int mode;

    public HtmlRowHolder(SectionedListController owner, int i) {
        super(owner, 1);
        this.mode = i;
    }

    @Override
    public final void bind(IndexPath indexPath) {
        String html;
        if (mode == 0) {
            html = "<p class=\"bulletin\">" + AppSession.getInstance().getBulletin() + "</p>";
        } else {
            html = TicketManager.getInstance().ticketData.getString("info");
        }
        loadHtml(html);
    }
}
