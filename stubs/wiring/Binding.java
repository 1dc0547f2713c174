// Stand-in for a Dagger-style instance binding.
package wiring;

public class Binding {
    public Object target;
}
