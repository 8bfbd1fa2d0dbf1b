// Replacement for jcoord's OSRef, written for this project (not the original library).
package uk.me.jstott.jcoord;

/** An OS National Grid reference in metres. */
public class OSRef {

    private final double easting;
    private final double northing;

    public OSRef(double easting, double northing) {
        this.easting = easting;
        this.northing = northing;
    }

    /** The easting. */
    public double getEasting() {
        return easting;
    }

    /** The northing. */
    public double getNorthing() {
        return northing;
    }
}
