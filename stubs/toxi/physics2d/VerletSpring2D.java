// Stand-in for toxiclibs (not served by any registry here): pulls its two ends toward its rest length.
package toxi.physics2d;

public class VerletSpring2D {

    final VerletParticle2D a, b;
    final float restLength, strength;

    public VerletSpring2D(VerletParticle2D a, VerletParticle2D b, float restLength, float strength) {
        this.a = a;
        this.b = b;
        this.restLength = restLength;
        this.strength = strength;
    }

    void relax() {
        float dx = b.x - a.x, dy = b.y - a.y;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (d == 0) return;
        // each free end takes half of the correction
        float k = (d - restLength) / d * strength * 0.5f;
        if (!a.locked) a.set(a.x + dx * k, a.y + dy * k);
        if (!b.locked) b.set(b.x - dx * k, b.y - dy * k);
    }
}
