/*
 * Keeps the configuration of the selected resort and season: the settings plist, colors, one grid
 * and one transform per season map, toolbar view flags and the season's month range. settings must
 * be assigned before loadSeasonConfig runs; that method fills the derived fields in order, reading
 * seasonDates before calling seasonForYear, which depends on startMonth and endMonth. getGridPoint
 * turns a point into map coordinates, interpolating inside a loaded grid or else using the map's
 * GridTransform, and findNearestGrid tries each map with it. The remaining methods read settings
 * or MainApplication.configDictionary to build names, help text, season labels and in-season
 * tests.
 */
package app.core2;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.support.DateRange;
import geo.GeoPoint;
import geo.GridHit;
import plist.BoolValue;
import plist.ConfigDate;
import plist.ConfigNumber;
import plist.ConfigValue;
import plist.Dictionary;
import plist.DictionaryList;
import util.UrlBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

// Holds all loaded state for the currently selected resort + season plist config.
public final class ResortSeasonState {
    /**
     * Resort plist that the getters and loadSeasonConfig read; it must be set before any of them
     * run.
     */
    public Dictionary settings;
    /**
     * Number of maps for the selected season; grids and transforms hold one entry each per map, in
     * getSeasonMaps order, and an entry is null where that map has no usable grid file or
     * transform.
     */
    public int mapCount;
    public ArrayList grids, transforms;
    public boolean hasSeasons, hasTrackView, hasLifts, loggingDownhill;
    public Location location;
    public Dictionary masterViews; // this chooses which toolbar items are displayed
    public boolean summer;
    public boolean southernHemisphere;
    public boolean loaded;

    public ZoneId timeZone; // season date support
    /**
     * Range from seasonForYear for the current year: start is the first of startMonth, end the
     * first of the month after endMonth.
     */
    public DateRange currentSeason;
    /**
     * Calendar year of currentSeason's start, so in the months of a wrapping season after the new
     * year it is the previous calendar year.
     */
    public int currentYear;
    /**
     * Month numbers on the same 1-based scale as 1 + Calendar.MONTH; endMonth is below startMonth
     * when the season crosses the new year.
     */
    public int startMonth, endMonth; // these initially come from settings

    public Typeface overlayFont; // map drawer overlay

    public double minDistance;

    public int themeColor;
    public int trackAccentColor;
    public int tintColor;
    public int barTintColor;
    public int tabSelectionColor;

    // resort flags from settings
    public boolean offlineMode, hideGroomed, analyticsEnabled;
    public Dictionary features; // e.g. canStartTrackingFromMap

    public static boolean debug;

    public String getContactsId() {
        return settings.getString("contactsID");
    }

    public String getDisplayName() {
        return settings.get("displayName").toString();
    }

    // season end: 45 days after endDate, or the configured endDate if later but within a year of endDate
    public boolean isSeasonEnded() {
        // Example: an endDate at day D gives D + 45 days; a configDictionary endDate at D + 100
        // replaces it, being later and before D + 365, while one at D + 400 is ignored.
        Date date = ((ConfigDate) settings.get("endDate")).date;
        // The 45l literal makes the product long; as an int, 45 days in milliseconds would
        // overflow.
        Date calculatedDate = new Date(date.getTime() + 45l * 24 * 60 * 60 * 1000); // up to 45 days after
        Date assignedDate = DateParser.parse(MainApplication.configDictionary.getString("endDate"));
        if ( assignedDate != null && assignedDate.before( new Date(date.getTime() + 365l * 24 * 60 * 60 * 1000) ) && assignedDate.after(calculatedDate) )
            calculatedDate = assignedDate;
        // compare calculated date to now
        Date now = new Date();
        return calculatedDate.before(now);
    }

    public DictionaryList getSeasonMaps() {
        return (DictionaryList) settings.get( summer? "summerMaps" : "winterMaps" );
    }

