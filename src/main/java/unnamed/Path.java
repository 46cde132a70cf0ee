package unnamed;

/**
 * Route of an enemy: from a start point through three corners in turn, in straight lines.
 */
public final class Path {
    private final Point[] points = { new Point(), new Point(), new Point(), new Point() };

    private final long[] lengths = new long[3];

    private long total = 0;

    private final Point current = new Point();

    public final void plan(Point start, Point first, Point second, Point third) {
        points[0].setPosition(start.x, start.y);
        points[1].setPosition(first.x, first.y);
        points[2].setPosition(second.x, second.y);
        points[3].setPosition(third.x, third.y);

        total = 0;
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = points[i].distanceTo(points[i + 1]);
            total += lengths[i];
        }
    }

    /**
     * Gives the point that lies percent of the whole length along the route; the returned Point is
     * reused by the next call.
     */
    public final Point pointAt(int percent) {
        long along = total * percent / 100;
        for (int i = 1; i < points.length; i++) {
            long length = lengths[i - 1];
            if (along <= length && length > 0) {
                current.setPosition(points[i - 1].x + (int) ((points[i].x - points[i - 1].x) * along / length),
                        points[i - 1].y + (int) ((points[i].y - points[i - 1].y) * along / length));
                return current;
            }
            along -= length;
        }

        current.setPosition(points[3].x, points[3].y);
        return current;
    }
}
