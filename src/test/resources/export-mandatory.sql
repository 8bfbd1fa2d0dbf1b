UPDATE ReportHeader SET ManQOptions = '<ManQ Enabled="True" ByQuestion="False"/>' WHERE ReportID = 900001;
UPDATE ReportItemHeader SET ManQOptions = '<ManQ Enabled="True" Answered="False" ByQuestion="False"><ManQSubQs/></ManQ>' WHERE ReportID = 900001 AND ItemID = 1;
UPDATE ReportItemHeader SET PhotoPrompt = 2 WHERE ReportID = 900001 AND ItemID = 3;
