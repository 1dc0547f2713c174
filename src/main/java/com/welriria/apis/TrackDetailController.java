/*
 * Shows one day's track log as a grouped list with two sections. Section 0 holds action rows whose
 * types onCreate writes into rowTypes, depending on summer mode and whether Strava is offered.
 * Section 1 lists the log's runs from "logRuns". onCreate loads the log by the "logName" argument,
 * tappedAt switches on the row's type to open the log in Google Earth, share a KML or GPX file,
 * post to the leaderboard or post to Strava, and onPause saves the log and sets a fragment result.
 */
package com.welriria.apis;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import app.core2.AppPrefs;
import app.core2.AppUtils;
import app.core2.DateParser;
import app.core2.DeviceRegistry;
import app.core2.LeaderManager;
import app.core2.MainApplication;
import app.core2.StravaUploader;
import overlay.GpxWriter;
import plist.BinaryData;
import plist.BoolValue;
import plist.ConfigDate;
import plist.Dictionary;
import plist.DictionaryList;
import util.UrlBuilder;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TrackDetailController extends SectionedListController
{
    /**
     * Counts the filled entries of rowTypes and is also the row count of section 0; onCreate
     * leaves it at 3, 4 or 5.
     */
    public int itemCount;
    /**
     * Loaded in onCreate and read by the rows, the header and the share builders; onPause writes
     * it back.
     */
    public Dictionary log;
    public DateFormat timeFormat;
    /**
     * Maps a section 0 row position to its action type; onCreate fills at most 5 of the 10 slots.
     */
    public final int[] rowTypes = new int[10];
    /**
     * onCreate hands this receiver to the base class field lReceiver.
     */
    public final ConnectionReceiver receiver = new ConnectionReceiver(2);

    @Override
    public final BaseRowHolder holderForType(int type)
    {
        // The type comes from viewTypeAt, which returns the section, so section 0 rows get
        // RowViewHolder and section 1 rows get GroupOrRunRowHolder.
        if (type == 0)
        {
            return new RowViewHolder(this, 0);
        }
        else
        {
            return new GroupOrRunRowHolder(this);
        }
    }

    @Override
    public final int numberOfRowsInSection(int sections)
    {
        if (sections == 0)
        {
            return itemCount;
        }
        else
        {
            // Section 1 has one row per entry in the log's logRuns list.
            DictionaryList dict = (DictionaryList)log.get("logRuns");
            return dict.items.size();
        }
    }

    @Override
    public final int numberOfSections()
    {
        return 2;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        isGrouped = true;
        // Requires "logName" in the fragment arguments; the registry looks up the matching day
        // log.
        log = DeviceRegistry.instance.findDayLog(args.getString("logName"));
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

        // The filter starts with no actions and gains only the Strava error action, and only when
        // the Strava row is added below.
        lFilter = new IntentFilter();
        lReceiver = receiver;

        // Rows 0 to 2 are always present with types equal to their positions. Winter with Strava
        // offered gives [0,1,2,3,4] and itemCount 5, and summer gives [0,1,2] and itemCount 3.
        rowTypes[itemCount++] = 0;
        rowTypes[itemCount++] = 1;
        rowTypes[itemCount++] = 2;

        // Both the leaderboard row and the Strava row appear only outside summer mode. The Strava
        // row also needs the resort to offer Strava (isStravaOffered).
        if (!MainApplication.storage.summer)
        {
            rowTypes[itemCount++] = 3;
            if (MainApplication.isStravaOffered)
            {
                rowTypes[itemCount++] = 4;
                lFilter.addAction(StravaUploader.stravaErrorAction);
            }
        }

        // Opting in makes onCreateOptionsMenu run, and it clears the menu so this screen shows no
        // menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
    }

    @Override
    public final void onPause()
    {
        // The runs chosen here are kept in the day log that My Tracks reloads.
        DeviceRegistry.instance.saveDayLog(log);
        // Sets an empty (null) result under the key "TrackDetailController" on the parent manager
        // after the log is saved, so any listener there runs on the stored data.
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.setFragmentResult("TrackDetailController", null);
        super.onPause();
    }

    @Override
    public final void onStart()
    {
        super.onStart();
        MainApplication.logScreenView("Activity", "Tracks: Detail View");
    }

    @Override
    public final void tappedAccessoryAt(IndexPath index)
    {
        // The tapped index is ignored; only the current season decides which Strava activity-type
        // preference is shown.
        String key;
        if (MainApplication.storage.summer)
            key = "stravaSummerType";
        else
            key = "stravaWinterType";

        // The preference is cast to Dictionary and handed to the option dialog as its data.
        Dictionary dict = (Dictionary) AppPrefs.getXmlDocument(key);

        OptionDialogFragment dialog = new OptionDialogFragment(dict, null);

        pa.showDialogFragment(dialog, "dialog");
    }

    @Override
    public final void tappedAt(IndexPath index)
    {
        // Only section 0 rows act on a tap; run rows in section 1 do nothing here.
        if (index.section == 0)
        {
            // Switches on the stored type rather than the position, because rows 3 and 4 exist
            // only in some modes.
            switch (rowTypes[index.row])
            {
                case 0:
                    try
                    {
                        // getApplicationInfo throws when the Google Earth package is missing, and
                        // that, like any other exception in this block, ends in the warning below.
                        pa.getPackageManager().getApplicationInfo("com.google.earth", 0);

                        String mime = "application/vnd.google-earth.kml+xml";
                        String xmlData = DeviceRegistry.buildKml(log);
                        Uri uri = AppUtils.saveShareFile("ge_file.kml", xmlData);

                        // A null uri means the KML file could not be saved, and the tap then does
                        // nothing.
                        if (uri != null)
                        {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(uri, mime);
                            intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "my_tracks");
                            startActivity(intent);

                            MainApplication.logScreenView("Activity", "Tracks: Google Earth");
                        }
                    }
                    catch (Exception ex)
                    {
                        MainApplication.showWarning(
                            "Unable to Display Tracks",
                            "To use this feature you must have Google Earth installed.");
                    }
                    break;

                case 1:
                case 2:
                    // Rows 1 and 2 always hold types 1 and 2, so the row number picks the file
                    // extension: row 1 gives KML and row 2 gives GPX.
                    String fn = index.row == 1 ? ".kml" : ".gpx";

                    // The name is the abbreviated month, the day and the full year, then the
                    // literal word Tracks, then the extension.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMM-d-yyy-'Tracks'");
                    Date logDate = ((ConfigDate)log.get("logDate")).date;
                    String fileName = formatter.format(logDate) + fn;

                    // KML is the default type and is replaced only on the GPX path.
                    String mime = "application/vnd.google-earth.kml+xml";
                    String logText = null;
                    if (index.row == 1)
                    {
                        logText = DeviceRegistry.buildKml(log);
                    }
                    else
                    {
                        mime = "application/gpx+xml";
                        GpxWriter gpxWriter = new GpxWriter();

                        DictionaryList pointArray = (DictionaryList)log.get("logRuns");

                        // With an empty log map, logText stays null and is passed on to
                        // saveShareFile unchanged.
                        if (log.map.size() > 0)
                        {
                            ArrayList points = ((DictionaryList)log.get("logPoints")).items;
                            // The GPX text is the prefix asset, then one trk element per enabled
                            // run, then the closing gpx tag. pointFormat must take five arguments
                            // in order: latitude, longitude, elevation, time and distance.
                            StringBuilder stringBuilder = new StringBuilder(AppUtils.readAsset("gpx_prefix.txt"));
                            String pointFormat = AppUtils.readAsset("gpx_trackpoint.txt");

                            // only enabled tracks are numbered
                            int segmentNumber = 0;
                            ArrayList items = pointArray.items;
                            for (Object data : items)
                            {
                                Dictionary dictionary = (Dictionary)data;
                                if (dictionary.getBoolean("trackEnabled"))
                                {
                                    // Start and end are indexes into logPoints, and both are
                                    // included. The builder is sized at 100 characters per point.
                                    int startPoint = (int) ((BoolValue)dictionary.get("trackStartPoint")).value;
                                    int endPoint = (int) ((BoolValue)dictionary.get("trackEndPoint")).value;
                                    StringBuilder trackBuilder = new StringBuilder((endPoint - startPoint) * 100);

                                    Dictionary tracklift = (Dictionary)dictionary.get("tracklift");
                                    // A run with no tracklift entry is named "Unknown Lift".
                                    String name = tracklift != null ? tracklift.getString("name") : "Unknown Lift";
                                    trackBuilder.append(String.format("<trk><name>%s</name><number>%d</number><trkseg>\n", name, segmentNumber));

                                    // The end index is inclusive, so start 10 and end 12 write
                                    // three points.
                                    for (int i = startPoint; i <= endPoint; ++i)
                                    {
                                        BinaryData pointData = (BinaryData)points.get(i);
                                        // read has to run before the format call, because the
                                        // format reads the writer's current point, elevation, time
                                        // and distance.
                                        gpxWriter.read(pointData);
                                        // The writer's time is multiplied by 1000 before
                                        // ConfigDate.fromMillis. Distance is divided by 32 as a
                                        // double, so 64 becomes 2.0.
                                        trackBuilder.append(String.format(pointFormat, gpxWriter.point.latitude, gpxWriter.point.longitude, gpxWriter.elevation, DateParser.formatTime(ConfigDate.fromMillis(gpxWriter.time * 1000)), ((double)gpxWriter.distance/32)));
                                    }

                                    stringBuilder.append(trackBuilder);
                                    stringBuilder.append("</trkseg></trk>\n");
                                    // Only enabled runs are counted, so numbers run 0, 1, 2 with
                                    // no gaps even when disabled runs sit between them.
                                    segmentNumber++;
                                }
                            }

                            stringBuilder.append("</gpx>");
                            logText = stringBuilder.toString();
                        }
                    }

                    // Both formats share through the same send intent; a null uri shows the toast
                    // instead.
                    Uri uri = AppUtils.saveShareFile(fileName, logText);
                    if (uri != null)
                    {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The share subject and the chooser title both build on appName.
                        intent.putExtra(Intent.EXTRA_SUBJECT, MainApplication.appName + " Log");
                        // The body names the resort from storage, so the share text follows the
                        // currently stored resort.
                        String body = "The attached file contains tracks from " + MainApplication.storage.getResortName() + ".";
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        intent.setType(mime);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);

                        String chooserTitle = "Tracks from " + MainApplication.appName;
                        startActivity(Intent.createChooser(intent, chooserTitle));

                        MainApplication.logScreenView("Activity", "Tracks: Email");
                    }
                    else
                    {
                        MainApplication.showToast(Toast.LENGTH_SHORT, "Unable to Create Attachment");
                    }
                    break;

                case 3:
                    LeaderManager leaderManager = LeaderManager.getInstance();

                    // Posting needs a signed-in leaderboard account; otherwise an alert explains
                    // the problem.
                    if (leaderManager.isSignedIn())
                    {
                        ResultCallback callback = new ResultCallback(this, 0);
                        // The callback gets this controller and handles the outcome of the submit.
                        leaderManager.submitTrackLog(log, true, callback);
                    }
                    else
                    {
                        String title = "Leaderboard Error";
                        AlertDialog.Builder alert = new AlertDialog.Builder(pa, R.style.AlertDialogTheme)
                            .setTitle(title);
                        alert.setMessage("You must be signed in to post data to the Leaderboard. Please sign in then try again.");

                        // In cloud mode the alert offers only OK; otherwise it offers Sign In,
                        // handled by DialogClickListener mode 0, and Later.
                        if (MainApplication.isCloudMode)
                            alert.setPositiveButton("OK", new AlertClickListener(10));
                        else
                        {
                            alert.setPositiveButton("Sign In", new DialogClickListener(this, 0));
                            alert.setNegativeButton("Later", new AlertClickListener(11));
                        }

                        String tag = "LeaderAlert";
                        pa.showAlert(alert.create(), tag, false, false);
                    }
                    break;

                case 4:
                    Boolean consentShown = AppPrefs.getBooleanPref("stravaConsentShown");
                    // Until the consent flag is set, a tap shows the consent alert instead of
                    // posting. Its OK button goes to DialogClickListener mode 1.
                    if (!consentShown)
                    {
                        String title = "Strava";
                        AlertDialog.Builder alert = new AlertDialog.Builder(pa, R.style.AlertDialogTheme)
                            .setTitle(title);
                        // The consent text depends on the season.
                        int body = MainApplication.storage.summer ? R.string.strava_ios_summer : R.string.strava_ios_winter;
                        alert.setMessage(alert.getContext().getText(body));

                        alert.setPositiveButton("OK", new DialogClickListener(this, 1));
                        alert.setNegativeButton("Cancel", new AlertClickListener(12));

                        String tag = "StravaAlert";
                        pa.showAlert(alert.create(), tag, false, false);
                    }
                    else
                    {
                        StravaUploader.getInstance().postToStrava(log);
                    }
                    break;
            }
        }
    }

    @Override
    public final String titleForHeaderInSection(int section)
    {
        // Only the runs section gets a header; section 0 has none.
        if (section == 1)
        {
            if (MainApplication.storage.loggingDownhill)
                return "Distance";
            else
            {
                // The summary joins the formatted drop and the formatted distance. logDistance is
                // divided by 1000 first, so 2500 is formatted as 2.5.
                return UrlBuilder.build("Vertical: ", AppUtils.formatHeight(log.getDouble("logDrop"), true),
                    "; Surface: ", AppUtils.formatDistance(log.getDouble("logDistance") / 1000F, true));
            }
        }
        else
            return null;
    }

    @Override
    public final int viewTypeAt(IndexPath index)
    {
        // The view type equals the section index, which is what holderForType switches on.
        return index.section;
    }
}
