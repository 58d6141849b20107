// Stand-in for toxiclibs (not served by any registry here): one Verlet step a call to update().
package toxi.physics2d;

import java.util.ArrayList;
import java.util.List;

import toxi.physics2d.behaviors.GravityBehavior;

public class VerletPhysics2D {

    public final List<VerletParticle2D> particles = new ArrayList<>();
    final List<VerletSpring2D> springs = new ArrayList<>();
    final List<GravityBehavior> behaviors = new ArrayList<>();

    public void addParticle(VerletParticle2D p) {
        particles.add(p);
    }

    public void addSpring(VerletSpring2D s) {
        springs.add(s);
    }

    public void addBehavior(GravityBehavior b) {
        behaviors.add(b);
    }

    public void update() {
        float fx = 0, fy = 0;
        for (GravityBehavior b : behaviors) {
            fx += b.force.x;
            fy += b.force.y;
        }
        for (VerletParticle2D p : particles) p.step(fx, fy);
        // Springs relax once a step here; toxiclibs repeats this for its iteration count, fifty by
        // default.
        for (VerletSpring2D s : springs) s.relax();
    }
}
