package app.core2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;

import overlay.GpxWriter;
import plist.BinaryData;
import plist.BoolValue;
import plist.ConfigDate;
import plist.Dictionary;
import plist.DictionaryList;
import plist.XmlParser;

// The ski-day track logs of this device, one plist file per day (named by DriveFileUtils), the season
// chosen on the Tracks screen and its summary.
public final class DeviceRegistry {
    public static DeviceRegistry instance;

    // the logs changed (read again, deleted, or the season changed)
    public static final String ACTION_DATA_UPDATED = ".logsUpdated";

    // Option document of the season menu: "values" holds the titles keyed "0", "1"..., "state" the
    // chosen one (0 = all seasons), saved as pref seasonYear.
    public static Dictionary seasonPrefs;

    public SeasonStats seasonStats = new SeasonStats();

    // the chosen season's logs, newest first
    private DictionaryList dayLogs = new DictionaryList(0);

    public DeviceRegistry() {
        reload();
    }

    public static DeviceRegistry getInstance() {
        if (instance == null)
            instance = new DeviceRegistry();
        return instance;
    }

    // At launch and on foreground: the logs are read again and, with Drive in use, synced.
    public void refresh() {
        reload();
        if (CloudSync.ready) {
            MainApplication.uploadPending = true;
            CloudSync.getInstance().refresh();
        }
    }

    // Reads the stored logs, keeps the chosen season's and sums them up.
    public void reload() {
        ResortSeasonState storage = MainApplication.storage;
        ArrayList<Dictionary> all = new ArrayList<>();
        TreeSet<Integer> yearSet = new TreeSet<>(Collections.reverseOrder());
        yearSet.add(storage.currentYear);
        for (String name : DriveFileUtils.getLoggedNames()) {
            Dictionary log = findDayLog(name);
            if (log == null)
                continue;
            int year = storage.getSeasonYear(((ConfigDate) log.get("logDate")).date);
            if (year > 0)
                yearSet.add(year);
            all.add(log);
        }
        ArrayList<Integer> years = new ArrayList<>(yearSet);
        int state = AppPrefs.getIntPref("seasonYear");
        if (state > years.size())
            state = 1;
        Dictionary prefs = new Dictionary();
        prefs.put(storage.buildSeasonOptions(years, true), "values");
        prefs.put(state, "state");
        prefs.put("seasonYear", "defaultKey");
        seasonPrefs = prefs;

        DictionaryList logs = new DictionaryList(all.size());
        for (Dictionary log : all)
            if (state == 0 || storage.getSeasonYear(((ConfigDate) log.get("logDate")).date) == years.get(state - 1))
                logs.add(log);
        logs.sort(false, "logDate");
        dayLogs = logs;

        SeasonStats stats = new SeasonStats();
        for (Dictionary log : logs.items) {
            Date date = ((ConfigDate) log.get("logDate")).date;
            int runs = 0;
            float vertical = 0, distance = 0;
            for (Dictionary run : log.getList("logRuns").items) {
                if (run.getBoolean("trackEnabled")) {
                    runs++;
                    vertical += (float) ((BoolValue) run.get("trackDrop")).value;
                    distance += (float) ((BoolValue) run.get("trackDistance")).value;
                }
            }
            stats.totalDays++;
            stats.totalRuns += runs;
            stats.totalVertical += vertical;
            stats.totalDistance += distance;
            if (runs > stats.bestRuns) {
                stats.bestRuns = runs;
                stats.bestRunsDate = date;
            }
            if (vertical > stats.bestVertical) {
                stats.bestVertical = vertical;
                stats.bestVerticalDate = date;
            }
            if (distance > stats.bestDistance) {
                stats.bestDistance = distance;
                stats.bestDistanceDate = date;
            }
        }
        seasonStats = stats;
        MainApplication.sendEvent(ACTION_DATA_UPDATED);
    }

    public DictionaryList getLogs() {
        return dayLogs;
    }

    // null before the first run of the day is logged
    public Dictionary getTodayLog() {
        return findDayLog(DriveFileUtils.currentLogName(new Date()));
    }

