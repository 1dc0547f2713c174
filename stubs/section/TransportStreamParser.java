// Stand-in for Media3's TsExtractor state read by its PAT reader.
package section;

import android.util.SparseArray;

public class TransportStreamParser {
    public SparseArray readers = new SparseArray();
    public int pendingProgramMaps;
    public int mode;
}
