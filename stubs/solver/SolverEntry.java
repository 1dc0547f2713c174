// Stand-in for ConstraintLayout solver's SolverVariable (goal strengths).
package solver;

public class SolverEntry {
    public float[] strengths = new float[9];
}
