// Stand-in for an unidentified library value spec (TaggedHolder kind 2).
package values;

public class Spec {
}
