package tellevia.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A polygon without holes: its outer ring.
 */
public class Polygon extends Geometry {
    private List<Point> points = new ArrayList<Point>();

    public void add(Point p) {
        points.add(p);
    }

    public List<Point> getPoints() {
        return points;
    }

    /**
     * True when the ring ends where it starts.
     */
    public boolean closed() {
        if (points.isEmpty()) {
            return false;
        }
        Point first = points.get(0);
        Point last = points.get(points.size() - 1);
        return first.getX() == last.getX() && first.getY() == last.getY();
    }
}