    /**
     * In summer a missing or empty summerVillageMaps falls back to villageMaps; in winter
     * villageMaps is used directly.
     */
    public DictionaryList getVillageMaps() {
        DictionaryList villageMaps = null;
        if ( summer )
            villageMaps = (DictionaryList) settings.get("summerVillageMaps");
        if ( villageMaps == null || villageMaps.items.size() == 0 )
            villageMaps = (DictionaryList) settings.get("villageMaps");
        return villageMaps;
    }

    /**
     * Loads the named font on the first call and caches it; while loadTypeface gives null, each
     * call tries again.
     */
    public Typeface getOverlayFont() {
        if ( settings.get("overlayFont") != null && overlayFont == null )
            overlayFont = AppUtils.loadTypeface( settings.getString("overlayFont") );
        return overlayFont;
    }

    /**
     * Pairs each label with its position as a string: with includeAll the All Seasons label takes
     * 0 and the years start at 1, and without hasSeasons the prefix is empty. Northern winters and
     * southern summers span two years, so year Y gives Winter Y–Y+1 in the north but Summer Y.
     */
    public Dictionary buildSeasonOptions(ArrayList <Integer> years, boolean includeAll) {
        Dictionary dictionary = new Dictionary();
        String prefix = !hasSeasons? "" : summer? "Summer " : "Winter ";
        int k = 0;
        if (includeAll) {
            dictionary.put("All " + prefix + "Seasons", "0");
            k++;
        }
        for (int i = 0; i < years.size(); i++, k++) {
            String key = String.format("%d", k);
            int year = years.get(i);
            String value = String.format("%d", year);
            if (southernHemisphere) {
                if ( summer )
                    value += String.format("–%d", year + 1);
            } else if ( ! summer )
                value += String.format("–%d", year + 1);

            dictionary.put(prefix + value, key);
        }
        return dictionary;
    }

    /**
     * Example: startMonth 11, endMonth 4, year Y: offset is 1, so the range runs from the first of
     * month 11 in Y to the first of month 5 in Y + 1; if the first of month 11 in Y is still
     * ahead, both move back a year.
     */
    public final DateRange seasonForYear(int year) {
        int offset = endMonth < startMonth? 1 : 0;
        // if this year's season has not started yet, use the previous season
        if ( AppUtils.makeDate(1, startMonth, year).after( new Date() ) )
            year--;
        Date startDate = AppUtils.makeDate(1, startMonth, year);
        Date endDate = AppUtils.makeDate(1, endMonth + 1, year + offset);
        DateRange range = new DateRange(20);
        range.start = startDate;
        range.end = endDate; // endMonth's date is exclusive for filter purposes
        return range;
    }

    public final boolean isInSeason() {
        // With both season starts in configDictionary, today's day of year is compared to theirs;
        // otherwise the month 15 days ahead is compared to the first seasonDates entry. Without
        // hasSeasons only the fixedSummer key decides.
        if (hasSeasons) {
            Calendar calendar = Calendar.getInstance();
            Date seasonStart = DateParser.parse( MainApplication.configDictionary.getString("winterSeasonStart") );
            Date summerStart = DateParser.parse( MainApplication.configDictionary.getString("summerSeasonStart") );

            if ( seasonStart != null && summerStart != null ) {
                int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

                calendar.setTime(seasonStart);
                int startDay = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.setTime(summerStart);
                int summerDay = calendar.get(Calendar.DAY_OF_YEAR);
                if ( settings.getBoolean("hemisphere") )
                    return ( dayOfYear < startDay || dayOfYear > summerDay );
                return ( dayOfYear < startDay && dayOfYear > summerDay );
            }

            // Looking 15 days ahead lets a date late in a month be judged by the next month.
            calendar.add(Calendar.DAY_OF_MONTH, 15);
            int month = 1 + calendar.get(Calendar.MONTH);

            DictionaryList seasonDates = (DictionaryList) settings.get("seasonDates");
            Dictionary seasonDate = (Dictionary) seasonDates.get(0);
            if (southernHemisphere) {
                return (month < ((ConfigNumber) seasonDate.get("startMonth")).intValue() ||
                        month > ((ConfigNumber) seasonDate.get("endMonth")).intValue());
            } else {
                return (month < ((ConfigNumber) seasonDate.get("startMonth")).intValue() &&
                        month > ((ConfigNumber) seasonDate.get("endMonth")).intValue());
            }
        } else { // special case for summer
            return settings.get("fixedSummer") != null;
        }
    }

