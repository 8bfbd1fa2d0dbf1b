// Replacement for ksoap2-android's SoapObject, written for this project (not the original library).
package org.ksoap2.serialization;

import java.util.ArrayList;

/** A named element with an ordered list of named properties (request parameters or response children). */
public class SoapObject {

    protected String namespace;
    protected String name;
    final ArrayList<String> propertyNames = new ArrayList<String>();
    final ArrayList<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    /** The value at index, null for a nil element. */
    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public String getPropertyAsString(int index) {
        return getProperty(index).toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            text.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return text.append('}').toString();
    }
}
