// Stand-in for Media3's FilterableManifest.
package offline;

import java.util.List;

public interface FilterableManifest {
    Object copy(List streamKeys);
}
