package callbacks;

// Marker type of the app's form defaults (DrawableDefaults).
public interface FormHolder {
}
