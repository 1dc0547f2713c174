// Stand-in for Media3's TsPayloadReader.TrackIdGenerator.
package section;

public class TrackIdSource {
}
