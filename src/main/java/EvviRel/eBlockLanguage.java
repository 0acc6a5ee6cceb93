package EvviRel;

/**
 * Language a block was written in, with its MC7 code. undefined has no code of its own.
 */
public enum eBlockLanguage {
    undefined(0),
    STL(1),
    LAD(2),
    FBD(3),
    SCL(4),
    DB(5),
    GRAPH(6),
    SDB(7);

    private final int code;

    eBlockLanguage(int code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for a code that names no language.
     */
    static eBlockLanguage fromCode(int code) {
        for (eBlockLanguage language : values()) {
            // Skipping undefined makes code 0 throw like any other unknown code instead of mapping
            // to undefined.
            if (language != undefined && language.code == code) {
                return language;
            }
        }
        throw new IllegalArgumentException("Unknown block language code " + code);
    }
}
