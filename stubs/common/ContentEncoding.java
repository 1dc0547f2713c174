// Stand-in for google-http-client's HttpEncoding (GZip).
package common;

public class ContentEncoding {
}