    /**
     * The asset's %$$$ placeholder takes the resort name and %### the privacyPolicy setting; every
     * occurrence is replaced.
     */
    public String getPrivacyHtml() {
        String privacyHtml = AppUtils.readAsset("help/Privacy_lb.html");
        privacyHtml = privacyHtml.replace("%$$$", settings.getString("resortName"));
        privacyHtml = privacyHtml.replace("%###", settings.getString("privacyPolicy"));
        return privacyHtml;
    }

    // help/<helpPage()>.html, the base guide of the season
    public String helpPage() {
        return summer? "Help_summer" : "Help";
    }

    // the Max Accuracy guide, with the resort's display name filled in
    public String accuracyHelpHtml() {
        String html = AppUtils.readAsset("help/Accuracy.html");
        return html.replace("%$$$", getDisplayName());
    }

    public final String getResortName() {
        return settings.get("resortName").toString();
    }

    public String getSeasonCode() {
        return UrlBuilder.build(summer? "Code_summer" : "Code", "_", settings.getString("country"));
    }

    /**
     * Returns 0 when the date's month is outside the season, else the year the season containing
     * it starts in. Example for startMonth 11, endMonth 4, northern winter: month 6 gives 0; month
     * 12 of year Y gives Y; month 2 of year Y gives Y - 1, since the first of month 11 in Y is
     * after it.
     */
    public int getSeasonYear(Date date) {
        // AppUtils.calendar is a shared instance, also used by loadSeasonConfig, so its time is
        // set here before each read.
        Calendar calendar = AppUtils.calendar;
        calendar.setTime(date);
        int month = 1 + calendar.get(Calendar.MONTH);
        // A season that wraps past the new year is out only when the month is both after endMonth
        // and before startMonth; one within a year is out when either holds. Southern summer and
        // northern winter are taken as wrapping.
        if ( southernHemisphere ) {
            if ( summer ) {
                if ( month < startMonth && month > endMonth )
                    return 0;
            } else {
                if ( month < startMonth || month > endMonth )
                    return 0;
            }
        } else {
            if ( summer ) {
                if ( month < startMonth || month > endMonth )
                    return 0;
            } else {
                if ( month < startMonth && month > endMonth )
                    return 0;
            }
        }
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // dates before this year's season start belong to the previous season
        if ( AppUtils.makeDate(1, startMonth, year).after( date ) )
            year--;
        return year;
    }

