// Stands in for the Play services internal clock.
package h3;

public class b_2 {
}
