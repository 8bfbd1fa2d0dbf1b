/*
 * ORMLite mapping of a counter row; CounterID is generated on insert.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class IdTable {

    @DatabaseField(generatedId = true)
    public int CounterID;

    @DatabaseField
    public int CounterNumber;

}
