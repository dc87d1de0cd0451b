# Service profile of the tests (working folder bin/).
services=SnmpFactory
SnmpFactory.class=no.dravivio.il.cyberons.SnmpAdapterFactory
SnmpFactory.SNMP.trapPort=11162
SnmpFactory.SNMP.Timeout=1000
SnmpFactory.SNMP.Retries=0
SnmpFactory.SNMP.mibs.STD=SNMPv2-SMI,SNMPv2-TC,SNMPv2-MIB,IF-MIB
