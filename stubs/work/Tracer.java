// Stand-in for WorkManager's internal Tracer, named by AccountTaskListener's merged launchOperation role.
package work;

public interface Tracer {
}
