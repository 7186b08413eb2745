/*
 * Provides an abstract full-screen game canvas that holds the shared game state, loads sprite
 * images, draws sprites, text and shapes, plays MIDI music, saves settings and prepares localized
 * text. Sprites come from packed resource files in initResources, and any slot still empty is
 * loaded on first use from a single PNG. Every drawing helper works through the graphics field,
 * and clipping and filling use screenWidth and screenHeight, so a subclass must set all three
 * before anything is drawn. Text setup needs a fixed order: detectLanguages or loadStrings fills
 * strings, then enterMainMenu calls loadFontsAndText, which wraps and releases some of those
 * entries. Music requests pass through queueMusic, which uses soundMap priorities to decide
 * whether playMusic replaces the current track.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Implements PlayerListener so that each MIDI player created in loadMidi reports its events to
 * playerUpdate; the Runnable and paint entry points here have empty bodies that a concrete
 * subclass replaces.
 */
public abstract class BaseScreen extends GameCanvas implements Runnable, PlayerListener {
   /**
    * Static, so all screens share one value; 0 means no tick has been recorded yet, and
    * checkResume then skips its gap test.
    */
   public static long lastTickTime = 0L;
   public final int cellCols = 10;
   public final int cellRows = 10;
   public final int rowSpan = 9;
   public final int topMargin = 0;
   public final int rowHeight = 12;
   public final int lineHeight = 12;
   public final int pageHeight = this.lineHeight * 2;
   public final int titleHeight = 36;
   public final int footerHeight = 22;
   public Display display;
   public Thread gameThread;
   public Midlet midlet;
   public Class ownerClass;
   public Random random;
   public boolean paused = false;
   public int stateTick = 0;
   public int keyWriteIndex = 0;
   public int keyReadIndex = 0;
   public int[] keyBuffer = new int[10];
   public int keyIndex = 0;
   /**
    * Starts at -999, which no branch tests; checkResume reacts to state 5, drawSoftKeyBar to
    * 14 and 19, and enterMainMenu sets 998.
    */
   public int gameState = -999;
   public int musicId = 0;
   public int[] stateHistory = new int[8];
   public int historyIndex = 0;
   public byte[] byteBuffer = new byte[100];
   public int scoreA = 0;
   public int pointsTemp = 0;
   public int viewportX = 0;
   public int character = 0;
   public int scoreB = 0;
   public int frameCount = 0;
   public int flashTimer = 0;
   public boolean soundDisabled = false;
   public boolean gridVisible = true;
   public int bonusA = 0;
   public int selectedItem = 0;
   public int current_unlocked_world = 0;
   public int current_highlighted_world = 0;
   public int currentPersonalizationInvoker = 0;
   public int[] comboPos = new int[2];
   public int loopIndex = 0;
   public int[] playedCharacters = new int[10];
   public int fillCount = 0;
   public int accumA = 0;
   public int accumB = 0;
   public int gridOffsetX = 0;
   public int gridOffsetY = 0;
   /**
    * Element 3 is the scale, in tenths, that rotatePoint applies, so a value of 10 keeps the size
    * unchanged.
    */
   public int[] gameVars = new int[255];
   public int bonusCount = 0;
   public int[] posXTable = new int[255];
   public int posCount = 0;
   public int[] posYTable = new int[255];
   public int posIndex = 0;
   public int[] objectTable = new int[255];
   public int[] angleTable = new int[255];
   public int hitCount = 0;
   public int missCount = 0;
   public int pointsA = 0;
   public int pointsB = 0;
   public int playerX = 0;
   public int playerY = 0;
   public int rotatedX = 0;
   public int rotatedY = 0;
   public int[] cornerTable = new int[17];
   public int comboTimer = 0;
   public int comboStreak = 0;
   public int cursorPos = 0;
   public int softKeyHeight = 0;
   public int screenWidth;
   public int screenHeight;
   /**
    * The centre that rotatePoint turns points around.
    */
   public int pivotX = 0;
   public int pivotY = 0;
   public int shakeX = 0;
   public int shakeY = 0;
   public int tickDelta = 0;
   public int stepCount = 0;
   public int timerA = 0;
   public int timerB = 0;
   /**
    * queueMusic sets this and musicTimeout from soundMap; because musicTimeout starts at 0, the
    * first request always passes the timeout part of its check.
    */
   public int nextMusicPriority = 99;
   public int musicTimeout = 0;
   public final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   /**
    * Field initializers run in textual order, so largeFontHeight below is read from this font at
    * construction and does not follow later changes to currentFont.
    */
   public Font currentFont = this.largeFont;
   public final int largeFontHeight = this.currentFont.getHeight();
   public final int smallFontHeight = this.smallFont.getHeight();
   public final int largeFontAscent = this.largeFont.getHeight();
   public final int textFontHeight = this.textFont.getHeight();
   public int fontStyle = 0;
   public int colorValue = 0;
   public int colorCurrent = 0;
   public Image spriteSheetImage;
   public Image backBufferImage;
   /**
    * Null until a subclass assigns it; every drawing helper below dereferences it without a check.
    */
   public Graphics graphics = null;
   public Graphics offscreenGraphics;
   public Image cachedImage = null;
   public Image aboutImage = null;
   public byte characterParams[] = {14, 16, 16, 15, 15, 13, 15, 14, 13, 18, 24, 22, 23, 26, 20, 21, 27, 17
         , 8, 12, 10, 10, 14, 6, 16, 16, 8, 44, 46, 52, 48, 50, 44, 46, 50, 42
         , 8, 7, 6, 7, 5, 5, 6, 5, 4, 16, 18, 17, 19, 16, 15, 15, 14
         , 17, 7, 5, 4, 6, 3, 3, 4, 5, 2, 7, 6, 6, 7, 5, 5, 6, 7
         , 5, 11, 13, 13, 14, 14, 12, 13, 15, 11, 10, 11, 13, 12, 15, 14, 11, 12, 16};
   public static final int[] waveOffsets = {0, 4, 8, 11, 15, 17, 19, 20, 21, 20, 19, 17, 15, 11, 8, 4, 0, -4, -8, -11, -15, -17,
         -19, -20, -21, -20, -19, -17, -15, -11, -8, -4};
   public static final int[] cloudPositions = {86, 59, 61, 19, 23, 61, 20, 19, 45, 31, 89, 23, 104, 42, 64, 59, 13, 74, 100, 72};
   public byte brickLayouts[][] = {{1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0, 17, 2, 19, 4, 4, 19, 2, 17, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0,
         0, 0, 0, 17, 2, 2, 17, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 21, 1, 0, 0, 1, 5, 1, 0, 0, 17, 4, 1, 0, 0, 17, 4, 1, 0, 0, 1, 19,
         1, 0, 0, 1, 3, 17, 0, 0, 17, 2, 1, 0, 0, 17, 2, 1, 0, 0, 1, 18, 1, 0, 0, 1, 2, 1, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 2, 0, 0, 0, 0, 0, 0, 0, 19, 2, 3, 2, 0, 0, 0, 0, 0, 3, 2,
         3, 18, 3, 2, 0, 0, 0, 3, 18, 3, 2, 3, 2, 19, 2, 0, 6, 6, 6, 6, 22, 6, 6, 6, 6, 6, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 5, 4, 0, 0, 5, 4, 0, 0, 0, 0, 20, 5, 0, 0, 4, 5, 0, 0, 4, 3, 0, 0, 4, 3, 0, 0, 20, 3, 19, 4, 0,
         0, 3, 4, 0, 0, 3, 4, 0, 0, 3, 2, 0, 0, 19, 2, 0, 0, 0, 0, 2, 19, 0, 0, 2, 3, 0, 0, 2, 1, 0, 0, 2, 1, 0,
         0, 2, 17, 1, 2, 0, 0, 1, 2, 0, 0, 1, 2},
      {1, 1, 1, 0, 19, 3, 0, 4, 4, 4, 1, 0, 0, 0, 0, 3, 0, 4, 0, 0, 17, 0, 0, 0, 3, 19, 0, 4, 4, 20, 1, 0, 0,
         0, 19, 0, 0, 0, 0, 4, 1, 0, 0, 0, 3, 0, 0, 0, 0, 20, 17, 1, 1, 0, 3, 3, 0, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 17, 1, 1, 0, 0, 1, 1, 17, 0, 1, 2, 0, 2, 1, 17, 2, 0, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 17, 17, 2, 0,
         0, 0, 0, 0, 0, 2, 1, 0, 1, 18, 0, 0, 0, 0, 2, 17, 0, 0, 0, 1, 2, 0, 0, 2, 1, 0, 0, 0, 0, 0, 1, 2, 2, 1,
         0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0},
      {0, 5, 5, 0, 0, 0, 0, 5, 5, 0, 0, 5, 21, 0, 0, 0, 0, 21, 5, 0, 0, 6, 5, 0, 4, 20, 0, 5, 6, 0, 0, 22, 5,
         0, 4, 4, 0, 5, 22, 0, 0, 6, 5, 0, 0, 0, 0, 5, 6, 0, 0, 6, 5, 5, 5, 5, 5, 5, 6, 0, 0, 6, 22, 6, 6, 6, 22,
         6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {4, 21, 3, 21, 2, 21, 3, 21, 4, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7,
         7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {6, 6, 6, 6, 6, 22, 6, 6, 6, 22, 6, 22, 8, 6, 6, 6, 6, 8, 6, 6, 6, 6, 6, 6, 22, 6, 6, 6, 6, 6, 6, 6, 8,
         6, 6, 6, 6, 8, 6, 6, 6, 6, 6, 6, 6, 22, 6, 6, 6, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 2, 0, 2, 0, 18, 0, 2, 0, 18, 0, 19, 0, 3, 0, 3, 0, 19, 0, 3, 0, 4, 0, 20,
         0, 4, 0, 4, 0, 4, 0, 5, 0, 5, 0, 5, 0, 5, 0, 21, 0, 6, 0, 6, 0, 22, 0, 6, 0, 6, 0, 7, 0, 7, 0, 7, 0, 7,
         0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 22, 0, 6, 0, 0, 6, 0, 6, 0, 0, 6, 0, 6, 0, 0, 22, 0, 6, 0, 0, 7, 0, 7, 0, 0, 7, 0, 7, 0, 0, 7, 8, 7,
         0, 0, 7, 8, 7, 0, 0, 7, 7, 23, 0, 0, 23, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 8, 7, 8, 7, 7, 8, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 23, 23, 8, 7, 8,
         7, 23, 8, 7, 8, 7, 7, 7, 7, 7, 23, 7, 7, 7, 7, 7, 7, 8, 7, 8, 7, 7, 8, 7, 8, 7, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 4, 20, 4, 4, 20, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1,
         17, 1, 1, 1, 1, 17, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 4, 4, 4, 20, 4, 4, 4, 20, 4, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
      {3, 3, 3, 0, 4, 4, 0, 5, 5, 5, 3, 8, 19, 0, 4, 20, 0, 5, 8, 5, 3, 3, 3, 0, 4, 4, 0, 5, 21, 5, 0, 0, 0,
         0, 20, 4, 0, 0, 0, 0, 2, 2, 2, 0, 4, 4, 0, 1, 1, 1, 2, 8, 18, 0, 4, 4, 0, 1, 8, 1, 2, 2, 2, 0, 4, 4, 0,
         1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {4, 4, 4, 20, 6, 6, 4, 4, 20, 4, 20, 4, 4, 6, 0, 0, 6, 4, 4, 4, 4, 4, 22, 0, 0, 0, 0, 6, 4, 20, 4, 6, 0,
         0, 0, 0, 0, 0, 6, 20, 6, 0, 0, 0, 0, 0, 0, 0, 0, 6, 2, 6, 0, 0, 0, 0, 0, 0, 6, 2, 2, 2, 6, 0, 0, 0, 0,
         6, 2, 2, 2, 2, 2, 6, 0, 0, 6, 2, 2, 2},
      {5, 0, 21, 0, 5, 0, 5, 0, 5, 0, 0, 20, 0, 20, 0, 4, 0, 20, 0, 4, 3, 0, 3, 0, 3, 0, 3, 0, 19, 0, 0, 2, 0,
         2, 0, 2, 0, 2, 0, 2, 1, 0, 1, 0, 17, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {1, 7, 2, 7, 19, 7, 4, 7, 5, 7, 1, 7, 18, 7, 3, 7, 20, 7, 5, 7, 17, 7, 2, 7, 19, 7, 4, 7, 21, 7, 0, 7,
         0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 7, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 0, 0, 0, 0, 0, 0, 0, 6, 17, 1, 6, 0, 0, 0, 0, 0, 7, 1,
         2, 1, 17, 23, 0, 0, 0, 0, 7, 1, 1, 1, 1, 7, 0, 0, 0, 0, 0, 7, 17, 1, 7, 0, 0, 0, 0, 0, 0, 0, 7, 7, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
      {3, 4, 5, 0, 0, 0, 0, 5, 4, 19, 4, 21, 0, 0, 5, 5, 0, 0, 5, 4, 5, 0, 0, 5, 20, 4, 5, 0, 0, 21, 5, 0, 5,
         4, 3, 19, 4, 5, 0, 5, 21, 0, 0, 5, 4, 4, 5, 0, 0, 21, 4, 5, 0, 0, 5, 5, 0, 0, 5, 4, 3, 4, 21, 0, 0, 0,
         0, 5, 4, 3, 2, 3, 4, 5, 5, 5, 5, 4, 3, 2},
      {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 18, 2, 2, 18, 2, 6, 22, 22, 6, 6, 6, 22, 6, 6, 6, 7, 7, 6,
         6, 7, 7, 6, 6, 23, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 18, 2, 2, 18, 2, 2, 2, 2, 2, 2, 6, 22, 7, 7, 6, 6,
         23, 7, 6, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
   public static final int[] curveOffsets = {0, 0, 0, 10, 10, 0, 0, -10, -10, 0, 0, -10, -10, -20, -20, -10, 0, 10, 20, 10, 0, 10,
         20, 30, 40, 30, 20, 10, 0, -10, 0, 10, 0, -10, -20, -10, -20, -30, -20, -10, 0, 10, 20, 20, 10, 0, -10, -20,
         -20, -10, 0, -10, -20, -10, -20, -30, -40, -30, -20, -10, 0, -10, 0, 10, 0, -10, 0, 10, 0, -10, 0, 10, 0,
         10, 20, 20, 20, 10, 0, -10, 0, 10, 25, 30, 45, 35, 30, 20, 0, 15, 0, 15, 15, 30, 15, 8, -8, 8, -8, 8, 0, 0,
         -20, -20, 0, 0, 20, 30, 20, 10, 0, 10, 30, 40, 20, 0, -20, -15, -10, -5};
   public static final int[] stepCurve = {10, 8, 7, 6, 5, 5, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5, 6, 7, 8, 10};
   public static final int[] patternData = {12, 0, 0, 12, 1, 0, 12, 2, 0, 12, 3, 0, 12, 4, 0, 12, 5, 0, 8, 1, 8, 2, 0, 8, 0, 8,
         3, 0, 8, 0, 8, 4, 0, 8, 0, 8, 5, 0, 8, 2, 8, 5, 0, 8, 3, 8, 4, 0, 8, 3, 8, 5, 0, 8, 1, 8, 2, 8, 3, 0, 8, 2,
         8, 3, 8, 4, 0, 8, 3, 8, 4, 8, 5, 0, -1};
   // pairs of x and y draw offsets, one pair per sprite
   public byte[] spriteOffsets = {6, 12, 6, 12, 6, 12, 6, 12, 6, 12, 6, 11, 6, 12, 6, 12, 6, 13, 6, 12, 6, 11, 6, 12, 6, 13, 6, 12,
         6, 12, 8, 14, 7, 14, 7, 14, 8, 14, 8, 14, 8, 14, 7, 14, 7, 14, 8, 15, 8, 15, 8, 14, 7, 14, 7, 14, 8, 15,
         8, 15, 7, 14, 6, 14, 6, 14, 6, 14, 7, 14, 7, 14, 6, 14, 6, 14, 7, 14, 7, 15, 7, 14, 6, 14, 6, 14, 6, 14,
         7, 15, 6, 12, 6, 12, 5, 12, 5, 12, 6, 12, 6, 12, 6, 12, 5, 13, 5, 13, 6, 13, 6, 12, 6, 12, 5, 13, 5, 13,
         6, 13, 7, 11, 6, 11, 6, 11, 6, 11, 6, 11, 7, 10, 7, 10, 8, 10, 7, 10, 7, 10, 6, 16, 6, 16, 6, 16, 6, 16,
         6, 16, 7, 14, 7, 14, 6, 14, 7, 15, 12, 14, 7, 15, 7, 15, 6, 14, 7, 15, 9, 15, 7, 15, 7, 15, 6, 14, 7,
         15, 8, 15, 9, 15, 8, 15, 9, 15, 9, 15, 9, 15, 9, 16, 9, 15, 9, 15, 9, 16, 9, 16, 9, 16, 9, 15, 9, 15, 9,
         16, 9, 16, 7, 17, 7, 17, 7, 17, 7, 16, 7, 16, 8, 18, 8, 17, 9, 17, 7, 16, 7, 18, 7, 18, 7, 17, 7, 17, 7,
         16, 7, 17, 7, 13, 7, 13, 7, 13, 7, 13, 7, 13, 7, 13, 7, 13, 6, 13, 6, 13, 7, 13, 7, 13, 7, 13, 6, 13, 6,
         13, 7, 13, 7, 11, 8, 10, 10, 8, 9, 13, 10, 12, 10, 11, 8, 12, 9, 10, 9, 9, 7, 11, 8, 10, 9, 9, 7, 10, 8,
         8, 9, 7, 13, 14, 9, 16, 7, 19, 9, 15, 9, 17, 9, 13, 7, 15, 7, 14, 7, 13, 8, 12, 9, 11, 10, 10, 7, 18, 8,
         20, 8, 12, 8, 12, 6, 12, 6, 12, 6, 12, 7, 14, 7, 15, 7, 15, 6, 12, 6, 13, 6, 13, 6, 11, 6, 16, 7, 18,
         12, 14, 9, 15, 8, 15, 9, 15, 9, 16, 9, 16, 7, 16, 7, 18, 7, 17, 7, 13, 7, 13, 7, 13, 6, 5, 6, 6, 0, 0,
         0, 0, 0, 0, 0, 0, 3, 3, -4, 9, -15, 18, -40, 23, 0, 0, -3, -1, -7, 5, 11, 4, 7, 4, 0, 12, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 5, 0, 8, 0, 9, 41, 10, 38, 5, 42, 37, -17, 22, 0,
         0, 0, 0, 9, 14, 9, 6, 0, 1, 0, 1, 0, 0, 8, -25, 43, -39, 18, -40, -29, -30, 52, -48, 3, 3, 3, 3, 8, 8,
         8, 8, 8, 8, 8, 8, 5, 5, 4, 6, 4, 5, 5, 5, 5, 4, -1, -1, -1, -1, -6, -1, -8, -2, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 10, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9, 8, 6, 30, 18, 18, 49,
         12, 51, 11, 20, 24, 21, 21, 21, 21, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         13, 10, 0, 1, 1, 2, 6, 11, 6, 8, 9, 19, 18, 6, 15, 4, 41, 0, 55, 31, 0, 7, 0, 0, 6, 6, 7, 7, 0, 0, 0, 0,
         0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 10, 6, 10, 6, 10, 6, 10, 10, 10, 0, 0, 0, 0,
         20, -48};
   /**
    * One offset pair per sprite; this must stay after spriteOffsets, because spriteImages further
    * down is sized from it during the same initializer pass.
    */
   public final int spriteCount = this.spriteOffsets.length / 2;
   public final int padX = 3;
   public final int pageSize = 15;
   public final int buttonCount = 9;
   public final int lives = 3;
   public final int maxLevel = 5;
   public int lastSelected = -1;
   // pairs of priority and timeout, one pair per music track
   public byte soundMap[] = {1, 4, 1, 5, 1, 6, 0, 33, 0, 0, 1, 8, 1, 6, 0, 3, 0, 0, 0, 0, 1, 16, 0, 32, 2, 0, 2, 0, 0, 23, 0,
         32, 1, 2, 1, 3, 0, 21, 1, 8, 0, 31, 1, 14, 0, 28};
   /**
    * Static, so at most one MIDI player is referenced at a time across all instances.
    */
   public static Player currentPlayer = null;
   /**
    * Set to -1 once stopMusic has closed a player; stopMusic does nothing while it is -1.
    */
   public int currentTrack;
   public Image spriteImages[] = new Image[this.spriteCount];
   /**
    * Filled by loadImageSequence from the packed file and otherwise on demand; drawSpriteShaded
    * maps sprite indices into these 81 slots.
    */
   public Image darkSprites[] = new Image[81];
   public boolean resourcesLoaded = false;
   public int loadProgress = 0;
   public int loadCount;
   public int loadIndex;
   public int lastSpriteIndex = 0;
   public int lastDarkIndex = 0;
   /**
    * 24-bit RGB values chosen by index in setColorIndex and setFontColor.
    */
   public static final int colorPalette[] = {16777215, 12632256, 8421504, 0, 16711935, 11447982, 11447952, 11447904, 11447840,
         11440302, 11440272, 11440224, 11440160, 11428014, 11427984, 11427936, 128, 192, 255, 16384, 16512, 16576,
         16639, 32768, 32896, 32960, 33023, 40960, 41088, 41152, 41215, 49152, 49280, 49344, 49407, 57344, 57472,
         57536, 57599, 61440, 61568, 61632, 61695, 65280, 65408, 65472, 65535, 8388608, 8388736, 8388800, 8388863,
         8404992, 8405120, 8405184, 8405247, 8421376, 8421568, 8421631, 8429568, 8429696, 8429760, 8429823, 8437760,
         8437888, 8437952, 8438015, 8445952, 8446080, 8446144, 8446207, 8450048, 8450176, 8450240, 8450303, 8453888,
         8454016, 8454080, 8454143, 12582912, 12583040, 12583104, 12583167, 12599296, 12599424, 12599488, 12599551,
         12615680, 12615808, 12615872, 12615935, 12623872, 12624000, 12624064, 12624127, 12632064, 12632192,
         12632319, 12640256, 12640384, 12640448, 12640511, 12644352, 12644480, 12644544, 12644607, 12648192,
         12648320, 12648384, 12648447, 16711680, 16711808, 16711872, 16711935, 16728064, 16728192, 16728256,
         16728319, 16744448, 16744576, 16744640, 16744703, 16752640, 16752768, 16752832, 16752895, 16760832,
         16760960, 16761024, 16761087, 16769024, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
         16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
         16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
         16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
         16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
         16773375, 16776960, 16777088, 16777152, 16769152, 16769216, 16769279, 16773120, 16773248, 16773312,
         16773375, 16776960, 16777088, 65535};
   public int lifeTimer;
   public int ticks;
   public int hourNow;
   public int minuteNow;
   /**
    * Holds 91 entries for 0 to 90 degrees, scaled by 100; sinDegrees folds every other angle into
    * this range.
    */
   public static final int sinTableDeg[] = {0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34, 35, 37, 39, 40, 42, 43, 45, 46, 48, 50, 51, 52, 54, 55, 57, 58, 60, 61, 62, 64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 93, 94, 95, 95, 96, 96, 97, 97, 97, 98, 98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 100};
   /**
    * Thirteen values persisted as a whole by saveSettings; resetGame sets element 7 to 2 and
    * element 8 to 1, and queueMusic plays nothing while element 8 is 0.
    */
   public int[] gameData = new int[13];
   /**
    * Filled with 77 entries by loadStrings; loadFontsAndText wraps entries 45 to 73 and then sets
    * them to null.
    */
   public static String strings[] = new String[77];
   /**
    * The position in this array is the language index, shared with the name list in
    * drawLanguageMenu and the switch in setLanguageSuffix; indices 0 and 5 both map to "_en".
    */
   public static final String langFiles[] = {
         "/lang.en", "/lang.de", "/lang.es", "/lang.it", "/lang.fr"
         , "/lang.us"};
   /**
    * The first langCount slots hold indices into langFiles found by detectLanguages; the remaining
    * slots stay at -1.
    */
   public int availableLangs[] = {-1, -1, -1, -1, -1, -1};
   public int langCount = 0;
   public int langIndex = 0;
   public static String langSuffix;
   public static String helpText[] = null;
   public static String resetText[] = null;
   public static String[][] story = new String[27][];
   /**
    * Vertical distance between wrapped text lines, one pixel more than the large font height;
    * loadFontsAndText divides the free height by it.
    */
   public final int lineStep = this.largeFontHeight + 1;
   public int menuLines = 0;
   public int linesPerPage = 0;
   public int menuSel = 0;
   /**
    * Indices into strings for the soft-key labels; a value equal to noKey (-1) hides that label.
    */
   public int softKeyLeft = -1;
   public int softKeyRight = -1;
   public int noKey = -1;
   public int keyUp = 0;
   public int keyDown = 0;
   public int keyFire = 0;
   public int keyLeft = 0;
   public int keyRight = 0;
   public int keyBack = 0;
   public int keyMenu = 0;

   /**
    * Sets softKeyHeight to the small font height, so drawSoftKeyBar reserves one line of small
    * text at the bottom, and switches the canvas to full-screen mode.
    */
   public BaseScreen() {
      super(false);
      this.softKeyHeight = this.smallFontHeight;
      this.setFullScreenMode(true);
   }

   /**
    * Compares wall-clock time against the previous call; when over a second has passed and
    * gameState is 5, calls hideNotify and then showNotify so the screen runs through both
    * handlers. The timestamp is updated on every call, including the first one.
    */
   public void checkResume() {
      if (lastTickTime != 0) {
         // a gap of over a second while the game runs cycles the notify handlers
         if ((System.currentTimeMillis() - lastTickTime) > 1000) {
            if (gameState == 5) {
               hideNotify();
               showNotify();
            }
         }
      }
      lastTickTime = System.currentTimeMillis();
   }

   /**
    * Track t uses soundMap[2t] as its priority and soundMap[2t+1] as its timeout. A request wins
    * when its priority number is less than or equal to the stored one, or when musicTimeout has
    * reached 0 or below. For example, with a stored priority of 1, a track of priority 0 or 1
    * starts at once, while a track of priority 2 waits until the timeout runs out. Nothing plays
    * while gameData[8] is 0 or the track is -1.
    */
   public void queueMusic(int nextTrack) {
      int mapIndex = nextTrack << 1;
      if (gameData[8] != 0 && nextTrack != -1
            && (readByte(this.soundMap, mapIndex) <= this.nextMusicPriority || this.musicTimeout <= 0)) {
         this.nextMusicPriority = readByte(this.soundMap, mapIndex);
         this.musicTimeout = readByte(this.soundMap, mapIndex + 1);
         this.playMusic(nextTrack);
         lastTickTime = System.currentTimeMillis();
      }
   }

   public void onKeyHeld(int keyCode) {
   }

   /**
    * Stops and releases the player once a track reaches its end, so finished tracks do not loop or
    * keep the device busy.
    */
   public void playerUpdate(Player player, String event, Object data) {
      if (event.equals(END_OF_MEDIA)) {
         this.stopMusic();
      }
   }

   /**
    * Builds the player from the resource "/<id>.mid", so track 3 reads "/3.mid". Any failure is
    * swallowed, leaving currentPlayer at whatever stopMusic left, normally null.
    */
   public void loadMidi(int id) {
      try {
         currentPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/" + id + ".mid"),
               "audio/midi");
         currentPlayer.addPlayerListener(this);
         if (currentPlayer.getState() == Player.UNREALIZED) {
            currentPlayer.realize();
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Always closes the current player before loading the new one, so only one player exists at a
    * time. If loading failed, the start call throws and the catch discards the error, so the track
    * stays silent. Negative track numbers are ignored.
    */
   public void playMusic(int music) {
      if (music >= 0) {
         stopMusic();
         loadMidi(music);
         try {
            if (currentTrack != music) {
               currentTrack = music;
            }
            currentPlayer.start();
         } catch (Exception ex) {
         }
      }
   }

   /**
    * Closes the player in stop, deallocate, close order and resets the shared fields so later
    * calls see that nothing is playing; the currentTrack check makes a second call do nothing.
    */
   public void stopMusic() {
      try {
         if (currentTrack != -1 && currentPlayer != null && currentPlayer.getState() != Player.CLOSED) {
            currentPlayer.stop();
            currentPlayer.deallocate();
            currentPlayer.close();
            currentPlayer = null;
            currentTrack = -1;
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Runs only once because of the resourcesLoaded flag. It reads every normal sprite and all 81
    * mirrored sprites from the two packed files, sets loadProgress to 99 and then loads the about
    * image, which is null if it is missing.
    */
   public void initResources(int width, int height) {
      if (!this.resourcesLoaded) {
         this.resourcesLoaded = true;
         this.loadImageSequence("/image.c2s", this.spriteImages, 0, this.spriteCount);
         this.loadImageSequence("/image_d.c2s", this.darkSprites, 0, this.darkSprites.length);
         this.loadProgress = 99;
         System.gc();
         this.aboutImage = this.loadImage("/about.png");
      }
   }

   /**
    * Maps a cell number to a cursor position in rows of 25 input cells and 15 output cells. For
    * example, cell 27 gives 1 * 15 + 2 = 17, and cell 40 gives 15 + 15 = 30, which becomes 20
    * because 40 % 25 = 15 reaches the 15 limit.
    */
   public void setCursor(int cell) {
      this.cursorPos = (cell / 25) * 15 + cell % 25;
      if (cell % 25 >= 15) {
         this.cursorPos -= 10;
      }
   }

   /**
    * Returns null instead of throwing when the resource is missing or cannot be decoded; every
    * caller treats null as "not available".
    */
   public Image loadImage(String path) {
      try {
         return Image.createImage(path);
      } catch (Exception e) {
         return null;
      }
   }

   // reads length-prefixed PNG images from one resource file
   public void loadImageSequence(String path, Image[] images, int start, int count) {
      byte[] lengthBytes = new byte[4];

      // The loop counters live in public fields rather than locals, so their values are visible to
      // the repaint calls made during loading. A read or decode failure prints the error and
      // leaves the remaining slots empty, to be loaded later on demand.
      DataInputStream in = null;
      try {
         in = new DataInputStream(this.getClass().getResourceAsStream(path));
         this.loadCount = count;
         this.loadIndex = start;
         // While paused, the increment and decrement inside the branch cancel the ones at the
         // bottom of the loop, so the loop spins in place without reading until paused is cleared.
         while (this.loadCount > 0) {
            if (paused) {
               // holds the position while paused
               this.loadCount++;
               this.loadIndex--;
            } else {
               in.readFully(lengthBytes);
               int length;
               // Each entry is a 4-byte big-endian length followed by that many bytes of image
               // data, read here into an array of exactly that size.
               byte[] data = new byte[length = this.readInt32(lengthBytes, 0)];
               in.readFully(data);
               images[this.loadIndex] = Image.createImage(data, 0, length);
               // Repaints after every 15 slots, counted by slot index, so a progress display can
               // update during a long load without drawing after every image.
               if (this.loadIndex % 15 == 0) {
                  this.repaint();
                  this.serviceRepaints();
               }
            }

            this.loadCount--;
            this.loadIndex++;
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("error loading ").append(e).toString());
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }

      System.gc();
   }

   /**
    * index counts 4-byte groups, not bytes: index 1 reads bytes 4 to 7. Bytes 0x00 0x00 0x01 0x2C
    * give 300.
    */
   public int readInt32(byte[] data, int index) {
      return (data[(index << 2) + 0] & 255) << 24 | (data[(index << 2) + 1] & 255) << 16
            | (data[(index << 2) + 2] & 255) << 8 | data[(index << 2) + 3] & 255;
   }

   /**
    * Loads "/<index>.png" on first use when the packed load left the slot empty. Returns 0 if the
    * image still cannot be found, so layout code gets a zero width instead of an exception;
    * imageHeight below works the same way.
    */
   public int imageWidth(int index) {
      if (this.spriteImages[index] == null) {
         this.spriteImages[index] = this.loadImage(new StringBuffer("/").append(index).append(".png").toString());
         if (this.spriteImages[index] == null) {
            return 0;
         }
      }

      return this.spriteImages[index].getWidth();
   }

   public int imageHeight(int index) {
      if (this.spriteImages[index] == null) {
         this.spriteImages[index] = this.loadImage(new StringBuffer("/").append(index).append(".png").toString());
         if (this.spriteImages[index] == null) {
            return 0;
         }
      }

      return this.spriteImages[index].getHeight();
   }

   /**
    * Draws the region of the image that starts at (srcX, srcY) at (x, y), clipped to width by
    * height, and then restores the clip to the full screen; any clip set earlier is lost.
    */
   public void drawClipped(Image image, int x, int y, int srcX, int srcY, int width, int height) {
      this.graphics.setClip(x, y, width, height);
      this.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Negative indices draw nothing; a slot that cannot be loaded also draws nothing.
    */
   public void drawSprite(int x, int y, int index) {
      if (index >= 0) {
         if (this.spriteImages[index] == null) {
            this.spriteImages[index] = this.loadImage(new StringBuffer("/").append(index).append(".png").toString());
            if (this.spriteImages[index] == null) {
               return;
            }
         }

         if (index < this.spriteCount) {
            // The offset pair is the anchor inside the image: the sprite is moved left and up by
            // it so that (x, y) marks the anchor rather than the top-left corner.
            this.graphics.drawImage(this.spriteImages[index], x - this.spriteOffsets[index << 1], y - this.spriteOffsets[(index << 1) + 1], 0);
         } else {
            this.graphics.drawImage(this.spriteImages[index], x, y, 0);
         }
      }
   }

   // draws the mirrored "_d" variant of a sprite unless mirrored is 0
   public void drawSpriteShaded(int x, int y, int index, int mirrored) {
      if (index >= 0) {
         if (mirrored == 0) {
            this.drawSprite(x, y, index);
         } else {
            this.lastSpriteIndex = index;
            // Maps the sprite index to a mirrored slot with the formula index / 15 * 9 + index %
            // 15 / 5 * 3 + index % 5 - 1. Index 7 gives 0 + 3 + 2 - 1 = 4, and index 16 gives 9 +
            // 0 + 1 - 1 = 9.
            this.lastDarkIndex = this.lastSpriteIndex / 15 * 9
                  + this.lastSpriteIndex % 15 / 5 * 3
                  + this.lastSpriteIndex % 5
                  - 1;
            if (this.darkSprites[this.lastDarkIndex] == null) {
               this.darkSprites[this.lastDarkIndex] = this
                     .loadImage(new StringBuffer("/").append(index)
                           .append("_d.png")
                           .toString());
               if (this.darkSprites[this.lastDarkIndex] == null) {
                  return;
               }
            }

            if (index < this.spriteCount) {
               // Mirrors the anchor horizontally: the image ends offsetX pixels to the right of x
               // instead of starting offsetX pixels to its left, while the vertical offset is used
               // unchanged.
               this.graphics.drawImage(this.darkSprites[this.lastDarkIndex],
                     x - this.darkSprites[this.lastDarkIndex].getWidth() + this.spriteOffsets[index << 1],
                     y - this.spriteOffsets[(index << 1) + 1], 0);
            } else {
               this.graphics.drawImage(this.darkSprites[this.lastDarkIndex],
                     x - this.darkSprites[this.lastDarkIndex].getWidth(),
                     y, 0);
            }
         }
      }
   }

   // draws the digits held in byteBuffer and returns the drawn width
   public int drawNumber(int x, int y, int digitShift) {
      // Reads byteBuffer up to the first 0 byte, as written by formatInt, and draws each character
      // as sprite 302 plus its digit value.
      int startX = x;
      int shift = digitShift * 10;

      for (int pos = 0; pos < this.byteBuffer.length && this.byteBuffer[pos] != 0; ++pos) {
         // The shift is a multiple of 10, so the modulo leaves the digit itself unchanged; for
         // example digitShift 1 turns '7' into (10 + 55 - 48) % 10 = 7.
         int digit = (shift + readByte(this.byteBuffer, pos) - '0') % 10;
         this.drawSprite(x, y, 302 + digit);
         // With digitShift 1 the digits sit 1 pixel closer than their width, and otherwise 1 pixel
         // apart; the returned total width lets callers centre or right-align the number after
         // drawing it.
         x += this.imageWidth(302 + digit) + (shift == 10 ? -1 : 1);
      }

      return x - startX;
   }

   public void setColorIndex(int index) {
      // Masks the colour to 24 bits and stores it in colorCurrent as well as in the graphics
      // context.
      this.graphics.setColor(this.colorCurrent = 16777215 & colorPalette[index]);
   }

   // set current text color and style
   public void setFontColor(int index, int style) {
      this.colorValue = colorPalette[index];
      this.fontStyle = style;
   }

   // draws text with current color and style
   public void drawText(int x, int y, String text) {
      // Uses colorValue and fontStyle from setFontColor and restores the previous colour
      // afterwards, so the text colour does not affect later shape drawing.
      int previousColor;
      if ((previousColor = this.graphics.getColor()) != this.colorValue) {
         this.graphics.setColor(this.colorValue);
      }

      switch (this.fontStyle) {
         case 1:
            // Style 1 centres the text on x; every other style starts it at x.
            this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
            break;
         default:
            this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }

      this.graphics.setColor(previousColor);
   }

   /**
    * Both corners are inclusive, so (0, 0, 9, 9) clips to a 10 by 10 area.
    */
   public void setClipRect(int x1, int y1, int x2, int y2) {
      this.graphics.setClip(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
   }

   public void resetClip() {
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   public void fillScreen(int color) {
      int previousColor = this.graphics.getColor();
      this.graphics.setColor(color);
      this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      this.graphics.setColor(previousColor);
   }

   /**
    * Accepts the corners in any order and fills inclusively, so (5, 5, 2, 2) fills the 4 by 4
    * square from (2, 2).
    */
   public void fillRectNormalized(int x1, int y1, int x2, int y2) {
      if (x1 > x2) {
         int swap = x1;
         x1 = x2;
         x2 = swap;
      }

      if (y1 > y2) {
         int swap = y1;
         y1 = y2;
         y2 = swap;
      }

      this.graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
   }

   public void drawRectNormalized(int x1, int y1, int x2, int y2) {
      if (x1 > x2) {
         int swap = x1;
         x1 = x2;
         x2 = swap;
      }

      if (y1 > y2) {
         int swap = y1;
         y1 = y2;
         y2 = swap;
      }

      // MIDP drawRect covers width + 1 pixels, so passing x2 - x1 outlines exactly the same
      // inclusive area that fillRectNormalized fills.
      this.graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
   }

   public void drawVLine(int x, int y1, int y2) {
      this.graphics.drawLine(x, y1, x, y2);
   }

   public void drawHLine(int x1, int x2, int y) {
      this.graphics.drawLine(x1, y, x2, y);
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      this.graphics.drawLine(x1, y1, x2, y2);
   }

   /**
    * The radii are measured from the centre, so different values give an ellipse filling a box of
    * 2 * radiusX by 2 * radiusY.
    */
   public void fillCircle(int centerX, int centerY, int radiusX, int radiusY) {
      this.graphics.fillArc(centerX - radiusX, centerY - radiusY, radiusX << 1, radiusY << 1, 0,
            360);
   }

   /**
    * Sets the first count elements to value; the last parameter does not affect the result.
    */
   public void fillArray(int[] array, int value, int count, int unused) {
      for (int pos = 0; pos < count; ++pos) {
         array[pos] = value;
      }
   }

   // fills hours, minutes, seconds and milliseconds, with fixed hour and minute offsets
   public void readClock(int[] time) {
      // Takes the time of day from the epoch milliseconds plus 18 minutes, carried into the hour,
      // and adds a fixed 3 hours (10 - 6 - 1), wrapping the hour at 24; for example, 22:00 in
      // epoch time gives hour 1 and minute 18.
      long dayMillis = (System.currentTimeMillis() + 18L * 60000L) % 86400000L;
      time[0] = (int) ((dayMillis / 3600000L + 10L - 6L - 1L) % 24L);
      this.hourNow = time[0];
      long hourMillis = dayMillis % 3600000L;
      time[1] = (int) (hourMillis / 60000L);
      this.minuteNow = time[1];
      long minuteMillis = hourMillis % 60000L;
      time[2] = (int) (minuteMillis / 1000L);
      time[3] = (int) (minuteMillis % 1000L);
   }

   /**
    * An interrupt only ends the sleep early; the exception is discarded.
    */
   public void sleepMillis(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }
   }

   public int readByte(byte[] data, int index) {
      return data[index];
   }

   // writes value as ASCII decimal digits followed by a 0 terminator
   public void formatInt(byte[] buffer, int value) {
      // Skips leading zeros by writing nothing until the first non-zero digit, then writes every
      // remaining place including zeros. For example, -305 becomes '-', '3', '0', '5', 0. The
      // buffer must hold up to 12 bytes: a sign, ten digits and the terminator.
      int pos = -1;
      if (value == 0) {
         buffer[++pos] = '0';
      } else {
         int divisor = 1000000000;
         int digit;
         if (value < 0) {
            value = -value;
            buffer[++pos] = '-';

            for (; divisor > 0 && pos == 0; divisor /= 10) {
               if ((digit = value / divisor) > 0) {
                  buffer[++pos] = (byte) (digit + '0');
               }

               value %= divisor;
            }

            while (divisor > 0) {
               buffer[++pos] = (byte) (value / divisor + '0');
               value %= divisor;
               divisor /= 10;
            }
         } else {
            while (divisor > 0 && pos == -1) {
               if ((digit = value / divisor) > 0) {
                  buffer[++pos] = (byte) (digit + '0');
               }

               value %= divisor;
               divisor /= 10;
            }

            while (divisor > 0) {
               buffer[++pos] = (byte) (value / divisor + '0');
               value %= divisor;
               divisor /= 10;
            }
         }
      }

      buffer[++pos] = 0;
   }

   // sine in hundredths for whole degrees
   public int sinDegrees(int degrees) {
      // Folds any angle into 0 to 90 using the symmetries of sine; for example, 210 degrees is at
      // most 270, so the result is -sinTableDeg[30] = -50.
      while (degrees < 0) {
         degrees += 360;
      }
      int angle;
      if ((angle = degrees % 360) <= 90) {
         return sinTableDeg[angle];
      } else if (angle <= 180) {
         return sinTableDeg[180 - angle];
      } else {
         return angle <= 270 ? -sinTableDeg[angle - 180] : -sinTableDeg[360 - angle];
      }
   }

   /**
    * Shifts the angle by 90 degrees, so cosDegrees(0) reads sinDegrees(90) = 100.
    */
   public int cosDegrees(int degrees) {
      return this.sinDegrees(degrees + 90);
   }

   /**
    * For max greater than min, the result lies in min to max - 1: a raw value of 17 with the range
    * 5 to 10 gives 17 % 5 + 5 = 7. Equal bounds return min without using the random value.
    */
   public int randomRange(int min, int max) {
      int value = this.random.nextInt();

      if (min == max) {
         return min;
      } else if (value > 0) {
         return value % (max - min) + min;
      } else {
         return -value % (max - min) + min;
      }
   }

   public int minValue(int a, int b) {
      return (a < b) ? a : b;
   }

   public int maxValue(int a, int b) {
      return (a < b) ? b : a;
   }

   public int absValue(int value) {
      return (value < 0) ? -value : value;
   }

   // rotates the point around the pivot and scales it by gameVars[3] tenths
   public void rotatePoint(int x, int y, int degrees) {
      x -= this.pivotX;
      y -= this.pivotY;
      // This is the standard 2D rotation in hundredths. The division by 100 happens before
      // scaling, so small offsets lose precision. With the pivot at (0, 0), the point (10, 0), 90
      // degrees and gameVars[3] = 10, the result is (0, 10).
      this.rotatedX = (this.cosDegrees(degrees) * x - this
            .sinDegrees(degrees) * y)
            / 100
            * this.gameVars[3]
            / 10
            + this.pivotX;
      this.rotatedY = (this.sinDegrees(degrees) * x + this
            .cosDegrees(degrees) * y)
            / 100
            * this.gameVars[3]
            / 10
            + this.pivotY;
   }

   // integer approximation of the distance between two points
   public int approxDistance(int x1, int y1, int x2, int y2) {
      int dx = this.absValue(x1 - x2);
      int dy = this.absValue(y1 - y2);
      int smaller = this.minValue(dx, dy);
      // Approximates sqrt(dx^2 + dy^2) as dx + dy minus 5/8 of the smaller leg, computed with
      // shifts: for the legs 30 and 40 it gives 70 - 15 - 7 + 3 = 51 against a true 50.
      return dx + dy
            - (smaller >> 1)
            - (smaller >> 2)
            + (smaller >> 3);
   }

   // stores each value as two little-endian bytes in record 1
   public void saveRecord(int[] values, int count, String storeName) {
      // Keeps only the low 16 bits of each value. The store is created if needed; the first save
      // adds a record, which becomes record 1 in a fresh store, and later saves overwrite record
      // 1. Errors are swallowed, so a failed save loses data without any notice.
      try {
         byte[] data = new byte[count << 1];

         for (int pos = 0; pos < count; ++pos) {
            data[pos << 1] = (byte) (values[pos] & 255);
            data[(pos << 1) + 1] = (byte) (values[pos] >> 8 & 255);
         }

         RecordStore store;
         if ((store = RecordStore.openRecordStore(storeName, true))
               .getNumRecords()
               <= 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * A missing store or record makes getRecord throw, and the catch then calls resetGame, which
    * writes fresh defaults into gameData rather than into values.
    */
   public void loadRecord(int[] values, int count, String storeName) {
      try {
         RecordStore store = RecordStore.openRecordStore(storeName, true);
         byte[] data;
         try {
            data = store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
         for (int pos = 0; pos < count; ++pos) {
            if (data == null || data.length < pos << 1) {
               values[pos] = 0;
            } else {
               // The high byte keeps its sign when shifted, so values come back in -32768 to
               // 32767: a saved 40000 returns as -25536.
               values[pos] = data[pos << 1]
                     & 255
                     | data[(pos << 1) + 1]
                     << 8;
            }
         }
      } catch (Exception e) {
         this.resetGame();
      }
   }

   public void saveSettings() {
      this.saveRecord(this.gameData, this.gameData.length, "c2sgp");
   }

   /**
    * Restores the default settings, sets each of the 10 item counts to 7 and saves at once, so the
    * next loadRecord finds a valid record.
    */
   public void resetGame() {
      this.fillArray(this.gameData, 0, this.gameData.length, 0);
      this.gameData[7] = 2;
      this.gameData[8] = 1;
      this.character = 0;

      for (this.loopIndex = 0; this.loopIndex < 10; ++this.loopIndex) {
         this.playedCharacters[this.loopIndex] = 7;
      }

      this.loopIndex = 0;
      this.saveSettings();
   }

   /**
    * Reads exactly 77 strings written with writeUTF, each a 2-byte length followed by modified
    * UTF-8. A short or missing file stops the reading silently and leaves the later entries
    * unchanged.
    */
   public void loadStrings(String path) {
      InputStream in = null;
      try {
         DataInputStream dataIn = new DataInputStream(
               in = this.getClass().getResourceAsStream(path));

         for (int pos = 0; pos < strings.length; ++pos) {
            strings[pos] = dataIn.readUTF();
         }
      } catch (Exception e) {
      } finally {
         try {
            in.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Repaints in state 998 before the slower text wrapping, so the new state is drawn first, and
    * then assigns the menu key values.
    */
   public void enterMainMenu() {
      this.gameState = 998;
      this.repaint();
      this.serviceRepaints();
      this.loadFontsAndText();
      this.noKey = -1;
      this.keyUp = 1;
      this.keyDown = 2;
      this.keyFire = 9;
      this.keyLeft = 3;
      this.keyRight = 4;
      this.keyBack = 5;
      this.keyMenu = 6;
   }

   // a language counts as available when its resource can be read
   public void detectLanguages() {
      // getResourceAsStream returns null for a missing file, so the read throws and that language
      // is skipped.
      for (int index = 0; index < langFiles.length; ++index) {
         try {
            InputStream in = this.getClass().getResourceAsStream(langFiles[index]);
            in.read();
            in.close();
         } catch (Exception e) {
            continue;
         }

         this.availableLangs[this.langCount] = index;
         this.langCount++;
      }

      // With exactly one language there is nothing to choose, so the strings, suffix and menu are
      // set up at once; otherwise availableLangs lists the choices for drawLanguageMenu.
      if (this.langCount == 1) {
         this.loadStrings(langFiles[this.availableLangs[0]]);
         this.langIndex = this.availableLangs[0];
         this.setLanguageSuffix(this.langIndex);
         this.enterMainMenu();
      }
   }

   /**
    * Indices outside 0 to 5 leave langSuffix unchanged.
    */
   public void setLanguageSuffix(int index) {
      switch (index) {
         case 0:
         case 5:
            langSuffix = "_en";
            return;
         case 1:
            langSuffix = "_de";
            return;
         case 2:
            langSuffix = "_es";
            return;
         case 3:
            langSuffix = "_it";
            return;
         case 4:
            langSuffix = "_fr";
            break;
         default:
            break;
      }
   }

   /**
    * Draws a grey ring-shaped frame with side bars and two ovals on a white screen, then lists the
    * available languages numbered from 1. On a 176-pixel-wide screen thickness is 15 and diameter
    * is 116, so left is 30.
    */
   public void drawLanguageMenu(Graphics g) {
      String[] names = new String[]{"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "English"};
      this.clearScreen(g, 16777215);
      int thickness = this.screenWidth > 128 ? 15 : 10;
      int earHeight = thickness + 5;
      int earWidth = thickness + 2;
      int diameter = this.screenWidth / 3 << 1;
      int left = (this.screenWidth - diameter) >> 1;
      int top = (this.screenHeight - diameter - earHeight) >> 1;
      g.setColor(13158600);
      // Start 180 with a 180-degree sweep fills the lower half of the disc; the white inner
      // half-disc drawn later leaves a band thickness pixels wide.
      g.fillArc(left, top, diameter, diameter, 180, 180);
      g.fillRect(left - thickness, top + (diameter >> 1) - thickness, thickness << 1, thickness);
      g.fillRect(left - thickness + diameter, top + (diameter >> 1) - thickness, thickness << 1, thickness);
      g.fillArc(left + (((diameter >> 1) - earWidth >> 1) + thickness), top + (diameter >> 1) - earHeight - thickness, earWidth, earHeight, 360, 360);
      g.fillArc(left - thickness + diameter - (((diameter >> 1) - earWidth >> 1) + thickness), top + (diameter >> 1) - earHeight - thickness, earWidth, earHeight, 360, 360);
      g.setColor(16777215);
      g.fillArc(left + thickness, top + thickness, diameter - (thickness << 1), diameter - (thickness << 1), 180, 180);
      int textTop = (this.screenHeight - (this.largeFontAscent + 2) * this.langCount) >> 1;
      g.setColor(0);
      g.setFont(this.textFont);

      for (int pos = 0; pos < this.langCount; ++pos) {
         String label = new StringBuffer().append("").append(pos + 1).append(". ").append(names[this.availableLangs[pos]]).toString();
         // Every label uses the left edge that would centre "2. Deutsch", so the list lines up on
         // one left edge instead of centring each label.
         g.drawString(label, (this.screenWidth - this.textFont.stringWidth("2. Deutsch")) >> 1, textTop + pos * (this.textFontHeight + 2), Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Must run once, after strings is loaded and screenWidth and screenHeight are set; it sets the
    * entries it has wrapped to null, so a second call would pass null to wrapText.
    */
   public void loadFontsAndText() {
      helpText = this.wrapText(this.currentFont, strings[73],
              this.screenWidth - 10);
      this.menuLines = helpText.length;
      // Lines that fit between a title area and a footer: with a screen height of 208, a large
      // font of 16 and a small font of 12, (208 - 32 - 12) / 17 gives 9.
      this.linesPerPage = (this.screenHeight
              - (this.largeFontHeight + 16)
              - (this.smallFontHeight > 12
              ? this.smallFontHeight
              : 12))
              / this.lineStep;

      System.out.println(linesPerPage);
      strings[73] = null;
      resetText = this.wrapText(this.currentFont, strings[72],
              this.screenWidth - 10);
      strings[72] = null;

      // Entries 45 to 71 become story[0] to story[26]; the first 18 wrap to the screen width minus
      // 10, and the rest wrap to a fixed 100 pixels.
      for (int pos = 0; pos < 27; ++pos) {
         int width;
         if (pos < 18) {
            width = this.screenWidth - 10;
         } else {
            width = 100;
         }

         story[pos] = this.wrapText(this.currentFont, strings[45 + pos],
                 width);
         strings[45 + pos] = null;
      }
   }

   // splits text into lines that fit the width; '&' forces a break, '~' marks an extra break point
   public String[] wrapText(Font font, String text, int width) {
      // The array size starts from the number of full widths the text spans times 10, with a
      // minimum of 10, and doubles when it fills up; the result is trimmed to the exact line
      // count.
      int length = text.length();
      int capacity = font.stringWidth(text) / width * 10;
      if (capacity < 10) {
         capacity = 10;
      }

      String[] lines = new String[capacity];
      int lineCount = 0;
      int lineStart = 0;
      int progress = 0;
      int breakPos = 0;
      int nextBreak = 0;
      int forcedBreakPos;
      if (-1 == (forcedBreakPos = text.indexOf('&'))) {
         forcedBreakPos = length;
      }

      int forceBreak = 0;

      int tildePos;
      int found;
      do {
         // A break may occur at the next space or '~' after the current break, whichever comes
         // first; nextBreak below is the candidate after that one, which may also be an '&'.
         tildePos = text.indexOf("~", breakPos + 1);
         breakPos = text.indexOf(' ', breakPos + 1);
         if (-1 == breakPos) {
            breakPos = length;
         }

         if (tildePos != -1 && tildePos < breakPos) {
            breakPos = tildePos;
         }

         if (-1 != breakPos) {
            found = text.indexOf("~", breakPos + 1);
            nextBreak = text.indexOf(' ', breakPos + 1);
            if (-1 == nextBreak) {
               nextBreak = length;
            }

            if (found != -1 && found < nextBreak) {
               nextBreak = found;
            }

            if (forcedBreakPos != length && (found = text.indexOf('&', breakPos + 1)) < nextBreak) {
               nextBreak = found;
            }
         }

         // A forced '&' at or before the candidate takes its place and ends the current line, and
         // the next '&' is found for later steps.
         if (forcedBreakPos <= breakPos) {
            forceBreak = 1;
            breakPos = forcedBreakPos;
            if (-1 == (forcedBreakPos = text.indexOf('&', forcedBreakPos + 1))) {
               forcedBreakPos = length;
            }
         }

         // A line ends at breakPos when a break is forced or when the text up to nextBreak would
         // no longer fit. For example, when "the quick" fits but "the quick brown" does not, "the
         // quick" is emitted and the next line starts at "brown".
         if (1 == forceBreak || width < font.substringWidth(text, lineStart,
               nextBreak - lineStart)) {
            forceBreak = 0;
            // A single word wider than the line is cut character by character until it fits within
            // width - 10; because breakPos is moved back by one and then forward again, the next
            // line starts with the first character that was cut off.
            if (width < font.substringWidth(text, lineStart, breakPos - lineStart)) {
               do {
                  --breakPos;
               } while (width - 10 < font.substringWidth(
                       text, lineStart, breakPos - lineStart));

               lines[lineCount] = text.substring(lineStart, breakPos);
               breakPos += -1;
            } else {
               lines[lineCount] = text.substring(lineStart, breakPos);
               // Only the first '~' in the line is removed; it marks a break point and is not
               // shown.
               if (-1 != (found = lines[lineCount].indexOf('~'))) {
                  lines[lineCount] = lines[lineCount].substring(0, found)
                          + lines[lineCount].substring(found + 1);
               }
            }

            if ((++lineCount) >= capacity) {
               String[] previous = new String[capacity];
               System.arraycopy(lines, 0, previous, 0, capacity);
               lines = new String[capacity <<= 1];
               System.arraycopy(previous, 0, lines, 0, previous.length);
            }

            // Skips the break character itself, so spaces and '&' do not start the next line.
            ++breakPos;
            lineStart = breakPos;
         }

         // Repaints at most 25 times in proportion to the text processed, so a long wrap keeps the
         // screen updating.
         if (progress < breakPos * 25 / length) {
            this.repaint();
            this.serviceRepaints();
            ++progress;
         }
      } while (breakPos < length);

      String[] result = new String[lineCount];
      System.arraycopy(lines, 0, result, 0, lineCount);
      return result;
   }

   /**
    * Resets the clip before filling, so the whole screen is cleared even after a smaller clip was
    * set.
    */
   public void clearScreen(Graphics g, int color) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      g.setColor(color);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);
   }

   public void setSoftKeys(int left, int right) {
      this.softKeyLeft = left;
      this.softKeyRight = right;
   }

   /**
    * The bar is drawn in the given colour; the labels are white unless the bar has zero height and
    * the state is neither 14 nor 19, in which case they are black.
    */
   public void drawSoftKeyBar(Graphics g, int color) {
      g.setColor(color);
      g.fillRect(0, screenHeight - softKeyHeight, screenWidth, softKeyHeight);

      // set text color to dark or bright
      if (softKeyHeight == 0
            && gameState != 19
            && gameState != 14) {
         g.setColor(0x000000); // black
      } else {
         g.setColor(0xffffff); // bright
      }

      g.setFont(smallFont);
      // Labels sit 2 pixels from each side with their bottoms on the last pixel row, anchored
      // bottom-left and bottom-right.
      int y = screenHeight - 1;

      if (softKeyLeft != noKey) {
         g.drawString(strings[softKeyLeft],
               2,
               y,
               Graphics.BOTTOM | Graphics.LEFT);
      }
      if (softKeyRight != noKey) {
         g.drawString(strings[softKeyRight],
               screenWidth - 2,
               y,
               Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Paints nothing and runs nothing; the concrete subclass of this abstract class provides the
    * real frame drawing and game loop.
    */
   public void paint(Graphics g) {
   }

   public void run() {
   }
}
