-- Vendor MonVendor, category MonCat. Types monOld (6020) and monBare (6023) have only SysUpTime,
-- monFull (6022) also monCpu, monNew (6021) and monNone (6024) none. 6011-6013 are the vendor's monitors for the
-- category, 6014/6015 the vendor-neutral CPU (GET) and memory (GETNEXT), 6016 the category's priority monitor.
INSERT INTO VendorDetails VALUES (6001, 'MonVendor');
INSERT INTO GraphDetails (GRAPHID, GRAPHNAME, GRAPHTYPEID) VALUES (6010, 'SysUpTime', 4), (6011, 'monCpu', 4), (6012, 'monMem', 4),
  (6013, 'monTemp', 4), (6014, 'VendorCPUUtilization', 4), (6015, 'VendorMemoryUtilization', 1), (6016, 'monPing', 4);
INSERT INTO POLLDATATEMPLATE VALUES (6010, 'SysUpTime', '.1.3.6.1.2.1.1.3.0'), (6011, 'monCpu', '.1.3.6.1.4.1.60.1.1.0'),
  (6012, 'monMem', '.1.3.6.1.4.1.60.1.2.0'), (6013, 'monTemp', '.1.3.6.1.4.1.60.1.3.0'), (6014, 'CPU', '.1.3.6.1.4.1.60.2.1.0'),
  (6015, 'Memory', '.1.3.6.1.4.1.60.3'), (6016, 'monPing', '.1.3.6.1.2.1.1.3.0');
INSERT INTO DevicePackage VALUES (6020, 'monOld', 'MonCat', 6001), (6021, 'monNew', 'MonCat', 6001),
  (6022, 'monFull', 'MonCat', 6001), (6023, 'monBare', 'MonCat', 6001), (6024, 'monNone', 'MonCat', 6001);
INSERT INTO DevicePackageToGraph (DEVICETYPEID, GRAPHID) VALUES (6020, 6010), (6022, 6010), (6022, 6011), (6023, 6010);
INSERT INTO MonitorAssociation VALUES ('MonVendor', 'MonCat', 'monCpu'), ('MonVendor', 'MonCat', 'monMem'), ('MonVendor', 'MonCat', 'monTemp');
INSERT INTO PriorityMonitors VALUES ('MonCat', 6016);
INSERT INTO PolledData (NAME, POLICYNAME, AGENT, OID) VALUES ('monCpu', 'monCpu', 'mon-a', '.1.3.6.1.4.1.60.1.1.0');
