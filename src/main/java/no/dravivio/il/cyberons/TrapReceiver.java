/*
 * Receives SNMP traps, either straight from a UDP socket or through a trap distributor reached
 * over RMI, and delivers them to listeners registered per device IP and equipment id. Incoming
 * traps go from onTrap into a locked queue, and one worker thread running run() drains it. Each
 * trap is turned into v1 form if needed, its source IP is resolved, it is mapped once per
 * equipment id by the trap mapper, and the result is handed to every subscriber for that IP. The
 * subscriber map, the engine-id-to-IP map and the disabled-device list are shared between the
 * registration calls and the worker thread.
 */
package no.dravivio.il.cyberons;

import com.netaphor.snmp.Address;
import com.netaphor.snmp.GenericAddress;
import com.netaphor.snmp.Integer32;
import com.netaphor.snmp.IpAddress;
import com.netaphor.snmp.OID;
import com.netaphor.snmp.PDU;
import com.netaphor.snmp.Session;
import com.netaphor.snmp.TimeTicks;
import com.netaphor.snmp.TrapEvent;
import com.netaphor.snmp.TrapListener;
import com.netaphor.snmp.TrapPDU;
import com.netaphor.snmp.UsmUser;
import com.netaphor.snmp.VariableBinding;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import no.dravivio.common.ByteUtil;
import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.thread.AxxThread;
import no.dravivio.il.cyberons.trapdist.TrapDistrClient;
import no.dravivio.il.snmp.AbstractTrapListener;
import no.dravivio.il.snmp.ConnectionMgtEvent;
import no.dravivio.il.snmp.SnmpTrapReceiver;

/**
 * A process-wide singleton built through getInstance; the constructor picks the trap source and
 * starts the worker thread, and shutdown stops it.
 */
public class TrapReceiver implements SnmpTrapReceiver, TrapListener, Runnable {
	private static final String PROPERTY__SNMP_TRAPPORT= "SNMP.trapPort";
	private static final String PROPERTY__SNMP_TRAPDISTR= "SNMP.TrapDistr";
	private static final String PROPERTY__TRAPDISR_LAUNCH ="SNMP.TrapDistributor.launch";
	private static final String PROPERTY__TRAPDISR_PORT ="SNMP.TrapDistributor.port";
    /**
     * One SNMP session shared by the whole class; it is used for trap reception and for the
     * sysUpTime query on cold start.
     */
    private static Session session = null;
   
    private static TrapReceiver INSTANCE = null;

    /**
     * Maps an agent IP string to its subscribers. Each value is a plain ArrayList, so every read
     * or write of a list happens while synchronized on that list.
     */
    private Map<String, Collection<TrapSubscriber>> subscribers = new ConcurrentHashMap<String, Collection<TrapSubscriber>>();
    /**
     * IPs whose traps are dropped in processTrap before any mapping happens.
     */
    private Vector<String> trapDisabledList = new Vector<String>();
    /**
     * Maps an SNMPv3 engine id (bytes turned into a String) to the device IP, so v3 notifications
     * can be credited to the registered IP instead of the packet's peer.
     */
    private Map<String,String> engineIds = new ConcurrentHashMap<String,String>();
    private static PingDevice pingDevice = PingDevice.getInstance();
    /**
     * Running count of received traps; it is only incremented, and published to Env, when
     * user.trapcount is true.
     */
    private int eventReceived = 0;

    private static TrapMapper trapMapper = new TrapMapper();
    /**
     * Filled by onTrap and swapped out by run; it may only be touched while holding
     * eventQueueLock.
     */
    private List<TrapEvent> eventQueue = new ArrayList<TrapEvent>();
    private Object eventQueueLock = new Object();
    /**
     * Set by shutdown under eventQueueLock; run checks it both before and after each swap.
     */
    private boolean isFinished = false;
    private static Logger log = Logger.getLogger("il.cyberons.TrapReceiver");
    boolean logTrapCount = false;
    private static int DEFAULT_TRAP_PORT = 162;
    /**
     * Non-null only when no UDP port could be bound; verify() turns it into a BindException.
     */
    private String trapErrMsg = null;
    private OID agentOID = null;
    /**
     * When true and agentOID is set, processTrap takes the source IP from the binding with that
     * OID instead of the PDU agent address.
     */
    private boolean enableAgentOID = false;
    TrapDistrClient trapDistr = null;
    /**
     * The ports traps arrive on: either the single locally bound port (-1 when disabled or binding
     * failed) or the set reported by the distributor.
     */
    private Set<Integer> udpPorts = null;
    
