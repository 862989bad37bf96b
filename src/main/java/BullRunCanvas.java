/*
 * Runs a MIDP lane-running game on a full-screen GameCanvas: a logo and splash sequence, an
 * image-based menu, a volume screen, high-score, help and about screens, and five timed levels.
 * One integer, gameState, picks the screen. paint draws it, and for some codes also changes state;
 * keyPressed switches it; the run loop on gameThread times the splash screens and drives play.
 * During play, run moves the runner, clamps positions and respawns objects, then asks for a
 * repaint. That paint draws the playfield, moves the scrolling objects and calls checkCollisions.
 * A java.util.Timer with a GameTimerTask is created whenever play starts or resumes and cancelled
 * whenever it stops, and progress and high scores pass through SaveStore record stores.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BullRunCanvas extends GameCanvas
  implements Runnable
{

  /**
   * Started by startGame. It runs run() until running turns false.
   */
  private Thread gameThread;
  /**
   * A new Timer and GameTimerTask are made each time play starts or resumes, because a
   * java.util.Timer cannot schedule again once it has been cancelled.
   */
  private Timer timer;
  private GameTimerTask gameTask;

  /**
   * Screen codes: 9 logo, 8 splash, 10 menu, 1 continue, 2 playing, 3 sound, 4 high scores, 5
   * help, 6 about, 7 exit. Codes 1 to 7 equal menuIndex, so choosing a menu row sets gameState to
   * that row's index.
   */
  private int gameState;
  private Image roadImage;
  private Sprite roadSprite;
  private Sprite roadSpriteBelow;
  private Image bullImage;
  private Sprite bullSprite;
  /**
   * Holds four animated bull-ani sprites sitting at the bottom lane positions. They do not move
   * during play and only rise during the end-of-level sequence.
   */
  private Vector bulls;
  private Sprite rockSprite;
  /**
   * Sprites cut from the same bull-ani frames. They start below the screen and climb by speed on
   * each painted frame once timeElapsed passes 2, and touching one knocks down the runner or an
   * enemy.
   */
  private Vector rocks;
  /**
   * Spawn coordinates, indexed like rocks. resetLevel asks for at most 4 rocks, well inside the
   * capacity of 15.
   */
  private int[] rockX;
  private int[] rockY;
  private Image runnerImage;
  private Sprite runner;
  private Image runnerAltImage;
  private Sprite enemy;
  /**
   * Running-man sprites. A frame-sequence length of 4 means running; 3 means knocked down, after
   * setImage switched them to the fallingman strip.
   */
  private Vector enemies;
  /**
   * A counter shared by every drawRockFrame call, not one per sprite.
   */
  private int spriteTick;
  private Vector items;
  private Image fallingManImage;
  private Image bullHitImage;
  /**
   * Set by the star key during play; isFrozen is always set with it.
   */
  private boolean isPaused;
  /**
   * Set by hideNotify. While it is set, paint and run show the exit prompt until star resumes or
   * pound exits.
   */
  private boolean inBackground;

  private Image finalImage;
  private Sprite finalSprite;
  private Image gameOverImage;
  private Random random;
  private String menuItems[] = {
    "CONTINUE", "START", "SOUND", "HIGHSCORE", "HELP", "ABOUT", "EXIT"
  };
  /**
   * Used for the time, level, score and lives numbers in the play HUD.
   */
  private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  private int screenWidth;
  private int screenHeight;
  /**
   * Menu rows are 18 px apart, and row i's top edge is at menuTop + 18 * i + 20.
   */
  private int menuSpacing;
  private int menuTop;
  /**
   * A counter shared by every drawBullFrame call, for the runner and all enemies together.
   */
  private int frameTick;
  /**
   * When set, it stops play logic in run, playfield drawing and collision checks in paint, and
   * frame advances. Pause, hide, knockdown, the in-game menu and level end all set it.
   */
  private boolean isFrozen;
  /**
   * run's loop exits when this turns false, which only exitGame does.
   */
  private boolean running;
  /**
   * Set by any contact with a running enemy or a rock. It only takes effect while no gem shield is
   * active, and it is cleared when a shield starts or ends.
   */
  private boolean runnerHit;
  /**
   * Pixels per step for runner input and rock climbing; the road scrolls at speed + 1.
   */
  private int speed;

  private Image volOnImage;
  private Image volOffImage;


  private Player bgMusic;
  private Player fallMusic;
  private VolumeControl bgVolume;
  private VolumeControl fallVolume;
  private Vector savedData;
  private Vector highScores;
  /**
   * run computes timeLeft as totalTime minus this. resetLevel zeroes it, so each level starts with
   * the full totalTime.
   */
  int timeElapsed;
  private int score;
  /**
   * Cleared when starting or stopping background music throws, in resetLevel or hideNotify. After
   * that, no music calls are made.
   */
  private boolean soundEnabled;
  private long timeLeft;
  private int totalTime;
  private int gemX;
  private int gemY;
  private Image gemImage;
  private Sprite gemSprite;
  /**
   * gemCollected is the shield flag. gemHitTime is the timeLeft value when the gem was taken, and
   * the shield lasts until timeLeft has dropped 3 below it.
   */
  private boolean gemCollected;
  private long gemHitTime;
  private int coin1X;
  private int coin1Y;
  private Image coin1Image;
  private Sprite coin1;
  private int coin2X;
  private int coin2Y;
  private Image coin2Image;
  private Sprite coin2;
  private int coin3X;
  private int coin3Y;
  private Image coin3Image;
  private Sprite coin3;
  private Image coverImage;
  private Sprite coverSprite;
  /**
   * The MIDlet that owns this canvas, used by exitGame to shut down.
   */
  private EMidlet midlet;
  private Image exitImage;
  private Image noImage;
  private Image yesImage;
  private Image pausedImage;

  private int level;
  /**
   * Starts at 3. It is restored from saved progress in state 1 and reset to 3 on game over, on a
   * win and on a new game.
   */
  private int lives;
  private SaveStore saveStore;
  /**
   * The highlighted menu row plus one. Its range is 1 to 7 when CONTINUE is shown and 2 to 7
   * otherwise.
   */
  private int menuIndex;
  /**
   * Runs from 0 to 5. Times 20 it gives the VolumeControl level 0 to 100 used for both players.
   */
  private int volume;
  private int rockCount;
  private int enemyCount;
  /**
   * At level end the runner climbs 3 px per pass until its y is -35 or less.
   */
  private int fallLimit;
  private int leftOffset;
  private int rightOffset;
  /**
   * Horizontal bounds for the runner. With width 240: leftLimit = 60 - 15 = 45 and rightLimit =
   * 180 + 10 - 10 = 180.
   */
  private int leftLimit;
  private int rightLimit;
  /**
   * laneX holds the four bull x positions. laneY is replaced per bull in loadSprites.
   */
  private int laneX[];
  private int laneY[];
  /**
   * Each enemy's spawn point. Its enemyY entry also acts as the upper turning point: once the
   * enemy climbs above it, the enemy respawns.
   */
  private int enemyX[];
  private int enemyY[];
  /**
   * +1 moves an enemy down and -1 moves it up; the sign is flipped at each turning point.
   */
  private int enemyDir[];
  private Image lifeImage;
  private Image levelImage;
  private Image timeImage;
  private Image scoreImage;

  /**
   * Builds the canvas in the logo state (9). It sets defaults, loads images, places the coins,
   * builds the first level, reads saved progress and prepares two MIDI players. Nothing moves
   * until startGame starts gameThread.
   */
  public BullRunCanvas(EMidlet emidlet)
  {
    // Passing false keeps key events flowing to keyPressed, which the menu, pause and exit
    // handling need. Movement still uses getKeyStates.
    super(false);
    gameThread = null;
    roadImage = null;
    roadSprite = null;
    roadSpriteBelow = null;
    bullImage = null;
    bullSprite = null;
    bulls = null;
    rockSprite = null;
    rocks = null;
    runnerImage = null;
    runnerAltImage = null;
    enemies = null;
    spriteTick = 0;
    items = null;
    fallingManImage = null;
    bullHitImage = null;
    isPaused = false;
    inBackground = false;
    finalImage = null;
    finalSprite = null;
    gameOverImage = null;
    level = 1;
    lives = 3;
    rockCount = 3;
    enemyCount = 3;
    fallLimit = 35;
    menuSpacing = 18;
    menuIndex = 1;
    running = true;
    runnerHit = false;
    leftOffset = 15;
    rightOffset = 10;
    // These are computed before setFullScreenMode, from the canvas size at that moment, and
    // nothing here recomputes leftLimit or rightLimit later.
    leftLimit = getWidth() / 4 - leftOffset;
    rightLimit = (3 * getWidth()) / 4 + 10 - rightOffset;
    // With width 240 this gives {45, 120, 80, 180}, one x per bull.
    laneX = (new int[] {
      leftLimit, getWidth() / 2, getWidth() / 4 + 20, rightLimit
    });
    laneY = (new int[] {
      getHeight() + 50, getHeight() + 35, getHeight() + 40, getHeight() + 50
    });
    timeElapsed = 0;
    score = 0;
    // Every entry starts at +1, so each enemy first walks down from its spawn point.
    enemyDir = new int[] {
      1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
      1
    };
    speed = 1;
    volOnImage = null;
    volOffImage = null;
    lifeImage = null;
    levelImage = null;
    timeImage = null;
    scoreImage = null;
    volume = 5;
    timeLeft = 0L;
    gemImage = null;
    gemSprite = null;
    gemCollected = false;
    coin1Image = null;
    coin1 = null;
    coin2Image = null;
    coin2 = null;
    coin3Image = null;
    coin3 = null;
    coverImage = null;
    coverSprite = null;
    exitImage = null;
    noImage = null;
    yesImage = null;
    pausedImage = null;
    midlet = emidlet;
    // screenWidth and screenHeight are read after switching to full screen; the menu layout uses
    // them.
    setFullScreenMode(true);
    savedData = new Vector();
    highScores = new Vector();
    saveStore = new SaveStore();
    bulls = new Vector();
    enemies = new Vector();
    rocks = new Vector();
    items = new Vector();
    screenWidth = getWidth();
    screenHeight = getHeight();
    // With height 320: 53 - 40 = 13, so menu row i's top sits at 33 + 18 * i.
    menuTop = screenHeight / 6 - 40;
    random = new Random();
    gameState = 9;
    soundEnabled = true;
    enemyX = new int[15];
    enemyY = new int[15];
    rockX = new int[15];
    rockY = new int[15];
    try
    {
      Image.createImage("/logo2.png");
      volOnImage = Image.createImage("/vol1.png");
      volOffImage = Image.createImage("/vol0.png");
      Image.createImage("/exit.png");
      Image.createImage("/yes.png");
      Image.createImage("/no.png");
      Image.createImage("/tryagain.png");
      gameOverImage = Image.createImage("/gameover.png");
      timeImage = Image.createImage("/time.png");
      lifeImage = Image.createImage("/life.png");
      levelImage = Image.createImage("/level.png");
      scoreImage = Image.createImage("/score.png");
      coin1Image = Image.createImage("/coin1.png");
      coin1 = new Sprite(coin1Image);
      coin1X = randomLaneX();
      // The remainder's absolute value is below the height, so each coin starts somewhere from 0
      // to height - 1 px above the top. With height 320 and nextInt() % 320 = -200, the coin
      // starts at y = -200.
      coin1Y = -Math.abs(random.nextInt() % getHeight());
      coin2Image = Image.createImage("/coin2.png");
      coin2 = new Sprite(coin2Image);
      coin2X = randomLaneX();
      coin2Y = -Math.abs(random.nextInt() % getHeight());
      coin3Image = Image.createImage("/coin3.png");
      coin3 = new Sprite(coin3Image);
      coin3X = randomLaneX();
      coin3Y = -Math.abs(random.nextInt() % getHeight());
      exitImage = Image.createImage("/exit.png");
      noImage = Image.createImage("/no.png");
      yesImage = Image.createImage("/yes.png");
      pausedImage = Image.createImage("/gamepaused.png");
      Image.createImage("/levelcomp.png");
      Image.createImage("/youwon.png");
    }
    catch(Exception exception)
    {
      // A missing image only prints a trace, and the field for that image stays null.
      exception.printStackTrace();
    }
    // Runs before the MIDI players exist, so its bgMusic start is skipped here. It also empties
    // savedData, which is why the store is read only after it.
    resetLevel();
    saveStore.open("PamolonaBullRun");
    // The entries are level, score and lives as strings, in the order hideNotify and exitGame save
    // them. A non-empty result makes the menu offer CONTINUE.
    savedData = saveStore.load();
    saveStore.close();
    try
    {

      InputStream is = getClass().getResourceAsStream("/sound/bgsound.mid");
      InputStream is2 = getClass().getResourceAsStream("/sound/fallsound.mid");

      // realize() comes before getControl, so the VolumeControl can be obtained. A loop count of
      // -1 repeats the background tune until it is stopped.
      bgMusic = Manager.createPlayer(is, "audio/midi");
      bgMusic.realize();
      bgMusic.setLoopCount(-1);
      fallMusic = Manager.createPlayer(is2, "audio/midi");
      fallMusic.realize();
      fallVolume = ((VolumeControl)fallMusic.getControl("VolumeControl"));
      // The starting volume 5 gives level 100.
      fallVolume.setLevel(volume*20 );
      bgVolume = ((VolumeControl)bgMusic.getControl("VolumeControl"));
      bgVolume.setLevel(volume*20  );


    }
    catch(Exception exception)
    {
      // If creating a player fails, it can stay null. Every bgMusic call below checks for null
      // first.
      exception.printStackTrace();
    }
  }

  /**
   * Rebuilds the current level: fresh vectors, cleared flags and time, lane tables, per-level rock
   * and enemy counts, then loadSprites, then background music. Callers that already built sprites
   * call releaseResources first. Any exception is swallowed, keeping whatever was set before it.
   */
  private void resetLevel()
  {
    try
    {
      // The level lasts until timeElapsed reaches 40.
      totalTime = 40;

      // Emptying savedData removes the CONTINUE row from the menu unless a game is frozen.
      savedData = new Vector();
      highScores = new Vector();
      bulls = new Vector();
      enemies = new Vector();
      rocks = new Vector();
      running = true;
      isPaused = false;
      gemCollected = false;
      isFrozen = false;
      runnerHit = false;
      frameTick = 0;
      spriteTick = 0;
      timeLeft = 0L;
      timeElapsed = 0;
      laneX = (new int[] {
        leftLimit, getWidth() / 2, getWidth() / 4 + 20, rightLimit
      });
      laneY = (new int[] {
        getHeight() + 50, getHeight() + 35, getHeight() + 40, getHeight() + 50
      });
      enemyDir = new int[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 
        1
      };
      gemX = randomLaneX();
      // The gem starts 150 px above the top edge and drifts down 1 px per painted frame.
      gemY = -150;
      // Level 1 uses 2 rocks and 2 enemies, and each level up to 5 adds one rock or one enemy,
      // ending at 4 and 4. Any other level keeps the previous counts.
      if(level == 1)
      {
        rockCount = 2;
        enemyCount = 2;
      }
      if(level == 2)
      {
        rockCount = 2;
        enemyCount = 3;
      }
      if(level == 3)
      {
        rockCount = 3;
        enemyCount = 3;
      }
      if(level == 4)
      {
        rockCount = 3;
        enemyCount = 4;
      }
      if(level == 5)
      {
        rockCount = 4;
        enemyCount = 4;
      }
      // isFrozen was cleared above, so the else branch always runs and the menu cursor returns to
      // START (2).
      if(isFrozen && savedData.size() > 0);
      else
        menuIndex = 2;
      loadSprites();
      try
      {
        if(soundEnabled && bgMusic != null){
          bgMusic.start();
        }
      }
      catch(MediaException mediaexception)
      {
        // Background music stays off for the rest of the session once starting it throws.
        soundEnabled = false;
        mediaexception.printStackTrace();
      }
    }
    catch(Exception exception)
    {

    }
  }

  /**
   * Builds the level's sprites into the vectors resetLevel just created. It relies on laneX,
   * rockCount and enemyCount already being set. Each frame width is the strip width divided by its
   * frame count: 4 for the running and bull strips, 3 for fallingman.
   */
  private void loadSprites()
  {
    try
    {
      roadImage = Image.createImage("/road2.png");
      roadSprite = new Sprite(roadImage);
      roadSprite.setPosition(0, 0);
      roadSpriteBelow = new Sprite(roadImage);
      // A second copy sits directly above the first. As run wraps each copy back to the top, the
      // road scrolls without a gap.
      roadSpriteBelow.setPosition(0, -roadImage.getHeight());
      finalImage = Image.createImage("/finalimg.png");
      finalSprite = new Sprite(finalImage);
      // Starts just above the top edge; the end-of-level sequence slides it down to y = -4.
      finalSprite.setPosition(0, -finalSprite.getHeight() - 4);
      runnerImage = Image.createImage("/runningman.png");
      // A 4-frame running strip that starts at the screen centre.
      runner = new Sprite(runnerImage, runnerImage.getWidth() / 4, runnerImage.getHeight());
      runner.setPosition(getWidth() / 2, getHeight() / 2);
      runnerAltImage = Image.createImage("/runningman.png");
      fallingManImage = Image.createImage("/fallingman.png");
      new Sprite(fallingManImage, fallingManImage.getWidth() / 3, fallingManImage.getHeight());
      bullHitImage = Image.createImage("/fallingman.png");
      Image.createImage("/bull-ani.png");
      for(int i = 0; i < 4; i++)
      {
        bullImage = Image.createImage("/bull-ani.png");
        bullSprite = new Sprite(bullImage, bullImage.getWidth() / 4, bullImage.getHeight());
        // Each bull is bottom-aligned and then pushed down 0 to 39 px. With height 320 and a 40 px
        // bull, y falls between 280 and 319.
        laneY[i] = (getHeight() - bullSprite.getHeight()) + Math.abs(random.nextInt() % 40);
        bulls.addElement(bullSprite);
      }

      for(int bullsCounter = 0; bullsCounter < bulls.size(); bullsCounter++)
        ((Sprite)bulls.elementAt(bullsCounter)).setPosition(laneX[bullsCounter], laneY[bullsCounter]);

      // Rocks reuse bullImage from the last bull created above.
      for(int te = 0; te < rockCount; te++)
      {
        rockSprite = new Sprite(bullImage, bullImage.getWidth() / 4, bullImage.getHeight());
        rocks.addElement(rockSprite);
      }

      for(int ty = 0; ty < rocks.size(); ty++)
      {
        rockX[ty] = randomLaneX();
        // The first rock gets a random y below the screen. Each later rock is stacked directly
        // under the one before, each at its own random lane x. With a 40 px sprite and a first y
        // of 400, the next rocks sit at 440 and 480.
        if(ty != 0)
          rockY[ty] = ((Sprite)rocks.elementAt(ty - 1)).getY() + ((Sprite)rocks.elementAt(ty - 1)).getHeight();
        else
          rockY[ty] = randomRockY();
        ((Sprite)rocks.elementAt(ty)).setPosition(rockX[ty], rockY[ty]);
      }

      for(int added = 0; added < enemyCount; added++)
      {
        enemy = new Sprite(runnerAltImage, runnerAltImage.getWidth() / 4, runnerAltImage.getHeight());
        enemies.addElement(enemy);
      }

      // Enemies start above the top edge, up to half a screen height high.
      for(int placed = 0; placed < enemies.size(); placed++)
      {
        enemyX[placed] = randomLaneX();
        enemyY[placed] = randomEnemyY();
        ((Sprite)enemies.elementAt(placed)).setPosition(enemyX[placed], enemyY[placed]);
      }

      gemImage = Image.createImage("/gem.png");
      gemSprite = new Sprite(gemImage);
      coverImage = Image.createImage("/cover.png");
      coverSprite = new Sprite(coverImage);
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Picks an x from 0 to width - 1, then moves values in the outer quarters to the lane edges.
   * With width 240: 30 becomes 45, 200 becomes 170, and 100 stays 100.
   */
  private int randomLaneX()
  {
    int z = Math.abs(random.nextInt() % getWidth());
    if(z < getWidth() / 4)
      z = getWidth() / 4 - leftOffset;
    if(z > (3 * getWidth()) / 4)
      z = (3 * getWidth()) / 4 - rightOffset;
    return z;
  }

  private int randomEnemyY()
  {
    // % and / bind left to right, so this computes (nextInt() % height) / 2, whose size is below
    // height / 2. With height 320 and a remainder of -250: -125, abs 125, returns -125.
    int x = Math.abs(random.nextInt() % getHeight() / 2);

    return -x;
  }

  private int randomRockY()
  {
    // The result lies between height and height + height / 2 - 1, just below the screen.
    int x = Math.abs(random.nextInt() % getHeight() / 2);
    x += getHeight();
    return x;
  }

  /**
   * Each call starts another thread running the same loop over the same fields.
   */
  public final void startGame()
  {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Draws the screen for gameState. Some codes also change state here: 1 restores progress and
   * starts play, 4 reads the high-score store, 7 exits, 10 stops music and keeps requesting
   * repaints, and 2 moves objects and checks collisions as part of drawing.
   */
  public final void paint(Graphics graphics)
  {
    switch(gameState)
    {
      case 9:
        try
        {
          graphics.setColor(0xffffff);
          graphics.fillRect(0,0,  getWidth(), getHeight());
          // Anchor 3 is HCENTER | VCENTER, which centres the image on the given point.
          graphics.drawImage(Image.createImage("/logo2.png"), getWidth() / 2, getHeight() / 2, 3);
        }
        catch(Exception exception5)
        {
          exception5.printStackTrace();
        }
        break;

      case 8:
        try
        {
          graphics.drawImage(Image.createImage("/splash.png"), getWidth() / 2, getHeight() / 2, 3);
        }
        catch(Exception exception4)
        {
          exception4.printStackTrace();
        }
        break;

      case 3:
        try
        {
          graphics.drawImage(Image.createImage("/menubg.png"), getWidth() / 2, getHeight() / 2, 3);
          if(soundEnabled)
          {
                // volOffImage is drawn in full, then volOnImage is drawn at the same spot through
                // a clip 10 * volume px wide starting 25 px left of centre. Volume 5 shows 50 px
                // of the on image; volume 0 shows none.
                graphics.drawImage(volOffImage, getWidth() / 2, getHeight() / 2, 3);
                graphics.setClip(getWidth() / 2 - 25, getHeight() / 2 - 15, 10 * volume, 40);
                graphics.drawImage(volOnImage, getWidth() / 2, getHeight() / 2, 3);

          }
        }
        catch(Exception exception)
        {
          exception.printStackTrace();
        }
        break;

      case 4:
        try
        {
                // The high-score store is read on every paint of this screen, and the list is
                // emptied after drawing. Entries are numbered from 1 on 20 px rows, with anchor 17
                // (TOP | HCENTER).
                saveStore.open("highscore");
                highScores = saveStore.loadHighScores();
                saveStore.close();
          graphics.drawImage(Image.createImage("/menubg.png"), getWidth() / 2, getHeight() / 2, 3);
          graphics.drawImage(Image.createImage("/highscore.png"), getWidth() / 2, 10, 3);
          for(int t = 0; t < highScores.size(); t++)
          {
            graphics.drawString(String.valueOf(t + 1) + "    .  " + highScores.elementAt(t).toString(), getWidth() / 2, 20 * (t + 1), 17);
          }
          highScores.removeAllElements();
        }
        catch(Exception exception1)
        {
          exception1.printStackTrace();
        }
        break;

      case 5:
        try
        {
          graphics.drawImage(Image.createImage("/menubg.png"), getWidth() / 2, getHeight() / 2, 3);
          graphics.drawImage(Image.createImage("/helptxt.png"), getWidth() / 2, getHeight() / 2, 3);
        }
        catch(Exception exception2)
        {
          exception2.printStackTrace();
        }
        break;

      case 6:
        try
        {
          graphics.drawImage(Image.createImage("/menubg.png"), getWidth() / 2, getHeight() / 2, 3);
          graphics.drawImage(Image.createImage("/abttxt.png"), getWidth() / 2, getHeight() / 2, 3);
        }
        catch(Exception exception3)
        {
          exception3.printStackTrace();
        }
        break;

      case 7:
        // Reached when EXIT (row 7) is chosen. The next paint shuts the MIDlet down.
        exitGame();
        break;

      case 10:
        try
        {
          graphics.drawImage(Image.createImage("/menu.png"), screenWidth / 2, screenHeight / 2, 3);
          // Background music stops each time the menu paints.
          if(soundEnabled)
            if(bgMusic != null)
              bgMusic.stop();
        }
        catch(Exception exception6)
        {
          exception6.printStackTrace();
        }
        // Row 0 (CONTINUE) is drawn only when a game is frozen in progress or saved progress was
        // loaded. Otherwise drawing starts at row 1.
        if(isFrozen || savedData.size() > 0)
        {
          for(int i = 0; i < menuItems.length; i++)
          {
            try
            {
              // Anchor 24 is TOP | RIGHT, so each row image is right-aligned to the screen edge.
              graphics.drawImage(Image.createImage("/menu/img" + i + ".png"), screenWidth, (menuTop + menuSpacing * i) + 20, 24);
            }
            catch(Exception exception8)
            {
              exception8.printStackTrace();
            }
            try
            {
              // The highlight image img(menuIndex + 6) is drawn one row above menuIndex, which
              // puts it on row menuIndex - 1. For menuIndex 2, img8 covers the START row.
              graphics.drawImage(Image.createImage("/menu/img" + (menuIndex + 6) + ".png"), screenWidth, ((menuTop - menuSpacing) + menuSpacing * menuIndex) + 20, 24);
            }
            catch(Exception exception9)
            {
              exception9.printStackTrace();
            }
          }

        } else
        {
          for(int i = 1; i < menuItems.length; i++)
          {
            try
            {
              graphics.drawImage(Image.createImage("/menu/img" + i + ".png"), screenWidth, (menuTop + menuSpacing * i) + 20, 24);
            }
            catch(Exception exception10)
            {
              exception10.printStackTrace();
            }
            try
            {
              graphics.drawImage(Image.createImage("/menu/img" + (menuIndex + 6) + ".png"), screenWidth, ((menuTop - menuSpacing) + menuSpacing * menuIndex) + 20, 24);
            }
            catch(Exception exception11)
            {
              exception11.printStackTrace();
            }
          }

        }
        // Requesting another repaint keeps the menu redrawing while it is shown. This is also how
        // states 3 to 6, chosen in keyPressed, get painted.
        repaint();
        break;

      case 1:
        // Reads the saved entries by position: level, then score, then lives.
        if(savedData.size() > 0)
        {
          level = Integer.parseInt(savedData.elementAt(0).toString());
          score = Integer.parseInt(savedData.elementAt(1).toString());
          lives = Integer.parseInt(savedData.elementAt(2).toString());
        }
                // Saved progress is cleared once it has been read.
                SaveStore.reset("PamolonaBullRun");
        isPaused = false;
        // A game frozen by the pound key keeps its live sprites. Otherwise the level is rebuilt
        // from the restored values.
        if(isFrozen)
        {
          isFrozen = false;
          repaint();
        } else
        {
          if(saveStore != null)
          {
            if(savedData.size() == 0)
              lives = 3;
          }
          releaseResources();
          resetLevel();
        }
        gameState = 2;
        timer = new Timer();
        gameTask = new GameTimerTask(this);
        // The first tick comes immediately, then one every 1500 ms.
        timer.schedule(gameTask, 0L, 1500L);

        try
        {
          if(soundEnabled)
            if(bgMusic != null)
              bgMusic.start();
        }
        catch(MediaException mediaexception1)
        {
          mediaexception1.printStackTrace();
        }
        break;

      case 2:
        // Drawing and collision checks happen only while play is live. checkCollisions relies on
        // the positions drawPlayfield has just set.
        if(!isFrozen && !inBackground)
        {
          drawPlayfield(graphics);
          checkCollisions();
        }
        if(isPaused)
        {
          // drawBackdrop gives a still scene behind the pause image.
          drawBackdrop(graphics);
          graphics.drawImage(pausedImage, getWidth() / 2, getHeight() / 2, 3);
        } else
        if(inBackground)
        {
          try
          {
            if(soundEnabled)
              if(bgMusic != null)
                bgMusic.stop();
          }
          catch(Exception exception7) { }
          drawBackdrop(graphics);
          // The exit prompt: question centred, no image at bottom left, yes image at bottom right.
          // keyPressed maps star to resume and pound to exit.
          graphics.drawImage(exitImage, (getWidth() - exitImage.getWidth()) / 2, getHeight() / 2, 0);
          graphics.drawImage(noImage, 0, getHeight() - noImage.getHeight(), 0);
          graphics.drawImage(yesImage, getWidth() - yesImage.getWidth(), getHeight() - yesImage.getHeight(), 0);
        }
        break;
                }
        }

  /**
   * When the canvas is hidden during play, this stops music, freezes play, cancels the timer and
   * stores level, score and lives in that order. Resetting the store first replaces any earlier
   * record. The inBackground flag then makes paint and run show the exit prompt on return.
   */
  public final void hideNotify()
  {
    try
    {
      if(gameState == 2)
      {
        try
        {
          if(soundEnabled)
            if(bgMusic != null)
              bgMusic.stop();
        }
        catch(MediaException mediaexception)
        {
          soundEnabled = false;
          mediaexception.printStackTrace();
        }
        isFrozen = true;
        timer.cancel();
        SaveStore.reset("PamolonaBullRun");
                         saveStore.open("PamolonaBullRun");
                        saveStore.save(String.valueOf(level));
                        saveStore.save(String.valueOf(score));
                        saveStore.save(String.valueOf(lives));
                        saveStore.close();
        inBackground = true;
      }
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Returning to the foreground changes nothing here, so inBackground stays set and the exit
   * prompt remains until star or pound.
   */
  public final void showNotify()
  {
    { }
  }

  /**
   * Saves progress first if a game is frozen, ends the run loop and destroys the MIDlet.
   * notifyDestroyed is reached even when saving or destroyApp throws.
   */
  private void exitGame()
  {
    try
    {
      if(isFrozen)
      {
        SaveStore.reset("PamolonaBullRun");
              saveStore.open("PamolonaBullRun");
            saveStore.save(String.valueOf(level));
            saveStore.save(String.valueOf(score));
            saveStore.save(String.valueOf(lives));
            saveStore.close();
      }
      running = false;
      midlet.destroyApp(false);
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
    midlet.notifyDestroyed();
  }

  /**
   * Paints one play frame and moves the scrolling world one step. The road moves speed + 1, coins
   * and gem move 1, enemies move by their direction, and rocks move -speed once timeElapsed passes
   * 2. The world's pace follows the paint rate, while input movement of the runner happens in run.
   * Later draws cover earlier ones, so rocks and the finish image sit over the runner.
   */
  private void drawPlayfield(Graphics graphics)
  {
    if(!inBackground)
    {
    graphics.setColor(255,255,255);

      graphics.setFont(font);
      roadSprite.paint(graphics);
      roadSpriteBelow.paint(graphics);
      graphics.drawImage(timeImage, 0, 0, 0);
      graphics.drawImage(levelImage, screenWidth / 3 - levelImage.getWidth() / 2, 0, 0);
      graphics.drawImage(scoreImage, getWidth() / 2, 0, 0);
      graphics.drawImage(lifeImage, (3 * getWidth()) / 4, 0, 0);
      // Each number is drawn just below its label image.
      graphics.drawString("" + timeLeft, 5, timeImage.getHeight(), 20);
      graphics.drawString("" + level, (screenWidth / 3 - levelImage.getWidth() / 2) + 10, levelImage.getHeight(), 20);
      graphics.drawString("" + score, getWidth() / 2 + 5, scoreImage.getHeight(), 0);
      graphics.drawString("X" + lives, (3 * getWidth()) / 4 + 15, 0, 0);
      drawSpriteAt(graphics, coin1, coin1X, coin1Y);
      drawSpriteAt(graphics, coin2, coin2X, coin2Y);
      drawSpriteAt(graphics, coin3, coin3X, coin3Y);
      // The gem is drawn only from level 3 on.
      if(level >= 3)
        drawGem(graphics);
      for(int i = 0; i < enemies.size(); i++)
      {
        ((Sprite)enemies.elementAt(i)).setVisible(true);
        drawBullFrame(graphics, (Sprite)enemies.elementAt(i));
      }

      drawBullFrame(graphics, runner);
      // While the shield is active, the cover image is drawn over the runner at its position.
      if(gemCollected)
      {
        coverSprite.setPosition(runner.getX(), runner.getY());
        coverSprite.paint(graphics);
      }
      for(int j = 0; j < bulls.size(); j++)
        drawRockFrame(graphics, (Sprite)bulls.elementAt(j));

      for(int j = 0; j < rocks.size(); j++)
        drawRockFrame(graphics, (Sprite)rocks.elementAt(j));

      drawSprite(graphics, finalSprite);
      roadSprite.move(0, speed + 1);
      roadSpriteBelow.move(0, speed + 1);
      coin1Y++;
      coin2Y++;
      coin3Y++;
      gemY++;
      for(int k = 0; k < enemies.size(); k++)
      {
        // Handles running enemies; knocked-down ones use the branch below.
        if(((Sprite)enemies.elementAt(k)).getFrameSequenceLength() != 3)
        {
          // Trace with a spawn y of -100 and dir +1: the enemy walks down to the lower bound,
          // turns to -1, and climbs back. Once its y drops below -100 it respawns at a new random
          // spot with dir back to +1.
          if(((Sprite)enemies.elementAt(k)).getY() >= this.enemyY[k]){

            ((Sprite)enemies.elementAt(k)).move(0, this.enemyDir[k]);
          }else
          {
            enemyX[k] = randomLaneX();
            enemyY[k] = randomEnemyY();
            ((Sprite)enemies.elementAt(k)).setPosition(enemyX[k], enemyY[k]);

            enemyDir[k] = -enemyDir[k];
            ((Sprite)enemies.elementAt(k)).move(0, enemyDir[k]);
          }
          // This lower bound is the same one run uses to clamp the runner. With height 320 and a
          // 40 px runner it is 240 - 30 = 210.
          if(((Sprite)enemies.elementAt(k)).getY() >= (3 * getHeight()) / 4 - (3 * runner.getHeight()) / 4)
          {

            enemyDir[k] = -enemyDir[k];
            ((Sprite)enemies.elementAt(k)).move(0, enemyDir[k]);
          }
        }
        // A knocked-down enemy drifts down 1 px per frame. After it leaves the bottom edge it
        // respawns above the screen with the running strip.
        if(((Sprite)enemies.elementAt(k)).getFrameSequenceLength() == 3)
        {
          ((Sprite)enemies.elementAt(k)).move(0, 1);
          if(((Sprite)enemies.elementAt(k)).getY() > getHeight())
          {
            // The generator is reseeded from the clock before picking the respawn point.
            random.setSeed(System.currentTimeMillis());
            enemyX[k] = randomLaneX();
            enemyY[k] = randomEnemyY();
            ((Sprite)enemies.elementAt(k)).setPosition(enemyX[k], enemyY[k]);
            ((Sprite)enemies.elementAt(k)).setImage(runnerAltImage, runnerAltImage.getWidth() / 4, runnerAltImage.getHeight());
            ((Sprite)enemies.elementAt(k)).move(0, enemyDir[k]);
          }
        }
      }

      // Rocks stay put for the first part of the level, until timeElapsed passes 2.
      if(timeElapsed > 2)
      {
        for(int l = 0; l < rocks.size(); l++)
          ((Sprite)rocks.elementAt(l)).move(0, -speed);

      }
    }
  }

  /**
   * Coin positions are pushed from the coin fields on every frame, so changing those fields is
   * what moves a coin.
   */
  private static void drawSpriteAt(Graphics graphics, Sprite sprite, int i, int j)
  {
    sprite.setPosition(i, j);
    sprite.paint(graphics);
  }

  /**
   * With the default reference pixel (0, 0), this places the gem's top-left corner at gemX, gemY.
   */
  private void drawGem(Graphics graphics)
  {
    gemSprite.setRefPixelPosition(gemX, gemY);
    gemSprite.paint(graphics);
  }

  private static void drawSprite(Graphics graphics, Sprite sprite)
  {
    sprite.setVisible(true);
    sprite.paint(graphics);
  }

  /**
   * Because frameTick is shared, the frame advances on every 11th call across all sprites drawn
   * here, so the animation rate depends on how many enemies there are. A 3-frame falling strip
   * stops at frame 2, the frame checkCollisions waits for.
   */
  private void drawBullFrame(Graphics graphics, Sprite sprite)
  {
    // Counting stops while the exit prompt is up.
    if(!inBackground)
      frameTick++;
    if(frameTick > 10)
    {
      if(sprite.getFrameSequenceLength() != 3)
      {
        if(!isFrozen)
          sprite.nextFrame();
      } else
      {
        if(sprite.getFrame() != 2 && !isFrozen)
          sprite.nextFrame();
      }
      frameTick = 0;
    }
    sprite.paint(graphics);
  }

  /**
   * Like drawBullFrame, but with a shared 31-call period. It wraps any frame above 3 back to 0.
   */
  private void drawRockFrame(Graphics graphics, Sprite sprite)
  {
    if(!inBackground)
      spriteTick++;
    if(spriteTick > 30)
    {
      if(!isFrozen)
        sprite.nextFrame();
      spriteTick = 0;
    }
    if(sprite.getFrame() > 3)
      sprite.setFrame(0);
    sprite.paint(graphics);
  }

  /**
   * Runs once per painted play frame, in this order: enemies against runner, rocks against runner,
   * enemies against rocks, coins, gem. A hit first switches the runner to the falling strip. The
   * knockdown completes only when that animation reaches frame 2, which then freezes play and
   * calls onPlayerCaught.
   */
  private void checkCollisions()
  {
    Graphics graphics = getGraphics();
    for(int i = 0; i < enemies.size(); i++)
    {
      // Only running enemies (4 frames) hurt the runner, and only while the runner is on screen.
      // The true flag asks for pixel-level collision.
      if(((Sprite)enemies.elementAt(i)).getFrameSequenceLength() != 4 || runner.getY() < 0 || !runner.collidesWith((Sprite)enemies.elementAt(i), true)){

        ;
              }
      else
      {
        // While the shield is active, the enemy keeps running, and runnerHit stays set until the
        // shield ends.
        if(!gemCollected)
          ((Sprite)enemies.elementAt(i)).setImage(bullHitImage, bullHitImage.getWidth() / 3, bullHitImage.getHeight());
        runnerHit = true;
      }
      if(!gemCollected)
      {
        if(runnerHit)
        {
          try
          {

            // This is reapplied on every frame. Once the runner already has 3 frames, the frame
            // count does not change, so the current frame is kept and drawBullFrame keeps
            // advancing the fall.
            runner.setImage(fallingManImage, fallingManImage.getWidth() / 3, fallingManImage.getHeight());
            if(runner.getFrameSequenceLength() != 3 || runner.getFrame() != 2){

              ;
                      }
            else
            {
              // Freezing stops play and animation, and the fall tune replaces the background
              // music.
              isFrozen = true;
              if(soundEnabled)
                if(bgMusic != null)
                {
                  bgMusic.stop();
                  fallMusic.start();
                }
              onPlayerCaught(graphics);
            }
          }
          catch(MediaException mediaexception)
          {

            mediaexception.printStackTrace();
          }
        }
      }
    }

    // The loop covers only the hit test. The knockdown block that follows runs once, after all
    // rocks have been checked.
    for(int j = 0; j < rocks.size(); j++)
      if(runner.getY() < 0 || !runner.collidesWith((Sprite)rocks.elementAt(j), true)){

        ;
              }
      else{

        runnerHit = true;
             }
      if(!gemCollected)
      {
        if(runnerHit)
        {
          try
          {

            runner.setImage(fallingManImage, fallingManImage.getWidth() / 3, fallingManImage.getHeight());
            if(runner.getFrame() != 2){

              ;
                      }
            else
            {
              isFrozen = true;
              if(soundEnabled)
                if(bgMusic != null)
                {
                  bgMusic.stop();
                  fallMusic.start();
                }
              onPlayerCaught(graphics);
            }
          }
          catch(MediaException mediaexception1)
          {
            mediaexception1.printStackTrace();
          }
        }
      }
    // Any enemy below the top edge that touches any rock is knocked down. Reapplying the image
    // each frame keeps its current frame.
    for(int k = 0; k < enemies.size(); k++)
    {
      for(int i1 = 0; i1 < rocks.size(); i1++)
        if(((Sprite)enemies.elementAt(k)).getY() > 0)
          if(((Sprite)enemies.elementAt(k)).collidesWith((Sprite)rocks.elementAt(i1), true))
            try
            {
              ((Sprite)enemies.elementAt(k)).setImage(bullHitImage, bullHitImage.getWidth() / 3, bullHitImage.getHeight());
            }
            catch(Exception exception)
            {
              exception.printStackTrace();
            }

    }

    // Coins are worth 5, 10 and 15. Each one respawns above the screen at a new lane; coin2
    // respawns within half a screen height.
    if(runner.collidesWith(coin1, true))
    {
      coin1X = randomLaneX();
      coin1Y = -Math.abs(random.nextInt() % getHeight());
      score += 5;
    }
    if(runner.collidesWith(coin2, true))
    {
      coin2X = randomLaneX();
      coin2Y = -Math.abs(random.nextInt() % getHeight() / 2);
      score += 10;
    }
    if(runner.collidesWith(coin3, true))
    {
      coin3X = randomLaneX();
      coin3Y = -Math.abs(random.nextInt() % getHeight());
      score += 15;
    }
    // The gem can be taken only while the runner is running. If taken at timeLeft 30, the shield
    // lasts until run sees timeLeft 27.
    if(runner.getFrameSequenceLength() == 4)
      if(runner.collidesWith(gemSprite, true))
      {
        gemX = randomLaneX();
        gemY = -getHeight() - 150;
        gemHitTime = timeLeft;
        gemCollected = true;
        runnerHit = false;
      }
  }

  /**
   * Called from checkCollisions when the fall animation ends, so it runs inside paint and sleeps
   * there. It spends one life. With lives left, it shows try-again for 600 ms and rebuilds the
   * same level. At zero, it cancels the timer, shows game over, resets to level 1 with 3 lives and
   * score 0, and returns to the menu.
   */
  private void onPlayerCaught(Graphics graphics)
  {
    try
    {
      // getGraphics returns a Graphics for the off-screen buffer. flushGraphics then copies that
      // buffer to the display.
      Graphics graphics1 = getGraphics();

      lives--;
      if(lives > 0)
      {
        drawBackdrop(graphics);
        graphics1.drawImage(Image.createImage("/tryagain.png"), getWidth() / 2, getHeight() / 2, 3);
        flushGraphics();
        Thread.sleep(600L);
        releaseResources();
        resetLevel();
      } else
      if(lives <= 0)
      {
        drawBackdrop(graphics);
        timer.cancel();
        getGraphics().drawImage(gameOverImage, getWidth() / 2, getHeight() / 2, 3);
        flushGraphics();
        Thread.sleep(600L);
        // resetLevel runs before level is set back to 1, so sprite counts follow the lost level
        // until the next resetLevel. It also clears isFrozen and savedData, so the menu shows no
        // CONTINUE row.
        resetLevel();
        level = 1;
        lives = 3;
        score = 0;
        gameState = 10;
        repaint();
      }
    }
    catch(Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Draws a still scene behind the pause, exit and try-again images: the road centred and every
   * object at its current position. Nothing is moved here, and frames advance only when isFrozen
   * is clear.
   */
  private void drawBackdrop(Graphics graphics)
  {
    graphics.drawImage(roadImage, getWidth() / 2, getHeight() / 2, 3);
    if(level >= 3)
      drawGem(graphics);
    coin1.paint(graphics);
    coin2.paint(graphics);
    coin3.paint(graphics);
    runner.paint(graphics);
    for(int i = 0; i < enemies.size(); i++)
    {
      ((Sprite)enemies.elementAt(i)).setVisible(true);
      drawBullFrame(graphics, (Sprite)enemies.elementAt(i));
    }

    for(int j = 0; j < bulls.size(); j++)
      drawRockFrame(graphics, (Sprite)bulls.elementAt(j));

    for(int k = 0; k < rocks.size(); k++)
      drawRockFrame(graphics, (Sprite)rocks.elementAt(k));

    drawSprite(graphics, finalSprite);
  }


  /**
   * Works in two passes. First it handles the star and pound keys during play (pause, resume, exit
   * prompt, back to menu). Then it switches on the possibly updated gameState for menu and screen
   * keys. Runner movement is not handled here; run reads it through getKeyStates.
   */
  public final void keyPressed(int keyCode)
  {
    int gameAction = getGameAction(keyCode);
    getGraphics();
    try
    {
      if(inBackground)
      {
        // Resuming from the exit prompt clears saved progress and starts a new timer that first
        // fires after 1500 ms.
        if(keyCode == KEY_STAR && gameState == 2)
        {
                    System.out.println(" key star ");
                 saveStore.open("PamolonaBullRun");
                saveStore.close();
                SaveStore.reset("PamolonaBullRun");

          timer = new Timer();
          gameTask = new GameTimerTask(this);
          timer.schedule(gameTask, 1500L, 1500L);
          isFrozen = false;
          isPaused = false;
          inBackground = false;
          try
          {
            if(soundEnabled)
              if(bgMusic != null)
                bgMusic.start();
          }
          catch(MediaException mediaexception) { }
        }
        // Pound on the exit prompt exits, and exitGame saves progress because isFrozen is set.
        if(keyCode == KEY_POUND)
          exitGame();
      } else
      if(!isFrozen && !isPaused && keyCode == KEY_STAR && gameState == 2)
      {
        timer.cancel();
        if(soundEnabled)
          if(bgMusic != null)
          {
            bgMusic.stop();
            fallMusic.stop();
          }
        isPaused = true;
        isFrozen = true;
        System.out.println(" pause ");
      } else
      if(isPaused && keyCode == KEY_STAR && gameState == 2)
      {
        if(soundEnabled)
          if(bgMusic != null)
            bgMusic.start();
        isFrozen = false;
        isPaused = false;
        timer = new Timer();
        gameTask = new GameTimerTask(this);
        timer.schedule(gameTask, 1500L, 1500L);
      } else
      if(keyCode == KEY_POUND)
        try
        {
          if(soundEnabled)
            if(bgMusic != null)
              bgMusic.stop();
          if(gameState == 2)
          {
            timer.cancel();
            isFrozen = true;
          }
          gameState = 10;
          repaint();
        }
        catch(Exception exception)
        {
          exception.printStackTrace();
        }
    }
    catch(Exception exception1)
    {
      exception1.printStackTrace();
    }
    switch(gameState)
    {
      // FIRE, 5 or pound closes the high-score, help or about screen and returns to the menu.
      case 4:
        if(gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND)
        {
          gameState = 10;
          repaint();
        }
        break;

      case 5:
        if(gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND)
        {
          gameState = 10;
          repaint();
        }
        break;

      case 6:
        if(gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND)
        {
          gameState = 10;
          repaint();
        }
        break;

      case 10:
        // With CONTINUE shown, DOWN wraps from 7 to 1 and UP from 1 to 7. Without it, DOWN wraps
        // from 7 to 2 and UP from 2 to 7.
        if(gameAction == DOWN)
          if(isFrozen || savedData.size() > 0)
          {
            if(menuIndex > 6)
              menuIndex = 1;
            else
              menuIndex++;
          } else
          if(menuIndex > 6)
          {
            menuIndex = 2;
          } else
          {
            menuIndex++;
          }
        if(gameAction == UP)
        {
          menuIndex--;
          if(isFrozen || savedData.size() > 0)
          {
            if(menuIndex <= 0)
              menuIndex = 7;
          } else
          if(menuIndex < 2)
            menuIndex = 7;
        }
        if(gameAction == FIRE || keyCode == KEY_NUM5){
          // Selecting a row sets gameState to its index. START is set up here, and the other codes
          // take effect when the menu's next repaint paints them.
          gameState = menuIndex;
          if(gameState == 2)
          {
            timer = new Timer();
            gameTask = new GameTimerTask(this);
            timer.schedule(gameTask, 0L, 1500L);
            if(isFrozen)
              isFrozen = false;
            // A new game always starts from level 1 with score 0 and 3 lives, and clears saved
            // progress.
            level = 1;
            score = 0;
            lives = 3;
            SaveStore.reset("PamolonaBullRun");
            resetLevel();
            repaint();
          }
        }
        break;

      case 3:
        if(gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND)
        {
          gameState = 10;
          repaint();
        }
        // Keys 4 and 32 also adjust volume, alongside LEFT and RIGHT. The level changes only while
        // sound is on, within 0 to 5; for example, volume 3 gives level 60.
        if(gameAction == LEFT || keyCode == 4)
        {
          if(soundEnabled)
            if(volume > 0)
            {
              volume--;
              bgVolume.setLevel(volume*20 );
              fallVolume.setLevel(volume*20);
            }
          gameState = 3;
          repaint();
        } else
        if(gameAction == RIGHT || keyCode == 32)
        {
          if(soundEnabled)
            if(volume < 5)
            {
              volume++;
              bgVolume.setLevel(volume*20 );
              fallVolume.setLevel(volume*20);
            }
          gameState = 3;
          repaint();
        }
        break;
    }
  }

  /**
   * Main loop on gameThread, running until running is false. While play is not frozen, it times
   * the splash screens and does the per-step work of play, sleeping 8 ms and requesting a repaint
   * each step. When time runs out, it plays the end-of-level climb and then advances the level or
   * ends the game. The exit prompt and pause image are redrawn on each pass even while frozen.
   */
  public final void run()
  {
    // The off-screen buffer Graphics, used for drawing directly and then calling flushGraphics.
    Graphics graphics = getGraphics();
    do
    {
      if(!running)
        break;
      try
      {
        if(!isFrozen)
        {
          // The logo shows for 2 s and then the splash for 2 s, before the menu appears.
          if(gameState == 9)
          {
            Thread.sleep(2000L);
            gameState = 8;
            repaint();
          }
          if(gameState == 8)
          {
            Thread.sleep(2000L);
            gameState = 10;
            repaint();
          }
          if(gameState == 2)
          {
            // With totalTime 40 and timeElapsed 15, the HUD shows 25.
            timeLeft = totalTime - timeElapsed;
            if(timeLeft > 0L)
            {
              // A road copy that has scrolled past the bottom moves back above the top edge.
              if(roadSprite.getY() > getHeight()){

                roadSprite.setPosition(0, -roadImage.getHeight());
                      }
              if(roadSpriteBelow.getY() > getHeight()){

                roadSpriteBelow.setPosition(0, -roadImage.getHeight());
                      }
              // Keeps the runner between leftLimit and rightLimit, and between the top edge and
              // the enemies' lower bound.
              if(runner.getX() < leftLimit){

                runner.setPosition(leftLimit, runner.getY());
                       }
              if(runner.getX() > rightLimit){

                runner.setPosition(rightLimit, runner.getY());
                         }
              if(runner.getY() < 0){

                runner.setPosition(runner.getX(), 0);
              }
              if(runner.getY() > (3 * getHeight()) / 4 - (3 * runner.getHeight()) / 4){

                runner.setPosition(runner.getX(), (3 * getHeight()) / 4 - (3 * runner.getHeight()) / 4);
              }
              // Each coin has its own distance past the bottom edge before it respawns above the
              // screen.
              if(coin1.getY() > getHeight() + 70)
              {
                coin1X = randomLaneX();
                coin1Y = -Math.abs(random.nextInt() % getHeight());
                coin1.setPosition(coin1X, coin1Y);
              }
              if(coin2.getY() > getHeight() + 50)
              {
                coin2X = randomLaneX();
                coin2Y = -Math.abs(random.nextInt() % getHeight());
                coin2.setPosition(coin2X, coin2Y);
              }
              if(coin3.getY() > getHeight() + 10)
              {
                coin3X = randomLaneX();
                coin3Y = -Math.abs(random.nextInt() % getHeight() / 2);
                coin3.setPosition(coin3X, coin3Y);
              }
              // Only one direction is applied per step, in priority order left, right, up, down,
              // moving speed px.
              int keyStates = getKeyStates();
              if((keyStates & LEFT_PRESSED) != 0){

                runner.move(-speed, 0);
                      }
              else
              if((keyStates & RIGHT_PRESSED) != 0){

                runner.move(speed, 0);
              }
              else
              if((keyStates & UP_PRESSED) != 0){

                          runner.move(0, -speed);
              }
              else
              if((keyStates & DOWN_PRESSED) != 0){

                runner.move(0, speed);
              }
              for(int i = 0; i < rocks.size(); i++)
              {
                // A rock more than 50 px above the top respawns below the screen, stacked under
                // the previous rock where there is one.
                if(((Sprite)rocks.elementAt(i)).getY() < -50)
                {
                  rockX[i] = randomLaneX();
                  if(i != 0){
                    rockY[i] = ((Sprite)rocks.elementAt(i - 1)).getY() + ((Sprite)rocks.elementAt(i - 1)).getHeight();
                          }
                  else{
                    rockY[i] = randomRockY();
                          }
                  ((Sprite)rocks.elementAt(i)).setPosition(rockX[i], rockY[i]);
                }
              }

              if(!inBackground)
                if(gemY > 2 * getHeight())
                {
                  gemX = randomLaneX();
                  gemY = -getHeight() - 150;
                }
              // The shield ends once timeLeft has fallen at least 3 below gemHitTime.
              if(gemCollected && gemHitTime >= timeLeft + 3L)
              {
                                gemCollected = false;
                runnerHit = false;
              }
              Thread.sleep(8L);
              repaint();
            }
            // End-of-level sequence. It draws and flushes directly instead of calling repaint.
            if(timeLeft <= 0L)
            {
              graphics.drawImage(roadImage, 0, 0, 0);
              Graphics graphics1 = getGraphics();
              drawPlayfield(graphics1);
              // Each pass moves the runner, bulls, rocks and running enemies up 3 px while the
              // finish image slides down. This continues until the runner passes -fallLimit.
              if(runner.getY() > -fallLimit)
              {
                runner.move(0, -3);
                if(finalSprite.getY() < -4){

                  finalSprite.move(0, 3);
                }
                for(int z = 0; z < bulls.size(); z++)
                {
                  if(((Sprite)bulls.elementAt(z)).getY() > -50){

                    ((Sprite)bulls.elementAt(z)).move(0, -3);
                  }
                }

                for(int w = 0; w < rocks.size(); w++)
                {
                  if(((Sprite)rocks.elementAt(w)).getY() > -50){

                    ((Sprite)rocks.elementAt(w)).move(0, -3);
                  }
                }

                for(int v = 0; v < enemies.size(); v++)
                {
                  // Knocked-down enemies are left where they are.
                  if(((Sprite)enemies.elementAt(v)).getY() > -50 && ((Sprite)enemies.elementAt(v)).getFrameSequenceLength() != 3){

                    ((Sprite)enemies.elementAt(v)).move(0, -3);
                  }
                }

                flushGraphics();
                Thread.sleep(8L);
              } else
              {
                try
                {
                  if(soundEnabled)
                    if(bgMusic != null)
                      bgMusic.stop();
                  level++;
                  isFrozen = true;
                  // Finishing levels 1 to 4 loads the next level; finishing level 5 makes level 6
                  // and ends the game.
                  if(level < 6)
                  {
                    graphics1.drawImage(Image.createImage("/levelcomp.png"), getWidth() / 2, getHeight() / 2, 3);
                    flushGraphics();
                    Thread.sleep(500L);
                    gameState = 2;
                    releaseResources();
                    resetLevel();
                  } else
                  if(level >= 5)
                  {
                    isFrozen = true;
                    timer.cancel();
                    if(soundEnabled)
                      if(bgMusic != null){
                        bgMusic.stop();
                               }
                    saveStore.open("highscore");
                    // Scores below 100 get a leading "0", so 95 is stored as "095" and 7 as "07".
                    if(score < 100)
                      saveStore.save("0" + String.valueOf(score));
                    else
                      saveStore.save(String.valueOf(score));
                    saveStore.close();
                    drawPlayfield(graphics1);
                    graphics1.drawImage(Image.createImage("/youwon.png"), getWidth() / 2, getHeight() / 2, 3);
                    flushGraphics();
                    Thread.sleep(600L);
                    releaseResources();
                    // After a win the game returns to the menu with level 1, 3 lives and score 0.
                    gameState = 10;
                    level = 1;
                    lives = 3;
                    score = 0;
                    resetLevel();
                    repaint();
                  }
                }
                catch(Exception exception)
                {
                  exception.printStackTrace();
                }
              }
            }
          }
        }
        // The exit prompt is redrawn on every pass while the canvas is in the background.
        if(gameState == 2 && inBackground)
        {
          try
          {
            getGraphics();
            drawBackdrop(graphics);
            graphics.drawImage(exitImage, (getWidth() - exitImage.getWidth()) / 2, getHeight() / 2, 0);
            graphics.drawImage(noImage, 0, getHeight() - noImage.getHeight(), 0);
            graphics.drawImage(yesImage, getWidth() - yesImage.getWidth(), getHeight() - yesImage.getHeight(), 0);
            flushGraphics();
          }
          catch(Exception exception1)
          {
            exception1.printStackTrace();
          }
        } else
        if(gameState == 2 && isPaused)
        {
          drawBackdrop(graphics);
          graphics.drawImage(pausedImage, getWidth() / 2, getHeight() / 2, 3);
          flushGraphics();
        }
      }
      catch(Exception exception)
      {
        exception.printStackTrace();
      }
    } while(true);
  }

  /**
   * Drops the level's sprites and empties its vectors. Every caller here follows it with
   * resetLevel, which recreates them. A vector is nulled only when it holds entries. items has
   * nothing added to it anywhere here, so it is never nulled.
   */
  private void releaseResources()
  {
    roadImage = null;

    if(roadSprite != null)
      roadSprite = null;
    if(roadSpriteBelow != null)
      roadSpriteBelow = null;
    if(runner != null)
      runner = null;
    if(gemSprite != null)
      gemSprite = null;
    if(bulls != null)
      if(bulls.size() > 0)
      {
        bulls.removeAllElements();
        bulls = null;
      }
    if(enemies != null)
      if(enemies.size() > 0)
      {
        enemies.removeAllElements();
        enemies = null;
      }
    if(rocks != null)
      if(rocks.size() > 0)
      {
        rocks.removeAllElements();
        rocks = null;
      }
    if(finalSprite != null)
      finalSprite = null;
    if(items != null)
      if(items.size() > 0)
      {
        items.removeAllElements();
        items = null;
      }
    // Discards any saved progress still held. resetLevel then gives savedData a new empty vector.
    if(savedData != null)
      if(savedData.size() > 0)
      {
        savedData.removeAllElements();
        savedData = null;
      }
  }




}
