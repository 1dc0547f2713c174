package ui;

// Full-screen content that hides and shows the bars with the activity.
public interface TouchListener {
    void showBars(boolean visible);
}
