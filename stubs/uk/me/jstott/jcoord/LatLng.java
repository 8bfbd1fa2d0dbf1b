// Replacement for jcoord's LatLng, written for this project (not the original library).
package uk.me.jstott.jcoord;

/**
 * A latitude/longitude in degrees. toOSRef() projects it onto the OS National Grid (Transverse
 * Mercator on the Airy 1830 ellipsoid, formulas of the Ordnance Survey's guide to coordinate
 * systems in Great Britain). No datum shift is made: the input is taken as OSGB36.
 */
public class LatLng {

    private static final double A = 6377563.396;          // Airy 1830 semi-major axis (m)
    private static final double B = 6356256.909;          // Airy 1830 semi-minor axis (m)
    private static final double F0 = 0.9996012717;        // scale factor on the central meridian
    private static final double LAT0 = Math.toRadians(49);
    private static final double LON0 = Math.toRadians(-2);
    private static final double E0 = 400000;
    private static final double N0 = -100000;

    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The OS grid reference (easting, northing) of this point. */
    public OSRef toOSRef() {
        double phi = Math.toRadians(latitude);
        double lambda = Math.toRadians(longitude);
        double e2 = (A * A - B * B) / (A * A);
        double n = (A - B) / (A + B);
        double n2 = n * n;
        double n3 = n2 * n;

        double sinPhi = Math.sin(phi);
        double cosPhi = Math.cos(phi);
        double tan2 = Math.tan(phi) * Math.tan(phi);
        double nu = A * F0 / Math.sqrt(1 - e2 * sinPhi * sinPhi);
        double rho = A * F0 * (1 - e2) * Math.pow(1 - e2 * sinPhi * sinPhi, -1.5);
        double eta2 = nu / rho - 1;

        double dPhi = phi - LAT0;
        double sPhi = phi + LAT0;
        double m = B * F0 * ((1 + n + 1.25 * n2 + 1.25 * n3) * dPhi
                - (3 * n + 3 * n2 + 21.0 / 8 * n3) * Math.sin(dPhi) * Math.cos(sPhi)
                + (15.0 / 8 * n2 + 15.0 / 8 * n3) * Math.sin(2 * dPhi) * Math.cos(2 * sPhi)
                - 35.0 / 24 * n3 * Math.sin(3 * dPhi) * Math.cos(3 * sPhi));

        double cos3 = cosPhi * cosPhi * cosPhi;
        double cos5 = cos3 * cosPhi * cosPhi;
        double i = m + N0;
        double ii = nu / 2 * sinPhi * cosPhi;
        double iii = nu / 24 * sinPhi * cos3 * (5 - tan2 + 9 * eta2);
        double iiiA = nu / 720 * sinPhi * cos5 * (61 - 58 * tan2 + tan2 * tan2);
        double iv = nu * cosPhi;
        double v = nu / 6 * cos3 * (nu / rho - tan2);
        double vi = nu / 120 * cos5 * (5 - 18 * tan2 + tan2 * tan2 + 14 * eta2 - 58 * tan2 * eta2);

        double l = lambda - LON0;
        double l2 = l * l;
        double northing = i + ii * l2 + iii * l2 * l2 + iiiA * l2 * l2 * l2;
        double easting = E0 + iv * l + v * l2 * l + vi * l2 * l2 * l;
        return new OSRef(easting, northing);
    }
}
