package unnamed;

/**
 * Location info: a point with integer coordinates.
 */
public final class Point {
    public int x;

    public int y;

    public Point() {
        this(0, 0);
    }

    public Point(int x, int y) {
        setPosition(x, y);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Calculates the distance between two points.
     * 
     * @param other The point to calculate the distance to.
     * 
     * @return Distance in pixels to another point.
     */
    public final long distanceTo(Point other) {
        // Squared distance is taken in int, so very distant points can overflow before the square
        // root.
        final int x = this.x - other.x, y = this.y - other.y;
        return Display2.sqrt(x * x + y * y);
    }
}
