/*
 * Binds one of three row kinds chosen by mode. Mode 0 is the fixed create-from-ticket-code action
 * row, mode 1 shows the ticket at the row's index in TicketManager's list, and any other mode
 * summarizes DeviceRegistry's season stats. A ticket row is enabled only when its status is
 * "ACTIVE".
 */
package com.welriria.apis;

import android.graphics.Color;

import app.core2.AppUtils;
import app.core2.DeviceRegistry;
import app.core2.MainApplication;
import app.core2.SeasonStats;
import app.core2.TicketManager;
import tickets.Ticket;

/**
 * binds the ticket-code row, ticket rows and the season summary row
 */

public final class SummaryRowHolder extends TextFieldHolder
{
	public final int mode;

	public SummaryRowHolder(SectionedListController fragment, int mode) {
		super(fragment);
		this.mode = mode;
	}

	@Override
	public final void bind(IndexPath ip)
	{
		switch (mode){
			case 0:
				titleView.setText("Create Ticket From Ticket Code");
				detailView.setText("");
				break;
			case 1:
				 Ticket ticket = null;

				// Tickets are looked up only for section 1, using the row as the index into
				// TicketManager's tickets.
				if (ip.section == 1){
					ticket = (Ticket) TicketManager.getInstance().tickets.get(ip.row);
				}


				String resort = ticket.resort;
				String ticketName = ticket.name;

				boolean isActive = false;


				// A resort, when present, comes before the bracketed ticket name on the second
				// line, as in "Title\nResort [Name]".
				if (resort != null){
					titleView.setText(ticket.getTitle() + "\n" + ticket.resort + " [" + ticketName + "]");
				}else{
					titleView.setText(ticket.getTitle() + "\n[" + ticketName + "]");
				}

				// Only the exact status "ACTIVE" enables the row and adds the hint about opening
				// the code.
				if (ticket.status.equals("ACTIVE")){
					isActive = true;
					detailView.setText(ticket.getStatusText() + "\nTap to open your Direct-To-Lift code");
				}else{
					detailView.setText(ticket.getStatusText());
				}
				setEnabledState(isActive);
				break;
			default:
				SeasonStats summary = DeviceRegistry.getInstance().seasonStats;
				// Exactly one day takes the singular form: 1 gives "(1 day total)" and 5 gives "(5
				// days total)".
				String title = String.format((summary.totalDays == 1) ? "%s (%d day total)" : "%s (%d days total)", DeviceRegistry.summaryPeriodName(), summary.totalDays);
				titleView.setText(title);
				titleView.setTextColor(Color.BLUE);
				if (MainApplication.storage.loggingDownhill) {
					// totalDistance is divided by 1000 before formatting, so 12500 becomes 12.5.
					detailView.setText(String.format("Distance: %s, Treks: %d",
							AppUtils.formatDistance((summary.totalDistance / 1000.0F), true), summary.totalRuns));
				} else {
					detailView.setText(String.format("Vertical: %s, Distance: %s, Lifts/Runs: %d",
							AppUtils.formatHeight(summary.totalVertical, true),
							AppUtils.formatDistance((summary.totalDistance / 1000.0F), true),
							summary.totalRuns));
				}
				break;
		}
	}
}
