/*
 * Lists the kinds of stored file for one media id, mapping each to the one-letter suffix added to
 * the id and detecting the kind back from an id's last character.
 */
package media.topaz.core.data;

public enum PhysicalFileKind {
    SINGLE,
    VIDEO,
    AUDIO;

    public static String getSuffix(PhysicalFileKind kind) {
        switch(kind) {
            case SINGLE: return "";
            case VIDEO: return "v";
            case AUDIO: return "a";
            default: return null;
        }
    }

    public static PhysicalFileKind detectByFileId(String physicalFileId) {
        // An empty id makes substring throw StringIndexOutOfBoundsException.
        final String lastLetter = physicalFileId.substring(physicalFileId.length() - 1);
        switch (lastLetter) {
            case "v": return VIDEO;
            case "a": return AUDIO;
            default: return SINGLE;
        }
    }
}