    // Loads colors, map grids, view items and season dates for the current season
    public final void loadSeasonConfig() {
        // The pref_season flag picks summer; every season-specific choice below reads this field,
        // so it is set first.
        summer = AppPrefs.getStringFlag("pref_season");
        // A resort with summer dates beside its winter dates offers both seasons.
        hasSeasons = settings.getList("seasonDates").items.size() > 1;
        // Summer values override the base colors only when present; e.g. summer with no
        // themeColorSummer still uses themeColor.
        String themeColorString = summer? settings.getString("themeColorSummer") : null;
        themeColor = AppUtils.parseColor( themeColorString == null? settings.getString("themeColor") : themeColorString );
        String tintString = summer? settings.getString("tintColorSummer") : null;
        tintColor = AppUtils.parseColor( tintString == null? settings.getString("tintColor") : tintString );

        String colorString = settings.getString("myTracksAccentColor");
        if ( colorString != null ) {
            trackAccentColor = AppUtils.parseColor(colorString);
        } else {
            trackAccentColor = AppUtils.parseColor("#f15b22");
        }

        String summerThemeColor = summer? settings.getString("barThemeColorSummer") : null;
        String tintColorString = summerThemeColor != null?
                summerThemeColor : settings.getString("barThemeColor");
        if ( tintColorString != null )
            AppUtils.parseColor( tintColorString );

        tintColorString = summer? settings.getString("barTintColorSummer") : null;
        if ( tintColorString == null )
            tintColorString = settings.getString("barTintColor");
        // Without either bar tint setting, barTintColor copies tintColor.
        barTintColor = tintColorString != null? AppUtils.parseColor( tintColorString ) : tintColor;

        String selectionCode = settings.getString("tabBarSelectionColor");
        // Without tabBarSelectionColor the bar tint keeps its RGB and its alpha is ANDed with
        // 0x88, so an opaque tint gets alpha 0x88.
        tabSelectionColor = selectionCode != null? AppUtils.parseColor( selectionCode ) : barTintColor & 0x88ffffff;

        // Fresh lists each call, so reloading replaces the previous season's grids instead of
        // appending.
        mapCount = getSeasonMaps().items.size();
        grids = new ArrayList(mapCount);
        transforms = new ArrayList(mapCount);
        for ( int ii = 0; ii < mapCount; ii++) {
            Dictionary map = (Dictionary) getSeasonMaps().get(ii);
            GridData grid = null;
            ConfigValue gridFile = map.get("gridFile");
            // A map's grid is read from the asset grids/<gridFile>.txt; without gridFile the entry
            // stays null.
            if (gridFile != null && ! gridFile.toString().isEmpty()) {
                try (
                    // grid data
                    InputStream stream = MainApplication.appContext.getAssets().open( "grids/" + gridFile.toString()  + ".txt" );
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                    PointF gridSize = AppUtils.toPoint( map.get("grid") );
                    double xOrigin = ((ConfigNumber) map.get("gridXOrigin")).doubleValue();
                    double yOrigin = ((ConfigNumber) map.get("gridYOrigin")).doubleValue();
                    grid = new GridData();
                    grid.columns = (int) gridSize.x;
                    grid.rows = (int) gridSize.y;
                    grid.spacing = ((BoolValue) map.get("gridSpacing")).value;
                    // One slot per grid point, columns × rows; slots past the last parsed line
                    // stay null.
                    grid.points = new BoundingBox[ (int) gridSize.x * (int) gridSize.y ];

                    String line;
                    // Each line with exactly two tab-separated numbers is the next point, filled
                    // column by column: ndx gives column ndx / rows and row ndx % rows. Example
                    // with 3 rows: ndx 4 is column 1, row 1, at each origin plus one spacing.
                    // Other lines are skipped without advancing ndx.
                    for ( int ndx = 0; (line = reader.readLine()) != null; ) {
                        String[] s = line.split("\t");
                        if ( s.length != 2 )
                            continue;
                        BoundingBox box = new BoundingBox();
                        box.gridX = (ndx / grid.rows) * grid.spacing + xOrigin;
                        box.gridY = (ndx % grid.rows) * grid.spacing + yOrigin;
                        box.mapX = Double.parseDouble( s[0] );
                        box.mapY = Double.parseDouble( s[1] );
                        grid.points[ndx++] = box;
                    }
                } catch (Exception ex) {
                    // Any failure, such as a missing asset or entry, a bad number or more lines
                    // than slots, leaves this map without a grid, so getGridPoint uses its
                    // transform.
                    grid = null;
                }
            }
            grids.add(grid);

            // A transform is built for every map, grid or not, keeping both lists aligned by
            // index.
            transforms.add(buildGridTransform(map));
        }

        if ( MainApplication.isCloudMode ) {
            hasLifts = true;
            hasTrackView = true;
        } else {
            int mode = summer? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
            AppCompatDelegate.setDefaultNightMode(mode);

            masterViews = (Dictionary) AppUtils.loadPlist( null, summer? "MasterViews_summer" : "MasterViews" );
            DictionaryList viewItems = (DictionaryList) masterViews.get("viewItems");

            hasLifts = hasTrackView = false;
            // Walks backwards so removing item ii does not shift items still to be visited.
            for ( int ii = viewItems.items.size(); --ii >= 0; ) {
                Dictionary item = (Dictionary) viewItems.get(ii);
                String viewName = item.getString("controllerName");
                // InfoViewController stays only when emergencyButtonSingle is set; its removal
                // edits the loaded masterViews in place.
                if ( viewName.equals("InfoViewController") && ! masterViews.getBoolean("emergencyButtonSingle")) {
                    viewItems.remove(ii);
                } else if ( viewName.equals("TrackViewController") ) {
                    hasTrackView = true;
                } else if ( viewName.equals("LiftsViewController") ) {
                    hasLifts = true;
                }
            }
            // Where the app has a Tracks page, the launcher also offers to start and stop tracking.
            if ( hasTrackView )
                MainApplication.addShortcuts( trackingShortcut("start_tracking", "Start Tracking", R.drawable.icon_tab_track),
                        trackingShortcut("stop_tracking", "Stop Tracking", R.drawable.ic_stop) );
            else
                MainApplication.addShortcuts();
        }

        // The base-area check (the prompt to start tracking) runs where the app has a Tracks page.
        MainApplication.hasTrackView = hasTrackView;

        offlineMode = settings.getBoolean("offlineMode");
        hideGroomed = settings.getBoolean("hideGroomed");
        analyticsEnabled = settings.getBoolean("analyticsEnabled");
        features = settings.getDictionary("features");

        // load the season specific items
        loggingDownhill = false;
        if (summer)
            loggingDownhill = ! settings.getBoolean("summerLoggingDownhill");

        // Entry 1 of seasonDates holds the summer months and entry 0 the winter ones; they must be
        // read before seasonForYear, which uses them.
        Dictionary dict = settings.getList("seasonDates").getDictionary( summer? 1 : 0 );
        startMonth = dict.getInt("startMonth");
        endMonth = dict.getInt("endMonth");

        Date now = new Date();

        Calendar calendar = AppUtils.calendar;
        calendar.setTime(now);
        // currentSeason depends on today: before this year's start month the previous season is
        // chosen.
        currentSeason = seasonForYear( calendar.get(Calendar.YEAR) );

        calendar.setTime( (Date) currentSeason.start);
        currentYear = calendar.get(Calendar.YEAR);
    }

