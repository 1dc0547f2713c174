/*
 * Holds two shared Guava splitters, one splitting on ':' and one on '*', plus per-instance item,
 * count and position fields, which the constructor starts empty and at zero.
 */
package app.core;

import com.google.common.base.Splitter;

import java.util.ArrayList;

public final class SeparatorConfig {
    public static final Splitter colonSplitter;
    public static final Splitter starSplitter;

    public int count;
    public int position;
    public final ArrayList items;

    static {
        colonSplitter = Splitter.on(':');
        starSplitter = Splitter.on('*');
    }

    public SeparatorConfig() {
        this.items = new ArrayList();
        this.position = 0;
    }
}
