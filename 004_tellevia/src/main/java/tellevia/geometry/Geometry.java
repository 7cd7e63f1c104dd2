/*
 * Base type that holds a spatial reference system name, which stays null until set.
 */
package tellevia.geometry;

public class Geometry {
    private String srsName = null;
    
    public void setSrsName(String srsName) {
        this.srsName = srsName;
    }
    
    public String getSrsName() {
        return this.srsName;
    }
}
