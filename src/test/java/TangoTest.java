/*
 * Starts the Tango sketch once and runs every check on the sketch's own animation thread, in name
 * order, so state left by one job is what the next one sees. start() swaps the context class
 * loader so that a lookup of the class named Tango gets Sketch, which records the instance it
 * becomes. It then registers Frames as a draw hook. later() and frame() put FutureTasks on a
 * shared queue, and Frames runs one of them after each draw(). waitFor() polls from the test
 * thread for effects that come from audio or from time.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.*;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import org.junit.jupiter.api.*;

import processing.core.PApplet;
import processing.core.PImage;
import processing.event.MouseEvent;
import processing.opengl.PGL;
import processing.opengl.PGraphicsOpenGL;

/** Starts the sketch once through Tango.main, then follows the jobs in their order, from its own frames. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class TangoTest {

    /** What Tango.main makes here: a Tango that the test can find. */
    public static class Sketch extends Tango {
        /**
         * Static because the sketch is built out of sight inside Tango.main; start() reads it once
         * main has returned.
         */
        static Sketch started;

        public Sketch() {
            started = this;
        }
    }

    /** Registered with the sketch: runs one queued task a frame, on its thread, right after draw(). */
    public static class Frames {
        /**
         * It runs at most one task per frame, so two tasks queued back to back see two consecutive
         * frames.
         */
        public void draw() {
            FutureTask<?> task = tasks.poll();
            if (task != null) task.run();
        }
    }

    /**
     * Concurrent because the test thread adds tasks while the animation thread polls them.
     */
    static final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<>();
    static Tango t;

    @BeforeAll
    static void start() throws Exception {
        Thread main = Thread.currentThread();
        ClassLoader loader = main.getContextClassLoader();
        // Only the name Tango is redirected; every other class still loads through the old loader.
        main.setContextClassLoader(new ClassLoader(loader) {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return name.equals("Tango") ? Sketch.class : super.loadClass(name);
            }
        });
        try {
            Tango.main(new String[0]);
        } finally {
            // Restored in finally so that a failing main does not leave the test thread with the
            // swapped loader.
            main.setContextClassLoader(loader);
        }
        t = Sketch.started;
        // frameCount > 1 means setup() and at least one draw() are done before the hook is added.
        assertTrue(waitFor(() -> t.frameCount > 1), "setup() and a first draw()");
        t.registerMethod("draw", new Frames());
    }

    /**
     * It queues without waiting; job6 uses this to read alph one frame before the frame that
     * frame() then queues.
     */
    static <T> FutureTask<T> later(Callable<T> body) {
        FutureTask<T> task = new FutureTask<>(body);
        tasks.add(task);
        return task;
    }

    static <T> T frame(Callable<T> body) throws Exception {
        // get() waits at most 10 s and rethrows a failing assertion in the body wrapped in an
        // ExecutionException, so the job still fails.
        return later(body).get(10, TimeUnit.SECONDS);
    }

    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 tries with 50 ms pauses, about 10 s, and then false rather than an
        // exception, so callers assert on the result.
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Three seconds of loud noise bursts, twice a second. */
    static AudioPlayer bursts() throws Exception {
        // Seed 1 gives the same noise on every run.
        Random random = new Random(1);
        // 44100 samples a second × 3 s × 2 bytes = 264600 bytes, which is 132300 mono 16-bit
        // samples.
        byte[] pcm = new byte[44100 * 3 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            // Of every 22050 samples (half a second), the first 4410 (0.1 s) are noise in
            // -16000..15999 and the rest are silence.
            int s = i % 22050 < 4410 ? random.nextInt(32000) - 16000 : 0;
            // Low byte first, which matches the little-endian format below.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        File file = File.createTempFile("bursts", ".wav");
        file.deleteOnExit();
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                AudioFileFormat.Type.WAVE, file);
        return t.minim.loadFile(file.getPath(), 2048);
    }

    /**
     * True as soon as any pixel in the w×h box has a red channel more than 60 above its green
     * channel.
     */
    static boolean reddish(PImage shot, int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                int c = shot.get(i, j);
                if (t.red(c) > t.green(c) + 60) return true;
            }
        }
        return false;
    }

    /**
     * Counts the lines that are open on every mixer; job9 expects t.stop() to bring this to zero.
     */
    static int openLines() {
        int n = 0;
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            Mixer mixer = AudioSystem.getMixer(info);
            n += mixer.getSourceLines().length + mixer.getTargetLines().length;
        }
        return n;
    }

    @Test
    void job1Start() {
        assertEquals(0xff666666, t.sketchWindowColor());
        assertEquals(PApplet.P3D, t.sketchRenderer());
        assertEquals(t.displayWidth, t.width);
        assertEquals(t.displayHeight, t.height);
        assertEquals(48, t.police.getSize());
        assertEquals(30, t.cloth.rows);
        assertEquals(3, t.cloth.coloms);
        assertTrue(t.cloth2.rows >= 5 && t.cloth2.rows <= 14 && t.cloth2.coloms >= 5 && t.cloth2.coloms <= 14);
        // The cloth has 30 × 3 = 90 particles, so a 5 × 5 cloth2 gives 115 in all.
        assertEquals(90 + t.cloth2.rows * t.cloth2.coloms, t.physics.particles.size());
        assertEquals(Minim.MONO, t.in.type());
        assertEquals(1024, t.in.bufferSize());
        assertEquals(2048, t.player.bufferSize());
        assertFalse(t.player.isPlaying());
    }

    @Test
    void job2Title() throws Exception {
        // Captured inside a frame, so the screen holds a finished draw().
        PImage shot = frame(() -> t.get());
        int wash = shot.get(5, 5);
        assertTrue(t.blue(wash) > t.red(wash));
        assertTrue(reddish(shot, t.width / 2 - 200, t.height / 2 - 40, 400, 100), "title");
        assertTrue(reddish(shot, t.width - 280, t.height - 112, 110, 14), "credit");
    }

    @Test
    void job3FirstClick() throws Exception {
        // Both events are queued and handled by the sketch on its own thread; the empty frame
        // below makes sure they have been handled before premiere is read.
        t.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, t.width - 1, t.height - 1, PApplet.LEFT, 1));
        t.postEvent(new MouseEvent(null, 0, MouseEvent.RELEASE, 0, t.width - 1, t.height - 1, PApplet.LEFT, 1));
        frame(() -> null);
        assertFalse(frame(() -> t.premiere));
        assertTrue(t.player.isPlaying());
    }

    @Test
    void job4Cloth() throws Exception {
        // The cue is 500 ms before the end; a position under 500 while playing means the track
        // began again.
        t.player.cue(t.player.length() - 500);
        assertTrue(waitFor(() -> t.player.isPlaying() && t.player.position() < 500), "the track starts again at its end");
        // Index 89 is the last particle of the 30 × 3 cloth.
        Tango.Particle free = t.cloth.particles.get(89);
        float[] before = frame(() -> new float[] { free.x, free.y });
        assertTrue(frame(() -> free.x != before[0] || free.y != before[1]), "a physics step a frame");
        float[] word = frame(() -> new float[] { t.g.textFont == t.police ? 1 : 0, t.g.textSize, t.val });
        assertEquals(1, word[0]);
        // Truncated: val 9.0 gives base 4, so a text size from 8 to 11 passes.
        int base = (int) (word[2] / 2.0f);
        assertTrue(word[1] >= 4 + base && word[1] <= 7 + base, "size from the mic level");

        // Each flag is set in one frame and the fill is read in the next: kick alone gives red,
        // hat wins over kick, and neither gives 0xffe6e6.
        frame(() -> t.kick = true);
        assertEquals(0xff0000, frame(() -> t.g.fillColor) & 0xffffff);
        frame(() -> t.hat = true);
        assertEquals(0x0a0a0a, frame(() -> t.g.fillColor) & 0xffffff);
        frame(() -> t.hat = t.kick = false);
        assertEquals(0xffe6e6, frame(() -> t.g.fillColor) & 0xffffff);
    }

    @Test
    void job5Beats() throws Exception {
        AudioPlayer bursts = bursts();
        // Built on the animation thread, and removed from bursts before the player closes.
        Tango.BeatListener listener = frame(() -> t.new BeatListener(t.beat, bursts));
        bursts.mute(); // the line-in stays quiet for job6
        bursts.play();
        assertTrue(waitFor(() -> t.hat || t.kick), "a beat sets a flag");
        bursts.removeListener(listener);
        bursts.close();
        assertTrue(waitFor(() -> !t.beat.isSnare()), "silence again");

        frame(() -> t.hat = true);
        float[] camera = frame(() -> new float[] { ((PGraphicsOpenGL) t.g).cameraZ, t.frameRate });
        // map() does not clamp: 60 fps gives 740, 28 fps gives 810, and a faster rate gives less
        // than 740.
        assertEquals(770 - PApplet.map(camera[1], 28, 60, -40, 30), camera[0], 0.01f);
    }

    @Test
    void job6Microphone() throws Exception {
        // The private rate that PGL keeps for the frame rate the sketch asked for, read by
        // reflection.
        Field target = PGL.class.getDeclaredField("targetFps");
        target.setAccessible(true);
        FutureTask<Float> alph = later(() -> t.alph);
        float[] quiet = frame(() -> new float[] { t.val, target.getFloat(((PGraphicsOpenGL) t.g).pgl) });
        assertTrue(quiet[0] < 15, "silence");
        // Example: val 5 and alph 20 must give a target of 30.
        assertEquals(2 * quiet[0] + alph.get(), quiet[1], 0.01f, "a mono line-in: val + valbis + alph");

        AudioPlayer bursts = bursts();
        bursts.play();
        assertTrue(waitFor(() -> t.val > 15), "the line-in hears the bursts");
        bursts.close();
    }

    @Test
    void job7AlphaCycle() throws Exception {
        // Everything runs in one frame, so no draw() changes dep, alph or the particles between
        // the steps.
        frame(() -> {
            t.cycle = false;
            t.dep = t.millis() - 500;
            t.timer();
            assertEquals(16.25f, t.alph, 0.1f, "the first period fades in");
            t.cycle = true;
            t.dep = t.millis() - 500;
            t.timer();
            assertEquals(38.75f, t.alph, 0.1f, "later periods fade out");

            Tango.Particle first = t.cloth.particles.get(0), last = t.cloth.particles.get(2);
            Tango.Particle free = t.cloth.particles.get(89), other = t.cloth2.particles.get(0);
            float x0 = first.x, x2 = last.x, o = other.x;
            t.second = false;
            // Setting dep back by a whole delai makes the period end on this call to timer().
            t.dep = t.millis() - t.delai;
            t.timer();
            assertTrue(first.x != x0 && last.x != x2, "both corners put at random places");
            assertEquals(o, other.x, "cloth2 kept while not shown");
            t.second = true;
            t.dep = t.millis() - t.delai;
            t.timer();
            assertNotEquals(o, other.x, "cloth2 re-anchored once shown");
            // timer() clears second once it has re-anchored cloth2.
            assertFalse(t.second);

            float[] fixed = { first.x, first.y, last.x, last.y, free.x, free.y };
            // Called directly, outside draw(), so exactly one physics step separates fixed from
            // the check.
            t.physics.update();
            assertArrayEquals(new float[] { fixed[0], fixed[1], fixed[2], fixed[3] },
                    new float[] { first.x, first.y, last.x, last.y }, "locked corners stay");
            assertTrue(free.x != fixed[4] || free.y != fixed[5], "free particles move");
            return null;
        });
    }

    @Test
    void job8Drag() throws Exception {
        Tango.Particle p = t.cloth.particles.get(89);
        frame(() -> {
            // At 20 px to the right the particle is not grabbed, and at 3 px it is, so the reach
            // lies between those distances.
            t.mouseX = (int) p.x + 20;
            t.mouseY = (int) p.y;
            t.mousePressed();
            assertFalse(p.dragged, "out of reach");
            t.mouseX = (int) p.x + 3;
            t.mousePressed();
            assertTrue(p.dragged);
            float[] grabbed = { p.x, p.y };
            t.physics.update();
            assertArrayEquals(grabbed, new float[] { p.x, p.y }, "the grabbed particle is held");
            // The offset is the particle minus the mouse at press time, so about -3 in x here.
            assertEquals(p.x - t.mouseX, p.offsite.x);
            assertEquals(p.y - t.mouseY, p.offsite.y);
            // The mouse moves 40 px; the next frame's draw() should carry the particle along.
            return t.mouseX += 40;
        });
        float[] held = frame(() -> new float[] { p.x - t.mouseX - p.offsite.x, p.y - t.mouseY - p.offsite.y });
        assertArrayEquals(new float[2], held, 0.001f, "follows the mouse, offset kept");
        assertFalse(frame(() -> {
            t.mouseReleased();
            return p.dragged;
        }));
    }

    @Test
    void job9Quit() throws Exception {
        assertTrue(openLines() > 0);
        // Called from the test thread; the lines may close later, hence the polling.
        t.stop();
        assertTrue(waitFor(() -> openLines() == 0));
    }
}
