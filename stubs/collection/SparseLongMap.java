// Stand-in for androidx.collection's LongSparseArray as RecyclerView's ViewInfoStore uses it.
package collection;

public class SparseLongMap {
    public Object[] values = new Object[0];
    public boolean garbage;

    public int size() {
        return values.length;
    }

    public Object itemAt(int index) {
        return values[index];
    }
}
