/*
 * Runs a keypad game as one state machine: a timed image on white (-2), a screen where select
 * starts the music and back mutes it (0), a splash image (1), an animated menu (2), play (3) and a
 * loading screen (4). Key handling, update and render each switch on state. changeState hands
 * every swap to a loader thread whose loadState drops the old state's sprites and builds the next
 * state's, while a grid of black circles covers the change. During play, update runs a per-level
 * script of numbered steps in levelStep that shows messages and decides success or failure, and
 * advanceLevel then banks the score or restarts the level. Settings, unlocks and scores persist as
 * numbered records in one record store, and images and level data are read by byte offset from
 * packed resource files.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game implements Runnable {

    /**
     * Set to the newest Game by the constructor.
     */
    public static Game instance;
    /**
     * State codes: -2 timed image on white, 0 music prompt, 1 splash, 2 menu, 3 play, 4 loading.
     * changeState fills previousState and nextState, and loadState reads both to decide what to
     * free and what to build.
     */
    public int previousState = -1;
    public int state = 4;
    public int nextState = -1;
    /**
     * Target handed to changeState by render once a fade-out started through setPendingState
     * reaches full size.
     */
    public int pendingState = -1;
    /**
     * Progress on a 0 to 24 scale; render draws the loading bar as loadProgress/24 of its width.
     * loadState writes it on the loader thread while render reads it on another.
     */
    public static volatile int loadProgress = 0;

    public static int screenWidth;
    public static int screenHeight;

    public static int centerX;
    public static int centerY;
    public Font font;

    /**
     * Shared wrapped text for the message bar, the menu text box and the centered confirmation
     * text; every call to setWrappedText replaces it.
     */
    private String[] lines;
    /**
     * Width of the latest wrapText call, which drawWrappedText uses for RIGHT and HCENTER anchors.
     * drawLevel also calls wrapText for the bonus box, which overwrites it.
     */
    private int lineWidth;

    public static boolean vibrationEnabled = true;
    public static boolean soundEnabled = true;
    public static int volume;
    public static Vector sounds;
    /**
     * Animation clock for every blink and frame choice in this class, which reads it modulo small
     * numbers. update resets it to 0 when energy runs out, so the hero's falling offset in
     * drawLevel starts from zero.
     */
    public static long frameCounter;

    public static String[] texts;
    public static final Random random = new Random();
    public ImageCache splashImage;
    public AnimatedSprite mascot;
    public int introTimer = 0;

    public ImageCache desertTile;
    public ImageCache rockTileA;
    public ImageCache rockTileB;
    public ImageCache plankImage;
    public AnimatedSprite plank;
    public AnimatedSprite body;
    public AnimatedSprite head;
    public AnimatedSprite wing;
    public AnimatedSprite cloud;
    public AnimatedSprite sun;
    public ImageCache cactus;
    public ToggleSprite upArrow;
    public ToggleSprite downArrow;
    public AnimatedSprite fontSprite;
    public AnimatedSprite extraSprite;
    public ToggleSprite leftArrow;
    public AnimatedSprite rightArrow;
    public AnimatedSprite menuCharacter;

    public int musicDelay = 0;
    /**
     * Counts down once per frame in state -2: the image shows while it is above 0, the switch to
     * state 0 happens at 0, and the negative values after that keep the switch from repeating.
     */
    public int splashTimer = 30;
    /**
     * scrollSpeed -1 slides the menu figure left from offset 0 to -13 as a panel opens, and +1
     * slides it back; updateAnimations stops it at either end, and key handling waits for it to be
     * 0.
     */
    public int scrollOffset = 0;
    public int scrollSpeed = 0;
    /**
     * Bob offset swings between 0 and 5 one pixel per frame, and bobDirection flips at each end.
     */
    public int bobOffset = 0;
    public int bobDirection = 0;
    public boolean canScrollUp = true;
    public boolean canScrollDown = true;
    /**
     * Swing counter for the menu plank: a key sets cursorDirection to 1, cursorPhase climbs to 5,
     * the item changes, and the counter falls back to 0, so one change takes ten frames.
     */
    public int cursorPhase = 0;
    public int cursorDirection = 0;
    public String[] menuItems;
    public int selectedIndex = 0;
    /**
     * Direction of the next item change, -1 or +1, applied when cursorPhase reaches 5.
     */
    public int selectedStep = 0;
    /**
     * First visible line of the text panel (menu mode 1), and visibleCount is how many lines fit
     * in it.
     */
    public int scrollIndex = 0;
    public int visibleCount = 0;
    public Menu mainMenu;
    public Menu menuList;
    public Menu playersMenu;
    /**
     * One flag per level, written by saveUnlocks to record 2 as text such as
     * "true|true|false|...|". advanceLevel sets the entry after a won level, and the reset in menu
     * mode 5 clears every entry from index 2 up.
     */
    public static boolean[] unlockedLevels = new boolean[20];
    /**
     * Best totals as numbers each followed by '|', highest first, kept by saveScore in record 3.
     * splitString drops the empty piece after the final '|', so the default gives five "0"
     * entries.
     */
    public static String scores = "0|0|0|0|0|";
    /**
     * Menu panel shown: 0 item picker, 1 scrolling text, 2 main menu, 3 level list, 4 player
     * count, 5 reset confirmation.
     */
    public int menuMode = 0;
    /**
     * Frames left for the blinking hint box that drawLevelMap shows at the center of the screen.
     */
    public int hintTimer = 0;
    public String hintText = "";
    public static int totalScore = 0;
    /**
     * 1 means single play with the level's own script. 2 to 4 come from the player-count menu and
     * run the shared attempt script in update, storing one score per attempt in attemptScores.
     */
    public int maxAttempts = 1;
    public int attemptCount = 0;
    public int[] attemptScores;
    public int bestScore = 0;
    public int menuX = 0;
    public int menuY = 0;
    public int menuWidth = 116;
    public int menuHeight = 108;
    /**
     * First line of the open message shown in the bottom bar; keys move it one line at a time.
     */
    public int menuCursor = 0;
    public boolean showingMessage = true;
    /**
     * Blink counters for the message page arrows: drawBottomBar blinks an arrow while its counter
     * is 0 or more and counts it down.
     */
    public int cursorFlashLeft = -1;
    public int cursorFlashRight = -1;
    public Menu pauseMenu;
    public boolean showingPause = false;
    public boolean soundStarted = false;
    public int keyIndex = 0;
    /**
     * Current circle diameter of the transition. A fade-out grows it from 0 to 30 and a fade-in
     * shrinks it from 30 to -2; values outside 0..30 mean no transition is running, which is what
     * startTransition and finishTransition test.
     */
    private int transitionStep = -2;
    private boolean transitionFadeIn = true;
    private int transitionSteps = 30;
    public int visibleLines = 0;
    /**
     * Packed file for the next loadResource call. loadResource sets it back to null after every
     * call, success or failure, so loadResourceFrom sets it each time and a plain call falls back
     * to the default file.
     */
    public static String resourceFile = null;
    /**
     * Last track requested from playSound, replayed when it is called with -1.
     */
    public static int lastSound = 0;
    /**
     * When true, the menu and pause lists include the vibration toggle.
     */
    public static boolean useExtendedMenu = true;
    /**
     * drawLevel fixes the horizontal camera target once cameraY + 140 drops below -20, i.e.
     * cameraY below -160.
     */
    private int cameraThreshold = 140;
    /**
     * Raw level bytes from the data file: top and bottom are shared by every level, while tunnel
     * and goodies are picked per level from levelTunnelGoodies; buildLevel turns them into tile
     * maps and objects.
     */
    private byte[] topData;
    private byte[] bottomData;
    private byte[] tunnelData;
    private byte[] goodiesData;
    private Player player = new Player();
    private Trail trail = new Trail(41);
    private AnimatedSprite hero;
    private boolean highlightObjects = false;
    private boolean controlsEnabled = true;
    private boolean energyLeft = true;
    private AnimatedSprite pointer;
    private AnimatedSprite indicator;
    private AnimatedSprite donkey;
    private AnimatedSprite dust;
    private AnimatedSprite lizard;
    private AnimatedSprite nest;
    private AnimatedSprite egg;
    private AnimatedSprite tequilaSprite;
    private AnimatedSprite skull;
    private AnimatedSprite cactusSprite;
    private AnimatedSprite ladder;
    private AnimatedSprite bandito;
    private boolean eggSaved = false;
    private boolean eggBroken = false;
    private int levelStep = 0;
    /**
     * Face index drawn while the player is crashed; checkCollisions sets it to 16 or 17 at each
     * crash.
     */
    private static int crashFace = 15;
    private int tileWidth = 16;
    private int tileHeight = 16;
    private int tunnelStartX = 64;
    /**
     * Comes to -36 with 16-pixel tiles: 204 - 15 * 16.
     */
    private int tunnelStartY = 204 - 15 * tileHeight;
    private TileMap topTileMap;
    private int mapX;
    private int mapY;
    private TileMap middleTileMap;
    private TileMap bottomTileMap;
    private int bottomX;
    private int bottomY;
    public int levelIndex = 0;
    private static boolean scoreReady = false;
    private static int messageCooldown = 0;
    /**
     * One row per level: the tunnel file number, then the goodies file number. Level 10, for
     * example, reads tunnel2.dat and goodies11.dat.
     */
    public static int[][] levelTunnelGoodies = {{5, 0}, {4, 1}, {2, 2}, {3, 3}, {0, 4}, {1, 5}, {4, 6}, {4, 7}, {5, 8}, {3, 9}, {2, 11}, {0, 10}, {0, 0}};
    /**
     * One row per level object, built by buildLevel from the goodies bytes and read by
     * updateObjects and drawLevel.
     */
    private int[][] objects;
    private boolean showPointer = false;
    /**
     * Dust pool of 10 rows: [0] x and [1] y in player coordinates, and [2] frames of life left,
     * where 0 marks a free slot.
     */
    private int[][] particles;
    /**
     * Score popup pool of 10 rows: [0] x and [1] y on screen, and [2] the value drawn, where 0
     * marks a free slot.
     */
    private int[][] scorePopups;
    /**
     * Rows of three sky channel modes for drawSkyGradient, selected per level by
     * loadSkyModes.
     */
    private int[][] skyModes = {{1, 2, 1}, {2, 0, 0}, {3, 3, 2}, {2, 1, 1}, {1, 3, 2}, {2, 2, 1}, {0, 2, 1}, {1, 2, 2}, {2, 2, 0}, {0, 2, 3}, {1, 2, 3}, {2, 0, 1}, {2, 0, 2}, {3, 2, 2}, {3, 1, 2}, {2, 1, 0}};
    /**
     * Eased camera offsets that drawLevel adds to every world position.
     */
    private int cameraY = 100;
    private int cameraX = 0;
    /**
     * Channel modes for drawSkyGradient, copied from one skyModes row by loadSkyModes.
     */
    private int backR;
    private int backG;
    private int backB;
    /**
     * Maps face indices 0 to 17 to hero frames, e.g. face 14 to frame 9 and faces 15 to 17 to
     * frame 11.
     */
    private int[] faceFrames = {0, 1, 2, 3, 4, 4, 5, 6, 6, 7, 8, 8, 9, 9, 10, 11, 11, 11};
    private boolean levelLoaded = false;
    /**
     * Polyline offsets for drawHintRays: a -1000 row returns the line to the base point, and other
     * rows give an angle offset and a radius offset.
     */
    private int[][] hintRays = {{-1000, 0}, {1, -4}, {4, -4}, {0, 0}, {-4, -4}, {-1, -4}, {-1000, 0}};

    /**
     * Only the splash image and the font are prepared here; everything else waits for the first
     * changeState.
     */
    public Game(int unused) {
        splashImage = ImageCache.get(resourcePath("splash"));
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        instance = this;
    }

    /**
     * Restarts the last track only after a hide recorded by onPause.
     */
    public final void onResume() {
        if (Main.canvasHide) {
            playSound(-1);
        }
    }

    /**
     * Plays the cue sound and records that the canvas was hidden; during play it also opens the
     * pause menu, with controls off until that menu is closed.
     */
    public final void onPause() {
        playCueSound(true);
        Main.canvasHide = true;
        if (state == 3) {
            showingPause = true;
            controlsEnabled = false;
        }
    }

    /**
     * Per-frame logic, synchronized with keyPressed and with the start of the loader thread. Only
     * the menu (2) and play (3) states do anything here. The backlight call at the end runs on
     * every update whatever the state.
     */
    public final synchronized void update() {
        switch (state) {
            case 2:
                updateAnimations();
                break;
            case 3:
                // musicDelay is set to 10 on level load, so the level's track starts nine updates
                // later, when it reaches 1. The table has one entry for each level from 0 to 11.
                musicDelay--;
                if (musicDelay == 1) {
                    int[] soundIds = {1, 3, 1, 1, 2, 3, 1, 2, 3, 1, 2, 3};
                    playSound(soundIds[levelIndex]);
                    musicDelay = 0;
                }
                // Phase 3 starts the trail once, anchored at the player. Passing x 280 ends
                // the attempt through advanceLevel.
                if (Player.phase == 3) {
                    if (!trail.isVisible()) {
                        trail.show();
                        trail.unfreeze();
                        trail.reset(player.getX(), player.getY());
                    }
                    if (player.getX() > 280) {
                        // Clearing levelLoaded stops the play block below and makes drawGame draw
                        // nothing until buildLevel, called through restartLevel, sets it again.
                        levelLoaded = false;
                        advanceLevel();
                    }
                }
                // In level 4, the second-to-last object is the egg, which buildLevel creates with
                // state -1. Each update in phase 0 left of x 280 sets it to 0, and state 0 is what
                // makes updateObjects start dropping it.
                if (levelIndex == 4 && Player.phase == 0 && player.getX() < 280) {
                    objects[objects.length - 2][4] = 0;
                }
                // Running out of energy in phase 1 ends the attempt once. Controls go off, the
                // 50-frame cooldown lets the fall play out, and the frame counter restarts for the
                // falling offset in drawLevel.
                if (player.energy == 0 && Player.phase == 1 && energyLeft) {
                    frameCounter = 0L;
                    energyLeft = false;
                    controlsEnabled = false;
                    messageCooldown = 50;
                }
                // After the cooldown, the failure message is shown and levelStep jumps to 50, so
                // the step scripts below fall through to their default branch, which calls
                // advanceLevel and restarts the level when nothing was won.
                if (!energyLeft && messageCooldown == 0 && levelStep < 50) {
                    if (maxAttempts == 1) {
                        showMessage(texts[88]);
                    } else {
                        attemptScores[attemptCount] = 0;
                        ++attemptCount;
                        showMessage(replaceFirst(texts[89], "1234", "" + player.score));
                    }
                    levelStep = 50;
                }
                if (messageCooldown > 0) {
                    --messageCooldown;
                }
                // Scripts, collisions and physics run only while a level is built and controls are
                // on. showMessage turns controls off, so play freezes while any message is open
                // and each message step waits for keyPressed to dismiss it.
                if (levelLoaded && controlsEnabled) {
                    // A positive cooldown gives 50 frames after an outcome before the script shows
                    // its result.
                    if (messageCooldown <= 0) {
                        if (maxAttempts == 1) {
                            tutorial:
                            switch (levelIndex) {
                                case 0:
                                    // Reaching phase 2 early moves the tutorial ahead to step 7,
                                    // skipping the hints that wait for camera depth.
                                    if (Player.phase == 2 && levelStep < 8) {
                                        levelStep = 7;
                                    }
                                    switch (levelStep) {
                                        case 0:
                                            showPointer = false;
                                            // Tutorial messages come from texts[71 + levelStep],
                                            // so steps 0 to 7 use texts 71 to 78.
                                            showMessage(texts[71 + levelStep]);
                                            ++levelStep;
                                            break tutorial;
                                        case 1:
                                            showPointer = true;
                                            pointer.setFrame(2);
                                            showMessage(texts[71 + levelStep]);
                                            ++levelStep;
                                            break tutorial;
                                        case 2:
                                            if (Player.phase == 0) {
                                                showPointer = false;
                                            }
                                            if (player.getX() < 280) {
                                                showMessage(texts[71 + levelStep]);
                                                ++levelStep;
                                                showPointer = true;
                                            }
                                            break tutorial;
                                        case 3:
                                            if (Player.phase == 3) {
                                                showPointer = false;
                                            }
                                            // Steps 3 to 7 each wait for the camera to pass a
                                            // depth: cameraY + 190 < -20 means cameraY below -210.
                                            // The later sums with 440, 600, 700 and 1090 mean
                                            // below -460, -620, -720 and -1110.
                                            if (cameraY + 190 < -20) {
                                                showMessage(texts[71 + levelStep]);
                                                ++levelStep;
                                                pointer.setFrame(0);
                                                showPointer = true;
                                            }
                                            break tutorial;
                                        case 4:
                                            if (cameraY + 440 < -20) {
                                                showPointer = false;
                                                showMessage(texts[71 + levelStep]);
                                                ++levelStep;
                                            }
                                            break tutorial;
                                        // Steps 5 and 6 end without break, so after their own
                                        // check control runs into the next step's check in the
                                        // same update; only step 7 ends with a plain break into
                                        // the phase checks below.
                                        case 5:
                                            if (cameraY + 600 < -20) {
                                                showPointer = false;
                                                showMessage(texts[71 + levelStep]);
                                                ++levelStep;
                                            }
                                        case 6:
                                            if (cameraY + 700 < -20) {
                                                highlightObjects = true;
                                                showMessage(texts[71 + levelStep]);
                                                ++levelStep;
                                            }
                                        case 7:
                                            if (cameraY + 1090 < -20) {
                                                pointer.setFrame(2);
                                                showPointer = true;
                                                highlightObjects = false;
                                                showMessage(texts[71 + levelStep]);
                                                ++levelStep;
                                            }
                                            break;
                                        case 8:
                                            break;
                                        // From step 8, a landing leads here and a crash to step
                                        // 10. Both read texts[70 + levelStep], i.e. texts 79 and
                                        // 80. Step 9 skips to 11, so both end at the default
                                        // branch and advanceLevel, which banks the score only if
                                        // the landing set scoreReady.
                                        case 9:
                                            showMessage(texts[71 + levelStep - 1]);
                                            levelStep += 2;
                                            break tutorial;
                                        case 10:
                                            showMessage(texts[71 + levelStep - 1]);
                                            ++levelStep;
                                            break tutorial;
                                        default:
                                            advanceLevel();
                                            break tutorial;
                                    }
                                    // only reached from steps 5 to 8
                                    if (Player.phase == 2) {
                                        showPointer = false;
                                        if (Player.velY < 0) {
                                            messageCooldown = 50;
                                            scoreReady = true;
                                            ++levelStep;
                                        }
                                    }
                                    if (player.crashed) {
                                        messageCooldown = 50;
                                        showPointer = false;
                                        ++levelStep;
                                        ++levelStep;
                                    }
                                    break;
                                case 1:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[47]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            // A landing below row 80 of 16-pixel tiles (player y
                                            // above 1280) wins with step 2. A landing higher up
                                            // gives the failure text of step 3; drawLevel blinks
                                            // markers at the same depth for this level.
                                            if (Player.velY < 0 && Player.phase == 2) {
                                                messageCooldown = 50;
                                                if (player.getY() > 80 * tileHeight) {
                                                    ++levelStep;
                                                } else {
                                                    levelStep += 2;
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            // Every win message appends texts[100] and the score,
                                            // then sets scoreReady so that advanceLevel banks the
                                            // score and unlocks the next level.
                                            showMessage(texts[28] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep += 2;
                                            break;
                                        case 3:
                                            showMessage(texts[29]);
                                            ++levelStep;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[48]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            // messageCooldown runs negative here as a short timer.
                                            // While the landing condition holds, 0 becomes -1 and
                                            // each update subtracts one, so four updates later it
                                            // reaches -5 and turns into the usual 50. The result
                                            // depends on scoreReady, which updateObjects sets when
                                            // a ladder object (type 33) is landed on.
                                            if (Player.phase == 2 && Player.velY < 0) {
                                                if (messageCooldown == 0) {
                                                    messageCooldown = -1;
                                                }
                                                if (messageCooldown < 0) {
                                                    --messageCooldown;
                                                }
                                                if (messageCooldown == -5) {
                                                    messageCooldown = 50;
                                                    if (scoreReady) {
                                                        ++levelStep;
                                                    } else {
                                                        levelStep = 3;
                                                    }
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[30] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep = 4;
                                            break;
                                        case 3:
                                            showMessage(texts[31]);
                                            ++levelStep;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 3:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[49]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            // Counts cactus objects (type 27) with a state above
                                            // 0. Touching one sets its state to 10, and it only
                                            // counts down to 1, so the count is the number of
                                            // cactuses touched; four or more wins.
                                            if (player.energy == 0 && Player.phase == 2) {
                                                messageCooldown = 50;
                                                int count = 0;
                                                for (int index = 0; index < objects.length; ++index) {
                                                    if (objects[index][3] == 27 && objects[index][4] > 0) {
                                                        ++count;
                                                    }
                                                }
                                                if (count >= 4) {
                                                    ++levelStep;
                                                } else {
                                                    levelStep += 2;
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[32] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep += 2;
                                            break;
                                        case 3:
                                            showMessage(texts[33]);
                                            ++levelStep;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[50]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            // A broken egg goes straight to step 4 and texts[40].
                                            // Steps 2, 3 and 4 all end at 5, the default branch.
                                            if (eggBroken) {
                                                levelStep = 4;
                                            }
                                            if (player.energy == 0 && Player.phase == 2) {
                                                messageCooldown = 50;
                                                if (eggSaved) {
                                                    ++levelStep;
                                                } else {
                                                    levelStep += 2;
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[34] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep += 3;
                                            break;
                                        case 3:
                                            showMessage(texts[35]);
                                            levelStep += 2;
                                            break;
                                        case 4:
                                            showMessage(texts[40]);
                                            ++levelStep;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 5:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[51]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            if (player.energy == 0 && Player.phase == 2) {
                                                messageCooldown = 50;
                                                int count = 0;
                                                for (int index = 0; index < objects.length; ++index) {
                                                    // Counts lizards (types 28 and 29) knocked into sub
                                                    // state 5 by updateObjects; six or more wins.
                                                    if ((objects[index][3] == 28 || objects[index][3] == 29) && objects[index][2] == 5) {
                                                        ++count;
                                                    }
                                                }
                                                if (count >= 6) {
                                                    ++levelStep;
                                                } else {
                                                    levelStep += 2;
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[58] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep += 2;
                                            break;
                                        case 3:
                                            showMessage(texts[59]);
                                            ++levelStep;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 6:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[52]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            // The egg levels decide at a landing: saved wins (step
                                            // 2), broken gives texts[41] (step 4), and neither
                                            // gives the failure of step 3.
                                            if (eggBroken) {
                                                levelStep = 4;
                                            }
                                            if (Player.phase == 2 && Player.velY < 0) {
                                                messageCooldown = 50;
                                                if (eggSaved) {
                                                    ++levelStep;
                                                } else if (eggBroken) {
                                                    levelStep = 4;
                                                } else {
                                                    levelStep = 3;
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[60] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep = 5;
                                            break;
                                        case 3:
                                            showMessage(texts[61]);
                                            levelStep = 5;
                                            break;
                                        case 4:
                                            showMessage(texts[41]);
                                            levelStep = 5;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 7:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[53]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            if (eggBroken) {
                                                levelStep = 4;
                                            }
                                            if (Player.phase == 2 && Player.velY < 0) {
                                                messageCooldown = 50;
                                                if (eggSaved) {
                                                    ++levelStep;
                                                } else if (eggBroken) {
                                                    levelStep = 4;
                                                } else {
                                                    levelStep = 3;
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[62] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep = 5;
                                            break;
                                        case 3:
                                            showMessage(texts[63]);
                                            levelStep = 5;
                                            break;
                                        case 4:
                                            showMessage(texts[42]);
                                            levelStep = 5;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 8:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[54]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            if (player.energy == 0 && Player.phase == 2) {
                                                messageCooldown = 50;
                                                int count = 0;
                                                for (int index = 0; index < objects.length; ++index) {
                                                    // Counts tequila objects (type 30) collected, which
                                                    // updateObjects marks with state 1; seven or more
                                                    // wins.
                                                    if (objects[index][3] == 30 && objects[index][4] == 1) {
                                                        ++count;
                                                    }
                                                }
                                                if (count >= 7) {
                                                    ++levelStep;
                                                } else {
                                                    levelStep += 2;
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[64] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep += 2;
                                            break;
                                        case 3:
                                            showMessage(texts[65]);
                                            ++levelStep;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 9:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[55]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            if (player.energy == 0 && Player.phase == 2) {
                                                messageCooldown = 50;
                                                // Wins only if the player's bonus flag is set when
                                                // energy runs out after a landing.
                                                if (player.bonus) {
                                                    ++levelStep;
                                                } else {
                                                    levelStep += 2;
                                                }
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[82] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep += 2;
                                            break;
                                        case 3:
                                            showMessage(texts[83]);
                                            ++levelStep;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 10:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[56]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            // The win in this level comes from updateObjects,
                                            // which sets step 2 when the type 35 object is landed
                                            // on slowly enough. Landing with no energy left or
                                            // crashing here goes to step 3 instead.
                                            if (Player.phase == 2 && Player.velY < 0 && player.energy == 0) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[84] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            levelStep = 4;
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                levelStep = 3;
                                            }
                                            break;
                                        case 3:
                                            showMessage(texts[85]);
                                            levelStep += 2;
                                            break;
                                        // Step 4 waits while updateObjects moves the type 35
                                        // object left; once it passes mapX, that code raises
                                        // levelStep to 5, which reaches advanceLevel.
                                        case 4:
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                case 11:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[57]);
                                            ++levelStep;
                                            break;
                                        case 1:
                                            // In the last level any landing or crash leads to step
                                            // 2, which always shows the score and sets scoreReady.
                                            if (Player.phase == 2 && Player.velY < 0) {
                                                messageCooldown = 50;
                                                ++levelStep;
                                            }
                                            if (player.crashed) {
                                                messageCooldown = 50;
                                                ++levelStep;
                                            }
                                            break;
                                        case 2:
                                            showMessage(texts[86] + " " + texts[100] + ": " + player.score);
                                            scoreReady = true;
                                            ++levelStep;
                                            break;
                                        default:
                                            advanceLevel();
                                            break;
                                    }
                                    break;
                                // Level 12 shows a single message and then stays at step 1.
                                case 12:
                                    switch (levelStep) {
                                        case 0:
                                            showMessage(texts[46]);
                                            ++levelStep;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Shared script for 2 to 4 attempts on one level: step 0 announces the
                            // attempt, step 1 waits, step 2 records a landing, step 3 records a
                            // crash, and step 5 restarts through advanceLevel.
                            switch (levelStep) {
                                case 0: {
                                    // After the last attempt, lists every attempt's score and
                                    // keeps the highest. Step 4 then idles, and the extra
                                    // increment makes attemptCount maxAttempts + 1, the value
                                    // keyPressed checks to go back to the menu when this message
                                    // closes. With scores 120, 0 and 300, bestScore is 300 and
                                    // attemptCount ends at 4.
                                    if (attemptCount >= maxAttempts) {
                                        String str = texts[92] + ":\n";
                                        bestScore = 0;
                                        for (int index = 0; index < attemptScores.length; ++index) {
                                            str = str + "- " + texts[90] + " #" + (index + 1) + ": " + attemptScores[index] + " " + texts[91] + "\n";
                                            if (attemptScores[index] >= bestScore) {
                                                bestScore = attemptScores[index];
                                            }
                                        }
                                        showMessage(str);
                                        levelStep = 4;
                                        ++attemptCount;
                                        break;
                                    }
                                    String str = "";
                                    // Placeholder "1234" takes the attempt number, or the previous
                                    // score in texts[95], whose "4321" takes the best so far;
                                    // attempt numbers shown start at 1.
                                    if (attemptCount == 0) {
                                        str = texts[93] + " " + replaceFirst(texts[94], "1234", String.valueOf(attemptCount + 1));
                                    } else {
                                        str = str + replaceFirst(replaceFirst(texts[95], "1234", String.valueOf(attemptScores[attemptCount - 1])), "4321", String.valueOf(bestScore));
                                        str += replaceFirst(texts[96], "1234", String.valueOf(attemptCount + 1));
                                    }
                                    showMessage(str);
                                    ++levelStep;
                                    break;
                                }
                                case 1:
                                    if (player.energy == 0 && Player.phase == 2) {
                                        messageCooldown = 50;
                                        levelStep = 2;
                                    }
                                    if (player.crashed) {
                                        messageCooldown = 50;
                                        levelStep = 3;
                                    }
                                    break;
                                case 2: {
                                    // Records this attempt, then rescans every slot for the best,
                                    // with later slots still 0. Because the scan uses >=, a score
                                    // equal to the best counts as a new best and picks texts[98]
                                    // over texts[97]. Step 5 then reaches advanceLevel.
                                    attemptScores[attemptCount] = player.score;
                                    bestScore = attemptScores[0];
                                    for (int index = 1; index < attemptScores.length; ++index) {
                                        if (attemptScores[index] >= bestScore) {
                                            bestScore = attemptScores[index];
                                        }
                                    }
                                    boolean newBest = attemptScores[attemptCount] >= bestScore;
                                    ++attemptCount;
                                    String str = replaceFirst(texts[97], "1234", String.valueOf(player.score));
                                    if (newBest) {
                                        str = replaceFirst(texts[98], "1234", String.valueOf(player.score));
                                    }
                                    showMessage(str);
                                    levelStep += 3;
                                    break;
                                }
                                case 3:
                                    // A crash records 0 for the attempt and shows texts[99] with
                                    // the score; step 5 then restarts the level.
                                    attemptScores[attemptCount] = 0;
                                    ++attemptCount;
                                    showMessage(replaceFirst(texts[99], "1234", String.valueOf(player.score)));
                                    levelStep += 2;
                                    break;
                                case 4:
                                    break;
                                default:
                                    advanceLevel();
                                    break;
                            }
                        }
                    }
                    // A non-zero tile under the hero's center spawns dust and is passed on; 0
                    // clears the player's collision value.
                    int collisionTile;
                    if ((collisionTile = checkCollisions()) > 0) {
                        spawnParticlesOnHero(0);
                    }
                    player.setCollision(collisionTile);
                    player.update();
                    // The trail point is offset by 10 on each axis from the player position, the
                    // same offset the select key uses to anchor it.
                    trail.update(player.getX() + 10, player.getY() + 10, Player.phase);
                    updateParticles();
                    updatePopups();
                    updateObjects();
                }
                // Page arrows for the open message: left is off on the first line, and right shows
                // frame 2 once the last line is visible, otherwise frame 1.
                if (showingMessage) {
                    if (menuCursor == 0) {
                        leftArrow.enabled = false;
                    } else {
                        leftArrow.enabled = true;
                    }
                    if (menuCursor + visibleLines >= lines.length) {
                        rightArrow.setFrame(2);
                        break;
                    }
                    rightArrow.setFrame(1);
                }
                break;
            default:
                break;
        }
        DeviceControl.setLights(0, 100);
    }

    /**
     * Draws the current state, then overlays the transition. When the fade-out reaches full size,
     * it asks changeState for the pending state; that happens once, because the next frame's
     * drawTransition moves the step past 30 first.
     */
    public final void render(Graphics g) {
        g.setFont(font);
        switch (state) {
            case -2:
                // The image shows for 30 frames (timer 30 down to 1), the switch happens at 0, and
                // the later negative values keep it from happening again.
                if (splashTimer > 0) {
                    g.setColor(-1);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    final ImageCache img = ImageCache.get(basePath() + "/playerx");
                    img.draw(g, centerX - img.width / 2, centerY - img.height / 2);
                } else if (splashTimer == 0) {
                    changeState(0);
                }
                splashTimer--;
                break;
            case 0: {
                // 93 bands of screenHeight/93 + 1 pixels. Red drops by one every 6 bands, counting
                // band 0, while green and blue drop by one per band, so band 92 is (238, 153, 13).
                int bandHeight = screenHeight / 93 + 1;
                int band = bandHeight > 0 ? bandHeight : 1;
                int color = 0;
                for (int i = 0; i < 93; ++i) {
                    if (i % 6 == 0) {
                        ++color;
                    }
                    g.setColor(254 - color, 245 - i, 105 - i);
                    g.fillRect(0, i * band, screenWidth, band);
                }
                drawBitmapText(g, texts[43], centerX, centerY, false, 1);
                if (Main.systemFontOnly) {
                    g.drawString(texts[44], 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    drawBitmapText(g, texts[44], 1, screenHeight - fontSprite.height - 1, false, 4);
                }
                if (Main.systemFontOnly) {
                    g.drawString(texts[45], screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                } else {
                    drawBitmapText(g, texts[45], screenWidth - 1, screenHeight - fontSprite.height - 1, false, 8);
                }
                // introTimer stays negative until select sets it to 40. The mascot then animates,
                // and at 20 the fade to the splash begins, 20 frames after the press.
                introTimer--;
                if (introTimer > 0) {
                    mascot.nextFrame();
                }
                if (introTimer == 20) {
                    setPendingState(1);
                }
                mascot.setPosition(centerX - mascot.width / 2, centerY - mascot.height - 5);
                mascot.paint(g);
                break;
            }
            case 1:
                if (splashImage != null) {
                    splashImage.draw(g, 0, 0);
                }
                // The prompt is visible 2 of every 4 frames.
                if (frameCounter % 4L >= 2L) {
                    drawBitmapText(g, texts[81], screenWidth - 3, screenHeight - fontSprite.height - 3, false, 8);
                }
                break;
            case 2:
                drawLevelMap(g);
                break;
            case 3:
                drawGame(g);
                if (showingMessage) {
                    drawBottomBar(g);
                }
                if (showingPause) {
                    // Pause box sized to the menu's line total times the font height, with a
                    // 104-pixel rounded frame around a 100-pixel list.
                    int boxHeight = pauseMenu.lineTotal * font.getHeight();
                    g.setColor(255, 204, 0);
                    g.fillRoundRect(centerX - 50 - 2, 8, 104, boxHeight + 4, 7, 7);
                    g.setColor(251, 27, 0);
                    g.drawRoundRect(centerX - 50 - 2, 8, 104, boxHeight + 4, 7, 7);
                    g.drawRoundRect(centerX - 50 - 2 - 1, 7, 106, boxHeight + 4 + 2, 8, 8);
                    pauseMenu.paint(g, centerX - 50, 10, 100, 1);
                }
                break;
            case 4: {
                if (splashImage != null && nextState == 1) {
                    splashImage.draw(g, 0, 0);
                } else if (menuCharacter != null) {
                    menuCharacter.setPosition(centerX - menuCharacter.width / 2, centerY - menuCharacter.height / 2);
                    menuCharacter.nextFrame();
                    menuCharacter.paint(g);
                }
                String text = texts[67] + ".";
                // Up to three extra dots: with frameCounter 5 the angle is 150, so one dot; at 13
                // it is 390 and then 30, so none.
                int angle = (int) frameCounter % 360 * 30;
                if (angle > 360) {
                    angle %= 360;
                }
                for (int j = 0; j < angle / 90; ++j) {
                    text += ".";
                }
                g.setColor(-1);
                g.drawString(text, 5, screenHeight - 13, Graphics.BOTTOM | Graphics.LEFT);
                g.drawRect(5, screenHeight - 10, screenWidth - 10, 5);
                g.setColor(-16776961);
                // A full bar at loadProgress 24 is screenWidth - 11 pixels wide.
                g.fillRect(6, screenHeight - 10 + 1, (screenWidth - 10 - 1) * loadProgress / 24, 4);
                break;
            }
            default:
                break;
        }
        // Runs while a transition may be active; step 32, left after the frame that triggers the
        // change, is excluded until finishTransition resets it.
        if (transitionStep < transitionSteps + 2) {
            drawTransition(g);
        }
        if (transitionStep == transitionSteps) {
            changeState(pendingState);
        }
    }

    /**
     * Menu animation tick, called from update in state 2. It moves the cloud, spins the sun, bobs
     * the arrows, advances the plank swing and the panel slide, and updates the scroll arrows for
     * the text panel.
     */
    private void updateAnimations() {
        cloud.move(-1, 0);
        // A cloud that has left the screen on the left comes back at the right edge at a random
        // height above the desert strip.
        if (cloud.x + cloud.width < 0) {
            cloud.setPosition(screenWidth, randomInt(screenHeight - desertTile.height - cloud.height - 5));
        }
        // Alternating the sun between no transform and a 90-degree turn every frame makes it
        // appear to spin.
        if (frameCounter % 2L == 0L) {
            sun.setTransform(Sprite.TRANS_NONE);
        } else {
            sun.setTransform(Sprite.TRANS_ROT90);
        }
        if (bobOffset == 5) {
            bobDirection = -1;
        } else if (bobOffset == 0) {
            bobDirection = 1;
        }
        bobOffset += bobDirection;
        // At the top of the swing the selection steps by selectedStep and wraps at both ends of
        // the item list, then the counter falls back to 0.
        if (cursorPhase == 5) {
            cursorDirection = -1;
            selectedIndex += selectedStep;
            if (selectedIndex >= menuItems.length) {
                selectedIndex = 0;
            }
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
        }
        cursorPhase += cursorDirection;
        if (cursorPhase == 0) {
            cursorDirection = 0;
        }
        // The slide stops when the offset reaches -13 (panel open) or 0 (closed).
        scrollOffset += scrollSpeed;
        if (scrollOffset == -13 || scrollOffset == 0) {
            scrollSpeed = 0;
        }
        if (menuMode == 1) {
            if (scrollIndex == 0) {
                canScrollUp = false;
            } else {
                canScrollUp = true;
            }
            // The down arrow shows only when more lines follow and the text is longer than the
            // panel.
            if (scrollIndex + visibleCount == lines.length) {
                canScrollDown = false;
            } else if (lines.length > visibleCount) {
                canScrollDown = true;
            } else {
                canScrollDown = false;
            }
        }
        if (hintTimer > 0) {
            --hintTimer;
        }
    }

    /**
     * Draws the menu scene: sky, desert, soft-key planks, the figure holding the item plank, the
     * scroll arrows, the sliding bubble with the panel for menuMode, and the blinking hint box.
     */
    private void drawLevelMap(Graphics g) {
        // Loads the menu images when desertTile is null.
        if (desertTile == null) {
            loadLevelResources();
        }
        int skyHeight = screenHeight - desertTile.height;
        int bandHeight = skyHeight / 66;
        int band = bandHeight > 0 ? bandHeight : 1;
        // 66 bands, each channel one step brighter per band. The rest of the screen is filled with
        // the last band's color, (43+65, 134+65, 185+65) = (108, 199, 250).
        for (int i = 0; i < 66; ++i) {
            g.setColor(43 + i, 134 + i, 185 + i);
            g.fillRect(0, i * band, screenWidth, band);
        }
        g.setColor(108, 199, 250);
        g.fillRect(0, 66 * band, screenWidth, screenHeight);
        // Rounds up to cover the width: a 128-pixel screen with 48-pixel tiles needs 3 tiles.
        int tileCount = screenWidth % desertTile.width == 0 ? screenWidth / desertTile.width : screenWidth / desertTile.width + 1;
        for (int j = 0; j < tileCount; ++j) {
            desertTile.draw(g, j * desertTile.width, screenHeight - desertTile.height);
        }
        plankImage.draw(g, 52 - plankImage.width, screenHeight - 15);
        g.setColor(-16777216);
        // The left soft key label is texts[44] in the confirmation panel and texts[10] otherwise;
        // the right one is texts[11] in the picker, texts[45] in confirmation and texts[12]
        // elsewhere.
        String text = menuMode == 5 ? texts[44] : texts[10];
        if (Main.systemFontOnly) {
            g.drawString(text, 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawBitmapText(g, text, 20, screenHeight - 15 + 5, false, 1);
        }
        plankImage.draw(g, screenWidth - 52, screenHeight - 15);
        if (menuMode == 0) {
            if (Main.systemFontOnly) {
                g.drawString(texts[11], screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                drawBitmapText(g, texts[11], screenWidth - 26, screenHeight - 15 + 5, false, 1);
            }
        } else {
            String text2 = menuMode == 5 ? texts[45] : texts[12];
            if (Main.systemFontOnly) {
                g.drawString(text2, screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                drawBitmapText(g, text2, screenWidth - 26, screenHeight - 15 + 5, false, 1);
            }
        }
        sun.setPosition(97, 5);
        sun.paint(g);
        cloud.paint(g);
        rockTileA.draw(g, 0, screenHeight - desertTile.height - rockTileA.height + 2);
        rockTileB.draw(g, 37, screenHeight - desertTile.height - rockTileA.height - rockTileB.height + 2);
        cactus.draw(g, 75, screenHeight - 15 - 67);
        // The figure's parts are placed from the body and shifted by scrollOffset as a panel
        // opens. The plank moves 20 pixels left per cursorPhase step, 100 pixels at phase 5, where
        // the item changes.
        body.setPosition(1 + scrollOffset, screenHeight - 15 - 44);
        head.setPosition(15 + scrollOffset, body.y - 26);
        wing.setPosition(25 + scrollOffset, body.y);
        plank.setPosition(wing.x + 17 - cursorPhase * 20, wing.y + 4);
        plank.paint(g);
        if (Main.systemFontOnly) {
            g.drawString(menuItems[selectedIndex], plank.x + 13, plank.y + 3, Graphics.TOP | Graphics.LEFT);
        } else {
            drawBitmapText(g, menuItems[selectedIndex], plank.x + 13, plank.y + (plank.height >> 1) - (fontSprite.height >> 1) - 2, false, 4);
        }
        // The wing sprite is drawn in the first half of the swing (phase 0 to 2).
        if (cursorPhase <= 2) {
            wing.paint(g);
        } else {
            // wing drawn as motion arcs while the plank swings
            g.setColor(-4144960);
            int r1 = wing.width / 3;
            int r2 = r1 * 2;
            int r3 = r1 * 3;
            g.drawArc(wing.x + 4 - r1, wing.y + 4 - r1, r1 * 2, r1 * 2, 270, 120);
            g.drawArc(wing.x + 4 - r2, wing.y + 4 - r2, r2 * 2, r2 * 2, 280, 110);
            g.drawArc(wing.x + 4 - r3, wing.y + 4 - r3, r3 * 2, r3 * 2, 300, 85);
        }
        body.paint(g);
        head.paint(g);
        // In the picker the arrows bob above and below the plank. Adding cursorPhase*20 cancels
        // the plank's swing offset, so they stay in place; in other panels they sit at the left
        // edge and show only when scrolling that way is possible.
        if (menuMode == 0) {
            upArrow.setPosition(plank.x + (plank.width >> 1) - (upArrow.width >> 1) + cursorPhase * 20, plank.y - upArrow.height - 5 + bobOffset);
            downArrow.setPosition(plank.x + (plank.width >> 1) - (upArrow.width >> 1) + cursorPhase * 20, plank.y + plank.height + 5 - bobOffset);
            upArrow.paint(g);
            downArrow.paint(g);
        } else {
            upArrow.setPosition(1, menuY + bobOffset);
            downArrow.setPosition(1, menuY + downArrow.height + 10 - bobOffset);
            if (canScrollUp) {
                upArrow.paint(g);
            }
            if (canScrollDown) {
                downArrow.paint(g);
            }
        }
        // While sliding, menuX moves by twice the current offset: opening with speed -1 moves it
        // left 2, 4, ... 26 pixels, 182 in all over 13 frames, stopping at the figure's edge.
        // Closing moves it right the same way, up to screenWidth.
        if (scrollSpeed != 0) {
            menuX += -scrollOffset * 2 * scrollSpeed;
            if (menuX < body.x + body.width - 17) {
                menuX = body.x + body.width - 17;
            }
        }
        if (menuX > screenWidth) {
            menuX = screenWidth;
        }
        drawBubble(g);
        int leftX = menuX;
        int topY = menuY;
        switch (menuMode) {
            case 1:
                g.setColor(-16777216);
                // visibleCount feeds the scroll checks in updateAnimations and keyPressed.
                visibleCount = 87 / font.getHeight();
                drawTextBox(g, leftX + 13, topY + 11, scrollIndex, 87, 0, 0, 4);
                break;
            case 2:
                mainMenu.paint(g, leftX + 13, topY + 11, 87, 4);
                break;
            case 3:
                menuList.paint(g, leftX + 13, topY + 11, 87, 4);
                break;
            case 4:
                playersMenu.paint(g, leftX + 13, topY + 11, 87, 4);
                break;
            case 5:
                g.setColor(-16777216);
                drawCenteredText(g, leftX + 13, topY + 11, 87);
                break;
            default:
                break;
        }
        // The hint box blinks, visible 3 of every 6 frames while hintTimer runs.
        if (hintTimer > 0 && frameCounter % 6L >= 3L) {
            int width = font.stringWidth(hintText);
            g.setColor(255, 204, 0);
            g.fillRect(centerX - width / 2 - 2, centerY - 2, width + 4, font.getHeight() + 4);
            g.setColor(251, 27, 0);
            g.drawRect(centerX - width / 2 - 2, centerY - 2, width + 4, font.getHeight() + 4);
            g.setColor(-16777216);
            g.drawString(hintText, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Background for the menu panels: a yellow rounded box with a red outline at menuX + 7, menuY
     * + 1, sized by menuWidth and menuHeight.
     */
    public final void drawBubble(final Graphics graphics) {
        graphics.setColor(255, 204, 0);
        graphics.fillRoundRect(menuX + 7, menuY + 1, menuWidth - 7, menuHeight - 1, 10, 10);
        graphics.setColor(251, 27, 0);
        graphics.drawRoundRect(menuX + 7, menuY + 1, menuWidth - 7, menuHeight - 1, 10, 10);
    }

    /**
     * Message bar along the bottom: the head sprite at the left, the text box beside it starting
     * at line menuCursor, and the page arrows at the right. The box height sets visibleLines
     * through drawTextBox, and keyPressed and update use it to tell whether more lines follow.
     */
    public final void drawBottomBar(final Graphics graphics) {
        head.setPosition(0, screenHeight - head.height);
        graphics.setColor(255, 204, 0);
        graphics.fillRoundRect(0, head.y - 5, screenWidth - 1, head.height + 5, 10, 10);
        graphics.setColor(251, 27, 0);
        graphics.drawRoundRect(0, head.y - 5, screenWidth - 1, head.height + 5, 10, 10);
        leftArrow.setPosition(screenWidth - leftArrow.width - 2, head.y - 5);
        rightArrow.setPosition(screenWidth - rightArrow.width - 2, screenHeight - rightArrow.height);
        // After a page change each arrow blinks on even frames for 11 frames (counter 10 down to
        // 0), then stays lit.
        if (cursorFlashLeft >= 0) {
            if (frameCounter % 2L == 0L) {
                leftArrow.paint(graphics);
            }
            --cursorFlashLeft;
        } else {
            leftArrow.paint(graphics);
        }
        if (cursorFlashRight >= 0) {
            if (frameCounter % 2L == 0L) {
                rightArrow.paint(graphics);
            }
            --cursorFlashRight;
        } else {
            rightArrow.paint(graphics);
        }
        head.paint(graphics);
        graphics.setColor(-16777216);
        drawTextBox(graphics, head.width + 2, head.y - 5 + 2, menuCursor, head.height + 5 - 2, 0, 0, 4);
    }

    /**
     * Needs head and leftArrow, which loadState builds only for play. Wraps the text to the bar
     * width left of the arrows, starts at the first line, blinks the right arrow, and turns
     * controls off, which halts the play block in update until the message is dismissed.
     */
    public final void showMessage(final String s) {
        cursorFlashRight = 10;
        setWrappedText(s, screenWidth - head.width - leftArrow.width - 2);
        menuCursor = 0;
        showingMessage = true;
        controlsEnabled = false;
    }

    /**
     * Boolean concatenation gives text such as "true|false|", one entry per level, stored in
     * record 2.
     */
    public static final void saveUnlocks() {
        String s = "";
        for (int i = 0; i < unlockedLevels.length; ++i) {
            s = s + unlockedLevels[i] + "|";
        }
        writeRecord(s, 2);
    }

    /**
     * Adds n to the running total in record 4, then offers the new total, not n, to the high-score
     * list.
     */
    public static final void addScore(int n) {
        totalScore += n;
        writeRecord("" + totalScore, 4);
        saveScore(totalScore);
    }

    /**
     * Replaces only the first match and returns the text unchanged when it is absent:
     * replaceFirst("Level 1234", "1234", "5") gives "Level 5".
     */
    public static final String replaceFirst(final String str, final String s, final String s2) {
        final int index = str.indexOf(s);
        final StringBuffer sb = new StringBuffer(str);
        if (index != -1) {
            sb.delete(index, index + s.length());
            sb.insert(index, s2);
        }
        return sb.toString();
    }

    /**
     * Inserts a total into the stored high-score list and keeps as many entries as were stored.
     * With "900|500|300|0|0|" and 400, the sort gives 900, 500, 400, 300, 0, 0, and the last is
     * dropped: "900|500|400|300|0|".
     */
    public static final void saveScore(final int currentScore) {
        if (scores == null) {
            scores = "0|0|0|0|0|";
        }
        final Vector parts = splitString(scores, "|");
        // The extra slot at the end holds the new score; an entry that fails to parse stays 0.
        final int[] array = new int[parts.size() + 1];
        array[parts.size()] = currentScore;
        for (int i = 0; i < parts.size(); ++i) {
            try {
                array[i] = Integer.parseInt((String) parts.elementAt(i));
            } catch (Exception ex) {}
        }
        // Bubble sort, largest first; array.length passes are more than enough for a list this
        // short.
        for (int j = 0; j < array.length; ++j) {
            for (int k = 0; k < array.length - 1; ++k) {
                if (array[k] < array[k + 1]) {
                    final int n = array[k];
                    array[k] = array[k + 1];
                    array[k + 1] = n;
                }
            }
        }
        scores = "";
        for (int l = 0; l < array.length - 1; ++l) {
            scores = scores + array[l] + "|";
        }
        writeRecord(scores, 3);
    }

    /**
     * Keys come in pairs handled alike: 15/50 up, 17/56 down, 16/54 right and 18/52 left in play,
     * 21/53 select, 19 select in the menu and pause in play, and 20 back or pause. Any exception
     * is swallowed, leaving the press without further effect.
     */
    public final synchronized void keyPressed(final int key) {
        try {
            if (state == 2) {
                // Every key press in the menu moves to the next sky-mode row, wrapping after the
                // 16 rows.
                loadSkyModes((keyIndex++ + 1) % skyModes.length);
                switch (key) {
                    case 15:
                    case 50:
                        if (menuMode == 0) {
                            cursorDirection = 1;
                            selectedStep = -1;
                            return;
                        }
                        switch (menuMode) {
                            case 1:
                                if (scrollIndex > 0) {
                                    --scrollIndex;
                                }
                                return;
                            case 2:
                                mainMenu.moveUp();
                                return;
                            case 3:
                                menuList.moveUp();
                                return;
                            case 4:
                                playersMenu.moveUp();
                                return;
                            default:
                                return;
                        }
                    case 17:
                    case 56:
                        if (menuMode == 0) {
                            cursorDirection = 1;
                            selectedStep = 1;
                            return;
                        }
                        switch (menuMode) {
                            case 1:
                                if (scrollIndex + visibleCount < lines.length) {
                                    ++scrollIndex;
                                }
                                return;
                            case 2:
                                mainMenu.moveDown();
                                return;
                            case 3:
                                menuList.moveDown();
                                return;
                            case 4:
                                playersMenu.moveDown();
                                return;
                            default:
                                return;
                        }
                    case 19:
                    case 21:
                    case 53:
                        // Acts only in the picker once the slide has stopped. Items are matched by
                        // their leading text, because the sound and vibration items carry an on or
                        // off suffix.
                        if (menuMode == 0 && scrollSpeed == 0) {
                            if (menuItems[selectedIndex].startsWith(texts[0])) {
                                scrollSpeed = -1;
                                menuMode = 2;
                                return;
                            }
                            if (menuItems[selectedIndex].startsWith(texts[1])) {
                                scrollSpeed = -1;
                                scrollIndex = 0;
                                menuMode = 1;
                                // Builds numbered lines, e.g. "1: 900", from the stored list and
                                // wraps them for the text panel.
                                Vector parts = splitString(scores, "|");
                                String text = "";
                                for (int i = 0; i < parts.size(); ++i) {
                                    text = text + (i + 1) + ": " + parts.elementAt(i) + "\n";
                                }
                                setWrappedText(text, 100);
                                return;
                            }
                            if (menuItems[selectedIndex].startsWith(texts[2])) {
                                scrollIndex = 0;
                                setWrappedText(texts[13], 100);
                                scrollSpeed = -1;
                                menuMode = 1;
                                return;
                            }
                            if (menuItems[selectedIndex].startsWith(texts[3])) {
                                scrollIndex = 0;
                                setWrappedText(texts[14], 100);
                                scrollSpeed = -1;
                                menuMode = 1;
                                return;
                            }
                            // Toggles persist at once: sound in record 0 and vibration in record
                            // 1, and the item text is rebuilt with texts[8] or texts[9].
                            if (menuItems[selectedIndex].startsWith(texts[4])) {
                                soundEnabled = !soundEnabled;
                                if (soundEnabled) {
                                    playSound(0);
                                } else {
                                    playCueSound(true);
                                }
                                writeRecord(String.valueOf(soundEnabled), 0);
                                menuItems[selectedIndex] = texts[4] + " " + (soundEnabled ? texts[8] : texts[9]);
                                return;
                            }
                            if (menuItems[selectedIndex].startsWith(texts[5])) {
                                vibrationEnabled = !vibrationEnabled;
                                writeRecord(String.valueOf(vibrationEnabled), 1);
                                menuItems[selectedIndex] = texts[5] + " " + (vibrationEnabled ? texts[8] : texts[9]);
                                if (vibrationEnabled) {
                                    vibrate(500);
                                    return;
                                }
                            }
                            return;
                        }
                        switch (menuMode) {
                            case 1:
                                if (scrollSpeed == 0) {
                                    scrollSpeed = 1;
                                    menuMode = 0;
                                }
                                return;
                            case 2:
                                // Main menu entries: 0 opens the level list, 1 the reset
                                // confirmation (arrows hidden), 2 the player count.
                                if (mainMenu.selected == 0) {
                                    menuMode = 3;
                                }
                                if (mainMenu.selected == 1) {
                                    upArrow.enabled = false;
                                    downArrow.enabled = false;
                                    setWrappedText(texts[66], 100);
                                    menuMode = 5;
                                }
                                if (mainMenu.selected == 2) {
                                    menuMode = 4;
                                }
                                return;
                            case 3:
                                // A locked level shows texts[7] for 20 frames, with "1234"
                                // replaced by the level number counted from 1.
                                if (unlockedLevels[menuList.selected]) {
                                    levelIndex = menuList.selected;
                                    changeState(3);
                                    maxAttempts = 1;
                                    return;
                                }
                                hintText = replaceFirst(texts[7], "1234", String.valueOf(menuList.selected + 1));
                                hintTimer = 20;
                                return;
                            case 4:
                                // Index 0 to 2 gives 2 to 4 attempts. randomInt(10) gives 0 to 10;
                                // levels 2, 7 and 10 are drawn again and 0 becomes 1, so play uses
                                // one of 1, 3, 4, 5, 6, 8 or 9, with 1 twice as likely as each of
                                // the others.
                                maxAttempts = playersMenu.selected + 2;
                                attemptScores = new int[maxAttempts];
                                attemptCount = 0;
                                bestScore = 0;
                                levelIndex = randomInt(10);
                                while (levelIndex == 2 || levelIndex == 10 || levelIndex == 7) {
                                    levelIndex = randomInt(10);
                                }
                                levelIndex = levelIndex == 0 ? 1 : levelIndex;
                                changeState(3);
                                return;
                            case 5:
                                upArrow.enabled = true;
                                downArrow.enabled = true;
                                // Confirming the reset relocks every level from 2 up, keeping 0
                                // and 1, writes "false" to record 5 and zeroes the total in record
                                // 4.
                                for (int j = 2; j < unlockedLevels.length; ++j) {
                                    unlockedLevels[j] = false;
                                }
                                saveUnlocks();
                                writeRecord("false", 5);
                                totalScore = 0;
                                writeRecord("" + totalScore, 4);
                                menuMode = 3;
                                return;
                            default:
                                return;
                        }
                    // Back in the picker sets MainCanvas.quit. From the level list, player count
                    // or confirmation it returns to the main menu. From the main menu or text
                    // panel it slides back to the picker, but only when no slide is running.
                    case 20:
                        if (menuMode == 0) {
                            MainCanvas.quit = true;
                            return;
                        }
                        if (menuMode != 2 && menuMode != 1 && menuMode != 6 || scrollSpeed != 0) {
                            switch (menuMode) {
                                case 3:
                                    menuMode = 2;
                                    return;
                                case 4:
                                    menuMode = 2;
                                    return;
                                case 5:
                                    upArrow.enabled = true;
                                    downArrow.enabled = true;
                                    menuMode = 2;
                                    return;
                                default:
                                    return;
                            }
                        }
                        scrollSpeed = 1;
                        menuMode = 0;
                        return;
                    default:
                        return;
                }
            }
            if (state == 0) {
                switch (key) {
                    case 19:
                    case 21:
                    case 53:
                        // The first select starts the menu track, turns sound on, plays the
                        // mascot's two-frame sequence, and lets render begin the fade 20 frames
                        // later.
                        if (!soundStarted) {
                            playSound(0);
                            soundStarted = true;
                            soundEnabled = true;
                            introTimer = 40;
                            int[] sequence = {0, 1};
                            mascot.setFrameSequence(sequence);
                        }
                        return;
                    // Back mutes and fades to the splash at once.
                    case 20:
                        soundEnabled = false;
                        setPendingState(1);
                        return;
                    default:
                        return;
                }
            }
            // Any key on the splash fades to the menu.
            if (state == 1) {
                setPendingState(2);
                return;
            }
            if (state == 3) {
                if (showingPause) {
                    switch (key) {
                        case 15:
                        case 50:
                            pauseMenu.moveUp();
                            break;
                        case 17:
                        case 56:
                            pauseMenu.moveDown();
                            break;
                        case 19:
                        case 20:
                        case 21:
                        case 53: {
                            String item;
                            if ((item = pauseMenu.items[pauseMenu.selected]).startsWith(texts[68])) {
                                showingPause = false;
                                // a message left open still halts play until it is dismissed
                                controlsEnabled = !showingMessage;
                                return;
                            }
                            // Calls advanceLevel, which banks the score and returns to the menu
                            // when scoreReady is set, and otherwise restarts the level.
                            if (item.startsWith(texts[69])) {
                                advanceLevel();
                                showingPause = false;
                                controlsEnabled = true;
                                return;
                            }
                            if (item.startsWith(texts[4])) {
                                soundEnabled = !soundEnabled;
                                pauseMenu.items[pauseMenu.selected] = texts[4] + " " + (soundEnabled ? texts[8] : texts[9]);
                                pauseMenu.refresh();
                                if (soundEnabled) {
                                    playSound(-1);
                                } else {
                                    playCueSound(true);
                                }
                                writeRecord(String.valueOf(soundEnabled), 0);
                                return;
                            }
                            if (item.startsWith(texts[5])) {
                                vibrationEnabled = !vibrationEnabled;
                                pauseMenu.items[pauseMenu.selected] = texts[5] + " " + (vibrationEnabled ? texts[8] : texts[9]);
                                pauseMenu.refresh();
                                writeRecord(String.valueOf(vibrationEnabled), 1);
                                return;
                            }
                            // Leaving play for the menu; leaving level 11 this way still marks
                            // record 5 "true", as finishing it does.
                            if (item.startsWith(texts[70])) {
                                if (levelIndex == 11) {
                                    writeRecord("true", 5);
                                }
                                showingPause = false;
                                changeState(2);
                            }
                            return;
                        }
                        default:
                            break;
                    }
                } else if (showingMessage) {
                    switch (key) {
                        case 15:
                        case 50:
                            // Scrolling back a line blinks both arrows.
                            if (menuCursor > 0) {
                                --menuCursor;
                                cursorFlashLeft = 10;
                                cursorFlashRight = 10;
                            }
                            break;
                        case 17:
                        case 21:
                        case 53:
                        case 56:
                            // Down or select shows the next line. On the last page it closes the
                            // message and turns controls back on, and in attempt play a closed
                            // summary (attemptCount maxAttempts + 1) returns to the menu.
                            if (menuCursor + visibleLines < lines.length) {
                                ++menuCursor;
                                cursorFlashLeft = 10;
                                cursorFlashRight = 10;
                                break;
                            }
                            showingMessage = false;
                            controlsEnabled = true;
                            if (maxAttempts != 1 && attemptCount >= maxAttempts + 1) {
                                changeState(2);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (messageCooldown == 0) {
                    switch (key) {
                        case 16:
                        case 54:
                            player.setRightPressed(true);
                            break;
                        case 18:
                        case 52:
                            player.setLeftPressed(true);
                            break;
                        case 21:
                        case 53:
                            switch (Player.phase) {
                                case 0:
                                    // In phase 0, left of x 280, select starts phase 3 and anchors
                                    // the trail 10 pixels from the player.
                                    if (player.getX() < 280) {
                                        trail.unfreeze();
                                        player.setState(3);
                                        trail.show();
                                        trail.reset(player.getX() + 10, player.getY() + 10);
                                    }
                                    break;
                                case 1:
                                    // In the tutorial level, the phase 1 action is held back until
                                    // step 8; after a crash the same key moves on through
                                    // advanceLevel.
                                    if (levelIndex == 0 && levelStep < 8) {
                                        break;
                                    }
                                    if (player.crashed) {
                                        advanceLevel();
                                        break;
                                    }
                                    player.launch();
                                    break;
                                // Phase 4 resets the player with timer 100 and a target between
                                // the tunnel's bottom and 7 cells of the top map below it.
                                case 4:
                                    trail.hide();
                                    player.reset();
                                    player.timer = 100;
                                    player.setTarget(middleTileMap.height, middleTileMap.height + 7 * topTileMap.cellHeight);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Reached after any branch above that did not return, so keys 19 and 20 open the
                // pause menu during play and also while a message is open.
                switch (key) {
                    case 19:
                    case 20:
                        showingPause = true;
                        controlsEnabled = false;
                        return;
                    default:
                        return;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only the steer keys act on release; both cases have the same effect.
     */
    public final void keyReleased(final int key) {
        if (state == 3) {
            switch (key) {
                case 16:
                case 54:
                    player.setRightPressed(false);
                    break;
                case 18:
                case 52:
                    player.setLeftPressed(false);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Fills the image cache with the menu images, then builds the menu sprites from it. The bubble
     * starts at menuX = screenWidth, off the right edge, and slides in when a panel opens.
     */
    private void loadLevelResources() {
        ImageCache.get(resourcePath("skaly1"));
        ImageCache.get(resourcePath("skaly2"));
        ImageCache.get(resourcePath("sep_glowa"));
        ImageCache.get(resourcePath("kaktus"));
        ImageCache.get(resourcePath("font"));
        ImageCache.get(resourcePath("sep_glowa"));
        ImageCache.get(resourcePath("deska"));
        ImageCache.get(resourcePath("pustynia"));
        ImageCache.get(resourcePath("chmura"));
        ImageCache.get(resourcePath("slonce"));
        ImageCache.get(resourcePath("sep_skrzydlo"));
        ImageCache.get(resourcePath("strzalki"));
        menuCharacter = new AnimatedSprite(ImageCache.getImage(resourcePath("sepik")), 35, 28);
        final int[] sequence = {0, 1, 2, 1};
        menuCharacter.setFrameSequence(sequence);
        desertTile = ImageCache.get(resourcePath("pustynia"));
        rockTileA = ImageCache.get(resourcePath("skaly1"));
        rockTileB = ImageCache.get(resourcePath("skaly2"));
        plankImage = ImageCache.get(resourcePath("deska"));
        plank = new AnimatedSprite(ImageCache.getImage(resourcePath("deska")));
        body = new AnimatedSprite(ImageCache.getImage(resourcePath("sep_tulow")));
        head = new AnimatedSprite(ImageCache.getImage(resourcePath("sep_glowa")), 32, 38);
        menuX = screenWidth;
        menuY = screenHeight - 125;
        wing = new AnimatedSprite(ImageCache.getImage(resourcePath("sep_skrzydlo")));
        cactus = ImageCache.get(resourcePath("kaktus"));
        cloud = new AnimatedSprite(ImageCache.getImage(resourcePath("chmura")));
        cloud.setPosition(6, 4);
        sun = new AnimatedSprite(ImageCache.getImage(resourcePath("slonce")));
        sun.setReferencePoint(sun.width / 2, sun.height / 2);
        downArrow = new ToggleSprite(ImageCache.getImage(resourcePath("strzalki")), 16, 13);
        downArrow.setFrame(1);
        upArrow = new ToggleSprite(ImageCache.getImage(resourcePath("strzalki")), 16, 13);
        fontSprite = new AnimatedSprite(ImageCache.getImage(resourcePath("font")), 5, 7);
    }

    /**
     * Runs on the loader thread. It drops references held for previousState, empties or releases
     * cache entries, builds what nextState needs, fills the progress bar, starts the fade-in and
     * only then publishes the new state. Any exception is swallowed and leaves state at 4, the
     * loading screen.
     */
    private void loadState() {
        try {
            switch (previousState) {
                case -2:
                    ImageCache.release(basePath() + "/playerx");
                    break;
                case 2:
                    desertTile = null;
                    rockTileA = null;
                    rockTileB = null;
                    plankImage = null;
                    plank = null;
                    body = null;
                    head = null;
                    wing = null;
                    cloud = null;
                    sun = null;
                    cactus = null;
                    upArrow = null;
                    downArrow = null;
                    fontSprite = null;
                    extraSprite = null;
                    leftArrow = null;
                    rightArrow = null;
                    mainMenu = null;
                    menuList = null;
                    playersMenu = null;
                    playCueSound(true);
                    break;
                case 3:
                    fontSprite = null;
                    extraSprite = null;
                    desertTile = null;
                    rockTileA = null;
                    hero = null;
                    pointer = null;
                    indicator = null;
                    donkey = null;
                    dust = null;
                    lizard = null;
                    nest = null;
                    egg = null;
                    tequilaSprite = null;
                    skull = null;
                    cactusSprite = null;
                    ladder = null;
                    bandito = null;
                    body = null;
                    head = null;
                    leftArrow = null;
                    pauseMenu = null;
                    topData = null;
                    bottomData = null;
                    tunnelData = null;
                    goodiesData = null;
                    topTileMap = null;
                    middleTileMap = null;
                    bottomTileMap = null;
                    playCueSound(true);
                    break;
                default:
                    break;
            }
            // Together the two tests empty the cache whenever play is entered and whenever play is
            // left for the menu or another level. Moves into states 0, 1 and 2 from anywhere else
            // keep it.
            if (nextState != 0 && nextState != 1 && previousState != 3 && nextState != 2) {
                ImageCache.clear();
            }
            if (previousState == 3 && nextState == 2 || previousState == 3 && nextState == 3) {
                ImageCache.clear();
            }
            // Entering the splash releases the mascot image of state 0; entering the menu releases
            // the splash image.
            if (nextState == 1) {
                ImageCache.release(resourcePath("sounds"));
                mascot = null;
            }
            if (nextState == 2) {
                splashImage = null;
                ImageCache.release(resourcePath("splash"));
            }
            System.gc();
            switch (nextState) {
                case 0:
                    mascot = new AnimatedSprite(ImageCache.getImage(resourcePath("sounds")), 30, 33);
                    mascot.setFrame(2);
                    fontSprite = new AnimatedSprite(ImageCache.getImage(resourcePath("font")), 5, 7);
                    break;
                case 1:
                    loadLevelResources();
                    break;
                // Coming back from play, the menu opens already sliding toward the level list
                // (single play) or the main menu (attempt play). The menu sprites are rebuilt
                // because that path emptied the cache.
                case 2: {
                    loadSkyModes(2);
                    menuMode = 0;
                    scrollOffset = 0;
                    scrollSpeed = 0;
                    if (previousState == 3) {
                        if (maxAttempts == 1) {
                            scrollSpeed = -1;
                            menuMode = 3;
                        } else {
                            scrollSpeed = -1;
                            menuMode = 2;
                        }
                        loadLevelResources();
                    }
                    // Picker items are texts 0 to 5, or 0 to 4 without vibration, with the last
                    // one or two rebuilt to show the toggle state.
                    if (useExtendedMenu) {
                        menuItems = getTexts(0, 5);
                        menuItems[4] = texts[4] + " " + (soundEnabled ? texts[8] : texts[9]);
                        menuItems[5] = texts[5] + " " + (vibrationEnabled ? texts[8] : texts[9]);
                    } else {
                        menuItems = getTexts(0, 4);
                        menuItems[4] = texts[4] + " " + (soundEnabled ? texts[8] : texts[9]);
                    }
                    // Ranges are inclusive: the main menu has texts 36 to 38, and the level list
                    // has texts 16 to 26, eleven entries for levels 0 to 10.
                    mainMenu = new Menu(this, getTexts(36, 38), false, false);
                    menuList = new Menu(this, getTexts(16, 26), true, true);
                    String[] playerCounts = {"2 " + texts[15], "3 " + texts[15], "4 " + texts[15]};
                    playersMenu = new Menu(this, playerCounts, false, false);
                    playSound(0);
                    break;
                }
                case 3: {
                    // Shared top and bottom maps, plus the tunnel and goodies files chosen by
                    // levelTunnelGoodies, all from the secondary packed file.
                    topData = loadDataFile("top.dat");
                    bottomData = loadDataFile("bottom.dat");
                    tunnelData = loadDataFile("tunnel" + levelTunnelGoodies[levelIndex][0] + ".dat");
                    goodiesData = loadDataFile("goodies" + levelTunnelGoodies[levelIndex][1] + ".dat");
                    // Images are loaded into the cache first. The ladder and bandit exist only for
                    // level 2 and the pointer only for level 0, which is why the code that draws
                    // them checks those levels.
                    ImageCache.getImage(resourcePath("amigo"));
                    ImageCache.getImage(resourcePath("tiles"));
                    ImageCache.getImage(resourcePath("osiolek"));
                    ImageCache.getImage(resourcePath("sepik"));
                    ImageCache.getImage(resourcePath("kurz1"));
                    if (levelIndex == 2) {
                        ImageCache.getImage(resourcePath("laska"));
                    }
                    if (levelIndex == 0) {
                        ImageCache.getImage(resourcePath("strzalki_plansza"));
                    }
                    ImageCache.getImage(resourcePath("pustynia"));
                    ImageCache.getImage(resourcePath("sep_glowa"));
                    ImageCache.getImage(resourcePath("wskaznik"));
                    if (levelIndex == 2) {
                        ImageCache.getImage(resourcePath("bandito"));
                    }
                    ImageCache.getImage(resourcePath("kaktus_game"));
                    ImageCache.getImage(resourcePath("czaszka"));
                    ImageCache.getImage(resourcePath("arrows_tip"));
                    ImageCache.getImage(resourcePath("gniazdo"));
                    ImageCache.getImage(resourcePath("jajo"));
                    ImageCache.getImage(resourcePath("tequila"));
                    desertTile = ImageCache.get(resourcePath("pustynia"));
                    hero = new AnimatedSprite(ImageCache.getImage(resourcePath("amigo")), 30, 35);
                    hero.setReferencePoint(hero.width / 2, hero.height / 2);
                    hero.setCollisionBox(15, 15, 1, 1);
                    if (levelIndex == 0) {
                        pointer = new AnimatedSprite(ImageCache.getImage(resourcePath("strzalki_plansza")), 23, 21);
                    }
                    indicator = new AnimatedSprite(ImageCache.getImage(resourcePath("wskaznik")), 34, 34);
                    donkey = new AnimatedSprite(ImageCache.getImage(resourcePath("osiolek")), 43, 43);
                    dust = new AnimatedSprite(ImageCache.getImage(resourcePath("kurz1")), 30, 30);
                    lizard = new AnimatedSprite(ImageCache.getImage(resourcePath("sepik")), 35, 28);
                    nest = new AnimatedSprite(ImageCache.getImage(resourcePath("gniazdo")), 23, 9);
                    egg = new AnimatedSprite(ImageCache.getImage(resourcePath("jajo")), 9, 11);
                    tequilaSprite = new AnimatedSprite(ImageCache.getImage(resourcePath("tequila")), 7, 14);
                    skull = new AnimatedSprite(ImageCache.getImage(resourcePath("czaszka")), 25, 22);
                    cactusSprite = new AnimatedSprite(ImageCache.getImage(resourcePath("kaktus_game")), 26, 29);
                    if (levelIndex == 2) {
                        ladder = new AnimatedSprite(ImageCache.getImage(resourcePath("laska")), 23, 33);
                        bandito = new AnimatedSprite(ImageCache.getImage(resourcePath("bandito")), 30, 33);
                    }
                    lizard.setReferencePoint(lizard.width / 2, lizard.height / 2);
                    head = new AnimatedSprite(ImageCache.getImage(resourcePath("sep_glowa")), 32, 38);
                    leftArrow = new ToggleSprite(ImageCache.getImage(resourcePath("arrows_tip")), 11, 11);
                    rightArrow = new AnimatedSprite(ImageCache.getImage(resourcePath("arrows_tip")), 11, 11);
                    rightArrow.setFrame(1);
                    // The particle and popup arrays are still null here, so these calls create
                    // them; update and drawLevel index both without a null check. The 0-point
                    // popup takes no slot, and restartLevel clears the particle again.
                    spawnParticlesOnHero(0);
                    addPopupOnHero(0);
                    restartLevel();
                    loadSkyModes(new int[]{5, 11, 9, 6, 15, 0, 1, 13, 7, 8, 9, 11}[levelIndex]);
                    // The level track starts through the countdown in update.
                    musicDelay = 10;
                    // Pause items: resume, restart, sound toggle, optionally vibration, and quit,
                    // matched later by their leading texts 68, 69, 4, 5 and 70.
                    if (useExtendedMenu) {
                        String[] pauseItems = {texts[68], texts[69],
                                texts[4] + " " + (soundEnabled ? texts[8] : texts[9]),
                                texts[5] + " " + (vibrationEnabled ? texts[8] : texts[9]), texts[70]};
                        pauseMenu = new Menu(this, pauseItems, false, false);
                        break;
                    }
                    String[] pauseItems = {texts[68], texts[69],
                            texts[4] + " " + (soundEnabled ? texts[8] : texts[9]), texts[70]};
                    pauseMenu = new Menu(this, pauseItems, false, false);
                    break;
                }
                default:
                    break;
            }
            // The bar is full once building ends; for the splash state no fade-in is started here.
            loadProgress = 24;
            if (nextState != 1) {
                finishTransition();
            }
            // Set last, so update and render keep treating the game as loading until every object
            // for the new state exists.
            state = nextState;
        } catch (Exception ex) {
        }
    }

    /**
     * Starts the fade-out; render calls changeState with pendingState once the circles reach full
     * size. pendingState is always overwritten, even while a transition is already running.
     */
    public final void setPendingState(final int pendingState) {
        this.pendingState = pendingState;
        startTransition();
    }

    /**
     * Shows the loading screen and starts a loader thread for target. Calls come from update,
     * render and keyPressed.
     */
    public final void changeState(final int target) {
        loadProgress = 0;
        previousState = state;
        state = 4;
        nextState = target;
        new Thread(this).start();
    }

    public final void run() {
        // Runs on the thread started by changeState. An update or key press that called
        // changeState (through advanceLevel, say) still uses the old state, so it is freed only
        // once that call ends.
        synchronized (this) {
        }
        loadState();
    }

    // iris transition: a grid of growing or shrinking black circles
    private void drawTransition(final Graphics graphics) {
        graphics.setColor(-16777216);
        // Each call moves the diameter by 2: a fade-out grows it from 0 to 30, and a fade-in
        // shrinks it from 30 to -2.
        if (transitionStep >= 0 && transitionStep <= transitionSteps) {
            if (transitionFadeIn) {
                transitionStep -= 2;
            } else {
                transitionStep += 2;
            }
            // Circles sit on a 30-pixel grid centered at 15, 45, 75 and so on; a 128-pixel screen
            // needs 128/30 + 1 = 5 columns.
            int cols = screenWidth / transitionSteps + 1;
            int rows = screenHeight / transitionSteps + 1;
            for (int i = 0; i < cols; ++i) {
                for (int j = 0; j < rows; ++j) {
                    graphics.fillArc(transitionSteps / 2 + i * transitionSteps - transitionStep / 2, transitionSteps / 2 + j * transitionSteps - transitionStep / 2, transitionStep, transitionStep, 0, 360);
                }
            }
            return;
        }
        if (!transitionFadeIn) {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Starts the fade-in from full size unless a transition is mid-way; loadState calls it once
     * the new state is built.
     */
    private void finishTransition() {
        if (transitionStep < 0 || transitionStep > transitionSteps) {
            transitionStep = transitionSteps;
            transitionFadeIn = true;
        }
    }

    /**
     * Starts a fade-out from diameter 0 unless a transition is already running.
     */
    private void startTransition() {
        if (transitionStep < 0 || transitionStep > transitionSteps) {
            transitionStep = 0;
            transitionFadeIn = false;
        }
    }

    /**
     * Breaks text into lines narrower than lineWidth in the current font, breaking at spaces and
     * newlines and cutting by characters when a single word is too wide. "one two\nthree" with a
     * wide limit gives "one two" and "three"; empty text gives one empty line. The width is kept
     * for anchored drawing.
     */
    public final String[] wrapText(final String text, final int lineWidth) {
        this.lineWidth = lineWidth;
        int startIndex = 0;
        final Vector vector = new Vector();
        while (startIndex != -1) {
            // Leading spaces of each line are skipped.
            while (startIndex < text.length() && text.charAt(startIndex) == ' ') {
                startIndex++;
                if (startIndex >= text.length()) {
                    break;
                }
            }
            int nextStart = -1;
            String line = null;
            // extend the line word by word until it no longer fits or a newline is reached
            for (int pos = startIndex; pos >= startIndex; pos++) {
                // The nearer of the next newline and the next space ends the candidate; with
                // neither, the rest of the text is the candidate.
                int newline = text.indexOf(10, pos);
                int space = text.indexOf(32, pos);
                boolean isNewline;
                if (newline != -1 && (space == -1 || space != -1 && newline < space)) {
                    pos = newline;
                    isNewline = true;
                } else {
                    pos = space;
                    isNewline = false;
                }
                String candidate;
                if (pos == -1) {
                    candidate = text.substring(startIndex);
                } else {
                    candidate = text.substring(startIndex, pos);
                }
                // The first candidate that is too wide stops the search, leaving the last one that
                // fitted.
                if (font.stringWidth(candidate) >= lineWidth) {
                    break;
                }
                line = candidate;
                // After a space the next line starts at that space, which the skip above removes;
                // after a newline it starts past the newline; -1 ends the outer loop.
                nextStart = pos;
                if (isNewline) {
                    nextStart++;
                }
                if (pos == -1 || isNewline) {
                    break;
                }
            }
            if (line == null) {
                // a single word wider than the line: cut it by characters
                int width = 0;
                int end;
                // Adds characters while their total width stays under lineWidth, and the next line
                // starts at the first character that did not fit.
                for (end = startIndex; end < text.length(); end++) {
                    int charWidth = font.charWidth(text.charAt(end));
                    if (width + charWidth >= lineWidth) {
                        break;
                    }
                    width += charWidth;
                }
                vector.addElement(text.substring(startIndex, end));
                startIndex = end;
                continue;
            }
            vector.addElement(line);
            startIndex = nextStart;
        }
        final String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    private void setWrappedText(final String s, final int n) {
        lines = wrapText(s, n);
    }

    /**
     * Draws up to lineCount lines from the shared lines array, one font height apart, starting at
     * (x + offsetX, y + offsetY). anchor is a Graphics horizontal constant combined with TOP.
     */
    public final void drawWrappedText(final Graphics graphics, int x, int y, int firstLine, final int lineCount, final int offsetX, final int offsetY, final int anchor) {
        graphics.setFont(font);
        x += offsetX;
        y += offsetY;
        if (lines != null) {
            // RIGHT and HCENTER move x to the right edge or the middle of the wrap width.
            if (anchor == Graphics.RIGHT) {
                x += lineWidth;
            } else if (anchor == Graphics.HCENTER) {
                x += lineWidth / 2;
            }
            // The first line index is clamped into the text; up to lineCount lines are drawn from
            // it.
            if (firstLine > lines.length - 1) {
                firstLine = lines.length - 1;
            }
            if (firstLine < 0) {
                firstLine = 0;
            }
            for (int i = firstLine; i < Math.min(lines.length, firstLine + lineCount); ++i) {
                graphics.drawString(lines[i], x, y + (i - firstLine) * font.getHeight(), Graphics.TOP | anchor);
            }
        }
    }

    /**
     * Works out how many lines fit from the box height, e.g. 87 pixels with a 13-pixel font gives
     * 6, and stores it in visibleLines for the scroll and page-arrow checks.
     */
    public final void drawTextBox(final Graphics graphics, final int x, final int y, final int firstLine, final int height, final int offsetX, final int offsetY, final int anchor) {
        drawWrappedText(graphics, x, y, firstLine, visibleLines = height / font.getHeight(), offsetX, offsetY, anchor);
    }

    /**
     * Starts the block half its line count above the box's middle line: an 87-pixel box, 13-pixel
     * font and 2 lines give 87/13/2 - 1 = 2, so the text starts two lines down. Anchor 1 is
     * Graphics.HCENTER, and visibleLines receives this offset.
     */
    public final void drawCenteredText(final Graphics graphics, final int n, final int n2, final int n3) {
        if (lines != null) {
            final int height = font.getHeight();
            final int visibleLines = n3 / height / 2 - lines.length / 2;
            this.visibleLines = visibleLines;
            drawWrappedText(graphics, n, n2 + visibleLines * height, 0, lines.length, 0, 0, 1);
        }
    }

    /**
     * Draws text with the font sprite, one frame per character with a 1-pixel gap. In system-font
     * mode it draws black text in the device font instead, but only when the font sprite exists,
     * since that check comes first.
     */
    public final void drawBitmapText(final Graphics graphics, final String s, final int x, final int y, final boolean b, final int anchor) {
        if (this.fontSprite == null) {
            return;
        }
        if (Main.systemFontOnly) {
            graphics.setColor(-16777216);
            graphics.drawString(s, x, y, Graphics.TOP | anchor);
            return;
        }
        final AnimatedSprite fontSprite = this.fontSprite;
        // Width counts every character, e.g. three 5-pixel glyphs give 3*5 + 2 = 17 pixels.
        int textWidth = s.length() * fontSprite.width + s.length() - 1;
        int drawX = x;
        if (anchor == Graphics.RIGHT) {
            drawX -= textWidth;
        }
        if (anchor == Graphics.HCENTER) {
            drawX -= textWidth / 2;
        }
        for (int i = 0; i < s.length(); ++i) {
            int glyph;
            // Lower case maps to upper case, then 32 is subtracted, so space is frame 0, '0' frame
            // 16 and 'Z' frame 58. Any other character is skipped and takes no room.
            if ((glyph = s.charAt(i)) >= 97 && glyph <= 122) {
                glyph -= 32;
            }
            glyph -= 32;
            if (glyph >= 0 && glyph <= 58) {
                fontSprite.setPosition(drawX, y);
                fontSprite.setFrame(glyph);
                fontSprite.paint(graphics);
                drawX += fontSprite.width + 1;
            }
        }
    }

    /**
     * Inclusive range: getTexts(0, 5) returns six strings.
     */
    public static final String[] getTexts(final int n, final int n2) {
        final String[] array = new String[n2 - n + 1];
        for (int i = 0; i < array.length; ++i) {
            array[i] = texts[i + n];
        }
        return array;
    }

    /**
     * Splits on a one-character delimiter and drops an empty piece after a final delimiter: "a|b|"
     * gives "a" and "b", while "a|b" gives the same two. Text with no delimiter at all gives an
     * empty vector.
     */
    public static final Vector splitString(final String s, final String s2) {
        final Vector vector = new Vector();
        int beginIndex = 0;
        int index = s.indexOf(s2);
        while (index >= 0 && beginIndex < s.length()) {
            vector.addElement(s.substring(beginIndex, index));
            beginIndex = index + 1;
            if ((index = s.indexOf(s2, beginIndex)) == -1) {
                index = s.length();
            }
        }
        return vector;
    }

    /**
     * Stores a string at slot n, kept as record id n + 1 of the "data" store. A missing id is
     * added with addRecord, which takes the next free id, so slot n lines up with id n + 1 only
     * when the lower slots were written first. Record store errors are ignored.
     */
    public static final void writeRecord(final String s, final int n) {
        try {
            final RecordStore open;
            final int numRecords = (open = RecordStore.openRecordStore("data", true)).getNumRecords();
            final byte[] bytes = s.getBytes();
            if (n + 1 > numRecords) {
                open.addRecord(bytes, 0, bytes.length);
            } else {
                open.setRecord(n + 1, bytes, 0, bytes.length);
            }
            open.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
    }

    /**
     * Returns slot n as a string, or null when the record does not exist or the store fails.
     */
    public static final String readRecord(final int n) {
        String s = null;
        try {
            final RecordStore open = RecordStore.openRecordStore("data", true);
            final byte[] record;
            if (n + 1 <= open.getNumRecords() && (record = open.getRecord(n + 1)) != null) {
                s = new String(record);
            }
            open.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        return s;
    }

    /**
     * Slot 0 holds the sound setting, so it is absent until that setting is first written.
     */
    public static final boolean isFirstRun() {
        return readRecord(0) == null;
    }

    /**
     * Returns 0 to n inclusive: the remainder of a random int by n + 1 lies in -n..n, and its
     * absolute value in 0..n. randomInt(1) gives 0 or 1.
     */
    public static final int randomInt(final int n) {
        return Math.abs(random.nextInt() % (n + 1));
    }

    // reads a named entry from the packed resource file, starting at its known offset
    public static final byte[] loadResource(final String s) {
        // Finds the entry's byte offset in the table, skips there, and reads entries laid out as a
        // UTF name, a long length and that many bytes. A matching name fills an array of that
        // length; any other entry's bytes are skipped and the next header read.
        byte[] array;
        try {
            final Hashtable hashtable = new Hashtable();
            // Without a path set by loadResourceFrom, the default packed file under basePath is
            // read.
            if (resourceFile == null) {
                resourceFile = basePath() + "/nokia_7210.raw";
            }
            hashtable.put("arrows_tip_s40.png", new Integer(0));
            hashtable.put("bandito_s40.png", new Integer(280));
            hashtable.put("chmura_s40.png", new Integer(726));
            hashtable.put("czaszka_s40.png", new Integer(1131));
            hashtable.put("deska_s40.png", new Integer(1415));
            hashtable.put("font_s40.png", new Integer(1928));
            hashtable.put("gniazdo_s40.png", new Integer(2287));
            hashtable.put("jajo_s40.png", new Integer(2559));
            hashtable.put("kaktus_game_s40.png", new Integer(2760));
            hashtable.put("kurz1_s40.png", new Integer(3196));
            hashtable.put("laska_s40.png", new Integer(3725));
            hashtable.put("particles_s40.png", new Integer(4221));
            hashtable.put("sepik_s40.png", new Integer(4381));
            hashtable.put("sep_glowa_s40.png", new Integer(5058));
            hashtable.put("sep_skrzydlo_s40.png", new Integer(5647));
            hashtable.put("slonce_s40.png", new Integer(6055));
            hashtable.put("sounds_s40.png", new Integer(6523));
            hashtable.put("strzalki_plansza_s40.png", new Integer(7184));
            hashtable.put("strzalki_s40.png", new Integer(7589));
            hashtable.put("tequila_s40.png", new Integer(7846));
            hashtable.put("wskaznik_s40.png", new Integer(8066));
            hashtable.put("13.nokia", new Integer(0));
            hashtable.put("backlayer.dat", new Integer(38));
            hashtable.put("bg1.nokia", new Integer(505));
            hashtable.put("bg2.nokia", new Integer(1216));
            hashtable.put("bg3.nokia", new Integer(1935));
            hashtable.put("bottom.dat", new Integer(2670));
            hashtable.put("goodies.dat", new Integer(2798));
            hashtable.put("goodies0.dat", new Integer(3779));
            hashtable.put("goodies1.dat", new Integer(4761));
            hashtable.put("goodies10.dat", new Integer(5743));
            hashtable.put("goodies11.dat", new Integer(6726));
            hashtable.put("goodies2.dat", new Integer(7709));
            hashtable.put("goodies3.dat", new Integer(8691));
            hashtable.put("goodies4.dat", new Integer(9673));
            hashtable.put("goodies5.dat", new Integer(10655));
            hashtable.put("goodies6.dat", new Integer(11637));
            hashtable.put("goodies7.dat", new Integer(12619));
            hashtable.put("goodies8.dat", new Integer(13601));
            hashtable.put("goodies9.dat", new Integer(14583));
            hashtable.put("top.dat", new Integer(15565));
            hashtable.put("tunnel0.dat", new Integer(16502));
            hashtable.put("tunnel1.dat", new Integer(17483));
            hashtable.put("tunnel2.dat", new Integer(18464));
            hashtable.put("tunnel3.dat", new Integer(19445));
            hashtable.put("tunnel4.dat", new Integer(20426));
            hashtable.put("tunnel5.dat", new Integer(21407));
            hashtable.put("tunnel6.dat", new Integer(22388));
            // A name missing from the table makes get return null and the unboxing throw, which
            // the catch turns into a null result.
            final int offset = ((Integer) hashtable.get(s)).intValue();
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(resourceFile);
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            while (true) {
                if (offset != 0) {
                    dataInputStream.skip(offset);
                }
                final String name = dataInputStream.readUTF();
                final long length = dataInputStream.readLong();
                if (s.compareTo(name) == 0) {
                    array = new byte[(int) length];
                    int total = 0;
                    int read;
                    // Reads from the underlying stream until the array is full or the stream ends.
                    do {
                        read = resourceAsStream.read(array, total, array.length - total);
                        total += read;
                    } while (read != -1 && total < array.length);
                    dataInputStream.close();
                    break;
                }
                dataInputStream.skip((int) length);
            }
        } catch (Exception ex) {
            // Both exits reset resourceFile, so a path set by loadResourceFrom lasts for one call.
            System.gc();
            resourceFile = null;
            return null;
        }
        resourceFile = null;
        return array;
    }

    /**
     * Points the next loadResource call at str with ".raw" appended.
     */
    public static final byte[] loadResourceFrom(final String s, final String str) {
        resourceFile = str + ".raw";
        return loadResource(s);
    }

    /**
     * Reads a level data entry from the secondary packed file; any failure returns null.
     */
    public static final byte[] loadDataFile(final String s) {
        try {
            return loadResourceFrom(s, basePath() + "/nokia_7210_1");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Image entries carry an "_s40" suffix under basePath: resourcePath("font") gives basePath() +
     * "/font_s40".
     */
    public static final String resourcePath(final String name) {
        return basePath() + "/" + name + "_s40";
    }

    public static final String basePath() {
        return "/nokia_7210";
    }

    /**
     * Builds the sound list in order: the tunes named bg1 to bg3 at indices 0 to 2, and "13.nokia"
     * at index 3 for playCueSound. An exception ends the loop early and leaves a shorter list;
     * playSound and playCueSound catch the index errors that follow.
     */
    public static final void loadSounds() {
        sounds = new Vector();
        final String[] array = {"bg1.nokia", "bg2.nokia", "bg3.nokia", "13.nokia"};
        try {
            for (int i = 0; i < array.length; ++i) {
                final String str = new String(loadResourceFrom(array[i], basePath() + "/nokia_7210_1"));
                Sound sound;
                // tunes stored as hex text are converted to binary first
                if (str.toUpperCase().startsWith("024A")) {
                    sound = new Sound(hexToBytes(str), 1);
                } else {
                    sound = new Sound(str.getBytes(), 1);
                }
                // This gain is replaced by 150 when playSound starts a track.
                sound.setGain(200);
                sounds.addElement(sound);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each pair of hex digits becomes one byte, e.g. "0AFF" gives 10 and -1; an odd final digit is
     * ignored.
     */
    public static final byte[] hexToBytes(final String s) {
        final byte[] array = new byte[s.length() / 2];
        int n = 0;
        for (int i = 2; i <= s.length(); i += 2) {
            array[n] = (byte) Integer.parseInt(s.substring(i - 2, i), 16);
            ++n;
        }
        return array;
    }

    /**
     * Remembers n so that -1 replays it, as onResume and the pause toggle do. Index 3 maps to
     * track 2, so level tables that ask for 3 play the same tune as 2. The cue sound plays first,
     * and the track then plays with a loop argument of 20. Nothing plays while sound is off,
     * though n is still recorded.
     */
    public static final void playSound(int n) {
        if (n == -1) {
            n = lastSound;
        }
        lastSound = n;
        if (soundEnabled) {
            playCueSound(true);
            int index = n == 3 ? 2 : n;
            try {
                final Sound sound = (Sound) sounds.elementAt(index);
                sound.setGain(150);
                sound.play(20);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Plays the fourth loaded sound once. Callers run it before every track, when sound is
     * switched off, when the menu or play state is torn down, and on pause.
     */
    public static final void playCueSound(final boolean b) {
        try {
            ((Sound) sounds.elementAt(3)).play(1);
        } catch (Exception ex) {
        }
    }

    /**
     * n is the duration given to DeviceControl.startVibra; nothing happens with vibration off.
     */
    public static final void vibrate(final int n) {
        try {
            if (vibrationEnabled) {
                DeviceControl.startVibra(1, n);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the three tile maps from the level bytes: top 40x23, tunnel 12x80, bottom 12x9. The
     * tunnel hangs below the top map and the bottom map below the tunnel. It then turns the
     * goodies grid, 12 cells per row like the tunnel, into object rows, and marks the level
     * loaded.
     */
    private void buildLevel() {
        topTileMap = null;
        middleTileMap = null;
        bottomTileMap = null;
        topTileMap = new TileMap(40, 23, ImageCache.getImage(resourcePath("tiles")), tileWidth, tileHeight);
        fillTileMap(topTileMap, topData, 40, 23, 1000, 1000);
        middleTileMap = new TileMap(12, 80, ImageCache.getImage(resourcePath("tiles")), tileWidth, tileHeight);
        fillTileMap(middleTileMap, tunnelData, 12, 80, 1000, 1000);
        // The tunnel's left edge lines up with the top map, at x 64, and its top edge with the top
        // map's bottom.
        mapX = tunnelStartX;
        mapY = tunnelStartY + topTileMap.height;
        bottomX = mapX;
        bottomY = mapY + middleTileMap.height;
        bottomTileMap = new TileMap(12, 9, ImageCache.getImage(resourcePath("tiles")), tileWidth, tileHeight);
        fillTileMap(bottomTileMap, bottomData, 12, 9, 1000, 1000);
        // Rows needed: one per non-zero cell, another for each 32 cell (a nest plus its egg), one
        // more for level 7, two more for level 4, and the +1 below for the cactus every level
        // gets.
        int count = 0;
        for (int i = 0; i < goodiesData.length; ++i) {
            if (goodiesData[i] != 0) {
                ++count;
            }
            if (goodiesData[i] == 32) {
                ++count;
            }
        }
        if (levelIndex == 7 || levelIndex == 4) {
            ++count;
        }
        if (levelIndex == 4) {
            ++count;
        }
        objects = new int[count + 1][5];
        int index = 0;
        for (int n = 0; n < goodiesData.length; ++n) {
            if (goodiesData[n] != 0) {
                if (goodiesData[n] == 32) {
                    // a nest with an egg above it
                    objects[index][3] = 31;
                    // The egg sits 10 pixels right and 6 up from its cell, and the nest takes the
                    // next row at the cell position itself.
                    objects[index][0] = n % 12 * tileWidth + mapX + 10;
                    objects[index++][1] = n / 12 * tileHeight + mapY - 6;
                    objects[index][3] = 25;
                } else {
                    objects[index][3] = goodiesData[n];
                    // Ladders (33) and lizards of type 29 start in sub state 1, which
                    // updateObjects reads as ladder available and as walking.
                    if (goodiesData[n] == 33) {
                        objects[index][2] = 1;
                    }
                    if (goodiesData[n] == 29) {
                        objects[index][2] = 1;
                    }
                }
                // Cell n sits at column n % 12 and row n / 12: cell 25 is column 1, row 2, i.e. 16
                // + mapX, 32 + mapY.
                objects[index][0] = n % 12 * tileWidth + mapX;
                objects[index++][1] = n / 12 * tileHeight + mapY;
            }
        }
        // Every level gets a cactus at column 1, seven rows above the tunnel top.
        objects[index][3] = 27;
        objects[index][0] = 1 * tileWidth + mapX;
        objects[index++][1] = -7 * tileHeight + mapY;
        // Level 7's last row is an egg left at (0,0) with state 0; updateObjects skips it and
        // drawLevel draws it beside the hero.
        if (levelIndex == 7) {
            objects[index][3] = 31;
        }
        // Level 4 adds an egg with state -1, which the update logic drops once it becomes 0, and a
        // lizard as the last row, whose frame updateObjects animates.
        if (levelIndex == 4) {
            objects[index][3] = 31;
            objects[index][4] = -1;
            objects[index][0] = 5 * tileWidth + mapX + tileWidth / 2;
            objects[index++][1] = -8 * tileHeight + mapY;
            objects[index][3] = 29;
            objects[index][0] = 5 * tileWidth + mapX;
            objects[index][1] = -8 * tileHeight + mapY;
        }
        System.gc();
        levelLoaded = true;
    }

    /**
     * Ends an attempt. After a win (scoreReady) it banks player.score, unlocks the next level or
     * marks record 5 "true" after level 11, and returns to the menu sliding toward the level list.
     * Without a win it restarts the level.
     */
    private void advanceLevel() {
        if (scoreReady) {
            addScore(player.score);
            scoreReady = false;
            if (levelIndex != 11) {
                unlockedLevels[levelIndex + 1] = true;
                Game.saveUnlocks();
            } else {
                writeRecord("true", 5);
            }
            scrollSpeed = -1;
            menuMode = 3;
            // A total over 7000 while record 5 still reads "false" goes straight to level 11: 6900
            // plus a 200-point level gives 7100.
            if (totalScore > 7000 && readRecord(5).compareTo("false") == 0) {
                levelIndex = 11;
                changeState(3);
            } else {
                changeState(2);
            }
        } else {
            restartLevel();
        }
        donkey.setFrame(0);
    }

    /**
     * Puts the level back to its start: the level's sky row, cleared flags and script step,
     * rebuilt maps and objects, a reset player, hidden trail, empty pools and controls on.
     * Exceptions are swallowed.
     */
    private void restartLevel() {
        try {
            loadSkyModes(new int[]{5, 11, 9, 6, 15, 0, 1, 13, 7, 8, 9, 11}[levelIndex]);
            energyLeft = true;
            eggSaved = false;
            eggBroken = false;
            if (levelIndex == 0) {
                showPointer = false;
            }
            hero.setFrame(0);
            levelStep = 0;
            buildLevel();
            player.reset();
            trail.hide();
            clearPopups();
            clearParticles();
            scoreReady = false;
            highlightObjects = false;
            controlsEnabled = true;
        } catch (Exception ex) {
        }
    }

    /**
     * Scatters the dust within n/2 of the player: n 40 gives offsets from -20 to 20.
     */
    private void spawnRandomParticles(final int n, final int n2) {
        spawnParticle(player.getX() + randomInt(n) - n / 2, player.getY() + randomInt(n) - n / 2, n2);
    }

    private void spawnParticlesOnHero(final int n) {
        spawnParticle(player.getX(), player.getY(), n);
    }

    /**
     * Takes the first free pool slot with 6 frames of life; with all 10 in use the particle is
     * dropped. It vibrates except in phase 2 with negative velY.
     */
    private void spawnParticle(final int n, final int n2, final int n3) {
        if (Player.phase != 2 || Player.velY >= 0) {
            vibrate(100);
        }
        if (particles == null) {
            particles = new int[10][4];
        }
        for (int i = 0; i < 10; ++i) {
            if (particles[i][2] == 0) {
                particles[i][0] = n;
                particles[i][1] = n2;
                particles[i][2] = 6;
                particles[i][3] = 0;
                return;
            }
        }
    }

    private void clearParticles() {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < 10; ++i) {
            particles[i][2] = 0;
        }
    }

    /**
     * Counts each live particle down one frame; a slot at 0 is free again.
     */
    private void updateParticles() {
        for (int i = 0; i < 10; ++i) {
            if (particles[i][2] > 0) {
                --particles[i][2];
            }
        }
    }

    private void clearPopups() {
        if (scorePopups == null) {
            return;
        }
        for (int i = 0; i < 10; ++i) {
            scorePopups[i][2] = 0;
        }
    }

    private void addPopupOnHero(final int n) {
        addScorePopup(hero.x + randomInt(10) - 5, hero.y + randomInt(10) - 5, n);
    }

    /**
     * A 0-point popup is never stored, because 0 marks a free slot; a full pool drops the popup.
     */
    private void addScorePopup(final int n, final int n2, final int n3) {
        if (scorePopups == null) {
            scorePopups = new int[10][3];
        }
        for (int i = 0; i < 10; ++i) {
            if (scorePopups[i][2] == 0) {
                scorePopups[i][0] = n;
                scorePopups[i][1] = n2;
                scorePopups[i][2] = n3;
                return;
            }
        }
    }

    /**
     * Each popup rises 4 pixels per update until y is -10 or less, then frees its slot. The
     * coordinates are on screen, taken from the hero sprite, so popups do not follow the camera.
     */
    private void updatePopups() {
        for (int i = 0; i < 10; ++i) {
            if (scorePopups[i][2] != 0) {
                if (scorePopups[i][1] > -10) {
                    scorePopups[i][1] -= 4;
                } else {
                    scorePopups[i][2] = 0;
                }
            }
        }
    }

    // object row: [0] x, [1] y, [2] frame or sub state, [3] type, [4] state
    private void updateObjects() {
        // The last row is left out for levels 4 and 7: the lizard whose frame is set at the end,
        // and the egg handled through the nest.
        for (int i = 0; i < objects.length - (levelIndex != 7 && levelIndex != 4 ? 0 : 1); ++i) {
            // Hit test: the player's coordinates get the same 128 and 204 offsets drawLevel uses
            // for the hero, minus 25 and 24, and an object counts as touched within 19 pixels
            // across and 16 up or down.
            if (Math.abs(player.getX() - 25 - objects[i][0] + 64 + 64 + hero.width / 2) < 20
                    && Math.abs(player.getY() - 24 - objects[i][1] + 204) < 17) {
                switch (objects[i][3]) {
                    case 25:
                        if (levelIndex == 7) {
                            if (Player.phase == 1) {
                                objects[objects.length - 1][4] = -1000;
                                spawnParticlesOnHero(1);
                                eggBroken = true;
                            }
                            // A landing with the egg still carried (state 0) and velY under 80
                            // puts it in the nest at (+7, -7). A faster landing moves the nest off
                            // to x -1000 and breaks the egg.
                            if (Player.phase == 2 && objects[objects.length - 1][4] == 0 && !player.crashed) {
                                if (Player.velY < 80) {
                                    objects[objects.length - 1][4] = 1;
                                    addPopupOnHero(player.pointsFor(31));
                                    eggSaved = true;
                                    objects[objects.length - 1][0] = objects[i][0] + 7;
                                    objects[objects.length - 1][1] = objects[i][1] - 7;
                                    break;
                                }
                                objects[i][0] = -1000;
                                spawnParticlesOnHero(1);
                                eggBroken = true;
                            }
                        }
                        break;
                    case 27:
                        // States 0 and 1 can score. A touch sets 10, which counts down to 1 below,
                        // so the same cactus scores again only after nine more updates.
                        if (objects[i][4] < 2) {
                            addPopupOnHero(player.pointsFor(27));
                            player.collect(27);
                            spawnParticlesOnHero(1);
                            vibrate(100);
                            objects[i][4] = 10;
                            player.bounce();
                        }
                        break;
                    case 28:
                    case 29:
                        // Sub state 5 marks a knocked lizard; it scores once and then drifts 4
                        // pixels down-right per update.
                        if (objects[i][2] != 5) {
                            objects[i][2] = 5;
                            player.collect(28);
                            addPopupOnHero(player.pointsFor(28));
                            spawnParticlesOnHero(1);
                        }
                        break;
                    case 30:
                        // Moving the bottle to -1000 keeps it from being touched again; state 1 is
                        // what level 8 counts.
                        objects[i][0] = -1000;
                        objects[i][1] = -1000;
                        objects[i][4] = 1;
                        addPopupOnHero(player.pointsFor(30));
                        player.collect(30);
                        spawnParticlesOnHero(1);
                        break;
                    case 31:
                        // In level 4, touching the falling egg catches it (state 1) and it then
                        // rides with the player. In level 6, phase 1 breaks it, and a landing
                        // under velY 80 saves it.
                        if (levelIndex == 4) {
                            if (objects[i][4] == 0) {
                                objects[i][4] = 1;
                                addPopupOnHero(player.pointsFor(31));
                                eggSaved = true;
                            }
                            break;
                        }
                        if (levelIndex == 6) {
                            if (Player.phase == 1) {
                                objects[i][4] = -1000;
                                spawnParticlesOnHero(1);
                                eggBroken = true;
                                break;
                            }
                            if (Player.phase == 2 && objects[i][4] == 0 && !player.crashed) {
                                if (Player.velY < 80) {
                                    objects[i][4] = 1;
                                    addPopupOnHero(player.pointsFor(31));
                                    eggSaved = true;
                                    break;
                                }
                                objects[i][4] = -1000;
                                spawnParticlesOnHero(1);
                                eggBroken = true;
                            }
                        }
                        break;
                    case 33:
                        // A slow landing (velY under 34) on an available ladder scores and sets
                        // scoreReady; sub state 0 then makes the ladder follow the player.
                        if (Player.phase == 2 && objects[i][2] == 1 && Player.velY < 34 && !player.crashed) {
                            objects[i][2] = 0;
                            scoreReady = true;
                            addPopupOnHero(player.pointsFor(33));
                        }
                        break;
                    case 35:
                        // Level 10, step 1 only: a landing under Player.speedCap without a crash
                        // wins. Anything else turns the player's speed negative and fails.
                        if (levelIndex == 10 && objects[i][4] == 0 && levelStep == 1) {
                            if (Player.phase == 2 && Player.velY < Player.speedCap && !player.crashed) {
                                objects[i][4] = 1;
                                levelStep = 2;
                                scoreReady = true;
                                break;
                            }
                            Player.velY = -Math.abs(Player.velY);
                            spawnParticlesOnHero(0);
                            levelStep = 3;
                            messageCooldown = 50;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Movement for each object, whether or not it was touched this update.
            switch (objects[i][3]) {
                case 27:
                    if (objects[i][4] > 1) {
                        objects[i][4]--;
                    }
                    break;
                case 28:
                    if (objects[i][2] == 5) {
                        objects[i][0] += 4;
                        objects[i][1] += 4;
                    }
                    break;
                case 29:
                    if (objects[i][2] == 5) {
                        objects[i][0] += 4;
                        objects[i][1] += 4;
                        break;
                    }
                    // walking back and forth along the ledge
                    switch (objects[i][2]) {
                        // Walkers alternate sub states 1 and 2 moving left 2 pixels per update
                        // until x 64, switch to 4, then alternate 3 and 4 moving right until x
                        // 192, and switch back to 1.
                        case 1:
                            if (objects[i][0] > 64) {
                                objects[i][2]++;
                                objects[i][0] -= 2;
                                continue;
                            }
                            objects[i][2] = 4;
                            continue;
                        case 2:
                            objects[i][2] = 1;
                            objects[i][0] -= 2;
                            continue;
                        case 3:
                            objects[i][2]++;
                            objects[i][0] += 2;
                            continue;
                        case 4:
                            if (objects[i][0] < 192) {
                                objects[i][2] = 3;
                                objects[i][0] += 2;
                                continue;
                            }
                            objects[i][2] = 1;
                            continue;
                        default:
                            continue;
                    }
                // The level 4 egg falls 5 pixels per update and breaks once below bottomY; a
                // caught egg is held 8 pixels above the player's feet in this frame, or 4 in level
                // 6.
                case 31:
                    if (levelIndex == 4) {
                        if (objects[i][4] == 0) {
                            objects[i][1] += 5;
                            if (objects[i][1] > bottomY) {
                                spawnParticle(objects[i][0], objects[i][1], 2);
                                objects[i][4] = -1000;
                                eggBroken = true;
                            }
                            break;
                        }
                        if (objects[i][4] == 1) {
                            objects[i][0] = player.getX() + 64 + 64 - hero.width / 2 + 10;
                            objects[i][1] = player.getY() + 204 - 8;
                        }
                        break;
                    }
                    if (levelIndex == 6 && objects[i][4] == 1) {
                        objects[i][0] = player.getX() + 64 + 64 - hero.width / 2 + 10;
                        objects[i][1] = player.getY() + 204 - 4;
                    }
                    break;
                case 33:
                    if (objects[i][2] == 0) {
                        objects[i][0] = player.getX() + 64 + 64 - hero.width / 2;
                        objects[i][1] = player.getY() + 204 - 4;
                    }
                    break;
                case 35:
                    // After the win the object cycles frames 1 to 3 and walks left 2 pixels per
                    // update; passing mapX sets state 2 and moves the script from step 4 to 5.
                    if (objects[i][4] == 1) {
                        objects[i][2] = (int) (frameCounter % 3L) + 1;
                        objects[i][0] -= 2;
                        if (objects[i][0] < mapX) {
                            objects[i][4] = 2;
                            ++levelStep;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // The level 4 lizard alternates frames 1 and 2.
        if (levelIndex == 4) {
            objects[objects.length - 1][2] = (int) (frameCounter % 2L + 1L);
        }
    }

    /**
     * Copies a row-major byte array into the map, n columns by n2 rows, with cell (j, i) from
     * index i*n + j, then places the map at (n3, n4). drawLevel repositions the painted maps every
     * frame.
     */
    private void fillTileMap(final TileMap tileMap, final byte[] array, final int n, final int n2, final int n3, final int n4) {
        for (int i = 0; i < n2; ++i) {
            for (int j = 0; j < n; ++j) {
                tileMap.setCell(j, i, array[i * n + j]);
            }
        }
        tileMap.setPosition(n3, n4);
    }

    /**
     * index must be within the 16 rows of skyModes.
     */
    private void loadSkyModes(final int index) {
        backR = skyModes[index][0];
        backG = skyModes[index][1];
        backB = skyModes[index][2];
    }

    // each channel: 2 = full, 1 = fading down, otherwise fading up
    private void drawSkyGradient(final Graphics graphics, final int n) {
        // 128 stripes 2 pixels tall. The start moves with n scaled by (256 - screenHeight)/1600:
        // on a 128-pixel screen, n = -64 starts at 0 and n = -1664 starts at -128. Stripes outside
        // the screen are skipped.
        for (int i = 0; i < 128; ++i) {
            final int n2;
            if ((n2 = (i << 1) + (n + 64) * (256 - screenHeight) / 1600) > -2 && n2 < screenHeight) {
                // Channel value for stripe i: mode 2 gives 255, mode 1 gives 255 - 2i, anything
                // else 2i. Stripe 10 gives 235 in mode 1 and 20 otherwise.
                graphics.setColor((backR == 2) ? 255 : ((backR == 1) ? 1 : 0) * 255 + ((backR == 1) ? -1 : 1) * (i << 1), (backG == 2) ? 255 : ((backG == 1) ? 1 : 0) * 255 + ((backG == 1) ? -1 : 1) * (i << 1), (backB == 2) ? 255 : ((backB == 1) ? 1 : 0) * 255 + ((backB == 1) ? -1 : 1) * (i << 1));
                graphics.fillRect(0, n2, screenWidth, 2);
            }
        }
    }

    private void setHeroFace(final int n) {
        hero.setFrame(faceFrames[n]);
    }

    /**
     * Draws the play scene around an eased camera: sky, desert strip, the top and tunnel maps,
     * every object, the rope or trail, the donkey, the hero with its face for the phase, egg,
     * dust, popups, bonus box, score and energy bar, and the tutorial pointer.
     */
    private void drawLevel(final Graphics graphics, int targetX, int targetY) {
        if (!levelLoaded) {
            return;
        }
        // Once the camera is below -160 or the player is in phase 1 or 2, the horizontal target is
        // fixed at -56, shifted left by half of any width by which the tunnel map exceeds the
        // screen.
        if (this.cameraY + cameraThreshold < -20 || Player.phase == 1 || Player.phase == 2) {
            targetX = -56;
            if (middleTileMap.width > screenWidth) {
                targetX = -56 - (middleTileMap.width - screenWidth) / 2;
            }
        }
        if (Player.phase != 0 && Player.phase != 4) {
            if (Player.phase == 1 || Player.phase == 3) {
                targetY += 20;
            }
        } else {
            targetY += screenHeight / 2;
        }
        // the camera eases towards its target
        if (Player.phase != 2 || Player.velY >= 0) {
            // Each frame closes one eighth of the gap: cameraY 0 with target -80 becomes -10. The
            // camera holds still in phase 2 while velY is negative.
            this.cameraY = this.cameraY * 7 + targetY >> 3;
            this.cameraX = this.cameraX * 7 + targetX >> 3;
        }
        int cameraY = this.cameraY;
        int cameraX = this.cameraX;
        // Stops the view at the bottom: offsetY never goes below screenHeight minus the tunnel
        // height minus 364 (204 + 160).
        int offsetY = Math.max(cameraY, -middleTileMap.height - 204 - 160 + screenHeight);
        drawSkyGradient(graphics, offsetY);
        int tileCount = screenWidth % desertTile.width == 0 ? screenWidth / desertTile.width : screenWidth / desertTile.width + 1;
        for (int i = 0; i < tileCount; ++i) {
            desertTile.draw(graphics, i * desertTile.width, bottomY - 10 + offsetY);
        }
        topTileMap.setPosition(tunnelStartX + cameraX, tunnelStartY + offsetY);
        topTileMap.paint(graphics);
        middleTileMap.setPosition(mapX + cameraX, mapY + offsetY);
        middleTileMap.paint(graphics);
        bottomTileMap.setPosition(bottomX + cameraX, bottomY + offsetY);
        // Level 7's last row, the egg, is drawn later beside the hero.
        for (int j = 0; j < objects.length - (levelIndex == 7 ? 1 : 0); ++j) {
            AnimatedSprite sprite;
            switch (objects[j][3]) {
                case 25:
                    sprite = nest;
                    break;
                case 26:
                    sprite = skull;
                    break;
                case 27:
                    sprite = cactusSprite;
                    break;
                case 28:
                case 29:
                    sprite = lizard;
                    break;
                case 30:
                    sprite = tequilaSprite;
                    break;
                case 31:
                    sprite = egg;
                    break;
                case 33:
                    sprite = ladder;
                    break;
                case 34:
                    sprite = bandito;
                    break;
                case 35:
                    sprite = donkey;
                    break;
                default:
                    sprite = skull;
                    break;
            }
            sprite.setPosition(objects[j][0] + cameraX, objects[j][1] + offsetY);
            sprite.setTransform(Sprite.TRANS_NONE);
            // Ladders always use frame 0. Lizards use frames 0 to 2 as they are, 3 and 4 mirrored
            // as frames 1 and 2, and 5 turned 180 degrees; other objects use sub state [2] as the
            // frame.
            if (objects[j][3] == 33) {
                sprite.setFrame(0);
            } else if (objects[j][3] != 29 && objects[j][3] != 28) {
                sprite.setFrame(objects[j][2]);
            } else {
                switch (objects[j][2]) {
                    case 0:
                    case 1:
                    case 2:
                        sprite.setFrame(objects[j][2]);
                        break;
                    case 3:
                    case 4:
                        sprite.setTransform(Sprite.TRANS_MIRROR);
                        sprite.setFrame(objects[j][2] - 2);
                        break;
                    case 5:
                        sprite.setTransform(Sprite.TRANS_ROT180);
                        sprite.setFrame(0);
                        break;
                    default:
                        break;
                }
            }
            sprite.paint(graphics);
            // Level 4's falling egg gets a blinking red frame, on 4 frames of every 8.
            if (levelIndex == 4 && j == objects.length - 2 && frameCounter / 4L % 2L == 0L) {
                graphics.setColor(16711680);
                graphics.drawRect(objects[j][0] + cameraX, objects[j][1] + offsetY, sprite.width, sprite.height);
            }
            // Touched cactuses in level 3 are marked with the "0" glyph.
            if (levelIndex == 3 && objects[j][3] == 27 && objects[j][4] > 0) {
                drawBitmapText(graphics, "0", objects[j][0] + cameraX, objects[j][1] + offsetY, true, 4);
            }
            // White frames blink on every object while the tutorial sets highlightObjects and its
            // message holds controls off.
            if (highlightObjects && !controlsEnabled && frameCounter / 4L % 2L == 0L) {
                graphics.setColor(16777215);
                graphics.drawRect(objects[j][0] + cameraX, objects[j][1] + offsetY, sprite.width, sprite.height);
            }
        }
        // Level 1 blinks three markers at row 80 below the tunnel top, the depth its script checks
        // for a win.
        switch (levelIndex) {
            case 1:
                if (frameCounter / 2L % 2L == 0L) {
                    for (int k = 0; k < 3; ++k) {
                        graphics.setColor(16711680);
                        graphics.fillRect(tileWidth * 2 + tileWidth * k * 2, 204 + 80 * tileHeight + offsetY, tileWidth, tileHeight / 2);
                        graphics.setColor(16777215);
                        graphics.drawRect(tileWidth * 2 + tileWidth * k * 2, 204 + 80 * tileHeight + offsetY, tileWidth, tileHeight / 2);
                    }
                }
                break;
            default:
                break;
        }
        hero.setTransform(Sprite.TRANS_NONE);
        // The hero is placed with the same 128 and 204 offsets as the objects, anchored at its
        // bottom center.
        int heroX = 128 + player.getX() + cameraX - hero.width / 2;
        int heroY = 204 + player.getY() + offsetY - hero.height;
        hero.setPosition(heroX, heroY);
        if (Player.phase != 2) {
            heroX += 10;
            heroY -= 90;
        }
        // Faces change only while controls are on, so an open message freezes the hero's
        // expression.
        if (controlsEnabled) {
            switch (Player.phase) {
                case 0:
                    if (hero.frame > 0) {
                        hero.setFrame(0);
                    } else {
                        setHeroFace(hero.frame + 1);
                    }
                    donkey.setFrame((int) frameCounter % 2);
                    break;
                case 1:
                    // In phase 1, negative velY shows face 14. Under 100 the hero alternates
                    // frames 7 and 8; above that it alternates 3 and 4, plus 2 when velY is over
                    // 170, mirrored when the direction is positive.
                    if (Player.velY < 0) {
                        setHeroFace(14);
                        break;
                    }
                    if (Player.velY < 100) {
                        if (hero.frame < 7) {
                            hero.setFrame(7);
                        }
                        if (hero.frame == 7) {
                            hero.setFrame(8);
                            break;
                        }
                        hero.setFrame(7);
                        break;
                    }
                    hero.setFrame(3 + (int) (frameCounter % 2L) + (Player.velY > 170 ? 2 : 0));
                    if (player.getDirection() > 0) {
                        hero.setTransform(Sprite.TRANS_MIRROR);
                        break;
                    }
                    hero.setTransform(Sprite.TRANS_NONE);
                    break;
                case 2:
                    setHeroFace(12);
                    if (Player.velY < 0) {
                        setHeroFace(13);
                    }
                    break;
                case 3:
                    if (Player.velY < 0) {
                        setHeroFace(2);
                    } else {
                        if (hero.frame < 7) {
                            setHeroFace(7);
                        }
                        if (hero.frame == 7) {
                            hero.setFrame(8);
                        } else {
                            hero.setFrame(7);
                        }
                    }
                    if (Player.velY < 0) {
                        donkey.setFrame(0);
                        break;
                    }
                    donkey.setFrame(0);
                    break;
                case 4:
                    if (frameCounter % 5L == 0L) {
                        donkey.setFrame(0);
                    }
                    if (frameCounter % 7L == 0L) {
                        setHeroFace(randomInt(1));
                    }
                    break;
                default:
                    break;
            }
        }
        if (Player.phase != 2) {
            donkey.setPosition(128 + player.getDonkeyX() + cameraX - 10 - donkey.width / 2, 204 + player.getDonkeyY() + offsetY - 10 - donkey.height / 2);
            donkey.paint(graphics);
        }
        // In phase 2 two vertical lines mark a rope: a colored one from heroY >> 4 up past the top
        // edge and a black one from there down to the hero. Other phases draw the trail.
        if (Player.phase == 2) {
            graphics.setColor(16492034);
            graphics.drawLine(heroX + 10 + 3, heroY >> 4, heroX + 10 + 3, -1);
            graphics.setColor(0);
            graphics.drawLine(heroX + 10 + 3, heroY >> 4, heroX + 10 + 3, heroY + 3);
        } else {
            trail.draw(graphics, hero.x + 10, hero.y + 10);
        }
        // These overrides run after the phase faces, so a crash, an empty energy bar and the level
        // 10 win always show.
        if (player.crashed) {
            setHeroFace(crashFace);
        }
        // After energy runs out, the hero drifts 8 pixels down and right per frame counted from
        // the reset frameCounter.
        if (!energyLeft) {
            setHeroFace(14);
            hero.setPosition((int) (hero.x + (frameCounter << 3)), (int) (hero.y + (frameCounter << 3)));
        }
        // After the level 10 win the hero rides the donkey, alternating faces 0 and 1 every two
        // frames.
        if (levelIndex == 10 && scoreReady) {
            setHeroFace((int) (frameCounter / 2L) % 2);
            hero.setPosition(donkey.x + donkey.width / 4, donkey.y);
        }
        hero.paint(graphics);
        // Level 7's egg: -1000 hides it, 0 carries it at the hero's lower right, and 1 draws it
        // where updateObjects placed it in the nest.
        if (levelIndex == 7) {
            switch (objects[objects.length - 1][4]) {
                case -1000:
                    egg.setPosition(-1000, -1000);
                    break;
                case 0:
                    egg.setPosition(hero.x + egg.width, hero.y + hero.height - egg.height);
                    break;
                case 1:
                    egg.setPosition(objects[objects.length - 1][0] + cameraX, objects[objects.length - 1][1] + offsetY);
                    break;
                default:
                    break;
            }
            egg.paint(graphics);
        }
        for (int l = 0; l < 10; ++l) {
            if (particles[l][2] / 2 > 0) {
                // Dust frames follow the life left: 6 gives frame 0, 5 and 4 frame 1, 3 and 2
                // frame 2, and life 1 is not drawn.
                dust.setFrame(2 - (particles[l][2] / 2 - 1));
                dust.setPosition(128 + particles[l][0] + cameraX - 15, 204 + particles[l][1] + offsetY - 18);
                dust.paint(graphics);
            }
        }
        for (int i = 0; i < 10; ++i) {
            if (scorePopups[i][2] != 0) {
                graphics.setColor(-16777216);
                graphics.drawString(scorePopups[i][2] + "", scorePopups[i][0], scorePopups[i][1], Graphics.TOP | Graphics.LEFT);
            }
        }
        // The bonus box blinks 3 of every 6 frames, sized to texts[39] wrapped at 100 pixels.
        if (player.bonus && frameCounter % 6L >= 3L) {
            final String[] wrapText = wrapText(texts[39], 100);
            graphics.setColor(255, 204, 0);
            graphics.fillRect(centerX - 50 - 2, centerY - 2, 104, font.getHeight() * wrapText.length + 4);
            graphics.setColor(251, 27, 0);
            graphics.drawRect(centerX - 50 - 2, centerY - 2, 104, font.getHeight() * wrapText.length + 4);
            graphics.setColor(-16777216);
            for (int i = 0; i < wrapText.length; ++i) {
                graphics.drawString(wrapText[i], centerX, centerY + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Score and energy bar are drawn except on alternate frame pairs while tutorial step 5's
        // message is open, which makes them blink.
        if (levelIndex != 0 || frameCounter / 2L % 2L != 0L || levelStep != 5 || !showingMessage) {
            if (player.getScoreBlink() == 0) {
                graphics.setColor(-16777216);
                graphics.drawString(player.score + "", screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT);
            }
            final int height = font.getHeight();
            // The bar narrows and changes color with energy: at 50 the color is (255, 248, 16) and
            // at 0 it is (255, 48, 4). The outline is 51 pixels wide.
            graphics.setColor(255, 248 - (50 - player.energy) * 4, 17 - (55 - player.energy) / 4);
            graphics.fillRoundRect(50, 2, player.energy, height - 2, 7, 7);
            graphics.setColor(16711680);
            graphics.drawRoundRect(49, 1, 51, height - 1, 7, 7);
        }
        // The tutorial pointer blinks on 4 frames of every 8. Frame 0 draws a pair, frame 0 on the
        // left and frame 1 on the right, then restores frame 0; any other frame is drawn once at
        // the center.
        if ((frameCounter >> 2) % 2L == 0L && controlsEnabled && levelIndex == 0 && showPointer) {
            if (pointer.frame == 0) {
                pointer.setPosition(centerX - pointer.width - 10, centerY);
                pointer.paint(graphics);
                pointer.setFrame(1);
                pointer.setPosition(centerX + 10, centerY);
                pointer.paint(graphics);
                pointer.setFrame(0);
                return;
            }
            pointer.setPosition(centerX - pointer.width / 2, centerY);
            pointer.paint(graphics);
        }
    }

    /**
     * Draws the indicator sprite and then six connected segments from its lower middle. Each
     * hintRays row either returns to the base point or gives a point that turns with
     * player.getAngle(), with x and y read at indices a quarter of the 100-step range apart.
     */
    private void drawHintRays(final Graphics graphics, int x, int y) {
        indicator.setPosition(x, y);
        indicator.paint(graphics);
        final int baseY = y + (indicator.height - 2);
        int x2 = x;
        int y2 = baseY;
        graphics.setColor(0);
        for (int i = 1; i < 7; ++i) {
            final int fromX = x2;
            final int fromY = y2;
            x2 = hintRays[i][0] == -1000 ? x
                    : x - player.sin(((player.getAngle() + 7) / 4 - 25 + hintRays[i][0]) % 100) * (indicator.width / 2 + hintRays[i][1]) / 50;
            y2 = hintRays[i][0] == -1000 ? baseY
                    : baseY + player.sin(((player.getAngle() + 7) / 4 + hintRays[i][0]) % 100) * (indicator.height / 2 + hintRays[i][1]) / 50;
            graphics.drawLine(fromX, fromY, x2, y2);
        }
    }

    /**
     * Returns the cell under a point strictly inside the map, or 0 outside or on its edge. A map
     * at x 100 with 16-pixel cells maps point 133 to column (133 - 100)/16 = 2.
     */
    private int tileAt(final TileMap tileMap, final int n, final int n2) {
        if (n > tileMap.x && n < tileMap.x + tileMap.width && n2 > tileMap.y && n2 < tileMap.y + tileMap.height) {
            return tileMap.getCell((n - tileMap.x) / tileMap.cellWidth, (n2 - tileMap.y) / tileMap.cellHeight);
        }
        return 0;
    }

    /**
     * Crashes the player when the hero touches the bottom map, unless already crashed, in bonus or
     * in phase 4. It then returns the tunnel cell under the hero's center, or, if that is 0, the
     * top map cell.
     */
    private int checkCollisions() {
        final int centerX = hero.x + hero.width / 2;
        final int centerY = hero.y + hero.height / 2;
        // A crash accepted by player.crash freezes the trail, scatters eight dust puffs within 20
        // pixels, vibrates, and picks face 16 or 17.
        if (hero.collidesWith(bottomTileMap, false) && !player.crashed && !player.bonus && Player.phase != 4) {
            if (player.crash()) {
                trail.freeze();
                spawnRandomParticles(40, 0);
                spawnRandomParticles(40, 0);
                spawnRandomParticles(40, 0);
                spawnRandomParticles(40, 0);
                spawnRandomParticles(40, 0);
                spawnRandomParticles(40, 0);
                spawnRandomParticles(40, 0);
                spawnRandomParticles(40, 0);
                vibrate(100);
                Game.crashFace = randomInt(1) + 16;
            }
        }
        final int tile;
        if ((tile = tileAt(middleTileMap, centerX, centerY)) > 0) {
            return tile;
        }
        return tileAt(topTileMap, centerX, centerY);
    }

    /**
     * Aims the camera at the negated player position minus 64 and 204, and in phases 1 and 3 adds
     * the indicator. It sits at the bottom-left corner, or above the message bar on alternate
     * frame pairs while tutorial step 6's message is open.
     */
    public final void drawGame(final Graphics graphics) {
        if (!levelLoaded) {
            return;
        }
        drawLevel(graphics, -64 - player.getX(), -204 - player.getY());
        if (Player.phase == 1 || Player.phase == 3) {
            if (levelStep == 6 && showingMessage && frameCounter / 2L % 2L == 0L && levelIndex == 0) {
                drawHintRays(graphics, 0, head.y - 5 - indicator.height);
                return;
            }
            drawHintRays(graphics, 0, screenHeight - indicator.height);
        }
    }
}
