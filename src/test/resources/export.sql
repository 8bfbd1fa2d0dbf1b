UPDATE ReportHeader SET SigOptions = '1,0' WHERE ReportID = 900001;
INSERT INTO ReportSignatures (ReportID, SignatureTitle) VALUES (900001, 'Inspector');
INSERT INTO ReportSignatures (ReportID, SignatureTitle) VALUES (900001, 'Site manager');
