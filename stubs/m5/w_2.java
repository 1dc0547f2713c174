// Stands in for Crashlytics' internal current-time provider.
package m5;

public class w_2 {
}
