package EvviRel;

/**
 * Implemented by a caller that wants to hear when the connection opens, closes or is lost.
 */
public interface iConnectionStateChange {
    /**
     * Takes no argument, so the listener must ask the device for its new state.
     */
    void On_ConnectionStateChange();
}
