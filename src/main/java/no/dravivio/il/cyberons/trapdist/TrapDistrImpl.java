/*
 * Runs an SNMP trap distributor: UDP input ports collect traps and hand them over in batches, and
 * each trap is then forwarded to every UDP output port and every remote RMI subscriber. It starts
 * either from main, which reads ports from the command line, or as a service through init followed
 * by startup, which reads them from properties. Both paths bind the RMI registry before opening
 * any UDP port. The constructor starts a thread that waits on a lock until shutdown sets a flag,
 * then ends the whole process.
 */
package no.dravivio.il.cyberons.trapdist;

import com.netaphor.snmp.Session;
import com.netaphor.snmp.TrapEvent;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.as.BaseService;
import no.dravivio.common.as.ServiceProperties;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.PropertyConfigurator;

public class TrapDistrImpl extends UnicastRemoteObject 
implements TrapDistr, BaseService, Runnable {

    private Session session;
    private static Logger log = Logger.getLogger();
    
    /**
     * Input ports keyed by their UDP port number, holding one UdpTrapInputPort per number.
     */
    private HashMap inputPorts = new HashMap();
    
    private HashMap udpOutPorts = new HashMap();
    /**
     * Remote subscribers keyed by the handle string returned from addTrapSubscriber; every access
     * holds this map's own monitor.
     */
    private HashMap rmiOutPorts = new HashMap();
    /**
     * shutdownRequested is only read and written under this monitor, pairing shutdown with the
     * waiting run thread.
     */
    private Object lock = new Object();
    private boolean shutdownRequested = false;

    /**
     * Values for state; isReady is true only for IS_READY.
     */
    public final static int NOT_READY = 0x00;
    public final static int STARTUP_IN_PROGRESS = 0x01;
    public final static int SHUTDOWN_IN_PROGRESS = 0x02;
    public final static int IS_READY = 0x03;
    
    public TrapDistrImpl() throws RemoteException {
        super();
        session = new Session();
        // When built from main, this thread is not a daemon, so the process stays up after main
        // returns until shutdown ends it.
        Thread thread = new Thread(this, "TrapDistr");
        thread.start();
    }
    
    public boolean bindServerPort(int rmiport) {
    	boolean bound = true;
    	try {
	    	// Creates a registry in this process on the given port, then names this object
	    	// trapdistr there. If either step throws, for example because the port is taken, the
	    	// error is logged and false is returned.
	    	LocateRegistry.createRegistry(rmiport);
	        Naming.rebind("//localhost:" 
	        		+ rmiport + "/" 
	                + "trapdistr", this);
	        log.info("Bound to RMI port:" + rmiport);
    	} catch (Exception e) {
    		log.error("bindServerPort", e);
    		bound = false;
    	}
    	return bound;
    }
    
    /**
     * Returns a fresh list with one UdpPortData snapshot per input port, in no fixed order; later
     * changes to a port do not alter entries already returned.
     */
    public List getStatus() {
        List list = new ArrayList();
        Iterator iter = inputPorts.values().iterator();
        while (iter.hasNext()) {
            UdpTrapInputPort port = (UdpTrapInputPort)iter.next();
            UdpPortData data = port.getData();
            list.add(data);
        }
        return list;
    }
    
    public UdpPortData addUdpOutPort(int port) {
        Integer key = new Integer(port);
        // Idempotent per port: a second call with the same number returns the existing port's data
        // instead of opening another. Outgoing traps go to that port on 127.0.0.1.
        synchronized(udpOutPorts) {
            if (udpOutPorts.get(key) == null) {
                UdpTrapOutputPort outPort = new UdpTrapOutputPort(port, "127.0.0.1", session);
                udpOutPorts.put(key, outPort);
            }
            return ((UdpTrapOutputPort)udpOutPorts.get(key)).getData();
        }
    }

    public UdpPortData addInport(int port, boolean enable) {
        log.info("Add port:" + port);
        Integer key = new Integer(port);
        // Only a newly created port is enabled here. Calling again with enable true for a port
        // that already exists, even a disabled one, changes nothing.
        if (inputPorts.get(key) == null) {
            UdpTrapInputPort inport = new UdpTrapInputPort(port, session, this);
            inputPorts.put(key, inport);
            if (enable) {
                inport.enable();
            }
        }
        return ((UdpTrapInputPort)inputPorts.get(key)).getData();
    }
    
    /**
     * Called from each input port's dispatcher thread with a batch of traps, handled one at a
     * time: first every UDP output port, then every RMI subscriber. With two traps, one output
     * port and two subscribers, the order is udp, sub, sub, udp, sub, sub.
     */
    public void onTrap(List traps) {
        // Place trap into input queues
        Iterator iter = traps.iterator();
        while (iter.hasNext()) {
            TrapEvent trap = (TrapEvent)iter.next();
            
            // Send trap to UDP output ports
            synchronized(udpOutPorts) {
                Iterator out = udpOutPorts.values().iterator();
                while (out.hasNext()) {
                    UdpTrapOutputPort port = (UdpTrapOutputPort) out.next();
                    port.onTrap(trap);
                }
            }

            // Send trap to RMI subscribers
            HashMap subscribers = null;
            // The remote calls are made on a copy, outside the map lock, so a subscriber may
            // unsubscribe from within its onTrap.
            synchronized(rmiOutPorts) {
                // The copy is taken per trap, so a subscriber dropped or removed during one trap
                // is skipped for the next trap of the same batch.
                subscribers = new HashMap(rmiOutPorts);
            }
            	Iterator rmi = subscribers.keySet().iterator();
                while (rmi.hasNext()) {
                	String key = (String)rmi.next();
                    TrapSubscriber subscr = (TrapSubscriber) subscribers.get(key);
                    try {
                    	// Any exception from the remote call, such as an unreachable client,
                    	// removes that subscriber from the live map. It then receives no further
                    	// traps and must subscribe again.
                    	if (subscr != null) {
                    		subscr.onTrap(trap);
                    	}
                    } catch (Exception e) {
                        log.error("onTrap", e);
                        synchronized(rmiOutPorts) {
                            rmiOutPorts.remove(key);
                        }
                    }
                }            	


        }
    }

    public String addTrapSubscriber(TrapSubscriber subscriber) throws RemoteException {
        log.info("addTrapSubscriber:" + subscriber);
        synchronized(rmiOutPorts) {
        	// The stub's toString is both key and handle, so adding the same subscriber twice
        	// replaces its entry rather than creating a duplicate.
        	rmiOutPorts.put(subscriber.toString(), subscriber);
        }
        return subscriber.toString();
    }
    
    public boolean removeTrapSubscriber(String handle) throws RemoteException {
        Object removed = null;
        synchronized(rmiOutPorts) {
            removed = rmiOutPorts.remove(handle);
        }
        log.info("removeTrapSubscriber:" + handle);
        // False when the handle is unknown, including a subscriber already dropped after a failed
        // callback.
        return (removed != null);
    }
    
    /**
     * Wait for notification
     */
    public void run() {
        synchronized(lock) {
            try {
                // Blocks until shutdown() has been called, then exits the whole JVM.
                while (!shutdownRequested) {
                    // Checking the flag in a loop under the lock covers a shutdown that ran before
                    // this wait began, as well as any spurious wakeup.
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt also ends the wait and falls through to System.exit below, so the
                // process ends even without shutdown.
                e.printStackTrace();
            }
        }
        log.info("Shutting down TrapDistributor");
        System.exit(0);
    }
    
    public void shutdown() {
        // Disables each input port, which stops its dispatcher thread, then wakes run, which exits
        // the process. This is also the remote call behind TrapDistrClient.shutdown.
        state = NOT_READY;
        Iterator iter = inputPorts.values().iterator();
        while (iter.hasNext()) {
            UdpTrapInputPort tip = (UdpTrapInputPort) iter.next();
            tip.disable();
        }
        synchronized(lock) {
            shutdownRequested = true;
            lock.notify();
        }
    }

	////////////////////////////////////////////
    
    private static Options createOptions() {
        Option help = new Option( "help", "print this message");

        // OptionBuilder keeps its settings in static state until create, so each group of calls
        // belongs to the create call that follows it. Reordering these lines would attach settings
        // to the wrong option.
        OptionBuilder.withArgName( "port" );
        // hasArgs lets inport and outport take several port numbers, while rmiport below takes
        // exactly one.
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("specify SNMP trap inports" );
        Option inport = OptionBuilder.create( "inport" );

        OptionBuilder.withArgName( "port" );
        OptionBuilder.hasArgs();
        OptionBuilder.withDescription("specify SNMP trap outport" );
        Option outport = OptionBuilder.create( "outport" );

        OptionBuilder.withArgName( "port" );
        OptionBuilder.hasArg();
        OptionBuilder.withDescription( "specify RMI listen port" );
        Option rmiport = OptionBuilder.create( "rmiport" );
        
        // create the Options
        Options options = new Options();
        options.addOption(help);
        options.addOption(inport);
        options.addOption(outport);
        options.addOption(rmiport);
        return options;
    }

    private static int[] getPorts(CommandLine line, String option) {
    	int[] retvalue = null;
    	// Null when the option is absent. A value that is not a number throws
    	// NumberFormatException, which main does not catch. Example: -inport 162 1162 gives {162,
    	// 1162}.
    	if (line.hasOption(option)) {
            String[] ports = line.getOptionValues(option);
            retvalue = new int[ports.length];
            for (int i = 0; i < ports.length; ++i) {
                retvalue[i] = Integer.parseInt(ports[i]);
            }
        } 
    	return retvalue;
    }
    
    private static int[] getOutports(CommandLine line) {
    	return getPorts(line, "outport");
    }

    
    private static int[] getInports(CommandLine line) {
    	int[] retvalue = getPorts(line, "inport");
    	
        // With no -inport, port 162, the standard SNMP trap port, is used, so the returned array
        // is never null.
        if (retvalue == null) {
            // Default port...!
            retvalue = new int[] { 162 };
        }
        return retvalue;
    }
    
    private static int getRMIPort(CommandLine line) {
    	int[] retvalue = getPorts(line, "rmiport");

    	if (retvalue != null) {
    		// Only the first value counts. 12990 is the default, the same one startup uses when
    		// TrapDistributor.server.port is not set.
    		return retvalue[0];
    	} 
    	//Default port:
    	return 12990;
    }

    /**
     * Usage:
     * TrapDistr -inport 2423 2234
     * -outport 1234 
     * @param args
     */
    public static void main(String[] args) {
    	
    	// Relative path, resolved against the working directory the process starts in.
    	String loggingPropsFile = "../res/config/logging.properties";
    	PropertyConfigurator.configure(loggingPropsFile);

        Options options = createOptions();
        CommandLineParser parser = new BasicParser();
        CommandLine line = null;
        try  {
            line = parser.parse( options, args );
        } catch (ParseException exp) {
            // oops, something went wrong
            System.err.println(exp.getMessage());
            // automatically generate the help statement
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("TrapDistr", options, true );
            // Exiting here guarantees that line is non-null below.
            System.exit(-1);
        }

        // Print help...
        if (line.hasOption("help")) {
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("TrapDistr", options, true );
            System.exit(0);
        }

        int[] inports = getInports(line);
        
        int[] outports = getOutports(line);
        
        int rmiport = getRMIPort(line);

        try {
            TrapDistrImpl td = new TrapDistrImpl();
            // If the RMI port cannot be bound, no UDP ports are opened and the distributor shuts
            // down.
            if (td.bindServerPort(rmiport)) {
            
	            // Set the port to enabled:
	            for (int i = 0; i < inports.length; ++i) {
	                // inports is never null here because getInports falls back to 162, while
	                // outports may be null and is checked.
	                td.addInport(inports[i], true);
	            }
	            
	            if (outports != null) {
	                for (int i = 0; i < outports.length; ++i) {
	                    td.addUdpOutPort(outports[i]);
	                }
	            }
	            
	            // Prints each input port's UdpPortData to standard output.
	            List list = td.getStatus();
	            Iterator iter = list.iterator();
	            while (iter.hasNext()) {
	                Object port = iter.next();
	                System.out.println(port);
	            }
            } else {
                // shutdown wakes the waiting thread, which exits the process.
                td.shutdown();
            }
        } catch (Exception e) {
            System.err.println("TrapDistrImpl exception: " + e.getMessage());
            e.printStackTrace();
        }
    }
	

	/**
	 * Moves from NOT_READY to STARTUP_IN_PROGRESS in init and to IS_READY at the end of startup;
	 * shutdown sets it back to NOT_READY.
	 */
	protected int state = NOT_READY;
	private Properties properties = null;
	
	/**
	 * Must run before startup, which reads its settings from these properties.
	 */
	public void init(Properties properties) {
        this.properties = properties;
	    state = STARTUP_IN_PROGRESS;
	}
	
	public void shutdownService(int port) {
		// Connects as an RMI client to a distributor on this host and asks it to shut down; if the
		// lookup fails, nothing is sent.
		TrapDistrClient trapDistr = new TrapDistrClient();
        String url = "//localhost:" + port + "/" + "trapdistr" ;
		if (trapDistr.connect(url)) {
			trapDistr.shutdown();
		}
	}
	
	public void startup() {
		String defaultRmiPort = "12990";
        String rmiPortStr = 
        	properties.getProperty("TrapDistributor.server.port", defaultRmiPort);
        int rmiPort = Integer.parseInt(rmiPortStr);
        
        Properties cmdLine = ApplicationRunner.getCommandLineProperties();
        // With a shutdown command-line property, this instance stops the distributor already
        // running on the configured port, then stops itself without binding anything.
        if (cmdLine.get("shutdown") != null) {
        	log.info("Shutting down remote TrapDistributor");
        	shutdownService(rmiPort);
        	shutdown();
        	return;  // ===>
        } else {
        	if (!bindServerPort(rmiPort)) {
        		log.error("Was not able to bind port:" + rmiPort + " Shutting down");
        		state = IS_READY;
        		shutdown();
        		return;  // ===>
        	} 
        }
        // The trap port is optional. Without TrapDistributor.trap.port, no input port is opened
        // and the service still becomes ready.
        String port = properties.getProperty("TrapDistributor.trap.port");
        if (port != null) {
        	int udpPort  = Integer.parseInt(port);
        	// May return a different port. With 162 busy, the first free port from 256 upwards is
        	// used, or -1 when none is free, which is passed on as is.
        	udpPort  = getFreeUDPPort(udpPort);
        	addInport(udpPort , true);
        }
        state = IS_READY;

	}
    
    /**
     * Probes by binding a socket on the local host address and closing it at once. Example: if
     * 5000 is requested and free, 5000 is returned; if taken, it tries 256, 257 and so on up to
     * 64999 and returns the first that binds.
     */
    private int getFreeUDPPort(int udpPort) {
        DatagramSocket s = null;
        int MINPORT = 256;
        int MAXPORT = 65000;
        
        try {
            s = new DatagramSocket(udpPort, InetAddress.getLocalHost());  //Set it to MINPORT if none is available
            s.close();
            return udpPort;
        } catch (Exception e) {
            while (MINPORT < MAXPORT) {
                try {
                    s = new DatagramSocket(MINPORT, InetAddress.getLocalHost());
                    s.close();
                    return MINPORT;  //Return an available port.
                } catch (Exception e1) {
                    MINPORT++;
                }
            }
            return -1;  //No available port found, return -1          
        }
    }
	
	public boolean isReady() {
		return state == IS_READY;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * Null unless the properties given to init are ServiceProperties.
	 */
	public String getName() {
		String name = null;
		if (properties != null && properties instanceof ServiceProperties) {
			name = ((ServiceProperties)properties).getName();
		}
		return name;
	}


}
