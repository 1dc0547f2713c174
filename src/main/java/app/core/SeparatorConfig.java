package app.core;

import H1.G_2;

import java.util.ArrayList;

public final class SeparatorConfig {
    public static final G_2 colonSplitter;
    public static final G_2 starSplitter;

    public int count;
    public int position;
    public final ArrayList items;

    static {
        final I4.c_2 colon = new I4.c_2(':');
        colonSplitter = new G_2(new A2.b_2(colon, 14));
        final I4.c_2 star = new I4.c_2('*');
        starSplitter = new G_2(new A2.b_2(star, 14));
    }

    public SeparatorConfig() {
        this.items = new ArrayList();
        this.position = 0;
    }
}
