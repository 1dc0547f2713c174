// Stand-in for RecyclerView's ItemAnimator.ItemHolderInfo.
package animation;

public class HolderInfo {
}
