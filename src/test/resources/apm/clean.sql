DELETE FROM WMICredentials WHERE DEVICENAME LIKE 'apmsearch-%';
DELETE FROM Node WHERE NAME LIKE 'apmsearch-%';
DELETE FROM OpManagerObject WHERE NAME LIKE 'apmsearch-%';
DELETE FROM ManagedObject WHERE NAME LIKE 'apmsearch-%';
DELETE FROM APMSupportedApplications WHERE DeviceName LIKE 'apmsearch-%';
DELETE FROM VENDORDETAILS WHERE NAME LIKE 'apmsearch-%' OR VENDORID=880001;
