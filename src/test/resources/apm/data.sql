-- Devices for the application search: three Microsoft nodes (one without WMI credentials), one of another vendor.
INSERT INTO VENDORDETAILS (VENDORID, NAME) SELECT 880001, 'Microsoft' WHERE NOT EXISTS (SELECT 1 FROM VENDORDETAILS WHERE NAME='Microsoft');
INSERT INTO VENDORDETAILS (VENDORID, NAME) VALUES (880002, 'apmsearch-vendor');
INSERT INTO ManagedObject (NAME) VALUES ('apmsearch-hostA'), ('apmsearch-server'), ('apmsearch-nocred'), ('apmsearch-linux');
INSERT INTO OpManagerObject (NAME, VENDORID) SELECT d.NAME, v.VENDORID FROM (VALUES ('apmsearch-hostA'), ('apmsearch-server'), ('apmsearch-nocred')) d(NAME), VENDORDETAILS v WHERE v.NAME='Microsoft';
INSERT INTO OpManagerObject (NAME, VENDORID) VALUES ('apmsearch-linux', 880002);
INSERT INTO Node (NAME) VALUES ('apmsearch-hostA'), ('apmsearch-server'), ('apmsearch-nocred'), ('apmsearch-linux');
INSERT INTO WMICredentials (DEVICENAME, USERNAME, PASSWORD) VALUES ('apmsearch-hostA', 'admin', 'pw'), ('apmsearch-server', 'admin', 'pw'), ('apmsearch-linux', 'admin', 'pw');