    public static final Dictionary defaultStatsSettings() {
        Dictionary dictionary = new Dictionary();

        // resort code 17 only lists days skied and tracks
        if (MainApplication.resortCode == 17) {
            dictionary.put(true, "total_days_skied");
            dictionary.put(false, "total_tracks");
            return dictionary;
        }

        dictionary.put(true, "total_distance_vertical");
        dictionary.put(true, "total_distance_surface");
        dictionary.put(false, "speed_max");
        dictionary.put(false, "speed_average");
        dictionary.put(true, "total_days_skied");
        dictionary.put(true, "total_tracks");

        return dictionary;
    }

    /**
     * ndx indexes grids and transforms. When that map has a grid, the transform is never tried: a
     * point outside the grid or a cell with an unmapped corner gives the empty PointF. Without a
     * grid, the transform is used if present.
     */
    public PointF getGridPoint(GeoPoint p, int ndx) {
        GridData grid = (GridData) grids.get(ndx);
        if ( grid != null && p != null) {
            BoundingBox[] points = grid.points;
            // points[0] holds the grid origin in gridX and gridY, so these give the
            // cell column and row.
            int x = (int) ( ( p.latitude - points[0].gridX ) / grid.spacing );
            int y = (int) ( ( p.longitude - points[0].gridY ) / grid.spacing );
            // x + 1 and y + 1 must also be in range, since the cell uses the next column and row.
            if ( x >= 0 && x + 1 < grid.columns && y >= 0 && y + 1 < grid.rows) {
                // Points are stored column by column (index = column × rows + row): ndx1 is the
                // next row, ndx2 the next column, ndx3 both. Example with 3 rows, x 1, y 1: 4, 5,
                // 7, 8.
                int ndx0 = x * grid.rows + y, ndx1 = 1 + ndx0, ndx2 = grid.rows + ndx0, ndx3 = 1 + ndx2;
                // A mapX of exactly 0.0 marks a corner with no mapped value; all four
                // corners must have one to interpolate.
                if (        points[ndx0].mapX != 0.0 && points[ndx2].mapX != 0.0 &&
                        points[ndx1].mapX != 0.0 && points[ndx3].mapX != 0.0) {
                    // interpolate for 2 adjacently-weighted points
                    InterpolationResult i1 = interpolateGridPoint(p, points[ndx0], points[ndx2], points[ndx1]);
                    // The two calls cover the cell's two triangles: one anchored at the first
                    // corner, the other at the opposite corner, both using the two remaining
                    // corners.
                    InterpolationResult i2 = interpolateGridPoint(p, points[ndx3], points[ndx1], points[ndx2]);

                    // Each half is weighted by its |scale|; weights 3 and 1 give wgt 0.75, so the
                    // result is three quarters the first estimate.
                    double wgt = i1.weight / (i1.weight + i2.weight);
                    float fx = (float) (i1.point.latitude * wgt + i2.point.latitude * (1.0 - wgt));
                    float fy = (float) (i1.point.longitude * wgt + i2.point.longitude * (1.0 - wgt));
                    return new PointF(fx, fy);
                }
            }
        } else if ( transforms.get(ndx) != null )
            return gridToScreen(p, (GridTransform) transforms.get(ndx));
        // (0, 0) signals no result; findNearestGrid treats it as a miss.
        return new PointF();
    }

