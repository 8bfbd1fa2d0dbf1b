// Replacement for ksoap2-android's SoapFault, written for this project (not the original library).
package org.ksoap2;

import java.io.IOException;

/** A SOAP 1.1 Fault from the response Body; its message is the faultstring. */
public class SoapFault extends IOException {

    private static final long serialVersionUID = 1L;

    public String faultcode;
    public String faultstring;
    public String faultactor;

    @Override
    public String getMessage() {
        return faultstring;
    }
}
