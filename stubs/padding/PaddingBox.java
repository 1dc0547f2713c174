// Stand-in for Material's ViewUtils.RelativePadding.
package padding;

public class PaddingBox {
    public int start;
    public int top;
    public int end;
    public int bottom;
}
