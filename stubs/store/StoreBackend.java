// Stand-in for a datatransport-style store backend.
package store;

public class StoreBackend {
}
