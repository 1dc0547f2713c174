package com.welriria.apis;

import android.content.DialogInterface;

import app.core2.DeviceRegistry;
import plist.Dictionary;

/**
 * Handles the buttons of a confirmation dialog on the track list. Mode 0 cancels the pending
 * delete, and any other mode removes logs.
 */
public final class TrackDialogClickListener implements DialogInterface.OnClickListener
{
    public final int mode;
    public final TrackViewController controller;
    public final IndexPath item;

    public TrackDialogClickListener(TrackViewController controller, IndexPath item, int mode)
    {
        this.mode = mode;
        this.controller = controller;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i)
    {
        switch (mode)
        {
            case 0:
                controller.cancelDelete(item);
                break;

            default:
                // In non-modern mode, row 0 removes every log. Otherwise only the active one is
                // removed.
                if (!TrackViewController.isModernMode(controller) && item.row == 0)
                {
                    DeviceRegistry registry = DeviceRegistry.instance;
                    int logCount = registry.getLogs().items.size();
                    // j counts down from the log count to 1. The second argument is true only
                    // on the final call, when j reaches 0.
                    for (int j = logCount; j > 0;)
                    {
                        Dictionary log = (Dictionary)registry.getLogs().get(j - 1);
                        registry.deleteDayLog(log, --j == 0);
                    }
                }
                else
                {
                    DeviceRegistry registry = DeviceRegistry.instance;
                    Dictionary log = TrackViewController.getActiveDictionary(controller);
                    registry.deleteDayLog(log, true);
                }
                break;
        }
    }
}
