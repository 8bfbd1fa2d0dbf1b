INSERT INTO BaseData (FieldID, FieldName, FieldValue, DictionaryListName) VALUES (1, 'Site', 'North Depot', 'Sites');
INSERT INTO BaseData (FieldID, FieldName, FieldValue, DictionaryListName) VALUES (1, 'Address', '1 Quay Road', 'Sites');
INSERT INTO BaseData (FieldID, FieldName, FieldValue, DictionaryListName) VALUES (2, 'Site', 'South Yard', 'Sites');
INSERT INTO BaseData (FieldID, FieldName, FieldValue, DictionaryListName) VALUES (2, 'Address', '2 Mill Lane', 'Sites');
INSERT INTO BaseData (FieldID, FieldName, FieldValue, DictionaryListName) VALUES (1, 'Contact', 'P. North', 'Sites');
INSERT INTO BaseData (FieldID, FieldName, FieldValue, DictionaryListName) VALUES (2, 'Contact', 'S. South', 'Sites');
