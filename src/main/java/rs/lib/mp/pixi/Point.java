package rs.lib.mp.pixi;

/** A 2d point; the fields are read and written directly by the callers. */
public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public void setX(float value) { x = value; }
    public void setY(float value) { y = value; }

    public Point set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    @Override
    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }
}
