package no.dravivio.il.cyberons;

import com.netaphor.snmp.CommunityTarget;
import com.netaphor.snmp.IpAddress;
import com.netaphor.snmp.OID;
import com.netaphor.snmp.PDU;
import com.netaphor.snmp.PDUEvent;
import com.netaphor.snmp.PDUListener;
import com.netaphor.snmp.Session;
import com.netaphor.snmp.Target;
import com.netaphor.snmp.UnsignedInteger32;
import com.netaphor.snmp.Variable;
import com.netaphor.snmp.VariableBinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.dravivio.il.snmp.ConnectionMgtEvent;

import org.apache.log4j.Category;

/**
 * PingDevice is responsible for pinging a set of devices and send out events
 * as connection status changes. Each device has it's own ConnectionListener.
 * 
 *
 */
public class PingDevice implements Runnable  {
	
	// the log4j category if this class
	private static Category cat = Category.getInstance("il.cyberons.PingDevice");
	
	// all the devices; each call locks the map, as the blocks below do
	private static Map devices = Collections.synchronizedMap(new HashMap());
	
	// the session to use 
	private static Session session = SessionFactory.getSession();
	
	// singleton reference
	private static PingDevice INSTANCE = null;
	
	// the OID to find uptime
	private static OID sysUpTime = new OID("1.3.6.1.2.1.1.3.0");
	
	// hepler function that uses the sysuptime to ping devices
	private static PDU getPingPDU() {
		// A new PDU per call with one binding carrying only the OID, as a get request needs.
		PDU pdu = new PDU();
		VariableBinding[] vb = new VariableBinding[1];
		vb[0] = new VariableBinding();
		vb[0].setOid( sysUpTime );
		pdu.setVariableBindingList( vb );		
		return pdu;
	}
	
	// is this pinger shutdown? (singleton)
	private boolean isFinished = false;
	// the lock
	private Object isFinishedObject = new Object();
	
	// max retries for devices that are connected
	private int retries = 2;
	// initial timeout
	private int timeout = 1500;
	
	// pause between pings
	private int pingDelay = 30;
	
	/**
	 * The thread starts here; the first ping follows one pingDelay later.
	 */
	private PingDevice() {
		Thread thread = new Thread(this, "PingDevice");
		thread.start();
	}
	