	/**
	 * Returns the configured trap port, 162 when props is null or has no SNMP.trapPort, or -1 when
	 * the value is not an integer. For example "abc" gives -1, which subscribeUdp treats as
	 * receiving disabled, the same as "0".
	 */
	private int resolveTrapPort(Properties props) {
		String trapPort = "" + DEFAULT_TRAP_PORT;
        if (props != null && props.getProperty(PROPERTY__SNMP_TRAPPORT) != null) {
            trapPort = props.getProperty(PROPERTY__SNMP_TRAPPORT);
        }
        int trapPortValue = -1;
        try {
			trapPortValue = Integer.parseInt(trapPort);
        }
		catch (Exception ex) {
			log.error("Specified trapport not an integer : '" + trapPort + "'");
		}
		
		return trapPortValue;
	}
	
    /**
     * Sets up direct UDP reception on the shared session, registers the SNMPv3 user, binds the
     * trap port with a fallback scan, reads the agent-OID options, and starts the worker thread
     * even when reception is disabled or binding failed.
     */
    private void subscribeUdp(Properties props) {
        session = SessionFactory.getSession();

        // When trap counting is on, the count is published right away so eventcount exists before
        // the first trap arrives.
        String logTr = Env.getInstance().getString("user.trapcount");

        if (logTr != null) {
            logTrapCount = logTr.equalsIgnoreCase("true");

            if (logTrapCount) {
                Env.getInstance().set("eventcount", new Integer(eventReceived));
            }
        }
                
        int trapPortValue = resolveTrapPort(props);
        if (trapPortValue <= 0) {
        	log.info("Trap receiving disabled by configuration");
        } else {
            // Listen on 0.0.0.0 so the receiver is not bound to a specific interface
            String trapAddressString = "0.0.0.0:"+trapPortValue;
            GenericAddress trapAddress = new GenericAddress(trapAddressString);

            // Registers an SNMPv3 user with SHA authentication and CBC-DES privacy, so v3
            // notifications addressed to the receiver engine id below can be authenticated and
            // decrypted.
            UsmUser user = new UsmUser("trap4f3aac", "AUTH_PASSWORD_PLACEHOLDER", Session.SHAAUTHENTICATION, "PRIV_PASSWORD_PLACEHOLDER",
    				Session.CBCDESPRIVACY);
            byte[] receiverEngineID = ByteUtil.hexStringToBytes("800000c10534366163613031");  //EngineID of trapreceiver

    		// The principal is added before trap reception is enabled, so v3 traps that arrive
    		// right after binding can already be decoded.
    		session.addPrincipal(user, receiverEngineID);
    		if(log.isDebugEnabled())
    			log.debug("Add SNMP V3 user" + user);

            if (!session.enableTrapReception(trapAddress, this)) {
                
                //if the configured port is in use, fall back on the first free port between 256 and 65000
                boolean portBound = false;
                // Tries ports 256 through 64999 in order and keeps the first one that binds.
                // trapPortValue then holds the port actually in use, which goes into udpPorts.
                for (trapPortValue = 256; trapPortValue < 65000; trapPortValue++) {
                    trapAddressString = "0.0.0.0:"+trapPortValue;
                    trapAddress.setAddress(new GenericAddress(trapAddressString));
                    if (session.enableTrapReception(trapAddress, this)) {
                        portBound = true;
                        break;
                    }
                } //for

                // With no port bound, udpPorts gets -1, and trapErrMsg makes a later verify() call
                // throw.
                if(!portBound) {
                    trapPortValue = -1;
                    trapErrMsg = "Could not enable trap receiving on port " +
                        DEFAULT_TRAP_PORT +"and 256 to 65000";
                    log.error(trapErrMsg);
                }
            }
            else
            {
            	if(trapPortValue != DEFAULT_TRAP_PORT) {
            		log.info("Listening for trap on port:"+trapPortValue);
            	}
            }
        }
        
        // props is dereferenced here without a null check, so callers must pass a Properties
        // object; getInstance() passes an empty one.
        String agentOIDstr = props.getProperty("SNMP.AgentOID");

        if(agentOIDstr != null) {
            agentOID = new OID(agentOIDstr);
            String enableAgentOIDstr = props.getProperty("SNMP.enableAgentOID", "false");
            // Boolean parsing ignores case, so "TRUE" enables it, and any other text, including
            // the default "false", disables it.
            enableAgentOID = new Boolean(enableAgentOIDstr);
        }

        udpPorts = new HashSet<Integer>(1);
        udpPorts.add(new Integer(trapPortValue));

        // Priority 6 is one step above the normal thread priority of 5, so trap processing is
        // favoured over ordinary threads.
        Thread thread = new AxxThread(this, "TrapReceiver");
        thread.setPriority(6); // Move to higher prio
        thread.start();
    }
	
