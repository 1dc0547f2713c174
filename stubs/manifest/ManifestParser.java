// Stand-in for Media3's ParsingLoadable.Parser of a manifest.
package manifest;

import android.net.Uri;

import java.io.IOException;

import offline.FilterableManifest;
import upstream.DataStream;

public interface ManifestParser {
    FilterableManifest parse(Uri uri, DataStream source) throws IOException;
}
