// Stand-in for Media3's SectionReader.
package section;

import media.ProgramMapReader;

public class SectionAssembler {
    public final ProgramMapReader reader;

    public SectionAssembler(ProgramMapReader reader) {
        this.reader = reader;
    }
}
