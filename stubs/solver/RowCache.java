// Stand-in for ConstraintLayout solver's row cache.
package solver;

public class RowCache {
}
