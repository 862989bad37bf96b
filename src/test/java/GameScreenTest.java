/*
 * Starts EMidlet in MicroEmulator once per JVM and, before each later test, starts the MIDlet
 * again on the same emulator, then takes the GameScreen it makes current. Tests drive that screen
 * through the emulator's DisplayAccess key and pointer events, and they read and overwrite its
 * private fields by reflection to force situations such as an expired clock, a crash or a pickup.
 * The game moves on its own thread and timer, so every expectation is polled through await. After
 * each test, stop parks the screen on the menu, halts its loop and timer and deletes every record
 * store, so no test inherits a saved game or a high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real EMidlet in MicroEmulator (headless, in-memory record stores) and drives the
 * GameScreen it shows through the host's key and pointer events.
 */
public class GameScreenTest {
    /**
     * Arrow and fire keys use the negative codes the device sends; KEY_5, STAR and POUND are the
     * character codes of '5', '*' and '#'.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static final int KEY_5 = 53, STAR = 42, POUND = 35;
    /**
     * Static because Headless.main runs only for the first test; later tests reuse this handle to
     * restart the MIDlet.
     */
    private static Common emulator;

    private MIDlet midlet;
    private GameScreen screen;

    /**
     * A condition for await to poll. It may throw, so lambdas can read fields by reflection
     * directly.
     */
    interface Check {
        boolean holds() throws Exception;
    }

    @Before
    public void launch() throws Exception {
        // Only the first launch boots the emulator with the device description and the MIDlet
        // class. Its private static Common instance is then read by reflection, because later
        // launches need it for initMIDlet.
        if (emulator == null) {
            Headless.main(new String[] {"--appclassloader", "system",
                "--device", "device/phone.xml", "EMidlet"});
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            emulator = (Common)instance.get(null);
        } else {
            emulator.initMIDlet(true);
        }
        this.midlet = MIDletBridge.getCurrentMIDlet();
        // startApp builds the canvas and makes it current on the emulator's side, so the cast
        // waits until a current displayable exists.
        await("the game canvas", () -> Display.getDisplay(this.midlet).getCurrent() != null);
        this.screen = (GameScreen)Display.getDisplay(this.midlet).getCurrent();
    }

    @After
    public void stop() throws Exception {
        // The next start hides this canvas, and hiding a game in play would save it.
        set("state", 10);
        set("running", false);
        // Cancelling the timer keeps ticks from changing after the test has ended.
        Object timer = get("timer");
        if (timer != null) {
            ((java.util.Timer)timer).cancel();
        }
        // Deleting every store is what lets savedGame and records start each test from nothing.
        for (String name : stores()) {
            RecordStore.deleteRecordStore(name);
        }
    }

    // ---- the jobs ----

