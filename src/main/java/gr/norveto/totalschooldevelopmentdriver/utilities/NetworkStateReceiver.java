/*
 * Registered as a broadcast receiver. On each broadcast it checks the connection once through the
 * Application and passes the same answer to every registered listener, in the order they were
 * added. Listeners are added and removed by the components that care about connectivity.
 */
package gr.norveto.totalschooldevelopmentdriver.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gr.norveto.totalschooldevelopmentdriver.TotalSchoolDevelopmentDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners whether a network connection is present on each CONNECTIVITY_ACTION.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * A plain ArrayList: a listener added twice is called twice, and remove takes out only one
     * entry. A listener must not add or remove listeners during a callback, or the loop below
     * fails with a ConcurrentModificationException.
     */
    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's extras are ignored; the state comes from the active network only. This
        // needs the Application's onCreate to have run, since getInstance is read here.
        boolean connected = TotalSchoolDevelopmentDriver.getInstance().haveNetworkConnection();
        for (NetworkStateReceiverListener listener : listeners) {
            if (connected) {
                listener.networkAvailable();
            } else {
                listener.networkUnavailable();
            }
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(NetworkStateReceiverListener listener) {
        listeners.remove(listener);
    }

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }
}
