/*
 * Two-dimensional point whose x and y are doubles; both are set in the constructor and have no
 * setters.
 */
package tellevia.geometry;

public class Point extends Geometry {
    private double x;
    private double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
