package ui;

// Full-screen content that hides and shows the bars with the activity.
public interface FullScreenContent {
    void showBars(boolean visible);
}
