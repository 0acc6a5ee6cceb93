package EvviRel;

public class ConnectCallbackNotifier {

    private iConnectCallback callback;
    public ConnectCallbackNotifier(iConnectCallback callback){
        this.callback = callback;
    }

    /**
     * A null callback is allowed, and notifying then does nothing.
     */
    final void notifyConnectCallback(ConnectResult connectResult){
        if(callback != null){
            callback.On_ConnectCallback(connectResult);
        }
    }

}
