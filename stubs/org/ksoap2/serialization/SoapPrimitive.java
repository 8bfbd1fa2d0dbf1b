// Replacement for ksoap2-android's SoapPrimitive, written for this project (not the original library).
package org.ksoap2.serialization;

/** An untyped text value from a response; toString() gives the text. */
public class SoapPrimitive {

    String namespace;
    String name;
    String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
