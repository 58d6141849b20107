/*
 * A full-screen sketch plays an audio file and animates a spring-and-particle cloth whose
 * particles are drawn as words, driven by the music's beats and the microphone level. setup builds
 * the physics world, two particle grids, the line-in, the player and the beat detector, then
 * pauses playback until the first mouse release clears the title screen. The BeatListener feeds
 * every played buffer to the detector, and draw reads its hat, kick and snare flags. Each frame,
 * draw also sets the frame rate from the input level, steps the physics and draws the words. timer
 * cycles the shared alpha alph and re-pins cloth corners, while mouse press, drag and release lock
 * a particle and move it.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioListener;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.BeatDetect;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;

import toxi.geom.Vec2D;
import toxi.physics2d.VerletParticle2D;
import toxi.physics2d.VerletPhysics2D;
import toxi.physics2d.VerletSpring2D;
import toxi.physics2d.behaviors.GravityBehavior;

public class Tango extends PApplet {

    Minim minim;
    AudioInput in;
    AudioPlayer player;
    BeatDetect beat;
    BeatListener bl;

    VerletPhysics2D physics;

    /**
     * cloth has 30 rows of 3 columns; cloth2 gets random sizes chosen in setup.
     */
    Fabric cloth, cloth2;
    /**
     * Shared by every Particle: constrain points it at the grabbed particle and release unlocks
     * it, so the last grab wins.
     */
    VerletParticle2D head;
    VerletParticle2D tail;

    /**
     * dep is the millis() start of the current timer period, delai its length in ms; alph is
     * reused as fill alpha and as a frame-rate offset.
     */
    float dep, delai = 2000.0f, alph = 29 ;

    PFont police;
    boolean cycle = false ;

    /**
     * Top-left offset of the box in which fixCornor places the pinned corners.
     */
    float difl, difh ;
    String [] txt = { "je", "tu","il","nous", "X", "mille","alias","parmi","tous","toutes","eux", "vous","ils","elle","elles","3","on","1" } ;

    // variables pour camera
    boolean hat = false ;
    /**
     * hat and kick are kept exclusive by draw; hat also moves the camera and allows cloth2 to be
     * drawn.
     */
    boolean kick = false ;
    boolean snare = false ;
    /**
     * Records that cloth2 was drawn during this period, so timer re-pins its corners too.
     */
    boolean second = false ;
    /**
     * Right-channel level mapped to 15..60; it drives the frame rate and the word size.
     */
    float val = 15.0f ;

    /* rotation */
    float angle = 0;
    float inc = 10.0f ;

    float z = 0 ;

    /**
     * True while the title screen shows; the first mouse release clears it and starts playback.
     */
    boolean premiere = true ;

    public static void main(final String[] passedArgs) {
        String[] appletArgs = new String[]{
                "--present", "--window-color=#666666", "--stop-color=#cccccc", "Tango"
        };
        if (passedArgs != null) {
            PApplet.main(concat(appletArgs, passedArgs));
        } else {
            PApplet.main(appletArgs);
        }
    }

    public void settings() {
        // P3D is needed for camera() and rotateY in draw.
        size(displayWidth, displayHeight, P3D);
    }

    public void setup() {
        background(200);
        police = loadFont("Futura-Medium-48.vlw");

        physics = new VerletPhysics2D();
        physics.addBehavior(new GravityBehavior(new Vec2D(0, 0.01f)));

        cloth = new Fabric(500, 100, 30,3);
        // The int cast of random(5, 15) gives 5 to 14 rows and columns.
        int valR = (int)random(5, 15.0f) ;
        int valC = (int)random(5, 15.0f) ;
        cloth2 = new Fabric(100, 500, valR,valC);
        dep = millis();

        minim = new Minim(this);
        in = minim.getLineIn(Minim.MONO, 1024);
        player = minim.loadFile("tango#.aiff",2048);

        //crea oggetto BeatDetect
        beat = new BeatDetect(player.bufferSize(), player.sampleRate());
        // The value is the minimum number of milliseconds between two reported beats.
        beat.setSensitivity(300);

        // The constructor registers the listener on the player, so each buffer played is analysed.
        bl = new BeatListener(beat, player);
        player.setGain(13.f);

        player.play();
        // au depart on pause pour le lancer avec un clic souris
        player.pause();
    }

    public void draw() {

        if (premiere) {
            background(255) ;
            fill(165,220,255,alph*2);
            rect(0,0,displayWidth,displayHeight);
            // A new random alpha each frame makes the title flicker.
            float scintille = random(0, 70);
            fill(255, 0, 0,(alph*4) + scintille);
            textSize(48);

            String leT = "Tango\n'vuelvo al sur', gotan project";
            float tt = textWidth(leT);
            text(leT, (width/2)-tt/2, height/2);

            textSize(14);
            text("a. moreau - 2016", width - 280, height - 100 ) ;
        }


        if (!premiere) {
            lights();
            angle += radians(inc) ;

            // The mapping is not clamped: at 44 fps, distZ = -40 + (16/32) * 70 = -5.
            float distZ = map(frameRate,28.0f,60.0f,-40.0f,30.0f) ;
            if (hat) {
                // On a hat, the camera moves closer as fps rises: at 60 fps camz is 740. A snare
                // is checked after it and wins, giving 830 at 60 fps.
                float camz = 770.0f - distZ;
                camera(width/2.0f, height/2.0f, camz, width/2.0f, height/2.0f, 0, 0, 1, 0) ;
            }

            if (beat.isSnare()) {
                float camz = 770.0f + (distZ * 2) ;
                camera(width/2.0f, height/2.0f, camz, width/2.0f, height/2.0f, 0, 0, 1, 0) ;
            }

            // Restarts the track whenever it stops, for example at the end of the file.
            if (!player.isPlaying()) { player.loop() ; }

            if (player.isPlaying()) {

                lights();
                // Adds inc again, this time unconverted, on top of the radians step above.
                angle += inc;

                // gestion glitter
                if (beat.isHat()) {
                    hat = true ;
                    kick = false ;
                }

                if (beat.isKick()) {
                    kick = true ;
                    hat = false ;
                }

                /* SOUND INPUT LISTENERS */
                // left & right channels of mic
                float lineing = in.right.level() * 10000.0f ;
                // The level is scaled by 10000 and mapped without clamping: level 0.1 gives 1000,
                // so val is about 16.15. Both channels at that level give a rate of 32.3 + alph.
                val = map(lineing,500.0f, 20000.0f,15.0f,60.0f) ;

                float lineind = in.left.level() * 10000.0f ;
                float valbis = map(lineind,500.0f, 20000.0f,15.0f,60.0f) ;
                // PASSAGE À DES MODULATIONS EN FONCTION DU AUDIO INPUT
                // sous 25 on suit l'entrée droite, sinon on additionne les deux canaux et alph
                if (( val + valbis ) < 25.0f) {
                    frameRate(val);
                } else {
                    frameRate(val + valbis + alph) ;
                }

                // Every 10th frame, a translucent wash fades the earlier words instead of clearing
                // them.
                if (frameCount%10 == 0) {
                    fill(165,220,255,alph*2);
                    noStroke();
                    rect(0,0,displayWidth,displayHeight);
                    rotateY(angle);
                }


                // cycle alpha
                timer();

                physics.update();
                cloth.display();
                // Values 1..4 of 1..99 pass, so on hat frames cloth2 shows about 4% of the time.
                int ajoute = (int)random(1,100);
                if ( cloth2 != null && ajoute < 5 && hat) {
                    cloth2.display();
                    second = true ;
                }
                // This runs after physics.update so a grabbed particle ends the frame at the
                // cursor.
                cloth.updateDragged(mouseX, mouseY);
                inc += 1.0f;
            }

        }

    }

    public void stop() {
        //close the player
        in.close();
        player.close();
        // stop Minim
        minim.stop();
        super.stop();
    }

    /*
     * fait varier alph entre 5 et 50 selon le temps écoulé depuis dep
     */
    public void timer(){
        // Until the first period ends, alph rises from 5 to 50. After that, cycle stays true and
        // each period falls from 50 to 5: 1000 ms in, it is 27.5.
        float value = millis() ;

        if (!cycle) {
            alph = map(value, dep, dep + delai, 5.0f, 50.0f) ;
        } else {
            alph = map(value, dep + delai, dep, 5.0f, 50.0f) ;
        }

        // At each period end, the corners move to new random spots and a new period starts.
        if( millis() >= dep + delai){
            cloth.fixCornor();
            if ( second ) {
                cloth2.fixCornor();
                second = false ;
            }

            cycle = true ;
            dep = millis() ;
        }

    }

    public void mousePressed() {
        // Grabs any particle within its radius r of 10 px.
        cloth.constrain(mouseX, mouseY);
    }

    public void mouseReleased() {
        if (!premiere) {
            cloth.release();
        } else {
            premiere = false ;
            player.play() ;
        }
    }

   class BeatListener implements AudioListener {

        private BeatDetect beat;
        private AudioPlayer source;

        BeatListener(BeatDetect beat, AudioPlayer source) {
            this.source = source;
            this.source.addListener(this);
            this.beat = beat;
        }

        /**
         * Both overloads analyse the player's mixed buffer rather than the passed arrays.
         */
        public void samples(float[] samps) {
            beat.detect(source.mix);
        }

        public void samples(float[] sampsL, float[] sampsR) {
            beat.detect(source.mix);
        }
    }

    class Particle extends VerletParticle2D {

        boolean dragged = false;
        float r = 10;
        /**
         * Keeps the grab offset so the particle does not jump onto the cursor.
         */
        Vec2D offsite = new Vec2D(0, 0);

        Particle(Vec2D pos) {
            super(pos);
        }

        public void constrain(int px, int py) {
            float d = dist(x, y, px, py);
            if (d < r) {
                offsite.x = x - px;
                offsite.y = y - py;
                // Locking stops the physics from moving the particle while it is held. If several
                // particles lie within r, all are marked dragged.
                head = this ;
                head.lock() ;
                dragged = true;

            }
        }

        public void updateDragged(int px, int py) {
            if(dragged) {
                set(px + offsite.x, py + offsite.y);

            }
        }

        public void release() {
            head.unlock() ;
            dragged = false;

        }
        /**
         * The colour follows the beat flags: dark with transp-scaled alpha on a hat, red on a
         * kick, pale pink otherwise.
         */
        public void display(String t, int ts, float transp){
            // gestion glitter
            if (hat) fill(10,(alph*transp)) ;
            else if (kick) fill(255,0,0,alph) ; // electro effect
            else fill(255,230,230,alph) ;

            noStroke();
            textFont(police);
            textSize(ts);
            text(t,x, y);
            noFill();
        }


    }

    /**
     * A grid of particles stored row by row, with cell (i, j) at index i + coloms * j, joined by
     * springs of rest length 26.
     */
    class Fabric {

        ArrayList<Particle> particles;
        int rows, coloms;
        float x, y;
        Fabric(float startX, float startY, int rowCount, int colomCount) {
            particles = new ArrayList<Particle>();

            rows = rowCount;
            coloms = colomCount;
            x = startX;
            y = startY;
            Particle newP;
            float len = 26 ;
            float strength = 0.4f;

            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < coloms; i++) {
                    // Rows are centred on startX: with 3 columns the x positions are 461, 487 and
                    // 513.
                    newP = new Particle(new Vec2D(x + i * len - coloms * len / 2.0f, y + j * len));
                    particles.add(newP);
                    physics.addParticle(newP) ;

                    if (i > 0) {
                        // Springs join each particle to its left and upper neighbours; strength
                        // grows by a tiny step per spring.
                        Particle preX = particles.get(i -1 + coloms * j);
                        strength += 0.0000001f ;
                        VerletSpring2D s1 = new VerletSpring2D(newP, preX, len, strength);
                        physics.addSpring(s1);
                    }
                    if (j > 0) {
                        Particle preY = particles.get(i + coloms * (j - 1));
                        strength += 0.0000001f ;
                        VerletSpring2D s2 = new VerletSpring2D(newP, preY, len, strength);
                        physics.addSpring(s2);
                    }
                }
            }
            // par défaut on fixe deux points qui donne le sentiment d'un flottement du tissus
            fixCornor();

            }

        public void constrain(int px, int py) {
            for (Particle p : particles) {
                p.constrain(px, py);
            }
        }

        public void updateDragged(int px, int py) {
            for (Particle p : particles) {
                if (p.dragged) p.updateDragged(px, py);
            }

        }

        public void release() {
            for (Particle p : particles) {
                if (p.dragged)  p.release();
            }

        }

        public void display() {
            // One word, size and transparency are chosen per call and shared by the whole grid.
            // With val 15, ts is 4..7 plus 7.
            int zard = (int)random(0,txt.length) ;
            String t = txt[zard] ;
            int tsbase = (int)random(4,8) ;
            int ts = tsbase + (int)(val/2.0f) ;
            float transp = (random(0.8f,1.8f)) ;

            // Starting at 1 leaves the first row and first column undrawn.
            for (int j = 1; j < rows; j++) {
                for (int i = 1; i < coloms; i++) {
                    Particle newP = particles.get(i + coloms * j);
                    newP.display(t,ts,transp);
                    if( i != 0){
                        stroke(205,(alph/3.0f));
                    }

                    if ( j != 0) {
                        stroke(205,(alph/3.0f));
                    }
                }

            }
        }

        /**
         * Particles 0 and coloms - 1, the ends of the first row, are placed at random inside a
         * 1024 by 576 box at (difl, difh) and locked.
         */
        public void fixCornor() {
            // par défaut on fixe deux points qui donne le sentiment d'un flottement du tissus
            Particle first = particles.get(0);
            first.x = random(difl, difl + 1024) ;
            first.y = random(difh, difh + 576) ;
            first.lock();
            Particle last = particles.get(coloms - 1);
            last.x = random(difl, difl + 1024) ;
            last.y = random(difh, difh + 576) ;
            last.lock();

        }

    }
}
