// Stands in for the measurement SDK's internal component base holding its service core.
package A4;

public class c_2 {
    public Object a;
}
