// Stand-in for toxiclibs (not served by any registry here): a constant force added to each free particle.
package toxi.physics2d.behaviors;

import toxi.geom.Vec2D;

public class GravityBehavior {

    public final Vec2D force;

    public GravityBehavior(Vec2D force) {
        this.force = force;
    }
}
