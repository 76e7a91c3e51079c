/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served by any registry here): only the
 * members the version and upgrade pages use.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The answer's body, as parsed by the transport. */
    public Object bodyIn;
    /** The request's body. */
    public Object bodyOut;

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
