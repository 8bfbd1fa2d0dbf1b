/*
 * ORMLite row of three text columns; it declares no id field.
 */
package com.obleria.database;

import com.j256.ormlite.field.DatabaseField;

public class Settings {
    @DatabaseField
    public String Name;

    @DatabaseField
    public String Value;

    @DatabaseField
    public String Setting;
}
