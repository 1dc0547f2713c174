// Stands in for Crashlytics' internal FileStore (its common files directory).
package s5;

public class c_2 {
    public Object d;
}
