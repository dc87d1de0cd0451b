# Service profile of the trap distributor, started by ApplicationRunner.
services=TrapDistributor
TrapDistributor.class=no.dravivio.il.cyberons.trapdist.TrapDistrImpl
TrapDistributor.TrapDistributor.server.port=12990
TrapDistributor.TrapDistributor.trap.port=162
