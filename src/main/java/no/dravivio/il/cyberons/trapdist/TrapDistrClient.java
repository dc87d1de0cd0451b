/*
 * Client side of the trap distributor's RMI link. It finds the remote distributor, exports itself
 * so the distributor can call it back, and relays every received trap to one local listener.
 * connect must succeed before subscribe, which hands this object to the service and keeps the
 * returned handle. unsubscribe later gives that handle back and then unexports.
 */
package no.dravivio.il.cyberons.trapdist;

import com.netaphor.snmp.TrapEvent;
import com.netaphor.snmp.TrapListener;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrapDistrClient implements TrapSubscriber {

    private TrapDistr service = null;
    private TrapListener listener = null;
    private String handle = null;
   
    public boolean connect(String url) {
        try {
            service = (TrapDistr) Naming.lookup(url);
            // Port 0 lets RMI choose any free port. Without exporting, the distributor could not
            // call onTrap back on this object.
            UnicastRemoteObject.exportObject(this, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    public void shutdown() {
        if (service != null) {
            try {
                service.shutdown();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public Set getUdpPorts() {
        if (service != null) {
            try {
                List ports = service.getStatus();
                Set availablePorts = new HashSet(ports.size());
                for (int i = 0; i < ports.size(); ++i) {
                    UdpPortData port = (UdpPortData) ports.get(i);
                    // Only ports that bound successfully and are enabled count; an input port that
                    // failed to bind reports status -1 and is left out.
                    if (port.getStatus() == 0 && port.isEnabled()) {
                        availablePorts.add(new Integer(port.getPort()));
                    }
                }
                return availablePorts;
            } catch (Exception e) {
                // Null, not an empty set, means the remote call failed or no distributor is
                // connected.
                return null;
            }
        }
        return null;
    }
    
    public boolean subscribe(TrapListener listener) {
        try {
            this.listener = listener;
            // Without a prior successful connect, service is null and the failure is reported as
            // false.
            handle = service.addTrapSubscriber(this);
            return true;
        } catch (Exception e) {
            return false;
        }        
    }

    public boolean unsubscribe() {
        if (service != null) { 
            try {
                boolean retvalue = service.removeTrapSubscriber(handle);
                // Forced unexport ends callbacks even if one is in progress.
                UnicastRemoteObject.unexportObject(this, true);
                return retvalue;
            } catch (Exception e) {
                try {
                    // The distributor did not answer: callbacks stop all the same.
                    UnicastRemoteObject.unexportObject(this, true);
                } catch (Exception e1) {
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * Listener errors are swallowed so the distributor never sees a failed callback, since it
     * drops any subscriber whose onTrap throws.
     */
    public void onTrap(TrapEvent trap) throws RemoteException {
        try {
            listener.onTrap(trap);
        } catch (Throwable e) {
            
        }
    }
    
    
    public static void main(String[] args) {
        final TrapDistrClient client = new TrapDistrClient();
        
        // Demo: prints the first trap received and then unsubscribes from inside the callback.
        // This works because the distributor calls subscribers on a copy of its table.
        if (client.connect("//localhost:12345/trapdistr")) {
            client.subscribe(new TrapListener() {
                public void onTrap(TrapEvent trap) {
                    System.out.println(trap);
                    client.unsubscribe();
                }
            });
        }
    }


}
