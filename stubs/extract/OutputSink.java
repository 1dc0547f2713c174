// Stand-in for Media3's ExtractorOutput.
package extract;

public interface OutputSink {
}
