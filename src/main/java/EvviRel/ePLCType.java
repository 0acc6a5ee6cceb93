package EvviRel;

/**
 * PLC family. The S7-200 uses its own area codes for timers and counters.
 */
public enum ePLCType {
    S7_200_compatibel,
    S7_300_400_compatibel,
    S7_1200_compatibel,
    S7_1500_compatibel,
    WinAC_RTX_2010_compatibel,
    Logo_compatibel
}
