-- A Cisco stack (polled through the poller), an HPE stack (discovery pass), a stored master row
-- for the cache load.
INSERT INTO VendorDetails (VENDORID, NAME) VALUES (5001, 'Cisco Systems');
INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (5001, 'cisco-stack', 'Cisco Stack', 'Catalyst3750Stack'), (5002, 'hpe-stack', 'HPE Stack', 'Switch2920Stack');
INSERT INTO OpManagerObject (NAME, CATEGORY, VENDORID) VALUES ('cisco-stack', 'Switch', 5001);
INSERT INTO SNMPNode (NAME, SYSOID, IPADDRESS, COMMUNITY, VERSION) VALUES ('cisco-stack', '.1.3.6.1.4.1.9.1.516', 'cisco-stack.test', 'public', 'v2');
INSERT INTO HardwareComponent (MOID) VALUES (5001);
INSERT INTO SwitchStackDetails (MOID, SWITCHINSTANCE, STRINGROLE, SERIALNUMBER) VALUES (5009, '9001', 'Master', 'FOC9001');
