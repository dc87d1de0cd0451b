/*
 * Listens for SNMP traps on one UDP port on all interfaces and passes them in batches to the
 * distributor. enable registers an SNMPv3 user with the shared session and asks the session to
 * deliver traps here. onTrap, called by the session, queues each trap, and a dispatcher thread
 * started by enable drains the queue into TrapDistrImpl.onTrap. disable stops reception and wakes
 * the dispatcher so it can finish.
 */
package no.dravivio.il.cyberons.trapdist;

import com.netaphor.snmp.GenericAddress;
import com.netaphor.snmp.Session;
import com.netaphor.snmp.TrapEvent;
import com.netaphor.snmp.TrapListener;
import com.netaphor.snmp.UsmUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import no.dravivio.common.ByteUtil;
import no.dravivio.common.Logger;

public class UdpTrapInputPort extends UdpTrapPort implements TrapListener, Runnable {

	private List eventQueue = null;
	private GenericAddress trapAddress = null;
	private TrapDistrImpl distr = null;
	
    private static Logger log = Logger.getLogger();
    
    public UdpTrapInputPort(int port, Session session, TrapDistrImpl distr) {
		this.port = port;
		this.session = session;
		this.distr = distr;
		
		started = new Date();
		
		String trapAddressString = "0.0.0.0:" + port;
		trapAddress = new GenericAddress(trapAddressString );
	}
	
    @Override
    public UdpPortData getData() {
		// A new snapshot on each call; the trap count is the total since creation.
		UdpPortData portData = new UdpPortData(port, status, enabled);
        portData.put("Started", started);
        portData.put("Traps Received", new Long(nTraps));
        portData.put("Message", statusMessage);
		return portData;
	}
    
    @Override
    public boolean enable() {
		if (!enabled) {
			UsmUser user = new UsmUser("trap4f3aac", "AUTH_PASSWORD_PLACEHOLDER",
					Session.SHAAUTHENTICATION, "PRIV_PASSWORD_PLACEHOLDER",
					Session.CBCDESPRIVACY);
			byte[] receiverEngineID = 
				ByteUtil.hexStringToBytes("800000c10534366163613031");
			
			// The user is added to the session shared by all ports before reception is enabled, so
			// SNMPv3 traps sent as this user can be authenticated and decrypted.
			session.addPrincipal(user, receiverEngineID);
			
			if (log.isDebugEnabled()) {
				log.debug("Add SNMP V3 user" + user);
			}
			
			// The queue exists before binding, as a trap may arrive at once; the dispatcher thread
			// only after binding succeeds. On failure the status becomes -1 and the port stays
			// disabled.
			eventQueue = new ArrayList();
			if (session.enableTrapReception(trapAddress, this)) {
				enabled = true;
				Thread thread = new Thread(this, "TrapInputPort port:" + port);
				thread.start();
			} else {
//				 Was not able to enable UDP port
				statusMessage = "Could not bind port:" + port;
				status = -1;
				log.error(statusMessage);
			}
		}
		return enabled;
	}

	@Override
	public void disable() {
		// Only acts while enabled. The notify wakes a dispatcher waiting on an empty queue, so it
		// sees enabled false and ends.
		if (enabled) {
			session.disableTrapReception(trapAddress, this);
			enabled = false;
			synchronized(eventQueue) {
				eventQueue.notify();
			}
		}
	}
	
	
	public void onTrap(TrapEvent trap) {
		synchronized (eventQueue) {
			// The count includes traps still waiting in the queue.
			++nTraps;
			eventQueue.add(trap);
			eventQueue.notify();
		}
	}

	/**
	 * Dispatch events
	 */
	public void run() {
		List newList = null;
		while (enabled) {
			synchronized (eventQueue) {
				while (eventQueue.isEmpty() && enabled) {
					try {
						eventQueue.wait();
					} catch (InterruptedException e) {
						// Trap dispatcher was interrupted
					}
				}
				// Copying and clearing under the lock lets the distributor be called without
				// holding it, so the session can keep queueing. Traps queued at disable time are
				// still sent in one last batch.
				newList = new ArrayList(eventQueue);
				eventQueue.clear();
			}
			try {
				distr.onTrap(newList);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public String toString() {
		return "TrapInputPort port: " + getPort() + " enabled: " + isEnabled();
	}
}
