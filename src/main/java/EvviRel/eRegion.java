package EvviRel;

/**
 * Memory area of the PLC. Each constant has a fixed code, which orders the items of an optimized
 * read.
 */
public enum eRegion {
    Counter(0),
    DataBlock(1),
    Input(2),
    Output(3),
    Flags_Markers(4),
    Peripheral_IO(5),
    Timer(6),
    Instance_DataBlock(7),
    S7_200_SystemInfo(8),
    S7_200_System_Flags_Markers(9);

    private final int code;

    /**
     * Sorting uses this code, not ordinal(), so reordering the constants leaves optimized reads
     * unchanged.
     */
    final int getCode() {
        return code;
    }

    eRegion(int code) {
        this.code = code;
    }
}
