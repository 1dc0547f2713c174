// Stands in for an unidentified library interface that the merged TaskDispatcher implements; no member is called.
package unidentified;

public interface LibraryInterface {
}
