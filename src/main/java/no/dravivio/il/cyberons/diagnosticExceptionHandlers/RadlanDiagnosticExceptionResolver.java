package no.dravivio.il.cyberons.diagnosticExceptionHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.dravivio.common.msg.SystemException;
import no.dravivio.il.cyberons.CybAdapter;

import org.apache.log4j.Category;

public class RadlanDiagnosticExceptionResolver implements
		DiagnosticExceptionResolver {

	private static Category cat = Category.getInstance("il.cyberons.DiagnosticExceptionHandler");

	/**
	 * Return a readable text with the diagnostic message read from the device.
	 * @param errorStatus the SNMP errorstatus
	 * @return non-null string.
	 */
	public String getDiagnosticException(int snmpRequestId, int errorStatus, CybAdapter caller) {
		// The result always starts with the header line, even when the device query fails.
		StringBuffer retValue = new StringBuffer();
		
		// Radlan devices keep error details in rsDiagnosticsText and
		// rsDiagnosticsCode, indexed by the request id.
		
		retValue.append("Diagnostic Message\n");
		List oids = new ArrayList();
		// Each OID gets the request id as its index, e.g. request 42 reads rsDiagnosticsText.42.
		oids.add("rsDiagnosticsText." + snmpRequestId);
		oids.add("rsDiagnosticsCode." + snmpRequestId);
		try {
			Map atts = null;
			try {
				atts = caller.getAttributes(oids, true, null);
			} catch (SystemException se) {
				// Error getting attributes
			}
			
			String diagMsg = null;
			if (atts != null) {
				try {
					// Keyed with the index it was asked for; if it is absent the text reads
					// rsDiagnosticsText=null.
					diagMsg  = (String)atts.get("rsDiagnosticsText." + snmpRequestId);
				} catch (Exception e) {
					// Attribute not avaliable
				}
			}
			retValue.append("rsDiagnosticsText=" + diagMsg);
			
		} catch (Exception e) {
			cat.debug("Failed getting error diagnostics data", e);
		}
		return retValue.toString();
	}

}
