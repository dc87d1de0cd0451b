#!/bin/sh
# snmpd pass script of the tests: the rsDiagnostics columns of RADLAN-DIAG-MIB, for any request id.
[ "$1" = "-g" ] || exit 0
case "$2" in
    .1.3.6.1.4.1.89.99.1.1.2.*) echo "$2"; echo string; echo "request ${2##*.} rejected by the test agent";;
    .1.3.6.1.4.1.89.99.1.1.3.*) echo "$2"; echo integer; echo 7;;
esac
