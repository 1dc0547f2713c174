// Stand-in for Media3's TimestampAdjuster.
package media;

public class TimeOffsetTracker {
}