    public GridHit findNearestGrid(GeoPoint p) {
        GridHit r = new GridHit();
        // Maps are tried from the highest index down, and the first with a non-empty point wins;
        // with no match the GridHit is returned as constructed.
        for ( int i = grids.size(); --i >= 0; ) {
            // first check position match
            PointF point = getGridPoint(p, i);
            // A coordinate of exactly 0 on either axis counts as a miss, matching the empty PointF
            // of a failed lookup.
            if ( point.x != 0 && point.y != 0 ) {
                r.point = point;
                r.index = i;
                break;
            }
        }
        return r;
    }

    // A launcher shortcut to <scheme>://shortcut/<path>, which MainActivity handles.
    private static ShortcutInfoCompat trackingShortcut(String path, String label, int icon) {
        Context context = MainApplication.appContext;
        Uri uri = Uri.parse(MainApplication.getStringByName("app_urlScheme") + "://shortcut/" + path);
        return new ShortcutInfoCompat.Builder(context, path).setShortLabel(label)
                .setIcon(IconCompat.createWithResource(context, icon))
                .setIntent(new Intent(Intent.ACTION_VIEW, uri)).build();
    }

    /**
     * Null when the map has no gridXOrigin, or when any entry read below is missing or of another
     * type, since the exception resets it.
     */
    public static GridTransform buildGridTransform(Dictionary map) {
        GridTransform transform = null;
        if ( map.get("gridXOrigin") != null)
            try {
                transform = new GridTransform();
                transform.mapRect = AppUtils.toRect( map.get("mapRect"));
                // northRotation is in degrees and is negated before conversion to radians.
                transform.rotation = Math.toRadians(- map.getDouble("northRotation"));
                transform.originX = ((ConfigNumber) map.get("gridXOrigin")).doubleValue();
                transform.originY = ((ConfigNumber) map.get("gridYOrigin")).doubleValue();
                transform.hPixelsPerMeter = ((BoolValue) map.get("hPixelsPerMeter")).value;
                transform.vPixelsPerMeter = ((BoolValue) map.get("vPixelsPerMeter")).value;
                transform.basePointX = ((ConfigNumber) map.get("basePointX")).doubleValue();
                transform.basePointY = ((ConfigNumber) map.get("basePointY")).doubleValue();
            } catch (Exception ex) {
                ex.printStackTrace();
                transform = null;
            }
        return transform;
    }