    // The stored day log of that name, or null.
    public Dictionary findDayLog(String logName) {
        File file = DriveFileUtils.logFile(logName);
        if (!file.exists())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            return (Dictionary) XmlParser.parse(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // A day log is written to its file (by tracking, or with the runs chosen on its detail), then the
    // lists and stats are read again.
    public void saveDayLog(Dictionary dayLog) {
        try (FileOutputStream out = new FileOutputStream(DriveFileUtils.logFile(toLogName(dayLog.get("logDate"))))) {
            out.write(dayLog.toXml().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        reload();
    }

    // The log being tracked: owner is the device (installation id) tracking it, key its log name.
    public Dictionary find(Object owner, Object key) {
        return findDayLog((String) key);
    }

    // Deletes a day log here and on Drive; the list is read again after the last one.
    public void deleteDayLog(Dictionary dayLog, boolean last) {
        String name = toLogName(dayLog.get("logDate"));
        DriveFileUtils.logFile(name).delete();
        dayLogs.items.remove(dayLog);
        CloudSync cloud = CloudSync.instance;
        if (CloudSync.ready && cloud.fileIds.containsKey(name)) {
            String id = cloud.fileIds.remove(name);
            cloud.fileNames.remove(name);
            cloud.executor.execute(() -> {
                try {
                    cloud.drive.files().delete(id).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
        if (last)
            reload();
    }

    // The track on one map (mapIndex -1: the 3D base map), drawn along path in the track colour, or
    // coloured by speed (green slow to red at 60 km/h and more) when pref showTrackSpeed is set.
    public Bitmap renderTrack(Dictionary dayLog, int mapIndex, Path path) {
        if (path == null)
            return null;
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        Bitmap bitmap = Bitmap.createBitmap((int) bounds.right + 8, (int) bounds.bottom + 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0F);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(MainApplication.storage.trackAccentColor);
        if (mapIndex < 0 || !AppPrefs.getBooleanPref("showTrackSpeed")) {
            canvas.drawPath(path, paint);
            return bitmap;
        }
        ArrayList points = dayLog.getList("logPoints").items;
        GpxWriter reader = new GpxWriter();
        for (Dictionary run : dayLog.getList("logRuns").items) {
            if (!run.getBoolean("trackEnabled"))
                continue;
            PointF last = null;
            double lastTime = 0, lastDistance = 0;
            int end = (int) ((BoolValue) run.get("trackEndPoint")).longValue;
            for (int i = (int) ((BoolValue) run.get("trackStartPoint")).longValue; i <= end; i++) {
                reader.read((BinaryData) points.get(i));
                PointF xy = MainApplication.storage.getGridPoint(reader.point, mapIndex);
                if (xy.x > 0 && xy.y > 0) {
                    if (last != null && reader.time > lastTime) {
                        // distance is in 1/32 m, time in seconds
                        double kmh = (reader.distance - lastDistance) / 32.0 / (reader.time - lastTime) * 3.6;
                        paint.setColor(Color.HSVToColor(new float[]{(float) (120.0 - 2.0 * Math.min(kmh, 60.0)), 1.0F, 1.0F}));
                        canvas.drawLine(last.x, last.y, xy.x, xy.y, paint);
                    }
                    last = xy;
                } else {
                    last = null;
                }
                lastTime = reader.time;
                lastDistance = reader.distance;
            }
        }
        return bitmap;
    }

    // One stat of today's log for the Home and Tracks cells, by the key's "type": runs, vertical,
    // distance, time (h:mm) or days (this season).
    public String describe(Dictionary key) {
        String type = key.getString("type");
        if ("days".equals(type))
            return String.format("%d", seasonStats.totalDays);
        int runs = 0;
        float vertical = 0, distance = 0;
        long seconds = 0;
        Dictionary log = getTodayLog();
        if (log != null) {
            for (Dictionary run : log.getList("logRuns").items) {
                if (run.getBoolean("trackEnabled")) {
                    runs++;
                    vertical += (float) ((BoolValue) run.get("trackDrop")).value;
                    distance += (float) ((BoolValue) run.get("trackDistance")).value;
                    seconds += (long) ((BoolValue) run.get("trackDuration")).value;
                }
            }
        }
        if ("runs".equals(type))
            return String.format("%d", runs);
        if ("vertical".equals(type))
            return AppUtils.formatHeight(vertical, true);
        if ("distance".equals(type))
            return AppUtils.formatDistance(distance / 1000.0F, true);
        if ("time".equals(type))
            return String.format("%d:%02d", seconds / 3600, seconds / 60 % 60);
        return "";
    }

    // File name of the log of that day (a log's ConfigDate "logDate", or a Date).
    public static String toLogName(Object logDate) {
        return DriveFileUtils.currentLogName(logDate instanceof ConfigDate ? ((ConfigDate) logDate).date : (Date) logDate);
    }

    // "Feb 3, 2024"
    public static String dayLabel(Dictionary dayLog) {
        return new SimpleDateFormat("MMM d, yyyy").format(((ConfigDate) dayLog.get("logDate")).date);
    }

    // "Saturday, February 3"
    public static String formatTitle(Dictionary dayLog) {
        return new SimpleDateFormat("EEEE, MMMM d").format(((ConfigDate) dayLog.get("logDate")).date);
    }

    // The chosen season's title, e.g. "All Winter Seasons" or "Winter 2023–2024".
    public static String summaryPeriodName() {
        return ((Dictionary) seasonPrefs.get("values")).getString(String.format("%d", seasonPrefs.getInt("state")));
    }

    // The enabled runs of a day as a KML document (Google Earth), one line per run.
    public static String buildKml(Dictionary log) {
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>");
        kml.append(dayLabel(log)).append("</name>\n<Style id=\"track\"><LineStyle><color>ff225bf1</color><width>4</width></LineStyle></Style>\n");
        ArrayList points = log.getList("logPoints").items;
        GpxWriter reader = new GpxWriter();
        for (Dictionary run : log.getList("logRuns").items) {
            if (!run.getBoolean("trackEnabled"))
                continue;
            Dictionary lift = (Dictionary) run.get("tracklift");
            String name = lift != null ? lift.getString("name") : "Unknown Lift";
            kml.append("<Placemark><name>").append(name.replace("&", "&amp;")).append("</name><styleUrl>#track</styleUrl><LineString><coordinates>\n");
            int end = (int) ((BoolValue) run.get("trackEndPoint")).longValue;
            for (int i = (int) ((BoolValue) run.get("trackStartPoint")).longValue; i <= end; i++) {
                reader.read((BinaryData) points.get(i));
                kml.append(String.format(java.util.Locale.US, "%.6f,%.6f,%.1f\n", reader.point.longitude, reader.point.latitude, (double) reader.elevation));
            }
            kml.append("</coordinates></LineString></Placemark>\n");
        }
        return kml.append("</Document></kml>\n").toString();
    }
}
