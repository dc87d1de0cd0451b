package no.dravivio.il.cyberons.trapdist;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Remote interface of the trap distributor, bound in the RMI registry as "trapdistr".
 */
public interface TrapDistr extends Remote {

    /**
     * Stops the distributor.
     */
    public void shutdown() throws RemoteException;

    /**
     * @return a list of UdpPortData, one for each input and output port
     */
    public List getStatus() throws RemoteException;

    /**
     * @return the handle to unsubscribe with
     */
    public String addTrapSubscriber(TrapSubscriber subscriber) throws RemoteException;

    /**
     * @return true if the handle was subscribed
     */
    public boolean removeTrapSubscriber(String handle) throws RemoteException;
}