    /**
     * Offsets from the origin are scaled to pixels with y negated, rotated, then moved by the base
     * point. Example with rotation 0, origin (0, 0), both scales 2, base (10, 10): geo (3, 4)
     * gives x 6, y -8, so (16, 2). The bounds test is strict, so a point on an edge is also empty.
     */
    public static PointF gridToScreen(GeoPoint geo, GridTransform transform) {
        double x = (geo.latitude - transform.originX) *  transform.hPixelsPerMeter;
        double y = -(geo.longitude - transform.originY) * transform.vPixelsPerMeter;
        double xx = x * Math.cos(transform.rotation) + y * Math.sin(transform.rotation);
        double yy = -x * Math.sin(transform.rotation) + y * Math.cos(transform.rotation);
        xx += transform.basePointX;
        yy += transform.basePointY;
        // points outside the map give an empty point
        if (xx > 0 && xx < transform.mapRect.right - transform.mapRect.left && yy > 0 && yy < transform.mapRect.bottom - transform.mapRect.top)
            return new PointF( (float) xx, (float) yy );
        return new PointF();
    }

    /**
     * Estimates the map position of target by moving it along its line from pt1 onto the side
     * through pt2 and pt3, interpolating the mapped values there, and scaling back toward pt1;
     * weight is the |scale| of that move.
     */
    public static InterpolationResult interpolateGridPoint(GeoPoint target,
            BoundingBox pt1, BoundingBox pt2, BoundingBox pt3) {
        InterpolationResult result = new InterpolationResult();
        result.point = new GeoPoint();
        // first ... figure out stretching to be the same vector length
        double x12 = target.latitude - pt1.gridX, x13 = pt2.gridX - pt1.gridX;
        double y12 = target.longitude - pt1.gridY, y13 = pt3.gridY - pt1.gridY;

        double initialLength = Math.sqrt(x12 * x12 + y12 * y12);
        // factor × initialLength equals x12 + y12, since sin(135° − θ) / sin 45° = cos θ + sin θ;
        // so scale puts the target where its x and y offsets from pt1 sum to pt2's x offset, which
        // in a grid cell is the line through pt2 and pt3. Example: pt1 (0, 0), pt2 (10, 0), target
        // (2, 3): scale 2.
        double factor = Math.sin(Math.toRadians(135) - Math.atan2(y12, x12)) / Math.sin(Math.toRadians(45));
        double scale = (pt2.gridX - pt1.gridX) / (factor * initialLength);

        // the target scaled from pt1 ...
        double vectorX = pt1.gridX + scale * (target.latitude - pt1.gridX);
        double vectorY = pt1.gridY + scale * (target.longitude - pt1.gridY);

        // then, its offset from pt2
        double offsetX = pt2.gridX - vectorX;
        double offsetY = vectorY - pt2.gridY;

        // ratio of that offset to the pt1 -> pt2/pt3 grid spacing
        double distance23 = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
        double distance13 = Math.sqrt(x13 * x13 + y13 * y13);
        // Continuing with pt3 (0, 10): the scaled point (4, 6) is about 8.49 from pt2 and the side
        // is about 14.14 long, so ratio is 0.6.
        double ratio = distance23 / distance13;

        // so interpolate the mapped values between pt2 and pt3, then scale back from pt1
        double finalX = pt2.mapX - (pt2.mapX - pt3.mapX) * ratio;
        double finalY = (pt3.mapY - pt2.mapY) * ratio + pt2.mapY;

        GeoPoint point = result.point;
        // Dividing by scale moves the interpolated map point back toward pt1's map point; with
        // scale 2 it ends halfway.
        point.latitude = (finalX - pt1.mapX) / scale + pt1.mapX;
        point.longitude = (finalY - pt1.mapY) / scale + pt1.mapY;
        result.weight = Math.abs(scale);
        return result;
    }
}
