/*
 * Request kinds, each carrying an integer code read through getCode; the negative codes run from
 * -1 to -10, with -9999 for undefiend.
 */
package EvviRel;

enum RequestType {
    undefiend(-9999),
    ReadWrite(0x04),
    StartPLC(0x28),
    StopPLC(0x29),
    PLCTIME(0x12),
    GetBlockInfo(-1),
    GetBlockLength(-2),
    GetDownloadID(-3),
    GetDownloadData(-4),
    GetSZL(-5),
    GetUploadData(-6),
    GetUploadID(-7),
    SendPassword(-8),
    DeleteBlock(-9),
    S7_200_BasicInfo(-10);

    private final int code;

    final int getCode() {
        return code;
    }

    RequestType(int code) {
        this.code = code;
    }
}
