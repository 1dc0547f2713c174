// Stand-in for an unidentified library spec resolver (TaggedHolder kind 2).
package values;

public final class Specs {
    public static Object resolve(Spec spec) {
        return spec;
    }
}
