/*
 * Remote callback the distributor invokes once for each trap, per registered subscriber.
 */
package no.dravivio.il.cyberons.trapdist;

import com.netaphor.snmp.TrapEvent;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface TrapSubscriber extends Remote {
    
    public void onTrap(TrapEvent trap) throws RemoteException;
    
}