    @Test
    public void startShowsLogoThenSplashThenMenu() throws Exception {
        // Appends a state only when it differs from the last one seen, polling every 5 ms. The
        // menu state ends the loop before it is recorded, so it is added afterwards, and the
        // expected list is logo 9, splash 8, menu 10.
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        while (num("state") != 10 && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != num("state")) {
                seen.add(num("state"));
            }
            Thread.sleep(5);
        }
        seen.add(num("state"));
        assertEquals(Arrays.asList(9, 8, 10), seen);
    }

    @Test
    public void menuSelectionWrapsWithinStartToExitAndTouchFireOpensEntry() throws Exception {
        toMenu();
        assertEquals(2, num("menuIndex"));
        // With no game to continue the menu runs from START (2) to EXIT (7), so UP from 2 wraps to
        // 7 and DOWN from 7 wraps back to 2.
        key(UP);
        await("wrap up to EXIT", () -> num("menuIndex") == 7);
        key(DOWN);
        await("wrap down to START", () -> num("menuIndex") == 2);
        // In this device's coordinates a touch near the top acts as UP, one at the bottom centre
        // as DOWN, and one at (330, 610) as FIRE.
        touch(180, 10);
        await("touch up wraps to EXIT", () -> num("menuIndex") == 7);
        touch(180, 630);
        await("touch down wraps to START", () -> num("menuIndex") == 2);
        touch(180, 630);
        await("touch down to SOUND", () -> num("menuIndex") == 3);
        touch(330, 610);
        await("touch fire opens SOUND", () -> num("state") == 3);
        key(FIRE);
        await("FIRE goes back", () -> num("state") == 10);
    }

    @Test
    public void startPlaysLevelOneWhileTheRunnerMovesInsideTheRoad() throws Exception {
        toMenu();
        // A player looks at the menu first; the game thread spins there meanwhile.
        Thread.sleep(3000);
        startGame();
        assertEquals(1, num("level"));
        assertEquals(3, num("lives"));
        assertEquals(0, num("score"));
        await("the clock counts down", () -> num("timeLeft") > 0 && num("timeLeft") < 40);
        // Keeps the cloak on so that men and hurdles cannot end the run while the runner is
        // steered into the corners.
        shield();
        Sprite runner = (Sprite)get("runner");
        int speed = num("speed");
        DisplayAccess display = display();
        // Holding the pointer at the left edge at mid-height steers the runner left for as long as
        // the press lasts.
        display.pointerPressed(10, 300);
        await("the touch arrow moves the runner to the left edge",
            () -> runner.getX() <= num("leftBound"));
        // Holding on past the bound checks that the runner overshoots it by at most one speed
        // step.
        Thread.sleep(300);
        display.pointerReleased(10, 300);
        assertTrue(runner.getX() >= num("leftBound") - speed);
        display.keyPressed(UP);
        await("UP moves it to the top", () -> runner.getY() <= 0);
        Thread.sleep(300);
        display.keyReleased(UP);
        assertTrue(runner.getY() >= -speed);
        display.keyPressed(RIGHT);
        await("RIGHT moves it to the right edge", () -> runner.getX() >= num("rightBound"));
        Thread.sleep(300);
        display.keyReleased(RIGHT);
        Thread.sleep(100);
        // The right bound must reach at least three quarters of the screen width less rightInset,
        // which is where the coins end on the right.
        assertTrue("the right edge reaches the coins' right end",
            runner.getX() >= 3 * this.screen.getWidth() / 4 - num("rightInset"));
        // The position is sampled after a short settle, and again 300 ms later; equal values show
        // that releasing the key stops the runner.
        int stopped = runner.getX();
        assertTrue(stopped <= num("rightBound") + speed);
        Thread.sleep(300);
        assertEquals("the runner stops on release", stopped, runner.getX());
    }

    @Test
    public void coinsScoreAndFromLevelThreeTheGemGivesACloakForThreeUnits() throws Exception {
        startGame();
        // Coins are first moved far above the road, so none can be picked up before its turn.
        for (int coin = 1; coin <= 3; ++coin) {
            set("coinY" + coin, -5000);
        }
        // Coin n is worth 5 × n: coin 1 adds 5, coin 2 adds 10 and coin 3 adds 15, and each pickup
        // must add exactly that.
        int[] worth = {5, 10, 15};
        for (int coin = 1; coin <= 3; ++coin) {
            int before = num("score");
            awaitPickup("coin " + coin, "coinX" + coin, "coinY" + coin,
                () -> num("score") != before);
            assertEquals(before + worth[coin - 1], num("score"));
        }
        set("level", 2);
        Sprite runner = (Sprite)get("runner");
        set("gemX", runner.getX());
        set("gemY", runner.getY());
        // The gem sits on the runner at level 2 for half a second, yet gemActive stays false, so
        // the gem counts only from level 3.
        Thread.sleep(500);
        assertFalse("no gem before level 3", flag("gemActive"));
        set("level", 3);
        awaitPickup("the gem", "gemX", "gemY", () -> flag("gemActive"));
        ((java.util.Timer)get("timer")).cancel();
        set("ticks", (int)(40 - num("gemTakenAt") + 2));
        // The timer is cancelled, so ticks stays where it is set. The test treats gemTakenAt as
        // the time left when the gem was taken, so 40 − gemTakenAt is the tick of the pickup. With
        // gemTakenAt 37, ticks 5 is two units later and the cloak holds; ticks 6 is three units
        // later and it ends.
        Thread.sleep(300);
        assertTrue("the cloak lasts two units", flag("gemActive"));
        set("ticks", (int)(40 - num("gemTakenAt") + 3));
        await("the cloak ends after three units", () -> !flag("gemActive"));
    }

    @Test
    public void aCrashCostsALifeAndRebuildsTheLevelAndTheLastLifeEndsTheGame() throws Exception {
        startGame();
        // Eleven steps of −1 stand in for the men's steps so the test can see whether the array is
        // replaced.
        int[] flipped = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        set("runnerSpeeds", flipped);
        Sprite runner = (Sprite)get("runner");
        crash();
        await("a life is lost", () -> num("lives") == 2);
        // The rebuild shows as a new runner Sprite, not as a change of state: play (2) continues.
        await("the level is rebuilt", () -> get("runner") != null && get("runner") != runner);
        assertEquals(2, num("state"));
        // The men flip their steps again as soon as they run, so only the fresh array is certain.
        assertNotSame("the men's steps are built anew", flipped, get("runnerSpeeds"));

        set("lives", 1);
        set("level", 2);
        set("score", 40);
        crash();
        await("game over returns to the menu", () -> num("state") == 10);
        assertEquals(1, num("level"));
        assertEquals(3, num("lives"));
        assertEquals(0, num("score"));
        // The START touch after game over builds level 1 again, with two running men.
        touch(330, 610);
        await("touch START builds level 1's men", () -> num("state") == 2
            && num("runningManCount") == 2);
    }

    @Test
    public void timeUpFinishesTheLevelAndAfterLevelFiveSavesTheScore() throws Exception {
        // Setting ticks to 40 uses up level 1's time. The game stays in play (2), moves to level 2
        // and restarts its clock, so timeLeft rises above 30.
        startGame();
        shield();
        set("ticks", 40);
        await("the next level", () -> num("level") == 2);
        assertEquals(2, num("state"));
        await("its clock starts again", () -> num("timeLeft") > 30);

        shield();
        // Coins are moved away so that no pickup changes the score of 85 before level 5 ends.
        for (int coin = 1; coin <= 3; ++coin) {
            set("coinY" + coin, -5000);
        }
        set("level", 5);
        set("score", 85);
        set("ticks", 40);
        await("the menu after the last level", () -> num("state") == 10);
        assertEquals(1, num("level"));
        assertEquals(0, num("score"));
        // Finishing level 5 saves the score in the "highscore" store, where 85 is stored as "085",
        // and resets level and score.
        assertEquals(Arrays.asList("085"), records("highscore"));
    }

    @Test
    public void starOrTouchPausesAndResumesTheClock() throws Exception {
        startGame();
        shield();
        key(STAR);
        await("paused", () -> flag("paused"));
        // The paused clock must not advance during assertClockStopped's wait; after resuming it
        // must advance again.
        assertClockStopped();
        key(STAR);
        await("resumed", () -> !flag("paused"));
        int ticks = num("ticks");
        await("the clock runs again", () -> num("ticks") > ticks);

        // A touch at the bottom-left corner toggles pause in the same way as '*'.
        touch(10, 630);
        await("touch pauses", () -> flag("paused"));
        assertClockStopped();
        touch(10, 630);
        await("touch resumes", () -> !flag("paused"));
    }

    @Test
    public void poundOrTouchMenuSuspendsAndContinueResumesWhereItWas() throws Exception {
        startGame();
        shield();
        set("score", 30);
        Sprite runner = (Sprite)get("runner");
        // '#' opens the menu with the game suspended. The menu then starts on START (2), so five
        // DOWNs reach EXIT (7).
        key(POUND);
        await("the menu", () -> num("state") == 10 && flag("suspended"));
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(DOWN);
        await("down to EXIT", () -> num("menuIndex") == 7);
        key(DOWN);
        // While a game is suspended the range grows to CONTINUE (1) through EXIT (7), and both
        // ends wrap to each other.
        await("wrap down to CONTINUE", () -> num("menuIndex") == 1);
        key(UP);
        await("wrap up to EXIT", () -> num("menuIndex") == 7);
        key(DOWN);
        key(FIRE);
        await("the game goes on", () -> num("state") == 2 && !flag("suspended"));
        // The same runner Sprite and the kept score show that CONTINUE resumed the game instead of
        // rebuilding the level.
        assertSame(runner, get("runner"));
        assertEquals(30, num("score"));

        // In play, a touch at (330, 620) opens the menu; on the suspended menu the same spot
        // continues the game.
        touch(330, 620);
        await("touch menu", () -> num("state") == 10 && flag("suspended"));
        touch(330, 620);
        await("touch CONTINUE", () -> num("state") == 2 && !flag("suspended"));
        assertSame(runner, get("runner"));
    }

    @Test
    public void exitSavesTheGameThatContinueLoadsOnTheNextStart() throws Exception {
        // The first exit saves level 2 and score 60. The second launch starts a new game over that
        // save, and its exit must replace it with level 4, score 120 and two lives.
        startGame();
        set("level", 2);
        set("score", 60);
        exitFromMenu();

        launch();
        startGame(); // START, over the saved game
        set("level", 4);
        set("score", 120);
        set("lives", 2);
        exitFromMenu();

        launch();
        toMenu();
        // A saved game makes CONTINUE (1) available, so one UP from START reaches it.
        key(UP);
        await("CONTINUE offered", () -> num("menuIndex") == 1);
        key(FIRE);
        await("the saved game", () -> num("state") == 2);
        assertEquals(4, num("level"));
        assertEquals(120, num("score"));
        assertEquals(2, num("lives"));
        // Loading the saved game deletes its store, so no store besides "highscore" is left.
        assertNull("the saved game is deleted", savedGame());
    }

    @Test
    public void soundArrowsStepTheVolumeWithinZeroToFive() throws Exception {
        toMenu();
        key(DOWN);
        key(FIRE);
        await("SOUND", () -> num("state") == 3);
        // The volume starts at its top, 5. RIGHT at 5 leaves it there, so the later LEFT gives 4.
        assertEquals(5, num("volumeLevel"));
        key(RIGHT);
        key(LEFT);
        await("left lowers", () -> num("volumeLevel") == 4);
        touch(10, 300);
        await("touch left lowers", () -> num("volumeLevel") == 3);
        touch(345, 300);
        await("touch right raises", () -> num("volumeLevel") == 4);
        // Six LEFTs from 4 would go below zero, yet the volume stops at 0. Here '5' acts as back.
        for (int i = 0; i < 6; ++i) {
            key(LEFT);
        }
        key(KEY_5);
        await("'5' goes back", () -> num("state") == 10);
        assertEquals(0, num("volumeLevel"));
        key(FIRE);
        await("SOUND again", () -> num("state") == 3);
        key(RIGHT);
        await("right raises", () -> num("volumeLevel") == 1);
        key(POUND);
        await("'#' goes back", () -> num("state") == 10);
        key(FIRE);
        await("SOUND again", () -> num("state") == 3);
        touch(330, 620);
        await("touch back", () -> num("state") == 10);
    }

    @Test
    public void highScoresShowHighestFirstComparedAsNumbers() throws Exception {
        toMenu();
        // Stored in the order 07, 120, 010, 085. loadHighScores inserts each score before the
        // first smaller number: 07 gives [07]; 120 goes in front; 010 passes 120 and stops at 07;
        // 085 passes 120 and stops at 010. The result is 120, 085, 010, 07, where a string sort
        // would differ.
        RecordStore store = RecordStore.openRecordStore("highscore", true);
        for (String score : new String[] {"07", "120", "010", "085"}) {
            store.addRecord(score.getBytes(), 0, score.length());
        }
        store.closeRecordStore();
        key(DOWN);
        key(DOWN);
        key(FIRE);
        await("HIGHSCORE", () -> num("state") == 4);
        Thread.sleep(300);
        final List<String> rows = new ArrayList<>();
        // A Graphics that records each drawString text and ignores images captures the rows paint
        // writes. Each row is a rank, spaces, a dot and the score exactly as stored.
        this.screen.paint(new Graphics() {
            public void drawImage(Image image, int x, int y, int anchor) {}

            public void drawString(String text, int x, int y, int anchor) {
                rows.add(text);
            }
        });
        assertEquals(Arrays.asList("1    .  120", "2    .  085", "3    .  010", "4    .  07"),
            rows);
        key(FIRE);
        await("back to the menu", () -> num("state") == 10);
    }

    @Test
    public void helpAndAboutOpenAndReturnToTheMenu() throws Exception {
        toMenu();
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        // HELP is state 5 and ABOUT is state 6. Coming back from HELP, one DOWN followed by '5'
        // opens ABOUT, so '5' works like FIRE on the menu.
        await("HELP", () -> num("state") == 5);
        touch(330, 620);
        await("touch back from HELP", () -> num("state") == 10);
        key(DOWN);
        key(KEY_5);
        await("'5' opens ABOUT", () -> num("state") == 6);
        key(POUND);
        await("'#' back from ABOUT", () -> num("state") == 10);
    }

    @Test
    public void exitFromTheMenuSavesAndEndsTheMidlet() throws Exception {
        upToExitAndFire();
        // With no game, EXIT still creates the saved-game store but adds no records, so the list
        // is empty rather than null.
        assertEquals("no game, nothing to continue", Arrays.asList(), savedGame());

        launch();
        startGame();
        set("score", 55);
        exitFromMenu();
        // The saved game holds three records in this order: level, score and lives.
        assertEquals(Arrays.asList("1", "55", "3"), savedGame());

        launch();
        // START begins a new game over the saved one. Losing its last life leaves nothing saved,
        // so the store is gone when EXIT is chosen.
        startGame(); // START, over the saved game, and lose it
        set("lives", 1);
        crash();
        upToExitAndFire();
        assertNull("the saved game went with START", savedGame());
    }

    @Test
    public void goingToTheBackgroundSavesAndAsksToExit() throws Exception {
        startGame();
        shield();
        set("score", 25);
        // A second hideNotify before any answer must not save twice; the saved game still has
        // exactly three records.
        this.screen.hideNotify();
        this.screen.hideNotify(); // sent to the background again before an answer
        assertTrue(flag("exitPrompt"));
        assertEquals(Arrays.asList("1", "25", "3"), savedGame());
        assertClockStopped();
        // '*' answers no: the game resumes and the save made on hiding is deleted.
        key(STAR);
        await("'*' resumes", () -> !flag("exitPrompt") && !flag("suspended"));
        assertNull("resuming drops the saved game", savedGame());

        this.screen.hideNotify();
        // On the exit prompt, a touch at bottom left answers no and one at bottom right answers
        // yes. Yes ends the MIDlet and keeps the save.
        touch(10, 630);
        await("touch no resumes", () -> !flag("exitPrompt") && !flag("suspended"));

        this.screen.hideNotify();
        touch(340, 630);
        await("touch yes exits", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
        assertEquals(Arrays.asList("1", "25", "3"), savedGame());
    }

    // ---- helpers ----

    private void toMenu() throws Exception {
        await("the menu", () -> num("state") == 10);
    }

    private void startGame() throws Exception {
        toMenu();
        // The menu has a runner of its own, so the start of play is recognised by a different
        // runner object, not by state alone.
        Object menuRunner = get("runner");
        key(FIRE);
        await("play", () -> num("state") == 2 && get("runner") != null
            && get("runner") != menuRunner);
    }

    /** '#' to the menu, UP to CONTINUE, then on UP to EXIT and FIRE. */
    private void exitFromMenu() throws Exception {
        key(POUND);
        key(UP);
        upToExitAndFire();
    }

    /** From the menu's first entry (START when there is no game), UP wraps to EXIT; FIRE. */
    private void upToExitAndFire() throws Exception {
        toMenu();
        key(UP);
        await("EXIT selected", () -> num("menuIndex") == 7);
        key(FIRE);
        await("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != this.midlet);
    }

    /** The cloak, kept on, so that men and hurdles cannot end the test's run. */
    private void shield() throws Exception {
        set("gemTakenAt", 0L);
        set("gemActive", true);
    }

    /**
     * Puts a coin or the gem on the runner, and back on it whenever it drifts past unpicked:
     * MicroEmulator's pixel-level collision works only while the frames involved are 0.
     */
    private void awaitPickup(String what, String x, String y, Check picked) throws Exception {
        // Whenever the item drifts below the runner's bottom edge unpicked, it is put back on the
        // runner, until the pickup check holds.
        Sprite runner = (Sprite)get("runner");
        set(x, runner.getX());
        set(y, runner.getY());
        await(what + " is picked up", () -> {
            if (picked.holds()) {
                return true;
            }
            if (num(y) > runner.getY() + runner.getHeight()) {
                set(x, runner.getX());
                set(y, runner.getY());
            }
            return false;
        });
    }

    /** Keeps a hurdle on the runner until it falls; the hurdles rise once ticks passes 2. */
    private void crash() throws Exception {
        set("ticks", 3);
        // Until the level has a runner and at least one hurdle, nothing is placed. After that the
        // first hurdle is forced 20 px below the runner's top on every poll until crashed is set.
        await("a crash", () -> {
            Sprite runner = (Sprite)get("runner");
            Vector hurdles = (Vector)get("hurdles");
            if (runner == null || hurdles == null || hurdles.isEmpty()) {
                return false; // the level is still being built
            }
            Sprite hurdle = (Sprite)hurdles.elementAt(0);
            // MicroEmulator's pixel-level collision reads past the image for later frames.
            hurdle.setFrame(0);
            hurdle.setPosition(runner.getX(), runner.getY() + 20);
            return flag("crashed");
        });
    }

    private void assertClockStopped() throws Exception {
        // Samples ticks, waits 1.7 s and requires the same value.
        int ticks = num("ticks");
        Thread.sleep(1700);
        assertEquals("the clock stands still", ticks, num("ticks"));
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private void key(int code) throws Exception {
        DisplayAccess display = display(); // the same one, when the press ends the MIDlet
        display.keyPressed(code);
        display.keyReleased(code);
        Thread.sleep(60);
    }

    private void touch(int x, int y) throws Exception {
        DisplayAccess display = display();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        Thread.sleep(60);
    }

    /**
     * The condition is checked before each 10 ms sleep, so one that already holds returns at once.
     * The test fails once 10 s have passed.
     */
    private static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /**
     * getDeclaredField finds only fields declared on GameScreen itself; setAccessible allows
     * private ones to be read and written.
     */
    private static Field field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private Object get(String name) throws Exception {
        return field(name).get(this.screen);
    }

    private int num(String name) throws Exception {
        // Reading through Number covers both int fields and the long gemTakenAt.
        return ((Number)get(name)).intValue();
    }

    private boolean flag(String name) throws Exception {
        return ((Boolean)get(name)).booleanValue();
    }

    /**
     * Boxed values are unwrapped into the field's type, so set("score", 40) writes an int field
     * and set("gemTakenAt", 0L) writes a long.
     */
    private void set(String name, Object value) throws Exception {
        field(name).set(this.screen, value);
    }

    private static List<String> stores() throws Exception {
        // listRecordStores returns null when no store exists, and an empty list stands in for
        // that.
        String[] names = RecordStore.listRecordStores();
        return names == null ? new ArrayList<String>() : Arrays.asList(names);
    }

    /** The records of the saved-game store, the one store besides "highscore"; null if none. */
    private static List<String> savedGame() throws Exception {
        // The test takes the first store not named "highscore" as the saved game. It returns an
        // empty list for a store with no records and null when there is no such store.
        for (String name : stores()) {
            if (!name.equals("highscore")) {
                return records(name);
            }
        }
        return null;
    }

    private static List<String> records(String name) throws Exception {
        // Opening with create set to false makes a missing store throw. Walking ids from 1 to the
        // next id returns the records in the order they were added.
        RecordStore store = RecordStore.openRecordStore(name, false);
        List<String> values = new ArrayList<>();
        for (int id = 1; id < store.getNextRecordID(); ++id) {
            values.add(new String(store.getRecord(id)));
        }
        store.closeRecordStore();
        return values;
    }
}
