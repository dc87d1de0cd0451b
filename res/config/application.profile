# Service profile of the cyberons SNMP adapter, started by ApplicationRunner.
services=SnmpFactory
SnmpFactory.class=no.dravivio.il.cyberons.SnmpAdapterFactory
# Port to receive traps from the network elements on.
SnmpFactory.SNMP.trapPort=162
SnmpFactory.SNMP.Timeout=2000
SnmpFactory.SNMP.Retries=1
SnmpFactory.SNMP.PingTimeout=1000
SnmpFactory.SNMP.PingRetries=1
SnmpFactory.SNMP.mibs.STD=SNMPv2-SMI,SNMPv2-TC,SNMPv2-MIB,IF-MIB
# Set to true to receive traps through a running trap distributor (RMI port below).
SnmpFactory.SNMP.TrapDistr=false
SnmpFactory.SNMP.TrapDistributor.port=12990
SnmpFactory.SNMP.TrapDistributor.launch=./TrapDistributor