	/**
	 * Singleton pattern
	 */
	public static PingDevice getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PingDevice();
		}
		return INSTANCE;
	}
	
	/**
	 * Closes this pinger
	 */
	public void shutdown() {
		synchronized(isFinishedObject) {
			isFinished = true;
			// Wakes the run loop out of its wait so it returns without starting another step.
			isFinishedObject.notify();
		}
		session.close();
	}
	
	/**
	 * Adds a device that should be pinged
	 * @param ip the IP of the device to ping
	 * @param l the ConnectionListener to call
	 */
	public void addDevice(String ip, ConnectionListener l) {
		if (cat.isDebugEnabled())
			cat.debug("addDevice ip:" + ip);	
		if (ip == null)
			cat.error("null ip");
		Target target = new CommunityTarget(new IpAddress(ip));
		PingReceiver pingReceiver = (PingReceiver) devices.get(ip);
		target.setTimeout( timeout );
		target.setRetries( retries );
		// An existing receiver is kept as is. The listener passed for a known ip is ignored.
		if (pingReceiver == null) {
			pingReceiver = new PingReceiver(ip,target, l);
			synchronized(devices) {
				devices.putIfAbsent(ip,pingReceiver);
			}
		}
	}
	
	/**
	 * Stops pinging a specific device
	 * @param ip the IP to stop pinging
	 */
	public void removeDevice(String ip) {
		if (cat.isDebugEnabled())
			cat.debug("removeDevice ip:" + ip);	
		synchronized(devices) {
			devices.remove(ip);
		}
	}
	
	/**
	 * Supresses the next ping to a device. If the device is not
	 * connected, the uptime is fetched right away instead
	 * @param session the session to use for the uptime request
	 * @param ip the ip to supress ping
	 */
	public synchronized void supressPing(Session session, String ip) {
		if (cat.isDebugEnabled())	
			cat.debug("Setting ping supression - " + ip);
		PingReceiver pingReceiver = (PingReceiver) devices.get(ip);			
		if (pingReceiver != null) {
			// A connected device skips its next ping. A disconnected one is queried synchronously
			// and checked at once, so an answer sends ok immediately.
			if (pingReceiver.isConnected) {
				pingReceiver.supress = true;
			}
			else {
				PDU pdu = getUpTimePDU(session, ip);
				pingReceiver.handlePDU(pdu);
				checkDevice(pingReceiver);
			}
		}
	}
	
	/**
	 * Returns a list of all devices currently being pinged.
	 */
	private List getDeviceList() {
		ArrayList deviceList = new ArrayList();
		synchronized (devices) {
			Collection values = devices.values();
			Iterator iter = values.iterator();
			while (iter.hasNext()) {
				Object v = iter.next();
				deviceList.add(v);
			}
		}
		return deviceList;
	}
	
	/**
	 * Iterates all devices and sends a ping. It does
	 * not wait for the response
	 */
	private void pingDevices() {		
		// The list is a copy, so devices added or removed during the loop do not disturb
		// iteration.
		List deviceList = getDeviceList();
		Iterator devIter = deviceList.iterator();
		while (devIter.hasNext()) {
			PingReceiver pingReceiver = (PingReceiver) devIter.next();
			pingDevice(pingReceiver);
		}
	}
	
	/**
	 * Pings a specific device
	 */
	private static void pingDevice(PingReceiver pingReceiver) {
		// A suppressed ping counts as received without network traffic. The flag is one-shot.
		if (pingReceiver.supress) {
			pingReceiver.supress = false;
			pingReceiver.receivedPing = true;
			if (cat.isDebugEnabled())
				cat.debug("Initiating (supressed) ping :" + pingReceiver.address);	
		}
		else {
			// Cleared before sending. If no callback ever reaches handlePDU, isChecked stays true
			// and checkDevice reports nothing.
			pingReceiver.receivedPing = false;
			try {							
				if (cat.isDebugEnabled())
					cat.debug("Initiating ping :" + pingReceiver.address);			
				PDU pingPDU = getPingPDU();
				Target target = pingReceiver.target;
				// Asynchronous; replies and timeouts are delivered to pingReceiver.onPDU.
				session.get(pingPDU, target, target, pingReceiver);
			}
			catch (Exception ex) {
				cat.error("pingDevices: Got exception for Target:" + pingReceiver.target ,ex);
				// A ping that could not be sent counts as not answered.
				pingReceiver.handlePDU(null);
			}
		}
	}
	
	/**
	 * Iterates all devices and checks for result. It will
	 * send out the corresponding event
	 */
	private void checkDevices() {
		List deviceList = getDeviceList();
		Iterator devIter = deviceList.iterator();		
		while (devIter.hasNext()) {
			PingReceiver pingReceiver = (PingReceiver) devIter.next();
			checkDevice(pingReceiver);
		}
	}
	
	/**
	 * Procedure to check if ping was successful, reboot or lost
	 */
	private static void checkDevice(PingReceiver pingReceiver) {
		String address = pingReceiver.address;
		boolean reboot = false;
		boolean sendOk = false;
		boolean sendLost = false;
		boolean isConnected = false;
		boolean isChecked = false;
		long sysUpTime = 0;
		long internalTime = 0;

		// State is snapshotted and updated under the receiver lock. Listener callbacks run after
		// the lock is released.
		synchronized(pingReceiver) {
			isChecked = pingReceiver.isChecked;
			if (!isChecked) {		
				isConnected = pingReceiver.isConnected;
				sysUpTime = pingReceiver.lastSysUpTime;
				internalTime = pingReceiver.internalTimeOnLastSysUpTime;
				reboot = pingReceiver.rebootedSinceLastPing;
				pingReceiver.rebootedSinceLastPing = false;
		
				// Events fire only on transitions: ok when a reply came while marked disconnected,
				// lost when none came while marked connected.
				sendOk = pingReceiver.receivedPing && !isConnected;
				sendLost = !pingReceiver.receivedPing && isConnected;		
				// A detected reboot also marks the device connected, even without an ok
				// transition.
				if (sendOk || reboot) {
					pingReceiver.isConnected = true;
				}			
				else if (sendLost) {
					pingReceiver.isConnected = false;
				}
				pingReceiver.isChecked = true;		
			}
		}
		
		if (!isChecked) {
			if (cat.isDebugEnabled())	
				cat.debug("Checking ping result for " + address);	
			
			if (reboot || sendOk) {
				ConnectionMgtEvent rebootEvt = null;
				ConnectionMgtEvent evt = null;
				if (sendOk) {
					evt = new ConnectionMgtEvent(address,ConnectionMgtEvent.CONNECTION_OK);		
					// -1 means no uptime was ever decoded, so the ok event carries none. The
					// reboot event always carries it.
					if (sysUpTime != -1) {
						evt.setSysUpTime(sysUpTime);
						evt.setInternalTime(internalTime);
					}
				}
				if (reboot)  {
					rebootEvt = new ConnectionMgtEvent(address,ConnectionMgtEvent.REBOOT);	
					rebootEvt.setRebootRelated(true);
					rebootEvt.setInternalTime(internalTime);
					rebootEvt.setSysUpTime(sysUpTime);
					if (sendOk) {
						evt.setRebootRelated(true);
					}
				}
				
				// Order is the ok event, then connectionOk, then the reboot event. Only the lost
				// path catches listener failures; the others propagate to the caller.
				if (sendOk) {
					if (cat.isDebugEnabled())	
						cat.debug("Sending " + pingReceiver.address + ":Connection Ok");						
					pingReceiver.listener.connectionStateChanged(evt);			
					pingReceiver.listener.connectionOk(address);
				}						
				if (reboot) {		
					if (cat.isDebugEnabled())	
						cat.debug("Sending " + pingReceiver.address + ":Rebooted");						
					pingReceiver.listener.connectionStateChanged(rebootEvt);
				}
			}
			else if (sendLost) {
				if (cat.isDebugEnabled())	
					cat.debug("Sending " + pingReceiver.address + ":Connection Lost");
				ConnectionMgtEvent evt = new ConnectionMgtEvent(address,ConnectionMgtEvent.CONNECTION_LOST);
				try {
					pingReceiver.listener.connectionStateChanged(evt);
					pingReceiver.listener.connectionLost(address);
				}
				catch (Throwable t) {
					cat.error("Caught throwable when delivering event " + evt , t);
				}
			}			
		}
		else {
			if (cat.isDebugEnabled()) {
				cat.debug("Skipping ping check on " + address + ", already checked");
			}
		}
	}
	
	/**
	 * Each cycle waits pingDelay, sends all pings without waiting, waits pingDelay again for
	 * replies, then checks. With 30 that is 60 seconds per cycle.
	 */
	public void run() {
		while (!isFinished) {
			try {
				synchronized(this.isFinishedObject) {
					// isFinished is rechecked under the lock so a shutdown that already called
					// notify is not followed by a full wait.
					if (!this.isFinished) {
						try {
							this.isFinishedObject.wait(pingDelay * 1000);
						}
						catch (InterruptedException ex) {
						}
					}
				}
				if (this.isFinished) {
					return;
				}
				this.pingDevices();
				synchronized(this.isFinishedObject) {
					if (!this.isFinished) {
						try {
							this.isFinishedObject.wait(pingDelay * 1000);
						}
						catch (InterruptedException ex) {
						}
					}
				}
				if (!this.isFinished) {
					this.checkDevices();
				}
				else {
					return;
				}
			}
			catch (Exception ex) {
				cat.warn("Unexpected exception caught in PingDevice.Run",ex);
			}
		}
	}
	
	/**
	 * Class to receive PDUs
	 *
	 */
	class PingReceiver implements PDUListener  {
		Target target;
		String address;
		ConnectionListener listener;
		
		/**
		 * A new device starts as connected and already checked, so no event fires until its first
		 * result. A first failure yields a lost event.
		 */
		boolean receivedPing = true;
		boolean isConnected = true;
		boolean supress = false;
		/**
		 * -1 means no uptime recorded yet.
		 */
		long lastSysUpTime = -1;
		long internalTimeOnLastSysUpTime = -1;
		boolean rebootedSinceLastPing = false;
		boolean isChecked = true;
		int nullResponses = 0;
		
		PingReceiver(String ip, Target t, ConnectionListener l) {
			this.address = ip;
			this.target = t;
			this.listener = l;
		}
		
		public void handlePDU(PDU response) {			
			synchronized(this) {
				this.receivedPing = response != null;
				String debug = null;
				if (cat.isDebugEnabled()) {
					debug = "Register ping result " + address + "=" + (response != null);
				}
				if ( response != null ) {
					long previousInternalTime = this.internalTimeOnLastSysUpTime;
					long currentInternalTime = System.currentTimeMillis();
					
					long previousSysUpTime = this.lastSysUpTime;
					long currentSysUpTime = getUptime(response);
					// The baseline moves only once the previous result has been checked, so
					// checkDevice reports the uptime of the first unchecked reply. A value of -1
					// (undecodable) or 0 never becomes the baseline.
					if (currentSysUpTime > 0 && isChecked) {
						this.lastSysUpTime = currentSysUpTime;
						this.internalTimeOnLastSysUpTime = currentInternalTime;
					}
					// Uptime is in hundredths of a second and the clock in milliseconds, so
					// elapsed ms / 10 predicts the uptime. E.g. previous 100000, 60000 ms later
					// expect 106000. A reading of 2000 is off by 104000, more than 5000 (50
					// seconds), so it counts as a reboot.
					if (previousSysUpTime != -1 && currentSysUpTime != -1) {
						// uptime is in hundredths of a second, internal time in milliseconds
						long expSys = previousSysUpTime + ((currentInternalTime - previousInternalTime) / 10);
						if (Math.abs(expSys - currentSysUpTime) > 5000L) {
							rebootedSinceLastPing = true;
							if (cat.isDebugEnabled()) {
								debug += " and rebooted";
							}
						}
					}
				}
				if (cat.isDebugEnabled()) {
					if (!isChecked) {
						debug += " previous result not checked";						
					}
					cat.debug(debug);
				}
				// Marks a fresh result as pending. checkDevice consumes it once and skips
				// receivers with no new result.
				isChecked = false;
			}						
		}
		
		/**
		 * Handles a ping response. Timed out responses are counted, and
		 * only when they exceed the retries is the ping registered as
		 * failed. A received response is registered right away.
		 */
		public void onPDU(PDUEvent pduEvent) {
			PDU response = pduEvent.getResponse();
			PDU request = pduEvent.getRequest();
			if (response == null) {
				nullResponses++;
				if (cat.isDebugEnabled()) {
					cat.debug("" + nullResponses + ".ping for " + address + " timed out");
				}
				// With retries 2, the third timeout registers the failure. The counter is reset on
				// any reply or registered failure.
				if (nullResponses > retries) {					
					// remove from queue, to stop handling of of a possible 
					// timeout error
					session.cancel(request, this);					
					nullResponses = 0;
					handlePDU(null);
				}
			}
			else {
				// remove from queue, to stop handling of of a possible 
				// timeout error
				session.cancel(request, this);
				nullResponses = 0;
				handlePDU(response);
			}			
		}
	}
		
		
	/**
	 * Static ping interface using the shared session
	 * @param s a session (not used, the shared session is used)
	 * @param ip the IP to check
	 * @param target the target to ping
	 */
	public static boolean ping(Session s, String ip, Target target) {		
		PingReceiver pingReceiver = (PingReceiver) devices.get(ip);
		// A known disconnected device returns false without sending. The shared session is used,
		// not s.
		if (pingReceiver != null && !pingReceiver.isConnected) {
			return pingReceiver.isConnected;
		}
		PDU pdu = getPingPDU();		
		// Synchronous; blocks until a reply or the session gives up.
		PDU response = session.get(pdu, target);		
		
		if (pingReceiver != null) {
			pingReceiver.handlePDU(response);
			PingDevice.checkDevice(pingReceiver);
		}
		if (cat.isDebugEnabled()) {
			cat.debug("Static ping returned:" + response);
		}
		return response != null;
	}
	
	/**
	 * Forced ping of a device. It does not allow any pause between
	 * sending the ping and the ping call back.
	 */
	public static void forcePing(String ip) {
		PingReceiver rec = (PingReceiver) devices.get(ip);
		if (rec != null) {
			// The check runs right after the asynchronous send, so it evaluates a result
			// registered earlier. This ping's reply is evaluated on a later check.
			pingDevice(rec);
			checkDevice(rec);
		}
	}

	/**
	 * This method allows external classes to fill in a failed ping. The
	 * point is to allow the session to do one check before it sends
	 * a event. This will verify a not reachable device. 
	 * NOTE: This only works on devices that are supposedly connected
	 * @param ip the ip that could not be reached
	 */
	public static void verifiedNoConnection(String ip) {
        PingReceiver pingReceiver = (PingReceiver) devices.get(ip);
        if (pingReceiver != null) {
            // A lost event follows only if the device is marked connected.
            pingReceiver.handlePDU(null);
            checkDevice(pingReceiver);
        }
	}
	
	public static long getSysUpTime(Session session, String ip) {
		long result = -1;	
		PDU response = getUpTimePDU(session, ip);
		if (response != null) {
			result = getUptime(response);
		}
		return result;
	}

	/**
	 * Helper function to find uptime for ip
	 * @return the response, or null if the device is unknown or did not answer
	 */
	private static PDU getUpTimePDU(Session session, String ip) {
		PDU response = null;
		PingReceiver rec = (PingReceiver) devices.get(ip);
		if (rec != null) {
			Target target = rec.target;
			PDU pdu = getPingPDU();		
			response = session.get(pdu, target);				
		}
		return response;
	}
	
	/**
	 * Helper function to find uptime from PDU
	 * @param pdu the pdu received
	 * @return the uptime found, or -1 if it could not be decoded
	 */
	private final static long getUptime(PDU pdu) {
		long result = -1;
		VariableBinding[] vbs = pdu.getVariableBindingList();
		// Only the first binding is read, and only when its OID is sysUpTime; anything else yields
		// -1.
		if (vbs != null && vbs.length > 0 && vbs[0].getOid().equals(sysUpTime)) {
			Variable v = vbs[0].getVariable();
			if (v instanceof UnsignedInteger32) {
				result = ((UnsignedInteger32)v).getValue();
			}
		}
		return result;
	}
}
