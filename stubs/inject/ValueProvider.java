// Stand-in for a Dagger-style Provider.
package inject;

public interface ValueProvider {
    Object get();
}
