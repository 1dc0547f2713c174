package app.core2;

import java.util.Date;

// Totals and best days of the season chosen on the Tracks screen (distances in metres).
public final class SeasonStats {
    public int totalDays;
    public float totalVertical;
    public float bestVertical;
    public Date bestVerticalDate;
    public int totalRuns;
    public int bestRuns;
    public Date bestRunsDate;
    public float totalDistance;
    public float bestDistance;
    public Date bestDistanceDate;
}
