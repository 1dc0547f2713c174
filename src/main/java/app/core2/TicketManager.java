/*
 * Keeps one shared, ordered list of lift tickets. The constructor loads the ticket plist and the
 * saved tickets. addTicket and refreshTickets fetch each code's JSON through NetworkCache and copy
 * it into Ticket objects with toTicket, and saveTickets writes the whole list back. During a
 * refresh, pending counts the lookups still open, and done() saves and broadcasts only when that
 * count reaches zero. The constructor also registers a broadcast receiver for the app going to the
 * background.
 */
package app.core2;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import app.receiver.AppBroadcastReceiver;
import http.HttpCallback;
import okhttp3.Request;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;
import tickets.Ticket;

/**
 * Mobile lift tickets ("Direct-To-Lift"). A ticket code is looked up at the ticket service ("url"
 * of the bundled Tickets plist, %s = code), which answers with the ticket as JSON {resort, name,
 * status, codeText, codeNumber, centerText, title, statusText}. Saved tickets live in prefs.
 */
public final class TicketManager {
    /**
     * Created on the first getInstance call; all callers after that share this manager and its
     * ticket list.
     */
    public static TicketManager instance = null;

    /**
     * Kept in insertion order: restored tickets first, in their stored order, then newly added
     * codes. saveTickets writes them back in this order.
     */
    public final List<Ticket> tickets = new ArrayList<>();
    /**
     * Falls back to an empty Dictionary, whose missing "url" makes addTicket and refreshTickets
     * skip every lookup.
     */
    public Dictionary ticketData;

    // Lookups still answering in refreshTickets.
    private int pending;

    public TicketManager() {
        // The receiver gets this manager and code 18, and listens only for the ".appToBackground"
        // action on the app's local broadcaster.
        AppBroadcastReceiver appReceiver = new AppBroadcastReceiver(this, 18);
        MainApplication.localBroadcaster.registerReceiver(appReceiver, new IntentFilter(".appToBackground"));

        ticketData = (Dictionary) AppUtils.loadPlist(null, "Tickets");
        if (ticketData == null) ticketData = new Dictionary();
        ConfigValue saved = AppPrefs.getXmlDocument("tickets");
        // Anything other than a list, including nothing saved, leaves the ticket list empty.
        if (saved instanceof DictionaryList) {
            for (Dictionary d : ((DictionaryList) saved).items) tickets.add(toTicket(d, new Ticket()));
        }
    }

    public static TicketManager getInstance() {
        if (instance == null)
            instance = new TicketManager();
        return instance;
    }

    /**
     * Start-up refresh of the saved tickets.
     */
    public static void update() {
        getInstance().refreshTickets();
    }

    /**
     * Copies the reply into t and returns t. A missing status becomes "", and a missing codeText
     * keeps the old value, so a ticket keeps the code it was looked up by. The other fields are
     * overwritten, with null where absent.
     */
    private static Ticket toTicket(Dictionary d, Ticket t) {
        t.name = d.getString("name");
        t.resort = d.getString("resort");
        t.status = d.getString("status") != null ? d.getString("status") : "";
        if (d.getString("codeText") != null) t.codeText = d.getString("codeText");
        t.codeNumber = d.getString("codeNumber");
        t.centerText = d.getString("centerText");
        t.title = d.getString("title");
        t.statusText = d.getString("statusText");
        return t;
    }

    private void lookup(String code, HttpCallback callback) {
        Request.Builder builder = new Request.Builder();
        // The "url" entry is a format string whose %s takes the code: with code "ABC123", a url
        // ending in "/tickets/%s" becomes ".../tickets/ABC123".
        builder.url(String.format(ticketData.getString("url"), code));
        NetworkCache.fetch(builder.build(), callback);
    }

    /**
     * Looks the code up and saves the ticket it names; a known code replaces its ticket.
     */
    public void addTicket(String code) {
        // A null code or a plist without "url" returns silently, with no toast.
        if (code == null || ticketData.getString("url") == null) return;
        if (!MainApplication.isNetworkAvailable()) {
            MainApplication.showToast(0, "A network connection is needed to add a ticket");
            return;
        }
        lookup(code, new HttpCallback() {
            @Override
            public void onSuccess(Object result) {
                Ticket ticket = null;
                // The match ignores case, and the loop scans the whole list, so the last match
                // wins. For example, "abc" matches a saved "ABC", and the reply then updates that
                // ticket instead of adding another.
                for (Ticket t : tickets) {
                    if (code.equalsIgnoreCase(t.codeText)) ticket = t;
                }
                if (ticket == null) {
                    ticket = new Ticket();
                    ticket.codeText = code;
                    tickets.add(ticket);
                }
                // A new ticket is already in the list before its fields are filled. The reply
                // string is parsed and cast to a Dictionary.
                toTicket((Dictionary) AppUtils.parse((String) result), ticket);
                saveTickets();
                MainApplication.sendEvent(Ticket.UPDATED_ACTION);
            }

            @Override
            public void onFailure(Exception exception) {
                MainApplication.showError(AppUtils.buildError("Ticket Not Added", "The ticket service could not be reached."));
            }

            @Override
            public void onHttpError(int status) {
                MainApplication.showError(AppUtils.buildError("Ticket Not Added", "No ticket was found for the code " + code + "."));
            }
        });
    }

    /**
     * Looks every saved ticket up again; UPDATED_ACTION is sent once all have answered (at once
     * when there is nothing to look up), which also ends a pull-to-refresh.
     */
    public void refreshTickets() {
        // A refresh already running absorbs this call; that refresh still sends its own
        // UPDATED_ACTION when it finishes.
        if (pending > 0) return;
        if (tickets.isEmpty() || ticketData.getString("url") == null || !MainApplication.isNetworkAvailable()) {
            MainApplication.sendEvent(Ticket.UPDATED_ACTION);
            return;
        }
        // The count is set before any lookup is issued, so an early reply cannot bring it to zero
        // while tickets remain unrequested.
        pending = tickets.size();
        // Loops over a copy, so the loop is unaffected if the ticket list changes while lookups go
        // out.
        for (Ticket t : new ArrayList<>(tickets)) {
            lookup(t.codeText, new HttpCallback() {
                @Override
                public void onSuccess(Object result) {
                    toTicket((Dictionary) AppUtils.parse((String) result), t);
                    // Success, failure and HTTP error all call done(), so a failed lookup still
                    // counts as answered and keeps the ticket's earlier fields.
                    done();
                }

                @Override
                public void onFailure(Exception exception) {
                    done();
                }

                @Override
                public void onHttpError(int status) {
                    done();
                }
            });
        }
    }

    private void done() {
        // With three tickets, pending goes 3, 2, 1, 0, and only the third answer saves and sends
        // the event.
        if (--pending == 0) {
            saveTickets();
            MainApplication.sendEvent(Ticket.UPDATED_ACTION);
        }
    }

    public void saveTickets() {
        // The whole list is rebuilt on every save. Dictionary.put takes the value first and the
        // key second.
        DictionaryList list = new DictionaryList(tickets.size());
        for (Ticket t : tickets) {
            Dictionary d = new Dictionary();
            d.put(t.name, "name");
            d.put(t.resort, "resort");
            d.put(t.status, "status");
            d.put(t.codeText, "codeText");
            d.put(t.codeNumber, "codeNumber");
            d.put(t.centerText, "centerText");
            d.put(t.title, "title");
            d.put(t.statusText, "statusText");
            list.add(d);
        }
        // Uses the same "tickets" key the constructor reads back with getXmlDocument.
        AppPrefs.putXml("tickets", list);
    }
}
