// Stand-in for androidx.collection's DELETED marker.
package collection;

public final class Tombstone {
    public static final Object DELETED = new Object();
}
