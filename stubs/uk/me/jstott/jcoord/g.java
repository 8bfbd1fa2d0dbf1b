// Replacement for jcoord's OSRef (named g as the callers name it), written for this project (not the original library).
package uk.me.jstott.jcoord;

/** An OS National Grid reference in metres. */
public class g {

    private final double easting;
    private final double northing;

    public g(double easting, double northing) {
        this.easting = easting;
        this.northing = northing;
    }

    /** The easting. */
    public double d() {
        return easting;
    }

    /** The northing. */
    public double e() {
        return northing;
    }
}
