UPDATE ReportHeader SET ReportTitle = 'Annual Property Inspection' WHERE ReportID = 900001;
UPDATE ReportItemHeader SET PhotoPrompt = 2 WHERE ReportID = 900001 AND ItemID = 3;
