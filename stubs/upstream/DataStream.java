// Stand-in for the InputStream Media3's manifest parsers read.
package upstream;

public class DataStream {
}
