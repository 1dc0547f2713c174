// Stand-in for an unidentified library request config (TaggedHolder kind 19).
package requests;

public class RequestConfig {
}
