package app.core2;

/**
 * The dwell report of RequestCallback kind 1 ("DwellManager"): text is the report still to send,
 * cleared once the server has taken it.
 */
public final class ConditionsTextHolder {
    public String text;
}
