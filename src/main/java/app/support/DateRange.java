package app.support;

/**
 * A start/end pair; kind 20 holds the Dates of a season.
 */
public final class DateRange {
    public final int kind;
    public Object start;
    public Object end;

    public DateRange(int kind) {
        this.kind = kind;
    }
}
