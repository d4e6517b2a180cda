-- Two devices: cprA polls CPU and memory (one poll of each in the archive table cprArchive), cprB
-- polls only CPU. cprA is in logical group 4041; both are in business view cprBV seen by cprUser.
-- cprC polls CPU on two instances with the same counts in StatsData, and one of them in the archive.
INSERT INTO PERFGROUP VALUES (4001, 'CPUUtilization'), (4002, 'MemoryUtilization');
INSERT INTO GraphDetails (GRAPHID, GRAPHNAME) VALUES (4011, 'cprCpu'), (4012, 'cprMem');
INSERT INTO PERFGROUPTOMONITOR VALUES (4001, 4011), (4002, 4012);
INSERT INTO ManagedObject (MOID, NAME, DISPLAYNAME) VALUES (4021, 'cprA', 'CPR A'), (4022, 'cprB', 'CPR B'), (4023, 'cprC', 'CPR C');
INSERT INTO OpManagerObject (NAME, CATEGORY) VALUES ('cprA', 'Server'), ('cprB', 'Server');
INSERT INTO PolledData (ID, POLICYNAME, AGENT) VALUES (4031, 'cprCpu', 'cprA'), (4032, 'cprMem', 'cprA'), (4033, 'cprCpu', 'cprB'),
  (4034, 'cprCpu', 'cprC'), (4035, 'cprCpu', 'cprC');
INSERT INTO StatsData (POLLID, TTIME, VAL) VALUES (4031, 1001, 90), (4031, 1002, 95), (4031, 1002, 75), (4031, 1003, 10),
  (4032, 1001, 90), (4032, 1002, 10), (4032, 1003, 10), (4033, 1001, 1), (4033, 1002, 2), (4033, 1003, 3), (4033, 1004, 50),
  (4034, 1001, 90), (4034, 1002, 10), (4035, 1001, 90), (4035, 1002, 10);
CREATE TABLE cprArchive (POLLID BIGINT, TTIME BIGINT, VAL DOUBLE PRECISION);
INSERT INTO cprArchive VALUES (4031, 900, 85), (4032, 900, 10), (4034, 900, 90);
INSERT INTO ArchiveTables VALUES ('cprArchive', 0, 999);
INSERT INTO LOGICALGROUP VALUES (4041);
INSERT INTO LOGICALGROUPTODEVICE VALUES (4041, 4021);
INSERT INTO GroupTable VALUES ('cprBV', 'cprA'), ('cprBV', 'cprB');
INSERT INTO BusinessViewDetails VALUES (4042, 'cprBV');
INSERT INTO AAALogin VALUES (4051, 'cprUser'), (4052, 'cprOther');
INSERT INTO USERTOBUSINESSVIEWMAPPINGS VALUES (4051, 4042);
INSERT INTO CustomReportQuery VALUES (4061, 4051, 'SELECT NAME, DISPLAYNAME FROM ManagedObject WHERE NAME LIKE ''cpr%'' ORDER BY NAME');
