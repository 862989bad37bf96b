/*
 * Runs a scrolling running game on a MIDP GameCanvas, where an int state chooses what paint draws:
 * 9 logo, 8 splash, 10 menu, 2 play, 1 continue, 3 sound, 4 high scores, 5 help, 6 about, 7 exit.
 * Key and pointer handlers change state, menuIndex and the movement flags. run() on its own thread
 * steps the intro screens, moves and clamps the player, recycles objects and plays the level end.
 * Meanwhile paint in state 2 calls drawGame and then checkCollisions. A java.util.Timer with a
 * GameTickTask runs every 1500 ms during play, and clearState must always be followed by
 * resetLevel to rebuild a level.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Main game canvas for Bull Run. Handles the menu loop, gameplay loop,
 * sprite animation, input (touch + d-pad), sound and persistence.
 *
 * Extends GameCanvas so we get double buffering and key-state polling.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private EMidlet midlet;                  // parent MIDlet (exit handling)
    private Thread gameThread = null;        // render/update thread
    /**
     * Replaced by a new Timer on every start and resume, because a java.util.Timer cannot schedule
     * anything once cancelled. Pausing, going back to the menu, hiding the app, game over and the
     * final win all cancel it.
     */
    private Timer timer;                     // runs the GameTickTask
    /**
     * A fresh task is built along with each new Timer, since a TimerTask that has been scheduled
     * once cannot be scheduled again.
     */
    private GameTickTask tickTask;
    /**
     * Values are 1 continue, 2 play, 3 sound, 4 high scores, 5 help, 6 about, 7 exit, 8 splash, 9
     * logo and 10 menu. Selecting a menu entry copies menuIndex into it, so entries 1 to 7 map
     * straight onto states. It is volatile because run(), paint() and the input handlers read and
     * write it from different threads.
     */
    private volatile int state;              // current UI state

    // ---- UI assets ----
    private Image upArrow = null;
    private Image downArrow = null;
    private Image rightArrow = null;
    private Image leftArrow = null;
    /**
     * Drawn at the bottom right of the menu; its bounds are also the touch area that selects the
     * highlighted entry.
     */
    private Image fireButton = null;
    /**
     * Drawn at the bottom right during play and on the sound, high score, help and about panels. A
     * tap inside its bounds returns to the menu (state 10).
     */
    private Image menuBackButton = null;
    /**
     * Shown instead of pauseButton by drawBackground while paused. Both buttons share one
     * bottom-left hit box, which is sized from pauseButton.
     */
    private Image playButton = null;
    private Image pauseButton = null;

    // ---- Gameplay sprites ----
    private Image roadImage = null;
    private Sprite roadSprite = null;        // 2 road tiles drawn, then scrolled down
    /**
     * Starts one tile height above roadSprite. Both tiles move down speed + 1 pixels per drawGame,
     * and run() lifts a tile to minus one tile height once it passes the bottom, so the pair keeps
     * covering the screen as they cycle.
     */
    private Sprite roadSprite2 = null;

    /**
     * After loadSprites this holds the sheet loaded on the last bull iteration, which the hurdles
     * reuse as their four-frame image.
     */
    private Image bullImage = null;
    private Sprite bullSprite = null;
    /**
     * The bull sprites stand at laneXs near the bottom of the screen. They are animated every
     * frame but move only during the finish sequence in run(), and no collision test uses them.
     */
    private Vector bulls = null;             // 4 lanes

    private Sprite hurdleSprite = null;
    /**
     * Moving obstacles built from the bull sheet. They rise by speed pixels per drawGame once
     * ticks exceeds 2, and touching one crashes the runner unless the cloak is on.
     */
    private Vector hurdles = null;
    /**
     * Spawn X and Y of each hurdle, indexed like hurdles. There are 15 slots, and no level creates
     * more than four hurdles.
     */
    private int[] hurdleXs;
    private int[] hurdleYs;

    /**
     * Four frames side by side; both the player and the obstacle men are cut from this sheet.
     */
    private Image runnerImage = null;
    private Sprite runner;                   // player
    /**
     * A separate load of the same running sheet. Obstacle men are switched back to it when they
     * respawn after a fall.
     */
    private Image runningManImage = null;
    private Sprite runningManSprite;
    /**
     * An obstacle man counts as fallen while his frame sequence has 3 frames (the falling sheet)
     * and as walking while it has 4. The code switches between the two with Sprite.setImage
     * instead of keeping a separate flag.
     */
    private Vector runningMen = null;        // obstacles
    /**
     * One counter shared by every animateBull call in a frame; see animateBull for how the sharing
     * works.
     */
    private int frameTick = 0;

    private Vector items = null;

    /**
     * Three-frame sheet the player is switched to on a crash. When the player reaches its last
     * frame (index 2), onCrash runs.
     */
    private Image fallingImage = null;
    /**
     * The same three-frame sheet, given to obstacle men knocked over by the player or by a hurdle.
     */
    private Image fallenImage = null;

    // ---- Prompts / overlays ----
    private boolean paused = false;
    /**
     * Set by hideNotify. While it is true, paint and run() draw the quit prompt instead of the
     * game and the animation counters stop. Either '*' or the No button clears it and resumes
     * play.
     */
    private boolean exitPrompt = false;
    /**
     * yesImage and noImage only size the touch hit boxes. The prompt itself draws exitYesImage and
     * exitNoImage, which load the same files, so the boxes match the drawn buttons.
     */
    private Image yesImage = null;
    private Image noImage = null;
    private Image finalImage = null;
    private Sprite finalSprite = null;       // finish line
    private Image gameOverImage = null;

    // ---- Counters / tuning ----
    private int level = 1;
    /**
     * Decremented in onCrash. Reaching zero sends the player to the menu with level, score and
     * lives reset.
     */
    private int lives = 3;
    /**
     * These defaults apply only until resetLevel sets per-level counts. The constructor calls
     * resetLevel at level 1, which sets 2 hurdles and 2 men.
     */
    private int hurdleCount = 3;
    private int runningManCount = 3;
    private int finishOffset = 50;           // how far player scrolls off to finish
    /**
     * On a 360-pixel-wide screen the up and down zones span x 115 to 244, that is width/2 minus 65
     * up to width/2 plus 65.
     */
    private int touchMargin = 65;            // tap tolerance in pixels
    /**
     * Shared by all spawn helpers. drawGame reseeds it from the clock when a fallen man respawns.
     */
    private Random random;

    // Menu labels; only their count is used to lay out the menu
    private String[] menuItems = {
        "CONTINUE", "START", "SOUND", "HIGHSCORE", "HELP", "ABOUT", "EXIT"
    };
    /**
     * Bold, medium-sized monospace font for the HUD numbers; it is set on every drawGame.
     */
    private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
        Font.SIZE_MEDIUM);
    private int screenWidth;
    private int screenHeight;
    private int menuSpacing = 80;            // vertical gap between menu entries
    /**
     * Ranges from 1 to 7 when a game can be continued and from 2 to 7 otherwise, as the key and
     * touch handlers wrap it.
     */
    private int menuIndex = 1;               // selected menu entry (the state it opens)
    /**
     * Computed in the constructor as screenHeight/8 - 100. For a 640-pixel-high screen that is
     * -20, which puts menu entry i at y = 25 + 80 * i.
     */
    private int menuTop;
    /**
     * Shared by all animateSprite calls (the obstacle men and the player), and reset to 0 by
     * resetLevel.
     */
    private int frameCounter;
    /**
     * True while play is halted: paused, sent to the menu, hidden, crashed or between levels.
     * While it is set, run() skips all game updates, sprite frames stop advancing, and the menu
     * shows CONTINUE.
     */
    private boolean suspended;
    /**
     * Ends run()'s loop. Only exitGame sets it to false; resetLevel sets it back to true.
     */
    private boolean running = true;
    /**
     * Set when the player touches a walking obstacle man or a hurdle. With the cloak off, it
     * switches the player to the falling sheet. It is cleared when the gem is picked up or when
     * the cloak ends.
     */
    private boolean crashed = false;

    // ---- Lanes ----
    private int leftInset = 15;
    private int rightInset = 10;
    /**
     * For a 360-pixel-wide screen this is 90 - 22 - 15 = 53, the leftmost X that run() allows the
     * player.
     */
    private int leftBound = this.getWidth() / 4 - 22 - leftInset;
    /**
     * For the same width this is 270 + 10 - 10 = 270, the rightmost X that run() allows the
     * player.
     */
    private int rightBound =
        3 * this.getWidth() / 4 + 10 - rightInset;
    // X positions for bull lanes (spread across the screen) and corresponding
    // starting Y (below the screen, so they scroll in)
    private int[] laneXs = {
        this.leftBound,
        this.getWidth() / 2,
        this.getWidth() / 4 + 20,
        this.rightBound 
    };
    /**
     * loadSprites replaces these starting Ys with height minus bull height plus 0 to 39. That
     * places the bulls at the bottom edge rather than below it.
     */
    private int[] laneYs = {
        this.getHeight() + 50,
        this.getHeight() + 35,
        this.getHeight() + 40,
        this.getHeight() + 50 
    };
    /**
     * Package-visible and read as elapsed time. This class only resets it (in resetLevel) and
     * reads it: run() uses it for timeLeft, and drawGame holds the hurdles still until it passes
     * 2.
     */
    int ticks = 0;
    /**
     * Raised by 5, 10 or 15 per coin. It is saved together with level and lives, and after level 5
     * it is written to the high-score store.
     */
    private int score = 0;
    /**
     * Guards every player start and stop and the volume steps. It is set to false when a player
     * fails to start.
     */
    private boolean soundOn;
    // D-pad movement flags (driven by touch)
    private boolean moveLeft;
    private boolean moveRight;
    private boolean moveUp;
    private boolean moveDown;

    // Positions and vertical step of the obstacle runners
    private int[] runnerXs;
    private int[] runnerYs;
    /**
     * Per-man vertical step: +1 while walking down and -1 while walking back up. drawGame flips
     * the sign at the lower bound and when the man respawns.
     */
    private int[] runnerSpeeds = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Pixels the player moves per run() pass. The road scrolls at speed + 1 and the hurdles rise
     * at speed.
     */
    private int speed = 3;
    /**
     * On the sound panel, volumeOffImage is drawn whole and volumeOnImage is drawn over it under a
     * clip whose width follows volumeLevel.
     */
    private Image volumeOnImage = null;
    private Image volumeOffImage = null;
    private Image lifeIcon = null;
    private Image levelIcon = null;
    private Image timeIcon = null;
    private Image scoreIcon = null;
    // ---- Audio (two independent players/volume controls) ----
    private Player bgPlayer;
    /**
     * Played once when the player's fall completes. bgPlayer loops and is stopped on crash, pause,
     * menu, quit prompt and level end.
     */
    private Player fallPlayer;
    /**
     * Multiplied by 20 for VolumeControl.setLevel, which uses a 0 to 100 scale, so level 3 gives
     * 60.
     */
    private int volumeLevel = 5;             // 0..5
    private VolumeControl bgVolume;
    private VolumeControl fallVolume;

    // ---- Persistence ----
    private Vector savedValues;
    /**
     * Filled from the high-score store on each paint of state 4 and emptied again after drawing.
     */
    private Vector highScores;
    /**
     * Opened, used and closed around each access. The game record and the high scores use
     * different store names.
     */
    private SaveStore store;
    private long timeLeft = 0L;              // timeLimit - ticks
    /**
     * Set to 40 by every resetLevel call.
     */
    private int timeLimit;

    // ---- Gem collectible (cloak) ----
    private Image gemImage = null;
    private Sprite gemSprite = null;
    /**
     * The gem falls one pixel per drawGame. run() sends it back above the screen once gemY passes
     * twice the screen height.
     */
    private int gemX;
    private int gemY;
    private boolean gemActive = false;       // runner has the cloak
    /**
     * timeLeft at the moment of pickup; run() compares the current timeLeft with it to end the
     * cloak.
     */
    private long gemTakenAt;

    // Coins (bonus score)
    private Image coinImage1 = null;
    private Sprite coinSprite1 = null;
    private int coinX1;
    private int coinY1;
    private Image coinImage2 = null;
    private Sprite coinSprite2 = null;
    private int coinX2;
    private int coinY2;
    private Image coinImage3 = null;
    private Sprite coinSprite3 = null;
    private int coinX3;
    private int coinY3;

    // Cloak overlay drawn over the runner while gemActive
    private Image coverImage = null;
    private Sprite coverSprite = null;

    // Exit / pause prompts
    private Image exitImage = null;
    private Image exitNoImage = null;
    private Image exitYesImage = null;
    private Image pausedImage = null;

    /**
     * Builds the canvas, loads the images, the saved game state and the
     * sounds, and prepares the first level via resetLevel().
     */
    public GameScreen(EMidlet midlet) {
        super(false);                        // key events are not suppressed
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.savedValues = new Vector();
        this.highScores = new Vector();
        this.store = new SaveStore();
        this.bulls = new Vector();
        this.runningMen = new Vector();
        this.hurdles = new Vector();
        this.items = new Vector();
        // Cached once here and used to centre the menu and place the level HUD. Most other layout
        // reads getWidth() and getHeight() on each use.
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.menuTop = this.screenHeight / 8 - 100;
        this.random = new Random();
        this.state = 9;                      // start on the logo screen
        this.soundOn = true;
        // Fixed 15-slot arrays for the obstacle men and the hurdles, indexed like their vectors.
        this.runnerXs = new int[15];
        this.runnerYs = new int[15];
        this.hurdleXs = new int[15];
        this.hurdleYs = new int[15];
        this.moveLeft = false;
        this.moveRight = false;
        this.moveUp = false;
        this.moveDown = false;

        // An image that fails to load leaves its field null and skips the rest of this block. The
        // exception is printed and construction carries on.
        try {
            Image.createImage("/logo2.png");
            this.volumeOnImage = Image.createImage("/vol1.png");
            this.volumeOffImage = Image.createImage("/vol0.png");
            Image.createImage("/exit.png");
            this.yesImage = Image.createImage("/yes.png");
            this.noImage = Image.createImage("/no.png");
            Image.createImage("/tryagain.png");
            this.gameOverImage = Image.createImage("/gameover.png");
            this.timeIcon = Image.createImage("/time.png");
            this.lifeIcon = Image.createImage("/life.png");
            this.levelIcon = Image.createImage("/level.png");
            this.scoreIcon = Image.createImage("/score.png");
            this.upArrow = Image.createImage("/up.png");
            this.downArrow = Image.createImage("/down.png");
            this.rightArrow = Image.createImage("/right.png");
            this.leftArrow = Image.createImage("/left.png");
            this.fireButton = Image.createImage("/fire.png");
            this.menuBackButton = Image.createImage("/menuBack.png");
            this.playButton = Image.createImage("/play.png");
            this.pauseButton = Image.createImage("/pause.png");
            this.coinImage1 = Image.createImage("/coin1.png");
            this.coinSprite1 = new Sprite(this.coinImage1);
            // Each coin starts at a random lane X and a random Y up to one screen height above the
            // top, so the three enter at different times.
            this.coinX1 = this.randomX();
            this.coinY1 = -Math.abs(this.random.nextInt() %
            this.getHeight());
            this.coinImage2 = Image.createImage("/coin2.png");
            this.coinSprite2 = new Sprite(this.coinImage2);
            this.coinX2 = this.randomX();
            this.coinY2 = -Math.abs(this.random.nextInt() %
            this.getHeight());
            this.coinImage3 = Image.createImage("/coin3.png");
            this.coinSprite3 = new Sprite(this.coinImage3);
            this.coinX3 = this.randomX();
            this.coinY3 = -Math.abs(this.random.nextInt() %
            this.getHeight());
            this.exitImage = Image.createImage("/exit.png");
            this.exitNoImage = Image.createImage("/no.png");
            this.exitYesImage = Image.createImage("/yes.png");
            this.pausedImage = Image.createImage("/gamepaused.png");
            Image.createImage("/levelcomp.png");
            Image.createImage("/youwon.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs before the save is loaded, because resetLevel replaces savedValues with an empty
        // vector. It also finds bgPlayer still null, so its music start is skipped.
        this.resetLevel();

        // Reads the record written by hideNotify or exitGame. A non-empty result makes the menu
        // offer CONTINUE.
        this.store.open("PamolonaBullRun");
        this.savedValues = this.store.load();
        this.store.close();

        // Audio is set up last. If any step fails, the players or volume controls after it stay
        // null and the error is printed.
        try {
            InputStream bgStream =
                this.getClass()
                .getResourceAsStream("/sound/bgsound.mid");
            InputStream fallStream =
                this.getClass()
                .getResourceAsStream("/sound/fallsound.mid");
            this.bgPlayer = Manager.createPlayer(bgStream, "audio/midi");
            this.bgPlayer.realize();
            // A loop count of -1 makes the background music repeat until it is stopped.
            this.bgPlayer.setLoopCount(-1);
            this.fallPlayer =
                Manager.createPlayer(fallStream, "audio/midi");
            this.fallPlayer.realize();
            this.fallVolume =
                (VolumeControl)this.fallPlayer
                .getControl("VolumeControl");
            // Both players start at volumeLevel 5, which is level 100.
            this.fallVolume.setLevel(this.volumeLevel * 20);
            this.bgVolume =
                (VolumeControl)this.bgPlayer
                .getControl("VolumeControl");
            this.bgVolume.setLevel(this.volumeLevel * 20);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets per-level state (time limit 40), sets the obstacle counts for the
     * current level and rebuilds the sprites.
     */
    private void resetLevel() {
        try {
            // Every level gets the same 40-unit clock, and ticks is reset below so timeLeft counts
            // down from 40.
            this.timeLimit = 40;
            // Dropping savedValues here means the menu hides CONTINUE after any new level or life,
            // unless the game is later suspended.
            this.savedValues = new Vector();
            this.highScores = new Vector();
            this.bulls = new Vector();
            this.runningMen = new Vector();
            this.hurdles = new Vector();
            // Clearing suspended and paused lets run() resume its updates as soon as the new
            // sprites exist.
            this.running = true;
            this.paused = false;
            this.gemActive = false;
            this.suspended = false;
            this.crashed = false;
            this.moveLeft = false;
            this.moveRight = false;
            this.moveUp = false;
            this.moveDown = false;
            this.frameCounter = 0;
            this.frameTick = 0;
            this.timeLeft = 0L;
            this.ticks = 0;
            // The lanes are rebuilt here because loadSprites overwrites laneYs for the bulls.
            this.laneXs = new int[] {this.leftBound, this.getWidth() / 2,
                this.getWidth() / 4 + 20, this.rightBound};
            this.laneYs = new int[] {this.getHeight() + 50,
                this.getHeight() + 35,
                this.getHeight() + 40,
                this.getHeight() + 50};
            // All obstacle men start by walking down again.
            this.runnerSpeeds = new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            // The gem restarts 150 pixels above the top edge. It is only positioned and drawn from
            // level 3 onward.
            this.gemX = this.randomX();
            this.gemY = -150;
            // Hurdles and men per level are 2/2, 2/3, 3/3, 3/4 and 4/4 for levels 1 to 5; any
            // other level keeps the previous counts.
            if (this.level == 1) {
                this.hurdleCount = 2;
                this.runningManCount = 2;
            }

            if (this.level == 2) {
                this.hurdleCount = 2;
                this.runningManCount = 3;
            }

            if (this.level == 3) {
                this.hurdleCount = 3;
                this.runningManCount = 3;
            }

            if (this.level == 4) {
                this.hurdleCount = 3;
                this.runningManCount = 4;
            }

            if (this.level == 5) {
                this.hurdleCount = 4;
                this.runningManCount = 4;
            }

            // suspended was cleared a few lines above, so the menu selection returns to START (2)
            // on each reset.
            if (!this.suspended || this.savedValues.size() <= 0) {
                this.menuIndex = 2;
            }

            // loadSprites appends to bulls, hurdles and runningMen, so it needs the fresh, empty
            // vectors created above.
            this.loadSprites();
            try {
                // Restarts the music for the new level or life.
                if (this.soundOn && this.bgPlayer != null) {
                    this.bgPlayer.start();
                }
            } catch (MediaException e) {
                this.soundOn = false;
                e.printStackTrace();
                return;
            }
        } catch (Exception e) {}
    }

    /**
     * Creates / positions every sprite: road tiles, finish line, runner,
     * falling man, bulls, hurdles, obstacle men, gem and cloak.
     */
    private void loadSprites() {
        try {
            // The road image is loaded again each time because clearState drops it.
            this.roadImage = Image.createImage("/road2.png");
            this.roadSprite = new Sprite(this.roadImage);
            // Two copies of one tile, stacked so that the second sits exactly one image height
            // above the first.
            this.roadSprite.setPosition(0, 0);
            this.roadSprite2 = new Sprite(this.roadImage);
            this.roadSprite2
                .setPosition(0, -this.roadImage.getHeight());
            this.finalImage = Image.createImage("/finalimg.png");
            this.finalSprite = new Sprite(this.finalImage);
            // The finish line waits just above the top edge. run() slides it down during the
            // finish sequence.
            this.finalSprite.setPosition(0,
                -this.finalSprite.getHeight() - 4);
            this.runnerImage = Image.createImage("/runningman.png");
            // 4 frames in one row
            this.runner =
                new Sprite(
                    this.runnerImage,
                    this.runnerImage.getWidth() / 4,
                    this.runnerImage.getHeight());
            // The player starts in the middle of the screen.
            this.runner.setPosition(this.getWidth()
                / 2, this.getHeight() / 2);
            this.runningManImage =
                Image.createImage("/runningman.png");
            this.fallingImage = Image.createImage("/fallingman.png");
            new Sprite(this.fallingImage,
                this.fallingImage.getWidth() / 3,
                this.fallingImage.getHeight());
            this.fallenImage = Image.createImage("/fallingman.png");
            Image.createImage("/bull-ani.png");

            // Each bull gets its own sheet and a four-frame sprite. Its Y is height minus bull
            // height plus 0 to 39, so each bull shows above the bottom edge with up to 39 pixels
            // cut off.
            for (int i = 0; i < 4; ++i) {
                this.bullImage = Image.createImage("/bull-ani.png");
                this.bullSprite =
                    new Sprite(
                        this.bullImage,
                        this.bullImage.getWidth() / 4,
                        this.bullImage.getHeight());
                this.laneYs[i] =
                    this.getHeight()
                        - this.bullSprite.getHeight()
                        + Math.abs(this.random.nextInt() % 40);
                this.bulls.addElement(this.bullSprite);
            }

            // Bull i takes laneXs[i], so the bull count and the lane count must both be four.
            for (int i = 0; i < this.bulls.size(); ++i) {
                ((Sprite)this.bulls.elementAt(i))
                    .setPosition(this.laneXs[i],
                        this.laneYs[i]);
            }

            // Hurdles reuse the last bull image, so they look and animate like bulls.
            for (int i = 0; i < this.hurdleCount; ++i) {
                this.hurdleSprite =
                    new Sprite(this.bullImage,
                        this.bullImage.getWidth() / 4,
                        this.bullImage.getHeight());
                this.hurdles.addElement(this.hurdleSprite);
            }

            // Hurdle 0 starts below the screen, between height and height plus half a height. Each
            // later hurdle starts at the previous one's Y plus its height, so the hurdles form a
            // chain, each directly under the one before at its own random X.
            for (int i = 0; i < this.hurdles.size(); ++i) {
                this.hurdleXs[i] = this.randomX();
                if (i != 0) {
                    this.hurdleYs[i] =
                        ((Sprite)this.hurdles
                        .elementAt(i - 1)).getY()
                        + ((Sprite)this.hurdles
                        .elementAt(i - 1)).getHeight();
                }
                else {
                    this.hurdleYs[i] = this.randomStartY();
                }

                ((Sprite)this.hurdles.elementAt(i))
                    .setPosition(this.hurdleXs[i],
                        this.hurdleYs[i]);
            }

            // The men share one sheet, but each sprite keeps its own current frame.
            for (int i = 0; i < this.runningManCount; ++i) {
                this.runningManSprite =
                    new Sprite(
                        this.runningManImage,
                        this.runningManImage.getWidth() / 4,
                        this.runningManImage.getHeight());
                this.runningMen.addElement(this.runningManSprite);
            }

            // Each man spawns at a random lane X, up to half a screen above the top. That spawn Y
            // is kept in runnerYs for the turn-around test in drawGame.
            for (int i = 0; i < this.runningMen.size(); ++i) {
                this.runnerXs[i] = this.randomX();
                this.runnerYs[i] = this.randomNegY();
                ((Sprite)this.runningMen.elementAt(i))
                    .setPosition(this.runnerXs[i],
                        this.runnerYs[i]);
            }

            // The gem and the cloak are single-frame sprites; the cloak is drawn on top of the
            // player.
            this.gemImage = Image.createImage("/gem.png");
            this.gemSprite = new Sprite(this.gemImage);
            this.coverImage = Image.createImage("/cover.png");
            this.coverSprite = new Sprite(this.coverImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------- Randomisation helpers ----------

    /** Random X inside the playable road, clamped to lane insets. */
    private int randomX() {
        // Taking the remainder before Math.abs keeps the value between -(width-1) and width-1, so
        // the result is never negative. On a 360-pixel screen a raw 40 is below 90 and becomes 75,
        // a raw 300 is above 270 and becomes 260, and a raw 200 stays as it is. Every result
        // therefore lies between 75 and 270.
        int x;
        if ((x = Math.abs(this.random.nextInt() %
        this.getWidth())) <
            this.getWidth() / 4) {
            x = this.getWidth() / 4 - this.leftInset;
        }

        if (x > 3 * this.getWidth() / 4) {
            x = 3 * this.getWidth() / 4 - this.rightInset;
        }

        return x;
    }

    /** Negative Y above the top of the screen for scrolling obstacles in. */
    private int randomNegY() {
        // The remainder is halved before abs is applied. On a 640-pixel-high screen the offset is
        // 0 to 319, so the result is -319 to 0.
        int offset;
        offset = Math.abs(this.random.nextInt() %
        this.getHeight() / 2);
        return -offset;
    }

    /** Y below the bottom of the screen for hurdles scrolling up. */
    private int randomStartY() {
        // The same half-screen spread is added to the height: on a 640-pixel screen the result is
        // 640 to 959, below the bottom edge.
        int offset;
        int y;
        y = (offset = Math.abs(
            this.random.nextInt() % this.getHeight() / 2)) +
            this.getHeight();
        return y;
    }

    /**
     * Starts run() on its own thread. run() keeps looping until running turns false.
     */
    public final void startThread() {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Main render dispatch based on the current state.
     * Each state either draws a menu panel or the live game.
     */
    public final void paint(Graphics graphics) {
        // Besides drawing, several cases change state or start timers, so a repaint can move the
        // game on. Case 1 in particular runs once and then hands over to state 2.
        switch (this.state) {
            case 1:
                // Restores the saved level, score and lives, in the order hideNotify wrote them,
                // before the save is dropped below.
                if (this.savedValues.size() > 0) {
                    this.level = Integer.parseInt(
                        this.savedValues.elementAt(0).toString());
                    this.score = Integer.parseInt(
                        this.savedValues.elementAt(1).toString());
                    this.lives = Integer.parseInt(
                        this.savedValues.elementAt(2).toString());
                }

                // The save is consumed now; a later hide or quit writes a new one.
                SaveStore.reset("PamolonaBullRun");
                this.paused = false;
                // A game that was only suspended (from the menu or pause) resumes with its sprites
                // where they were. Otherwise the level is rebuilt from scratch.
                if (this.suspended) {
                    this.suspended = false;
                    this.repaint();
                }
                else {
                    // With no save to restore, a fresh game starts with 3 lives while level and
                    // score keep their current values.
                    if (this.store != null && this.savedValues.size() == 0) {
                        this.lives = 3;
                    }

                    this.clearState();
                    this.resetLevel();
                }

                // Here the tick timer starts at once (delay 0), unlike the resume paths, which
                // wait 1500 ms before the first tick.
                this.state = 2;
                this.timer = new Timer();
                this.tickTask = new GameTickTask(this);
                this.timer.schedule(this.tickTask, 0L, 1500L);
                try {
                    if (this.soundOn && this.bgPlayer != null) {
                        this.bgPlayer.start();
                    }
                    // Returns without drawing; the next paint draws state 2.
                    return;
                } catch (MediaException e) {
                    e.printStackTrace();
                    break;
                }

            case 2:
                // A game frame is drawn and moved only while play is running. drawGame runs first
                // and then checkCollisions, so hits are tested after this frame's movement.
                if (!this.suspended && !this.exitPrompt) {
                    this.drawGame(graphics);
                    this.checkCollisions();
                }

                // paused is set only together with suspended, so a paused game is not redrawn
                // here; only the overlay shows.
                if (this.paused) {
                    this.drawBackground(graphics);
                    graphics.drawImage(this.pausedImage,
                        this.getWidth() / 2,
                        this.getHeight() / 2,
                        3);
                    return;
                }

                // Stops the music while the quit prompt shows. The music restarts only when the
                // player resumes.
                if (this.exitPrompt) {
                    try {
                        if (this.soundOn && this.bgPlayer != null) {
                            this.bgPlayer.stop();
                        }
                    } catch (Exception e) {}

                    this.drawBackground(graphics);
                    graphics.drawImage(this.exitImage,
                        (this.getWidth()
                        - this.exitImage.getWidth()) /
                        2,
                        this.getHeight() / 2, 0);
                    graphics.drawImage(this.exitNoImage, 0,
                        this.getHeight()
                        - this.exitNoImage.getHeight(),
                        0);
                    graphics.drawImage(this.exitYesImage,
                        this.getWidth()
                        - this.exitYesImage.getWidth(),
                        this.getHeight()
                        - this.exitYesImage.getHeight(),
                        0);
                    return;
                }
                break;

            case 3:
                // Each panel image is loaded from resources again on every paint.
                try {
                    Image background =
                        Image.createImage("/menubg.png");
                    graphics.drawImage(background,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    graphics.drawImage(this.leftArrow, 0,
                        (this.getHeight()
                        - this.leftArrow.getHeight()) /
                        2,
                        0);
                    graphics.drawImage(this.rightArrow,
                        this.getWidth()
                        - this.rightArrow.getWidth(),
                        (this.getHeight()
                        - this.rightArrow.getHeight()) /
                        2,
                        0);
                    graphics.drawImage(this.menuBackButton,
                        this.getWidth()
                        - this.menuBackButton
                        .getWidth(),
                        this.getHeight()
                        - this.menuBackButton
                        .getHeight(),
                        0);
                    // The volume bar is drawn only while sound is on.
                    if (this.soundOn) {
                        graphics.drawImage(this.volumeOffImage,
                            this.getWidth() / 2,
                            this.getHeight() / 2, 3);
                        // the clip width shows as much of the full bar as the volume level
                        graphics.setClip(this.getWidth() / 2
                                - 25,
                            this.getHeight() / 2
                                - 15,
                            10 * this.volumeLevel, 40);
                        // For example, volumeLevel 3 gives a 30-pixel clip starting 25 pixels left
                        // of centre, so only the left 30 pixels of the on-bar cover the off-bar.
                        graphics.drawImage(this.volumeOnImage,
                            this.getWidth()
                                / 2,
                            this.getHeight() / 2, 3);
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            case 4:
                try {
                    // High scores are read fresh from their own store each time this panel paints.
                    this.store.open("highscore");
                    this.highScores = this.store
                    .loadHighScores();
                    this.store.close();
                    Image background =
                        Image.createImage("/menubg.png");
                    graphics.drawImage(background,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    Image title =
                        Image.createImage("/highscore.png");
                    graphics.drawImage(title,
                        this.getWidth() / 2, 10,
                        3);
                    graphics.drawImage(this.menuBackButton,
                        this.getWidth()
                            - this.menuBackButton.getWidth(),
                        this.getHeight()
                            - this.menuBackButton.getHeight(),
                        0);

                    // Each score line is numbered from 1, centred horizontally (anchor 17: top
                    // plus horizontal centre) and placed 20 pixels below the previous one.
                    for (int i = 0; i <
                            this.highScores.size(); ++i) {
                        graphics.drawString(String.valueOf(i + 1) +
                            "    .  " +
                            this.highScores
                            .elementAt(i).toString(),
                            this.getWidth() / 2,
                            (i + 1) * 20, 17);
                    }

                    this.highScores.removeAllElements();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            case 5:
                try {
                    Image background =
                        Image.createImage("/menubg.png");
                    graphics.drawImage(background,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    Image helpText =
                        Image.createImage("/helptxt.png");
                    graphics.drawImage(helpText,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    graphics.drawImage(this.menuBackButton,
                        this.getWidth()
                            - this.menuBackButton.getWidth(),
                        this.getHeight()
                            - this.menuBackButton.getHeight(),
                        0);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            case 6:
                try {
                    Image background =
                        Image.createImage("/menubg.png");
                    graphics.drawImage(background,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    Image aboutText =
                        Image.createImage("/abttxt.png");
                    graphics.drawImage(aboutText,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    graphics.drawImage(this.menuBackButton,
                        this.getWidth()
                            - this.menuBackButton.getWidth(),
                        this.getHeight()
                            - this.menuBackButton.getHeight(),
                        0);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            case 7:
                // EXIT reaches this case through the menu's state = menuIndex.
                this.exitGame();
                return;

            case 8:
                try {
                    Image splash =
                        Image.createImage("/splash.png");
                    graphics.drawImage(splash,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            // Shows the logo on a white fill; run() moves on to the splash screen after two
            // seconds.
            case 9:
                try {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, this.getWidth(),
                        this.getHeight());
                    Image logo = Image.createImage("/logo2.png");
                    graphics.drawImage(logo,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

            // Menu entries are right-aligned to the screen's right edge (anchor 24: top plus
            // right).
            case 10:
                try {
                    Image menuImage = Image.createImage("/menu.png");
                    graphics.drawImage(menuImage,
                        this.screenWidth / 2,
                        this.screenHeight / 2, 3);
                    graphics.drawImage(this.upArrow,
                        this.getWidth() / 2, 16,
                        3);
                    graphics.drawImage(this.downArrow,
                        this.getWidth() / 2,
                        this.getHeight()
                            - this.downArrow.getHeight() / 2,
                        3);
                    graphics.drawImage(this.fireButton,
                        this.getWidth()
                            - this.fireButton.getWidth(),
                        this.getHeight()
                            - this.fireButton.getHeight(),
                        0);
                    // The music is off whenever the menu is drawn.
                    if (this.soundOn && this.bgPlayer != null) {
                        this.bgPlayer.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // without a game to continue, the CONTINUE entry (img0) is skipped
                if (!this.suspended && this.savedValues.size() <= 0) {
                    // Entry i is drawn at menuTop + menuSpacing * i + 45. The highlight for
                    // menuIndex k uses image k + 6 on the row of entry k - 1, so index 2 (START)
                    // highlights the img1 row.
                    for (int i = 1; i <
                            this.menuItems.length; ++i) {
                        try {
                            Image entry =
                                Image.createImage("/menu/img" +
                                i + ".png");
                            graphics.drawImage(entry,
                                this.screenWidth,
                                this.menuTop +
                                this.menuSpacing * i + 45,
                                24);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Image highlight = Image.createImage("/menu/img" +
                                (this.menuIndex + 6) + ".png");
                            graphics.drawImage(highlight, this.screenWidth,
                                this.menuTop -
                                this.menuSpacing +
                                this.menuSpacing *
                                this.menuIndex + 45,
                                24);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                else {
                    for (int i = 0; i <
                            this.menuItems.length; ++i) {
                        try {
                            Image entry = Image.createImage("/menu/img" +
                                i + ".png");
                            graphics.drawImage(entry,
                                this.screenWidth,
                                this.menuTop +
                                this.menuSpacing * i + 45,
                                24);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Image highlight = Image.createImage("/menu/img" +
                                (this.menuIndex + 6) + ".png");
                            graphics.drawImage(highlight, this.screenWidth,
                                this.menuTop -
                                this.menuSpacing +
                                this.menuSpacing *
                                this.menuIndex + 45,
                                24);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Requesting another paint keeps the menu redrawing for as long as state stays 10.
                this.repaint();
                return;

            default:
                break;
        }
    }

    /** Pause the run when the app is backgrounded: stop audio + persist state. */
    public final void hideNotify() {
        try {
            // Only a running game is saved; hiding the app on menus or panels does nothing here.
            if (this.state == 2) {
                try {
                    if (this.soundOn && this.bgPlayer != null) {
                        this.bgPlayer.stop();
                    }
                } catch (MediaException e) {
                    this.soundOn = false;
                    e.printStackTrace();
                }

                // Level, score and lives are saved in that order, in place of any older save, and
                // paint case 1 reads them back as elements 0, 1 and 2. exitPrompt makes the quit
                // prompt show when the app returns.
                this.suspended = true;
                // Cancels the tick task. Both resume paths create a new Timer and task.
                this.timer.cancel();
                SaveStore.reset("PamolonaBullRun");
                this.store.open("PamolonaBullRun");
                this.store.save(String.valueOf(this.level));
                this.store.save(String.valueOf(this.score));
                this.store.save(String.valueOf(this.lives));
                this.store.close();
                this.exitPrompt = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty: on return, what shows is the state hideNotify left behind, a suspended game with the
     * quit prompt.
     */
    public final void showNotify() {}

    /** Persist a suspended game's level/score/lives, in place of any older save, then quit. */
    private void exitGame() {
        try {
            // Only a suspended game is saved. After '#' or the back button this keeps the game
            // available for CONTINUE on the next launch.
            if (this.suspended) {
                SaveStore.reset("PamolonaBullRun");
                this.store.open("PamolonaBullRun");
                this.store.save(String.valueOf(this.level));
                this.store.save(String.valueOf(this.score));
                this.store.save(String.valueOf(this.lives));
                this.store.close();
            }
            // Stops run()'s loop before the MIDlet is torn down.
            this.running = false;
            this.midlet.destroyApp(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called even when saving or destroyApp throws, so the app still exits.
        this.midlet.notifyDestroyed();
    }

    /**
     * Draws the HUD, scrolls the background, animates sprites and applies the
     * per-frame movement of coins, gem and obstacles.
     */
    private void drawGame(Graphics graphics) {
        // Draw order sets the layering: road, HUD, coins, gem, men, player, cloak, bulls, hurdles,
        // finish line, then buttons. Movement for the next frame is applied after painting.
        if (!this.exitPrompt) {
            graphics.setColor(255, 255, 255);
            graphics.setFont(this.font);
            this.roadSprite.paint(graphics);
            this.roadSprite2.paint(graphics);
            graphics.drawImage(this.timeIcon, 0, 0, 0);
            graphics.drawImage(this.levelIcon,
                this.screenWidth / 3 -
                this.levelIcon.getWidth() / 2, 0, 0);
            graphics.drawImage(this.scoreIcon,
                this.getWidth() / 2, 0, 0);
            graphics.drawImage(this.lifeIcon,
                3 * this.getWidth() / 4, 0, 0);
            // The HUD values sit under their icons; the time uses anchor 20 (top-left).
            graphics.drawString("" + this.timeLeft, 20,
                this.timeIcon.getHeight(), 20);
            graphics.drawString("" + this.level,
                this.screenWidth / 3 -
                this.levelIcon.getWidth() / 2 +
                15, this.levelIcon.getHeight(), 20);
            graphics.drawString("" + this.score,
                this.getWidth() / 2 + 40,
                this.scoreIcon.getHeight(), 0);
            graphics.drawString("X" + this.lives,
                3 * this.getWidth() / 4 + 50,
                10, 0);
            graphics.drawImage(this.upArrow,
                this.getWidth() / 2, 40, 3);
            graphics.drawImage(this.leftArrow, 0,
                (this.getHeight()
                - this.leftArrow.getHeight()) /
                2, 0);
            graphics.drawImage(this.rightArrow,
                this.getWidth()
                - this.rightArrow.getWidth(),
                (this.getHeight()
                - this.rightArrow.getHeight()) /
                2, 0);
            // Coins are repositioned from coinX and coinY on every frame, so changing those fields
            // is all it takes to move a coin.
            drawSpriteAt(graphics, this.coinSprite1, this.coinX1, this.coinY1);
            drawSpriteAt(graphics, this.coinSprite2, this.coinX2, this.coinY2);
            drawSpriteAt(graphics, this.coinSprite3, this.coinX3, this.coinY3);
            // The gem is positioned and drawn only from level 3 onward.
            if (this.level >= 3) {
                this.gemSprite.setRefPixelPosition(this.gemX, this.gemY);
                this.gemSprite.paint(graphics);
            }

            // Each man is made visible on every frame, then animated and painted.
            for (int i = 0; i < this.runningMen.size(); ++i) {
                ((Sprite)this.runningMen.elementAt(i)).setVisible(true);
                this.animateSprite(graphics,
                    (Sprite)this.runningMen.elementAt(i));
            }

            this.animateSprite(graphics, this.runner);
            // The cloak follows the player's top-left corner.
            if (this.gemActive) {
                this.coverSprite
                    .setPosition(this.runner.getX(),
                        this.runner.getY());
                this.coverSprite.paint(graphics);
            }

            for (int i = 0; i < this.bulls.size(); ++i) {
                this.animateBull(graphics,
                    (Sprite)this.bulls.elementAt(i));
            }

            for (int i = 0; i < this.hurdles.size(); ++i) {
                this.animateBull(graphics,
                    (Sprite)this.hurdles.elementAt(i));
            }

            this.finalSprite.setVisible(true);
            this.finalSprite.paint(graphics);
            // The road scrolls speed + 1 = 4 pixels per frame, while the coins and the gem fall 1
            // pixel. This makes the player appear to run up the road past them.
            this.roadSprite
                .move(0, this.speed + 1);
            this.roadSprite2
                .move(0, this.speed + 1);
            this.coinY1++;
            this.coinY2++;
            this.coinY3++;
            this.gemY++;

            // A walking man moves by runnerSpeeds[i] down to the lower bound, then back up. Once
            // he passes above his spawn Y he respawns at a new random spot, with his step flipped
            // back to +1. Example: spawn -100, step 1, bound 432. He walks down to 432, flips to
            // -1, climbs to -101 and respawns.
            for (int i = 0; i < this.runningMen.size(); ++i) {
                if (((Sprite)this.runningMen
                        .elementAt(i)).getFrameSequenceLength() != 3) {
                    if (((Sprite)this.runningMen
                            .elementAt(i)).getY() >= this.runnerYs[i]) {
                        ((Sprite)this.runningMen.elementAt(i))
                            .move(0, this.runnerSpeeds[i]);
                    }
                    else {
                        this.runnerXs[i] = this.randomX();
                        this.runnerYs[i] = this.randomNegY();
                        ((Sprite)this.runningMen.elementAt(i))
                            .setPosition(this.runnerXs[i], this.runnerYs[i]);
                        this.runnerSpeeds[i] = -this.runnerSpeeds[i];
                        ((Sprite)this.runningMen.elementAt(i))
                            .move(0, this.runnerSpeeds[i]);
                    }

                    // The lower bound is the same 3h/4 - 3 * runnerHeight/4 line that run() clamps
                    // the player to.
                    if (((Sprite)this.runningMen
                            .elementAt(i)).getY() >=
                            3 * this.getHeight() / 4 -
                            3 * this.runner.getHeight() / 4) {
                        this.runnerSpeeds[i] = -this.runnerSpeeds[i];
                        ((Sprite)this.runningMen.elementAt(i))
                            .move(0, this.runnerSpeeds[i]);
                    }
                }

                // a fallen man (3-frame sheet) drifts down and respawns on top
                if (((Sprite)this.runningMen
                        .elementAt(i)).getFrameSequenceLength() == 3) {
                    ((Sprite)this.runningMen.elementAt(i)).move(0, 1);
                    // On respawn the man gets the four-frame sheet back. Sprite.setImage keeps the
                    // current frame when the new sheet has at least as many frames, and the
                    // sequence grows back to 4 frames. If his step was -1, the spawn test on the
                    // next frame flips it.
                    if (((Sprite)this.runningMen
                            .elementAt(i)).getY() >
                            this.getHeight()) {
                        this.random.setSeed(System.currentTimeMillis());
                        this.runnerXs[i] = this.randomX();
                        this.runnerYs[i] = this.randomNegY();
                        ((Sprite)this.runningMen.elementAt(i))
                            .setPosition(this.runnerXs[i], this.runnerYs[i]);
                        ((Sprite)this.runningMen.elementAt(i))
                            .setImage(this.runningManImage,
                                this.runningManImage.getWidth() / 4,
                                this.runningManImage.getHeight());
                        ((Sprite)this.runningMen.elementAt(i))
                            .move(0, this.runnerSpeeds[i]);
                    }
                }
            }

            // Hurdles hold still until ticks passes 2, then rise by speed each frame. run()
            // recycles any hurdle that passes y -50.
            if (this.ticks > 2) {
                for (int i = 0; i < this.hurdles.size(); ++i) {
                    ((Sprite)this.hurdles.elementAt(i))
                        .move(0, -this.speed);
                }
            }

            // The pause button is drawn only while play is not paused. While paused,
            // drawBackground draws the play button in the same spot.
            graphics.drawImage(this.downArrow,
                this.getWidth() / 2,
                this.getHeight() -
                this.downArrow.getHeight() / 2, 3);
            graphics.drawImage(this.menuBackButton,
                this.getWidth() -
                this.menuBackButton.getWidth(),
                this.getHeight() -
                this.menuBackButton.getHeight(),
                0);
            if (!this.paused) {
                graphics.drawImage(this.pauseButton, 0,
                    this.getHeight() -
                    this.pauseButton.getHeight(),
                    0);
            }
        }
    }

    /** Convenience: moves a sprite to (x, y) and paints it. */
    private static void drawSpriteAt(Graphics graphics, Sprite sprite,
                                     int x, int y) {
        // Used for the coins, whose positions live in separate int fields rather than in the
        // sprites.
        sprite.setPosition(x, y);
        sprite.paint(graphics);
    }

    /**
     * Advances a runner's animation after a tick threshold; a 3-frame
     * (falling) sheet stops on its last frame.
     */
    private void animateSprite(Graphics graphics, Sprite sprite) {
        // The counter stops while the quit prompt shows.
        if (!this.exitPrompt) {
            ++this.frameCounter;
        }

        // frameCounter is shared, so each call adds one and only the call that pushes it past 10
        // advances its sprite. With two men and the player (three calls a frame), the 11th call
        // advances: the second man on the fourth frame. Then the count restarts.
        if (this.frameCounter > 10) {
            // A walking four-frame sprite loops. A falling three-frame sprite advances up to frame
            // 2 and stays there, which is the frame checkCollisions waits for. No frame advances
            // while suspended.
            if (sprite.getFrameSequenceLength() != 3 && !this.suspended) {
                sprite.nextFrame();
            }
            else if (sprite.getFrame() != 2 && !this.suspended) {
                sprite.nextFrame();
            }

            this.frameCounter = 0;
        }

        sprite.paint(graphics);
    }

    /** Cycles sprite animation frames after a tick threshold. */
    private void animateBull(Graphics graphics, Sprite sprite) {
        // Uses the same shared-counter scheme as animateSprite, with a threshold of 30 across all
        // bulls and hurdles.
        if (!this.exitPrompt) {
            ++this.frameTick;
        }

        if (this.frameTick > 30) {
            if (!this.suspended) {
                sprite.nextFrame();
            }

            this.frameTick = 0;
        }

        // Keeps the frame index within the four-frame sheet's range of 0 to 3.
        if (sprite.getFrame() > 3) {
            sprite.setFrame(0);
        }

        sprite.paint(graphics);
    }

    /**
     * Per-frame collision pass: falling man on contact, obstacles collide,
     * score coins collected, and the gem grants a temporary cloak.
     */
    private void checkCollisions() {
        // Off-screen graphics from GameCanvas, passed on to onCrash for its messages.
        Graphics graphics = this.getGraphics();

        // Only walking men (four-frame sequence) can hit the player, and only while the player's
        // top is on screen. Collision is tested at pixel level.
        for (int i = 0; i < this.runningMen.size(); ++i) {
            if (((Sprite)this.runningMen
                    .elementAt(i)).getFrameSequenceLength() == 4 &&
                this.runner.getY() >= 0 &&
                this.runner.collidesWith(
                    (Sprite)this.runningMen.elementAt(i),
                    true)) {
                // With the cloak on, the man is not knocked over, yet crashed is still set. That
                // has no effect until the cloak ends, and run() clears it at that point.
                if (!this.gemActive) {
                    ((Sprite)this.runningMen
                        .elementAt(i))
                        .setImage(this.fallenImage,
                        this.fallenImage
                            .getWidth() / 3,
                        this.fallenImage.getHeight());
                }

                this.crashed = true;
            }

            // The falling sheet is set on every pass. Once the sprite is already three-frame,
            // Sprite.setImage with an equal frame count keeps the current frame, so animateSprite
            // can walk it to frame 2, where the life is lost.
            if (!this.gemActive && this.crashed) {
                try {
                    this.runner
                        .setImage(this.fallingImage,
                        this.fallingImage.getWidth() /
                        3,
                        this.fallingImage
                            .getHeight());
                    if (this.runner
                            .getFrameSequenceLength() == 3 &&
                        this.runner.getFrame() == 2) {
                        // Setting suspended stops run()'s updates and all animation before onCrash
                        // sleeps and rebuilds.
                        this.suspended = true;
                        if (this.soundOn &&
                            this.bgPlayer != null) {
                            this.bgPlayer.stop();
                            this.fallPlayer.start();
                        }

                        this.onCrash(graphics);
                    }
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
        }

        // Hurdles hit the player the same way. The falling check below repeats the one above for
        // this case.
        for (int i = 0; i < this.hurdles.size(); ++i) {
            if (this.runner.getY() >= 0 &&
                this.runner.collidesWith((Sprite)this.hurdles
                    .elementAt(i), true)) {
                this.crashed = true;
            }
        }

        if (!this.gemActive && this.crashed) {
            try {
                this.runner.setImage(this.fallingImage,
                    this.fallingImage.getWidth() / 3,
                    this.fallingImage.getHeight());
                // Switching from the four-frame sheet resets the sprite to frame 0, so this test
                // passes only on a later pass, after animateSprite has advanced the fall.
                if (this.runner.getFrame() == 2) {
                    this.suspended = true;
                    if (this.soundOn &&
                        this.bgPlayer != null) {
                        this.bgPlayer.stop();
                        this.fallPlayer.start();
                    }

                    this.onCrash(graphics);
                }
            } catch (MediaException e) {
                e.printStackTrace();
            }
        }

        // An obstacle runner that hits a bull falls over
        for (int i = 0; i < this.runningMen.size(); ++i) {
            for (int j = 0; j < this.hurdles.size(); ++j) {
                if (((Sprite)this.runningMen
                        .elementAt(i)).getY() > 0 &&
                    ((Sprite)this.runningMen
                        .elementAt(i)).collidesWith((Sprite)this.hurdles
                        .elementAt(j),
                        true)) {
                    try {
                        ((Sprite)this.runningMen
                            .elementAt(i)).setImage(this.fallenImage,
                            this.fallenImage
                                .getWidth() / 3,
                            this.fallenImage.getHeight());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // A collected coin jumps back above the screen at a new X. Coin 2's Y uses half a screen
        // height; the other coins use a full one.
        if (this.runner.collidesWith(this.coinSprite1,
                true)) {
            this.coinX1 = this.randomX();
            this.coinY1 = -Math.abs(
                this.random
                    .nextInt() %
                this.getHeight());
            this.score += 5;
        }

        if (this.runner.collidesWith(this.coinSprite2,
                true)) {
            this.coinX2 = this.randomX();
            this.coinY2 = -Math.abs(
                this.random
                    .nextInt() %
                this.getHeight() / 2);
            this.score += 10;
        }

        if (this.runner.collidesWith(this.coinSprite3,
                true)) {
            this.coinX3 = this.randomX();
            this.coinY3 = -Math.abs(
                this.random
                    .nextInt() %
                this.getHeight());
            this.score += 15;
        }

        // Only a standing player can pick up the gem, and picking it up also cancels a pending
        // crash.
        if (this.runner
                .getFrameSequenceLength() == 4 &&
            this.runner.collidesWith(this.gemSprite,
                true)) {
            this.gemX = this.randomX();
            // The gem goes a screen height plus 150 pixels above the top, so it returns much
            // later.
            this.gemY = -this.getHeight() - 150;
            // Records the time left at pickup; run() ends the cloak once timeLeft is 3 lower.
            this.gemTakenAt = this.timeLeft;
            this.gemActive = true;
            this.crashed = false;
        }
    }

    /**
     * Lose a life; restart the level, or on zero lives drop back to the
     * main menu with everything reset to level 1.
     */
    private void onCrash(Graphics graphics) {
        try {
            // Messages go to the off-screen buffer and are shown with flushGraphics, because this
            // runs inside paint.
            Graphics screenGraphics = this.getGraphics();
            --this.lives;
            // If a life remains, the try-again message shows for 600 ms and the level is rebuilt.
            // Level and score are kept, ticks restart from 0, and the tick timer keeps running.
            if (this.lives > 0) {
                this.drawBackground(graphics);
                screenGraphics.drawImage(
                    Image.createImage("/tryagain.png"),
                    this.getWidth() / 2,
                    this.getHeight() / 2,
                    3);
                this.flushGraphics();
                Thread.sleep(600L);
                this.clearState();
                this.state = 2;
                this.resetLevel();
                return;
            }

            if (this.lives <= 0) {
                this.drawBackground(graphics);
                // Game over cancels the tick timer; START or CONTINUE creates a new one.
                this.timer.cancel();
                this.getGraphics().drawImage(this.gameOverImage,
                    this.getWidth() / 2,
                    this.getHeight() / 2, 3);
                this.flushGraphics();
                Thread.sleep(600L);
                // resetLevel runs before level is set back to 1, so it sizes obstacles for the
                // level just lost. Both START paths call resetLevel again.
                this.resetLevel();
                this.level = 1;
                this.lives = 3;
                this.score = 0;
                // Back to the menu. CONTINUE is hidden because resetLevel emptied savedValues and
                // cleared suspended.
                this.state = 10;
                this.repaint();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Draws the static background plus pause/back buttons. */
    private void drawBackground(Graphics graphics) {
        // Used for the pause, quit and crash screens: the road image centred, plus whichever
        // corner buttons apply.
        graphics.drawImage(this.roadImage,
            this.getWidth() / 2,
            this.getHeight() / 2, 3);
        if (!this.exitPrompt) {
            graphics.drawImage(this.menuBackButton,
                this.getWidth() -
                this.menuBackButton.getWidth(),
                this.getHeight() -
                this.menuBackButton.getHeight(),
                0);
        }

        // The pause and play buttons share the bottom-left spot.
        if (!this.paused && !this.exitPrompt) {
            graphics.drawImage(this.pauseButton, 0,
                this.getHeight() -
                this.pauseButton.getHeight(),
                0);
        }
        else if (this.paused && !this.exitPrompt) {
            graphics.drawImage(this.playButton, 0,
                this.getHeight() -
                this.playButton.getHeight(), 0);
        }
    }

    /**
     * keyPressed drives every state:
     *   '*' resumes from the exit prompt or toggles pause, '#' quits from the
     *   exit prompt or opens the menu; then per-state navigation where FIRE
     *   or '5' selects and goes back.
     */
    public final void keyPressed(int keyCode) {
        // The game action is resolved once. The state switch below runs after the '*' and '#'
        // handling, so a '#' that has just opened the menu is then checked against the new state.
        int gameAction = this.getGameAction(keyCode);
        this.getGraphics();

        try {
            // On the exit prompt '*' resumes with
            // a new timer and '#' quits.
            if (this.exitPrompt) {
                if (keyCode == Canvas.KEY_STAR && this.state == 2) {
                    // Calls SaveStore.reset on the game record, as the START and CONTINUE paths
                    // also do, since play continues in this session.
                    this.store.open("PamolonaBullRun");
                    this.store.close();
                    SaveStore.reset("PamolonaBullRun");
                    this.timer = new Timer();
                    this.tickTask = new GameTickTask(this);
                    // The first tick after resuming comes a full 1500 ms later, as do the rest.
                    this.timer.schedule(this.tickTask, 1500L, 1500L);
                    this.suspended = false;
                    this.paused = false;
                    this.exitPrompt = false;

                    try {
                        if (this.soundOn && this.bgPlayer != null) {
                            this.bgPlayer.start();
                        }
                    } catch (MediaException e) {
                        ;
                    }
                }

                // '#' on the quit prompt quits. exitGame saves the game first because suspended is
                // still set.
                if (keyCode == Canvas.KEY_POUND) {
                    this.exitGame();
                }
            }
            else if (!this.suspended && !this.paused && keyCode ==
                Canvas.KEY_STAR && this.state == 2) {
                // '*' pauses play: the tick timer is cancelled and both players stop.
                this.timer.cancel();
                if (this.soundOn && this.bgPlayer != null) {
                    this.bgPlayer.stop();
                    this.fallPlayer.stop();
                }

                this.paused = true;
                this.suspended = true;
            }
            else if (this.paused && keyCode == Canvas.KEY_STAR && this.state == 2) {
                // '*' while paused resumes with a fresh Timer whose first tick comes after 1500
                // ms.
                if (this.soundOn && this.bgPlayer != null) {
                    this.bgPlayer.start();
                }

                this.suspended = false;
                this.paused = false;
                this.timer = new Timer();
                this.tickTask = new GameTickTask(this);
                this.timer.schedule(this.tickTask,
                    1500L, 1500L);
            }
            else if (keyCode == Canvas.KEY_POUND) {
                // Anywhere else, '#' returns to the menu. From play it also suspends the game, so
                // CONTINUE resumes it in place.
                try {
                    if (this.soundOn && this.bgPlayer != null) {
                        this.bgPlayer.stop();
                    }

                    if (this.state == 2) {
                        this.timer.cancel();
                        this.suspended = true;
                    }

                    this.state = 10;
                    this.repaint();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (this.state) {
            case 3:
                // FIRE, '5' or '#' leaves the sound panel. Left and right step the volume by one,
                // between 0 and 5, and apply it to both players.
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
                    keyCode == Canvas.KEY_POUND) {
                    this.state = 10;
                    this.repaint();
                }

                if (gameAction != Canvas.LEFT && keyCode != 4) {
                    if (gameAction != Canvas.RIGHT && keyCode != 32) {
                        break;
                    }

                    // Example: at level 4, right gives 5 and setLevel(100); a further right leaves
                    // it at 5.
                    if (this.soundOn && this.volumeLevel < 5) {
                        ++this.volumeLevel;
                        this.bgVolume.setLevel(this.volumeLevel * 20);
                        this.fallVolume.setLevel(this.volumeLevel * 20);
                    }

                    this.state = 3;
                    this.repaint();
                    break;
                }

                if (this.soundOn && this.volumeLevel > 0) {
                    --this.volumeLevel;
                    this.bgVolume.setLevel(this.volumeLevel * 20);
                    this.fallVolume.setLevel(this.volumeLevel * 20);
                }

                this.state = 3;
                this.repaint();
                break;

            case 4:
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
                    keyCode == Canvas.KEY_POUND) {
                    this.state = 10;
                    this.repaint();
                }
                break;

            case 5:
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
                    keyCode == Canvas.KEY_POUND) {
                    this.state = 10;
                    this.repaint();
                }
                break;

            case 6:
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 ||
                    keyCode == Canvas.KEY_POUND) {
                    this.state = 10;
                    this.repaint();
                }
                break;

            case 10:
                // Down wraps 7 to 2 when there is no game to continue (CONTINUE is hidden) and 7
                // to 1 otherwise.
                if (gameAction == Canvas.DOWN) {
                    if (!this.suspended && this.savedValues.size() <= 0) {
                        if (this.menuIndex > 6) {
                            this.menuIndex = 2;
                        }
                        else {
                            ++this.menuIndex;
                        }
                    }
                    else if (this.menuIndex > 6) {
                        this.menuIndex = 1;
                    }
                    else {
                        ++this.menuIndex;
                    }
                }

                // Up wraps the other way: below 2 (or below 1 when CONTINUE shows) it goes to 7,
                // EXIT.
                if (gameAction == Canvas.UP) {
                    --this.menuIndex;
                    if (!this.suspended && this.savedValues.size() <= 0) {
                        if (this.menuIndex < 2) {
                            this.menuIndex = 7;
                        }
                    }
                    else if (this.menuIndex <= 0) {
                        this.menuIndex = 7;
                    }
                }

                // Selecting makes menuIndex the new state. START begins a new game at level 1 with
                // 3 lives and a zero score, dropping any suspended or saved game. CONTINUE (1) is
                // started by paint case 1.
                if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                    this.state = this.menuIndex;
                    // The new timer starts at once, as in paint case 1.
                    if (this.state == 2) {
                        this.timer = new Timer();
                        this.tickTask = new GameTickTask(this);
                        this.timer.schedule(this.tickTask, 0L, 1500L);
                        if (this.suspended) {
                            this.suspended = false;
                        }

                        this.level = 1;
                        this.score = 0;
                        this.lives = 3;
                        SaveStore.reset("PamolonaBullRun");
                        this.resetLevel();
                        this.repaint();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Touch handler: the menu/gameplay hit-boxes are tuned to the menu images.
     * Sets move flags on tap and switches states on corner buttons / menu tap.
     */
    public final void pointerPressed(int x, int y) {
        // Off-screen graphics for the extra frame drawn when pausing by touch.
        Graphics graphics = this.getGraphics();
        switch (this.state) {
            case 2:
                // Movement tap zones
                if (x >= this.getWidth() /
                        2 -
                        this.touchMargin &&
                    x < this.getWidth() /
                        2 +
                        this.touchMargin &&
                    y >= 0 &&
                    y < this.upArrow.getHeight() +
                        this.touchMargin) {
                    // Up zone: within touchMargin of the vertical centre line, from the top of the
                    // screen down to the arrow's height plus touchMargin.
                    this.moveUp = true;
                }

                if (x >= this.getWidth() /
                        2 -
                        this.touchMargin &&
                    x < this.getWidth() /
                        2 +
                        this.touchMargin &&
                    y > this.getHeight() -
                        this.downArrow.getHeight() -
                        this.touchMargin &&
                    y < this.getHeight()) {
                    // The down zone mirrors the up zone at the bottom edge.
                    this.moveDown = true;
                }

                if (x < 40 &&
                    y > (this.getHeight() -
                        this.leftArrow.getHeight()) /
                        2 -
                        this.touchMargin &&
                    y < (this.getHeight() -
                        this.leftArrow.getHeight()) /
                        2 +
                        this.touchMargin) {
                    // Left zone: the leftmost 40 pixels, vertically within touchMargin of the left
                    // arrow's top edge.
                    this.moveLeft = true;
                }

                if (x > this.getWidth() -
                        this.rightArrow.getWidth() -
                        this.touchMargin &&
                    x < this.getWidth() -
                        this.rightArrow.getWidth() +
                        this.touchMargin &&
                    y > (this.getHeight() -
                        this.rightArrow.getHeight()) /
                        2 -
                        this.touchMargin &&
                    y < (this.getHeight() -
                        this.rightArrow.getHeight()) /
                        2 +
                        this.touchMargin) {
                    // Right zone: within touchMargin on either side of the right arrow's left
                    // edge, in the same height band as the left zone.
                    this.moveRight = true;
                }

                try {
                    if (this.exitPrompt) {
                        // The No button (bottom-left, sized from noImage) resumes like '*': the
                        // save is reset and a new Timer starts after 1500 ms.
                        if (x < this.noImage.getWidth() &&
                            y > this.getHeight() -
                                this.noImage.getHeight() &&
                            this.state == 2) {
                            this.store.open("PamolonaBullRun");
                            this.store.close();
                            SaveStore.reset("PamolonaBullRun");
                            this.timer = new Timer();
                            this.tickTask = new GameTickTask(this);
                            this.timer.schedule(this.tickTask,
                                1500L, 1500L);
                            this.suspended = false;
                            this.paused = false;
                            this.exitPrompt = false;
                        }

                        // The Yes button (bottom-right) quits through exitGame, which saves the
                        // suspended game.
                        if (x > this.getWidth() -
                                this.yesImage.getWidth() &&
                            y > this.getHeight() -
                                this.yesImage.getHeight()) {
                            this.exitGame();
                        }
                    }
                    else if (!this.suspended && !this.paused && x <
                            this.pauseButton.getWidth() &&
                        y > this.getHeight() -
                            this.pauseButton.getHeight() &&
                        this.state == 2) {
                        // Pause tap: one more game frame is drawn into the off-screen buffer
                        // before paused and suspended stop further updates.
                        this.timer.cancel();
                        if (this.soundOn && this.bgPlayer != null) {
                            this.bgPlayer.stop();
                            this.fallPlayer.stop();
                        }

                        this.drawGame(graphics);
                        this.paused = true;
                        this.suspended = true;
                    }
                    else if (this.paused && x <
                            this.pauseButton.getWidth() &&
                        y > this.getHeight() -
                            this.pauseButton.getHeight() &&
                        this.state == 2) {
                        // Tapping the same corner while paused resumes play, as '*' does.
                        if (this.soundOn && this.bgPlayer != null) {
                            this.bgPlayer.start();
                        }

                        this.timer = new Timer();
                        this.tickTask = new GameTickTask(this);
                        this.timer.schedule(this.tickTask,
                            1500L, 1500L);
                        this.suspended = false;
                        this.paused = false;
                    }
                    else if (x >
                            this.getWidth() -
                            this.menuBackButton.getWidth() &&
                        y > this.getHeight() -
                            this.menuBackButton.getHeight()) {
                        try {
                            // The back button suspends a running game, so the menu offers
                            // CONTINUE.
                            if (this.state == 2) {
                                this.timer.cancel();
                                this.suspended = true;
                            }

                            this.state = 10;
                            this.repaint();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                if (x < 40 &&
                    y > (this.getHeight() -
                        this.leftArrow.getHeight()) /
                        2 -
                        this.touchMargin &&
                    y < (this.getHeight() -
                        this.leftArrow.getHeight()) /
                        2 +
                        this.touchMargin) {
                    // On the sound panel the left arrow lowers the volume and the right arrow
                    // raises it, within 0 to 5.
                    if (this.soundOn && this.volumeLevel > 0) {
                        --this.volumeLevel;
                        this.bgVolume.setLevel(this.volumeLevel * 20);
                        this.fallVolume.setLevel(this.volumeLevel * 20);
                    }

                    this.state = 3;
                    this.repaint();
                }
                else if (x > this.getWidth() -
                        this.rightArrow.getWidth() -
                        this.touchMargin &&
                    x < this.getWidth() -
                        this.rightArrow.getWidth() +
                        this.touchMargin &&
                    y > (this.getHeight() -
                        this.rightArrow.getHeight()) /
                        2 -
                        this.touchMargin &&
                    y < (this.getHeight() -
                        this.rightArrow.getHeight()) /
                        2 +
                        this.touchMargin) {
                    if (this.soundOn && this.volumeLevel < 5) {
                        ++this.volumeLevel;
                        this.bgVolume.setLevel(this.volumeLevel * 20);
                        this.fallVolume.setLevel(this.volumeLevel * 20);
                    }

                    this.state = 3;
                    this.repaint();
                }

                // The back button returns to the menu.
                if (x >=
                    this.getWidth() -
                    this.menuBackButton.getWidth() &&
                    x < this.getWidth() &&
                    y >
                    this.getHeight() -
                    this.menuBackButton.getHeight() &&
                    y < this.getHeight()) {
                    this.state = 10;
                    this.repaint();
                }
                break;

            case 4:
                if (x >=
                    this.getWidth() -
                    this.menuBackButton.getWidth() &&
                    x < this.getWidth() &&
                    y >
                    this.getHeight() -
                    this.menuBackButton.getHeight() &&
                    y < this.getHeight()) {
                    this.state = 10;
                    this.repaint();
                }
                break;

            case 5:
                if (x >=
                    this.getWidth() -
                    this.menuBackButton.getWidth() &&
                    x < this.getWidth() &&
                    y >
                    this.getHeight() -
                    this.menuBackButton.getHeight() &&
                    y < this.getHeight()) {
                    this.state = 10;
                    this.repaint();
                }
                break;

            case 6:
                if (x >=
                    this.getWidth() -
                    this.menuBackButton.getWidth() &&
                    x < this.getWidth() &&
                    y >
                    this.getHeight() -
                    this.menuBackButton.getHeight() &&
                    y < this.getHeight()) {
                    this.state = 10;
                    this.repaint();
                }
                break;

            case 10:
                if (x >=
                    this.getWidth() / 2 -
                    this.touchMargin &&
                    x < this.getWidth() /
                    2 +
                    this.touchMargin &&
                    y >= 0 &&
                    y < this.upArrow.getHeight() +
                    this.touchMargin) {
                    // Touch up and down follow the same wrap rules as the key handler.
                    --this.menuIndex;
                    if (!this.suspended && this.savedValues.size() <= 0) {
                        if (this.menuIndex < 2) {
                            this.menuIndex = 7;
                        }
                    }
                    else if (this.menuIndex <= 0) {
                        this.menuIndex = 7;
                    }
                }

                if (x >=
                    this.getWidth() / 2 -
                    this.touchMargin &&
                    x < this.getWidth() /
                    2 +
                    this.touchMargin &&
                    y >
                    this.getHeight() -
                    this.downArrow.getHeight() -
                    this.touchMargin &&
                    y < this.getHeight()) {
                    if (!this.suspended && this.savedValues.size() <= 0) {
                        if (this.menuIndex > 6) {
                            this.menuIndex = 2;
                        }
                        else {
                            ++this.menuIndex;
                        }
                    }
                    else if (this.menuIndex > 6) {
                        this.menuIndex = 1;
                    }
                    else {
                        ++this.menuIndex;
                    }
                }

                if (x >= this.getWidth() -
                    this.fireButton.getWidth() &&
                    x < this.getWidth() &&
                    y >
                    this.getHeight() -
                    this.fireButton.getHeight() &&
                    y < this.getHeight()) {
                    // The fire image at the bottom right selects the highlighted entry, so a tap
                    // there does what FIRE does.
                    this.state = this.menuIndex;
                    // A touch START resets lives, level and score, drops any suspended or saved
                    // game and rebuilds level 1, as the key path does.
                    if (this.state == 2) {
                        this.timer = new Timer();
                        this.tickTask = new GameTickTask(this);
                        this.timer.schedule(this.tickTask, 0L, 1500L);
                        this.lives = 3;
                        this.level = 1;
                        this.score = 0;
                        if (this.suspended) {
                            this.suspended = false;
                            this.paused = false;
                        }

                        SaveStore.reset("PamolonaBullRun");
                        this.resetLevel();
                        this.repaint();
                    }
                }
                break;

            default:
                break;
        }
    }

    /** Touch release clears the movement flags set in pointerPressed. */
    public final void pointerReleased(int x, int y) {
        // Only during play: a release inside a movement zone clears that zone's flag, and the
        // zones match pointerPressed exactly.
        if (this.state == 2) {
            if (x >= this.getWidth() /
                    2 -
                    this.touchMargin &&
                x < this.getWidth() /
                    2 +
                    this.touchMargin &&
                y >= 0 &&
                y < this.upArrow.getHeight() +
                    this.touchMargin) {
                this.moveUp = false;
            }

            if (x >= this.getWidth() /
                    2 -
                    this.touchMargin &&
                x < this.getWidth() /
                    2 +
                    this.touchMargin &&
                y > this.getHeight() -
                    this.downArrow.getHeight() -
                    this.touchMargin &&
                y < this.getHeight()) {
                this.moveDown = false;
            }

            if (x < 40 &&
                y > (this.getHeight() -
                    this.leftArrow.getHeight()) /
                    2 -
                    this.touchMargin &&
                y < (this.getHeight() -
                    this.leftArrow.getHeight()) /
                    2 +
                    this.touchMargin) {
                this.moveLeft = false;
            }

            if (x > this.getWidth() -
                    this.rightArrow.getWidth() -
                    this.touchMargin &&
                x < this.getWidth() -
                    this.rightArrow.getWidth() +
                    this.touchMargin &&
                y > (this.getHeight() -
                    this.rightArrow.getHeight()) /
                    2 -
                    this.touchMargin &&
                y < (this.getHeight() -
                    this.rightArrow.getHeight()) /
                    2 +
                    this.touchMargin) {
                this.moveRight = false;
            }
        }
    }

    /**
     * Render/update loop: steps the logo and splash screens, moves and clamps
     * the runner, recycles objects and plays the level-end sequence.
     */
    public final void run() {
        // Off-screen buffer graphics; the finish sequence draws the road into it.
        Graphics graphics = this.getGraphics();

        while (this.running) {
            try {
                // While suspended (paused, on the menu, crashed, hidden or between levels),
                // nothing here advances. The quit and pause overlays below still draw.
                if (!this.suspended) {
                    // The logo and the splash each stay for two seconds. Both checks run in one
                    // pass, so the menu appears four seconds after start.
                    if (this.state == 9) {
                        Thread.sleep(2000L);
                        this.state = 8;
                        this.repaint();
                    }

                    if (this.state == 8) {
                        Thread.sleep(2000L);
                        this.state = 10;
                        this.repaint();
                    }

                    if (this.state == 2) {
                        // Example: timeLimit 40 and ticks 12 give 28 left, the value the HUD
                        // shows.
                        this.timeLeft = this.timeLimit - this.ticks;
                        if (this.timeLeft > 0L) {
                            // A tile below the bottom edge jumps to one tile height above the top,
                            // so the two tiles keep alternating.
                            if (this.roadSprite
                                    .getY() >
                                this.getHeight()) {
                                this.roadSprite
                                    .setPosition(0,
                                        -this.roadImage.getHeight());
                            }

                            if (this.roadSprite2
                                    .getY() >
                                this.getHeight()) {
                                this.roadSprite2
                                    .setPosition(0,
                                        -this.roadImage.getHeight());
                            }

                            // The clamps run before this pass's movement, so a step past a bound
                            // is pulled back on the next pass.
                            if (this.runner
                                    .getX() < this.leftBound) {
                                this.runner
                                    .setPosition(this.leftBound,
                                        this.runner
                                            .getY());
                            }

                            if (this.runner
                                    .getX() > this.rightBound) {
                                this.runner
                                    .setPosition(this.rightBound,
                                        this.runner
                                            .getY());
                            }

                            if (this.runner.getY() < 0) {
                                this.runner
                                    .setPosition(this.runner
                                        .getX(), 0);
                            }

                            // Lowest allowed Y: on a 640-pixel screen with a 64-pixel player, 480
                            // - 48 = 432.
                            if (this.runner
                                    .getY() >
                                3 *
                                    this.getHeight() /
                                    4 -
                                    3 *
                                    this.runner
                                        .getHeight() /
                                    4) {
                                this.runner
                                    .setPosition(this.runner
                                        .getX(),
                                        3 *
                                            this.getHeight() /
                                            4 -
                                            3 *
                                            this.runner
                                                .getHeight() /
                                            4);
                            }

                            // A coin that passes below the screen comes back above it at a new
                            // position. Each coin has its own margin below the bottom: 70, 50 and
                            // 10 pixels.
                            if (this.coinSprite1
                                    .getY() >
                                this.getHeight() +
                                    70) {
                                this.coinX1 = this.randomX();
                                this.coinY1 = -Math.abs(
                                    this.random
                                        .nextInt() %
                                    this.getHeight());
                                this.coinSprite1
                                    .setPosition(this.coinX1,
                                        this.coinY1);
                            }

                            if (this.coinSprite2
                                    .getY() >
                                this.getHeight() +
                                    50) {
                                this.coinX2 = this.randomX();
                                this.coinY2 = -Math.abs(
                                    this.random
                                        .nextInt() %
                                    this.getHeight());
                                this.coinSprite2
                                    .setPosition(this.coinX2,
                                        this.coinY2);
                            }

                            if (this.coinSprite3
                                    .getY() >
                                this.getHeight() +
                                    10) {
                                this.coinX3 = this.randomX();
                                this.coinY3 = -Math.abs(
                                    this.random
                                        .nextInt() %
                                    this.getHeight() /
                                    2);
                                this.coinSprite3
                                    .setPosition(this.coinX3,
                                        this.coinY3);
                            }

                            // Of the pressed keys, only the first direction in the order left,
                            // right, up, down moves the player each pass. The touch flags below
                            // add to that and can combine.
                            int keyStates = this.getKeyStates();
                            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                                this.runner.move(-this.speed, 0);
                            }
                            else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                                this.runner.move(this.speed, 0);
                            }
                            else if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                                this.runner.move(0, -this.speed);
                            }
                            else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                                this.runner.move(0, this.speed);
                            }

                            if (this.moveUp) {
                                this.runner
                                    .move(0, -this.speed);
                            }

                            if (this.moveDown) {
                                this.runner
                                    .move(0, this.speed);
                            }

                            if (this.moveLeft) {
                                this.runner
                                    .move(-this.speed, 0);
                            }

                            if (this.moveRight) {
                                this.runner
                                    .move(this.speed, 0);
                            }

                            for (int i = 0; i <
                                    this.hurdles.size();
                                 ++i) {
                                // A hurdle that has risen above y -50 respawns: hurdle 0 below the
                                // screen, each other hurdle just under the one before it.
                                if (((Sprite)this.hurdles
                                        .elementAt(i))
                                        .getY() < -50) {
                                    this.hurdleXs[i] =
                                        this.randomX();
                                    if (i != 0) {
                                        this.hurdleYs[i] =
                                            ((Sprite)this
                                                .hurdles
                                                .elementAt(i -
                                                    1)).getY() +
                                            ((Sprite)this
                                                .hurdles
                                                .elementAt(i -
                                                    1)).getHeight();
                                    }
                                    else {
                                        this.hurdleYs[i] =
                                            this.randomStartY();
                                    }

                                    ((Sprite)this.hurdles
                                        .elementAt(i))
                                        .setPosition(this.hurdleXs[i],
                                            this.hurdleYs[i]);
                                }
                            }

                            // The gem, falling one pixel a frame, is sent back up once it is two
                            // screen heights down.
                            if (!this.exitPrompt &&
                                this.gemY >
                                    2 *
                                    this.getHeight()) {
                                this.gemX = this.randomX();
                                this.gemY = -this.getHeight() - 150;
                            }

                            // The cloak lasts until three more units of time have run out. Taken
                            // with 30 left, it ends when timeLeft reaches 27, since 30 >= 27 +
                            // 3.
                            if (this.gemActive &&
                                this.gemTakenAt >=
                                    this.timeLeft + 3L) {
                                this.gemActive = false;
                                this.crashed = false;
                            }

                            // Waits 8 ms, then requests a repaint; paint draws and moves the scene
                            // and tests collisions.
                            Thread.sleep(8L);
                            this.repaint();
                        }
                        else if (this.timeLeft <= 0L) {
                            // time is up: the runner runs off the top to the finish line
                            graphics.drawImage(this.roadImage, 0, 0,
                                0);
                            // Each finish pass draws a normal frame, which still applies
                            // drawGame's own motion, then makes the extra finish moves and flushes
                            // the buffer itself.
                            Graphics frameGraphics = this.getGraphics();
                            this.drawGame(frameGraphics);
                            // The player climbs 5 pixels a pass until above -finishOffset; from y
                            // 300 that takes 70 passes. Meanwhile the finish line slides down to
                            // about -4, and the other sprites climb until they are above -50.
                            if (this.runner.getY() > -this.finishOffset) {
                                this.runner.move(0, -5);
                                if (this.finalSprite.getY() < -4) {
                                    this.finalSprite.move(0, 5);
                                }

                                for (int i = 0; i <
                                        this.bulls.size(); ++i) {
                                    if (((Sprite)this
                                            .bulls.elementAt(i))
                                            .getY() > -50) {
                                        ((Sprite)this
                                            .bulls.elementAt(i))
                                            .move(0, -5);
                                    }
                                }

                                for (int i = 0; i <
                                        this.hurdles.size(); ++i) {
                                    if (((Sprite)this
                                            .hurdles.elementAt(i))
                                            .getY() > -50) {
                                        ((Sprite)this
                                            .hurdles.elementAt(i))
                                            .move(0, -5);
                                    }
                                }

                                for (int i = 0; i <
                                        this.runningMen.size(); ++i) {
                                    if (((Sprite)this
                                            .runningMen
                                            .elementAt(i))
                                            .getY() > -50 &&
                                            ((Sprite)this
                                                .runningMen
                                                .elementAt(i))
                                                .getFrameSequenceLength() !=
                                                3) {
                                        ((Sprite)this
                                            .runningMen
                                            .elementAt(i))
                                            .move(0, -5);
                                    }
                                }

                                this.flushGraphics();
                                Thread.sleep(8L);
                            }
                            else {
                                try {
                                    if (this.soundOn &&
                                        this.bgPlayer != null) {
                                        this.bgPlayer.stop();
                                    }

                                    // Level done: the music stops and updates halt while the
                                    // message shows.
                                    ++this.level;
                                    this.suspended = true;
                                    // Levels 1 to 4 go straight on to the next level after 500 ms.
                                    // Completing level 5 makes level 6, which takes the branch
                                    // below.
                                    if (this.level < 6) {
                                        frameGraphics.drawImage(
                                            Image.createImage("/levelcomp.png"),
                                            this.getWidth() / 2,
                                            this.getHeight() / 2,
                                            3);
                                        this.flushGraphics();
                                        Thread.sleep(500L);
                                        this.state = 2;
                                        this.clearState();
                                        this.resetLevel();
                                    }
                                    else if (this.level >= 5) {
                                        this.suspended = true;
                                        this.timer.cancel();
                                        if (this.soundOn &&
                                            this.bgPlayer != null) {
                                            this.bgPlayer.stop();
                                        }

                                        this.store.open("highscore");
                                        // Scores under 100 get a leading 0, so 45 is stored as 045
                                        // and 5 as 05.
                                        if (this.score < 100) {
                                            this.store.save("0" +
                                                String.valueOf(this.score));
                                        }
                                        else {
                                            this.store.save(String
                                                .valueOf(this.score));
                                        }

                                        this.store.close();
                                        this.drawGame(frameGraphics);
                                        frameGraphics.drawImage(Image.createImage("/youwon.png"),
                                            this.getWidth() /
                                                2,
                                            this.getHeight() /
                                                2,
                                            3);
                                        this.flushGraphics();
                                        Thread.sleep(600L);
                                        // Everything then returns to level 1 with 3 lives on the
                                        // menu. The tick timer stays cancelled until START or
                                        // CONTINUE.
                                        this.clearState();
                                        this.state = 10;
                                        this.level = 1;
                                        this.lives = 3;
                                        this.score = 0;
                                        this.resetLevel();
                                        this.repaint();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // The quit prompt is redrawn and flushed on every pass while it shows; continue
                // skips the pause overlay.
                if (this.state == 2 &&
                    this.exitPrompt) {
                    try {
                        Graphics promptGraphics = this.getGraphics();
                        this.drawBackground(promptGraphics);
                        promptGraphics.drawImage(this.exitImage,
                            (this.getWidth() -
                                this.exitImage
                                    .getWidth()) /
                                2,
                            this.getHeight() /
                                2, 0);
                        promptGraphics.drawImage(this.exitNoImage, 0,
                            this.getHeight() -
                                this.exitNoImage.getHeight(),
                            0);
                        promptGraphics.drawImage(this.exitYesImage,
                            this.getWidth() -
                                this.exitYesImage
                                    .getWidth(),
                            this.getHeight() -
                                this.exitYesImage
                                    .getHeight(),
                            0);
                        this.flushGraphics();
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                // The pause overlay is drawn from this thread as well as by paint.
                if (this.state == 2 && this.paused) {
                    Graphics pauseGraphics = this.getGraphics();
                    this.drawBackground(pauseGraphics);
                    pauseGraphics.drawImage(this.pausedImage,
                        this.getWidth() / 2,
                        this.getHeight() / 2, 3);
                    this.flushGraphics();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Releases game assets to free memory before a new game/level. */
    private void clearState() {
        // Drops the sprite, image and vector references. resetLevel must follow before the next
        // frame, because drawGame and run() dereference these fields, and every caller in this
        // class does call it next.
        this.roadImage = null;
        if (this.roadSprite != null) {
            this.roadSprite = null;
        }

        if (this.roadSprite2 != null) {
            this.roadSprite2 = null;
        }

        if (this.runner != null) {
            this.runner = null;
        }

        if (this.gemSprite != null) {
            this.gemSprite = null;
        }

        if (this.bulls != null && this.bulls.size() > 0) {
            this.bulls.removeAllElements();
            this.bulls = null;
        }

        if (this.runningMen != null && this.runningMen.size() > 0) {
            this.runningMen.removeAllElements();
            this.runningMen = null;
        }

        if (this.hurdles != null && this.hurdles.size() > 0) {
            this.hurdles.removeAllElements();
            this.hurdles = null;
        }

        if (this.finalSprite != null) {
            this.finalSprite = null;
        }

        if (this.items != null && this.items.size() > 0) {
            this.items.removeAllElements();
            this.items = null;
        }

        // A loaded save is dropped here too; resetLevel then replaces it with an empty vector.
        if (this.savedValues != null && this.savedValues.size() > 0) {
            this.savedValues.removeAllElements();
            this.savedValues = null;
        }
    }
}