	/**
	 * Connects to a trap distributor over RMI at //localhost:<port>/trapdistr and returns whether
	 * that worked. On success it subscribes this receiver, takes the distributor's UDP ports and
	 * starts the worker thread. Each call replaces trapDistr with a new client.
	 */
	private boolean subscribeRmi(Properties props) {
		boolean retvalue = false;
		trapDistr = new TrapDistrClient();
		
		// get url for trapdistributor
		int trap_distr_port = -1;
        String trapDistrPort = props.getProperty(PROPERTY__TRAPDISR_PORT);
        if(trapDistrPort!=null) {
			try {
				trap_distr_port = Integer.parseInt(trapDistrPort);
			} catch (NumberFormatException nfe) {
				log.error("Configuration problem. " + PROPERTY__TRAPDISR_PORT
						+ " is not an integer : '" + trapDistrPort + "'");
			}
        }
		
		// An unset or non-integer SNMP.TrapDistributor.port both fall back to 12990.
		if (trap_distr_port == -1)
			trap_distr_port = 12990; // use defaultvalue

		String url = new String("//localhost:" + trap_distr_port + "/"
				+ "trapdistr");

		// connect to trap distributor
		retvalue = trapDistr.connect(url);

		if (retvalue == true) {
			// subscribe for traps from distributor
			trapDistr.subscribe(this);
			// In distributor mode, no local socket is bound, so the ports come from the
			// distributor.
			udpPorts = trapDistr.getUdpPorts();
			Thread thread = new AxxThread(this, "TrapReceiver");
			thread.setPriority(6); // Move to higher prio
			thread.start();
		}
		
		return retvalue;
	}
	
