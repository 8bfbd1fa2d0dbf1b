// Replacement for ksoap2-android's HttpsTransportSE, written for this project (not the original library).
package org.ksoap2.transport;

/** HttpTransportSE to https://host:port/file. */
public class HttpsTransportSE extends HttpTransportSE {

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
    }
}
