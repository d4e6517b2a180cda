-- Vendor Mon6Vendor, category Mon6Cat. Types mon6Old (6020) and mon6Bare (6023) have only SysUpTime,
-- mon6Full (6022) also mon6Cpu, mon6New (6021) and mon6None (6024) none. 6011-6013 are the vendor's monitors for the
-- category, 6014/6015 the vendor-neutral CPU (GET) and memory (GETNEXT), 6016 the category's priority monitor.
INSERT INTO VendorDetails VALUES (6001, 'Mon6Vendor');
INSERT INTO GraphDetails (GRAPHID, GRAPHNAME, GRAPHTYPEID) VALUES (6010, 'SysUpTime', 4), (6011, 'mon6Cpu', 4), (6012, 'mon6Mem', 4),
  (6013, 'mon6Temp', 4), (6014, 'VendorCPUUtilization', 4), (6015, 'VendorMemoryUtilization', 1), (6016, 'mon6Ping', 4);
INSERT INTO POLLDATATEMPLATE VALUES (6010, 'SysUpTime', '.1.3.6.1.2.1.1.3.0'), (6011, 'mon6Cpu', '.1.3.6.1.4.1.60.1.1.0'),
  (6012, 'mon6Mem', '.1.3.6.1.4.1.60.1.2.0'), (6013, 'mon6Temp', '.1.3.6.1.4.1.60.1.3.0'), (6014, 'CPU', '.1.3.6.1.4.1.60.2.1.0'),
  (6015, 'Memory', '.1.3.6.1.4.1.60.3'), (6016, 'mon6Ping', '.1.3.6.1.2.1.1.3.0');
INSERT INTO DevicePackage VALUES (6020, 'mon6Old', 'Mon6Cat', 6001), (6021, 'mon6New', 'Mon6Cat', 6001),
  (6022, 'mon6Full', 'Mon6Cat', 6001), (6023, 'mon6Bare', 'Mon6Cat', 6001), (6024, 'mon6None', 'Mon6Cat', 6001);
INSERT INTO DevicePackageToGraph (DEVICETYPEID, GRAPHID) VALUES (6020, 6010), (6022, 6010), (6022, 6011), (6023, 6010);
INSERT INTO MonitorAssociation VALUES ('Mon6Vendor', 'Mon6Cat', 'mon6Cpu'), ('Mon6Vendor', 'Mon6Cat', 'mon6Mem'), ('Mon6Vendor', 'Mon6Cat', 'mon6Temp');
INSERT INTO PriorityMonitors VALUES ('Mon6Cat', 6016);
INSERT INTO PolledData (NAME, POLICYNAME, AGENT, OID) VALUES ('mon6Cpu', 'mon6Cpu', 'mon6-a', '.1.3.6.1.4.1.60.1.1.0');
