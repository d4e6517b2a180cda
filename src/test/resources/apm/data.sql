-- Devices for the application search: three Microsoft nodes (one without WMI credentials), one of another vendor.
INSERT INTO VENDORDETAILS (VENDORID, NAME) SELECT 880001, 'Microsoft' WHERE NOT EXISTS (SELECT 1 FROM VENDORDETAILS WHERE NAME='Microsoft');
INSERT INTO VENDORDETAILS (VENDORID, NAME) VALUES (880002, 'apm8-vendor');
INSERT INTO ManagedObject (NAME) VALUES ('apm8-hostA'), ('apm8-server'), ('apm8-nocred'), ('apm8-linux');
INSERT INTO OpManagerObject (NAME, VENDORID) SELECT d.NAME, v.VENDORID FROM (VALUES ('apm8-hostA'), ('apm8-server'), ('apm8-nocred')) d(NAME), VENDORDETAILS v WHERE v.NAME='Microsoft';
INSERT INTO OpManagerObject (NAME, VENDORID) VALUES ('apm8-linux', 880002);
INSERT INTO Node (NAME) VALUES ('apm8-hostA'), ('apm8-server'), ('apm8-nocred'), ('apm8-linux');
INSERT INTO WMICredentials (DEVICENAME, USERNAME, PASSWORD) VALUES ('apm8-hostA', 'admin', 'pw'), ('apm8-server', 'admin', 'pw'), ('apm8-linux', 'admin', 'pw');
