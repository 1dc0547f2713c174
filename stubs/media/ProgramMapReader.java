// Stand-in for Media3's TsExtractor.PmtReader.
package media;

import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ts.SectionPayloadReader;
import androidx.media3.extractor.ts.TsPayloadReader;

import section.TransportStreamParser;

public class ProgramMapReader implements SectionPayloadReader {
    public final TransportStreamParser parser;
    public final int pid;

    public ProgramMapReader(TransportStreamParser parser, int pid) {
        this.parser = parser;
        this.pid = pid;
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput extractorOutput,
                     TsPayloadReader.TrackIdGenerator idGenerator) {
    }

    /**
     * Discards the section here, while Media3's PmtReader parses it into stream readers.
     */
    @Override
    public void consume(ParsableByteArray sectionData) {
    }
}
