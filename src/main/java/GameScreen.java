/*
 * Runs the whole game on one full-screen canvas. run reschedules itself with callSerially and asks
 * for a repaint about every 75 ms; each paint takes one key snapshot from a small queue and then
 * does one frame of the screen chosen by gameMode, from loading and menus through play, stage
 * results, upgrades, rankings and exit. setScreen is the one place modes change: it records the
 * previous mode, frees or loads that mode's images and resets the per-mode counters. Scene objects
 * come from a 200-slot pool whose slots sit in either an active or a free doubly linked list;
 * updateScene runs and spawns them, and drawScene paints parallax layers and the objects sorted by
 * layer. Level chunks, strings, paths and sprite sheets are read from resources, while best
 * scores, progress, user data and ranking entries are kept in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas for the paint, key and visibility callbacks and implements Runnable so that run
 * can queue itself on the display thread with callSerially. Almost all state is static, so the
 * static helpers reach it without an instance.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Set on the main menu once the keys in specialKeys are pressed in order. While set, the left
     * soft key during play jumps to the stage result screen (mode 32).
     */
    private static boolean specialReady = false;
    /**
     * Set on the main menu once the keys in bonusKeys are pressed in order.
     */
    static boolean bonusReady = false;
    /**
     * Set from hasPointerEvents in the constructor; when true, the ranking screen also draws the
     * on-screen digit pad while a phone number is being typed.
     */
    private static boolean hasPointer;
    /**
     * Masks as produced by mapKey: 16, 2048, 128 and 32 are the digit keys '0', '7', '3' and '1'.
     * A matching press advances specialStep; other keys in between do not reset it.
     */
    private int[] specialKeys = {16, 2048, 128, 32};
    /**
     * Index into specialKeys of the next key expected, 0 to 3; it goes back to 0 when the fourth
     * key completes the sequence.
     */
    private static int specialStep;
    /**
     * Masks for the digit keys '1', '3', '7' and '9', matched one per press in the same way as
     * specialKeys.
     */
    private int[] bonusKeys = {32, 128, 2048, 8192};
    private static int bonusStep;
    /**
     * Chooses the system font instead of the bitmap glyphs in drawText; callers set it just before
     * drawText and clear it right after.
     */
    private static boolean textMode;
    /**
     * Resource base names; entry i is loaded into renderers[i] and linked as
     * spriteSheets[i].renderer. The same indexes are used by loadSprite, resetGame and
     * loadStageSprite, and entries 0, 25, 26 and 27 survive resetGame.
     */
    private static String[] spritePaths = {"/player", "/enemy1", "/enemy2", "/enemy3", "/enemy4", "/enemy5", "/enemy6",
            "/enemy7", "/enemy8", "/enemy9", "/enemy10", "/enemy11", "/enemy12", "/bo1", "/bo2", "/bo3", "/bo4", "/bo5",
            "/bo6", "/xr", "/e_bo1", "/e_bo2", "/e_b", "/laser", "/item", "/p_b", "/p_fh", "/p_man", "/b_m", "/p_b_b",
            "/b_hint"};
    /**
     * One renderer per spritePaths entry; a null entry means that sprite is not loaded for the
     * current stage.
     */
    public static SpriteRenderer[] renderers = new SpriteRenderer[31];
    /**
     * One entry per record of the "/a" resource; entries whose flag byte has the high bit set
     * share the sheet object of an earlier entry.
     */
    static SpriteSheet[] spriteSheets;
    /**
     * The current stage's chunk of the "/c" resource; parseLevelData reads it and resetGame
     * releases it.
     */
    static byte[] levelBytes;
    /**
     * Byte offset within levelBytes of each level object's record.
     */
    static int[] levelOffsets;
    /**
     * Four shorts per level object, left, top, right, bottom, in the order updateScene compares
     * them against viewRect.
     */
    static short[] levelRects;
    /**
     * Number of records in "/a", which is also the length of spriteSheets, flagBytes and the
     * SpriteSheet tables.
     */
    private static int levelCount;
    /**
     * Fixed pool of 200 Actor objects made once in init and reused; a slot number is an Actor's
     * index and the key used by all the link arrays.
     */
    static Actor[] sprites;
    /**
     * Next slot in whichever list the slot is in, the active list or the free list; -1 ends a
     * list. A slot is in exactly one of them at a time.
     */
    static short[] nextLinks;
    /**
     * Previous slot in the same list as nextLinks; -1 marks a list head.
     */
    private static short[] prevLinks;
    /**
     * First active slot, -1 when none are active; allocSprite pushes new objects here, so
     * iteration runs from newest to oldest.
     */
    static int listHead;
    /**
     * First free slot, -1 when the pool is exhausted.
     */
    private static int freeHead;
    /**
     * Per-frame draw chain rebuilt in drawScene; kept apart from nextLinks so that sorting does
     * not disturb the active list.
     */
    private static short[] zOrder;
    /**
     * Next slot to visit, read before the current object updates or draws so that the current one
     * may free itself without breaking the walk.
     */
    private static int iterNext;
    /**
     * Negative key given as levelId to objects spawned with id < 0; it starts at -slot-64 and
     * drops by 64 each time the slot is freed, so the next occupant of the slot gets a different
     * key.
     */
    private static int[] spriteKeys;
    /**
     * Count of active slots, kept in step by allocSprite, freeSprite and resetSpriteList.
     */
    private static int activeCount;
    /**
     * Three parallax layers of the stage background, reloaded by loadBackground and dropped by
     * resetGame.
     */
    private static Image[] bgImages = new Image[3];
    /**
     * Vertical offset of each layer; it moves from 0 toward minus the layer height and then wraps
     * to 0 in updateScene.
     */
    private static int[] bgOffsets = new int[3];
    /**
     * Number of sheet entries at the tail of the level chunk; 0 when the chunk has none and the
     * arrays below stay as they were.
     */
    private static int sheetCount;
    /**
     * Per sheet entry of the level chunk, the id read before its frames.
     */
    private static short[] sheetIds;
    private static byte[] sheetFrameCounts;
    /**
     * Per sheet entry, the id of each frame in order.
     */
    private static short[][] sheetFrameIds;
    /**
     * Per sheet entry and frame, the command bytes, eight bytes per command.
     */
    private static byte[][][] sheetCommands;
    /**
     * Set to -1 whenever a level is reset.
     */
    static int focusIndex;
    /**
     * Horizontal world position of the view's left edge in pixels; shake and clamping act on it.
     */
    static int scrollX;
    /**
     * World position of the view's top edge in pixels; it grows by scrollVelX each frame while
     * scrolling is on.
     */
    static int scrollY;
    /**
     * Left, top, right, bottom of the 240x320 view in world pixels, refreshed in updateScene; all
     * zero after a level reset, which the spawn test treats as an empty view.
     */
    private static short[] viewRect;
    /**
     * Horizontal clamp for the view and the player; both bounds must be other than -1 for the
     * clamp to apply.
     */
    private static int minX;
    private static int maxX;
    /**
     * scrollX from the previous frame, used to undo a move that would push the right edge past
     * maxX.
     */
    private static int lastScrollX;
    /**
     * While set, updateScene scrolls the view down the level and moves the background layers.
     */
    static boolean scrolling;
    /**
     * Advances by scrollStepX every frame in updateScene.
     */
    private static int bgOffX;
    private static int bgOffY;
    /**
     * Added to scrollY each frame while scrolling, in pixels; initScroll sets it to 1.
     */
    static int scrollVelX;
    static int scrollStepX;
    static int scrollStepY;
    /**
     * Number of level object records in the current chunk; sizes levelOffsets, levelRects,
     * spriteFlags and spriteAnchors.
     */
    private static int spriteCount;
    /**
     * Per level object, the low 16 bits of its 4-byte flag field, sign-extended; bits 0x10, 4 and
     * 0x400 steer spawning in updateScene.
     */
    static int[] spriteFlags;
    /**
     * Current stage, 0 to 5; indexes thresholds, scores, star counts, strings and the level chunk.
     */
    static int stage;
    /**
     * Per level object, the pool slot of its live instance or -1; allocSprite refuses a second
     * instance while this is set, and freeSprite clears it.
     */
    private static short[] spriteAnchors;
    private static int frameCounter;
    /**
     * Level object index that the spawn test lets through when its other conditions fail; -1
     * matches no object.
     */
    private static int focusLock;
    /**
     * Shake state: shakeFrames counts down, shakeDir flips between +4 and -4 each frame and is
     * added to scrollX.
     */
    private static boolean shaking;
    private static int shakeFrames;
    private static int shakeDir;
    static boolean exiting;
    /**
     * Time of the current run call, compared with lastRepaint to pace repaints.
     */
    private static long now;
    private static long lastRepaint;
    /**
     * Set once the canvas has been made current and the loader started, so that run does it only
     * once.
     */
    private static boolean loadedOnce;
    /**
     * Set by hideNotify; paint then shows a black pause page until the left soft key is pressed.
     */
    private static boolean hidden;
    /**
     * Per-stage scroll distance that maps to the full 40-pixel travel of the progress marker in
     * drawIcons; for stage 0, scrollY 1345 gives 1345*40/2690 = 20, so the marker sits at 246.
     */
    private static int[] thresholds;
    /**
     * Step counter for the staged loaders of modes 47 and 9; setScreen resets it to 0, so each
     * entry to those modes starts over.
     */
    private static int loadPhase;
    /**
     * Current screen. Modes used here: 0 white start, 1 title, 2 sound question, 7 main menu, 9
     * stage loader, 10 play, 11 pause, 32 stage result, 37 failure wipe, 40 game clear, 46 first
     * mode, 47 startup loader, 49 upgrades, 50 upgrade message, 52 title slide, 53/54 retry page,
     * 55 rankings, 56 exit, 57 back-to-menu question, 63.
     */
    static int gameMode;
    /**
     * Mode before the last setScreen call; the first exit page returns to it.
     */
    private static int previousMode;
    /**
     * Counts paints since the last setScreen and pauses while in mode 11; used for blinking and
     * short waits.
     */
    static int frameTick;
    /**
     * Counts every paint since the last setScreen, including in the pause menu; used by the menu
     * cursor and arrow animations.
     */
    private static int tickCount;
    static Graphics screenGfx;
    /**
     * Title slide: titleX starts at 240 and drops by titleSpeed, which grows by titleAccel each
     * frame up to titleMax.
     */
    private static int titleX;
    private static int titleSpeed;
    private static int titleAccel;
    private static int titleMax;
    /**
     * Set once the title has slid to 0 or past; from then on titleSeq positions are played.
     */
    private static boolean titleDone;
    private static int titleIdx;
    /**
     * Positions for the small bounce at the end of the title slide, one per frame, after which
     * mode 1 starts.
     */
    private static byte[] titleSeq;
    /**
     * Lines drawn centred on the second exit page, 20 pixels apart.
     */
    static String[] promoTexts;
    /**
     * Set by the right soft key on the first exit page to show the second page; it lives on the
     * instance and is never cleared here.
     */
    private boolean exitConfirmed = false;
    /**
     * Frames spent in mode 53; at 320 the screen switches to mode 54.
     */
    private static int introTimer;
    private static Image[] loadingImages;
    private static Image[] menuImages;
    private static Image soundImage;
    private static Image optionsImage;
    private static Image menuBg;
    private static Image titleImage;
    /**
     * HUD images: 0 the side panel, 1 a life, 2 the progress marker and 3 a bomb, as drawIcons
     * uses them.
     */
    private static Image[] iconImages;
    private static Image failImage;
    /**
     * Two strips of nine label cells each; 0 is drawn for the selected item and 1 for the others.
     */
    private static Image[] menuItemImages;
    /**
     * Images "/up_0.png" to "/up_19.png" for the upgrade screens and the failure wipe.
     */
    private static Image[] upImages;
    /**
     * For each main-menu position, the cell of the label strip to draw; positions, not these
     * values, are what handleMenuAction switches on.
     */
    private byte[] menuItems;
    /**
     * String index of the help text for each main-menu item, read as strings[menuHelpIdx[item]].
     */
    private static byte[] menuHelpIdx;
    /**
     * String index of the help text for each pause-menu item, read as strings[pauseHelpIdx[item]];
     * item 0 uses strings[97] instead.
     */
    private static byte[] pauseHelpIdx;
    /**
     * For each pause-menu position, the cell of the label strip to draw.
     */
    private byte[] pauseMenuItems;
    private static Image mapImage;
    /**
     * Top-left corner of each upgrade button on the upgrade screens.
     */
    private static short[][] buttonPos;
    /**
     * Offsets within an upgrade button of its four parts: the lowering control, the icon, the
     * raising control and the level digit.
     */
    private static byte[][] buttonOffsets;
    /**
     * 230x28 offscreen strip for the scrolling upgrade description, drawn rotated into the screen.
     */
    private static Image textImage;
    private static Graphics textGraphics;
    /**
     * Pixel width of textStr; textX restarts at textStartX once it has moved this far past
     * textMinX.
     */
    private static int textWidth;
    private static int textX;
    private static String textStr;
    private static int textStartX;
    private static int textMinX;
    private static int textY;
    private static Image titleBg;
    private static Image anykeyImage;
    /**
     * Message box position; msgY moves between 260 (off the bottom) and 22 (settled).
     */
    private static int msgX;
    private static int msgY;
    /**
     * Set once the rising box has reached the top and started its bounce.
     */
    private static boolean msgDone;
    /**
     * Page of wrappedLines shown in the message box; setScreen and setupMessage put it back to 0.
     */
    private static int cursorRow;
    /**
     * 156x142 offscreen buffer for message box contents, drawn rotated a quarter turn onto the
     * screen.
     */
    private static Image menuBox;
    private static Graphics menuBoxGfx;
    private static Image logoImg;
    /**
     * True while the box rises toward the top with the current text; false while it drops so the
     * text can be replaced.
     */
    private static boolean msgAnim;
    /**
     * Positions for the bounce once the box reaches the top, one per frame, ending settled at 22.
     */
    private static short[] msgSteps;
    private static int msgStep;
    private static int msgIdx;
    /**
     * Label value meaning no label in drawButtons; -1 is outside the 13 rows of optionsImage.
     */
    private static int noKey;
    /**
     * Row numbers in the 13-row optionsImage strip of soft key labels, named by what the key does
     * where the label shows.
     */
    private static int yesLabel;
    private static int noLabel;
    private static int retryLabel;
    private static int okLabel;
    private static int backLabel;
    private static int menuLabel;
    private static int openLabel;
    private static int refreshLabel;
    private static int changeLabel;
    private static int skipLabel;
    private static int sendLabel;
    private static int submitLabel;
    private static boolean newGameIntro;
    /**
     * Image shown on the second exit page; loaded on first use by handleMenuAction.
     */
    private Image lastImage;
    private static SpriteRenderer fontRenderer;
    private static SpriteRenderer[] fontRenderers;
    /**
     * Block of fontChars used for glyph numbers; drawText sets it to 0, so a glyph number is the
     * character's position in fontChars.
     */
    private static int charIndex;
    private static int lineHeight;
    /**
     * Characters the current bitmap font can draw, in glyph order; drawText sets it on each
     * bitmap-font call.
     */
    private static String fontChars;
    private static int fontCharsLen;
    private static Font fontSmall;
    private static Font fontLarge;
    private static Font fontCur;
    private static boolean useLarge;
    /**
     * Glyph number of each character of the line being drawn, indexed by position within that
     * line.
     */
    private static short[] charIdx;
    /**
     * Whether each character, indexed by position in the whole text, was found in fontChars.
     */
    private static boolean[] charFlag;
    /**
     * Whether music may play; playMusic does nothing while it is false.
     */
    boolean soundOn;
    /**
     * Selected item in menus and on the upgrade screen; the failure wipe and retry pages also use
     * it as a counter that grows to 320.
     */
    private static int selIdx;
    /**
     * Ten bytes kept in the "Level" record store: [0] the next stage to play, [1] to [3] carried
     * Actor state (levelState, bombs, levelExtra) and [4] to [9] the best star count of each
     * stage.
     */
    private static byte[] progress;
    /**
     * Best score of each of the six stages.
     */
    private static int[] scores;
    /**
     * Scores packed as five decimal digits per stage, in the layout of the "score" record.
     */
    private static byte[] scoreBytes;
    /**
     * Set when the last stage is cleared so that the result screen goes to game clear; cleared
     * there on confirm.
     */
    private static boolean levelCleared;
    /**
     * Key state as of the current snapshot: keyHeld is the whole state and keyDown only bits that
     * were up in the previous snapshot.
     */
    private static int keyHeld;
    private static int keyDown;
    /**
     * Set to a key pressed again within four snapshots of its previous press, and cleared on the
     * next snapshot without a new press.
     */
    private static int keyRepeat;
    private static int keyPending;
    private static int keyTimer;
    /**
     * Current key bits, kept up to date by keyPressed and keyReleased even when the queue is full.
     */
    private static int keyQueued;
    /**
     * Ring buffer of key snapshots between queueHead and queueTail; one slot always stays empty,
     * so at most five are waiting.
     */
    private static int[] keyQueue;
    private static int queueHead;
    private static int queueTail;
    /**
     * Per path, its points, each as seven shorts: five read as 16-bit values and two from single
     * bytes.
     */
    static short[][][] pathPoints;
    /**
     * Per path, the two bytes read after its point count.
     */
    static byte[][] pathMeta;
    static short[] cfgA;
    static short[] cfgB;
    /**
     * End offsets of the "/c" chunks, four bytes each, as read from the start of that resource.
     */
    private static byte[] chunkEnds;
    private static int chunkCount;
    /**
     * All game strings from the "/s" resource, with entries 84, 85 and 86 replaced after loading.
     */
    public static String[] strings;
    /**
     * Pages produced by wrapText; lines within a page are separated by '|'.
     */
    private static String[] wrappedLines;
    /**
     * Per "/a" record, the flag byte; the high bit means share the sheet of the record named by
     * the low seven bits.
     */
    private static byte[] flagBytes;
    private static DataInputStream stream;
    private static Random rng;
    /**
     * The current music player, or null when nothing plays; each track start makes a new one.
     */
    private Player player;
    /**
     * Track names for playMusic; ".mid" is appended to form the resource name.
     */
    private static String[] musicNames;
    /**
     * Volume step 0 to 4; playMusic sets the player level to volume * 25, so 0 to 100.
     */
    private static int volume;
    /**
     * Set by the pause screen once it has started its music; stopMusic clears it so the pause
     * screen starts music again.
     */
    private static boolean musicPlaying;
    /**
     * Vertical position of the scrolling strip on the splash, stepping 10 pixels a frame and
     * wrapping at 320.
     */
    private static int splashY;
    private static Image gameClearTop;
    private static Image gameClearBottom;
    /**
     * Horizontal position of the lower game-clear image; run advances it by 2 per repaint in mode
     * 40 and wraps it from past 197 back to -157.
     */
    private static int clearX;
    private static Image pendingImage;
    /**
     * 250x150 offscreen panel for the ranking screen, drawn rotated a quarter turn.
     */
    private static Image rankImage;
    private static Graphics rankGfx;
    private static Image rankTabs;
    private static Image inputFrame;
    /**
     * Ranking tab: 0 local records and phone entry, 1 web scores, 2 share entries and message
     * input.
     */
    public static byte rankMode;
    /**
     * Web score rows; each row holds a 4-character prefix and then the score digits, as
     * drawRanking splits them.
     */
    static String[] wscores;
    /**
     * Eleven-character phone field; loadUserInfo may replace it with the stored number.
     */
    static String phoneInput;
    /**
     * Phone number being edited; null when no number has been chosen or after the skip action in
     * editText.
     */
    static String phoneNum;
    static String rankStr;
    /**
     * 0 for no status message, otherwise infoMsgs[infoState - 1] is shown; state 1 stays until
     * changed elsewhere, states 2 to 4 clear after 11 frames.
     */
    static byte infoState;
    private static byte infoTicks;
    private static String[] infoMsgs;
    /**
     * True while the confirm view for an entered phone number is shown.
     */
    static boolean editingPhone;
    /**
     * True while the phone or message entry field is active on the ranking panel.
     */
    private static boolean confirmPhone;
    private static String[] inputLines;
    /**
     * Sum of the six stage scores, recomputed each frame tab 0 is drawn.
     */
    public static int totalScore;
    /**
     * On tab 2, true for the list of share entries and false for the detail of one entry.
     */
    private static boolean inRankList;
    /**
     * Selected share entry, 0 to 3; moving past 3 opens the message input below the list.
     */
    public static byte rankSel;
    /**
     * Top of the share list in panel pixels; set to -100 to move the list up while the message
     * input is active.
     */
    private static int listY;
    /**
     * Left edge of a long selected entry name that scrolls back and forth; scrollDir gives the
     * current direction.
     */
    private static int nameScrollX;
    private static boolean scrollDir;
    /**
     * Eleven-character field for the number typed on tab 2.
     */
    public static String msgInput;
    public static String flackStr;
    /**
     * Four share entries loaded from the "flack" record store: names, optional images, texts and
     * links.
     */
    private static String[] flackNames;
    private static Image[] flackImages;
    private static String[] flackTexts;
    public static String[] flackLinks;
    /**
     * Position of the edit caret in the fixed-width digit field; editText moves it and drawRanking
     * clamps it to the trimmed length.
     */
    private static int caretPos;
    /**
     * While set, keyPressed hands keys to editText instead of the key queue.
     */
    public static boolean inputActive;
    /**
     * Vertical positions of scrolled text blocks on the ranking panel: listBase is the home line,
     * listOffset the marquee position and listCur the animated scroll position.
     */
    private static int listBase;
    private static int listOffset;
    private static int listCur;
    /**
     * Target line for scrolling the share detail; listCur moves toward listBase - scrollIdx *
     * lineH one line per frame.
     */
    private static byte scrollIdx;
    private static Font curFont;
    /**
     * Line height for ranking text: the small font height plus 3.
     */
    private static int lineH;
    private static int wrapStart;
    private static int wrapEnd;
    /**
     * Line count of the last text block split by drawTextBlock.
     */
    private static int lineCount;
    private static boolean scrollUp;
    /**
     * Frame counter for the pause at each end of the text marquee.
     */
    private static byte scrollTick;

    static {
        viewRect = new short[4];
        scrolling = false;
        bgOffX = 0;
        bgOffY = 0;
        focusLock = -1;
        shaking = false;
        shakeFrames = 0;
        shakeDir = 4;
        loadedOnce = false;
        hidden = false;
        // Per-stage divisor of the progress marker; see thresholds.
        thresholds = new int[]{2690, 3280, 3900, 4100, 4500, 5190};
        loadPhase = 0;
        frameTick = 0;
        tickCount = 0;
        titleX = 240;
        titleSpeed = 15;
        titleAccel = 3;
        titleMax = 30;
        titleDone = false;
        titleIdx = 0;
        // Title bounce offsets played one per frame after the slide.
        titleSeq = new byte[]{10, 0, 6, 0, 3, 0};
        promoTexts = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                "wap.games.example"};
        loadingImages = new Image[3];
        menuImages = new Image[29];
        iconImages = new Image[4];
        menuItemImages = new Image[2];
        upImages = new Image[20];
        // Indexes into strings, one per main-menu position; see the comment on menuHelpIdx.
        menuHelpIdx = new byte[]{83, 82, 84, 84, 88, 85, 86, 87};
        pauseHelpIdx = new byte[]{83, 88, 85, 89, 87};
        // Five upgrade buttons, laid out as the upgrade screens draw them.
        buttonPos = new short[][]{{107, 26}, {53, 80}, {53, 142}, {53, 204}, {107, 246}};
        buttonOffsets = new byte[][]{{4, 10}, {19, 5}, {48, 10}, {16, 40}};
        new Actor();
        cursorRow = 0;
        // Bounce positions once the rising message box reaches the top.
        msgSteps = new short[]{42, 32, 22, 27};
        noKey = -1;
        yesLabel = 0;
        noLabel = 1;
        retryLabel = 2;
        okLabel = 3;
        backLabel = 4;
        menuLabel = 6;
        openLabel = 7;
        refreshLabel = 8;
        changeLabel = 9;
        skipLabel = 10;
        sendLabel = 11;
        submitLabel = 12;
        newGameIntro = false;
        fontRenderers = new SpriteRenderer[3];
        fontChars = "";
        fontSmall = Font.getFont(0, 0, 8);
        fontLarge = Font.getFont(0, 0, 16);
        charIdx = new short[200];
        charFlag = new boolean[200];
        progress = new byte[10];
        scores = new int[6];
        scoreBytes = new byte[30];
        keyQueue = new int[6];
        cfgA = new short[90];
        cfgB = new short[90];
        byte[] spacing = {4, 3, 4, 8, 4, 4, 4, 4, 3, 3};
        rng = new Random();
        musicNames = new String[]{"menu_bgm", "game_start_star", "game_over", "game_title"};
        volume = 0;
        // Lower game-clear image starts off the left of its clip window.
        clearX = -157;
        wscores = new String[11];
        // Eleven spaces, the width of the phone entry field.
        phoneInput = "           ";
        rankStr = "1";
        infoMsgs = new String[]{"\u5904\u7406\u4e2d\uff0c\u8bf7\u7a0d\u5019", "\u64cd\u4f5c\u6210\u529f",
                "\u64cd\u4f5c\u5931\u8d25", "\u8f93\u5165\u4fe1\u606f\u6709\u8bef"};
        inRankList = true;
        listY = 10;
        nameScrollX = 55;
        // Eleven spaces, the width of the message input field on tab 2.
        msgInput = "           ";
        flackNames = new String[4];
        flackImages = new Image[4];
        flackTexts = new String[4];
        flackLinks = new String[4];
        scrollIdx = 0;
        wrapStart = 0;
        wrapEnd = 1;
    }

    // The free list and the active list of scene objects share the link arrays.
    private static void resetSpriteList() {
        activeCount = 0;
        // Chains every slot into the free list in index order with slot 0 first; each Actor is
        // reset and marked unowned with index -1.
        for (int i = 0; i < 200; i++) {
            nextLinks[i] = (short) (i + 1);
            prevLinks[i] = (short) (i - 1);
            sprites[i].index = -1;
            sprites[i].reset();
            // Starting keys -64, -65, ... -263 for objects spawned without a level id.
            spriteKeys[i] = -i - 64;
        }
        // Close both ends of the free list; no slot is active after this.
        prevLinks[0] = -1;
        nextLinks[199] = -1;
        listHead = -1;
        freeHead = 0;
    }

    /**
     * Takes the free-list head, initialises it for level object id (or a dynamic object when id <
     * 0) and pushes it onto the active list. Returns null when the pool is empty, when the level
     * object already has a live instance and force is false, when init refuses, or on an
     * exception.
     */
    static Actor allocSprite(int id, boolean force) {
        short idx;
        // Empty pool: nothing is changed.
        if ((idx = (short) freeHead) < 0) {
            return null;
        }
        // A level object may have only one live instance; force skips that check, and dynamic
        // objects (id < 0) are always allowed.
        boolean allowed = !(id >= 0 && !force && spriteAnchors[id] >= 0);
        try {
            // init runs before any list change, so a refusal leaves both lists as they were.
            if (!allowed || !sprites[idx].init(idx, id)) {
                return null;
            }
            if (id >= 0) {
                spriteAnchors[id] = idx;
            } else {
                // A dynamic object takes its slot's key as levelId; id becomes that negative key,
                // so onSpawn below runs only for level objects.
                id = sprites[idx].levelId = spriteKeys[idx];
            }
            // Pop the slot off the free list; the new head, if any, loses its back link.
            if ((freeHead = nextLinks[idx]) >= 0) {
                prevLinks[freeHead] = -1;
            }
            // Push the slot onto the front of the active list.
            nextLinks[idx] = (short) listHead;
            if (listHead >= 0) {
                prevLinks[listHead] = idx;
            }
            listHead = idx;
            activeCount++;
            if (id >= 0) {
                sprites[idx].onSpawn();
            }
            return sprites[idx];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Releases the object in slot idx, unlinks it from the active list and pushes it onto the free
     * list. Returns null when release refuses or anything throws, else the freed Actor.
     */
    static Actor freeSprite(int idx) {
        try {
            if (!sprites[idx].release()) {
                return null;
            }
            int id;
            // A level object's anchor is cleared so that updateScene may spawn it again; a dynamic
            // slot's key moves on by 64 so its next occupant gets a new one.
            if ((id = sprites[idx].levelId) >= 0) {
                spriteAnchors[id] = -1;
            } else {
                spriteKeys[idx] -= 64;
            }
            // Unlink from the active list; with no predecessor the slot was the head.
            if (prevLinks[idx] >= 0) {
                nextLinks[prevLinks[idx]] = nextLinks[idx];
            } else {
                listHead = nextLinks[idx];
            }
            if (nextLinks[idx] >= 0) {
                prevLinks[nextLinks[idx]] = prevLinks[idx];
            }
            // Push the slot onto the front of the free list.
            prevLinks[idx] = -1;
            nextLinks[idx] = (short) freeHead;
            if (freeHead >= 0) {
                prevLinks[freeHead] = (short) idx;
            }
            freeHead = idx;
            activeCount--;
            return sprites[idx];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads "/background{bgIndex+1}_{1..3}.png" into the three layer slots that are still empty
     * and resets every layer offset; stage 2 reads "/background3_1.png" to "_3.png". A failed load
     * ends the loop silently, leaving later layers as they were.
     */
    private static void loadBackground(int bgIndex) {
        try {
            for (int i = 1; i <= 3; i++) {
                if (bgImages[i - 1] == null) {
                    bgImages[i - 1] = Image.createImage("/background" + (bgIndex + 1) + "_" + i + ".png");
                }
                bgOffsets[i - 1] = 0;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts scrolling with one pixel per frame downward and fixed background steps, placing the
     * view top 179 pixels above the player (160 in mode 36) and not above 0. A player at y 500
     * (stored as 500 << 8) gives scrollY 321.
     */
    static void initScroll() {
        scrollVelX = 1;
        scrollStepX = 2;
        scrollStepY = 3;
        int y = Actor.player.posY >> 8;
        if (gameMode != 36) {
            y -= 179;
        } else {
            y -= 160;
        }
        if (y <= 0) {
            y = 0;
        }
        scrollX = 0;
        scrollY = y;
        // The background offsets also start from the view top, so they stay in step with scrollY.
        bgOffX = y;
        bgOffY = scrollY;
        viewRect[0] = (short) scrollX;
        viewRect[1] = (short) scrollY;
        viewRect[2] = (short) (scrollX + 240);
        viewRect[3] = (short) (scrollY + 320);
        scrolling = true;
        shaking = false;
    }

    /**
     * Empties the pool and drops the player. Level object anchors are cleared except in mode 49,
     * where the upgrade screen only runs the objects it creates itself.
     */
    private static void resetLevelState() {
        resetSpriteList();
        Actor.player = null;
        frameCounter = 0;
        focusIndex = -1;
        if (gameMode != 49) {
            for (int i = 0; i < spriteCount; i++) {
                spriteAnchors[i] = -1;
            }
        }
        minX = -1;
        maxX = -1;
        shaking = false;
        viewRect[0] = 0;
        viewRect[1] = 0;
        viewRect[2] = 0;
        viewRect[3] = 0;
        // Asks for garbage collection after dropping the level's objects.
        System.gc();
    }

    /**
     * One simulation step: updates every active object, then, outside modes 49, 47 and 50, spawns
     * level objects, applies shake and clamps, refreshes viewRect, scrolls and advances the
     * background layers.
     */
    private static void updateScene() {
        for (int idx = listHead; idx >= 0; idx = iterNext) {
            // Save the next slot first; an update may free its own object, which rewrites its
            // link.
            iterNext = nextLinks[idx];
            sprites[idx].update();
        }
        // The upgrade and loading screens only run existing objects; no spawning, scrolling or
        // shake happens there.
        if (gameMode != 49 && gameMode != 47 && gameMode != 50) {
            try {
                for (int i = 0; i < spriteCount; i++) {
                    int flags = spriteFlags[i];
                    // Only level objects without a live instance are considered. With bit 0x10
                    // clear the object must overlap the view; an overlapping object, or any with
                    // bit 0x10, spawns unless bit 4 or 0x400 is set. Every other case spawns only
                    // when focusLock equals the index and bit 0x400 is clear.
                    if (spriteAnchors[i] < 0) {
                        spawn: {
                            check: {
                                if ((flags & 0x10) == 0) {
                                    short[] view = viewRect;
                                    short[] rect = Actor.tempRect;
                                    rect[0] = levelRects[i << 2];
                                    rect[1] = levelRects[(i << 2) + 1];
                                    rect[2] = levelRects[(i << 2) + 2];
                                    rect[3] = levelRects[(i << 2) + 3];
                                    // Overlap test of two left/top/right/bottom rectangles; an
                                    // empty view (left equal to right, as after a reset) or a
                                    // zero-width object rectangle never overlaps.
                                    if (!(view[0] != view[2] && rect[0] != rect[2] && view[0] < rect[2]
                                            && view[2] > rect[0] && view[1] < rect[3] && view[3] > rect[1])) {
                                        break check;
                                    }
                                }
                                if ((flags & 4) == 0 && (flags & 0x400) == 0) {
                                    break spawn;
                                }
                            }
                            if (focusLock != i || (flags & 0x400) != 0) {
                                continue;
                            }
                        }
                        allocSprite(i, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Four frames with shakeDir flipping before each move: starting at scrollX 0 and
            // shakeDir 4, scrollX goes -4, 0, -4, 0 and shaking ends.
            if (shaking) {
                shaking = --shakeFrames > 0;
                shakeDir = -shakeDir;
                scrollX += shakeDir;
            }
            // Both bounds must be set: the view is held inside them and the player is kept between
            // them.
            if (minX != -1 && maxX != -1) {
                if (scrollX <= minX) {
                    scrollX = minX;
                }
                // If the right edge would reach maxX, the view stays where it was last frame.
                if (scrollX + 240 >= maxX) {
                    scrollX = lastScrollX;
                }
                if (Actor.player.posX >> 8 <= minX) {
                    Actor.player.posX = minX << 8;
                }
                if (Actor.player.posX >> 8 >= maxX) {
                    Actor.player.posX = maxX << 8;
                }
            }
            // viewRect takes the clamped position before scrollY advances, so spawning next frame
            // tests this frame's view.
            lastScrollX = scrollX;
            viewRect[0] = (short) scrollX;
            viewRect[1] = (short) scrollY;
            viewRect[2] = (short) (scrollX + 240);
            viewRect[3] = (short) (scrollY + 320);
            if (scrolling) {
                scrollY += scrollVelX;
            }
            // The three layers move up 1, 2 and 3 pixels per frame and wrap to 0 once they have
            // moved a full image height.
            if (scrolling) {
                bgOffsets[0]--;
                if (bgOffsets[0] < -bgImages[0].getHeight()) {
                    bgOffsets[0] = 0;
                }
                bgOffsets[1] -= 2;
                if (bgOffsets[1] < -bgImages[1].getHeight()) {
                    bgOffsets[1] = 0;
                }
                bgOffsets[2] -= 3;
                if (bgOffsets[2] < -bgImages[2].getHeight()) {
                    bgOffsets[2] = 0;
                }
            }
            // These two advance every frame of play, whether or not scrolling is on.
            bgOffX += scrollStepX;
            bgOffY += scrollStepY;
            frameCounter++;
        }
    }

    /**
     * Starts a four-frame horizontal shake from scrollX 0; updateScene plays it.
     */
    static void startShake() {
        scrollX = 0;
        shakeDir = 4;
        shaking = true;
        shakeFrames = 4;
    }

    /**
     * Draws one frame of the scene: a flash colour or the three tiled background layers and the
     * trail image (all skipped in mode 49), then the active objects in layer order, then, when
     * flashTimer is 0, a full-screen fill over everything.
     */
    private static void drawScene(Graphics g) {
        if (gameMode != 49) {
            // flashTimer 1 to 6 replaces the background with a solid colour that changes every two
            // values; any other value draws the layers.
            switch (Actor.flashTimer) {
                case 1:
                case 2:
                    g.setColor(16775830);
                    g.fillRect(0, 0, 240, 320);
                    break;
                case 3:
                case 4:
                    g.setColor(16764565);
                    g.fillRect(0, 0, 240, 320);
                    break;
                case 5:
                case 6:
                    g.setColor(16570073);
                    g.fillRect(0, 0, 240, 320);
                    break;
                default:
                    // Enough tiles to cover 320 pixels plus one image height, since the offset can
                    // shift a layer up by up to its height; a layer 100 pixels high gets five
                    // tiles, i = 0 to 4.
                    for (int i = 0; i * bgImages[0].getHeight() <= 320 + bgImages[0].getHeight(); i++) {
                        if (stage == 0) {
                            g.drawImage(bgImages[0], 230, i * bgImages[0].getHeight() + bgOffsets[0], 24);
                        } else {
                            g.drawImage(bgImages[0], 240, i * bgImages[0].getHeight() + bgOffsets[0], 24);
                        }
                    }
                    // The middle layer's x depends on the stage: stages 0 and 3 place it against
                    // the right edge of layer 2 with small shifts, stage 1 right-aligns it against
                    // layer 0, and the rest place it at layer 2's width.
                    for (int i = 0; i * bgImages[1].getHeight() <= 320 + bgImages[1].getHeight(); i++) {
                        if (stage == 0) {
                            g.drawImage(bgImages[1], bgImages[2].getWidth() - 42, i * bgImages[1].getHeight() + bgOffsets[1], 20);
                        } else if (stage == 1) {
                            g.drawImage(bgImages[1], 240 - bgImages[0].getWidth(), i * bgImages[1].getHeight() + bgOffsets[1], 24);
                        } else if (stage == 3) {
                            g.drawImage(bgImages[1], bgImages[2].getWidth() - 4, i * bgImages[1].getHeight() + bgOffsets[1], 20);
                        } else {
                            g.drawImage(bgImages[1], bgImages[2].getWidth(), i * bgImages[1].getHeight() + bgOffsets[1], 20);
                        }
                    }
                    for (int i = 0; i * bgImages[2].getHeight() <= 320 + bgImages[2].getHeight(); i++) {
                        g.drawImage(bgImages[2], 0, i * bgImages[2].getHeight() + bgOffsets[2], 20);
                    }
                    // Both sides are in 1/256 pixel units; while the player is above the limit it
                    // moves up by (scrollStepY - scrollVelX) pixels a frame, 2 with the values set
                    // in initScroll.
                    if (Actor.player.posY < Actor.trackLimit) {
                        Actor.trackLimit -= scrollStepY - scrollVelX << 8;
                    }
                    // The trail image is shown only above the limit line, converted to screen
                    // coordinates by subtracting scrollY.
                    g.setClip(0, 0, 240, (Actor.trackLimit >> 8) - scrollY);
                    g.drawImage(mapImage, 12, 0, 0);
                    break;
            }
        }
        g.setClip(0, 0, 240, 320);
        // Insertion sort of the active objects by layer into the zOrder chain.
        int sortedHead = -1;
        for (int idx = listHead; idx >= 0; idx = nextLinks[idx]) {
            int layer;
            if ((layer = sprites[idx].layer) >= 0) {
                int cur = sortedHead;
                int prev = -1;
                // Walks past every entry with a smaller layer, so a new entry goes before existing
                // ones of the same layer; since the active list runs newest to oldest, older
                // objects end up drawn first and newer ones on top. Objects with a negative layer
                // are left out.
                for (; cur >= 0 && sprites[cur].layer < layer; cur = zOrder[cur]) {
                    prev = cur;
                }
                if (prev < 0) {
                    sortedHead = idx;
                } else {
                    zOrder[prev] = (short) idx;
                }
                zOrder[idx] = (short) cur;
            }
        }
        iterNext = sortedHead;
        while (iterNext >= 0) {
            // Type 31 objects are kept in the chain but not drawn; the clip is reset before each
            // draw because an object's draw may change it.
            if (sprites[iterNext].type != 31) {
                screenGfx.setClip(0, 0, 240, 320);
                sprites[iterNext].draw(g);
            }
            iterNext = zOrder[iterNext];
        }
        // Mode 49 draws its own backdrop and wants no overlay.
        if (gameMode == 49) {
            return;
        }
        if (Actor.flashTimer == 0) {
            g.setColor(16710906);
            g.fillRect(0, 0, 240, 320);
        }
        // In play the flash counter moves on each frame, which in the switch above moves through
        // the colours and then back to the layers once past 6.
        if (gameMode == 10) {
            Actor.flashTimer++;
        }
    }

    /**
     * Mode 46 makes the first paint switch to the white start page; the canvas takes the whole
     * screen.
     */
    public GameScreen() {
        menuItems = new byte[]{1, 0, 3, 2, 4, 5, 6, 7};
        pauseMenuItems = new byte[]{1, 4, 5, 8, 7};
        player = null;
        setScreen(46);
        setFullScreenMode(true);
        hasPointer = hasPointerEvents();
    }

    /**
     * Builds the 200-slot pool and its link arrays, then starts run on a new thread; run then
     * keeps itself going through callSerially, and the lists are set up later by resetSpriteList.
     */
    final void init() {
        sprites = new Actor[200];
        nextLinks = new short[200];
        prevLinks = new short[200];
        zOrder = new short[200];
        spriteKeys = new int[200];
        for (int i = 0; i < 200; i++) {
            sprites[i] = new Actor();
        }
        loadPhase = 0;
        new Thread(this).start();
    }

    static void quit() {
        // Hands shutdown to the application's destroyApp.
        RA.instance.destroyApp(true);
    }

    public final void run() {
        // Until the launch step is done, run only keeps rescheduling itself; the first time both
        // conditions hold it drops the splash, shows this canvas and starts the startup loader.
        if (!LaunchState.busy && RA.ready) {
            RA.splash = null;
            if (!loadedOnce) {
                soundOn = LaunchState.soundEnabled;
                loadedOnce = true;
                Display.getDisplay(RA.instance).setCurrent(this);
                setScreen(47);
                loadLoadingImages();
            }
        }
        now = System.currentTimeMillis();
        if (!exiting) {
            // Repaint at most every 75 ms; the second test recovers if the clock goes backwards.
            if (now >= lastRepaint + 75L || now < lastRepaint) {
                if (gameMode == 9) {
                    // In the stage loader lastRepaint is set 70 ms in the past, so the next
                    // repaint comes after 5 ms and loading steps run faster.
                    lastRepaint = System.currentTimeMillis() + 5L - 75L;
                } else {
                    lastRepaint = System.currentTimeMillis();
                }
                if (gameMode == 40 && (clearX += 2) > 197) {
                    clearX = -157;
                }
                repaint();
            }
            // Queue the next run on the display thread; this loop keeps going until exiting is
            // set.
            Display.getDisplay(RA.instance).callSerially(this);
            return;
        }
        RA.instance.destroyApp(true);
    }

    /**
     * Going to the background re-enters mode 10 through setScreen (which reruns its image clearing
     * and resets the counters), stops music, forgets all key state and sets hidden so paint shows
     * the pause page.
     */
    protected final void hideNotify() {
        if (gameMode == 10) {
            setScreen(10);
        }
        stopMusic();
        keyHeld = 0;
        keyDown = 0;
        keyRepeat = 0;
        keyPending = 0;
        keyTimer = 0;
        keyQueued = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueTail = 0;
        queueHead = 0;
        hidden = true;
    }

    /**
     * Nothing happens on show; the pause page that hideNotify causes waits for the left soft key.
     */
    protected final void showNotify() {
    }

    /**
     * Draws the HUD: side panel, life icons stacked down the right edge, the score read upward
     * from y 213, the progress marker and bomb icons stacked from the top.
     */
    private static void drawIcons(int bombs, int lives, int score) {
        screenGfx.setClip(0, 0, 240, 320);
        screenGfx.drawImage(iconImages[0], 240 - iconImages[0].getWidth(), 0, 0);
        int y = 8;
        // With more than three lives the icons are steady; with three or fewer they blink, hidden
        // on every third frame.
        if (lives > 3) {
            for (int i = 0; i < lives; i++) {
                screenGfx.drawImage(iconImages[1], 230, y, 0);
                y += iconImages[1].getHeight() - 1;
            }
        } else if (frameTick % 3 != 0) {
            for (int i = 0; i < lives; i++) {
                screenGfx.drawImage(iconImages[1], 230, y, 0);
                y += iconImages[1].getHeight() - 1;
            }
        }
        drawDigits(menuImages[11], score, 231, 213, 1, 1, screenGfx);
        // The marker moves 40 pixels over the stage length given by thresholds; see the note on
        // that field.
        screenGfx.drawImage(iconImages[2], 234, 226 + scrollY * 40 / thresholds[stage], 0);
        int bombY = 4;
        for (int i = 0; i < bombs; i++) {
            screenGfx.drawImage(iconImages[3], 210, bombY, 0);
            bombY += iconImages[3].getHeight() + 1;
        }
    }

    /**
     * One frame: runs loader steps for modes 47 and 9, takes one key snapshot, then draws the
     * pause page or the current mode's screen and handles its keys. Exceptions in the frame are
     * printed and the frame ends; a soft key press is released at the end.
     */
    protected final void paint(Graphics g) {
        if (gameMode == 47) {
            // Startup loading, spread over frames: phase 0 loads menu and prompt images, 1 reads
            // stored web scores, user data and share entries, 2 to 39 only count so the splash
            // stays up, 40 reads strings, config values, paths and the sprite sheet table, 50 to
            // 99 count again, and 100 picks title music by the launch sound setting and moves to
            // mode 52.
            if (loadPhase == 0) {
                loadMenuImages();
                loadAnykeyImage();
                loadPhase++;
            } else if (loadPhase == 1) {
                loadScores("wscore", wscores);
                loadUserInfo();
                loadFlackScores();
                loadPhase++;
            } else if (loadPhase < 40) {
                loadPhase++;
            } else if (loadPhase < 50) {
                loadStrings();
                loadCfValues();
                loadPaths();
                try {
                    // "/a" holds a u16 record count, then per record a flag byte and a 64-bit
                    // stage mask, then per record either a 32-bit version (shared sheet) or a
                    // skipped u16 followed by a full sheet.
                    stream = new DataInputStream("/a".getClass().getResourceAsStream("/a"));
                    levelCount = stream.readUnsignedShort();
                    flagBytes = new byte[levelCount];
                    SpriteSheet.stageBits = new long[levelCount];
                    for (int i = 0; i < levelCount; i++) {
                        flagBytes[i] = stream.readByte();
                        SpriteSheet.stageBits[i] = stream.readLong();
                    }
                    spriteSheets = new SpriteSheet[levelCount];
                    SpriteSheet.versions = new int[levelCount];
                    for (int i = 0; i < levelCount; i++) {
                        if ((flagBytes[i] & 0x80) != 0) {
                            // A shared record points at an earlier record's sheet; a pointer to a
                            // later record gives null, since that entry is not yet filled.
                            spriteSheets[i] = spriteSheets[flagBytes[i] & 0x7f];
                            SpriteSheet.versions[i] = stream.readInt();
                        } else {
                            stream.readUnsignedShort();
                            SpriteSheet sheet = new SpriteSheet();
                            spriteSheets[i] = sheet;
                            sheet.load(stream);
                            SpriteSheet.versions[i] = sheet.version;
                        }
                    }
                    stream.close();
                    stream = null;
                    if (titleBg == null) {
                        titleBg = Image.createImage("/title.png");
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Any failure still moves on to phase 50, leaving the tables partly filled.
                loadPhase = 50;
            } else if (loadPhase < 100) {
                loadPhase++;
            } else if (loadPhase >= 100) {
                if (LaunchState.soundEnabled) {
                    soundOn = true;
                    volume = 2;
                    stopMusic();
                    playMusic(3, -1);
                } else {
                    stopMusic();
                    soundOn = false;
                    volume = 0;
                }
                setScreen(52);
            }
        } else if (gameMode == 9) {
            updateLoading();
        }
        try {
            // The first Graphics given to paint is kept for the static drawing helpers.
            if (screenGfx == null) {
                screenGfx = g;
            }
            int keys;
            // An empty queue means no change since the last snapshot, so the current key bits are
            // used.
            if (queueHead == queueTail) {
                keys = keyQueued;
            } else {
                keys = keyQueue[queueTail];
                queueTail = (queueTail + 1) % 6;
            }
            // keyDown holds only bits that were up in the previous snapshot, so a held key counts
            // as pressed once.
            keyDown = ~keyHeld & keys;
            keyHeld = keys;
            keyTimer++;
            if (keyDown != 0) {
                // A second press of the same key within four snapshots is marked in keyRepeat;
                // otherwise the press starts a new wait.
                if (keyPending != 0 && keyTimer < 4 && keyPending == keyDown) {
                    keyRepeat = keyDown;
                    keyPending = 0;
                } else {
                    keyTimer = 0;
                    keyRepeat = 0;
                    keyPending = keyDown;
                }
            } else if (keyRepeat != 0) {
                keyRepeat = 0;
            }
            // Pause page after the game was hidden; the left soft key resumes and restarts the
            // music that fits the mode: track 0 for modes 7, 26, 55, 50 and 49, track 1 for 10,
            // 11, 53 and 54, none for others.
            if (hidden) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("\u6682\u505c", 120, 160, 17);
                g.drawString("\u8fd4\u56de", 3, 315, 36);
                if (isPressed(65536)) {
                    hidden = false;
                    if (gameMode != 7 && gameMode != 26 && gameMode != 55 && gameMode != 50 && gameMode != 49) {
                        if (gameMode == 10 || gameMode == 11 || gameMode == 53 || gameMode == 54) {
                            playMusic(1, -1);
                        }
                    } else {
                        playMusic(0, -1);
                    }
                }
            } else {
                switch (gameMode) {
                    case 0:
                        g.setColor(16777215);
                        g.fillRect(0, 0, 240, 320);
                        // Stays white while frameTick is 20 or less and no key is newly pressed,
                        // then goes to the startup loader.
                        if (frameTick <= 20 && !anyKeyPressed()) {
                            break;
                        }
                        frameTick = 0;
                        System.gc();
                        setScreen(47);
                        break;
                    case 1:
                        g.drawImage(titleBg, 0, 0, 20);
                        // The prompt shows on four of every ten frames.
                        if (frameTick % 10 > 5) {
                            g.drawImage(anykeyImage, 0, 0, 20);
                        }
                        if (anyKeyPressed()) {
                            setScreen(7);
                            stopMusic();
                            if (soundOn) {
                                playMusic(0, -1);
                            }
                        }
                        break;
                    case 2:
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.drawImage(soundImage, (240 - soundImage.getWidth()) / 2, (320 - soundImage.getHeight()) / 2, 20);
                        // Left soft key declines sound, right soft key turns it on at volume 2 and
                        // starts the title track; both go to the title slide.
                        drawButtons(noLabel, yesLabel);
                        if (isPressed(65536)) {
                            soundOn = false;
                            volume = 0;
                            setScreen(52);
                            break;
                        }
                        if (isPressed(131072)) {
                            soundOn = true;
                            volume = 2;
                            playMusic(3, -1);
                            setScreen(52);
                        }
                        break;
                    case 7:
                        // A key from the sequence advances its step only when pressed at the
                        // step's turn; the fourth one sets the flag and restarts the count.
                        if (isPressed(bonusKeys[bonusStep]) && bonusStep++ >= 3) {
                            bonusReady = true;
                            bonusStep = 0;
                        }
                        if (isPressed(specialKeys[specialStep]) && specialStep++ >= 3) {
                            specialReady = true;
                            specialStep = 0;
                        }
                        g.drawImage(titleImage, 0, 0, 20);
                        drawMenuBox();
                        // Main menu: the message box for the selected item, the label buttons,
                        // then selection keys and confirm handling.
                        drawMenuButtons(g, menuItems, 206, 300, 26);
                        drawButtons(noKey, okLabel);
                        handleMenuInput(menuItems.length);
                        handleMenuAction(selIdx);
                        break;
                    case 9:
                        drawSplash();
                        updateLoading();
                        break;
                    case 10:
                        // Right soft key pauses; the left soft key jumps to the stage result only
                        // after the special sequence was entered on the main menu.
                        if (isPressed(131072)) {
                            setScreen(11);
                        } else if (specialReady && isPressed(65536)) {
                            setScreen(32);
                        }
                        // Simulate, clear to black, then draw scene and HUD.
                        updateScene();
                        g.setColor(0);
                        g.setClip(0, 0, 240, 320);
                        g.fillRect(0, 0, 240, 320);
                        drawScene(g);
                        drawIcons(Actor.bombs, Actor.player.lives, Actor.score);
                        break;
                    case 11:
                        // The pause music is started once per stay; stopMusic clears the flag so a
                        // later pause starts it again.
                        if (!musicPlaying) {
                            playMusic(1, -1);
                            musicPlaying = true;
                        }
                        drawScene(g);
                        drawMenuBox();
                        drawMenuButtons(g, pauseMenuItems, 197, 300, 26);
                        drawButtons(backLabel, okLabel);
                        handleMenuInput(pauseMenuItems.length);
                        handleMenuAction(selIdx);
                        break;
                    // Stage result: score, best score, kills and kill percentage drawn into the
                    // message buffer, then a star rating of 1 to 5 kept as the stage's best if
                    // higher. Confirm advances the stage.
                    case 32: {
                        drawScene(g);
                        drawTitleBackdrop();
                        clearMenuBuffer();
                        // Each row is one label image height plus 10 pixels below the previous
                        // one.
                        int rowStep = menuImages[20].getHeight() + 10;
                        menuBoxGfx.drawImage(menuImages[20], 3, 5, 0);
                        drawDigitsV(menuImages[14], Actor.score, menuBox.getWidth() - 30, 5, 1, 1, menuBoxGfx);
                        int rowY = rowStep + 5;
                        menuBoxGfx.drawImage(menuImages[16], 3, rowY, 0);
                        drawDigitsV(menuImages[14], scores[stage], menuBox.getWidth() - 30, rowY, 1, 1, menuBoxGfx);
                        rowY += rowStep;
                        menuBoxGfx.drawImage(menuImages[17], 3, rowY, 0);
                        drawDigitsV(menuImages[14], Actor.kills, menuBox.getWidth() - 30, rowY, 1, 1, menuBoxGfx);
                        rowY += rowStep;
                        menuBoxGfx.drawImage(menuImages[18], 3, rowY, 0);
                        int percent;
                        // Percentage of the stage's kill target in strings[76 + stage], capped at
                        // 99; 45 kills with a target of 50 gives 90. A zero or non-numeric target
                        // throws and ends this frame in paint's catch.
                        if ((percent = Actor.kills * 100 / Integer.parseInt(strings[76 + stage])) >= 99) {
                            percent = 99;
                        }
                        drawDigitsV(menuImages[14], percent, menuBox.getWidth() - menuImages[19].getWidth() - 2 - 30, rowY, 1, 1, menuBoxGfx);
                        menuBoxGfx.drawImage(menuImages[19], menuBox.getWidth() - menuImages[19].getWidth() - 30, rowY, 0);
                        rowY += rowStep;
                        int stars = 5;
                        // Lives left minus the stage's number in strings[stage]; negative when the
                        // player has fewer lives than that.
                        int livesLost = Actor.player.lives - Integer.parseInt(strings[stage]);
                        // Stars start at 5 and lose 1 to 4 for a kill percentage below 95 and 1 to
                        // 4 for lives below the stage's number: 90% with livesLost -5 gives 5 - 1
                        // - 2 = 2 stars. At 60% and -10 the result is -3, so no stars are drawn or
                        // saved.
                        if (percent >= 85 && percent <= 94) {
                            stars--;
                        } else if (percent >= 75 && percent <= 84) {
                            stars -= 2;
                        } else if (percent >= 65 && percent <= 74) {
                            stars -= 3;
                        } else if (percent <= 64) {
                            stars -= 4;
                        }
                        if (livesLost <= -1 && livesLost >= -3) {
                            stars--;
                        } else if (livesLost <= -4 && livesLost >= -6) {
                            stars -= 2;
                        } else if (livesLost <= -7 && livesLost >= -9) {
                            stars -= 3;
                        } else if (livesLost < -9) {
                            stars -= 4;
                        }
                        menuBoxGfx.drawImage(menuImages[22], 10, rowY, 0);
                        if (stars > 0) {
                            if (stars > progress[4 + stage]) {
                                progress[4 + stage] = (byte) stars;
                            }
                            for (int i = 0; i < stars; i++) {
                                menuBoxGfx.drawImage(menuImages[15], 40 + (i << 3), rowY, 0);
                            }
                        }
                        // The buffer is drawn rotated a quarter turn, centred vertically.
                        screenGfx.drawRegion(menuBox, 0, 0, menuBox.getWidth(), menuBox.getHeight(), 5, 49, (320 - menuBox.getWidth()) / 2, 20);
                        drawButtons(noKey, okLabel);
                        // Mask 1180160 is 131072 | 1048576 | 512: the right soft key, fire or the
                        // '5' key confirms.
                        if (isPressed(1180160)) {
                            stage++;
                            saveRecords();
                            // saveRecords wraps stage 6 back to 0 and sets levelCleared, so
                            // finishing stage 5 goes to game clear; any other stage goes to the
                            // upgrade screen with the level rebuilt and menu music.
                            if (stage < 6 && !levelCleared) {
                                setScreen(49);
                                restartLevel();
                                stopMusic();
                                if (soundOn) {
                                    playMusic(0, -1);
                                }
                                break;
                            }
                            setScreen(40);
                        }
                        break;
                    }
                    case 37:
                        updateScene();
                        drawScene(g);
                        screenGfx.setColor(0);
                        // selIdx grows 20 a frame, so after 16 frames the wipe covers the screen
                        // and the retry page takes over.
                        if ((selIdx += 20) >= 320) {
                            setScreen(53);
                            introTimer = 0;
                            selIdx = 320;
                        }
                        screenGfx.fillRect(100, 0, 60, selIdx);
                        screenGfx.setClip(0, 0, 240, 320);
                        // Two halves of the same panel, one rotated half a turn, slide down
                        // together with the black band between x 100 and 160.
                        screenGfx.drawRegion(upImages[17], 0, 0, upImages[17].getWidth(), upImages[17].getHeight(), 3, 160, selIdx - 320, 20);
                        screenGfx.drawImage(upImages[17], 100, selIdx - 320, 0);
                        break;
                    case 40:
                        drawScene(g);
                        drawTitleBackdrop();
                        // Logo mirrored and rotated, placed right of centre; the lower clear image
                        // slides through a clip window using clearX from run.
                        screenGfx.drawRegion(logoImg, 0, 0, logoImg.getWidth(), logoImg.getHeight(), 7, 120 - logoImg.getWidth() + 84,
                                (320 - (logoImg.getHeight() << 1)) / 2 + 64, 20);
                        g.drawImage(gameClearTop, (240 - gameClearTop.getWidth()) / 2, 81, 20);
                        g.setClip(50, 108, 140, 120);
                        g.drawImage(gameClearBottom, clearX, 108, 20);
                        g.setClip(0, 0, 240, 320);
                        drawButtons(noKey, okLabel);
                        // Confirm clears the finished flag, resets the game and returns to the
                        // main menu with menu music.
                        if (isPressed(1180160)) {
                            levelCleared = false;
                            resetGame(true);
                            clearGameImages();
                            setScreen(7);
                            playMusic(0, -1);
                        }
                        break;
                    case 46:
                        // First frame after the constructor: go to the white start page.
                        setScreen(0);
                        break;
                    case 47:
                        drawSplash();
                        break;
                    case 49: {
                        g.drawImage(menuBg, 0, 0, 20);
                        g.drawImage(upImages[1], 240, 160, 10);
                        g.drawImage(upImages[2], 240 - upImages[1].getWidth(), 160, 10);
                        // Every upgrade level is lowered by one for the scene update and draw and
                        // raised back afterwards, so the objects on this screen read each level
                        // one below the number shown on its button.
                        for (int i = 0; i < Actor.upgrades.length; i++) {
                            Actor.upgrades[i]--;
                        }
                        updateScene();
                        drawScene(g);
                        for (int i = 0; i < Actor.upgrades.length; i++) {
                            Actor.upgrades[i]++;
                        }
                        g.drawImage(upImages[3], 20, 160 - upImages[3].getHeight(), 0);
                        g.drawRegion(upImages[3], 0, 0, upImages[3].getWidth(), upImages[3].getHeight(), 1, 20, 160, 0);
                        // Each button is drawn highlighted when selected, then its four parts; the
                        // controls also act on key presses for the selected button only.
                        for (int i = 0; i < Actor.upgrades.length; i++) {
                            if (i == selIdx) {
                                g.drawImage(upImages[19], buttonPos[selIdx][0], buttonPos[selIdx][1], 0);
                            } else {
                                g.drawImage(upImages[4], buttonPos[i][0], buttonPos[i][1], 0);
                            }
                            for (int part = 0; part < buttonOffsets.length; part++) {
                                switch (part) {
                                    case 0:
                                        // Mask 4 (including the '4' key) on the selected button
                                        // lowers its level and refunds a point; at 0 the level
                                        // stays at 0 with no refund. Slot 2 rebuilds the wingmen
                                        // for the new level, and slot 4 reaching 0 frees the
                                        // support object.
                                        if (isPressed(4) && i == selIdx) {
                                            Actor.upgrades[selIdx]--;
                                            if (Actor.upgrades[selIdx] < 0) {
                                                Actor.upgrades[selIdx] = 0;
                                            } else {
                                                Actor.upgradePoints++;
                                                if (selIdx == 2) {
                                                    if (Actor.wingmen != null) {
                                                        for (int k = 0; k < Actor.wingmen.length; k++) {
                                                            freeSprite(Actor.wingmen[k].index);
                                                        }
                                                    }
                                                    // Wingmen are built while the level is lowered by
                                                    // one, the same offset the scene uses on this
                                                    // screen.
                                                    Actor.upgrades[selIdx]--;
                                                    Actor.wingmen = Actor.createWingmen();
                                                    Actor.upgrades[selIdx]++;
                                                } else if (selIdx == 4 && Actor.upgrades[selIdx] == 0 && Actor.support != null) {
                                                    freeSprite(Actor.support.index);
                                                    Actor.support = null;
                                                }
                                            }
                                            g.drawImage(upImages[9], buttonPos[i][0] + buttonOffsets[part][0], buttonPos[i][1] + buttonOffsets[part][1] + 6, 0);
                                            break;
                                        }
                                        g.drawImage(upImages[8], buttonPos[i][0] + buttonOffsets[part][0], buttonPos[i][1] + buttonOffsets[part][1] + 6, 0);
                                        break;
                                    case 1:
                                        g.drawImage(upImages[i + 10], buttonPos[i][0] + buttonOffsets[part][0] + 3,
                                                buttonPos[i][1] + buttonOffsets[part][1] + 8, 0);
                                        break;
                                    case 2:
                                        // Mask 8 (including the '6' key) raises the selected level
                                        // while points remain; at 3 it is held and no point is
                                        // charged. Slot 2 rebuilds the wingmen and slot 4 creates
                                        // the support object at (145, 183) in pixels, given
                                        // shifted left by 8.
                                        if (isPressed(8) && i == selIdx) {
                                            if (Actor.upgradePoints > 0) {
                                                Actor.upgrades[selIdx]++;
                                                if (Actor.upgrades[selIdx] > 3) {
                                                    Actor.upgrades[selIdx] = 3;
                                                } else {
                                                    Actor.upgradePoints--;
                                                    if (selIdx == 2) {
                                                        if (Actor.wingmen != null) {
                                                            for (int k = 0; k < Actor.wingmen.length; k++) {
                                                                freeSprite(Actor.wingmen[k].index);
                                                            }
                                                        }
                                                        Actor.upgrades[selIdx]--;
                                                        Actor.wingmen = Actor.createWingmen();
                                                        Actor.upgrades[selIdx]++;
                                                    } else if (selIdx == 4 && Actor.support == null) {
                                                        Actor.support = Actor.create(27, 0, 37120, 46848, false);
                                                    }
                                                }
                                            }
                                            g.drawImage(upImages[7], buttonPos[i][0] + buttonOffsets[part][0], buttonPos[i][1] + buttonOffsets[part][1] + 6, 0);
                                            break;
                                        }
                                        g.drawImage(upImages[6], buttonPos[i][0] + buttonOffsets[part][0], buttonPos[i][1] + buttonOffsets[part][1] + 6, 0);
                                        break;
                                    case 3:
                                        drawDigits(upImages[15], Actor.upgrades[i], buttonPos[i][0] + buttonOffsets[part][0] - 11,
                                                buttonPos[i][1] + buttonOffsets[part][1] + 2, 1, 0, screenGfx);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        g.drawImage(upImages[5], buttonPos[selIdx][0], buttonPos[selIdx][1], 0);
                        // The upgrade description scrolls 3 pixels a frame inside its own strip
                        // and restarts once it has moved its full width past the left edge.
                        textGraphics.setColor(0);
                        textGraphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
                        textGraphics.setColor(16777215);
                        textGraphics.setFont(Font.getFont(64, 0, 0));
                        textGraphics.drawString(textStr, textX, textY, 0);
                        if ((textX -= 3) < textMinX - textWidth) {
                            textX = textStartX;
                        }
                        // The strip is drawn rotated a quarter turn at (20, 46).
                        screenGfx.drawRegion(textImage, 0, 0, textImage.getWidth(), textImage.getHeight(), 5, 20, 46, 20);
                        g.drawImage(upImages[16], 123, 124, 0);
                        drawDigits(upImages[15], Actor.upgradePoints, 121, 196, 1, 1, screenGfx);
                        drawButtons(menuLabel, okLabel);
                        if (isPressed(1180160)) {
                            // Confirm with points left shows the reminder in strings[95] and comes
                            // back here without rebuilding the level. With none left, the levels
                            // are lowered by one for play, the upgrade flags are reset and the
                            // stage loader starts.
                            if (Actor.upgradePoints != 0) {
                                clearMenuBuffer();
                                wrapText(strings[95]);
                                setScreen(50);
                                newGameIntro = false;
                                break;
                            }
                            for (int i = 0; i < Actor.upgrades.length; i++) {
                                Actor.upgrades[i]--;
                            }
                            stopMusic();
                            Actor.upgradeFlags = new boolean[4];
                            setScreen(9);
                            break;
                        }
                        if (isPressed(65536)) {
                            setScreen(7);
                            break;
                        }
                        // Mask 1 and mask 2 move the selection through the buttons, stopping at
                        // the ends, and load the matching description strings[90 + selIdx].
                        if (isPressed(1)) {
                            if (--selIdx < 0) {
                                selIdx = 0;
                                break;
                            }
                            setTextInfo(strings[90 + selIdx], textImage.getWidth(), 0, 2);
                            break;
                        }
                        if (isPressed(2)) {
                            if (++selIdx >= Actor.upgrades.length) {
                                selIdx = Actor.upgrades.length - 1;
                                break;
                            }
                            setTextInfo(strings[90 + selIdx], textImage.getWidth(), 0, 2);
                        }
                        break;
                    }
                    // Upgrade reminder: the upgrade screen drawn without controls, with the
                    // current page of wrappedLines in the rotated message box; confirm returns to
                    // the upgrade screen.
                    case 50: {
                        g.drawImage(menuBg, 0, 0, 20);
                        g.drawImage(upImages[1], 240, 160, 10);
                        g.drawImage(upImages[2], 240 - upImages[1].getWidth(), 160, 10);
                        g.drawImage(upImages[3], 20, 160 - upImages[3].getHeight(), 0);
                        g.drawRegion(upImages[3], 0, 0, upImages[3].getWidth(), upImages[3].getHeight(), 1, 20, 160, 0);
                        for (int i = 0; i < Actor.upgrades.length; i++) {
                            g.drawImage(upImages[4], buttonPos[i][0], buttonPos[i][1], 0);
                            for (int part = 0; part < buttonOffsets.length; part++) {
                                switch (part) {
                                    case 0:
                                        g.drawImage(upImages[8], buttonPos[i][0] + buttonOffsets[part][0], buttonPos[i][1] + buttonOffsets[part][1] + 6, 0);
                                        break;
                                    case 1:
                                        g.drawImage(upImages[i + 10], buttonPos[i][0] + buttonOffsets[part][0] + 3,
                                                buttonPos[i][1] + buttonOffsets[part][1] + 8, 0);
                                        break;
                                    case 2:
                                        g.drawImage(upImages[6], buttonPos[i][0] + buttonOffsets[part][0], buttonPos[i][1] + buttonOffsets[part][1] + 6, 0);
                                        break;
                                    case 3:
                                        drawDigits(upImages[15], Actor.upgrades[i], buttonPos[i][0] + buttonOffsets[part][0] - 11,
                                                buttonPos[i][1] + buttonOffsets[part][1] + 2, 1, 0, screenGfx);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        g.drawImage(upImages[5], buttonPos[selIdx][0], buttonPos[selIdx][1], 0);
                        g.drawImage(upImages[16], 123, 124, 0);
                        drawDigits(upImages[15], Actor.upgradePoints, 121, 196, 1, 1, screenGfx);
                        drawTitleBackdrop();
                        int color = 16777215;
                        textMode = true;
                        // Only the page at cursorRow is shown, and this mode has no keys to change
                        // it.
                        drawText(wrappedLines[cursorRow], 0, 0, 1, 0, 20, 240, true, 0, color, false, menuBoxGfx);
                        textMode = false;
                        screenGfx.drawRegion(menuBox, 0, 0, menuBox.getWidth(), menuBox.getHeight(), 5, 50, (320 - menuBox.getWidth()) / 2, 20);
                        drawButtons(noKey, okLabel);
                        if (isPressed(1180160)) {
                            setScreen(49);
                            // newGameIntro is set when this page follows a new game from the main
                            // menu. In that case the level is rebuilt on the way back to mode 49.
                            if (newGameIntro) {
                                restartLevel();
                            }
                        }
                        break;
                    }
                    case 52:
                        screenGfx.setColor(0);
                        screenGfx.fillRect(0, 0, 240, 320);
                        // Title slides in from the right, speeding up 3 pixels a frame up to 30: x
                        // goes 240, 225, 207, 186, 162, 135, 105, 75, 45, 15, -15, and then the
                        // bounce plays.
                        g.drawImage(titleBg, titleX, 0, 20);
                        if (titleDone) {
                            // One bounce position per frame; after the sixth the title page with
                            // its prompt starts.
                            titleX = titleSeq[titleIdx];
                            if (++titleIdx >= titleSeq.length) {
                                setScreen(1);
                            }
                            break;
                        }
                        if ((titleX -= titleSpeed) <= 0) {
                            titleDone = true;
                        }
                        if ((titleSpeed += titleAccel) >= titleMax) {
                            titleSpeed = titleMax;
                        }
                        break;
                    // Retry page over the still running scene, with the wipe completed by
                    // drawFade; after 320 frames it moves to the frozen version, mode 54.
                    case 53:
                        updateScene();
                        drawScene(g);
                        drawFade();
                        drawButtons(retryLabel, menuLabel);
                        if (++introTimer >= 320) {
                            setScreen(54);
                            selIdx = 320;
                        }
                        // Left soft key retries: stage 0 resets the carried state to the new-game
                        // values, other stages reload it from the "Level" store, and the stage
                        // loader rebuilds the stage.
                        if (isPressed(65536)) {
                            stopMusic();
                            loadLoadingImages();
                            if (stage != 0) {
                                loadRecords();
                            } else {
                                Actor.levelState = 0;
                                Actor.bombs = 1;
                                Actor.levelExtra = 0;
                            }
                            setScreen(9);
                        }
                        // Right soft key gives up: the game is reset and the main menu shown with
                        // menu music.
                        if (isPressed(131072)) {
                            resetGame(true);
                            clearGameImages();
                            setScreen(7);
                            stopMusic();
                            if (soundOn) {
                                playMusic(0, -1);
                            }
                        }
                        break;
                    // Same choices as mode 53 but without updating the scene.
                    case 54:
                        drawScene(g);
                        drawFade();
                        drawButtons(retryLabel, menuLabel);
                        if (isPressed(65536)) {
                            stopMusic();
                            loadLoadingImages();
                            if (stage != 0) {
                                loadRecords();
                            } else {
                                Actor.levelState = 0;
                                Actor.bombs = 1;
                                Actor.levelExtra = 0;
                            }
                            setScreen(9);
                        }
                        if (isPressed(131072)) {
                            resetGame(true);
                            clearGameImages();
                            setScreen(7);
                            stopMusic();
                            if (soundOn) {
                                playMusic(0, -1);
                            }
                        }
                        break;
                    case 55:
                        g.drawImage(menuBg, 0, 0, 20);
                        // The 250x150 ranking panel is drawn into its own buffer and then rotated
                        // a quarter turn onto the screen.
                        drawRanking();
                        g.drawRegion(rankImage, 0, 0, 250, 150, 5, 45, 40, 20);
                        // Keys count only when no text field takes them and no status message is
                        // showing.
                        if (!inputActive && infoState == 0) {
                            if (isPressed(65536)) {
                                // The left soft key backs out one level: from the phone confirm
                                // view back into phone entry, from a share entry's detail back to
                                // the list, otherwise to the main menu.
                                if (editingPhone) {
                                    inputLines = null;
                                    editingPhone = false;
                                    confirmPhone = true;
                                    inputActive = true;
                                    break;
                                }
                                if (!inRankList) {
                                    inRankList = true;
                                    inputLines = null;
                                    listY = 10;
                                    break;
                                }
                                pendingImage = null;
                                initMenuBuffer();
                                setScreen(7);
                                break;
                            }
                            // The right soft key acts per tab: tab 0 first opens the phone entry,
                            // tab 1 refreshes web scores with action 3, tab 2 refreshes the share
                            // list with action 5 or opens the selected entry's link.
                            if (isPressed(131072)) {
                                switch (rankMode) {
                                    case 0: {
                                        // With no number chosen yet, the stored field is taken as
                                        // the number and input opens: the confirm view if it is
                                        // not blank, the entry view otherwise. With a number, the
                                        // local scores are submitted with action 4.
                                        if (!editingPhone && phoneNum == null) {
                                            phoneNum = phoneInput;
                                            inputLines = null;
                                            inputActive = true;
                                            if (phoneNum != null && !phoneNum.trim().equals("")) {
                                                editingPhone = true;
                                                break;
                                            }
                                            confirmPhone = true;
                                            break;
                                        }
                                        inputLines = null;
                                        editingPhone = false;
                                        RankingTask task = new RankingTask(55);
                                        RankingTask.action = 4;
                                        infoState = 1;
                                        task.start();
                                        break;
                                    }
                                    case 1: {
                                        RankingTask task = new RankingTask(55);
                                        RankingTask.action = 3;
                                        infoState = 1;
                                        task.start();
                                        break;
                                    }
                                    case 2:
                                        if (inRankList) {
                                            RankingTask task = new RankingTask(55);
                                            RankingTask.action = 5;
                                            infoState = 1;
                                            task.start();
                                            break;
                                        }
                                        // A link stored as the text "null" counts as no link.
                                        if (flackLinks[rankSel] != null && !flackLinks[rankSel].equals("null")) {
                                            new FlackLinkTask().start();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // Mask 1 and mask 2 switch tabs, wrapping over 0 to 2, but only in
                            // list view and not while confirming a phone number; masks 64 and 4096
                            // are tested with them. On tab 2, mask 4 moves the selection forward
                            // or scrolls the detail down, mask 8 moves back or scrolls up, and
                            // fire or '5' opens the detail of a filled entry among the first four.
                            if (!isPressed(1) && !isPressed(64)) {
                                if (!isPressed(2) && !isPressed(4096)) {
                                    if (rankMode == 2) {
                                        if (!isPressed(8) && !isPressed(1024)) {
                                            if (!isPressed(4) && !isPressed(256)) {
                                                if (!isPressed(1048576) && !isPressed(512) || rankSel >= 4 || flackNames[rankSel] == null) {
                                                    break;
                                                }
                                                inRankList = false;
                                                scrollIdx = 0;
                                                lineCount = 0;
                                                listBase = 5;
                                                listOffset = 5;
                                                listCur = listBase;
                                                break;
                                            }
                                            // Moving past the fourth entry opens the message
                                            // number field and moves the list up out of the way.
                                            if (inRankList) {
                                                if (++rankSel >= 4) {
                                                    confirmPhone = true;
                                                    inputActive = true;
                                                    listY = -100;
                                                }
                                                nameScrollX = 55;
                                                scrollDir = false;
                                                break;
                                            }
                                            if (scrollIdx < lineCount - 0 / lineH) {
                                                scrollIdx++;
                                            }
                                            break;
                                        }
                                        if (inRankList) {
                                            if (--rankSel < 0) {
                                                rankSel = 0;
                                            }
                                            nameScrollX = 55;
                                            scrollDir = false;
                                            break;
                                        }
                                        if (scrollIdx > 0) {
                                            scrollIdx--;
                                        }
                                    }
                                    break;
                                }
                                if (!editingPhone && inRankList) {
                                    rankMode = (byte) ((rankMode + 1 + 3) % 3);
                                    rankSel = 0;
                                    listBase = 5;
                                    listOffset = 5;
                                    listCur = listBase;
                                }
                                break;
                            }
                            if (!editingPhone && inRankList) {
                                rankMode = (byte) ((rankMode - 1 + 3) % 3);
                                rankSel = 0;
                                listBase = 5;
                                listOffset = 5;
                                listCur = listBase;
                            }
                        }
                        break;
                    // Exit: first a yes/no page, then a page with promotional text where the left
                    // soft key or fire starts the link task and the right soft key closes the
                    // application.
                    case 56:
                        screenGfx.setFont(fontSmall);
                        if (!exitConfirmed) {
                            screenGfx.setColor(0);
                            screenGfx.fillRect(0, 0, 240, 320);
                            screenGfx.setColor(16777215);
                            screenGfx.drawString("\u786e\u8ba4\u9000\u51fa", 120, 125, 17);
                            screenGfx.drawString("\u5426", 25, 315, 33);
                            screenGfx.drawString("\u662f", 215, 315, 33);
                            // The returns here also skip the frame counters and the soft key
                            // release at the end of paint.
                            if (isPressed(65536)) {
                                setScreen(previousMode);
                                return;
                            }
                            if (isPressed(131072)) {
                                exitConfirmed = true;
                            }
                            return;
                        }
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        g.setColor(16777215);
                        g.drawImage(lastImage, 0, 0, 0);
                        for (int i = 0; i < promoTexts.length; i++) {
                            g.drawString(promoTexts[i], 120, 110 + i * 20, 17);
                        }
                        g.drawString("\u786e\u8ba4", 5, 295, 20);
                        g.drawString("\u9000\u51fa", 235, 295, 24);
                        if (!isPressed(65536) && !isPressed(1048576)) {
                            if (isPressed(131072)) {
                                RA.instance.destroyApp(true);
                            }
                            break;
                        }
                        new PromoLinkTask(this).start();
                        break;
                    case 57:
                        screenGfx.setFont(fontSmall);
                        screenGfx.setColor(0);
                        screenGfx.fillRect(0, 0, 240, 320);
                        screenGfx.setColor(16777215);
                        // Asked from the pause menu: the left soft key goes back to the pause
                        // menu, the right soft key resets the game and reloads the main menu.
                        screenGfx.drawString("\u786e\u8ba4\u56de\u4e3b\u83dc\u5355", 120, 125, 17);
                        screenGfx.drawString("\u5426", 25, 315, 33);
                        screenGfx.drawString("\u662f", 215, 315, 33);
                        if (isPressed(65536)) {
                            setScreen(11);
                            break;
                        }
                        if (isPressed(131072)) {
                            resetGame(true);
                            clearGameImages();
                            loadMenuImages();
                            setScreen(7);
                            stopMusic();
                            playMusic(0, -1);
                        }
                        break;
                    case 63:
                        // The left soft key moves on to the next stage's upgrade screen, the right
                        // soft key closes the application.
                        if (isPressed(65536)) {
                            stage++;
                            saveRecords();
                            setScreen(49);
                            restartLevel();
                            stopMusic();
                            if (soundOn) {
                                playMusic(0, -1);
                            }
                            break;
                        }
                        if (isPressed(131072)) {
                            RA.instance.destroyApp(true);
                        }
                        break;
                    default:
                        break;
                }
            }
            // frameTick stops while paused, so blinking tied to it freezes there; tickCount keeps
            // running for the cursor and arrow animations.
            if (gameMode != 11) {
                frameTick++;
            }
            tickCount++;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // A soft key press is turned into a queued release at once, so it counts for one snapshot
        // even when the key stays held.
        if (isPressed(65536)) {
            keyReleased(-6);
            return;
        }
        if (isPressed(131072)) {
            keyReleased(-7);
        }
    }

    /**
     * Switches to targetMode: records the previous mode, sets the starting selection, runs the
     * mode's loading or freeing, frees the support object and wingmen on entry to mode 49, and
     * resets the frame, tick, load phase and page counters.
     */
    static void setScreen(int targetMode) {
        previousMode = gameMode;
        gameMode = targetMode;
        // Without saved progress the main menu starts on item 1, since item 0 (continue) is hidden
        // then.
        if (targetMode == 7 && progress[0] <= 0) {
            selIdx = 1;
        } else {
            selIdx = 0;
        }
        try {
            switch (gameMode) {
                case 1:
                    clearLoadingImages();
                    break;
                case 2:
                    try {
                        soundImage = Image.createImage("/sound.png");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                // Entering the main menu drops the game, level, title and sprite images, reloads
                // menu images, prepares the selected item's help text, zeroes the score and
                // reloads saved records.
                case 7:
                    gameClearTop = null;
                    gameClearBottom = null;
                    resetGame(true);
                    clearGameImages();
                    clearLevelImages();
                    anykeyImage = null;
                    titleBg = null;
                    soundImage = null;
                    clearRenderers();
                    loadMenuImages();
                    setupMessage();
                    Actor.score = 0;
                    loadRecords();
                    break;
                case 10:
                    // Starting play drops the upgrade and loading images that are no longer drawn.
                    clearLevelImages();
                    clearLoadingImages();
                    break;
                case 11:
                    setupMessage();
                    break;
                case 32:
                    clearRenderers();
                    loadMenuImages();
                    initMenuBuffer();
                    break;
                case 37:
                    // The failure wipe needs only its panel, the menu frame and the fail image.
                    clearRenderers();
                    failImage = Image.createImage("/shibaizi.png");
                    if (menuImages[0] == null) {
                        menuImages[0] = Image.createImage("/menu_0.png");
                    }
                    if (menuImages[6] == null) {
                        menuImages[6] = Image.createImage("/menu_6.png");
                    }
                    if (upImages[17] == null) {
                        upImages[17] = Image.createImage("/up_17.png");
                    }
                    break;
                case 40:
                    // Game clear starts over at stage 0, clears the level and loads the clear
                    // images.
                    stage = 0;
                    Actor.clearLevel();
                    Actor.afterSpawn();
                    loadMenuImages();
                    gameClearTop = Image.createImage("/gameclear_0.png");
                    gameClearBottom = Image.createImage("/gameclear_1.png");
                    break;
                case 47:
                    // Startup loader: loading and options images plus saved records; the rest is
                    // loaded step by step in paint.
                    System.gc();
                    loadLoadingImages();
                    loadRecords();
                    if (optionsImage == null) {
                        optionsImage = Image.createImage("/options.png");
                    }
                    break;
                case 49:
                    // The upgrade screen needs its description strip, backdrop, every "/up_" image
                    // and the four sprites that resetGame keeps.
                    clearGameImages();
                    if (textImage == null) {
                        textGraphics = (textImage = Image.createImage(230, 28)).getGraphics();
                    }
                    if (menuBg == null) {
                        menuBg = Image.createImage("/menuBg.png");
                    }
                    if (menuImages[6] == null) {
                        menuImages[6] = Image.createImage("/menu_6.png");
                    }
                    loadSprite(0, true);
                    loadSprite(25, true);
                    loadSprite(26, true);
                    loadSprite(27, true);
                    try {
                        for (int i = 0; i < upImages.length; i++) {
                            if (upImages[i] == null) {
                                upImages[i] = Image.createImage("/up_" + i + ".png");
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    loadLoadingImages();
                    break;
                case 55:
                    if (rankImage == null) {
                        rankGfx = (rankImage = Image.createImage(250, 150)).getGraphics();
                        rankTabs = Image.createImage("/tabs.png");
                        inputFrame = Image.createImage("/frame.png");
                    }
                    break;
                case 50:
                    initMenuBuffer();
                    if (menuImages[0] == null) {
                        menuImages[0] = Image.createImage("/menu_0.png");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // The wingmen and support are freed on every entry to the upgrade screen; the controls
        // there create them again when levels change.
        System.gc();
        if (targetMode == 7) {
            Actor.score = 0;
        } else if (targetMode == 49) {
            if (Actor.support != null) {
                freeSprite(Actor.support.index);
                Actor.support = null;
            }
            if (Actor.wingmen != null) {
                for (int i = 0; i < Actor.wingmen.length; i++) {
                    freeSprite(Actor.wingmen[i].index);
                }
                Actor.wingmen = null;
            }
        }
        // Every mode starts with fresh counters, so waits and loaders keyed on them restart.
        frameTick = 0;
        tickCount = 0;
        loadPhase = 0;
        cursorRow = 0;
    }

    /**
     * Finishes the failure wipe: the band and panels stay full height while selIdx grows 20 a
     * frame up to 320, sliding the fail image down to the vertical centre.
     */
    private static void drawFade() {
        screenGfx.setColor(0);
        if ((selIdx += 20) >= 320) {
            selIdx = 320;
        }
        screenGfx.fillRect(100, 0, 60, 320);
        screenGfx.setClip(0, 0, 240, 320);
        screenGfx.drawRegion(upImages[17], 0, 0, upImages[17].getWidth(), upImages[17].getHeight(), 3, 160, 0, 20);
        screenGfx.drawImage(upImages[17], 100, 0, 0);
        screenGfx.drawImage(failImage, 115, selIdx - 320 + (320 - failImage.getHeight()) / 2, 0);
    }

    // Draws a number from a vertical strip of ten digit cells.
    private static void drawDigits(Image image, int value, int x, int y, int spacing, int direction, Graphics g) {
        // Cells are stacked vertically, so digit d is shown by drawing the strip shifted up d
        // cells under a one-cell clip. Direction 0 writes top to bottom from y; direction 1 ends
        // at y, so with 8-pixel cells, 42 drawn up from 213 puts '2' at 205 to 213 and '4' at 196
        // to 204.
        int cell = image.getHeight() / 10;
        int width = image.getWidth();
        String text = Integer.toString(value);
        if (direction == 0) {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                g.setClip(x, y, width, cell);
                g.drawImage(image, x, y + -digit * cell, 0);
                y += cell + 1;
            }
        } else if (direction == 1) {
            for (int i = text.length() - 1; i >= 0; i--) {
                y -= cell;
                int digit = text.charAt(i) - 48;
                g.setClip(x, y, width, cell);
                g.drawImage(image, x, y + -digit * cell, 0);
                y--;
            }
        }
        // The clip is left as the full screen.
        g.setClip(0, 0, 240, 320);
    }

    // Draws a number from a horizontal strip of ten digit cells.
    private static void drawDigitsV(Image image, int value, int x, int y, int spacing, int direction, Graphics g) {
        // Same as drawDigits with the ten cells side by side: direction 0 writes left to right
        // from x, direction 1 right-aligns the number to end at x.
        int cell = image.getWidth() / 10;
        int height = image.getHeight();
        String text = Integer.toString(value);
        if (direction == 0) {
            for (int i = 0; i < text.length(); i++) {
                int digit = text.charAt(i) - 48;
                g.setClip(x, y, cell, height);
                g.drawImage(image, x + -digit * cell, y, 0);
                x += cell + 1;
            }
        } else if (direction == 1) {
            for (int i = text.length() - 1; i >= 0; i--) {
                x -= cell;
                int digit = text.charAt(i) - 48;
                g.setClip(x, y, cell, height);
                g.drawImage(image, x + -digit * cell, y, 0);
                x--;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Loads any missing "/loading_0.png" to "_2.png"; a failed load stops the loop and leaves the
     * rest as they were.
     */
    private static void loadLoadingImages() {
        try {
            for (int i = 0; i < loadingImages.length; i++) {
                if (loadingImages[i] == null) {
                    loadingImages[i] = Image.createImage("/loading_" + i + ".png");
                }
            }
        } catch (IOException e) {
            return;
        }
    }

    private static void clearLoadingImages() {
        for (int i = 0; i < loadingImages.length; i++) {
            loadingImages[i] = null;
        }
    }

    /**
     * Loads whichever menu images are still missing, then makes sure the message buffer exists; a
     * failure is printed and the remaining images stay unloaded.
     */
    private static void loadMenuImages() {
        try {
            for (int i = 0; i < menuImages.length; i++) {
                if (menuImages[i] == null) {
                    menuImages[i] = Image.createImage("/menu_" + i + ".png");
                }
            }
            for (int i = 0; i < menuItemImages.length; i++) {
                if (menuItemImages[i] == null) {
                    menuItemImages[i] = Image.createImage("/menuItem" + (i + 1) + ".png");
                }
            }
            if (menuBg == null) {
                menuBg = Image.createImage("/menuBg.png");
            }
            if (titleImage == null) {
                titleImage = Image.createImage("/biaoti.png");
            }
            initMenuBuffer();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts the upgrade description marquee with text at the right edge of its strip; the width
     * comes from the screen Graphics' current font.
     */
    private static void setTextInfo(String text, int startX, int minX, int y) {
        textStartX = startX;
        textMinX = 0;
        textY = 2;
        textStr = text;
        textGraphics.setFont(Font.getFont(64, 0, 8));
        textWidth = screenGfx.getFont().stringWidth(text);
        textX = startX;
    }

    /**
     * Drops the upgrade images, the title picture and the description strip; mode 49 recreates the
     * strip on entry.
     */
    private static void clearLevelImages() {
        for (int i = 0; i < upImages.length; i++) {
            upImages[i] = null;
        }
        titleBg = null;
        textImage = null;
        System.gc();
    }

    /**
     * Drops the HUD icons, fail image and trail image; the stage loader reloads them.
     */
    private static void clearGameImages() {
        for (int i = 0; i < iconImages.length; i++) {
            iconImages[i] = null;
        }
        failImage = null;
        mapImage = null;
        System.gc();
    }

    private static void loadAnykeyImage() {
        try {
            anykeyImage = Image.createImage("/anykey.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws menu buttons right to left from x at 26-pixel steps; the label cell is taken from the
     * right end of its strip, so value 0 is the rightmost cell and 8 the leftmost.
     */
    private static void drawMenuButtons(Graphics g, byte[] items, int x, int y, int step) {
        int cell = menuItemImages[0].getWidth() / 9;
        int start = 0;
        // Without saved progress the hidden first item is skipped and the row shifts 11 pixels
        // left.
        if (progress[0] <= 0 && gameMode == 7) {
            start = 1;
            x -= 11;
        }
        for (int i = start; i < items.length; i++) {
            if (selIdx != i) {
                g.drawImage(menuImages[3], x, 300, 40);
            } else {
                g.drawImage(menuImages[24], x, 300, 40);
            }
            int img;
            if (selIdx != i) {
                img = 1;
            } else {
                img = 0;
            }
            int srcX = menuItemImages[img].getWidth() - (items[i] + 1) * cell;
            g.drawRegion(menuItemImages[img], srcX, 0, cell, menuItemImages[img].getHeight(), 0, x - 5, 298 - menuImages[4].getHeight() / 2, 10);
            x -= 26;
        }
    }

    /**
     * Creates the 156x142 message buffer and its logo once; later calls only find it present.
     */
    private static void initMenuBuffer() {
        if (menuBox == null) {
            menuBox = Image.createImage(156, 142);
            try {
                logoImg = Image.createImage("/1.png");
            } catch (Exception exception) {
            }
            menuBoxGfx = menuBox.getGraphics();
            clearMenuBuffer();
        }
    }

    /**
     * Fills the buffer with the box colour and redraws the logo at its top-left; the fill is
     * larger than the buffer and clipped to it.
     */
    private static void clearMenuBuffer() {
        menuBoxGfx.setColor(5392690);
        menuBoxGfx.fillRect(0, 0, 240, 320);
        menuBoxGfx.drawImage(logoImg, 0, 0, 20);
    }

    /**
     * Restarts the message box for the selected item: off the bottom and rising, showing the first
     * page of its help text. On the main menu, item 1 uses strings[96] when progress exists and
     * item 4 joins strings[85] and strings[98]; on the pause menu, item 0 uses strings[97].
     */
    private static void setupMessage() {
        msgX = 37;
        msgY = 260;
        msgDone = false;
        msgAnim = true;
        msgStep = 0;
        msgIdx = selIdx;
        clearMenuBuffer();
        cursorRow = 0;
        String text;
        if (gameMode == 7) {
            if (msgIdx == 1) {
                if (progress[0] > 0) {
                    text = strings[96];
                } else {
                    text = strings[menuHelpIdx[msgIdx]];
                }
            } else if (msgIdx == 4) {
                text = strings[85] + strings[98];
            } else {
                text = strings[menuHelpIdx[msgIdx]];
            }
        } else if (msgIdx == 0) {
            text = strings[97];
        } else {
            text = strings[pauseHelpIdx[msgIdx]];
        }
        wrapText(text);
    }

    /**
     * Draws the message box frame from four transformed copies of one image, its contents for the
     * current item, page arrows when there are several pages, and then moves the box one animation
     * step.
     */
    private static void drawMenuBox() {
        screenGfx.translate(-9, 0);
        screenGfx.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 2, msgX, msgY, 20);
        screenGfx.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, msgX, msgY + menuImages[0].getHeight(), 20);
        screenGfx.drawImage(menuImages[0], msgX + menuImages[0].getWidth(), msgY, 20);
        screenGfx.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 1, msgX + menuImages[0].getWidth(),
                msgY + menuImages[0].getHeight(), 20);
        int color = 16777215;
        screenGfx.translate(9, 0);
        screenGfx.drawRegion(menuBox, 0, 0, menuBox.getWidth(), menuBox.getHeight(), 5, 40, msgY + 12, 20);
        // Main-menu contents: item 4 shows the volume slider, item 3 the table of stage scores and
        // stars, and the rest the current page of text.
        if (gameMode == 7) {
            if (wrappedLines.length > 1) {
                drawMsgScroll(msgY);
            }
            if (msgIdx == 4) {
                drawMenuCursor();
            } else if (msgIdx == 3) {
                menuBoxGfx.setColor(color);
                menuBoxGfx.drawImage(menuImages[21], 4, 4, 0);
                menuBoxGfx.drawImage(menuImages[16], 60, 4, 0);
                menuBoxGfx.drawImage(menuImages[22], 110, 4, 0);
                for (int i = 0; i < 6; i++) {
                    menuBoxGfx.drawImage(menuImages[13], 2, 23 + i * 15, 0);
                    drawDigitsV(menuImages[14], i + 1, 2 + menuImages[13].getWidth() + 2, 23 + i * 15, 1, 0, menuBoxGfx);
                    drawDigitsV(menuImages[14], scores[i], 100, 23 + i * 15, 1, 1, menuBoxGfx);
                    for (int j = 0; j < progress[i + 4]; j++) {
                        menuBoxGfx.drawImage(menuImages[15], 110 + (j << 3), 23 + i * 15, 0);
                    }
                }
            } else {
                textMode = true;
                if (msgIdx == 4) {
                    drawText(wrappedLines[cursorRow], 0, 0, 1, 0, 20, 240, true, 0, color, false, menuBoxGfx);
                } else if (msgIdx == 5) {
                    drawText(wrappedLines[cursorRow], 0, 0, 1, 0, 20, 240, true, 0, color, false, menuBoxGfx);
                } else if (msgIdx != 0 && msgIdx != 1) {
                    drawText(wrappedLines[cursorRow], 0, 0, 1, 0, 20, 240, true, 0, color, false, menuBoxGfx);
                } else {
                    int at;
                    // '@' in the text is replaced by the next stage number.
                    if ((at = wrappedLines[cursorRow].indexOf("@")) != -1) {
                        String head = wrappedLines[cursorRow].substring(0, at);
                        String withStage = head + (progress[0] + 1);
                        String line = withStage + wrappedLines[cursorRow].substring(at + 1, wrappedLines[cursorRow].length());
                        drawText(line, 0, 0, 1, 0, 20, 240, true, 0, color, false, menuBoxGfx);
                    } else {
                        drawText(wrappedLines[cursorRow], 0, 0, 1, 0, 20, 240, true, 0, color, false, menuBoxGfx);
                    }
                }
                textMode = false;
            }
        } else {
            // Pause-menu contents: item 1 shows the volume slider with arrows, and the rest show
            // the current page of text.
            if (msgIdx != 1) {
                textMode = true;
                drawText(wrappedLines[cursorRow], 0, 0, 1, 0, 20, 240, true, 0, color, false, menuBoxGfx);
                textMode = false;
            } else {
                drawMenuCursor();
                drawMsgScroll(msgY);
            }
            if (wrappedLines.length > 1) {
                drawMsgScroll(msgY);
            }
        }
        // Dropping: 40 pixels a frame until 260, then the new item's text is loaded and the box
        // rises again. Rising: 40 pixels a frame from 260 (220, 180, ..., 20), then 42, 32, 22, 27
        // one per frame, and settled at 22.
        if (!msgAnim) {
            if ((msgY += 40) >= 260) {
                msgY = 260;
                setupMessage();
                return;
            }
        } else {
            if (msgDone) {
                if (msgStep >= msgSteps.length) {
                    msgY = 22;
                    return;
                }
                msgY = msgSteps[msgStep];
                msgStep++;
                return;
            }
            if (msgY <= 22) {
                msgY = msgSteps[msgStep];
                msgStep++;
                msgDone = true;
                return;
            }
            msgY -= 40;
        }
    }

    /**
     * Draws the soft key bar at the bottom corners and the label rows left and right from the
     * 13-row options strip; noKey leaves that side empty. The sound question uses a different bar
     * and lifts the labels 5 pixels.
     */
    private static void drawButtons(int left, int right) {
        int offset;
        if (gameMode == 2) {
            offset = 5;
            screenGfx.drawRegion(menuImages[3], 0, 0, menuImages[3].getWidth(), menuImages[3].getHeight(), 7, 0, 320, 36);
            screenGfx.drawRegion(menuImages[3], 0, 0, menuImages[3].getWidth(), menuImages[3].getHeight(), 6, 240, 320, 40);
        } else {
            offset = 0;
            screenGfx.drawImage(menuImages[6], 0, 320, 36);
            screenGfx.drawRegion(menuImages[6], 0, 0, menuImages[6].getWidth(), menuImages[6].getHeight(), 2, 240, 320, 40);
        }
        int row = optionsImage.getHeight() / 13;
        if (left != noKey) {
            screenGfx.drawRegion(optionsImage, 0, left * row, optionsImage.getWidth(), row, 0, 8, 320 - row - offset, 20);
        }
        if (right != noKey) {
            screenGfx.drawRegion(optionsImage, 0, right * row, optionsImage.getWidth(), row, 0, 232, 320 - row - offset, 24);
        }
    }

    /**
     * Rebuilds the current stage for the upgrade screen: resets the description marquee, the pool
     * and the level data, clears the level, and places a new player at (145, 163) in pixels.
     * resetGame frees most renderers, so this must come after the setScreen(49) that loaded the
     * kept ones.
     */
    private static void restartLevel() {
        setTextInfo(strings[90], textImage.getWidth(), 0, 2);
        resetLevelState();
        resetGame(true);
        updateScene();
        Actor.clearLevel();
        Actor.create(0, 0, 37120, 41728, false);
        Actor.afterSpawn();
    }

    /**
     * Acts on confirm (mask 1180160) for the selected position: main menu 0 continues, 1 starts a
     * new game, 2 runs the menu task, 3 opens rankings and 7 opens the exit pages; pause menu 0
     * resumes, 3 asks about returning to the main menu and 4 opens the exit pages. In the pause
     * menu the left soft key also resumes.
     */
    private void handleMenuAction(int item) {
        try {
            if (isPressed(1180160)) {
                if (gameMode == 7) {
                    switch (item) {
                        case 0:
                            // Continuing plays the saved stage and reloads the carried state
                            // unless that stage is 0.
                            if ((stage = progress[0]) != 0) {
                                loadRecords();
                            }
                            setScreen(49);
                            restartLevel();
                            break;
                        case 1:
                            // A new game resets the carried state to 1 bomb and stage 0, builds
                            // the level, then shows the intro text page. newGameIntro makes that
                            // page rebuild the level on confirm.
                            Actor.levelState = 0;
                            Actor.bombs = 1;
                            Actor.levelExtra = 0;
                            stage = 0;
                            clearMenuBuffer();
                            setScreen(49);
                            restartLevel();
                            wrapText(strings[109]);
                            setScreen(50);
                            newGameIntro = true;
                            break;
                        case 2:
                            new MenuActionTask(this).start();
                            break;
                        case 3:
                            setScreen(55);
                            break;
                        case 7:
                            try {
                                if (lastImage == null) {
                                    lastImage = Image.createImage("/logo/last.png");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            setScreen(56);
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (item) {
                        case 0:
                            setScreen(10);
                            break;
                        case 3:
                            setScreen(57);
                            break;
                        case 4:
                            try {
                                if (lastImage == null) {
                                    lastImage = Image.createImage("/logo/last.png");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            setScreen(56);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (!isPressed(65536) || gameMode != 11) {
                return;
            }
            setScreen(10);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws up to `lines` lines separated by '|', starting at text index start. In textMode it
     * uses the system font; otherwise glyphs come from the bitmap font in fontChars order.
     * Returns true when the last line handled lies above the top, with y below 0.
     */
    private static boolean drawText(String text, int start, int left, int y, int spacing, int lines, int width,
            boolean clip, int anchor, int color, boolean outline, Graphics g) {
        // useLarge is cleared on each call, so the system-font path uses fontSmall and the bitmap
        // path uses fontRenderers[1] with the longer character table.
        useLarge = false;
        charIndex = 0;
        if (textMode) {
            g.setColor(color);
            if (useLarge) {
                fontCur = fontLarge;
            } else {
                fontCur = fontSmall;
            }
            g.setFont(fontCur);
            lineHeight = fontCur.getHeight() + 2;
        } else if (useLarge) {
            (fontRenderer = fontRenderers[0]).setColor(color);
            fontChars = "\u8fd4\u9000\u5173\u58f0\u82f1\u7ee7\u65b0\u56de\u51fa\u4e8e\u97f3\u96c4\u7eed\u7684\u4e3b\u6e38\u6311\u8bbe\u699c\u594b\u6218\u83dc\u5355\u620f\u7f6e\u52a9\u5e2e\u4e89\u91cd\u8bd5\u7ffb\u9875\u786e\u5b9a\u5f00";
            fontCharsLen = fontChars.length();
        } else {
            (fontRenderer = fontRenderers[1]).setColor(color);
            fontChars = "\u6e38\u620f\u4ecb\u7ecd\u864e\u4e4b\u56fd\u5168\u529b\u62b5\u6297\u9e70\u7684\u5165\u4fb5\u4f46\u5374\u56e0\u4e3a\u843d\u540e\u800c\u51e0\u4e4e\u519b\u8986\u6ca1\u76f4\u5230\u51fa\u73b0\u4e86\u6280\u672f\u9ad8\u8d85\u5f02\u5e38\u8d2a\u8d22\u5929\u624d\u5766\u514b\u5236\u9020\u8005\u827e\u7433\u5a1c\u5c0f\u59d0\u652f\u4ed8\u5979\u5927\u91cf\u91d1\u94b1\u53f2\u4e0a\u6700\u5f3a\u7834\u574f\u8bde\u751f\u73a9\u5bb6\u63a7\u5c04\u51fb\u654c\u4eba\u5e76\u83b7\u5f97\u5404\u79cd\u9053\u5177\u548c\u6536\u96c6\u5229\u7528\u5728\u5404\u5c3e\u8d2d\u4e70\u5e76\u5347\u7ea7\u89c4\u5219\u8fc7\u5173\u8eb2\u907f\u5b50\u5f39\u5728\u547d\u503c\u672a\u6d88\u8017\u5b8c\u524d\u6bc1\u5e95\u5934\u76ee\u5c31\u6210\u529f\u6b7b\u4ea1\u6bcf\u5f53\u88ab\u4e2d\u90fd\u4f1a\u51cf\u5c11\u8d39\u4e3b\u89d2\u64cd\u4f5c\u5bfc\u822a\u952e\u4e0b\u5de6\u53f3\u79fb\u52a8\u8c03\u6574\u526f\u6218\u8f66\u5c04\u65b9\u5411\u786e\u5b9a\u53d1\u7ea7\u6b66\u5668\u8f6f\u4ef6\u6253\u5f00\u83dc\u5355\u8fd0\u8425\u5317\u4eac\u89c6\u901a\u4fe1\u606f\u6709\u9650\u516c\u53f8\u7535\u8bdd\u5ba2\u670d\u90ae\u7bb1\u3002\uff0c\uff1a\u201c\u201d\uff01-\uff1f@abcdefghijklmnopqrstuvwxyz1234567890";
            fontCharsLen = fontChars.length();
        }
        int end = 0;
        int length = text.length();
        // Each pass handles one line, from start to the next '|' or the end of text.
        for (; lines > 0; lines--) {
            for (; end < length && text.charAt(end) != '|'; end++) {
            }
            // A line starting below the screen ends drawing.
            if (y > 320) {
                return false;
            }
            // Lines at y 0 or above are skipped but still move y on by a line.
            if (y > 0) {
                int align = 0;
                int baseY = y + 2;
                int lineX = 4;
                int advance = baseY;
                int glyph = 0;
                int total = 0;
                // First pass over the line: record each character's glyph number, using 0 for
                // characters not in the table, and add up the line width.
                for (int i = start; i < end; i++) {
                    try {
                        charFlag[i] = false;
                        char ch = text.charAt(i);
                        if (!textMode) {
                            if ((glyph = fontChars.indexOf(ch)) >= 0) {
                                charFlag[i] = true;
                            } else if (glyph < 0) {
                                glyph = 0;
                            }
                            charIdx[i - start] = (short) (glyph + charIndex * fontCharsLen);
                        }
                        if (glyph >= 0 && align != 4) {
                            if (textMode) {
                                total += fontCur.charWidth(ch) - 1;
                            } else {
                                total += fontRenderer.frameData[glyph + charIndex * fontCharsLen << 1];
                            }
                            total++;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                if (align == 8) {
                    advance = baseY - total;
                } else if (align == 1) {
                    advance = baseY - total / 2;
                }
                if (textMode) {
                    g.setFont(fontCur);
                    // System font: the whole line is drawn at (4, y + 2).
                    g.drawString(text.substring(start, end), lineX, baseY, 20);
                } else {
                    for (int i = start; i < end; i++) {
                        short code;
                        // Glyph 0 is drawn only when the character was actually found; unknown
                        // characters are not drawn but still move on by glyph 0's width. Glyphs
                        // stay at 4 on the first coordinate and advance along the second.
                        if ((code = charIdx[i - start]) % fontCharsLen != 0 || charFlag[i]) {
                            fontRenderer.drawFrame(screenGfx, code, lineX, advance, 0);
                        }
                        if (code >= 0) {
                            // Glyphs above 177 advance 4 pixels less than their stored width; each
                            // glyph then adds 1 pixel of spacing.
                            if (code > 177) {
                                advance += fontRenderer.frameData[code << 1] - 4;
                            } else {
                                advance += fontRenderer.frameData[code << 1];
                            }
                            advance++;
                        }
                    }
                }
            }
            // At the end of the text, the result tells whether this last line lay above the top.
            if (end == length) {
                if (y < 0) {
                    return true;
                }
                return false;
            }
            y += lineHeight;
            end++;
            start = end;
        }
        if (y < 0) {
            return true;
        }
        return false;
    }

    private boolean handleMenuInput(int itemCount) {
        // Mask 8 steps the selection back and mask 4 forward, both wrapping; on the main menu
        // without progress, item 0 is skipped, so stepping back from 1 wraps to itemCount - 1.
        // Either sets msgAnim false so the box drops and returns with the new item's text.
        if (isPressed(8)) {
            if (--selIdx < 0 || gameMode == 7 && progress[0] <= 0 && selIdx == 0) {
                selIdx = itemCount - 1;
            }
            msgAnim = false;
            return true;
        }
        if (isPressed(4)) {
            if (++selIdx >= itemCount) {
                selIdx = 0;
                if (gameMode == 7 && progress[0] <= 0) {
                    selIdx = 1;
                }
            }
            msgAnim = false;
            return true;
        }
        // On the main menu, mask 1 and mask 2 act only once the box has settled: on item 4 they
        // change volume from 0 to 4 and replay the menu track; elsewhere they page through the
        // help text with wrapping.
        if (gameMode == 7) {
            if (msgDone) {
                if (isPressed(1)) {
                    clearMenuBuffer();
                    if (selIdx == 4) {
                        if (volume > 0) {
                            // Lowering past 0 turns sound off, which makes the following playMusic
                            // do nothing.
                            volume--;
                        } else {
                            volume = 0;
                            soundOn = false;
                        }
                        playMusic(0, -1);
                    } else if (--cursorRow < 0) {
                        cursorRow = wrappedLines.length - 1;
                    }
                    return true;
                }
                if (isPressed(2)) {
                    clearMenuBuffer();
                    if (selIdx == 4) {
                        soundOn = true;
                        if (volume < 4) {
                            volume++;
                        } else {
                            volume = 4;
                        }
                        playMusic(0, -1);
                    } else if (++cursorRow >= wrappedLines.length) {
                        cursorRow = 0;
                    }
                    return true;
                }
            }
        } else if (isPressed(1)) {
            clearMenuBuffer();
            if (selIdx == 1) {
                if (volume > 0) {
                    volume--;
                } else {
                    volume = 0;
                    soundOn = false;
                }
                playMusic(1, -1);
            } else if (--cursorRow < 0) {
                cursorRow = wrappedLines.length - 1;
            }
        } else if (isPressed(2)) {
            clearMenuBuffer();
            if (selIdx == 1) {
                soundOn = true;
                if (volume < 4) {
                    volume++;
                } else {
                    volume = 4;
                }
                playMusic(1, -1);
            } else if (++cursorRow >= wrappedLines.length) {
                cursorRow = 0;
            }
        }
        return false;
    }

    // Draws the volume slider with its knob at the current volume step.
    private static void drawMenuCursor() {
        // The knob sits at one of five positions spread across the 156-pixel buffer, from about
        // -70 to +70 pixels around the centre for volumes 0 to 4; it shows image 8 for 9 of every
        // 12 ticks and image 9 otherwise.
        menuBoxGfx.drawImage(menuImages[12], 10, 1, 0);
        menuBoxGfx.drawImage(menuImages[7], menuBox.getWidth() / 2 - menuImages[7].getWidth(), 40, 0);
        menuBoxGfx.drawRegion(menuImages[7], 0, 0, menuImages[7].getWidth(), menuImages[7].getHeight(), 2, menuBox.getWidth() / 2, 40, 20);
        int centerX = menuBox.getWidth() / 2 - menuImages[8].getWidth() / 2;
        Image image;
        if (tickCount % 12 > 2) {
            image = menuImages[8];
        } else {
            image = menuImages[9];
        }
        switch (volume) {
            case 0:
                menuBoxGfx.drawImage(image, centerX - menuBox.getWidth() / 2 + 8, 40, 0);
                return;
            case 1:
                menuBoxGfx.drawImage(image, centerX - menuBox.getWidth() / 4 + 4, 40, 0);
                return;
            case 2:
                menuBoxGfx.drawImage(image, centerX, 40, 0);
                return;
            case 3:
                menuBoxGfx.drawImage(image, centerX + menuBox.getWidth() / 4 - 4, 40, 0);
                return;
            case 4:
                menuBoxGfx.drawImage(image, centerX + menuBox.getWidth() / 2 - 8, 40, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the up and down page arrows beside the box; their gap bobs between 10 and 15 pixels
     * every five ticks.
     */
    private static void drawMsgScroll(int boxY) {
        int bounce;
        if (tickCount % 10 > 5) {
            bounce = 15;
        } else {
            bounce = 10;
        }
        int y = menuImages[0].getHeight() + boxY;
        screenGfx.drawImage(menuImages[10], 27, y - bounce - menuImages[10].getHeight(), 0);
        screenGfx.drawRegion(menuImages[10], 0, 0, menuImages[10].getWidth(), menuImages[10].getHeight(), 3, 27, y + bounce, 20);
    }

    // Scores are stored as five decimal digits per stage.
    private static void loadRecords() {
        // Reads the six best scores from record 1 of "score", then the ten progress bytes from
        // record 1 of "Level", copying the carried state into Actor. An empty "score" store zeroes
        // the scores and returns before "Level" is read; a failure is printed, keeping whatever
        // was read already.
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("score", true)).getNumRecords() == 0) {
                for (int i = 0; i < 6; i++) {
                    scores[i] = 0;
                }
                store.closeRecordStore();
                return;
            }
            store.getRecord(1, scoreBytes, 0);
            for (int i = 0; i < scores.length; i++) {
                // Digits 0, 1, 2, 3, 4 at a stage's five bytes decode to 1234.
                scores[i] = scoreBytes[i * 5] * 10000 + scoreBytes[i * 5 + 1] * 1000 + scoreBytes[i * 5 + 2] * 100
                        + scoreBytes[i * 5 + 3] * 10 + scoreBytes[i * 5 + 4];
            }
            store.closeRecordStore();
            RecordStore levelStore;
            (levelStore = RecordStore.openRecordStore("Level", true)).getRecord(1, progress, 0);
            Actor.levelState = progress[1];
            Actor.bombs = progress[2];
            Actor.levelExtra = progress[3];
            levelStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Called after stage is incremented: keeps the just-finished stage's best score, writes all
     * scores back as digits, then advances the carried state and writes the progress bytes. Record
     * 1 is added when the store is empty and overwritten otherwise.
     */
    private static void saveRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("score", true);
            if (scores[stage - 1] < Actor.score) {
                scores[stage - 1] = Actor.score;
            }
            for (int i = 0; i < scores.length; i++) {
                // 12345 becomes the bytes 1, 2, 3, 4 and 5, each step subtracting the digits
                // already taken.
                scoreBytes[i * 5] = (byte) (scores[i] / 10000);
                scoreBytes[i * 5 + 1] = (byte) ((scores[i] - scoreBytes[i * 5] * 10000) / 1000);
                scoreBytes[i * 5 + 2] = (byte) ((scores[i] - scoreBytes[i * 5] * 10000 - scoreBytes[i * 5 + 1] * 1000) / 100);
                scoreBytes[i * 5 + 3] = (byte) ((scores[i] - scoreBytes[i * 5] * 10000 - scoreBytes[i * 5 + 1] * 1000
                        - scoreBytes[i * 5 + 2] * 100) / 10);
                scoreBytes[i * 5 + 4] = (byte) (scores[i] - scoreBytes[i * 5] * 10000 - scoreBytes[i * 5 + 1] * 1000
                        - scoreBytes[i * 5 + 2] * 100 - scoreBytes[i * 5 + 3] * 10);
            }
            if (store.getNumRecords() == 0) {
                store.addRecord(scoreBytes, 0, scoreBytes.length);
            } else {
                store.setRecord(1, scoreBytes, 0, scoreBytes.length);
            }
            store.closeRecordStore();
            RecordStore levelStore = RecordStore.openRecordStore("Level", true);
            // Past the last stage the run wraps to stage 0 with new-game state and marks the game
            // cleared; otherwise each cleared stage gives one bomb, up to 3.
            if (stage >= 6) {
                stage = 0;
                Actor.levelState = 0;
                Actor.bombs = 1;
                Actor.levelExtra = 0;
                levelCleared = true;
            } else if (++Actor.bombs >= 3) {
                Actor.bombs = 3;
            }
            progress[0] = (byte) stage;
            progress[1] = (byte) Actor.levelState;
            progress[2] = (byte) Actor.bombs;
            progress[3] = (byte) Actor.levelExtra;
            if (levelStore.getNumRecords() == 0) {
                levelStore.addRecord(progress, 0, progress.length);
            } else {
                levelStore.setRecord(1, progress, 0, progress.length);
            }
            levelStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Appends a snapshot to the ring; when the ring is full the snapshot is dropped and false
     * returned, but keyQueued still holds the change for later snapshots.
     */
    private static boolean queueKey(int keys) {
        if ((queueHead + 1) % 6 == queueTail) {
            return false;
        }
        keyQueue[queueHead] = keys;
        queueHead = (queueHead + 1) % 6;
        return true;
    }

    static boolean isHeld(int mask) {
        return (keyHeld & mask) != 0;
    }

    private static boolean anyKeyPressed() {
        return keyDown != 0;
    }

    static boolean isPressed(int mask) {
        return (keyDown & mask) != 0;
    }

    protected final void keyPressed(int keyCode) {
        // While a text field is active, keys edit the tab 2 message number or the phone number
        // instead of reaching the queue.
        if (inputActive) {
            if (rankMode == 2) {
                msgInput = editText(keyCode, msgInput);
                return;
            }
            phoneNum = editText(keyCode, phoneNum);
            return;
        }
        // The press is merged into the current key bits and that state is queued as one snapshot.
        int mask = mapKey(keyCode);
        queueKey(keyQueued |= mask);
    }

    protected final void keyReleased(int keyCode) {
        // Releases always reach the queue, also while a text field is active.
        queueKey(keyQueued &= ~mapKey(keyCode));
    }

    /**
     * Maps key codes to single-bit masks: -6, -21, 21 and '*' (42) give the left soft key 65536;
     * -7, -22, 22 and '#' (35) the right soft key 131072; -5 and 20 give fire 1048576. Codes -1 to
     * -4 and 1, 6, 2, 5 give 1, 2, 4, 8, which digits '2', '8', '4', '6' share; the other digits
     * get their own bits; anything else maps to 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
            case 35:
                return 131072;
            case -21:
            case -6:
            case 21:
            case 42:
                return 65536;
            case -5:
            case 20:
                return 1048576;
            case -4:
            case 5:
                return 8;
            case -3:
            case 2:
                return 4;
            case -2:
            case 6:
                return 2;
            case -1:
            case 1:
                return 1;
            case 48:
                return 16;
            case 49:
                return 32;
            case 50:
                return 1;
            case 51:
                return 128;
            case 52:
                return 4;
            case 53:
                return 512;
            case 54:
                return 8;
            case 55:
                return 2048;
            case 56:
                return 2;
            case 57:
                return 8192;
            default:
                return 0;
        }
    }

    /**
     * Reads "/path": a count byte, then per path a skipped short, a point count, two meta bytes
     * and the points. Each point has five 16-bit values stored low byte first and two signed
     * bytes. An IOException ends loading, keeping the paths read so far.
     */
    private void loadPaths() {
        try {
            DataInputStream in;
            byte count;
            pathPoints = new short[count = (in = new DataInputStream(getClass().getResourceAsStream("/path"))).readByte()][][];
            pathMeta = new byte[count][2];
            for (int i = 0; i < count; i++) {
                in.readShort();
                byte points = in.readByte();
                pathMeta[i][0] = in.readByte();
                pathMeta[i][1] = in.readByte();
                pathPoints[i] = new short[points][7];
                for (int j = 0; j < points; j++) {
                    byte low = in.readByte();
                    byte high = in.readByte();
                    // Bytes 0x34 then 0x12 give 0x1234, that is 4660.
                    pathPoints[i][j][0] = makeShort(high, low);
                    low = in.readByte();
                    high = in.readByte();
                    pathPoints[i][j][1] = makeShort(high, low);
                    low = in.readByte();
                    high = in.readByte();
                    pathPoints[i][j][2] = makeShort(high, low);
                    low = in.readByte();
                    high = in.readByte();
                    pathPoints[i][j][3] = makeShort(high, low);
                    low = in.readByte();
                    high = in.readByte();
                    pathPoints[i][j][4] = makeShort(high, low);
                    pathPoints[i][j][5] = in.readByte();
                    pathPoints[i][j][6] = in.readByte();
                }
            }
            in.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Reads 90 pairs of big-endian shorts from "/cfValue", the first of each pair into cfgA and
     * the second into cfgB; a read error stops part way.
     */
    private void loadCfValues() {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/cfValue"));
            for (int i = 0; i < 90; i++) {
                cfgA[i] = in.readShort();
                cfgB[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Parses the stage chunk: a u16 object count, then per object a record whose first u16 is its
     * length minus 6, flags at offset 4 and a rectangle at offsets 14 to 21; then a sheet count
     * byte and, when non-zero, each sheet's id, frame ids and 8-byte commands.
     */
    private static void parseLevelData() {
        levelOffsets = new int[spriteCount = readBytesBE(levelBytes, 0, 2)];
        int pos = 2;
        levelRects = new short[spriteCount << 2];
        spriteFlags = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            levelOffsets[i] = pos;
            // Only the low 16 bits of the 4-byte flag field are kept, sign-extended by the short
            // cast.
            spriteFlags[i] = (short) readBytesBE(levelBytes, pos + 4, 4);
            levelRects[i << 2] = (short) readBytesBE(levelBytes, pos + 14, 2);
            levelRects[(i << 2) + 1] = (short) readBytesBE(levelBytes, pos + 16, 2);
            levelRects[(i << 2) + 2] = (short) readBytesBE(levelBytes, pos + 18, 2);
            levelRects[(i << 2) + 3] = (short) readBytesBE(levelBytes, pos + 20, 2);
            // A record with length field 20 at pos 2 puts the next record at 2 + 6 + 20 = 28.
            pos += 6 + readBytesBE(levelBytes, pos, 2);
        }
        if ((sheetCount = levelBytes[pos]) != 0) {
            pos++;
            sheetIds = new short[sheetCount];
            sheetFrameCounts = new byte[sheetCount];
            sheetFrameIds = new short[sheetCount][];
            sheetCommands = new byte[sheetCount][][];
            for (int i = 0; i < sheetCount; i++) {
                sheetIds[i] = readShortAt(levelBytes, pos);
                pos += 2;
                byte frames = levelBytes[pos];
                pos++;
                sheetFrameCounts[i] = frames;
                sheetFrameIds[i] = new short[frames];
                sheetCommands[i] = new byte[frames][];
                for (int j = 0; j < frames; j++) {
                    sheetFrameIds[i][j] = readShortAt(levelBytes, pos);
                    pos += 2;
                    byte commands = levelBytes[pos];
                    pos++;
                    sheetCommands[i][j] = new byte[commands << 3];
                    byte[] target = sheetCommands[i][j];
                    System.arraycopy(levelBytes, pos, target, 0, target.length);
                    pos += sheetCommands[i][j].length;
                }
            }
        }
    }

    private static short readShortAt(byte[] data, int offset) {
        // Big-endian signed 16-bit value from two bytes.
        return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
    }

    /**
     * Reads "/s" as a u16 count followed by that many modified-UTF strings, replaces entries 84,
     * 85 and 86 with built-in text, then derives Actor stats from numeric entries 6, 19, 40 and
     * 46. A failure, including a non-numeric entry, is printed and skips the rest.
     */
    private static void loadStrings() {
        try {
            DataInputStream in;
            int count;
            strings = new String[count = (in = new DataInputStream("/s".getClass().getResourceAsStream("/s")))
                    .readUnsignedShort()];
            for (int i = 0; i < count; i++) {
                strings[i] = in.readUTF();
            }
            strings[85] = "==\u64cd\u4f5c\u8bf4\u660e=="
                    + "|\u6ce8\uff1a\u6b64\u6e38\u620f\u4e3a\u6a2a\u5c4f\u6e38\u620f|\u624b\u673a\u65cb\u8f6c\u540e\u5bf9\u5e94\u65b9\u5411\u6309\u952e\u8ddf\u968f\u89c6\u89d2\u7f6e\u6362\u3002|"
                    + "\u5de6/\u53f3\u65b9\u5411\u952e\u62162/8\u952e\uff1a\u5766\u514b\u5de6/\u53f3\u79fb\u52a8|\u4e0a\u65b9\u5411\u952e/6\u952e\uff1a\u5766\u514b\u5f39\u8df3|\u4e2d\u95f4\u952e/5\u952e\uff1a\u6838\u5f39\u653b\u51fb|3\u952e/9\u952e\uff1a\u5766\u514b\u5de6/\u53f3\u5f39\u8df3|\u5de6\u8f6f\u952e/*\u952e\uff1a\u8fd4\u56de|\u53f3\u8f6f\u952e/#\u952e\uff1a\u83dc\u5355/\u786e\u5b9a|";
            strings[86] = "\u6e38\u620f\u540d\u79f0\uff1a|\u91cd\u88c5\u706b\u529b\u4e4b\u94c1\u7532\u98ce\u66b4|\u5f00\u53d1\u5546\uff1a|\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4 |\u5ba2\u670d\u7535\u8bdd\uff1a|000-00000000|\u5ba2\u670d\u90ae\u7bb1\uff1a|service@games.example|";
            strings[84] = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\uff0c\u5c3d\u5728\u6e38\u620f\u9891\u9053\uff1awap.games.example";
            in.close();
            Actor.stat7 = Actor.stat(7, Integer.parseInt(strings[6]));
            Actor.stat20 = Actor.stat(20, Integer.parseInt(strings[19]));
            Actor.stat41 = Actor.stat(41, Integer.parseInt(strings[40]));
            int shared = Integer.parseInt(strings[46]);
            Actor.stat47 = Actor.stat(47, shared);
            Actor.stat50 = Actor.stat(50, shared);
            Actor.stat53 = Actor.stat(53, shared);
            Actor.stat(56, shared);
            Actor.stat59 = Actor.stat(59, 1);
            Actor.stat64 = Actor.stat(64, 1);
            Actor.stat65 = Actor.stat(65, 1);
            Actor.stat66 = Actor.stat(66, 1);
            Actor.stat67 = Actor.stat(67, 1);
            Actor.stat68 = Actor.stat(68, 1);
            Actor.stat69 = Actor.stat(69, 1);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // Splits the text into pages that fit the 156x142 message box.
    private static void wrapText(String text) {
        // Lines close once their measured width passes 134 pixels or at a '|', which is dropped; a
        // new page starts when y reaches 142 minus the font height minus 1. With a 12-pixel font
        // lines fall at y 1, 14, ... 118, so each page holds ten lines. At most 20 pages are kept.
        Font font = fontSmall;
        String[] pages = new String[20];
        int height = font.getHeight();
        int y = 1;
        int page = 0;
        int start = 0;
        int count = 0;
        pageLoop: while (true) {
            pages[page] = "";
            do {
                if (y >= 142 - height - 1) {
                    y = 1;
                    page++;
                    continue pageLoop;
                }
                // Width of the characters already on the line; the character at start + count is
                // checked next.
                int width = font.substringWidth(text, start, count);
                if (text.charAt(start + count) == '|') {
                    // 2000 stands for a forced break at '|', which is then skipped by moving start
                    // one past it.
                    width = 2000;
                }
                if (width > 134) {
                    // The character that overflowed is not consumed and is looked at again on the
                    // new line.
                    start += count;
                    count = 0;
                    pages[page] = pages[page] + '|';
                    if (width == 2000) {
                        start++;
                    }
                    y += height + 1;
                } else {
                    pages[page] = pages[page] + text.charAt(start + count);
                    count++;
                }
            } while (start + count < text.length());
            int used;
            // Count the pages used: the first null entry ends the list.
            for (used = 0; used < 20 && pages[used] != null; used++) {
            }
            String[] result = new String[used];
            System.arraycopy(pages, 0, result, 0, result.length);
            wrappedLines = result;
            return;
        }
    }

    /**
     * Stage loader, one step per call: phase 0 frees menu images and renderers and zeroes kills, 1
     * loads HUD icons and the trail image, 2 resets the game, 19 to 49 load sprites 0 to 30, 50 to
     * 67 only count, 68 loads the stage boss sprite, 69 to 72 only count, 73 loads backgrounds, 80
     * reads the chunk, 99 parses it and builds the level, and 100 starts play with music.
     */
    private int updateLoading() {
        try {
            if (loadPhase < 1) {
                Actor.kills = 0;
                menuBg = null;
                titleImage = null;
                clearLevelImages();
                clearRenderers();
                loadPhase = 1;
            } else if (loadPhase < 2) {
                try {
                    for (int i = 0; i < iconImages.length; i++) {
                        if (iconImages[i] == null) {
                            iconImages[i] = Image.createImage("/i_" + i + ".png");
                        }
                    }
                    mapImage = Image.createImage("/guiji.png");
                } catch (IOException e) {
                }
                loadPhase = 2;
            } else if (loadPhase < 19) {
                resetGame(true);
                loadPhase = 19;
            } else if (loadPhase < 19 + renderers.length) {
                loadSprite(loadPhase - 19, false);
                loadPhase++;
            } else if (loadPhase < 68) {
                loadPhase++;
            } else if (loadPhase == 68) {
                loadStageSprite();
                loadPhase = 69;
            } else if (loadPhase == 69) {
                loadPhase = 70;
            } else if (loadPhase == 70) {
                loadPhase = 71;
            } else if (loadPhase == 71) {
                loadPhase = 72;
            } else if (loadPhase == 72) {
                loadPhase = 73;
            } else if (loadPhase == 73) {
                loadBackground(stage);
                loadPhase = 80;
            } else if (loadPhase == 80) {
                // "/c" starts with a u16 count and count 4-byte end offsets, then the chunk data;
                // the stage's chunk is number stage * 3. For stage 1, chunk 3 starts at end[2] and
                // has end[3] - end[2] bytes.
                int chunk = stage * 3;
                String path = "/c";
                DataInputStream in;
                chunkEnds = new byte[(chunkCount = (in = new DataInputStream(path.getClass().getResourceAsStream(path)))
                        .readUnsignedShort()) << 2];
                in.readFully(chunkEnds, 0, chunkCount << 2);
                int skip = 0;
                if (chunk > 0) {
                    skip = readBytesBE(chunkEnds, chunk - 1 << 2, 4);
                }
                in.skip(skip);
                int begin = 0;
                if (chunk > 0) {
                    begin = readBytesBE(chunkEnds, chunk - 1 << 2, 4);
                }
                int size;
                levelBytes = new byte[size = readBytesBE(chunkEnds, chunk << 2, 4) - begin];
                in.readFully(levelBytes, 0, size);
                in.close();
                System.gc();
                loadPhase = 99;
            } else if (loadPhase == 99) {
                // Anchors must exist before resetLevelState clears them; the following updateScene
                // runs the first spawn pass.
                parseLevelData();
                spriteAnchors = new short[spriteCount];
                resetLevelState();
                updateScene();
                loadPhase++;
            } else if (loadPhase == 100) {
                setScreen(10);
                if (soundOn) {
                    playMusic(1, -1);
                }
            }
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return loadPhase;
    }

    /**
     * Clears the level data, the pool and the player and frees every renderer except 0, 25, 26 and
     * 27, plus the background layers. spriteSheets must already be loaded, since each sheet's
     * renderer link is cleared too.
     */
    private static void resetGame(boolean full) {
        Actor.flashTimer = 10;
        Actor.score = 0;
        spriteFlags = null;
        spriteAnchors = null;
        sheetIds = null;
        sheetFrameCounts = null;
        sheetFrameIds = null;
        sheetCommands = null;
        focusIndex = -1;
        Actor.player = null;
        resetSpriteList();
        for (int i = 0; i < renderers.length; i++) {
            if (i != 0 && i != 25 && i != 26 && i != 27) {
                renderers[i] = null;
            }
        }
        for (int i = 0; i < spriteSheets.length; i++) {
            if (i != 0 && i != 25 && i != 26 && i != 27) {
                spriteSheets[i].renderer = null;
            }
        }
        levelBytes = null;
        scrolling = false;
        for (int i = 0; i < bgImages.length; i++) {
            bgImages[i] = null;
        }
        System.gc();
        System.gc();
    }

    /**
     * With always set, loads the sprite if missing. Otherwise loads it only when bit stage * 3 of
     * its stage mask is set (bit 6 for stage 2) or the index is one of the sprites every stage
     * needs, and it is not loaded already.
     */
    private static void loadSprite(int index, boolean always) {
        if (always) {
            if (renderers[index] == null) {
                renderers[index] = new SpriteRenderer();
                renderers[index].load(spritePaths[index]);
                renderers[index].setOffset(0, 0);
                renderers[index].prepare();
                spriteSheets[index].renderer = renderers[index];
            }
        } else if (((SpriteSheet.stageBits[index] & 1L << stage * 3) != 0L || index == 19 || index == 20 || index == 21
                || index == 22 || index == 23 || index == 24 || index == 28 || index == 29 || index == 30 || index == 0
                || index == 26 || index == 27 || index == 25) && renderers[index] == null) {
            renderers[index] = new SpriteRenderer();
            renderers[index].load(spritePaths[index]);
            renderers[index].setOffset(0, 0);
            renderers[index].prepare();
            spriteSheets[index].renderer = renderers[index];
        }
    }

    /**
     * Drops every renderer; the sheets keep their links until resetGame or a reload replaces them.
     */
    private static void clearRenderers() {
        for (int i = 0; i < renderers.length; i++) {
            renderers[i] = null;
        }
        System.gc();
    }

    /**
     * Indexes 13 to 18 hold one sprite per stage; all are dropped and only stage + 13 is loaded,
     * so stage 0 loads index 13.
     */
    private static void loadStageSprite() {
        for (int i = 13; i < 19; i++) {
            renderers[i] = null;
        }
        System.gc();
        renderers[stage + 13] = new SpriteRenderer();
        renderers[stage + 13].load(spritePaths[stage + 13]);
        renderers[stage + 13].setOffset(0, 0);
        renderers[stage + 13].prepare();
        spriteSheets[stage + 13].renderer = renderers[stage + 13];
    }

    /**
     * Reads count bytes as one unsigned big-endian number; bytes 0x01, 0x02 give 258. More than
     * four bytes keeps only the last four.
     */
    static int readBytesBE(byte[] data, int offset, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    private static short makeShort(byte high, byte low) {
        // Joins two bytes into a 16-bit value, high byte first.
        return (short) (high << 8 | low & 0xff);
    }

    static void offsetRect(short[] rect, int dx, int dy) {
        // Moves both corners of a left/top/right/bottom rectangle by (dx, dy).
        rect[0] += dx;
        rect[2] += dx;
        rect[1] += dy;
        rect[3] += dy;
    }

    static int randRange(int min, int max) {
        // Picks a value from min to max inclusive: randRange(3, 5) takes the random number modulo
        // 3 and adds 3.
        return Math.abs(rng.nextInt()) % (max - min + 1) + min;
    }

    /**
     * While sound is on, stops any current music and starts musicNames[track] + ".mid" from
     * resources as MIDI at level volume * 25, looping without end. Failures are printed and leave
     * no music playing.
     */
    public final void playMusic(int track, int loop) {
        if (soundOn && track >= 0) {
            try {
                stopMusic();
                player = Manager.createPlayer(getClass()
                        .getResourceAsStream(musicNames[track] + ".mid"),
                        "audio/midi");
                player.realize();
                int level = volume * 25;
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
                player.setLoopCount(-1);
                player.start();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Stops and closes the current player, forgets it and clears musicPlaying; a failure while
     * stopping leaves the fields as they were.
     */
    public final void stopMusic() {
        try {
            if (player == null) {
                return;
            }
            player.stop();
            player.close();
            player = null;
            musicPlaying = false;
            System.gc();
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * The read helpers pass any read exception on unchanged through rethrow, so callers need no
     * throws clause.
     */
    static byte readRawByte(DataInputStream in) {
        try {
            return in.readByte();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the same signed byte as readRawByte.
     */
    static byte readByte(DataInputStream in) {
        try {
            return (byte) (in.readByte() & 0xff);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Unsigned big-endian 16-bit count, 0 to 65535.
     */
    static int readCount(DataInputStream in) {
        try {
            return (in.readByte() & 0xff) << 8 | in.readByte() & 0xff;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Signed big-endian 16-bit value.
     */
    static short readShort(DataInputStream in) {
        try {
            return (short) (in.readByte() << 8 | in.readByte() & 0xff);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Big-endian 32-bit value built from four bytes.
     */
    static int readInt(DataInputStream in) {
        try {
            return (in.readByte() & 0xff) << 24 | (in.readByte() & 0xff) << 16 | (in.readByte() & 0xff) << 8
                    | in.readByte() & 0xff;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Reads count bytes one at a time into the start of buffer; returns -1 when buffer is null,
     * count exceeds its length or a read fails (bytes read so far stay), else count.
     */
    static int readBytes(DataInputStream in, byte[] buffer, int offset, int count) {
        if (buffer == null) {
            return -1;
        }
        if (count > buffer.length) {
            return -1;
        }
        int read = 0;
        while (read < count) {
            try {
                buffer[read] = in.readByte();
                read++;
            } catch (Exception exception) {
                return -1;
            }
        }
        return read;
    }

    /**
     * Splash: a fixed top image, a strip drawn both top- and bottom-anchored at splashY so it
     * scrolls down without gaps, and a centre image; splashY moves 10 pixels a frame and wraps at
     * 320.
     */
    private static void drawSplash() {
        screenGfx.setColor(0);
        screenGfx.fillRect(0, 0, 240, 320);
        screenGfx.drawImage(loadingImages[0], 15, 0, 20);
        screenGfx.drawImage(loadingImages[1], 15, splashY, 20);
        screenGfx.drawImage(loadingImages[1], 15, splashY, 36);
        screenGfx.drawImage(loadingImages[2], 30, 160, 6);
        if ((splashY += 10) >= 320) {
            splashY = 0;
        }
    }

    /**
     * Draws a panel centred on the screen from four copies of one quarter: mirrored top left,
     * rotated half a turn bottom left, as-is top right and mirrored-rotated bottom right.
     */
    private static void drawTitleBackdrop() {
        screenGfx.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 2, 120 - menuImages[0].getWidth(),
                (320 - (menuImages[0].getHeight() << 1)) / 2, 20);
        screenGfx.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 3, 120 - menuImages[0].getWidth(),
                (320 - (menuImages[0].getHeight() << 1)) / 2 + menuImages[0].getHeight(), 20);
        screenGfx.drawImage(menuImages[0], 120, (320 - (menuImages[0].getHeight() << 1)) / 2, 20);
        screenGfx.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 1, 120,
                (320 - (menuImages[0].getHeight() << 1)) / 2 + menuImages[0].getHeight(), 20);
    }

    /**
     * Draws the current ranking tab into the 250x150 panel buffer, plus the tab buttons on screen
     * while a list is shown. A pending status message replaces the tab contents and hides the soft
     * key labels.
     */
    private static void drawRanking() {
        Graphics panel = rankGfx;
        Image tabs = rankTabs;
        panel.setColor(12757881);
        panel.fillRect(0, 0, 250, 150);
        if (inRankList) {
            for (int i = 0; i < 3; i++) {
                if (i != rankMode) {
                    screenGfx.drawImage(menuImages[3], 235, i * 105, 24);
                } else {
                    screenGfx.drawImage(menuImages[24], 236, i * 105, 24);
                }
                screenGfx.drawRegion(tabs, (2 - i) * 13, 0, 13, tabs.getHeight(), 0, 232, 60 + i * 105, 10);
            }
        }
        if (infoState != 0) {
            panel.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 5, 115, 65, 20);
            panel.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 7, 115, 85, 36);
            panel.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 6, 135, 85, 40);
            panel.drawRegion(menuImages[0], 0, 0, menuImages[0].getWidth(), menuImages[0].getHeight(), 4, 135, 65, 24);
            panel.setColor(12120815);
            panel.drawString(infoMsgs[infoState - 1], 125, 65, 17);
            // The processing message (state 1) stays; other messages clear after 11 frames.
            if (infoState != 1 && ++infoTicks > 10) {
                infoState = 0;
                infoTicks = 0;
            }
            drawButtons(noKey, noKey);
            return;
        }
        switch (rankMode) {
            case 0: {
                // Phone entry: prompt, input box with a blinking caret block 10 pixels per digit,
                // and the digits entered; the caret is pulled back to the end of the trimmed
                // number.
                if (confirmPhone) {
                    drawTextBlock(null, "\u53c2\u52a0\u7f51\u7edc\u6392\u540d\u6d3b\u52a8\u4ee5\u9ad8\u5206\u6362\u53d6\u60ca\u559c\u5956\u54c1\uff0c\u8bf7\u8f93\u5165\u4fbf\u4e8e\u8eab\u4efd\u8bc6\u522b\u548c\u8054\u7edc\u7684\u624b\u673a\u53f7\u7801",
                            false, 16777215, panel);
                    int boxY = listBase + lineCount * lineH + 5;
                    drawInputBox(52, boxY, 147, 26, panel);
                    if (confirmPhone) {
                        panel.setColor(5053725);
                        panel.fillRect(52, boxY + 2, 147, 22);
                        if (frameTick % 5 < 3) {
                            panel.setColor(14086786);
                            panel.fillRect(69 + caretPos * 10, boxY + 8, 12, 10);
                        }
                    }
                    drawDigitString(menuImages[14], 10, phoneNum.trim(), '0', 70, boxY + 9, 10, 0, panel);
                    if (hasPointer) {
                        drawScrollBar();
                    }
                    if (caretPos > phoneNum.trim().length()) {
                        caretPos = phoneNum.trim().length();
                    }
                    drawButtons(skipLabel, okLabel);
                    return;
                }
                // Confirm view for the entered phone number; the left soft key changes it and the
                // right soft key submits.
                if (editingPhone) {
                    drawTextBlock(null, "\u60a8\u7528\u4e8e\u8eab\u4efd\u8bc6\u522b\u7684\u624b\u673a\u53f7\u7801\u4e3a:",
                            false, 16777215, panel);
                    drawInputBox(52, 45, 147, 26, panel);
                    panel.setColor(5053725);
                    panel.fillRect(52, 47, 147, 22);
                    drawDigitString(menuImages[14], 10, phoneNum.trim(), '0', 70, 53, 10, 0, panel);
                    panel.setColor(16777215);
                    panel.drawString("\u662f\u5426\u786e\u8ba4\uff1f", 70, 80, 20);
                    drawButtons(changeLabel, okLabel);
                    return;
                }
                drawButtons(backLabel, submitLabel);
                panel.setColor(16777215);
                panel.drawImage(menuImages[21], 30, 3, 0);
                panel.drawImage(menuImages[16], 100, 3, 0);
                panel.drawImage(menuImages[22], 170, 3, 0);
                // Local records: per stage its number, best score and stars, then the total of all
                // six scores.
                totalScore = 0;
                for (int i = 0; i < 6; i++) {
                    panel.drawImage(menuImages[13], 30, 25 + i * 18, 0);
                    drawDigitsV(menuImages[14], i + 1, 30 + menuImages[13].getWidth() + 2, 25 + i * 18, 1, 0, panel);
                    drawDigitsV(menuImages[14], scores[i], 150, 25 + i * 18, 1, 1, panel);
                    totalScore += scores[i];
                    for (int j = 0; j < progress[i + 4]; j++) {
                        panel.drawImage(menuImages[15], 170 + (j << 3), 25 + i * 18, 0);
                    }
                }
                panel.drawImage(menuImages[28], 30, 135, 0);
                drawDigitsV(menuImages[14], totalScore, 150, 135, 1, 1, panel);
                return;
            }
            case 1: {
                drawButtons(backLabel, refreshLabel);
                panel.setColor(16777215);
                panel.drawImage(menuImages[25], 30, 3, 0);
                panel.drawImage(menuImages[26], 100, 3, 0);
                panel.drawImage(menuImages[27], 170, 3, 0);
                // Web scores: seven rows; the text after the first four characters is parsed as
                // the score, and the prefix is shown as digits unless it starts with 'X'.
                for (int i = 0; i < 7; i++) {
                    drawDigitsV(menuImages[14], i + 1, 32, 25 + i * 15, 1, 0, panel);
                    drawDigitsV(menuImages[14], Integer.parseInt(wscores[i].substring(4)), 150, 25 + i * 15, 1, 1, panel);
                    String prefix;
                    if (!(prefix = wscores[i].substring(0, 4)).startsWith("X")) {
                        drawDigitString(menuImages[14], 10, prefix, '0', 180, 25 + i * 15, 10, 0, panel);
                    }
                }
                panel.setColor(13421772);
                panel.fillRect(25, 130, 200, 20);
                drawDigitsV(menuImages[14], Integer.parseInt(rankStr), 32, 135, 1, 0, panel);
                drawDigitsV(menuImages[14], totalScore, 150, 135, 1, 1, panel);
                // Only the part of the phone number from character 7 on is shown.
                if (phoneNum != null && !phoneNum.trim().equals("")) {
                    drawDigitString(menuImages[14], 10, phoneNum.substring(7), '0', 180, 135, 10, 0, panel);
                }
                return;
            }
            case 2: {
                // Share list: four boxed entries with names centred, or scrolled back and forth
                // when too wide and selected; "null" or missing names show a placeholder. Below it
                // the message number field follows its prompt text.
                if (inRankList) {
                    for (int i = 0; i < 4; i++) {
                        drawInputBox(52, listY + i * 30, 147, 26, panel);
                        if (i == rankSel && !confirmPhone) {
                            panel.setColor(5053725);
                            panel.fillRect(52, listY + i * 30 + 2, 147, 22);
                        }
                        panel.setClip(55, listY + i * 30, 140, 25);
                        panel.setColor(16777215);
                        String name;
                        if ((name = flackNames[i]) == null || name.equals("null")) {
                            name = "\u6761\u76ee\u5c1a\u672a\u5237\u65b0";
                        }
                        panel.setFont(fontSmall);
                        if (fontSmall.stringWidth(name) < 140) {
                            panel.drawString(name, 125, listY + i * 30 + 3, 17);
                        } else if (i == rankSel && !confirmPhone) {
                            panel.drawString(name, nameScrollX, listY + i * 30 + 3, 20);
                        } else {
                            panel.drawString(name, 55, listY + i * 30 + 3, 20);
                        }
                        panel.setClip(0, 0, 250, 150);
                    }
                    // The prompt and the number field follow the list, 125 pixels below its top.
                    listOffset = listBase = listY + 125;
                    listCur = listBase;
                    drawTextBlock(null, "\u628a\u6e38\u620f\u63a8\u8350\u7ed9\u597d\u53cb\u5206\u4eab\u4e5f\u80fd\u8d62\u53d6\u5956\u54c1\uff0c\u8f93\u5165\u5bf9\u65b9\u7684\u624b\u673a\u53f7\u7801\u540e\u53d1\u9001\uff1a",
                            false, 16777215, panel);
                    int boxY = listBase + lineCount * lineH + 5;
                    drawInputBox(52, boxY, 147, 26, panel);
                    if (confirmPhone) {
                        panel.setColor(5053725);
                        panel.fillRect(52, boxY + 2, 147, 22);
                        if (frameTick % 5 < 3) {
                            panel.setColor(14086786);
                            panel.fillRect(69 + caretPos * 10, boxY + 8, 12, 10);
                        }
                    }
                    drawDigitString(menuImages[14], 10, msgInput.trim(), '0', 70, boxY + 9, 10, 0, panel);
                    if (hasPointer && listY < 0) {
                        drawScrollBar();
                    }
                    if (caretPos > msgInput.trim().length()) {
                        caretPos = msgInput.trim().length();
                    }
                    // The selected long name bounces between x 55 and the point where its right
                    // end reaches 195, one pixel a frame.
                    if (!confirmPhone && flackNames[rankSel] != null) {
                        if (scrollDir) {
                            nameScrollX++;
                        } else {
                            nameScrollX--;
                        }
                        if (nameScrollX < 195 - fontSmall.stringWidth(flackNames[rankSel])) {
                            scrollDir = true;
                        } else if (nameScrollX > 55) {
                            scrollDir = false;
                        }
                    }
                    if (confirmPhone) {
                        drawButtons(backLabel, sendLabel);
                    } else {
                        drawButtons(backLabel, refreshLabel);
                    }
                } else {
                    // Share detail: the entry name, blank lines enough to cover its image, then
                    // its text, scrolled toward the line chosen by scrollIdx one line per frame.
                    panel.setFont(fontSmall);
                    String spacer = "|";
                    if (flackImages[rankSel] != null) {
                        int rows = flackImages[rankSel].getHeight() / (fontSmall.getHeight() + 3) + 1;
                        for (int i = 0; i < rows; i++) {
                            spacer = spacer + " | ";
                        }
                        // The image is drawn only while the scroll position is within its blank
                        // lines.
                        if ((listBase - listCur) / lineH < rows + 1) {
                            int imageY = listCur + lineH;
                            panel.drawImage(flackImages[rankSel], 125, imageY, 17);
                        }
                    }
                    drawTextBlock(null, flackNames[rankSel] + spacer + flackTexts[rankSel],
                            true, 16777215, panel);
                    panel.setClip(0, 0, 250, 150);
                    if (flackLinks[rankSel] != null && !flackLinks[rankSel].equals("null")) {
                        drawButtons(backLabel, openLabel);
                    } else {
                        drawButtons(backLabel, noKey);
                    }
                    if (listCur < listBase - scrollIdx * lineH) {
                        if ((listCur += lineH) > listBase - scrollIdx * lineH) {
                            listCur = listBase - scrollIdx * lineH;
                        }
                    } else if (listCur > listBase - scrollIdx * lineH && (listCur -= lineH) < listBase - scrollIdx * lineH) {
                        listCur = listBase - scrollIdx * lineH;
                    }
                }
                // Side bar: in list view a 30-pixel thumb marks the selection.
                if (inRankList) {
                    panel.setColor(3355443);
                    panel.fillRect(246, 0, 4, 150);
                    panel.setColor(16777215);
                    panel.fillRect(246, rankSel * 150 / 5, 4, 30);
                    return;
                }
                if (lineCount > 0 / lineH) {
                    panel.setColor(3355443);
                    panel.fillRect(246, 0, 4, 150);
                    panel.setColor(16777215);
                    int row = (listBase - listCur) / lineH;
                    int barHeight = 150 / (lineCount - 6);
                    panel.fillRect(246, row * barHeight, 4, barHeight);
                }
                break;
            }
            default:
                break;
        }
    }

    // Touch keypad with the ten digit keys.
    private static void drawScrollBar() {
        // Ten cells 15 pixels apart between y 90 and 240, each with its digit taken from the digit
        // strip and turned a quarter turn.
        screenGfx.setColor(16777215);
        screenGfx.drawRect(19, 89, 20, 152);
        for (int i = 0; i < 10; i++) {
            screenGfx.setColor(3355443);
            screenGfx.drawRect(20, 90 + i * 150 / 10, 18, 15);
            screenGfx.setColor(13421772);
            screenGfx.fillRect(21, 90 + i * 150 / 10 + 1, 17, 14);
            screenGfx.drawRegion(menuImages[14], i * menuImages[14].getWidth() / 10, 0, menuImages[14].getWidth() / 10,
                    menuImages[14].getHeight(), 5, 29, 90 + i * 150 / 10 + 7, 3);
        }
    }

    /**
     * Draws an input frame from x 52 to 199, 26 high: a copy right-anchored at 52, a mirrored copy
     * left-anchored at 199, and copies tiled between them under a clip.
     */
    private static void drawInputBox(int x, int y, int width, int height, Graphics g) {
        Image frame = inputFrame;
        g.drawImage(frame, 52, y, 24);
        g.drawRegion(frame, 0, 0, frame.getWidth(), frame.getHeight(), 2, 199, y, 20);
        g.setClip(52, y, 147, 26);
        for (int i = 0; i * frame.getWidth() < 147; i++) {
            g.drawImage(frame, 52 + i * frame.getWidth(), y, 20);
        }
        g.setClip(0, 0, 250, 150);
    }

    /**
     * Fills entries with defaults (descending sample rows for arrays shorter than 6, "XXXX000000"
     * otherwise) and then replaces them from the store, one char per byte. For arrays longer than
     * 6 the last record is read into rankStr instead, matching the layout saveWebScores writes.
     */
    private static void loadScores(String storeName, String[] entries) {
        if (entries.length < 6) {
            for (int i = 0; i < entries.length; i++) {
                entries[i] = "AAA000" + (5 - i) + "00";
            }
        } else {
            for (int i = 0; i < entries.length; i++) {
                entries[i] = "XXXX000000";
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            for (int i = 0; i < store.getNumRecords(); i++) {
                // With 11 entries and 12 records, records 1 to 11 fill the entries and record 12
                // becomes rankStr.
                if (entries.length > 6 && i == store.getNumRecords() - 1) {
                    byte[] record = store.getRecord(store.getNumRecords());
                    rankStr = "";
                    for (int j = 0; j < record.length; j++) {
                        rankStr = rankStr + (char) record[j];
                    }
                } else {
                    byte[] record = store.getRecord(i + 1);
                    entries[i] = "";
                    for (int j = 0; j < record.length; j++) {
                        entries[i] = entries[i] + (char) record[j];
                    }
                }
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the "userinfor" store: record 1 becomes the ranking id string and record 2 the stored
     * phone number, which also becomes the chosen number. Each byte becomes one char by a direct
     * cast.
     */
    private static void loadUserInfo() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("userinfor", true)).getNumRecords() >= 1) {
                RankingTask.idBytes = store.getRecord(1);
                RankingTask.id = "";
                for (int i = 0; i < RankingTask.idBytes.length; i++) {
                    RankingTask.id = RankingTask.id + (char) RankingTask.idBytes[i];
                }
            }
            if (store.getNumRecords() > 1) {
                byte[] record = store.getRecord(2);
                phoneInput = "";
                for (int i = 0; i < record.length; i++) {
                    phoneInput = phoneInput + (char) record[i];
                }
                phoneNum = phoneInput;
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes every web score row to records 1 to 11 and rankStr to record 12, adding records that
     * are missing and overwriting the rest.
     */
    public static void saveWebScores() {
        try {
            RecordStore store = RecordStore.openRecordStore("wscore", true);
            for (int i = 0; i < wscores.length; i++) {
                byte[] bytes = wscores[i].getBytes();
                if (store.getNumRecords() < i + 1) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(i + 1, bytes, 0, bytes.length);
                }
            }
            if (store.getNumRecords() < wscores.length + 1) {
                store.addRecord(rankStr.getBytes(), 0, rankStr.getBytes().length);
            } else {
                store.setRecord(wscores.length + 1, rankStr.getBytes(), 0, rankStr.getBytes().length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads the "flack" store when it has records: record 1 is the header text, records 2 to 5 the
     * names, and for entry i records 6 + 3i, 7 + 3i and 8 + 3i its image, text and link. Images of
     * 50 bytes or fewer are skipped. A missing record is printed and stops the rest.
     */
    public static void loadFlackScores() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("flack", true)).getNumRecords() != 0) {
                flackStr = decodeUtf(store.getRecord(1));
                for (int i = 0; i < 4; i++) {
                    flackNames[i] = decodeUtf(store.getRecord(i + 2));
                }
                for (int i = 0; i < 4; i++) {
                    if (store.getRecord(i * 3 + 6).length > 50) {
                        flackImages[i] = Image.createImage(store.getRecord(i * 3 + 6), 0, store.getRecord(i * 3 + 6).length);
                    }
                    flackTexts[i] = decodeUtf(store.getRecord(i * 3 + 7));
                    flackLinks[i] = decodeUtf(store.getRecord(i * 3 + 8));
                }
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Decodes one modified-UTF string with its 2-byte length prefix; returns null when the bytes
     * do not decode.
     */
    private static String decodeUtf(byte[] data) {
        String text = null;
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            text = in.readUTF();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return text;
    }

    // Edits the digit under the caret of a fixed-width phone number field.
    private static String editText(int keyCode, String text) {
        // The field length stays fixed: the character under the caret is replaced and head and
        // tail are kept. Keys act only while no status message is showing.
        String head = text.substring(0, caretPos);
        String tail = text.substring(caretPos + 1);
        char ch = text.charAt(caretPos);
        if (infoState == 0) {
            if (keyCode >= 48 && keyCode <= 57) {
                // A digit moves the caret one to the right (held at the last position) and writes
                // the digit where the caret was.
                editText(-2, text);
                ch = (char) (48 + (keyCode - 48));
            } else {
                switch (keyCode) {
                    case -22:
                    case -7:
                    case -5:
                    case 22:
                        // Confirm needs all 11 characters filled; a shorter number shows status 4.
                        // On tab 2 a full number is sent with action 6; otherwise input closes and
                        // the confirm view opens.
                        if ((text = head + ch + tail).trim()
                                .length() < 11) {
                            infoState = 4;
                            break;
                        }
                        if (rankMode == 2) {
                            RankingTask task = new RankingTask(55);
                            RankingTask.action = 6;
                            infoState = 1;
                            task.start();
                            break;
                        }
                        inputActive = false;
                        inputLines = null;
                        confirmPhone = false;
                        editingPhone = true;
                        break;
                    case -21:
                    case -6:
                    case 21: {
                        // On tab 2 the left soft key closes the input and goes back to the main
                        // menu; elsewhere it skips the phone number and submits with action 4.
                        if (rankMode == 2) {
                            inputActive = false;
                            confirmPhone = false;
                            rankSel = 3;
                            listY = 10;
                            pendingImage = null;
                            initMenuBuffer();
                            setScreen(7);
                            break;
                        }
                        inputActive = false;
                        inputLines = null;
                        confirmPhone = false;
                        // phoneNum is cleared before the job that reads it starts, not only by the
                        // caller afterwards.
                        text = phoneNum = null;
                        RankingTask task = new RankingTask(55);
                        RankingTask.action = 4;
                        infoState = 1;
                        task.start();
                        break;
                    }
                    case -4:
                        // On tab 2 mask 8's code closes the input and returns the selection to the
                        // last entry.
                        if (rankMode == 2) {
                            confirmPhone = false;
                            inputActive = false;
                            rankSel = 3;
                            listY = 10;
                        }
                        break;
                    case -2:
                        caretPos = ++caretPos < text.length() ? caretPos : text.length() - 1;
                        break;
                    case -1:
                        caretPos = --caretPos >= 0 ? caretPos : 0;
                        break;
                    default:
                        break;
                }
            }
        }
        // A skipped number stays null; otherwise the edited character is put back.
        if (text != null) {
            text = head + ch + tail;
        }
        return text;
    }

    /**
     * Draws text on the ranking panel line by line, splitting it when no lines are given, and
     * records lineCount. With scroll set it draws the line chosen by listCur; without it all lines
     * scroll up and down as a slow marquee.
     */
    private static void drawTextBlock(String[] lines, String text, boolean scroll, int color, Graphics g) {
        screenGfx.setClip(0, listBase, 0, 0);
        curFont = Font.getFont(0, 0, 8);
        g.setFont(curFont);
        lineH = curFont.getHeight() + 3;
        g.setColor(color);
        if (lines == null) {
            lines = splitLines(text + " ", 0);
        }
        lineCount = lines.length;
        // Index of the first line, from how far listCur sits above listBase.
        int first = (listBase - listCur) / lineH;
        if (scroll) {
            for (int i = 0; i <= 0 / lineH && first + i < lines.length; i++) {
                if (first + i >= 0) {
                    g.drawString(lines[first + i], 0, listBase + i * lineH, 20);
                }
            }
            resetClip();
        } else {
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[first + i], 0, listOffset + i * lineH, 20);
            }
            // After more than 15 frames of pause the marquee moves one pixel a frame; at each end
            // it reverses and pauses again.
            if (lineCount * lineH > 0 && ++scrollTick > 15) {
                if (scrollUp) {
                    if (listOffset < listBase - lines.length * lineH) {
                        scrollUp = false;
                        scrollTick = 0;
                    } else {
                        listOffset--;
                    }
                } else if (listOffset > listBase) {
                    scrollUp = true;
                    scrollTick = 0;
                } else {
                    listOffset++;
                }
            }
        }
        resetClip();
    }

    /**
     * Splits text into lines with the small font: a line closes when its width reaches width minus
     * one wide character, or before a '|', and '|' becomes a space. With width 0 or less the width
     * test always holds, so each character becomes a line.
     */
    private static String[] splitLines(String text, int width) {
        Vector lines = new Vector();
        curFont = Font.getFont(0, 0, 8);
        screenGfx.setFont(curFont);
        lineH = curFont.getHeight() + 3;
        wrapStart = 0;
        wrapEnd = 1;
        String padded = text + "|";
        while (wrapEnd < padded.length() - 1) {
            String part = padded.substring(wrapStart, wrapEnd);
            if (curFont.stringWidth(part) >= width - curFont.charWidth('\u91cd') | padded.charAt(wrapEnd) == '|') {
                String line = part.replace('|', ' ');
                try {
                    lines.addElement(line);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                wrapStart = wrapEnd;
            }
            wrapEnd++;
        }
        // The text after the last break is the final line.
        lines.addElement(padded.substring(wrapStart, wrapEnd).replace('|', ' '));
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        System.gc();
        return result;
    }

    private static void resetClip() {
        screenGfx.setClip(0, 0, 240, 320);
    }

    private static void drawDigitString(Image image, int cells, String digits, char zero, int x, int y, int step,
            int anchor, Graphics g) {
        // Draws each character as a cell of the horizontal digit strip, 10 pixels apart, starting
        // at (x, y); characters other than '0' to '9' pick cells outside 0 to 9.
        int cell = image.getWidth() / 10;
        for (int i = 0; i < digits.length(); i++) {
            g.drawRegion(image, (digits.charAt(i) - 48) * cell, 0, cell, image.getHeight(), 0, x + i * 10, y, 20);
        }
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is not checked at run time, so an
     * IOException leaves the read helpers unchanged; the return type only lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
