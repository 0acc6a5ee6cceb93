package EvviRel;

/**
 * Block type with its MC7 code. undefiniend has no code of its own.
 */
public enum eBlockType {
    undefiniend(0x00),
    OB(0x08),
    DB(0x0A),
    SDB(0x0B),
    FC(0x0C),
    SFC(0x0D),
    FB(0x0E),
    SFB(0x0F);

    private final int code;

    eBlockType(int code) {
        this.code = code;
    }

    static byte toCode(eBlockType type) {
        // The cast to byte loses nothing, since every code lies between 0x00 and 0x0F.
        return (byte) type.code;
    }

    /**
     * Throws IllegalArgumentException for a code that names no block type.
     */
    static eBlockType fromCode(int code) {
        for (eBlockType type : values()) {
            // Skipping undefiniend makes code 0 throw like any other unknown code instead of
            // mapping to it.
            if (type != undefiniend && type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown block type code " + code);
    }
}
