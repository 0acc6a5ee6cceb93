package EvviRel;

public class ConnectionStateChangeNotifier {

    private iConnectionStateChange callback;

    public ConnectionStateChangeNotifier(iConnectionStateChange callback){
        this.callback = callback;
    }

    /**
     * With a null callback this call does nothing.
     */
    final void notifyConnectionStateChange(){
        if(callback != null){
            this.callback.On_ConnectionStateChange();
        }
    }

}
