// Stand-in for WorkManager's internal Tracer, named by AccountTaskListener's merged launchOperation role.
package l2;

public interface u_2 {
}
