-- Example data for the start (stand-in devices under stubs/example): one Windows device with WMI
-- credentials and a memory polled data, one Cisco switch stack.
INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME, TYPE) VALUES (1, 'win-server', 'Windows Server', 'Windows 2019'), (2, 'stack', 'Core Stack', 'Catalyst3750Stack');
INSERT INTO OpManagerObject (NAME, CATEGORY, VENDORID) VALUES ('win-server', 'Server', 2), ('stack', 'Switch', 1);
INSERT INTO VendorDetails (VENDORID, NAME) VALUES (1, 'Cisco Systems'), (2, 'Microsoft');
INSERT INTO SNMPNode (NAME, SYSOID, IPADDRESS, COMMUNITY, VERSION) VALUES ('stack', '.1.3.6.1.4.1.9.1.516', 'stack.example', 'public', 'v2');
INSERT INTO HardwareComponent (MOID) VALUES (2);
INSERT INTO WMICredentials (DEVICENAME, USERNAME, PASSWORD, DOMAINNAME) VALUES ('win-server', 'monitor', 'secret', 'EXAMPLE');
INSERT INTO PolledData (ID, NAME, AGENT, OID, POLICYNAME, PROTOCOL, GROUPNAME, PERIOD) VALUES (1, 'WMI-MemoryUtilization', 'win-server', 'Memory Utilization', 'WMI-MemoryUtilization', 'WMI', 'WMI', 60);
