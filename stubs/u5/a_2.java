// Stands in for Crashlytics' internal settings object.
package u5;

public class a_2 {
}
