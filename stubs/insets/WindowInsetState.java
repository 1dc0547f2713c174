// Stand-in for WindowInsetsCompat as Material's inset helper passes it.
package insets;

public class WindowInsetState {
}
