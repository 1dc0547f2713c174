// Stand-in for Media3's TsExtractor.PmtReader.
package media;

import section.TransportStreamParser;

public class ProgramMapReader {
    public final TransportStreamParser parser;
    public final int pid;

    public ProgramMapReader(TransportStreamParser parser, int pid) {
        this.parser = parser;
        this.pid = pid;
    }
}