	/**
	 * Starts the distributor program named by SNMP.TrapDistributor.launch, but only if a file with
	 * that name plus ".lax" or ".exe" exists. It then retries subscribeRmi up to 20 times, one
	 * second apart, so it gives up after about 20 seconds. It returns false when neither file
	 * exists or exec throws IOException.
	 */
	private boolean launchTrapDistr(Properties props) {
		String launcher = props.getProperty(PROPERTY__TRAPDISR_LAUNCH);
	
		//does the launcher file exist?
		File laxFile = new File(launcher+".lax");
		File exeFile = new File(launcher+".exe");
		if(!laxFile.exists() && !exeFile.exists())
			return false;
		
		// try to launch trapdistributor
		try {
			Runtime.getRuntime().exec(launcher);
			boolean connected = false;
			int i = 0;
			
			// Each failed attempt builds a new client in subscribeRmi; the loop ends on the first
			// connection or after the twentieth failure.
			while(!connected & i<20) {
				connected = subscribeRmi(props);
				if(!connected) {
					i++;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						 // Restores the interrupt flag instead of swallowing it, so the caller can
						 // still see that the thread was interrupted.
						 Thread.currentThread().interrupt();
					}
				}
				
			}
			
			return connected;
		} catch (IOException e) {
			log.error("Could not launch trap TrapDistributor",e);
		}
		return false;
	}

    /**
     * Chooses the trap source in order: distributor over RMI, then launching the distributor and
     * retrying, and finally direct UDP. Every path that succeeds ends with exactly one worker
     * thread started.
     */
    private TrapReceiver(boolean useTrapDistr, Properties props) {
		if (useTrapDistr == true) {
			// subscribe for traps from distributor
			if (!subscribeRmi(props)) {
				// Try to launch trapdistributor and subscribe again
				String tLauncher = props.getProperty(PROPERTY__TRAPDISR_LAUNCH);
				boolean success = false;
				if (tLauncher!=null)
					success = launchTrapDistr(props);
				
				if(!success) {
					if(tLauncher==null)
						log.warn("Was not able to launch to TrapDistributor, fallback to UDP. Missing property " + PROPERTY__TRAPDISR_LAUNCH);
					else
						log.warn("Was not able to connect to TrapDistributor, fallback to UDP");

					subscribeUdp(props);
				}
			}
		}
		else {
			subscribeUdp(props);
		}

    }
    
    public Set<Integer> getUdpPorts() {
        return udpPorts;
    }

	public static TrapReceiver getInstance() {
		return getInstance(new Properties());
    }

    /**
     * Synchronized, so only one instance is ever built. props is read only on the first call;
     * later calls return the existing receiver and ignore their argument.
     */
    public static synchronized TrapReceiver getInstance(Properties props) {
        if (INSTANCE == null) {
        	String trapDist = props.getProperty(PROPERTY__SNMP_TRAPDISTR,"false");
        	boolean useTrapDistributor = "true".equals(trapDist);
            INSTANCE = new TrapReceiver(useTrapDistributor,props);
        }

        return INSTANCE;
    }

    public void shutdown() {
        // Setting the flag and notifying under the lock wakes run() if it is waiting on an empty
        // queue. Traps still queued at that point are not processed, because run() checks
        // isFinished before draining.
        synchronized (eventQueueLock) {
            isFinished = true;
            eventQueueLock.notify();
        }

        pingDevice.shutdown();

        if (session != null)
            session.close();
        
        if(trapDistr != null) {
        	trapDistr.unsubscribe();
        }
    }

    /**
     * Registers listener l for traps from ip under equipment id eqId. A null ip is ignored, and an
     * identical (eqId, listener) pair is stored only once.
     */
    public void addTrapListener(String ip, String eqId,
        no.dravivio.il.snmp.TrapListener l) {
        if (ip == null)
            return;

    	if(log.isDebugEnabled())
    		log.debug("addTrapListener ip:"+ip);
    	
        Collection<TrapSubscriber> list = subscribers.get(ip);
        TrapSubscriber ts = new TrapSubscriber(eqId,l);

        // putIfAbsent settles a race between two callers creating a list for the same ip: the
        // loser adopts the winner's list, so no subscription is lost.
        if (list == null) {
            list = new ArrayList<TrapSubscriber>();
            Collection<TrapSubscriber> added = subscribers.putIfAbsent(ip, list);
            if (added != null)
                list = added;
        }

        // list.contains relies on TrapSubscriber.equals, which compares eqId and listener.
        synchronized (list) {
            if (!list.contains(ts))
                list.add(ts);
        }
    }
    
    /**
     * Same as the other addTrapListener, and also records which IP a given SNMPv3 engine id
     * belongs to. transformV3TraptoV1Trap later uses that record to set the agent address.
     */
    public void addTrapListener(String ip,byte[] engineID, String eqId,
            no.dravivio.il.snmp.TrapListener l) {
            if (ip == null)
                return;

        	if(log.isDebugEnabled())
        		log.debug("addTrapListener ip:"+ip);
        	
            Collection<TrapSubscriber> list = subscribers.get(ip);
            TrapSubscriber ts = new TrapSubscriber(eqId,l);

            if (list == null) {
                list = new ArrayList<TrapSubscriber>();
                Collection<TrapSubscriber> added = subscribers.putIfAbsent(ip, list);
                if (added != null)
                    list = added;
            }
            synchronized (list) {
                if (!list.contains(ts))
                    list.add(ts);
            }
            
            //add the ip and engineID relation
        	if(engineID!=null && engineID.length>0)
        	{
        		// Engine-id bytes are turned into a String key using the platform charset; the
        		// lookup in transformV3TraptoV1Trap builds its key the same way, so the two match.
        		engineIds.put(new String(engineID), ip);
        	}
        }


    public void removeTrapListener(String ip, no.dravivio.il.snmp.TrapListener l) {
        removeTrapListener(ip, l, subscribers);
    }

    /**
     * Removes every subscription of this listener, compared by identity and regardless of eqId,
     * for one ip, or for all ips when ip is null. Lists left empty are dropped from the map, and
     * one engine-id entry mapped to an affected ip is removed.
     */
    private void removeTrapListener(String ip, Object listener,
        Map<String, Collection<TrapSubscriber>> trapSubscribers) {
        if (ip == null) {
            Iterator<String> iter = trapSubscribers.keySet().iterator();

            while (iter.hasNext()) {
                String ipAddr = iter.next();
                
                //remove if ipAddr is a engine ip
                // Remove entries in engineIDs map
                if (ipAddr!=null && engineIds.containsValue(ipAddr)) {
                    // Need to iterate to get hold of the key for the value I'm looking for
                    String engId=null;
                    // containsValue has already confirmed a match, so this loop stops at the first
                    // engine id that maps to ipAddr; only that one entry is removed.
                    Iterator<String> engineIter = engineIds.keySet().iterator();
                    while(engineIter.hasNext()) {
                        engId = engineIter.next();
                        if(engId!=null && engineIds.get(engId).equals(ipAddr)) { break; }
                    }
                    if (engId!=null && engineIds.get(engId)!=null) {
                        engineIds.remove(engId);
                    }
                }
                
                
                // If we don't have an IP, don't bother
                if (ipAddr!=null) {
                 // The list is locked while entries are removed, so processTrap and getSubscribers
                 // never see it half-edited.
                 Collection<TrapSubscriber> value = trapSubscribers.get(ipAddr);
                synchronized (value) {
                Iterator<TrapSubscriber> subs = value.iterator();

                while (subs.hasNext()) {
                    TrapSubscriber sub = subs.next();

                    if (sub.getListener() == listener) {
                        subs.remove();
                    }
                }
                }

                // Dropping the map entry through the key iterator removes the ip from subscribers
                // once its last listener is gone.
                if (value.isEmpty()) {
                    iter.remove();
                }
                }
            }
        } else {
            Collection<TrapSubscriber> list = trapSubscribers.get(ip);

            //remove if this ip is a engine ip
            // Remove entries in engineIDs map
            if (ip!=null && engineIds.containsValue(ip)) {
                // Need to iterate to get hold of the key for the value I'm looking for
                String engId=null;
                // Same single-entry engine-id removal as in the all-ips branch, applied only to
                // this ip.
                Iterator<String> iter = engineIds.keySet().iterator();
                while(iter.hasNext()) {
                    engId = iter.next();
                    if(engId!=null && engineIds.get(engId).equals(ip)) { break; }
                }
                if (engId!=null && engineIds.get(engId)!=null) {
                    engineIds.remove(engId);
                }
            }

            if (list != null) {
            	synchronized (list) {
            		Iterator<TrapSubscriber> iter = list.iterator();

            		while (iter.hasNext()) {
            			TrapSubscriber sub = iter.next();

            			if (sub.getListener() == listener) {
            				iter.remove();
            			}
            		}
            	}

                // Once the last listener is removed, the ip's list is dropped, so a later trap
                // from that ip finds no subscribers.
                if (list.isEmpty()) {
                    trapSubscribers.remove(ip);
                }
            }
        }
    }

    // Returns a copy of the subscribers registered for the given ip
    private List<TrapSubscriber> getSubscribers(String ip, Map<String,Collection<TrapSubscriber> > trapSubscribers) {
        // Never returns null. An unknown or null ip gives an empty list, and the copy is made
        // under the list lock, so callers can iterate it while others add or remove listeners.
        List<TrapSubscriber> subscriberList = new ArrayList<TrapSubscriber>();

        if (ip == null)
            return subscriberList;

        Collection<TrapSubscriber> ts = trapSubscribers.get(ip);

        if (ts != null) {
        	synchronized (ts) {
        		subscriberList.addAll(ts);
        	}
        }

        return subscriberList;
    }

    /**
     * Passes a connection-state event to every listener registered for the event's IP. Only
     * listeners that are instances of the SNMP TrapListener type get connectionMgtChange.
     */
    public void connectionStateChanged(ConnectionMgtEvent event) {
        if (event != null) {
            String ip = event.getIp();

            //inform listeners about the connection status change
            synchronized(subscribers) {
                Collection<TrapSubscriber> subs = getSubscribers(ip, subscribers);

                if (subs != null) {
                    Iterator<TrapSubscriber> iter = subs.iterator();

                    while (iter.hasNext()) {
                        TrapSubscriber sub = iter.next();
                        AbstractTrapListener listener = sub.getListener();

                        if (listener instanceof no.dravivio.il.snmp.TrapListener) {
                            ((no.dravivio.il.snmp.TrapListener) listener).connectionMgtChange(event);
                        }
                    }
                }
            }
        }
    }

    //TrapListener implementation
    public void onTrap(TrapEvent trap) {

      // Runs on the SNMP library's receive thread. It only queues the trap and wakes run(), so
      // trap processing never blocks packet reception.
      if(log.isDebugEnabled())
          log.debug("Trap received");

        try {
        	synchronized (eventQueueLock){

        		if (logTrapCount) {
        			eventReceived++;
        			Env.getInstance().set("eventcount", new Integer(eventReceived));
        		}

        		// The notify is sent under the same lock as the add, so a worker waiting on an
        		// empty queue cannot miss this trap.
        		eventQueue.add(trap); 								// add to current queue

        		eventQueueLock.notify();
        	}
        }
        catch (Throwable ex) {
        	log.error("onTrap",ex);
        }
   }

    /**
     * Resolves which device a v1 trap belongs to, handles cold start, drops traps from unknown or
     * disabled devices, then maps the trap once per distinct equipment id and calls trapReceived
     * on every subscriber of that device.
     */
    private void processTrap(String community, TrapPDU trap) {

     String ipAddr = null;
     if(enableAgentOID) {
        VariableBinding vbs[] = trap.getVariableBindingList();

        if(vbs != null) {
            // Scans bindings from last to first and stops at the first match, so if agentOID
            // occurs more than once, the last occurrence wins.
            for(int i = vbs.length - 1; ipAddr == null && i >= 0; i--) {
                OID oid = vbs[i].getOid();
                if(oid.equals(agentOID)) {
                    ipAddr = vbs[i].getVariable().toString();
                }
            }
        }
     }

     if(ipAddr == null) {
        ipAddr = trap.getAgentAddress().toString();
     }

     if (ipAddr == null) {
        log.warn("Ignore trap for null IP address");
        return;
     }

     if (log.isDebugEnabled()) {
       Address peerAddr = trap.getPeerAddress();
       log.debug("Trap received from ip '" + ipAddr + "', peer='" + peerAddr+"'");
     }

      // Generic type 0 is coldStart. A v2/v3 notification converted below with trap OID last
      // element 1 also arrives here as 0.
      int genType = trap.getGenericTrapType().getValue();

     if (genType == 0) { // coldStart
         //If we received a coldstart trap and the device answers, we assume the ip address is up,
         //even if it was down, without waiting for the upper level before assuming the indirect event to be UP

         long sysUpTime = PingDevice.getSysUpTime(session, ipAddr);

         // -1 means the sysUpTime query got no answer. Only a device that answers triggers a
         // REBOOT event, carrying its uptime and the local receive time.
         if (sysUpTime != -1) {
             ConnectionMgtEvent event = new ConnectionMgtEvent(ipAddr,ConnectionMgtEvent.REBOOT);
             event.setSysUpTime(sysUpTime);
             event.setInternalTime(System.currentTimeMillis());
             connectionStateChanged(event);

            if(log.isDebugEnabled())
               log.debug("Received cold start trap from " + ipAddr);
         }
     }

      //filter for not known listerers
    Collection<TrapSubscriber> ts = subscribers.get(ipAddr);
    // If nobody is subscribed under the agent IP, the packet's peer address is tried. Its text
    // before the first colon is used, so "host:port" becomes "host".
    if(ts==null)
    	{
    	    Address peer=trap.getPeerAddress();
        ipAddr=peer.toString();
        int s=ipAddr.indexOf(":");
        if(s!=-1)
          ipAddr=ipAddr.substring(0,s);
        log.debug("now change agent ip to peer ip, peer ip is"+ipAddr);
        ts = subscribers.get(ipAddr);
        if(ts==null) {
            log.warn("Nobody is listening for this ip address: " + ipAddr);
            return;
        }
        else
	     	 {
	             // Both lookup paths apply the same disabled-device check before any mapping work
	             // is done.
	             if (checkTrapDisabledNe(ipAddr)) {
	                 log.warn("User validation failed for NE " + ipAddr + ", so ignore the trap.");
	                 return;
	             }
	     	 }
    	}
    else
    	{
            if (checkTrapDisabledNe(ipAddr)) {
                log.warn("User validation failed for NE " + ipAddr + ", so ignore the trap.");
                return;
            }
    	}

      //get the eqlist for the listener interfaces
      Map<String, String> eqListMap = new HashMap<String, String>();
      // Subscribers are copied under the list lock, so listener callbacks below run without
      // holding it.
      List<TrapSubscriber> subscriberList = new ArrayList<TrapSubscriber>();

      synchronized (ts) {
        Iterator <TrapSubscriber>iter = ts.iterator();

        while (iter.hasNext()) {
          TrapSubscriber sub = iter.next();
          // Used as a set: several subscribers with the same eqId lead to only one mapTrap call.
          eqListMap.put(sub.eqId,sub.eqId);
          subscriberList.add(sub);
        }
      }

    //map the trap once per equipment id
      HashMap<String, no.dravivio.il.snmp.TrapEvent> trapMap = new HashMap<String, no.dravivio.il.snmp.TrapEvent>();
      //need to iterate over all the equipment which the listers
      Iterator<String> iter = eqListMap.keySet().iterator();
      while (iter.hasNext()) {
        String eqId = iter.next();
        // mapTrap is called once per equipment id, and every subscriber with that eqId gets the
        // same event object.
        no.dravivio.il.snmp.TrapEvent trapEvent = trapMapper.mapTrap(eqId, trap);
        if (trapEvent != null) {
          trapEvent.setTrapCommunity(community);
          trapMap.put(eqId,trapEvent);
        }
      }

      //get the listeners out and trap them
Iterator<TrapSubscriber> listIter = subscriberList.iterator();

while(listIter.hasNext()) {
  TrapSubscriber sub = listIter.next();
  no.dravivio.il.snmp.TrapEvent trapEvent = trapMap.get(sub.eqId);
  no.dravivio.il.snmp.TrapListener l = (no.dravivio.il.snmp.TrapListener)sub.listener;
  l.trapReceived(trapEvent);
      }
    }

    /**
     * One registration: a listener plus the equipment id it wants traps mapped for. Equality
     * covers both fields, which prevents duplicate registrations.
     */
    static class TrapSubscriber {
        private final String eqId;
        private final AbstractTrapListener listener;

        public TrapSubscriber(String e, AbstractTrapListener l) {
            this.eqId = e;
            this.listener = l;
        }

        public String getEqId() {
          return eqId;
        }

        public AbstractTrapListener getListener() {
            return listener;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((eqId == null) ? 0 : eqId.hashCode());
            result = prime * result + ((listener == null) ? 0 : listener.hashCode());
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final TrapSubscriber other = (TrapSubscriber) obj;
            if (eqId == null) {
                if (other.eqId != null)
                    return false;
            } else if (!eqId.equals(other.eqId))
                return false;
            if (listener == null) {
                if (other.listener != null)
                    return false;
            } else if (!listener.equals(other.listener))
                return false;
            return true;
        }
    }

    /**
     * The time of the previous queue swap, used only for the receive-rate figure in the log.
     */
    long lastQueueSwitch = System.currentTimeMillis();

    /**
     * Processes the queued traps until the receiver is shut down.
     */
    public void run() {
        // Two lists take turns: onTrap fills one while this thread processes the other outside the
        // lock. The processed list is then cleared and becomes the next spare.
        List<TrapEvent> oldEventQueue = null;
        List<TrapEvent> newEventQueue = new ArrayList<TrapEvent>(1000);
        while (!isFinished) {
            try {
              synchronized (eventQueueLock) {
                // Wait for items to arrive, and when they do, process them.
                if (eventQueue.size() == 0) {
                    // A single wait with no loop. After a wakeup the swap happens even if the
                    // queue is still empty, for example on shutdown, and the loop then tests
                    // isFinished.
                    eventQueueLock.wait();
                }
                oldEventQueue = eventQueue;
                eventQueue = newEventQueue;

                int numevents = oldEventQueue.size();
                long now = System.currentTimeMillis();
                long diff = now - lastQueueSwitch; // ms
                // Events per second since the last swap. For example, 500 events over 2000 ms
                // gives 500 / 2.0 = 250.
                double avg = numevents / (diff / 1000.0);
                lastQueueSwitch = now;
                
                log.info("UDP event queue emptied. "+numevents + " events to be processed. (Receiverate:"+avg+"events/second");
                if(numevents>0) {
                    log.info("First event : "+oldEventQueue.get(0));
                }

              }

            } catch (Exception ex) {
              log.warn("run:Failed to switch queues!", ex);
            }

            // Skipped after shutdown, so traps taken in the last swap are dropped. Each trap has
            // its own catch, so one failing trap does not stop the rest.
            if (!isFinished && oldEventQueue != null) {
              Iterator<TrapEvent> iter = oldEventQueue.iterator();
              while (iter.hasNext()) {
                try {
                  TrapEvent trap_event = iter.next();
                    PDU event = trap_event.getPDU();
                    if(event instanceof TrapPDU) {
                        // v1 trap PDU
                        processTrap(trap_event.getCommunity(),(TrapPDU)event);
                    }
                    else {
                        // notification PDU, converted to v1 form
                        TrapPDU pdu = transformV3TraptoV1Trap(event);
                        processTrap(trap_event.getCommunity(),pdu);
                    }
                } catch (Throwable e) {
                    log.error("Caught exeption", e);
                }
              }
            }
            
            newEventQueue = oldEventQueue; // swap
            if (newEventQueue != null) {
              newEventQueue.clear();
            }
        }
    }
    
    /**
     * Turns an SNMPv2c/v3 notification PDU into a v1 TrapPDU. Binding 0 must hold the sysUpTime
     * TimeTicks and binding 1 the snmpTrapOID, in standard notification order. The given PDU is
     * changed: its first two bindings are removed.
     */
    private TrapPDU transformV3TraptoV1Trap(PDU tPDU)
    {
    	if(log.isDebugEnabled())
    		log.debug("enter into transformV3TraptoV1Trap");
    	
		TrapPDU trapPDU = new TrapPDU();

		// use the time ticks of the first variable binding as time stamp
		trapPDU.setTimestamp((TimeTicks) tPDU.getVariableBinding(0)
				.getVariable());
		
		// generic traps (below 1.3.6.1.6.3.1.1.5): the enterprise is taken from
		// the 1.3.6.1.6.3.1.1.4.3.0 variable binding, or 1.3.6.1.6.3.1.1.5 if missing,
		// and the generic-trap type is the last trap oid element - 1
		// other traps: the enterprise is the trap oid without its last element(s)

		OID snmpTrapOID = (OID) tPDU.getVariableBinding(1).getVariable();
		// Any trap OID whose text contains the standard-traps prefix counts as generic.
		boolean genericTrapType = snmpTrapOID.toString().indexOf(
				"1.3.6.1.6.3.1.1.5") >= 0;

		if (genericTrapType) {
			// Scanning starts after the two fixed bindings and stops at the first binding named
			// snmpTrapEnterprise.0.
			int index = 2;
			OID enterprise = null;

			// might include multiple enterprise oid in vble binding,
			// by specification only the last should be used, but now the first
			// is
			// used

			while (enterprise == null && index < tPDU.length()) {
				if (tPDU
						.getVariableBinding(index)
						.getOid()
						.toString()
						.equalsIgnoreCase(
								"1.3.6.1.6.3.1.1.4.3.0")) {
					enterprise = (OID) tPDU.getVariableBinding(index)
							.getVariable();
				}
				index++;

			}

			// For example, trap OID ...1.3.6.1.6.3.1.1.5.1 has last element 1, giving generic type
			// 1 - 1 = 0 (coldStart) and specific type 0.
			if (enterprise != null)
				trapPDU.setEnterprise(enterprise);
			else
				trapPDU.setEnterprise(new OID("1.3.6.1.6.3.1.1.5"));

			// set the general-trap type as snmpv3 trapid-1
			trapPDU.setGenericTrapType(new Integer32(
					snmpTrapOID.getAt(snmpTrapOID.length() - 1) - 1));
			trapPDU.setSpecificTrapType(new Integer32(0));
		} else {
			// enterprise = snmpV3trapoid without two last argument if 0 bevor
            // one from end
            // generalArg = 6 specificArg = value of last in snmpv3 trapoidvalue
            OID enterprise = (OID) snmpTrapOID.clone();
            // For example, trap OID E.0.7 has 0 as its second-last element, so both elements are
            // trimmed: enterprise E, specific type 7. For E.7, one element is trimmed: enterprise
            // E, specific type 7.
            if (snmpTrapOID.getAt(snmpTrapOID.length() - 2) == 0)
				enterprise.trim(2);
			else
				enterprise.trim(1);

			trapPDU.setEnterprise(enterprise);

			// Generic type 6 marks an enterprise-specific v1 trap.
			trapPDU.setGenericTrapType(new Integer32(6));
              
              trapPDU.setSpecificTrapType(new Integer32(snmpTrapOID.getAt(snmpTrapOID
                      .length() - 1)));
		}

		//set trap sender to agentIP IP address
		String nodeAddr = tPDU.getPeerAddress().toString();
		
		if(log.isDebugEnabled())
			log.debug("get snmpv3 PDU peer ip is: "+nodeAddr.substring(0, nodeAddr.indexOf(":")));
		
		// If the context engine id was registered through addTrapListener, that IP is used as the
		// agent address. Otherwise the peer address's text before the colon is used.
		String engineIDKey = new String(tPDU.getContextEngineID());
		if(engineIDKey!=null && engineIds.get(engineIDKey)!=null)
			{
				nodeAddr = engineIds.get(engineIDKey);
			}
		else
		nodeAddr = nodeAddr.substring(0, nodeAddr.indexOf(":"));
		if(log.isDebugEnabled())
			log.debug("generate agentIP from peer ip or engineIP "+ nodeAddr);
		trapPDU.setAgentAddress(new IpAddress(nodeAddr));

		// remove the first two bindings (time ticks and trap oid), only the
		// trap generated bindings are left
		tPDU.removeVariableBinding(0);
		// Removing index 0 twice drops the timestamp and the trap OID, since the second removal
		// shifts the old binding 1 down to index 0.
		tPDU.removeVariableBinding(0);
		trapPDU.setVariableBindingList(tPDU.getVariableBindingList());
		return trapPDU;
		
	}

	/**
	 * Throws only when UDP mode could not bind any port; callers use it to detect that trap
	 * reception failed.
	 */
	public void verify() throws Exception {
		if (trapErrMsg != null)
			throw new BindException(this.trapErrMsg);
	}
    /**
     * Adding an IP that is already present has no effect, so the list holds each IP at most once.
     */
    public void addTrapDisabledNe(String ip)
    {
      if(!trapDisabledList.contains(ip))
      	trapDisabledList.add(ip);
    }
    public void removeTrapDisabledNe(String ip)
    {
      if(trapDisabledList.contains(ip))
        	trapDisabledList.remove(ip);
    }
    /**
     * A true result makes processTrap drop every trap attributed to this IP.
     */
    public boolean checkTrapDisabledNe(String ip)
    {
      return trapDisabledList.contains(ip);
    }

}
