// Stand-in for Crashlytics' FileStore.
package files;

public class FileStore {
    public Object rootDir;
}
