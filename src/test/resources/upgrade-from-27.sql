-- The app's database as version 27 left it: what the steps for 28 to 42 add is taken out again,
-- and one item keeps a sub-question colour written without its '#'.
ALTER TABLE reportcategories DROP COLUMN MandatorySections;
ALTER TABLE reportitem DROP COLUMN ParentSubQPos;
ALTER TABLE basedata DROP COLUMN DictionaryListName;
ALTER TABLE reportitem DROP COLUMN SubQuestionPosition;
ALTER TABLE reportsections DROP COLUMN CalcIDIncrementOptions;
ALTER TABLE reportsections DROP COLUMN CalcIDMaxValues;
ALTER TABLE reportsectioncolumns DROP COLUMN GuidanceNotes;
ALTER TABLE reportsectioncolumns DROP COLUMN ParentSubQPos;
ALTER TABLE reportactionlog DROP COLUMN ActionLogDate;
DROP TABLE reportoptions;
ALTER TABLE reportactionlog DROP COLUMN Custom1;
ALTER TABLE reportactionlog DROP COLUMN Custom2;
ALTER TABLE reportactionlog DROP COLUMN Custom3;
ALTER TABLE reportactionlog DROP COLUMN Custom4;
ALTER TABLE reportactionlog DROP COLUMN Custom5;
ALTER TABLE reportactionlog DROP COLUMN Custom6;
ALTER TABLE reportactionlog DROP COLUMN Custom7;
DELETE FROM settings WHERE Setting IN ('MaxBackups', 'BackupDir');
INSERT INTO reportitem (ItemID, ReportID, FieldType, FieldName, SubQuestionXML) VALUES (1, 1, 1, 'Notes', '<Option name="SubQBackColour">FF0000</Option>');
