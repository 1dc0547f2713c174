/*
 * Shows TicketManager's saved tickets below a single create row, in two fixed sections. Section 0
 * opens a ticket-creation dialog. Section 1 lists the tickets or, when none are saved, one
 * placeholder row that cannot be tapped or removed. Tickets are refreshed on every resume and on
 * pull-to-refresh, and the Ticket.UPDATED_ACTION broadcast goes to dataReceiver. Removing a row
 * edits the manager's list and saves it at once.
 */
package com.welriria.apis;

import android.content.IntentFilter;
import android.os.Bundle;

import app.core2.MainApplication;
import app.core2.TicketManager;
import plist.Dictionary;
import tickets.Ticket;

public class TicketListController extends SectionedListController {

    public final ActionReceiver dataReceiver = new ActionReceiver(this, 15);

    // page factory used by MainActivity.fragmentForPage; the content comes from TicketManager
    public static TicketListController newInstance(Dictionary page) {
        return new TicketListController();
    }

    public final boolean canEditItemAt(IndexPath indexPath) {
        // Only real ticket rows can be swiped away; the size check excludes the placeholder.
        return indexPath.section == 1 && TicketManager.getInstance().tickets.size() > 0;
    }

    public final BaseRowHolder holderForType(int type) {
        if (type == 0) {
            return new SummaryRowHolder(this, 0);
        } else if (type == 1) {
            return new SummaryRowHolder(this, 1);
        } else {
            return new HtmlRowHolder(this, 1);
        }
    }

    public final int numberOfRowsInSection(int section) {
        // Section 1 always has at least one row. With 0 tickets the count is 1, for the
        // placeholder; with 3 tickets it is 3.
        if (section == 0) {
            return 1;
        } else {
            TicketManager manager = TicketManager.getInstance();
            if (manager.tickets.size() > 0) {
                return manager.tickets.size();
            }
            return 1;
        }
    }

    public final int numberOfSections() {
        return 2;
    }

    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.lFilter = new IntentFilter(Ticket.UPDATED_ACTION);
        this.lReceiver = this.dataReceiver;
        // The page is first configured from the manager's shared ticketData.
        configureFromDictionary(TicketManager.getInstance().ticketData);
        refreshEnabled(true);
    }

    public final void onResume() {
        super.onResume();
        TicketManager.getInstance().refreshTickets();
    }

    public final void onStart() {
        super.onStart();
        MainApplication.logScreenView("Action", "Tickets");
    }

    public final void removeItemAt(IndexPath indexPath) {
        // The ticket is removed from the manager's list, the list is saved, and only then are the
        // rows redrawn.
        Ticket ticket = indexPath.section == 1 ? (Ticket) TicketManager.getInstance().tickets.get(indexPath.row) : null;
        TicketManager manager = TicketManager.getInstance();
        manager.tickets.remove(ticket);
        manager.saveTickets();
        dataUpdated();
    }

    public final void startRefresh() {
        // With no tickets there is nothing to refresh, so the refresh ends at once instead of
        // waiting for an update broadcast.
        if (TicketManager.getInstance().tickets.size() > 0) {
            TicketManager.getInstance().refreshTickets();
        } else {
            endRefresh();
        }
    }

    public final void tappedAt(IndexPath indexPath) {
        int section = indexPath.section;
        if (section == 0) {
            CreateGroupDialog dialog = new CreateGroupDialog();
            Bundle bundle = new Bundle();
            dialog.setArguments(bundle);
            bundle.putString("pageTitle", "Create Ticket");
            this.pa.showDialogFragment(dialog, "createTicket");
        } else if (section == 1) {
            // The placeholder shown while no ticket is saved opens nothing.
            if (TicketManager.getInstance().tickets.size() == 0) {
                return;
            }
            TicketDialogFragment fragment = new TicketDialogFragment();
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            bundle.putString("pageTitle", "Ticket");
            // The ticket is identified by its row index into the manager's list.
            bundle.putInt("ticketID", indexPath.row);
            this.pa.addFragment(fragment, "showTicket");
        }
    }

    public final String titleForHeaderInSection(int section) {
        if (section == 1) {
            return "Saved Tickets";
        }
        return null;
    }

    /**
     * Type 0 is the create row, 1 a ticket and 2 the placeholder. These match holderForType:
     * SummaryRowHolder kinds 0 and 1, then HtmlRowHolder.
     */
    public final int viewTypeAt(IndexPath indexPath) {
        if (indexPath.section == 1) {
            if (TicketManager.getInstance().tickets.size() > 0) {
                return 1;
            }
            return 2;
        }
        return 0;
    }
}
