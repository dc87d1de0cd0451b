/*
 * Turns a numeric SNMP error status into a fixed, human-readable English sentence for diagnostic
 * output. A single switch picks one of the constant texts and appends it after a leading newline.
 * The text comes from constants alone, so no device is contacted and the result is never null.
 */
package no.dravivio.il.cyberons.diagnosticExceptionHandlers;

import no.dravivio.il.cyberons.CybAdapter;

public class NetaphorDiagnosticExceptionResolver implements
		DiagnosticExceptionResolver {

	/**
	 * One constant per SNMP error-status code. The switch below maps codes 1 to 18 onto these in
	 * declaration order, from tooBig through inconsistentName, following the numbering of the SNMP
	 * PDU error-status field.
	 */
	private final static String SNMP_ERRORSTATUS_TOOBIG =
		"The agent could not place the results of the requested SNMP operation in a single SNMP message.";
	private final static String SNMP_ERRORSTATUS_NOSUCHNAME =
		"The requested SNMP operation identified an unknown variable.";
	private final static String SNMP_ERRORSTATUS_BADVALUE =
		"The requested SNMP operation tried to change a variable but it specified either a syntax or value error.";
	private final static String SNMP_ERRORSTATUS_READONLY =
		"The requested SNMP operation tried to change a variable that was not allowed to change, according to the community profile of the variable.";
	private final static String SNMP_ERRORSTATUS_GENERR =
		"An error other than one of those listed here occurred during the requested SNMP operation.";
	private final static String SNMP_ERRORSTATUS_NOACCESS =
		"The specified SNMP variable is not accessible.";
	private final static String SNMP_ERRORSTATUS_WRONGTYPE =
		"The value specifies a type that is inconsistent with the type required for the variable.";
	private final static String SNMP_ERRORSTATUS_WRONGLENGTH =
		"The value specifies a length that is inconsistent with the length required for the variable.";
	private final static String SNMP_ERRORSTATUS_WRONGENCODING =
		"The value contains an Abstract Syntax Notation One (ASN.1) encoding that is inconsistent with the ASN.1 tag of the field.";
	private final static String SNMP_ERRORSTATUS_WRONGVALUE =
		"The value cannot be assigned to the variable.";
	private final static String SNMP_ERRORSTATUS_NOCREATION =
		"The variable does not exist, and the agent cannot create it.";
	private final static String SNMP_ERRORSTATUS_INCONSISTENTVALUE =
		"The value is inconsistent with values of other managed objects.";
	private final static String SNMP_ERRORSTATUS_RESOURCEUNAVAILABLE =
		"Assigning the value to the variable requires allocation of resources that are currently unavailable.";
	private final static String SNMP_ERRORSTATUS_COMMITFAILED =
		"No validation errors occurred, but no variables were updated.";
	private final static String SNMP_ERRORSTATUS_UNDOFAILED =
		"No validation errors occurred. Some variables were updated because it was not possible to undo their assignment.";
	private final static String SNMP_ERRORSTATUS_AUTHORIZATIONERROR =
		"An authorization error occurred.";
	private final static String SNMP_ERRORSTATUS_NOTWRITABLE =
		"The variable exists but the agent cannot modify it.";
	private final static String SNMP_ERRORSTATUS_INCONSISTENTNAME =
		"The variable does not exist; the agent cannot create it because the named object instance is inconsistent with the values of other managed objects.";
	
	/**
	 * Return a readable text describing the SNMP error status.
	 * @param errorStatus the SNMP errorstatus
	 * @return non-null string.
	 */
	public String getDiagnosticException(int snmpRequestId, int errorStatus, CybAdapter caller) {
		// Every result starts with this newline, so the sentence begins on its own line after
		// whatever message it is appended to. For status 0 or an unmapped code, the whole result
		// is just that single newline.
		StringBuffer retValue = new StringBuffer("\n"); // leading linebreak...
		// Unmapped values, such as 19 or a negative status, match no case and leave the buffer
		// unchanged. Example: errorStatus 2 yields a newline followed by the unknown-variable
		// sentence.
		switch (errorStatus) {
		// Status 0 means the request had no error, so no sentence is added.
		case 0:
			break;
		case 1:
			retValue.append(SNMP_ERRORSTATUS_TOOBIG);
			break;
		case 2:
			retValue.append(SNMP_ERRORSTATUS_NOSUCHNAME);
			break;
		case 3:
			retValue.append(SNMP_ERRORSTATUS_BADVALUE);
			break;
		case 4:
			retValue.append(SNMP_ERRORSTATUS_READONLY);
			break;
		case 5:
			retValue.append(SNMP_ERRORSTATUS_GENERR);
			break;
		// Codes 6 and up are the SNMPv2 error statuses; an SNMPv1 agent only reports 0 to 5.
		case 6:
			retValue.append(SNMP_ERRORSTATUS_NOACCESS);
			break;
		case 7:
			retValue.append(SNMP_ERRORSTATUS_WRONGTYPE);
			break;
		case 8:
			retValue.append(SNMP_ERRORSTATUS_WRONGLENGTH);
			break;
		case 9:
			retValue.append(SNMP_ERRORSTATUS_WRONGENCODING);
			break;
		case 10:
			retValue.append(SNMP_ERRORSTATUS_WRONGVALUE);
			break;
		case 11:
			retValue.append(SNMP_ERRORSTATUS_NOCREATION);
			break;
		case 12:
			retValue.append(SNMP_ERRORSTATUS_INCONSISTENTVALUE);
			break;
		case 13:
			retValue.append(SNMP_ERRORSTATUS_RESOURCEUNAVAILABLE);
			break;
		case 14:
			retValue.append(SNMP_ERRORSTATUS_COMMITFAILED);
			break;
		case 15:
			retValue.append(SNMP_ERRORSTATUS_UNDOFAILED);
			break;
		case 16:
			retValue.append(SNMP_ERRORSTATUS_AUTHORIZATIONERROR);
			break;
		case 17:
			retValue.append(SNMP_ERRORSTATUS_NOTWRITABLE);
			break;
		case 18:
			retValue.append(SNMP_ERRORSTATUS_INCONSISTENTNAME);
			break;
		}
		return retValue.toString();
	}

}
