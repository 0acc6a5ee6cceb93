package EvviRel;

/**
 * Type of the values that a ReadItemRequest reads.
 */
public enum eDataType {
    /**
     * For BIT the quantity counts bits from the item's bit offset, not bytes.
     */
    BIT,
    BYTE,
    BCD,
    INT,
    DINT,
    WORD,
    DWORD,
    REAL,
    RAWDATA,
    UNICODECHAR,
    DATETIME,
    S5TIME,
    STRING,
    S7STRING
}
