package EvviRel;

/**
 * The library's version, checked against the licence.
 */
final class info {
    /**
     * This is a compile-time constant, so classes that read it compile its value in.
     */
    static final String version = "1.0.0";
}
