/*
 * Contract for turning a failed SNMP request's error status into readable diagnostic text.
 */
package no.dravivio.il.cyberons.diagnosticExceptionHandlers;

import no.dravivio.il.cyberons.CybAdapter;

public interface DiagnosticExceptionResolver {
	public String getDiagnosticException(int requestId, int errorStatus, CybAdapter caller);
}
