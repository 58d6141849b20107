// Stand-in for toxiclibs (not served by any registry here): only what Tango calls.
package toxi.geom;

public class Vec2D {

    public float x, y;

    public Vec2D(float x, float y) {
        set(x, y);
    }

    public Vec2D set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }
}
