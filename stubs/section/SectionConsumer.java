// Stand-in for Media3's SectionPayloadReader.
package section;

import extract.OutputSink;
import media.ByteReader;
import media.TimeOffsetTracker;

public interface SectionConsumer {
    void init(TimeOffsetTracker timeOffsetTracker, OutputSink outputSink, TrackIdSource trackIdSource);

    void consume(ByteReader sectionData);
}
