package EvviRel;

/**
 * Implemented by a caller that connects on its own thread and wants the result.
 */
public interface iConnectCallback {
    /**
     * Gets the outcome of connect, including a refused licence check.
     */
    void On_ConnectCallback(ConnectResult connectResult);
}
