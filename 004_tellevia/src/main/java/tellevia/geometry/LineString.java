/*
 * Geometry made of points kept in the order they were added; getPoints returns the internal list
 * itself.
 */
package tellevia.geometry;

import java.util.ArrayList;
import java.util.List;

public class LineString extends Geometry {
    private List<Point> points = new ArrayList<Point>();

    public void add(Point p) {
        points.add(p);
    }

    public List<Point> getPoints() {
        return points;
    }
}
