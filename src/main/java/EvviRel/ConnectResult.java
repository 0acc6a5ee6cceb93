package EvviRel;

public class ConnectResult extends OperationResult{

    private boolean connected;

    /**
     * Public alias of the package-private isConnected(); both read the same field.
     */
    @Deprecated
    public boolean HasConnected(){
        return connected;
    }

    final boolean isConnected(){
        return connected;
    }
    final void setConnected(boolean Connected){
        this.connected = Connected;
    }
}
