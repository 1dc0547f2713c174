// Stand-in for the Play services clock (DefaultClock).
package time;

public class WallClock {
}
