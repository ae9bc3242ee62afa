/*
 * Holds a mutable axis-aligned rectangle as public x, y, width and height, set directly, through
 * the setters, or all at once by setTo and copyFrom.
 */
package rs.lib.mp.pixi;

/** An axis-aligned rectangle. */
public class Rectangle {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getX() { return x; }
    public float getY() { return y; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public void setX(float value) { x = value; }
    public void setY(float value) { y = value; }
    public void setWidth(float value) { width = value; }
    public void setHeight(float value) { height = value; }

    public void setTo(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Copies the four values, not the reference, so later changes to r don't reach this rectangle.
     */
    public void copyFrom(Rectangle r) {
        setTo(r.x, r.y, r.width, r.height);
    }

    /** Edges on the left and top are inside, edges on the right and bottom are outside. */
    public boolean contains(float px, float py) {
        // With x 0 and width 10, px 0 is inside and px 10 is not; a zero or negative width or
        // height contains no point.
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    @Override
    public String toString() {
        return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
