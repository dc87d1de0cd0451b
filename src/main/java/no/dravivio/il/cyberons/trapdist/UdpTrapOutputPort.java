/*
 * Forwards each SNMP trap it receives to one fixed host and UDP port through a session it is
 * given. The constructor builds a community target from the IP and port. onTrap sends the trap's
 * PDU to that target, counts each success, and records any failure in the inherited status fields.
 * getData reports these values. enable and disable only set the flag.
 */
package no.dravivio.il.cyberons.trapdist;

import com.netaphor.snmp.CommunityTarget;
import com.netaphor.snmp.GenericAddress;
import com.netaphor.snmp.OID;
import com.netaphor.snmp.OctetString;
import com.netaphor.snmp.PDU;
import com.netaphor.snmp.Session;
import com.netaphor.snmp.Target;
import com.netaphor.snmp.TrapEvent;
import com.netaphor.snmp.TrapListener;
import com.netaphor.snmp.VariableBinding;

import java.io.IOException;

/**
 * Each instance of this class enables Trap forwarding to a UDP port defined by the users .
 */

public class UdpTrapOutputPort extends UdpTrapPort implements TrapListener {

    private String ipAddress=null;
    private Target target = null;

    public UdpTrapOutputPort(int p, String ip, Session s) {
        port = p;
        ipAddress = ip;
        session = s;
        // The address string has the form host:port, so "localhost" and 162 give "localhost:162".
        String trapAddressString = ipAddress + ":" + p;
        GenericAddress address = new GenericAddress(trapAddressString);
        target = new CommunityTarget(address);
    }

    public void onTrap(TrapEvent trap) {
        try {
            session.sendTrap(trap.getPDU(), target);
            // The counter only rises after sendTrap returns without an exception, so it counts
            // successful sends.
            ++nTraps;
        } catch (IOException e) {
            // A failed send is printed and kept as the port's status; the IOException never
            // reaches the caller.
            statusMessage = e.getMessage();
            // A status of -1 marks the failure, and nothing in this class sets it back after a
            // later successful send.
            status = -1;
            e.printStackTrace();
        }
    }


    /* (non-Javadoc)
    * @see no.dravivio.il.cyberons.trapdist.UdpTrapPort#getData()
    */
    public UdpPortData getData() {
        // Port, status and enabled go to the constructor, and the remaining values are added as
        // named entries.
        UdpPortData ret = new UdpPortData(port,status,enabled);
        ret.put("Started", started);
        ret.put("Traps Sent",new Long(nTraps));
        ret.put("Message",statusMessage);
        ret.put("IP Address",ipAddress);
        return ret;
    }


    /* (non-Javadoc)
     * @see no.dravivio.il.cyberons.trapdist.UdpTrapPort#disable()
     */
    public void disable() {
        enabled = false;
    }

    /* (non-Javadoc)
     * @see no.dravivio.il.cyberons.trapdist.UdpTrapPort#enable()
     */
    public boolean enable() {
        enabled = true;
        return enabled;
    }

    public static void main(String[] args) {
        PDU pdu = new PDU();
        VariableBinding vb = new VariableBinding();
        vb.setOid(new OID("1.2.3.4.3"));
        vb.setVariable(new OctetString("Tester"));
        pdu.append(vb);

        TrapEvent trap = new TrapEvent("bc", pdu, 2, "3");
        Session session = new Session();

        // The test trap goes to localhost:162, the standard SNMP trap port.
        UdpTrapOutputPort port = new UdpTrapOutputPort(162, "localhost", session);
        port.onTrap(trap);
    }
}
