// Stand-in for toxiclibs (not served by any registry here): a point moved by Verlet integration.
package toxi.physics2d;

import toxi.geom.Vec2D;

public class VerletParticle2D extends Vec2D {

    float prevX, prevY;
    boolean locked;

    public VerletParticle2D(Vec2D pos) {
        super(pos.x, pos.y);
        prevX = x;
        prevY = y;
    }

    /**
     * This returns nothing; in toxiclibs lock() returns the particle.
     */
    public void lock() {
        locked = true;
    }

    public void unlock() {
        locked = false;
    }

    /** Its motion since the last step, plus the force; a locked particle keeps no motion. */
    void step(float fx, float fy) {
        float nx = locked ? x : 2 * x - prevX + fx;
        float ny = locked ? y : 2 * y - prevY + fy;
        prevX = x;
        prevY = y;
        set(nx, ny);
    }
}
