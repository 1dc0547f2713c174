// Stand-in for the measurement SDK's remote config cache (TaggedHolder zza).
package tasks;

import java.util.HashMap;
import java.util.Map;

public class ConfigStore {
    public final Map values = new HashMap();
}
