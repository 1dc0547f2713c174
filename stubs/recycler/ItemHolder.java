// Stand-in for RecyclerView's ViewHolder as a ViewInfoStore key.
package recycler;

public class ItemHolder {
}
