/*
 * Runs the game on a Nokia full-screen canvas. run() calls repaint and serviceRepaints in a loop,
 * and each paint() is one frame. A frame first streams sounds, sprite sheets and text groups one
 * piece at a time, then either drives the menu screen chosen by screenState or runs the stage. Key
 * events become bit masks queued in two 16-slot rings, which advanceSlot (menus) or updateKeyState
 * (stage) turn into heldKeys and pressedKeys at the start of a frame. A stage keeps its geometry
 * as a block map expanded into a wrapping 17x17-tile pixel cache, plus 12-byte object records and
 * 8-byte event records. updateActors, updateChains and moveObjects change those records,
 * actorStates and actorPositions before renderFrame draws tiles, objects, actors and HUD. Settings
 * and per-slot progress go to RMS stores S0 to S3, each record starting with an int marker.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas that runs the whole game from paint(). Each repaint is one frame: screenState
 * 0 is the running stage and every other value is a menu screen. Timing goes through frameDelay.
 */
// Game canvas: player and actor updates, loading of sprite sheets and text tables from
// resources, and saving and loading of settings and progress.
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Milliseconds the current frame has taken since frameStart. run measures it right after
     * serviceRepaints to decide whether to wait, and again after the wait.
     */
    public long frameElapsed;
    /**
     * Frame length in milliseconds that run pads each frame up to. paint sets it to 0 while
     * resources load, 40 on menu screens and 100 while the stage runs.
     */
    public long frameDelay;
    /**
     * System time in milliseconds, taken in run just before repaint.
     */
    public long frameStart;
    /**
     * Text drawn right-aligned in the 15-pixel strip at the bottom of menu screens; null leaves
     * that side empty. setMessages sets it together with bottomText.
     */
    public StringBuffer statusText = null;
    /**
     * Text drawn left-aligned in the same bottom strip. paint redraws the strip on frameCount 0
     * whenever either buffer is non-null.
     */
    public StringBuffer bottomText = null;
    /**
     * Counts paint calls since the current screen started. paint resets it to 0 on a screen
     * change, and several paths set -1 so the next paint's increment gives 0. resetState uses this
     * field as its loop variable and leaves it at 16, which is why hideNotify, showNotify and
     * paint assign it after calling resetState.
     */
    public int paintCount = 0;
    /**
     * Graphics of the paint in progress. paint sets it on entry and clears it on exit, so the
     * drawing helpers that read it work only inside paint.
     */
    public Graphics graphics;
    /**
     * Nokia DirectGraphics wrapping graphics. It is fetched again on every paint and used for
     * drawPixels of the tile cache and for mirrored drawImage.
     */
    public DirectGraphics directGraphics;
    public int tickCounter = 0;
    public int subState = 0;
    public int speedFactor = 1;
    public byte soundLevel;  // ID do nível de som atual
    public byte pendingLoads = 0;
    /**
     * Number of sound levels in resource SB; loadSoundLevel ignores levels at or above it.
     */
    public byte soundLevelCount;
    public byte[] soundLevelLists;  // Buffer auxiliar para mapeamento de níveis de som
    /**
     * Number of sounds described in SB. It sizes levelData2, the (offset, size) pairs in
     * soundOffsets and the soundData pool.
     */
    public byte soundCount;
    /**
     * One byte per sound, read from SB after the level lists.
     */
    public byte[] levelData2;
    /**
     * Zero-terminated strings read from the end of SB, one StringBuffer per string.
     */
    public StringBuffer[] stringTable;
    public short[] soundOffsets;  // Tabela de índices de sons
    public int pendingSound = 0;  // Índice do próximo som pendente para carregamento
    public Sound soundPlayer;  // Objeto da API Nokia usado para reproduzir os sons
    /**
     * Sound id last passed to soundPlayer.init. playSound skips init when asked for the same id
     * again; -1 means none yet.
     */
    public int currentSoundId;
    /**
     * Loaded sound bytes indexed by sound id. An entry is null until readSound fills it and again
     * after releaseSound clears it.
     */
    public byte[][] soundData;
    /**
     * Channel count given to initSoundPool; -1 until it runs.
     */
    public int soundChannels = -1;
    /**
     * Size of the soundData pool; playSound returns at once for ids at or above it.
     */
    public int soundPoolSize = 0;
    /**
     * Loop argument of the last playSound. setSoundGain reuses it when it restarts playback after
     * a gain change.
     */
    public int soundLoop = 1;
    public int soundState = 0;
    /**
     * System time in milliseconds after which updateVibration stops the vibration.
     */
    public long vibrationEnd;
    /**
     * 1 while vibration is running; stopVibration sets it back to 0.
     */
    public int vibrating = 0;
    /**
     * Font last chosen by drawWrappedText, drawMenu or the bottom strip. The name-entry cursor in
     * paint measures with it.
     */
    public static Font font;
    /**
     * drawWrappedText leaves here the largest stringWidth among the lines it drew. buildItem adds
     * 6 to it to size an item image.
     */
    public static int fontHeight;
    /**
     * Substitution strings for drawWrappedText: a word "&n" in a text is replaced by labels[n -
     * 1]. paint fills it with slot names, stage numbers and language names before it builds items.
     */
    public static StringBuffer[] labels;
    /**
     * Ring index of the next key slot advanceSlot applies. resetState puts it at 15, so the first
     * advanceSlot reads slot 15 and then moves to 0.
     */
    public int keyReadIndex;
    /**
     * Ring index of the slot the next key event writes into; it is masked with 0xF after each
     * write.
     */
    public int keyQueueIndex;
    /**
     * Live key mask, changed directly by keyPressed and keyReleased. updateKeyState copies it into
     * heldKeys during the stage.
     */
    public int keyState;
    /**
     * Key mask that advanceSlot rebuilds from the queued presses and releases, one slot per frame.
     */
    public int queuedKeys;
    /**
     * 16-slot ring of key bits pressed since that slot was last applied; allocated in
     * loadResources.
     */
    public int[] keyPressQueue;
    /**
     * Matching ring of released key bits. It shares the write index with keyPressQueue.
     */
    public int[] keyReleaseQueue;
    /**
     * Keys down this frame, as bits: 1 left, 2 right, 4 up, 8 down, 16 select, 32 zero key, 128
     * back, and 64 added only by the fire key.
     */
    public int heldKeys;
    /**
     * heldKeys of the previous frame, kept for edge detection.
     */
    public int previousKeys;
    /**
     * Keys that went down since the previous frame: heldKeys minus the bits that were already in
     * previousKeys.
     */
    public int pressedKeys;
    /**
     * Raw code of the last key pressed. handleNameInput compares it with the digit characters and
     * with the soft and arrow key codes.
     */
    public int keyCode;
    /**
     * paintCount at the moment of the last key press.
     */
    public int lastKeyTick;
    /**
     * Consecutive presses of the same raw key code, 0 for a new key. handleNameInput uses it to
     * cycle multi-tap letters.
     */
    public int charRepeat;
    public int mode = 0;
    /**
     * Source for the random menu background colour, the slide direction of the next screen and the
     * jitter in drawItem.
     */
    public Random random;
    public Random random2;
    public Image bufferImage;
    public int scrollX;
    public int scrollY;
    public int mapWidth;
    public int mapHeight;
    public int viewX;
    public int viewY;
    /**
     * Top edge of the view in level pixels. scrollTo and clampViewport keep it within
     * 0..levelHeight-128.
     */
    public int viewTop;
    /**
     * Tile columns in the wrapping tile cache; loadStep sets it to 17.
     */
    public int cacheCols;
    public int playerX;
    public int playerY;
    public int targetX;
    public int targetY;
    public int moveDx;
    public int moveDy;
    /**
     * Left edge of the view in level pixels, kept within 0..levelWidth-128.
     */
    public int viewLeft;
    public byte[] tileMap;
    public byte[] tileFlags;
    public byte[] tileAttributes;
    public int tileCols;
    public int tileRows;
    public int tileWidth;
    public int tileHeight;
    public byte[] layerData;
    /**
     * Scratch x in level pixels. readSpritePos, scanObjects, collectItems and hitTest overwrite
     * it; loadSpriteData first sets it from the first event record.
     */
    public int spriteX;
    /**
     * Scratch y that moves together with spriteX.
     */
    public int spriteY;
    public short[] spriteFrames;
    /**
     * Tile rows in the wrapping tile cache; loadStep sets it to 17.
     */
    public int cacheRows;
    public int energy = 100;
    public int[] scores;
    public byte[] objectTypes;
    public byte playerState;
    public byte playerDir;
    public byte playerFrame;
    public byte playerAnim;
    public byte playerTimer;
    public byte playerLives;
    public byte playerWeapon;
    public short playerPosX;
    public short playerPosY;
    public byte[] enemyTypes;
    public byte[] enemyStates;
    public byte[] enemyDirs;
    public short[][] spriteSourceY;
    public byte nearCompanionCount;
    public byte[] nearCompanion;
    public byte enemyTimer;
    public byte bulletCount;
    public byte bulletIndex;
    public byte bulletTimer;
    public byte hitFlag = 0;
    public short[] enemyX;
    public short[] enemyY;
    /**
     * Highest stage index the current save slot may start. Stage select hatches the stages above
     * it, and saveProgress stores it in byte 11.
     */
    public byte unlockedStage;
    /**
     * Same 40 values as hitboxTable, in groups of four bytes.
     */
    public byte[] hitBoxes = {2, 6, 12, 8, 8, 10, 16, 10, 0, 0, 10, 10, 1, 0, 16, 36, 3, 6, 16, 40, 4, 8, 7, 8, 2, 8, 9, 8,
            6, 7, 13, 6, -5, 13, 12, 10, 8, 7, 14, 10};
    public int boxLeft;
    public int boxTop;
    public int boxRight;
    public int boxBottom;
    public int boxWidth;
    public int boxHeight;
    public byte selectedItem = -1;
    public byte selectedSlot = -1;
    public short[] triggerBuffer;
    public byte[] itemCounts;
    public byte[] itemFlags;
    public byte selectedWeapon = -1;
    public byte selectedTarget = -1;
    public byte[] doorStates;
    public byte[] switchStates;
    public byte activeDoor = -1;
    public byte activeSwitch = -1;
    public byte menuIndex = 0;
    public byte menuOffset = 0;
    /**
     * Menu row shown by text screens 7 and 4: 6 plus the help item chosen on screen 6, or 8 for
     * screen 4.
     */
    public int textPageRow;
    public byte menuState;
    public int messageTimer;
    public int messageX;
    public int messageY;
    public int scrollSpeed;
    public int scrollPos;
    public int scrollMax;
    public int score;
    public byte stage;
    public byte stageState;
    public int stageTimer;
    public byte bonusType;
    /**
     * Gems collected in the save slot. It is stored in progress byte 10, drawn by drawRow and
     * compared with 5 by the bonus and sixth-stage rules.
     */
    public byte gemCount;
    /**
     * Pixel top of the cell found by the last tileAt call.
     */
    public int cellTop;
    public byte comboTimer;
    public byte bossState;
    /**
     * Set by updateActors: 1 when the player is on ground, 0 otherwise. drawPlayer steps jump
     * frames back down only while it is 1.
     */
    public byte onGround;
    public byte bossFrame;
    public byte bossHits;
    public int bossX;
    public int bossY;
    /**
     * Signed byte distance from the probe's y to the object box top, set by hitTest and
     * checkCollision.
     */
    public byte verticalGap;
    public int shakeTimer = 0;
    public int fadeLevel = 64;
    public int fadeDelay = 150;
    public byte optionFlag = 1;
    public byte optionIndex;
    public byte[] optionValues;
    public short[] tileCache;
    public short[][] animOffsetsX;
    public short[][] animOffsetsY;
    public short[][] animDurations;
    public short[][] animWidths;
    public short[][] animHeights;
    /**
     * Sprite sheet image per slot, four slots; null when a slot is empty.
     */
    public Image[] images;
    public int imageCount;
    public int loadProgress;
    public int loadTotal;
    public int loadStep;
    public int loadState = 0;
    /**
     * Entry that loadText keeps from each text index group; setLanguage changes it.
     */
    public byte textLanguage;
    /**
     * For each text group 0..3, the sceneText slot that holds it, or -1 when the group is not
     * loaded.
     */
    public byte[] textSlots;
    public StringBuffer[][] texts;
    public int textIndex = 0;
    public int[][] highScores;
    public int highScoreIndex = 0;
    public byte highScorePos = 0;
    public int[] entryCodes = {131072, 131073, 131074};
    public int entryIndex = 0;
    public int entryLength;
    public char[] nameChars;
    public char[] alphabet;
    /**
     * Selected item on the current menu. The value -1 puts updateItems into scroll mode with no
     * cursor.
     */
    public int cursorPos = 1;
    public byte pauseFlag = 0;
    public byte pauseState;
    public byte gameOverFlag = 0;
    public byte winFlag = 0;
    public byte cheatFlag = 0;
    public int restartTimer = 0;
    /**
     * Counts loadName calls; loadName stops reading once it reaches 3.
     */
    public int idleTimer = 0;
    /**
     * Current screen. 0 runs the stage and other values select a menu branch in paint; it starts
     * at 1.
     */
    public byte screenState = 1;
    /**
     * 0 while paint loads the stage step by step, 1 once initLevel has run.
     */
    public int stageLoaded = 0;
    public byte soundOn = 1;
    public byte language;
    public byte demoMode = 0;
    public byte demoStep = 0;
    public byte demoTimer = 0;
    public int totalTime = 0;
    public int levelTime = 0;
    public int levelNumber = 1;
    public int worldNumber = 1;
    public int bonusScore = 0;
    public int bonusTimer = 0;
    public int[] particleX;
    public int[] particleY;
    public Image[] tileImages;
    public int[] palette;
    public int[] lineColors;
    public int[] fillColors;
    public int screenWidth;
    public int screenHeight;
    /**
     * Camera target x that scrollBy follows each frame; drawHud and some contacts set it.
     */
    public int centerX = 64;
    public int lineSpacing = 2;
    public int[] softKeyIds;
    public int leftSoftKey;
    public int rightSoftKey;
    public int titleId;
    public StringBuffer titleText;
    public int dialogId;
    public int dialogTimer;
    public int dialogResult = -1;
    public int dialogChoice = -1;
    public int dialogDefault = -1;
    public int dialogScroll = 0;
    public int dialogLines = 0;
    public byte inputMode;
    public byte inputState;
    public int inputTimer;
    /**
     * Owning MIDlet. Its appState ends the run loop, and busy is raised around each frame.
     */
    private MainMidlet midlet;
    public boolean ready = false;
    public StringBuffer textBuffer = null;
    public byte[][] dataTables;
    public int timer = 0;
    public int counter = 0;
    public int ticks = 0;
    public int frameIndex = 0;
    public Image backgroundImage;
    public int cacheWidth;
    public int cacheHeight;
    public int blocksPerRow;
    public int blockRows;
    public int levelWidth;
    public int levelHeight;
    public int blockCount;
    public int clipLeft;
    public int clipRight;
    public int clipTop;
    public int clipBottom;
    public byte[] blockTiles;
    public byte[] blockMap;
    public byte[] tileProperties;
    public int cacheOriginX;
    public int cacheOriginY;
    public int cacheRowStride;
    public int cacheLineStride;
    public byte[] tilePixels;
    public short[] paletteColors;
    public short[] expandedTile;
    public int expandedTileCode;
    /**
     * Next step for loadStep. 100 starts a new load and is also the value left after the last
     * step, so the next stage load begins with the palette again.
     */
    public int loadStage = 100;
    /**
     * Actor coordinates in level pixels: [0] and [1] are the player's x and foot y, [2] and [3]
     * the companion's, [4] and [5] the two marker offsets on the HUD bar.
     */
    public int[] actorPositions;
    // actorStates: [3],[4] = tiles beside the feet, [6],[7] = collision results
    public byte[] actorStates;
    /**
     * Frame offset within the sprite run of the current playerPose.
     */
    public byte poseFrame;
    /**
     * Frame offset within the companion's sprite run.
     */
    public byte companionFrame;
    /**
     * Hint id copied from a tag-14 event record. A nonzero value makes pause screen 18 show text
     * 196608 + pendingHint - 1.
     */
    public byte pendingHint;
    /**
     * 1 once the last life is lost; screen 18 then offers only the menu that ends the stage.
     */
    public byte outOfLives;
    /**
     * Lives during the stage, copied from savedLives by initLevel.
     */
    public byte lives;
    /**
     * Coins during the stage; drawHud turns 50 of them into a life.
     */
    public byte coins;
    /**
     * 1 once a gem is collected in this stage run; screen 14 uses it in the unlock rule.
     */
    public byte gemFound;
    /**
     * Number of 12-byte object records read by loadSpriteData.
     */
    public short objectCount;
    /**
     * Number of 8-byte event records read by loadSpriteData.
     */
    public short eventCount;
    /**
     * Records are 12 bytes each. Byte 6 selects the behaviour and byte 7 holds flag bits.
     */
    // stride=12: [0-1]=x [2-3]=y [4]=state [5]=linked sprite [6]=type [7]=flags [9]=y offset [10]=hitbox index [11]=triggered
    public byte[] objectRecords;
    /**
     * Event records, 8 bytes each: x in bytes 0-1 and y in bytes 2-3, little-endian, byte 4 an
     * extra y offset or a width, byte 6 a tag and byte 7 a value.
     */
    public byte[] eventRecords;
    /**
     * Indices of objects near the view, rebuilt by scanObjects on each frame; it has 30 entries.
     */
    public byte[] visibleObjects;
    /**
     * Used entries in visibleObjects.
     */
    public byte visibleCount;
    /**
     * Event tag used to place the actors: 0 at the start, or 2, 4, 6 or 8 after pairs of triggers.
     * Records tagged triggerGroup place the player, and triggerGroup + 1 the companion.
     */
    public byte triggerGroup;
    /**
     * Triggers the player has passed, counted by countTrigger.
     */
    public byte playerTriggers;
    /**
     * Triggers the companion has passed.
     */
    public byte companionTriggers;
    /**
     * Up to six trigger objects sorted by x, as triples of object index, x and flag; -1 marks an
     * empty slot.
     */
    public short[] triggers;
    /**
     * Pixels per frame for the companion and the moving platforms. paint alternates 1 and 2, and
     * sets 0 once companionTriggers is 5.
     */
    public int companionSpeed = 1;
    public int rotateDir;
    /**
     * Current object index of each of the three chains run by updateChains, or -1.
     */
    public byte[] chainRecords;
    /**
     * Step counter of each chain in updateChains.
     */
    public byte[] chainSteps;
    /**
     * Two slots of objects that moveObjects moves, or -1. initLevel also uses slot 0 as a counter.
     */
    public byte[] activeSlots;
    /**
     * Two objects waiting for updateChains to finish them after a contact, or -1.
     */
    public byte[] eventIds;
    /**
     * Frames since the matching eventIds entry was set; -1 when the slot is free.
     */
    public byte[] eventTimers;
    /**
     * 3 or 1 while a jump with right or left keeps moving after the key is released, 0 otherwise.
     */
    public byte slideDir = 0;
    /**
     * Byte field used as the loop counter in resetLevelState.
     */
    public byte y;
    /**
     * Player movement bits: 1 airborne, 2 the pose-5 action, 4 second jump used, 8 facing left,
     * 0x10 falling without a jump, 0x20 set by drawHud when the start countdown ends.
     */
    public byte moveFlags;
    /**
     * Companion bits; 0x10 is set after more than two frames of falling.
     */
    public byte companionFlags;
    /**
     * Frame counter of the start countdown drawn by drawHud. It is also set to 1 while an actor
     * rises after a lost life.
     */
    public int countdownTick;
    /**
     * Player pose: 0 and 1 are ground poses facing left and right, 2 and 3 airborne left and
     * right, 5 the action pose, 6 rising off screen after a lost life.
     */
    public byte playerPose;
    /**
     * 0 normally, 1 while the companion rises off screen after a lost life.
     */
    public byte companionState;
    /**
     * 1 while updateActors moves the companion; set to 0 once the companion is lost.
     */
    public byte companionActive;
    /**
     * Vertical speed added to the player's y. Gravity adds 2 per frame up to 4, and jumps set -5,
     * -7 or -9.
     */
    public int velocityY;
    /**
     * Camera target y that scrollBy follows.
     */
    public int centerY = 150;
    /**
     * Stage number 1..6; it picks the data files in paint and loadSpriteData.
     */
    public byte stageNumber = 1;
    /**
     * Next text group loadNextText handles, counting 0..4.
     */
    public int textLoadCursor = 0;
    /**
     * Stage 0..5 chosen on stage select. Bit stageIndex of gemMask marks that stage's gem.
     */
    public byte stageIndex = 0;
    /**
     * Coins kept in the save slot, copied into coins at stage start.
     */
    public byte savedCoins = 0;
    /**
     * Lives kept in the save slot, copied into lives at stage start.
     */
    public byte savedLives = 0;
    /**
     * One bit per stage index whose gem was found; stored in progress byte 9.
     */
    public byte gemMask;
    public long currentTime;
    public long lastTime;
    public int state = 0;
    /**
     * Volume passed to playSound; 0 loads a sound without playing it.
     */
    public int musicVolume = 1;
    // ── Bounding boxes — per-sprite-type rectangles ───────────────
    // Hitbox table: [offsetX, offsetY, width, height] per hitbox type
    public byte[] hitboxTable = {2, 6, 12, 8, 8, 10, 16, 10, 0, 0, 10, 10, 1, 0, 16, 36, 3, 6, 16, 40, 4, 8, 7, 8, 2, 8, 9, 8, 6, 7, 13, 6, -5, 13, 12, 10, 8, 7, 14, 10};
    // ── Map and layout ────────────────────────────────────────────
    public int blockX, blockY;
    /**
     * Column of the cell inside its 4x4 block, set by tileAt.
     */
    public int cellColumn;
    /**
     * Row of the cell inside its 4x4 block, set by tileAt.
     */
    public int cellRow;
    /**
     * Index into blockMap found by tileAt.
     */
    public int blockIndex;
    /**
     * Working tile value in tileAt; it ends as the cell's collision class.
     */
    public int tileCode;
    /**
     * Object whose linked run updateChains is stepping, started by armSprite; -1 when idle.
     */
    public byte lastSoundIndex = -1;
    /**
     * Loop counter shared by handleCollisions, settleSprite, markTriggers and checkCollisions.
     */
    public byte loopIndex;
    /**
     * Loop counter for applyEffect's search of activeSlots.
     */
    public byte slotIndex;
    /**
     * Scratch values for object records. cellBase is a record's byte offset, offX and cursorX hold
     * a position read by readSpriteOffset, and cursorY and distance one read by readSpriteLink.
     */
    public int cellBase, offX, cursorX, cursorY, distance;
    /**
     * lastSprite is the visibleObjects index of the landing found by handleCollisions. hitMargin
     * is the vertical tolerance in hitTest and checkCollision.
     */
    public byte lastSprite, hitMargin;
    /**
     * cellLeft is the pixel left of the last tileAt cell. lastDigit is the key code of the digit
     * being multi-tapped in name entry, 0 when none.
     */
    public int cellLeft, lastDigit;
    public byte[] rawData;
    public int rawDataPos;
    public int[] workBuffer;
    public int workIndex;
    public int selectedIndex;
    public short[] mapCells;
    /**
     * Jump state: 1 after a jump starts, 2 once the jump key is released in the air, 3 during the
     * second jump, 0 after landing.
     */
    public byte doubleJump;
    public byte targetTX = -1;
    /**
     * Object index of the type 27 platform the player stands on, or -1.
     */
    public byte shootTarget = -1;
    public int innerTX;
    public long frameTime;
    /**
     * Bits of the resources paint has reloaded: 1 sounds, 2 sprite sheets, 4 texts. The value 7
     * ends loading.
     */
    public int loadedParts = 0;
    /**
     * Steps shown on the loading bar.
     */
    public int loadingBarStep = 0;
    public int soundIndex = -1;
    public int soundCounter = 0;
    public byte[] spriteData;
    public short[] spriteOffsets;
    public byte frameOffset;
    public byte[] pages;
    public byte pageIndex;
    /**
     * For each sprite sheet 0..3, the slot that holds it, or -1.
     */
    public byte[] loadedSlots;
    /**
     * Per slot and sprite, the x of the sprite inside its sheet image.
     */
    public short[][] spriteSourceX;
    /**
     * Per slot and sprite, the width; bit 0x8000 marks a mirrored sprite.
     */
    public short[][] spriteWidths;
    /**
     * Per slot and sprite, the height.
     */
    public short[][] spriteHeights;
    /**
     * Per slot and sprite, how far the sprite's left edge lies left of the drawing point.
     */
    public short[][] spriteAnchorX;
    /**
     * Per slot and sprite, how far the sprite's top edge lies above the drawing point.
     */
    public short[][] spriteAnchorY;
    /**
     * Next sheet loadNextSheet handles.
     */
    public int loadCursor = 0;
    /**
     * Menu frame counter; its low two bits make the cursor sprites bob.
     */
    public int animTick = 0;
    /**
     * Three characters of the current slot's name.
     */
    public char[] slotName;
    /**
     * Names of the three save slots, three characters each.
     */
    public char[] slotNames;
    /**
     * Menu phase: 0 opening, 1 interactive, 2 closing.
     */
    public byte screenPhase = 0;
    /**
     * 1 once updateItems has built all item images of the screen.
     */
    public byte itemsBuilt = 0;
    /**
     * Frames since the current menu phase started.
     */
    public int frameCount = 0;
    /**
     * y of the first menu item.
     */
    public int textTop = 0;
    /**
     * Items built so far. Once building ends, it is the item count updateItems draws.
     */
    public int nextItem = 0;
    /**
     * Final x and y of each item, stored at index * 2.
     */
    public int[] itemPos;
    /**
     * Position each item was last drawn at, stored at index * 2.
     */
    public int[] itemDrawPos;
    /**
     * Pre-rendered image of each menu item; 15 entries.
     */
    public Image[] itemImages;
    /**
     * Width and height of each item image, stored at index * 2.
     */
    public int[] itemSize;
    /**
     * Cursor position remembered per screenState; updateItems restores it when the screen's items
     * are built.
     */
    public int[] savedCursors;
    /**
     * Nine colours; one is picked at random as backColor.
     */
    public int[] backColors;
    /**
     * Background colour of menu items.
     */
    public int backColor;
    /**
     * Sprite id drawn left of the selected item.
     */
    public int leftCursorSprite;
    /**
     * Sprite id drawn right of the selected item.
     */
    public int rightCursorSprite;
    /**
     * Side items slide in from: 0 top, 1 bottom, 2 left, 3 right. paint picks it at random for
     * each new screen.
     */
    public int slideDirection = 2;
    /**
     * Start position of each item's slide, stored at index * 2.
     */
    public int[] basePos;
    /**
     * Current vertical scroll of the item list, eased toward scrollTarget.
     */
    public int scrollOffset;
    /**
     * Scroll offset the list eases toward; 0 or negative.
     */
    public int scrollTarget;
    /**
     * Character position being edited in name entry.
     */
    public int nameCursor;
    /**
     * Name being edited, copied from the target buffer on the first frame.
     */
    public StringBuffer nameBuffer;
    /**
     * frameCount when a new multi-tap digit was last started.
     */
    public int lastKeyFrame;
    /**
     * Save slot last read by loadSlot; loadSlot returns early for the same index.
     */
    public int currentSlot = -1;
    /**
     * Progress byte 12 of the slot. 0 makes slot selection go through confirm screen 16.
     */
    public byte hintUsed;
    /**
     * Left x of the frame drawMenu drew on its first frame.
     */
    public int cursorColumnX;
    /**
     * Set by hideNotify. The next paint then sends a running stage to pause, or marks a menu as
     * resumed.
     */
    public boolean hidden = false;
    /**
     * Screen size used for the view and for menu layout.
     */
    public static final int SCR_W = 128;
    public static final int SCR_H = 128;
    public static final int SCR_HALF_W = SCR_W >> 1;
    public static final int SCR_HALF_H = SCR_H >> 1;
    public byte extraFlag;
    public short[] toneData;
    public int loadCount = 0;
    public int introState = 0;
    public byte currentPage = -1;
    /**
     * 0 while the stage runs; paint updates the stage only while it is 0.
     */
    public byte introDone;
    /**
     * Loaded text groups: four slots of string arrays.
     */
    public StringBuffer[][] sceneText;
    /**
     * Index of the splash image shown on screen 1.
     */
    public byte fadeStep = 0;
    /**
     * 1 for one menu frame after hideNotify.
     */
    public int resumedFromHide = 0;
    /**
     * Menu row or message choice for screens 16 and 20.
     */
    public int subOption;
    /**
     * Save slot 0..2 in use; progress goes to store "S" + (saveSlot + 1).
     */
    public int saveSlot;
    /**
     * 1 when the results screen unlocked a new stage.
     */
    public int bonusUnlocked = 0;
    /**
     * 1 when stage 5 ends with fewer than five gems.
     */
    public int hasBonus = 0;
    /**
     * screenState seen at the last paint, used to detect a screen change.
     */
    public byte prevScreenState = 0;
    /**
     * Screen to switch to when the closing phase ends.
     */
    public byte nextScreenState = 1;
    /**
     * Screen that was current before this one.
     */
    public byte lastScreenState;
    /**
     * Language chosen on screen 11, saved in settings byte 6.
     */
    public byte selectedLanguage = 0;
    /**
     * cursorPos on the last frame; stage select rebuilds its item when the cursor moves.
     */
    public int lastCursorPos = 1;
	public byte gameMode;
	public int pauseTicks = 0;
	public int levelIndex;
	public int[] blockModel;
	public int currentFrame;
	public int pulseCount;
	public byte stageFlag;
	public byte soundFlag;
	/**
	 * Frames in the air without a jump; more than two set the falling bit 0x10.
	 */
	public byte airTicks = -1;
	/**
	 * Airborne frames with the jump key up; slideDir is cleared when it reaches 4.
	 */
	public byte velTick = 0;
	public byte itemIndex;
	/**
	 * Frame counter of action pose 5 in updateActors. updatePlayer sets it to (byte)255, which is
	 * -1, while moving in that pose.
	 */
	public byte hudFlag;
    public int gameState = 0;
    public byte stateFlag = 0;
    public StringBuffer[] lines;
    public short[] values;
    public Sound sound;
    public byte[][] byteTables;
    public int selection = -1;
    public Image image;
    public byte[] levelBytes;
    public byte[] mapBytes;
    public short[] tileTable;
    /**
     * Frames the companion has been falling; more than two set companionFlags 0x10.
     */
    public byte fallTicks = -1;
    /**
     * Logical clip used by drawSprite, kept apart from the Graphics clip.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * Thirteen rows of text ids, read once from D16 by loadMenuRow.
     */
    public int[][] menuRows;
    /**
     * 1 once loadSettings has read the store.
     */
    public int settingsLoaded = -1;

    public void run() {
        Thread currentThread = Thread.currentThread();
        // Loops until midlet.appState becomes 0, which screen 16 sets. While the canvas is hidden,
        // the loop keeps polling isShown without painting or waiting.
        while (midlet.appState != 0) {
            if (isShown()) {
                // Raised for the frame; paint clears it on exit.
                midlet.busy = 1;
                frameStart = System.currentTimeMillis();
                // serviceRepaints blocks until paint has run, so the time measured below covers
                // the whole frame's work.
                repaint();
                serviceRepaints();
                frameElapsed = System.currentTimeMillis() - frameStart;
                // Only a frame shorter than frameDelay waits: with frameDelay 100 and 30 ms of
                // work it waits 70 ms. wait needs this object's monitor, hence the synchronized
                // block.
                if (frameElapsed < frameDelay) {
                    try {
                        synchronized (this) {
                            wait(frameDelay - frameElapsed);
                        }
                        // After the wait, frameElapsed holds the whole frame time.
                        frameElapsed = System.currentTimeMillis() - frameStart;
                    } catch (Exception e) {
                    }
                }
                Thread.yield();
            }
        }
        stopAllSounds();  // Parar todos os sons ao encerrar o aplicativo
        // Once the loop ends, sound is stopped and the MIDlet is destroyed and reports that it is
        // destroyed.
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 255 and 5 stays 5.
     */
    public static int byteToInt(byte b) {
        return (b + 256) & 255;
    }

    // Lê um int little-endian do array
    public static int readInt(byte[] data, int offset) {
        // Reads four bytes from offset, low byte first. The three lower bytes are made unsigned;
        // the top byte keeps its sign and so sets the sign of the result. Bytes 13, 0, 0, 0 give
        // 13, the progress marker.
        int b0 = data[offset++];
        if (b0 < 0) {
            b0 = 256 + b0;
        }
        int b1 = data[offset++];
        if (b1 < 0) {
            b1 = 256 + b1;
        }
        int low = b0 | b1 << 8;
        int b2 = data[offset++];
        if (b2 < 0) {
            b2 = 256 + b2;
        }
        return low | b2 << 16 | data[offset] << 24;
    }

    // Escreve um int little-endian no array e retorna o novo offset
    public static int writeInt(int value, byte[] data, int offset) {
        // Writes the low byte first, the layout readInt expects. 7 gives 7, 0, 0, 0, and the
        // returned offset is offset + 4.
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >> 8 & 0xff);
        data[offset++] = (byte) (value >> 16 & 0xff);
        data[offset++] = (byte) (value >> 24 & 0xff);
        return offset;
    }

 // Encapsula o recurso de stream	
    public InputStream getResource(String resourcePath) {
        // getResourceAsStream returns null for a missing resource; the read helpers below catch
        // the exceptions that follow.
        return getClass().getResourceAsStream(resourcePath);
    }

    // Lê um byte do stream, capturando exceções	
    public static byte readByte(InputStream stream) {
        // At end of stream read returns -1, which becomes byte -1, the same value as a stored 255.
        try {
            return (byte) stream.read();
        } catch (Exception e) {
            return -1; // Retorna -1 em caso de erro
        }
    }

    // Lê um short (2 bytes) do stream	
    public static short readShort(InputStream stream) {
        // Two bytes, low byte first. At end of stream read returns -1, and ORing -1 sets every
        // bit, so the result is -1.
        short result = 0;
        try {
            result |= stream.read(); // Primeiro byte
            result |= (short) (stream.read() << 8); // Segundo byte
        } catch (Exception e) {
            // Ignora a exceção
        }
        return result;
    }

    // Lê bytes do stream para um array	
    public static void readFully(InputStream stream, byte[] buffer, int offset, int length) {
        // Fills length bytes from offset, one readByte at a time. A short stream fills the rest
        // with -1, and an index past the buffer stops the copy without an error.
        try {
            for (int i = 0; i < length; i++) {
                buffer[offset++] = readByte(stream);
            }
        } catch (Exception e) {
            // Ignora a exceção
        }
    }

    // Pula bytes no stream	
    public static int skipBytes(InputStream stream, int bytes) {
        // skip may skip fewer bytes than asked; the count actually skipped is returned.
        try {
            return (int) stream.skip(bytes);
        } catch (Exception e) {
            return -1; // Retorna -1 em caso de erro
        }
    }

    // Fecha o stream de forma segura	
    public static void closeStream(InputStream stream) {
        // Errors on close are swallowed, including the one a null stream causes.
        try {
            stream.close();
        } catch (Exception e) {
            // Ignora a exceção
        }
    }

    // Grava dados no registro indicado do RecordStore; retorna -1 se não houver espaço ou em caso de erro
    public static int saveRecord(String storeName, int recordIndex, int length, byte[] data) {
        // Os IDs de registro do RMS começam em 1
        recordIndex++;
        // RMS record ids start at 1, so recordIndex 0 names record 1.
        int result;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // setRecord needs the record id to exist, so empty records are added until it does.
            for (int numRecords = store.getNumRecords(); numRecords < recordIndex; numRecords++) {
                store.addRecord(null, 0, 0);
            }
            // setRecord frees the old record's bytes, so they count as available space.
            if (store.getSizeAvailable() + store.getRecordSize(recordIndex) < length) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(recordIndex, data, 0, length);
            result = length;
            if (store != null) {
                store.closeRecordStore();
            }
            // Only a RecordStoreException turns into -1; other exceptions propagate.
            return result;
        } catch (RecordStoreException e) {
            result = -1;
        }
        return result;
    }

    // Lê o registro indicado do RecordStore; retorna null se não existir
    public static byte[] loadRecord(String storeName, int recordIndex) {
        // Os IDs de registro do RMS começam em 1
        recordIndex++;
        // Opens without creating, so a missing store throws RecordStoreException and null is
        // returned.
        byte[] record;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            // Fewer records than the id means the slot was never written.
            if (store.getNumRecords() < recordIndex) {
                store.closeRecordStore();
                return null;
            }
            record = store.getRecord(recordIndex);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            record = null;
        }
        return record;
    }
    
    /**
     * Draws the string at the nine offsets from -1 to 1 on both axes in the current colour, which
     * makes a one-pixel halo. drawWrappedText then draws the text itself on top in the font
     * colour.
     */
    public static void drawOutlinedString(String str, Graphics gra, int x, int y, int anchor) {
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                gra.drawString(str, x + i, y + j, anchor);
            }
        }
    }

    // Desenha texto com quebra de linha; "@" força nova linha e "&n" insere labels[n - 1]
    public static int drawWrappedText(
            StringBuffer strBuf,
            Graphics graphics,
            int textX,
            int textY,
            int textAlign,
            int fontFamily,
            int fontStyle,
            int fontSize,
            int spacing,
            int maxLineWidth,
            int fontColor,
            int drawMode,
            int outlineColor) {

        // Word wrapping: words are cut at spaces and keep their trailing space. A line is flushed
        // when the next word would pass maxLineWidth, when the buffered text reaches the end, or
        // at "@". With graphics null nothing is drawn but the height is still returned, which
        // buildItem uses to measure. The result is the y after the last line: 3 lines at spacing
        // 11 from textY 0 give 33.
        String string = strBuf.toString();
        font = Font.getFont(fontFamily, fontStyle, fontSize);

        if (graphics != null) {
            graphics.setFont(font);
        }

        String currentWord = "";
        int wordStartIndex = 0;
        int charIndex = 0;
        int totalLength = string.length();
        StringBuffer lineBuffer = new StringBuffer();

        // Reset here and raised in the drawing pass to the largest line width.
        fontHeight = 0;
        // Com o bit 2 de drawMode, primeiro mede a altura do texto para centralizá-lo verticalmente
        int adjustedTextY = (drawMode & 2) != 0 ? 0 : textY;

        while (charIndex < totalLength) {
            // Without another space, the word runs to the end of the text.
            int wordEndIndex = string.indexOf(" ", wordStartIndex);
            if (wordEndIndex == -1) {
                wordEndIndex = string.length() - 1;
            }
            currentWord = string.substring(wordStartIndex, wordEndIndex + 1);

            // Lidar com novas linhas
            int newLineIndex = currentWord.indexOf("@");
            // "@" ends the word and the line there; charIndex counts the "@" itself.
            if (newLineIndex != -1) {
                currentWord = currentWord.substring(0, newLineIndex);
                charIndex++;
            } else if (currentWord.indexOf("&") != -1) {
                int stringIndex = 0;
                int i;
                for (i = 1; i < currentWord.length() && Character.isDigit(currentWord.charAt(i)); i++) {
                    stringIndex = stringIndex * 10 + (currentWord.charAt(i) - '0');
                }
                String replacement = labels[stringIndex - 1].toString();
                string = string.substring(0, wordStartIndex) +
                         replacement +
                         string.substring(wordStartIndex + i);
                charIndex += i;
                totalLength += replacement.length();
                currentWord = "";
            } else {
                // Ordinary word: move past it.
                wordStartIndex += currentWord.length();
            }

            // Ajustar o tamanho da linha
            int lineWidth = font.stringWidth(currentWord + lineBuffer.toString())
                    + lineBuffer.length() * 0;

            // Flush the buffered line.
            if (lineWidth > maxLineWidth || (charIndex + lineBuffer.length()) >= totalLength || newLineIndex != -1) {
                if (newLineIndex != -1) {
                    if (lineWidth < maxLineWidth) {
                        lineBuffer.append(currentWord);
                        // A word before "@" that still fits joins this line, and reading resumes
                        // after the "@".
                        wordStartIndex += newLineIndex + 1;
                    }
                    currentWord = "";
                }

                // In the measuring pass of a centred call nothing is drawn and no widths are
                // recorded.
                if ((drawMode & 2) == 0) {
                    if (graphics != null) {
                        int alignOffset = 0;

                        if ((textAlign & Graphics.HCENTER) != 0) {
                            alignOffset = lineBuffer.length() * 0 >> 1;
                        }

                        // Bit 1 of drawMode draws the halo in outlineColor first.
                        if ((drawMode & 1) != 0) {
                            graphics.setColor(outlineColor);
                            drawOutlinedString(lineBuffer.toString(), graphics, textX - alignOffset, adjustedTextY + 0, textAlign);
                        }

                        graphics.setColor(fontColor);
                        graphics.drawString(lineBuffer.toString(), textX - alignOffset, adjustedTextY + 0, textAlign);
                    }

                    // Width of the line just drawn; the largest of these becomes fontHeight.
                    int textHeight = font.stringWidth(lineBuffer.toString()) + lineBuffer.length() * 0;
                    if (textHeight > fontHeight) {
                        fontHeight = textHeight;
                    }
                }
                // Characters flushed so far, compared with totalLength in the flush test.
                charIndex += lineBuffer.length();
                lineBuffer.setLength(0);
                // Move down one line.
                adjustedTextY += spacing;
            }

            // The current word starts or extends the next line.
            lineBuffer.append(currentWord);
        }

        if ((drawMode & 2) != 0) {
            // Second pass of a centred call: half the measured height is taken off textY, and
            // drawMode & -3 clears bit 2 so this pass draws. A height of 33 at textY 64 starts the
            // text at 48.
            return drawWrappedText(
                    strBuf,
                    graphics,
                    textX,
                    textY - (adjustedTextY >> 1),
                    textAlign,
                    fontFamily,
                    fontStyle,
                    fontSize,
                    spacing,
                    maxLineWidth,
                    fontColor,
                    drawMode & -3,
                    outlineColor);
        }

        return adjustedTextY;
    }

    /**
     * The first two arguments are the bar's left and top, the next two its outer width and height.
     * The border is drawn in outlineColor on white, and the fill sits two pixels inside it.
     */
    public static void drawProgressBar(int barWidth, int barHeight, int progressWidth, int progressHeight, int progress, int maxProgress, int outlineColor, int barColor, Graphics g) {
        int progressBarWidth = progressWidth - 4;

        g.setColor(16777215);
        g.fillRect(barWidth, barHeight, progressWidth, progressHeight);

        g.setColor(outlineColor);
        g.drawRect(barWidth, barHeight, progressWidth - 1, progressHeight - 1);

        // The fill width scales to the inner width: progress 40 of 100 on a 128-wide bar gives 40
        // * 124 / 100 = 49 pixels. maxProgress must be nonzero.
        progress = (progress * progressBarWidth) / maxProgress; 
        g.setColor(barColor);
        g.fillRect(barWidth + 2, barHeight + 2, progress, progressHeight - 4);
	}
       
	/**
	 * Text group 0 is loaded into a slot if it is missing, then both buffers are stored; null
	 * hides that side of the strip.
	 */
	public void setMessages(StringBuffer bottomText, StringBuffer statusText) {		
		acquireText(0);
		this.bottomText = bottomText;
		this.statusText = statusText;
	}
	
	public void setLanguage(int id) {
		// Asking for the current language again does not free or reload its texts.
		if (textLanguage == id)
			return;
		
		// freeTexts drops the loaded strings but keeps textSlots, so reloadTexts refills the same
		// groups into the same slots in the new language.
		freeTexts();
		
		textLanguage = (byte)id;
		
		reloadTexts();
		
		// Clears the strip texts; callers then set new ones from the reloaded groups.
		setMessages(null, null);
	}
    
    public void addKeyPress(int key) {
        keyState |= key;
        // keyPressQueue is a 16-slot ring, so it needs at least 16 entries. Bits are ORed into the slot,
        // so bits already there stay.
        keyPressQueue[keyQueueIndex++] |= key;
        // Wraps the write index into 0..15.
        keyQueueIndex &= 0xF;
    }

    public void addKeyRelease(int key) {
        // 255 - key clears key's bits within the low eight bits; releasing 80 clears 16 and 64.
        keyState &= 255 - key;
        // Each event moves the shared write index, so a press and its release land in consecutive
        // slots. advanceSlot reads one slot per frame, so the press is seen for a frame before the
        // release.
        keyReleaseQueue[keyQueueIndex++] |= key;
        keyQueueIndex &= 0xF;
    }
    
    public void keyPressed(int keyCode) {
        // Records the frame of the press.
        lastKeyTick = paintCount;
        // Repeats of the same raw code feed the multi-tap letter cycling in handleNameInput.
        if (this.keyCode == keyCode) {
            charRepeat += 1;
        } else {
            charRepeat = 0;
        }

        this.keyCode = keyCode;
        // Raw codes 48 to 57 are the digit keys. Corner digits combine direction bits: 1 is
        // left+up (5), 3 right+up (6), 7 left+down (9) and 9 right+down (10).
        if (keyCode == 49) {
            addKeyPress(5);  // KEY_NUM1
        } else if (keyCode == 50) {
            addKeyPress(4);  // KEY_NUM2
        } else if (keyCode == 51) {
            addKeyPress(6);  // KEY_NUM3
        } else if (keyCode == 52) {
            addKeyPress(1);  // KEY_NUM4
        } else if (keyCode == 53) {
            addKeyPress(16);  // KEY_NUM5
        } else if (keyCode == 54) {
            addKeyPress(2);  // KEY_NUM6
        } else if (keyCode == 55) {
            addKeyPress(9);  // KEY_NUM7
        } else if (keyCode == 56) {
            addKeyPress(8);  // KEY_NUM8
        } else if (keyCode == 57) {
            addKeyPress(10);  // KEY_NUM9
        } else if (keyCode == 48) {
            addKeyPress(32);  // KEY_NUM0
        } else if (keyCode == -1) {
            addKeyPress(4);  // UP
        } else if (keyCode == -2) {
            addKeyPress(8);  // DOWN
        } else if (keyCode == -3) {
            addKeyPress(1);  // LEFT
        } else if (keyCode == -4) {
            addKeyPress(2);  // RIGHT
        } else if ((keyCode == -6) && (screenState != 0)) {
            addKeyPress(16);  // SOFT1
        } else if ((keyCode == -6) && (screenState == 0)) {
            addKeyPress(128);  // SOFT1
        } else if (keyCode == -7) {
            addKeyPress(128);  // SOFT2
        } else if (keyCode == -5) {
            // Fire sets select (16) plus bit 64.
            addKeyPress(80);  // FIRE
        } else if (keyCode == -10) {
            addKeyPress(16);
        } else if (keyCode == 35) {
            addKeyPress(128);  // KEY_POUND
        } else if (keyCode == 42) {
            // Star gives select plus the zero-key bit.
            addKeyPress(48);  // KEY_STAR
        } else {
            // Other codes go through the MIDP game action mapping: UP 1, LEFT 2, RIGHT 5, DOWN 6,
            // FIRE 8, GAME_A to GAME_D 9 to 12.
            keyCode = getGameAction(keyCode);
            if (keyCode == 1) {
                addKeyPress(4);  // UP
            } else if (keyCode == 6) {
                addKeyPress(8);  // DOWN
            } else if (keyCode == 2) {
                addKeyPress(1);  // LEFT
            } else if (keyCode == 5) {
                addKeyPress(2);  // RIGHT
            } else if (keyCode == 8) {
                addKeyPress(80);  // FIRE
            } else if (keyCode == 9) {
                addKeyPress(16);  // GAME_A
            } else if (keyCode == 10) {
                addKeyPress(16);  // GAME_B
            } else if (keyCode == 11) {
                addKeyPress(16);  // GAME_C
            } else if (keyCode == 12) {
                addKeyPress(16);  // GAME_D
            }
        }
    }

    public void keyReleased(int keyCode) {
        // Mirrors keyPressed, so a release clears the bits its press set. For the left soft key
        // the bits depend on screenState at release time.
        if (keyCode == 49) {
            addKeyRelease(5);  // KEY_NUM1
        } else if (keyCode == 50) {
            addKeyRelease(4);  // KEY_NUM2
        } else if (keyCode == 51) {
            addKeyRelease(6);  // KEY_NUM3
        } else if (keyCode == 52) {
            addKeyRelease(1);  // KEY_NUM4
        } else if (keyCode == 53) {
            addKeyRelease(16);  // KEY_NUM5
        } else if (keyCode == 54) {
            addKeyRelease(2);  // KEY_NUM6
        } else if (keyCode == 55) {
            addKeyRelease(9);  // KEY_NUM7
        } else if (keyCode == 56) {
            addKeyRelease(8);  // KEY_NUM8
        } else if (keyCode == 57) {
            addKeyRelease(10);  // KEY_NUM9
        } else if (keyCode == 48) {
            addKeyRelease(32);  // KEY_NUM0
        } else if (keyCode == -1) {
            addKeyRelease(4);  // UP
        } else if (keyCode == -2) {
            addKeyRelease(8);  // DOWN
        } else if (keyCode == -3) {
            addKeyRelease(1);  // LEFT
        } else if (keyCode == -4) {
            addKeyRelease(2);  // RIGHT
        } else if ((keyCode == -6) && (screenState != 0)) {
            addKeyRelease(16);  // SOFT1
        } else if ((keyCode == -6) && (screenState == 0)) {
            addKeyRelease(128);  // SOFT1
        } else if (keyCode == -7) {
            addKeyRelease(128);  // SOFT2
        } else if (keyCode == -5) {
            addKeyRelease(80);  // FIRE
        } else if (keyCode == -10) {
            addKeyRelease(16);
        } else if (keyCode == 35) {
            addKeyRelease(128);  // KEY_POUND
        } else if (keyCode == 42) {
            addKeyRelease(48);  // KEY_STAR
        } else {
            // Same game action mapping as keyPressed.
            keyCode = getGameAction(keyCode);
            if (keyCode == 1) {
                addKeyRelease(4);  // UP
            } else if (keyCode == 6) {
                addKeyRelease(8);  // DOWN
            } else if (keyCode == 2) {
                addKeyRelease(1);  // LEFT
            } else if (keyCode == 5) {
                addKeyRelease(2);  // RIGHT
            } else if (keyCode == 8) {
                addKeyRelease(80);  // FIRE
            } else if (keyCode == 9) {
                addKeyRelease(16);  // GAME_A
            } else if (keyCode == 10) {
                addKeyRelease(16);  // GAME_B
            } else if (keyCode == 11) {
                addKeyRelease(16);  // GAME_C
            } else if (keyCode == 12) {
                addKeyRelease(16);  // GAME_D
            }
        }
    }

	public int getLevelSoundCount() {
		// With no level loaded there are no sounds to count.
		if (soundLevel == -1)
			return 0;

		// soundLevelLists starts with a 2-byte, low-first offset per level. At that offset sits a sound
		// count followed by the sound indices. The bytes are added as signed values, so each
		// offset byte must be under 128.
		int offset = soundLevelLists[(soundLevel << 1)] 
			+ (soundLevelLists[(soundLevel << 1) + 1] << 8);
		
		// The count byte sits at the level's offset.
		return soundLevelLists[offset];
	}
	
	public boolean loadNextSound() {
		// With no level selected there is nothing to load, and loading counts as done.
		if (soundLevel == -1)
			return true;
				
		int offset = soundLevelLists[(soundLevel << 1)] 
			+ (soundLevelLists[(soundLevel << 1) + 1] << 8);
		
		// Loads one sound per call, so loading can be spread across frames. pendingSound only
		// advances on success, so a failed sound is tried again on the next call.
		byte index = soundLevelLists[offset + 1 + pendingSound];

		// Any exception, such as a missing resource, leaves pendingSound unchanged.
		try {
			InputStream stream = getClass().getResourceAsStream("S0");

			// soundOffsets holds an (offset, size) pair per sound index inside resource "S0". The
			// stream is reopened for each sound, so the offset is counted from the start.
			stream.skip(soundOffsets[index << 1]);
			// The size half of the pair is the byte count read into soundData.
			readSound(index, stream, soundOffsets[(index << 1) + 1]);
			closeStream(stream);
			pendingSound++;
		}
		catch (Exception e) {
		}

        // Done once pendingSound reaches the level's count; a level of three sounds needs three
        // successful calls.
        return pendingSound == getLevelSoundCount();
	}

	/**
	 * Unlike loadNextSound, this reads every sound of the level in one call.
	 */
	public void loadSoundLevel(int level) {			
		if (soundLevel == level) return;
		// Levels must be below soundLevelCount; other values are ignored.
		if (level >= soundLevelCount) return;
		// With false, unloadSoundLevel resets soundLevel to -1 before the new level loads.
		if (soundLevel != -1) unloadSoundLevel(false);

        // Two-byte offset of the level's list: a count byte, then one sound index per sound.
        int offset = soundLevelLists[(level << 1)] + (soundLevelLists[(level << 1) + 1] << 8);
		
        try {
            int count = soundLevelLists[offset++];
            // readSound keeps sounds already in soundData and does not read them again.
            while (count > 0) {
                byte index = soundLevelLists[offset++];
                InputStream stream = getClass().getResourceAsStream("S0");
                stream.skip(soundOffsets[index << 1]);
                readSound(index, stream, soundOffsets[(index << 1) + 1]);
                closeStream(stream);
                count--;
            }
        } catch (Exception e) {
            // Ignora exceções
        }
        // Recorded even when an exception stopped the loop part way through.
        soundLevel = (byte)level;
    }
		
	public void unloadSoundLevel(boolean clean) {
		if (soundLevel == -1)
			return;

		// Playback stops before the sound bytes are released.
		setSoundGain(0, 0);
		setSoundGain(1, 0);
		stopSound(0);
		stopSound(1);

		// Same list layout as in loadSoundLevel; each listed sound is released.
		int offset = soundLevelLists[(soundLevel << 1)] 
			+ (soundLevelLists[(soundLevel << 1) + 1] << 8);
		
		int count = soundLevelLists[offset++];
		while (true) {
			if (count == 0) {
				// With clean, the level stays current and pendingSound restarts at 0, so
				// loadNextSound reloads its sounds from the first one. Without clean, the level is
				// dropped.
				if (clean == false) {
					soundLevel = -1;
				}
				else {
					pendingSound = 0;
				}
				break;
			}
			
			// releaseSound runs System.gc after each sound.
			releaseSound(soundLevelLists[offset++]);
			
			count--;
		}
	}
    
	
public void initSoundPool(int maxChannels, int initialCapacity) {
    // A zero or negative product makes the call do nothing.
    if (maxChannels * initialCapacity <= 0) {
        return;
    }

    if (soundPlayer == null) {
        // Nokia Sound object built from a frequency and a duration, so the object exists before
        // init loads sound data into it.
        soundPlayer = new Sound(100, 100L);
    }

    if (soundData == null) {
        // Allocated only on the first call, one slot per sound id.
        soundData = new byte[initialCapacity][];  // Inicializa o pool de memória
    }

    soundChannels = maxChannels;
    soundPoolSize = initialCapacity;
    // No id has been initialised yet, so the first playSound calls init.
    currentSoundId = -1; // Nenhum som está tocando inicialmente
	}

	public void releaseSound(int id) {
		// Later playSound calls for this id return early until readSound loads it again.
		soundData[id] = null;
		
		System.gc();		
	}
	
	public void readSound(int id, InputStream inputStream, int soundSize) throws Exception {		
		// An id that is already loaded keeps its bytes, and the stream is left unread.
		if (soundData[id] == null) {
			soundData[id] = new byte[soundSize];			
			readFully(inputStream, soundData[id], 0, soundSize);
		}
	}

	public void playSound(int id, int channel, int volume, int infiniteLoop) {	
	// Checks the id range, the loaded data and the player; if any check fails the call is ignored.
	if (id >= soundPoolSize) {
        return;  // Verifica se o ID do som é válido
    }
    if (soundData[id] == null) {
        return;  // Verifica se o som foi carregado
    }
    if (soundPlayer == null) {
        return;  // Verifica se o reprodutor está inicializado
    }

    // One player serves every channel, so starting a sound stops the one that is playing.
    soundPlayer.stop();  // Para qualquer som que esteja sendo reproduzido

    // init runs only when the id differs from the last one played.
    if (currentSoundId != id) {
        soundPlayer.init(soundData[id], 1);  // Inicializa o som com dados
    }
    // Volume 0 prepares the sound without playing it; a later setSoundGain with a nonzero value
    // starts it.
    if (volume != 0) {
        // Gain is volume * 255, so volume 1 gives 255.
        soundPlayer.setGain(volume * 255);

        soundPlayer.play(infiniteLoop);  // Reproduz o som
    }

    // Atualiza o estado do som atual
    currentSoundId = id;
    // Saved so setSoundGain can replay with the same loop count.
    soundLoop = infiniteLoop;
	}
    
	public void setSoundGain(int gainControl, int value) {		
		if (soundPlayer != null) {
			// Value 0 stops the single player. Other values set its gain to value * 255 and
			// restart it with soundLoop.
			if (value == 0) {
				soundPlayer.stop();
			} else {
				soundPlayer.setGain(value * 255);
				soundPlayer.play(soundLoop);
			}
		}
	}
        
	public void stopSound(int input) { 
    if (soundPlayer != null) {
        soundPlayer.stop();  // Para o som
    }
	}
	public void stopAllSounds() {
		// Stops playback through both the gain path and the stop path.
		setSoundGain(0, 0);
		setSoundGain(1, 0);
		stopSound(0);
		stopSound(1);
	}    
		
	public void stopVibration() {
        try {
            DeviceControl.stopVibra();
        } catch (IllegalStateException illegalstateexception) {
        	//ignore
        }
        // Resetting vibrating keeps updateVibration from stopping it again.
        vibrating = 0;
    }
       
    public void updateVibration() {
        // vibrationEnd is the time in milliseconds at which vibration ends.
        if (vibrating == 1 && System.currentTimeMillis() > vibrationEnd) {
            stopVibration();
        }
    }
       
    public void updateKeyState() {
        // The stage reads the live keyState once per frame instead of the queue, so a tap shorter
        // than a frame can be missed.
        heldKeys = keyState;
        // Keys down now but not on the last frame: previousKeys 4 and heldKeys 6 give pressedKeys
        // 2.
        pressedKeys = heldKeys & (heldKeys ^ previousKeys);
        previousKeys = heldKeys;
    }

    public void advanceSlot() {
        // A slot's releases are removed before its presses are added.
        queuedKeys &= 255 - keyReleaseQueue[keyReadIndex];
        queuedKeys |= keyPressQueue[keyReadIndex];

        keyReleaseQueue[keyReadIndex] = 0;
        keyPressQueue[keyReadIndex] = 0;
        // The read index stops at the write index, so an empty queue reads the same cleared slot
        // again.
        if (keyReadIndex != keyQueueIndex)
            keyReadIndex = (keyReadIndex + 1) & 0xf;

        //xét 2 keyState khác nhau thì có sự thay đổi
        heldKeys = queuedKeys;
        //công thức: state & (~last)
        pressedKeys = (heldKeys ^ (previousKeys)) & (heldKeys);
        previousKeys = heldKeys;
    }

    public void resetState() {
        // Clears the 16 ring slots, with paintCount as the loop variable.
        for (paintCount = 0; paintCount < 16; paintCount++) {
            keyPressQueue[paintCount] = 0;
            keyReleaseQueue[paintCount] = 0;
        }

        charRepeat = 0;
        lastKeyTick = 0;
        keyCode = 0;
        pressedKeys = previousKeys = heldKeys = queuedKeys = keyState = 0;
        keyQueueIndex = 0;
        // Read index one behind write index 0: the first advanceSlot reads slot 15, then moves to
        // 0.
        keyReadIndex = 15;
    }

    public void releaseImage() {
        // Drops the image and collects memory.
        backgroundImage = null;
        System.gc();
    }

    // Runs one loading step per call and returns the stage reached.
    public int loadStep(StringBuffer paletteFile, StringBuffer mapFile, int mapOffset, StringBuffer blockFile, int blockOffset) {
        // Step 1: 256 palette colours, then a tile count and 32 bytes per 8x8 tile at 4 bits per
        // pixel. tilePixels holds 4096 bytes, room for 128 tiles.
        if (loadStage == 100) {
            tilePixels = new byte[4096];
            expandedTile = new short[64];
            // tilePixels and tileProperties are reloaded below, so the tile cached in expandedTile
            // must be expanded again.
            expandedTileCode = -1;
            paletteColors = new short[256];
            InputStream stream = getResource(paletteFile.toString());
            for (int idx2 = 0; idx2 < 256; idx2++)
                paletteColors[idx2] = readShort(stream);
            int count = readByte(stream) * 32;
            for (int idx2 = 0; idx2 < count; idx2++)
                tilePixels[idx2] = readByte(stream);
            closeStream(stream);
            loadStage = 20;
        } else if (loadStage == 20) {
            // Step 2: block definitions of 16 tile codes per 4x4 block, then a length byte and
            // that many tile property bytes.
            InputStream stream = getResource(blockFile.toString());
            skipBytes(stream, blockOffset);
            byte count = readByte(stream);
            // count is a signed byte, so this file can describe up to 127 blocks.
            blockTiles = new byte[count * 4 * 4];
            for (int idx2 = 0; idx2 < count; idx2++)
                readFully(stream, blockTiles, idx2 * 4 * 4, 16);
            // The length is read unsigned, so up to 255 property bytes.
            int size = byteToInt(readByte(stream));
            tileProperties = new byte[size];
            readFully(stream, tileProperties, 0, size);
            closeStream(stream);
            loadStage = 40;
        } else if (loadStage == 40) {
            // Step 3: block grid size, then one block number per grid cell.
            InputStream stream = getResource(mapFile.toString());
            skipBytes(stream, mapOffset);
            blocksPerRow = readByte(stream);
            blockRows = readByte(stream);
            blockCount = blocksPerRow * blockRows;
            blockMap = new byte[blockCount];
            readFully(stream, blockMap, 0, blockCount);
            closeStream(stream);
            // A block is 4 tiles of 8 pixels, so 40 blocks per row gives a level 1280 pixels wide.
            levelWidth = blocksPerRow * 4 * 8;
            levelHeight = blockRows * 4 * 8;
            viewLeft = 0;
            viewTop = 0;
            loadStage = 60;
        } else if (loadStage == 60) {
            // Step 4: a 17 x 17 tile cache, 136 pixels square. It is one tile larger than the
            // 128-pixel screen, so a view that is not tile-aligned still fits.
            cacheCols = 17;
            cacheWidth = cacheCols * 8;
            cacheOriginX = 0;
            cacheRows = 17;
            cacheHeight = cacheRows * 8;
            cacheOriginY = 0;
            tileCache = new short[cacheCols * 8 * cacheRows * 8];
            // Shorts per cache row of tiles: 17 * 64 = 1088, which is eight lines of 136.
            cacheRowStride = cacheCols << 6;
            cacheLineStride = cacheCols << 3;
            loadStage = 80;
        } else
            loadStage = 100;
        return loadStage;
    }

    public void releaseTables() {
        // Frees the level graphics data; loadStep must run again before tiles are drawn.
        blockTiles = null;
        blockMap = null;
        tilePixels = null;
        tileProperties = null;
        tileCache = null;
        System.gc();
    }


    public void scrollTo(int x, int y) {
        // Centres the view on x, y inside the level. x 300 in a 1280-wide level gives viewLeft
        // 236, and x 30 gives 0.
        viewLeft = Math.max(0, Math.min(x - SCR_HALF_W, levelWidth - SCR_W));
        viewTop = Math.max(0, Math.min(y - SCR_HALF_H, levelHeight - SCR_H));
        // viewLeft and viewTop already equal the target, so this only refreshes the edge column
        // and row and the clip margins.
        clampViewport(viewLeft, viewTop);
        // The view may have jumped, so the whole cache is refilled.
        redrawColumns();
    }

    public void scrollBy(int x, int y) {
        // Per-frame follow. clampViewport moves at most 8 pixels per axis, so the camera trails a
        // faster target.
        clampViewport(x - SCR_HALF_W, y - SCR_HALF_H);
    }

    // Moves the view at most 8 pixels per axis and refills the newly exposed tile column and row.
    public void clampViewport(int x, int y) {
        // Keep the target inside the level.
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x > levelWidth - SCR_W)
            x = levelWidth - SCR_W;
        if (y > levelHeight - SCR_H)
            y = levelHeight - SCR_H;

        int colStart, rowStart;
        // Moving right or standing still exposes the column just past the right edge; moving left
        // exposes the one at the new left edge. A step of 8 pixels or less exposes at most one new
        // tile column.
        if (viewLeft <= x) {
            if (viewLeft + 8 < x)
                x = viewLeft + 8;
            colStart = x + SCR_W;
        } else {
            if (viewLeft - 8 > x)
                x = viewLeft - 8;
            colStart = x;
        }
        viewLeft = x;

        if (viewTop <= y) {
            if (viewTop + 8 < y)
                y = viewTop + 8;
            rowStart = y + SCR_H;
        } else {
            if (viewTop - 8 > y)
                y = viewTop - 8;
            rowStart = y;
        }
        viewTop = y;
        // These run on every call, including frames where the view has not moved.
        drawTileColumn(colStart, viewTop);
        drawTileRow(viewLeft, rowStart);
        // A 24-pixel margin around the view, stored as clipLeft to clipBottom.
        clipLeft = viewLeft - 24;
        clipTop = viewTop - 24;
        clipRight = viewLeft + SCR_W + 24;
        clipBottom = viewTop + SCR_H + 24;
    }

    public void redrawColumns() {
        // Fills the cache one tile row at a time from viewTop, 17 rows in all.
        for (int row = 0; row < cacheRows; row++)
            drawTileRow(viewLeft, viewTop + (row << 3));
    }

    public void drawTileColumn(int x, int y) {
        // Negative coordinates are mirrored to positive ones.
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (x >= levelWidth)
            x = levelWidth - 1;
        int col, row, cacheCol, cacheRow, tx, ty, block, idx;

        // Cache cells wrap modulo 17, so level tile column 20 lands in cache column 3.
        cacheCol = (col = x >> 3) % cacheCols;
        cacheRow = (row = y >> 3) % cacheRows;
        tx = col & 3;
        ty = row & 3;
        // Block holding the tile, then the tile's code index: 16 bytes per block, stored row by
        // row.
        block = (col >> 2) + (row >> 2) * blocksPerRow;
        idx = (blockMap[block] << 4) + tx + (ty << 2);
        // Tiles left between y and the level bottom, capped at the cache height: levelHeight 256
        // and y 200 give 55 >> 3 = 6 tiles.
        int num = ((levelHeight - 1 - y) >> 3);
        if (num >= cacheRows)
            num = cacheRows;
        for (int i = 0; i < num; i++) {
            blitTile(cacheCol, cacheRow, blockTiles[idx]);
            if (++cacheRow == cacheRows)
                cacheRow = 0;
            // Stepping past a block's fourth row moves to the block below.
            if (++ty == 4) {
                block += blocksPerRow;
                ty = 0;
                idx = (blockMap[block] << 4) + tx + (ty << 2);
            } else
                idx += 4;
        }
    }

    public void drawTileRow(int x, int y) {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (y >= levelHeight)
            y = levelHeight - 1;
        int col, row, cacheCol, cacheRow, tx, ty, block, idx;

        // Same walk as drawTileColumn, but along a row.
        cacheCol = (col = x >> 3) % cacheCols;
        cacheRow = (row = y >> 3) % cacheRows;
        tx = col & 3;
        ty = row & 3;
        block = (col >> 2) + (row >> 2) * blocksPerRow;
        idx = (blockMap[block] << 4) + tx + (ty << 2);
        // Tiles left up to the level's right edge, capped at 17.
        int num = ((levelWidth - 1 - x) >> 3);
        if (num >= cacheCols)
            num = cacheCols;
        for (int i = 0; i < num; i++) {
            blitTile(cacheCol, cacheRow, blockTiles[idx]);
            if (++cacheCol == cacheCols)
                cacheCol = 0;
            // Stepping past a block's fourth column moves to the next block to the right.
            if (++tx == 4) {
                block++;
                tx = 0;
                idx = (blockMap[block] << 4) + tx + (ty << 2);
            } else
                idx++;
        }
    }

    public void blitTile(int col, int row, int code) {
        // code comes from a signed byte table, so codes 128..255 arrive negative.
        if (code < 0)
            code += 256;
        // Consecutive equal tile codes reuse the 64 colours already expanded in expandedTile.
        if (expandedTileCode != code) {
            // expand the tile's 4-bit pixels through its palette row into 8x8 colours
            int base = (code << 5), palette = (byteToInt(tileProperties[code]) & 0xF0);
            // Each tile byte holds two pixels, low nibble first. The high nibble of the tile's
            // property byte picks one of 16 palette rows of 16 colours; the low nibble of the same
            // byte is the collision class tileAt returns.
            int pt = 0;
            for (int i = 0; i < 8; i++) {
                expandedTile[pt++] = paletteColors[palette | tilePixels[base] & 0xF];
                expandedTile[pt++] = paletteColors[palette | (tilePixels[base] >> 4) & 0xF];
                expandedTile[pt++] = paletteColors[palette | tilePixels[++base] & 0xF];
                expandedTile[pt++] = paletteColors[palette | (tilePixels[base] >> 4) & 0xF];
                expandedTile[pt++] = paletteColors[palette | tilePixels[++base] & 0xF];
                expandedTile[pt++] = paletteColors[palette | (tilePixels[base] >> 4) & 0xF];
                expandedTile[pt++] = paletteColors[palette | tilePixels[++base] & 0xF];
                expandedTile[pt++] = paletteColors[palette | (tilePixels[base] >> 4) & 0xF];
                base++;
            }
            expandedTileCode = code;
        }
        // Copies the eight 8-pixel lines into the cache at column col * 8 and tile row row *
        // cacheRowStride, one cache line of 136 shorts apart.
        int tileRowOffset = 0;
        int offset = (col << 3) + row * cacheRowStride;
        System.arraycopy(expandedTile, tileRowOffset, tileCache, offset, 8);
        tileRowOffset += 8;
        offset += cacheLineStride;
        System.arraycopy(expandedTile, tileRowOffset, tileCache, offset, 8);
        tileRowOffset += 8;
        offset += cacheLineStride;
        System.arraycopy(expandedTile, tileRowOffset, tileCache, offset, 8);
        tileRowOffset += 8;
        offset += cacheLineStride;
        System.arraycopy(expandedTile, tileRowOffset, tileCache, offset, 8);
        tileRowOffset += 8;
        offset += cacheLineStride;
        System.arraycopy(expandedTile, tileRowOffset, tileCache, offset, 8);
        tileRowOffset += 8;
        offset += cacheLineStride;
        System.arraycopy(expandedTile, tileRowOffset, tileCache, offset, 8);
        tileRowOffset += 8;
        offset += cacheLineStride;
        System.arraycopy(expandedTile, tileRowOffset, tileCache, offset, 8);
        tileRowOffset += 8;
        offset += cacheLineStride;
        System.arraycopy(expandedTile, tileRowOffset, tileCache, offset, 8);
    }

    // Draws the wrapping tile cache in up to four pieces.
    public void drawViewport() {
        // The first piece runs from the view's cache position to the cache's right and bottom
        // edges; the others are the parts wrapped to cache column 0 and row 0.
        int x, y, offsetX, offsetY, sw, sh;
        // The view position modulo 136 is where the view starts in the wrapping cache; viewLeft
        // 200 starts at cache column 64.
        offsetX = viewLeft % cacheWidth;
        offsetY = viewTop % cacheHeight;
        int wrappedWidth = 0;
        x = offsetX;
        y = offsetY * cacheWidth;
        sw = cacheWidth - offsetX;
        if (sw > SCR_W)
            sw = SCR_W;
        sh = cacheHeight - offsetY;
        if (sh > SCR_H)
            sh = SCR_H;
        // The first piece starts at array index offsetX + offsetY * 136. With viewLeft 200 and
        // offsetX 64 it is 72 wide, and the other 56 columns come from cache column 0 at screen x
        // 72.
        directGraphics.drawPixels(tileCache, false, x + y, cacheWidth, 0, 0, sw, sh, 0, 0x1BC);
        if (sw < SCR_W) {
            wrappedWidth = SCR_W - sw;
            directGraphics.drawPixels(tileCache, false, y, cacheWidth, sw, 0, wrappedWidth, sh, 0, 0x1BC);
        }
        // The same split vertically when the view crosses the cache's bottom edge; the fourth call
        // covers the corner wrapped both ways.
        if (sh < SCR_H) {
            int wrappedHeight = SCR_H - sh;
            directGraphics.drawPixels(tileCache, false, x, cacheWidth, 0, sh, sw, wrappedHeight, 0, 0x1BC);
            if (sw < SCR_W)
                directGraphics.drawPixels(tileCache, false, 0, cacheWidth, sw, sh, wrappedWidth, wrappedHeight, 0, 0x1BC);
        }
    }

    public void loadSpriteData() {

        // The stage resource holds object records, then event records, each preceded by a 16-bit
        // little-endian count.
        InputStream stream;
        // stageNumber values outside 1..6 load the same file as 1.
        if(stageNumber==1)
            stream = getResource("D2");
        else if(stageNumber==2)
            stream = getResource("D5");
        else if(stageNumber==3)
            stream = getResource("D7");
        else if(stageNumber==4)
            stream = getResource("D10");
        else if(stageNumber==5)
            stream = getResource("D13");
        else if(stageNumber==6)
            stream = getResource("D15");
        else
           stream = getResource("D2");
        

        // Two-byte counts, low byte first.
        objectCount = (short) byteToInt(readByte(stream));
        objectCount += (short) (byteToInt(readByte(stream)) << 8);
        objectRecords = new byte[12 * objectCount];
        readFully(stream, objectRecords, 0, 12 * objectCount);

        eventCount = (short) byteToInt(readByte(stream));
        eventCount += (short) (byteToInt(readByte(stream)) << 8);
        eventRecords = new byte[8 * eventCount];
        readFully(stream, eventRecords, 0, 8 * eventCount);
        // The first event record's position is copied into spriteX and spriteY, so the file needs
        // at least one event.
        spriteX = byteToInt(eventRecords[0]);
        spriteX += byteToInt(eventRecords[1]) << 8;
        spriteY = byteToInt(eventRecords[2]);
        spriteY += byteToInt(eventRecords[3]) << 8;

        closeStream(stream);
        // 30 entries each. scanObjects adds one entry per object in range, so no more than 30
        // objects may be in range at once.
        visibleObjects = new byte[30];
        nearCompanion = new byte[30];
    }



    public void initLevel() {
        // Gravity starts at 2.
        velocityY = 2;
        // Fresh per-stage arrays; unloadLevel frees what this allocates.
        actorPositions = new int[6];
        actorStates = new byte[11];
        chainRecords = new byte[3];
        chainSteps = new byte[3];
        eventIds = new byte[2];
        activeSlots = new byte[2];
        eventTimers = new byte[2];
        triggerBuffer = new short[18];
        triggers = new short[18];
        int i;
        slideDir = 0;
        // Stage 1 clears the text slots and loads group 3, whose texts appear as hints through
        // collectItems and pause screen 18.
        if (stageNumber == 1) {
            resetTexts();
            acquireText(3);
        }
        // In triggers and triggerBuffer, each of the 6 triples is id, x, flag; -1 marks an empty
        // slot.
        i = 0;
        for (; i < 6; i++) {
            triggers[3 * i + 0] = -1;
            triggers[3 * i + 1] = -1;
            triggers[3 * i + 2] = 0;
            triggerBuffer[3 * i + 0] = -1;
            triggerBuffer[3 * i + 1] = -1;
            triggerBuffer[3 * i + 2] = 0;
        }
        for (i = 0; i < 3; i++) {
            chainSteps[i] = -1;
            chainRecords[i] = -1;
        }
        for (i = 0; i < 2; i++) {
            eventIds[i] = -1;
            eventTimers[i] = -1;
        }

        actorPositions[4] = 0;
        actorPositions[5] = 0;

        pendingHint = outOfLives = 0;
        lives = savedLives;
        coins = savedCoins;

        moveFlags = 0;
        companionFlags = 0;
        poseFrame = 0;
        playerPose = 1;
        companionState = 0;
        companionFrame = 0;
        companionActive = 1;

        triggerGroup = playerTriggers = companionTriggers = 0;

        gemFound = 0;

        visibleCount = 0;

        // activeSlots[0] counts the trigger objects collected in the loop below.
        activeSlots[0] = 0;
        activeSlots[1] = -1;
        companionSpeed = 1;

        for (i = 0; i < objectCount; i++) {
            // Fills spriteX and spriteY for the on-screen test.
            readSpritePos(i * 12);

            // Clears the passed bits 8 and 0x40 left from an earlier run.
            objectRecords[i * 12 + 7] &= ~(1 << 3);
            objectRecords[i * 12 + 7] &= ~(1 << 6);

            // Type 25 objects are triggers: their index and x are collected, and a nonzero byte 9
            // sets the flag that countTrigger uses.
            if (objectRecords[i * 12 + 6] == 25) {
                triggerBuffer[3 * activeSlots[0] + 0] = (short) i;
                triggerBuffer[3 * activeSlots[0] + 1] = (short) spriteX;

                if (objectRecords[i * 12 + 9] != 0)
                    triggerBuffer[3 * activeSlots[0] + 2] = 1;
                activeSlots[0]++;
            }
            // Type 27 platforms start with no rider.
            if (objectRecords[i * 12 + 6] == 27)
                objectRecords[i * 12 + 5] = 0;

            // First visible list, before the first scanObjects.
            if (isOnScreen(spriteX, spriteY)) {
                visibleObjects[visibleCount] = (byte) i;
                visibleCount++;
            }
            // A gem whose stage bit is set in gemMask starts hidden.
            if (objectRecords[i * 12 + 6] == 33 && (gemMask & (1 << stageIndex)) != 0)
                objectRecords[i * 12 + 7] |= (1 << 0);
        }//for

        // order the collected entries by ascending x
        short shortestDistX = 10000;
        // Selection sort: each pass copies the smallest remaining x into the next triggers slot
        // and marks the picked entry with x 10000. x 300, 120 and 210 come out as 120, 210, 300;
        // triggerGroup holds the picked index in the meantime.
        chainRecords[0] = 0;
        while (chainRecords[0] < activeSlots[0]) {
            for (i = 0; i < activeSlots[0]; i++) {
                if (triggerBuffer[3 * i + 1] < shortestDistX) {
                    shortestDistX = triggerBuffer[3 * i + 1];
                    triggers[3 * chainRecords[0] + 0] = triggerBuffer[3 * i + 0];
                    triggers[3 * chainRecords[0] + 1] = triggerBuffer[3 * i + 1];
                    triggers[3 * chainRecords[0] + 2] = triggerBuffer[3 * i + 2];
                    triggerGroup = (byte) i;
                }
            }//for i
            triggerBuffer[3 * triggerGroup + 0] = -1;
            triggerBuffer[3 * triggerGroup + 1] = 10000;
            triggerBuffer[3 * triggerGroup + 2] = 0;
            shortestDistX = 10000;
            chainRecords[0]++;
        }//while
        triggerGroup = 0;
        companionTriggers = 0;
        // chainRecords[0] and activeSlots[0] served as counters above and go back to -1, the unset
        // marker.
        chainRecords[0] = -1;
        activeSlots[0] = -1;
        // Event values are cleared, except for tag 14 hint events, whose byte 7 is the hint id.
        for (i = 0; i < eventCount; i++) {
            if (eventRecords[i * 8 + 6] != 14)
                eventRecords[i * 8 + 7] = 0;

            // playerTriggers and companionTriggers were just zeroed, so here only records tagged 0 and 1 are
            // applied.
            if (playerTriggers + companionTriggers > 0) {
                // Records are read in order, so the last matching record places each actor.
                if (eventRecords[i * 8 + 6] == triggerGroup)
                    placePlayer(i);
                if (eventRecords[i * 8 + 6] == triggerGroup + 1)
                    placeCompanion(i);
            } else {
                if (eventRecords[i * 8 + 6] == 0)
                    placePlayer(i);
                if (eventRecords[i * 8 + 6] == 1)
                    placeCompanion(i);
            }
        }//for

        // If no applied record wrote actorPositions[0] and [1], the centre is 0, 0 from the fresh
        // array.
        centerX = actorPositions[0];
        centerY = actorPositions[1];

        scrollTo(centerX, centerY);
        redrawColumns();
    }

    public void unloadLevel() {
        // Drops the stage's arrays; initLevel must run before the stage code uses them again.
        actorPositions = null;
        actorStates = null;
        chainRecords = null;
        chainSteps = null;
        visibleObjects = null;
        nearCompanion = null;
        eventRecords = null;
        objectRecords = null;
        eventIds = null;
        activeSlots = null;
        eventTimers = null;
        triggers = null;
        triggerBuffer = null;

        // Frees the hint group that initLevel loaded for stage 1.
        if (stageNumber == 1)
            freeText(3);

        releaseTables();
        releaseImage();

        // Restarts the start countdown for the next stage.
        countdownTick = 0;
        System.gc();
    }

    public void resetLevelState() {
        // Restarts the stage after a lost life, at the last pair of triggers both actors passed.
        int i = 0;
        companionFlags = 0;
        slideDir = 0;
        for (i = 0; i < 3; i++) {
            chainSteps[i] = -1;
            chainRecords[i] = -1;
        }
        for (i = 0; i < 2; i++) {
            eventIds[i] = -1;
            eventTimers[i] = -1;
            activeSlots[i] = -1;
        }
        companionSpeed = 1;
        for (i = 0; i < 11; i++)
            actorStates[i] = 0;
        // Resets the objects: bit 0 (hidden or collected) and bit 4 are cleared, state and y
        // offset are zeroed, and byte 11 is cleared except on type 27 platforms.
        for (i = 0; i < objectCount; i++) {
            objectRecords[i * 12 + 7] &= ~(1 << 0);
            objectRecords[i * 12 + 7] &= ~(1 << 4);
            objectRecords[i * 12 + 4] = 0;
            if (objectRecords[i * 12 + 6] != 27)
                objectRecords[i * 12 + 11] = 0;
            objectRecords[i * 12 + 9] = 0;
            if (objectRecords[i * 12 + 6] == 27)
                objectRecords[i * 12 + 5] = 0;
            // triggerGroup still holds the value from the previous state here.
            if (triggerGroup == 0)
                objectRecords[i * 12 + 7] &= ~(1 << 3);
            // A gem already found in this stage stays hidden.
            if (objectRecords[i * 12 + 6] == 33 && (gemMask & (1 << stageIndex)) != 0)
                objectRecords[i * 12 + 7] |= (1 << 0);
        }//for

        // Both counts drop to the smaller one: player 3 and companion 2 both become 2.
        if (companionTriggers > playerTriggers)
            companionTriggers = playerTriggers;
        else
            playerTriggers = companionTriggers;

        // Clears the passed bits on every listed trigger; the next loop sets them again on the
        // first playerTriggers in x order.
        for (y = 0; y < 6; y++) {
            if (triggers[3 * y + 1] != -1) {
                objectRecords[triggers[3 * y + 0] * 12 + 7] &= ~(1 << 3);
                objectRecords[triggers[3 * y + 0] * 12 + 7] &= ~(1 << 6);
            }
        }

        for (y = 0; y < 6; y++) {
            // In the x-sorted list, only the first playerTriggers entries get bits 3 and 6 set again.
            if (triggers[3 * y + 1] != -1 && playerTriggers - 1 >= 0 && y <= playerTriggers - 1) {
                objectRecords[triggers[3 * y + 0] * 12 + 7] |= (1 << 3);
                objectRecords[triggers[3 * y + 0] * 12 + 7] |= (1 << 6);
            }
        }
        // With both counts equal, the sum is twice playerTriggers: playerTriggers 3 gives triggerGroup 6, and
        // records tagged 6 and 7 are applied below.
        if (playerTriggers + companionTriggers == 2)
            triggerGroup = 2;
        else if (playerTriggers + companionTriggers == 4)
            triggerGroup = 4;
        else if (playerTriggers + companionTriggers == 6)
            triggerGroup = 6;
        else if (playerTriggers + companionTriggers == 8)
            triggerGroup = 8;
        else
            triggerGroup = 0;

        // Places the actors at the records of the restart pair.
        for (i = 0; i < eventCount; i++) {
            if (playerTriggers + companionTriggers > 0) {
                if (eventRecords[i * 8 + 6] == triggerGroup)
                    placePlayer(i);
                if (eventRecords[i * 8 + 6] == triggerGroup + 1)
                    placeCompanion(i);
            } else {
                if (eventRecords[i * 8 + 6] == 0)
                    placePlayer(i);
                if (eventRecords[i * 8 + 6] == 1)
                    placeCompanion(i);
            }
        }//for

        // The camera targets the placed player.
        centerX = actorPositions[0];
        centerY = actorPositions[1];
        moveFlags = 0;
        poseFrame = 0;
        playerPose = 1;
        companionState = companionFrame = 0;
        countdownTick = 0;
        companionActive = 1;
        // playerPose and companionState were just set to 1 and 0, so both inner tests always pass. With
        // triggerGroup 0, the view is centred at x 68, half the cache width.
        if (triggerGroup == 0) {
            if (playerPose == 1 && companionState == 0) {
                scrollTo(cacheWidth >> 1, centerY);
                redrawColumns();
            }
        } else {
            if (playerPose == 1 && companionState == 0) {
                scrollTo((centerX), centerY);
                redrawColumns();
            }
        }
    }

    public void renderFrame() {
        // The view moves and the tile cache updates first. scanObjects then draws objects and
        // rebuilds visibleObjects for the next frame's collisions. The player, the companion-only
        // objects and the companion follow, and drawHud comes last; it also sets centerX and
        // centerY for the next frame's scroll.
        scrollBy(centerX, centerY);
        drawViewport();
        scanObjects();
        drawPlayer();
        drawActiveObjects();
        drawCompanion();
        drawHud();
    }

    // ── Sprite-to-sprite state settling ──────────────────────────
    public void settleSprite(int i) {
        // Only when this object is at state 0 and its linked record (byte 5) is type 3 or 6. All
        // three chains start at the linked record, and a type 3 record shows state 18 at once.
        if (objectRecords[i*12+4] == 0 && (objectRecords[objectRecords[i*12+5]*12+6] == 3 || objectRecords[objectRecords[i*12+5]*12+6] == 6)) {
            chainRecords[0] = objectRecords[i*12+5];
            chainRecords[1] = chainRecords[0];
            chainRecords[2] = chainRecords[0];
            loopIndex = 0;
            while (loopIndex < 3) {
                if (objectRecords[chainRecords[loopIndex]*12+6] == 3 && objectRecords[chainRecords[loopIndex]*12+4] != 18)
                    objectRecords[chainRecords[loopIndex]*12+4] = 18;
                loopIndex++;
            }
            // A type 6 record still at state 0 gets byte 11 set, which updateChains treats as
            // armed.
            if (objectRecords[chainRecords[0]*12+6] == 6 && objectRecords[chainRecords[0]*12+4] == 0)
                objectRecords[chainRecords[0]*12+11] = 1;
        }
        // Marks this object as used.
        objectRecords[i*12+4] = 1;
    }

    // ── One-shot trigger that remembers the linked sprite ────────
    public void armSprite(int i) {
        // One run at a time: the call is ignored while lastSoundIndex is set, or when this object
        // has already fired.
        if (lastSoundIndex == -1 && objectRecords[i*12+11] == 0) {
            objectRecords[i*12+11] = 1;
            objectRecords[i*12+4] = 29;
            lastSoundIndex = objectRecords[i*12+5];
        }
    }

    // ── Effect on the linked sprite, by its type ─────────────────
    public void applyEffect(int i) {
        // The effect depends on the linked record's type. Type 26 moves its y offset up 4 pixels,
        // to at most -32, so eight calls from 0 reach the limit.
        if (objectRecords[objectRecords[i*12+5]*12+6] == 26) {
            if (objectRecords[objectRecords[i*12+5]*12+9] > -32)
                objectRecords[objectRecords[i*12+5]*12+9] -= 4;
        } else if (objectRecords[objectRecords[i*12+5]*12+6] == 24) {
            // Type 24: this record and the consecutive type-24 records after it take state 12.
            objectRecords[objectRecords[i*12+5]*12+4] = 12;
            cursorY = objectRecords[i*12+5];
            while (cursorY+1 < objectCount && objectRecords[(cursorY+1)*12+6] == 24) {
                objectRecords[(cursorY+1)*12+4] = 12;
                cursorY++;
            }
        } else if (objectRecords[objectRecords[i*12+5]*12+6] == 27) {
            // Type 27: the linked platform takes the first free activeSlots entry for moveObjects
            // and its rider byte is cleared. Bit 16 on this object keeps it from being started
            // twice.
            slotIndex = 0;
            while (slotIndex < 2) {
                if (activeSlots[slotIndex] == -1 && (objectRecords[i*12+7] & 16) == 0) {
                    activeSlots[slotIndex] = objectRecords[i*12+5];
                    objectRecords[activeSlots[slotIndex]*12+5] = 0;
                    objectRecords[i*12+7] |= 16;
                    return;
                }
                slotIndex++;
            }
        }
    }

    // ── Sprite release and unlock ─────────────────────────────────
    public void releaseSprite(int i) {
        // Type 28 objects with a link undo applyEffect: their state returns to 0, a raised type-26
        // record moves back down 4, and a type-24 run returns to state 0.
        if (objectRecords[i*12+6] == 28 && objectRecords[i*12+5] > -1) {
            objectRecords[i*12+4] = 0;
            if (objectRecords[objectRecords[i*12+5]*12+9] < 0)
                objectRecords[objectRecords[i*12+5]*12+9] += 4;
            if (objectRecords[objectRecords[i*12+5]*12+6] == 24) {
                objectRecords[objectRecords[i*12+5]*12+4] = 0;
                cursorY = objectRecords[i*12+5];
                while (cursorY+1 < objectCount && objectRecords[(cursorY+1)*12+6] == 24) {
                    objectRecords[(cursorY+1)*12+4] = 0;
                    cursorY++;
                }
            }
            if (objectRecords[objectRecords[i*12+5]*12+6] == 27) {
                // For a type 27 link, the state shows through bit 16 whether the platform was
                // started.
                if ((objectRecords[i*12+7] & 16) == 0)
                    objectRecords[i*12+4] = 0;
                else objectRecords[i*12+4] = 1;
            }
        }
    }

    // ── Primary collision detection ────────────────────────────────
    public void handleCollisions() {
        // Two probes against the visible objects. actorStates[6] comes from hitTest one velocity
        // step below the feet; once that hits, actorStates[7] comes from checkCollision one pixel
        // above them. Objects with flag bit 2 are skipped here.
        loopIndex = 0;
        while (loopIndex < visibleCount) {
            if ((objectRecords[visibleObjects[loopIndex]*12+7] & 2) == 0) {
                if (actorStates[6] == 0) {
                    // The hero box is 15 wide from x-5 when playerPose is 5, else 10 wide from x-4.
                    // It is 20 tall in both cases.
                    if (playerPose == 5)
                        actorStates[6] = hitTest(actorPositions[0]-5, actorPositions[1]+velocityY, (byte) 15, (byte) 20, visibleObjects[loopIndex], objectRecords[visibleObjects[loopIndex]*12+10], (byte) 1);
                    else actorStates[6] = hitTest(actorPositions[0]-4, actorPositions[1]+velocityY, (byte) 10, (byte) 20, visibleObjects[loopIndex], objectRecords[visibleObjects[loopIndex]*12+10], (byte) 1);
                    // Applies the code found for this object.
                    checkCollisions(loopIndex, 1, 6);
                    if (actorStates[6] != 0) {
                        lastSprite = loopIndex;
                        // Rescan so the second probe also sees sprites before the one landed on.
                        // The increment below makes the rescan resume at index 0.
                        loopIndex = -1;
                    }
                } else {
                    // The object already found by the first probe is not tested again.
                    if (actorStates[7] == 0 && lastSprite != loopIndex) {
                        if (playerPose == 5)
                            actorStates[7] = checkCollision(actorPositions[0]-5, actorPositions[1]-1, (byte) 15, (byte) 20, visibleObjects[loopIndex], objectRecords[visibleObjects[loopIndex]*12+10], (byte) 1);
                        else actorStates[7] = checkCollision(actorPositions[0]-4, actorPositions[1]-1, (byte) 10, (byte) 20, visibleObjects[loopIndex], objectRecords[visibleObjects[loopIndex]*12+10], (byte) 1);
                    }
                    // Of the second probe's codes, only 15 is applied here.
                    if (actorStates[7] == 15) checkCollisions(loopIndex, 1, 7);
                }
                // Stops once both probes hold a result.
                if (actorStates[6] != 0 && actorStates[7] != 0) return;
            }
            loopIndex++;
        }
    }

    // ── Tile lookup ───────────────────────────────────────────────
    public void alignToTiles() {
        // Tile classes 3 pixels left and right of the feet.
        actorStates[3] = tileAt(actorPositions[0]-3, actorPositions[1]-1);
        actorStates[4] = tileAt(actorPositions[0]+3, actorPositions[1]-1);
        // Triggers whose x lies left of the player count for the player.
        markTriggers(actorPositions[0], actorPositions[1]-20, 1);
        // Class 6 beside a foot pushes the player 3 pixels away from it.
        if (actorStates[3] == 6) actorPositions[0] += 3;
        if (actorStates[4] == 6) actorPositions[0] -= 3;
        // Class 2 under the player counts as empty for the player; updateActors treats it as
        // ground for the companion.
        if (actorStates[0] == 2) actorStates[0] = 0;
    }

    public void countTrigger(int which, int index) {
        // Side 1 counts for the player, other sides for the companion.
        if (which == 1) playerTriggers++;
        else companionTriggers++;
        if (playerTriggers == companionTriggers) {
            // Sound 2 plays when both sides have passed the same number.
            playSound(2, 0, musicVolume, 1);
        }
        // Even totals select the restart pair: total 4 sets triggerGroup 4, whose records place
        // the player and the companion on restart. An odd total leaves it as it was.
        if (playerTriggers + companionTriggers == 2) {
            triggerGroup = 2;
        } else if (playerTriggers + companionTriggers == 4) {
            triggerGroup = 4;
        } else if (playerTriggers + companionTriggers == 6) {
            triggerGroup = 6;
        } else if (playerTriggers + companionTriggers == 8) {
            triggerGroup = 8;
        }
        // triggers has three entries per index. A third entry of 1 forces the counter just hit to
        // 5, after the checks above, so it first counts at the next call.
        if (triggers[3 * index + 2] == 1) {
            if (which == 1) {
                playerTriggers = 5;
            } else {
                companionTriggers = 5;
            }
        }
    }

    // ── Places the hero beside the sprite's box: 6 = to its right, 5 = to its left ──
    public int computeSideX(int code, int box) {
        // For 6 the player goes 4 pixels right of the box's right edge: spriteX 100 with box width
        // 16 gives 120. For other codes he goes 4 pixels left of spriteX.
        if (code == 6) {
            actorPositions[0] = spriteX + hitboxTable[(box << 2) + 2] + 4;
            return 6;
        }
        actorPositions[0] = spriteX - 4;
        return 5;
    }

    // ── Per-sprite-type collision response normalizer
    public int collisionCode(int code, int base, int flag, int box) {
        // Applies unless type plus state is 12 to 15, a test skipped for type 27. With moveFlags
        // bit 2, types 0, 35, 34, 1 and 11 get their own codes, and types 2 and 4 report 10 or 15
        // while untouched. Without bit 2, flag 1 pushes the player beside the box and other flags
        // give 2.
        if (objectRecords[base + 6] == 27 || (objectRecords[base + 6] + objectRecords[base + 4] != 12 && objectRecords[base + 6] + objectRecords[base + 4] != 13
                && objectRecords[base + 6] + objectRecords[base + 4] != 14 && objectRecords[base + 6] + objectRecords[base + 4] != 15)) {
            if ((moveFlags & 2) != 0) {
                if (objectRecords[base + 6] == 0)
                    return 8;
                else if (objectRecords[base + 6] == 35)
                    return 24;
                else if (objectRecords[base + 6] == 34)
                    return 25;
                else if (objectRecords[base + 6] == 1)
                    return code;
                else if (objectRecords[base + 6] == 11)
                    return code;
                else if (objectRecords[base + 6] == 2) {
                    if (objectRecords[base + 11] == 0) {
                        return 10;
                    } else if (flag == 1)
                        return computeSideX(code, box);
                    else return 2;
                } else if (objectRecords[base + 6] == 4) {
                    if (objectRecords[base + 4] == 0) {
                        return 15;
                    } else if (flag == 1)
                        return computeSideX(code, box);
                    else return 2;
                }
            } else if (flag == 1)
                return computeSideX(code, box);
            else return 2;
        }
        // Other types in the action pose, and the excluded states, report no contact.
        return 0;
    }

    // ── Pickup handling: dispatch by sprite type
    public int collectPickup(int idx) {
        // Types 10 and 35 stay in place and report 7. Type 35 adds 9 to coins on every touch.
        if (objectRecords[idx + 6] == 10) return 7;
        if (objectRecords[idx + 6] == 35) {
            coins += 9;
            return 7;
        }
        // Type 33 is the gem: code 23 lets checkCollisions hide it and update gemMask.
        if (objectRecords[idx + 6] == 33) return 23;
        // Other pickups are hidden, their type set to 0, and a life is added; 0 means no further
        // reaction.
        objectRecords[idx + 7] |= 1;
        objectRecords[idx + 6] = 0;
        lives++;
        return 0;
    }

    // ── Inline helper: read a sprite's two 16-bit little-endian words into spriteX/spriteY
    public void readSpritePos(int idx) {
        // Little-endian words at bytes 0-1 and 2-3.
        spriteX = byteToInt(objectRecords[idx + 0]);
        spriteX += byteToInt(objectRecords[idx + 0 + 1]) << 8;
        spriteY = byteToInt(objectRecords[idx + 2]);
        spriteY += byteToInt(objectRecords[idx + 2 + 1]) << 8;
    }

    // ── Inline helper: read a sprite's two 16-bit words into offX/cursorX
    public void readSpriteOffset(int idx) {
        // Same layout read into offX and cursorX, so a second position can be held next to spriteX
        // and spriteY.
        offX = byteToInt(objectRecords[idx + 0]);
        offX += byteToInt(objectRecords[idx + 0 + 1]) << 8;
        cursorX = byteToInt(objectRecords[idx + 2]);
        cursorX += byteToInt(objectRecords[idx + 2 + 1]) << 8;
    }

    // ── Inline helper: read a sprite's two 16-bit words into cursorY/distance
    public void readSpriteLink(int idx) {
        // Same layout read into cursorY and distance.
        cursorY = byteToInt(objectRecords[idx + 0]);
        cursorY += byteToInt(objectRecords[idx + 0 + 1]) << 8;
        distance = byteToInt(objectRecords[idx + 2]);
        distance += byteToInt(objectRecords[idx + 2 + 1]) << 8;
    }

    // ── Inline helper: read an 8-byte record into actorPositions[2..3]
    //   (x word, y word plus the extra byte at offset 4)
    public void placeCompanion(int idx) {
        // Byte 4 is added to y as an extra offset.
        actorPositions[2] = byteToInt(eventRecords[idx * 8 + 0]);
        actorPositions[2] += byteToInt(eventRecords[idx * 8 + 0 + 1]) << 8;
        actorPositions[3] = byteToInt(eventRecords[idx * 8 + 2]);
        actorPositions[3] += byteToInt(eventRecords[idx * 8 + 2 + 1]) << 8;
        actorPositions[3] += byteToInt(eventRecords[idx * 8 + 4]);
    }

    public void placePlayer(int idx) {
        // Same as placeCompanion, but writes the player's x and y.
        actorPositions[0] = byteToInt(eventRecords[idx * 8 + 0]);
        actorPositions[0] += byteToInt(eventRecords[idx * 8 + 0 + 1]) << 8;
        actorPositions[1] = byteToInt(eventRecords[idx * 8 + 2]);
        actorPositions[1] += byteToInt(eventRecords[idx * 8 + 2 + 1]) << 8;
        actorPositions[1] += byteToInt(eventRecords[idx * 8 + 4]);
    }

    // ── Picks the starting pose from flag bit 8
    public void setStartPose() {
        // Bit 8 means facing left, which gives pose 0; otherwise pose 1.
        if ((moveFlags & 8) != 0) {
            poseFrame = 0;
            playerPose = 0;
        } else {
            playerPose = 1;
            poseFrame = 0;
        }
    }

    // ── Tile lookup: 4×4 block grid index, block → tile symbol
    public byte tileAt(int x, int y) {
        // Tiles are 8 pixels and blocks 4 x 4 tiles. x 100, y 45 is tile column 12, row 5, which
        // is cell (0, 1) of block (3, 1).
        blockX = x >> 3;
        blockY = y >> 3;
        cellColumn = blockX & 3;
        cellRow = blockY & 3;
        blockX >>= 2;
        blockY >>= 2;
        blockIndex = blockX + blockY * blocksPerRow;
        // 16 tile codes per block, stored row by row.
        tileCode = (blockMap[blockIndex] << 4) + cellColumn + (cellRow << 2);
        tileCode = blockTiles[tileCode];
        // blockTiles is signed, so entries above 127 are brought back to 128..255 before indexing
        // tileProperties.
        if (tileCode < 0) tileCode += 256;
        // The low nibble of the property byte is the collision class; blitTile uses the high
        // nibble as the palette row.
        tileCode = tileProperties[tileCode] & 0xF;
        // Pixel origin of the looked-up cell. In the x=100, y=45 example this gives cellLeft 96
        // and cellTop 40, the values of x and y rounded down to a multiple of 8.
        cellTop = blockY * 32 + cellRow * 8;
        cellLeft = blockX * 32 + cellColumn * 8;
        return (byte) tileCode;
    }

    // ── Collision detection ───────────────────────────────────────
    // Returns a reaction code, 0 when nothing is hit
    public byte hitTest(int x, int y, byte wide, byte tall, byte idx, byte box, byte dir) {
        // Probes a box wide pixels wide and reaching tall pixels up from (x, y) against object
        // idx, using hitbox kind box. dir 1 is the player probe, other values the companion probe.
        // 0 means no contact, 1 and 2 plain standing, 5 and 6 a side push, 7 and 23 pickups; other
        // codes name the reaction checkCollisions applies.
        cellBase = idx * 12;
        readSpritePos(cellBase);
        // The object's box starts at its position plus the hitbox offsets. Type 27 platforms also
        // move by their x offset in byte 4, and every object moves by its y offset in byte 9.
        spriteX += hitboxTable[(box << 2) + 0];
        if (objectRecords[cellBase + 6] == 27) {
            spriteX += objectRecords[cellBase + 4];
            spriteY += hitboxTable[(box << 2) + 1] + objectRecords[cellBase + 9];
        } else {
            spriteY += hitboxTable[(box << 2) + 1] + objectRecords[cellBase + 9];
        }
        // The player probe lowers the box by 3 pixels; the companion probe raises it by 1.
        if (dir == 1)
            spriteY += 3;
        else spriteY--;
        // Pickups are type 10, type 33, or a non-platform whose type plus state is 10 or 16. They
        // use the fixed size of hitbox kind 2, hitboxTable[10] and [11], 10 by 10, with a 4-pixel
        // margin added for the sum 16.
        if (objectRecords[cellBase + 6] == 10 || (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 10 && objectRecords[cellBase + 6] != 27) ||
                objectRecords[cellBase + 6] == 33 || (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 16 && objectRecords[cellBase + 6] != 27)) {
            hitMargin = 0;
            if (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 16) hitMargin = 4;
            // Horizontal overlap when either edge of the probe lies inside the box or the probe
            // spans it. Vertical overlap when the box's top or bottom lies strictly inside the
            // probe's height.
            if (((x >= spriteX && x <= spriteX + hitboxTable[10] + hitMargin) || (x + wide >= spriteX && x + wide <= spriteX + hitboxTable[10] + hitMargin)
                    || (x < spriteX && x + wide >= spriteX + hitboxTable[10] + hitMargin)) && ((spriteY < y && spriteY > y - tall)
                    || (spriteY + (hitboxTable[11] + hitMargin) < y && spriteY + (hitboxTable[11] + hitMargin) > y - tall)))
                return (byte) collectPickup(cellBase);
        } else {
            // Horizontal overlap against the object's own box width.
            if (((x >= spriteX && x <= spriteX + hitboxTable[(box << 2) + 2]) || (x + wide >= spriteX && x + wide <= spriteX + hitboxTable[(box << 2) + 2])
                    || (x < spriteX && x + wide >= spriteX + hitboxTable[(box << 2) + 2]))) {
                // Landing band. y - spriteY must lie in (-4, limit], where the limit is velocityY
                // for dir 1 and 4 otherwise. A larger limit catches a faster fall.
                verticalGap = (byte) (y - spriteY);
                if (dir == 1) hitMargin = (byte) velocityY;
                else hitMargin = 4;
                // Inside the landing band.
                if (verticalGap <= hitMargin && verticalGap > -4) {
                    // For the companion, some types answer before the centre test. Untouched type
                    // 4 gives 15, and type 2 snaps the companion and gives 10. Type 27 sets its
                    // rider byte and gives 22 when the platform holds an active slot, else 2.
                    if (dir != 1) {
                        if (objectRecords[cellBase + 6] == 4 && objectRecords[cellBase + 4] == 0) return 15;
                        else if (objectRecords[cellBase + 6] == 2) {
                            actorPositions[3] = spriteY;
                            return 10;
                        } else if (objectRecords[cellBase + 6] == 27) {
                            actorPositions[3] = spriteY;
                            objectRecords[cellBase + 5] = 1;
                            if (activeSlots[0] != idx && activeSlots[1] != idx) return 2;
                            return 22;
                        } else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 14 && objectRecords[cellBase + 6] != 27) ||
                                (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 15 && objectRecords[cellBase + 6] != 27)) {
                            if (y > spriteY + 17) return 0;
                            else actorPositions[3] = spriteY;
                            return 2;
                        }
                    }

                    // A landing also needs the half-width box from x - 2 to overlap, so the
                    // probe's middle must be over the box.
                    int left = actorPositions[0] - 2;
                    if ((left + (wide >> 1) >= spriteX && left + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2]) ||
                            (left < spriteX && left + (wide >> 1) >= spriteX + hitboxTable[(box << 2) + 2]) ||
                            (left >= spriteX && left <= spriteX + hitboxTable[(box << 2) + 2]) ||
                            (left >= spriteX && left + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2])) {
                        // Types 25 and 28 report 20 and 21 without snapping.
                        if (objectRecords[cellBase + 6] == 25 || objectRecords[cellBase + 6] == 28) {
                            if (objectRecords[cellBase + 6] == 25) return 20;
                            else if (objectRecords[cellBase + 6] == 28) return 21;
                        } else if ((moveFlags & 1) == 0) {
                            // Other landings snap the actor's y to the box top unless moveFlags
                            // bit 1, airborne, is set.
                            if (dir == 1) actorPositions[1] = spriteY;
                            else actorPositions[3] = spriteY;
                        }
                        // The code then follows the type, or type plus state.
                        if (objectRecords[cellBase + 6] == 0) return 8;
                        else if (objectRecords[cellBase + 6] == 35) return 24;
                        else if (objectRecords[cellBase + 6] == 34) return 25;
                        else if ((objectRecords[cellBase + 6] == 27)) {
                            if (dir == 1) {
                                actorPositions[1] = spriteY;
                                return 22;
                            } else {
                                actorPositions[3] = spriteY;
                                objectRecords[cellBase + 5] = 1;
                                if (activeSlots[0] != idx && activeSlots[1] != idx) return 2;
                                else return 22;
                            }
                        } else if (objectRecords[cellBase + 6] == 1) return 9;
                        else if (objectRecords[cellBase + 6] == 2) return 10;
                        else if (objectRecords[cellBase + 6] == 11) {
                            if (dir == 1) return 1;
                            else return 2;
                        } else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 14 && objectRecords[cellBase + 6] != 27) ||
                                (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 15 && objectRecords[cellBase + 6] != 27)) {
                            if (dir == 1) return 1;
                            else if (y > spriteY + 17) return 0;
                            else actorPositions[3] = spriteY;
                            return 2;
                        } else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 12 && objectRecords[cellBase + 6] != 27) ||
                                (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 13 && objectRecords[cellBase + 6] != 27)) {
                            return 12;
                        } else if (objectRecords[cellBase + 6] == 3) return 13;
                        else if (objectRecords[cellBase + 6] == 6) return 14;
                        else if (objectRecords[cellBase + 6] == 4) return 15;
                        else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 24 && objectRecords[cellBase + 6] != 27)) return 18;
                        else if (objectRecords[cellBase + 6] == 26) return 19;
                        else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 36 && objectRecords[cellBase + 6] != 27)) return 0;
                        // Remaining types report plain standing.
                        if (dir == 1) return 1;
                        else return 2;
                    }

                } else if ((spriteY >= y && spriteY >= y - tall) || (spriteY + hitboxTable[(box << 2) + 3] <= y && spriteY + hitboxTable[(box << 2) + 3] <= y - tall)) {
                } else {
                    // Vertical overlap without a landing: a side contact.
                    if (dir != 1) {
                        if (objectRecords[cellBase + 6] == 2) {
                            actorPositions[3] = spriteY;
                            return 10;
                        } else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 14 && objectRecords[cellBase + 6] != 27) ||
                                (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 15 && objectRecords[cellBase + 6] != 27)) {
                            if (y > spriteY + 17) return 0;
                            else actorPositions[3] = spriteY;
                            return 2;
                        }
                    }
                    if (objectRecords[cellBase + 6] == 28) return 21;
                    else if (objectRecords[cellBase + 6] == 25 && dir == 1) return 20;
                    else if (objectRecords[cellBase + 6] == 26) return 19;
                    else if (objectRecords[cellBase + 6] == 6) return 14;
                    else if (objectRecords[cellBase + 6] == 3) return 13;
                    else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 24 && objectRecords[cellBase + 6] != 27)) return 18;
                    else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 36 && objectRecords[cellBase + 6] != 27)) return 0;
                    else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 14 && objectRecords[cellBase + 6] != 27) ||
                            (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 15 && objectRecords[cellBase + 6] != 27)) {
                        if (dir == 1) return 0;
                        else if (y > spriteY + 17) return 0;
                        else actorPositions[3] = spriteY;
                        return 2;
                    } else if ((objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 12 && objectRecords[cellBase + 6] != 27) ||
                            (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 13 && objectRecords[cellBase + 6] != 27)) return 0;
                    else if (objectRecords[cellBase + 6] != 27) {
                        // The side comes from the probe's left edge: left of the box gives 5,
                        // otherwise 6, through collisionCode.
                        if (x < spriteX) return (byte) collisionCode(5, cellBase, dir, box);
                        else return (byte) collisionCode(6, cellBase, dir, box);
                    } else if (dir != 1) {
                        // Companion against a type 27 platform: a narrower test 2 pixels further
                        // right, and a hit counts as riding it.
                        spriteX += 2;
                        if ((x + (wide >> 1) >= spriteX && x + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2]) ||
                                (x < spriteX && x + (wide >> 1) >= spriteX + hitboxTable[(box << 2) + 2]) ||
                                (x >= spriteX && x <= spriteX + hitboxTable[(box << 2) + 2]) ||
                                (x >= spriteX && x + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2])) {
                            actorPositions[3] = spriteY;
                            objectRecords[cellBase + 5] = 1;
                            if (activeSlots[0] != idx && activeSlots[1] != idx) return 2;
                            return 22;
                        }
                    }
                }
            }
        }
        return 0;
    }



    // Tests a box at (x, y) of the given size against the sprite in the given slot and returns a hit code
    public byte checkCollision(int x, int y, byte wide, byte tall, byte idx, byte box, byte dir) {
        // Records in objectRecords are 12 bytes and hitbox kinds are 4 bytes, so box must be 0..9 for
        // the 40-byte table. For example, slot 3 starts at byte 36 and kind 2 at byte 8.
        cellBase = idx * 12;
        // Box placement as in hitTest.
        readSpritePos(cellBase);
        spriteX += hitboxTable[(box << 2) + 0];
        if (objectRecords[cellBase + 6] == 27) {
            spriteX += objectRecords[cellBase + 4];
            spriteY += hitboxTable[(box << 2) + 1] + objectRecords[cellBase + 9];
        } else {
            spriteY += hitboxTable[(box << 2) + 1] + objectRecords[cellBase + 9];
        }
        // Only the player direction lowers the box; the other direction keeps it, while hitTest
        // raises it.
        if (dir == 1) {
            spriteY += 3;
        }
        hitMargin = (byte) velocityY;
        verticalGap = (byte) (y - spriteY);
        // Pickups here are only type 10 or a non-platform whose type plus state is 10; other
        // objects, including type 33, use their own box.
        if (objectRecords[cellBase + 6] != 10
                && (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] != 10 || objectRecords[cellBase + 6] == 27)) {
            if (x >= spriteX && x <= spriteX + hitboxTable[(box << 2) + 2]
                    || x + wide >= spriteX && x + wide <= spriteX + hitboxTable[(box << 2) + 2]
                    || x < spriteX && x + wide >= spriteX + hitboxTable[(box << 2) + 2]) {
                // The landing test needs a vertical gap of 1 up to velocityY. While
                // velocityY is zero or negative (checkCollisions sets it to -5 or -9), it can
                // never pass, so only the side test in the else branch is tried. verticalGap is a
                // byte, so a gap outside -128..127 wraps.
                if (verticalGap <= velocityY && verticalGap > 0) {
                    int playerLeft = actorPositions[0] - 2;
                    // This repeats the overlap test with half the box width, starting two pixels
                    // left of actorPositions[0].
                    if (playerLeft + (wide >> 1) >= spriteX && playerLeft + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2]
                            || playerLeft < spriteX && playerLeft + (wide >> 1) >= spriteX + hitboxTable[(box << 2) + 2]
                            || playerLeft >= spriteX && playerLeft <= spriteX + hitboxTable[(box << 2) + 2]
                            || playerLeft >= spriteX && playerLeft + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2]) {
                        // Type 25 returns 20 without snapping. Type 28 neither snaps nor returns
                        // here and falls through to the checks below. Every other type snaps the
                        // player's y to the hitbox top unless moveFlags bit 1 is set.
                        if (objectRecords[cellBase + 6] != 25 && objectRecords[cellBase + 6] != 28) {
                            if ((moveFlags & 1) == 0) {
                                actorPositions[1] = spriteY;
                            }
                        } else if (objectRecords[cellBase + 6] == 25) {
                            return 20;
                        }
                        if (objectRecords[cellBase + 6] == 0) {
                            return 8;
                        }
                        if (objectRecords[cellBase + 6] == 35) {
                            return 24;
                        }
                        if (objectRecords[cellBase + 6] == 34) {
                            return 25;
                        }
                        if (objectRecords[cellBase + 6] == 27) {
                            return 1;
                        }
                        if (objectRecords[cellBase + 6] == 1) {
                            return 9;
                        }
                        if (objectRecords[cellBase + 6] == 2) {
                            return 10;
                        }
                        if (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 14 && objectRecords[cellBase + 6] != 27
                                || objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 15 && objectRecords[cellBase + 6] != 27
                                || objectRecords[cellBase + 6] == 11) {
                            return 1;
                        }
                        if (objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 12 && objectRecords[cellBase + 6] != 27
                                || objectRecords[cellBase + 6] + objectRecords[cellBase + 4] == 13 && objectRecords[cellBase + 6] != 27) {
                            return 12;
                        }
                        if (objectRecords[cellBase + 6] == 3) {
                            return 13;
                        }
                        if (objectRecords[cellBase + 6] == 6) {
                            return 14;
                        }
                        if (objectRecords[cellBase + 6] == 4) {
                            return 15;
                        }
                        // Remaining types report plain standing.
                        return 1;
                    }
                } else if ((spriteY < y || spriteY < y - tall)
                        && (spriteY + hitboxTable[(box << 2) + 3] > y || spriteY + hitboxTable[(box << 2) + 3] > y - tall)) {
                    if (objectRecords[cellBase + 6] == 6) {
                        return 14;
                    }
                    if (objectRecords[cellBase + 6] == 3) {
                        return 13;
                    }
                    if (x < spriteX) {
                        return (byte) collisionCode(5, cellBase, 1, box);
                    }
                    return (byte) collisionCode(6, cellBase, 1, box);
                }
            }
        } else if ((x >= spriteX && x <= spriteX + hitboxTable[10] || x + wide >= spriteX && x + wide <= spriteX + hitboxTable[10])
                && (spriteY < y && spriteY > y - tall || spriteY + hitboxTable[11] < y && spriteY + hitboxTable[11] > y - tall)) {
            // Pickup collision
            return (byte) collectPickup(cellBase);
        }
        return 0;
    }

    // Flags every trigger whose position lies before the limit and counts it once per side
    public void markTriggers(int limit, int other, int side) {
        // Six trigger slots are checked. The passed bit is 8 for the player and 0x40 for the
        // companion, so each side counts a trigger once; scanObjects draws markers for these bits.
        loopIndex = 0;
        while (loopIndex < 6) {
            if (triggers[3 * loopIndex + 1] != -1 && triggers[3 * loopIndex + 1] < limit) {
                // Side 1 is the player.
                if (side == 1) {
                    if ((objectRecords[triggers[3 * loopIndex + 0] * 12 + 7] & 8) == 0) {
                        objectRecords[triggers[3 * loopIndex + 0] * 12 + 7] |= 8;
                        countTrigger(side, loopIndex);
                    }
                } else if ((objectRecords[triggers[3 * loopIndex + 0] * 12 + 7] & 0x40) == 0) {
                    objectRecords[triggers[3 * loopIndex + 0] * 12 + 7] |= 0x40;
                    countTrigger(side, loopIndex);
                }
            }
            loopIndex++;
        }
    }

    // Applies the stored hit code of a contact, for the player (side 1) or for the projectile slot
    public void checkCollisions(int index, int side, int slot) {
        // Side 1 reads its code from actorStates[slot] and its sprite from visibleObjects. Any
        // other side reads actorStates[10] and nearCompanion, and puts its follow-up code in
        // slot 8.
        if (side == 1) {
            // 7 and 23 are pickups, handled at the end.
            if (actorStates[slot] != 7 && actorStates[slot] != 23) {
                if (actorStates[slot] == 24 || actorStates[slot] == 25 || actorStates[slot] == 8) {
                    // With moveFlags bit 2 set, the player state is left alone, but the sprite is
                    // still changed and queued.
                    if ((moveFlags & 2) == 0) {
                        // Bounce off the object: airborne with a second jump still possible,
                        // velocity -5, pose set by facing.
                        moveFlags |= 1;
                        moveFlags &= ~4;
                        doubleJump = 1;
                        countdownTick = 0;
                        velocityY = -5;
                        slideDir = 0;
                        if ((moveFlags & 8) != 0) {
                            playerPose = 2;
                        } else {
                            playerPose = 3;
                        }
                        poseFrame = 0;
                        actorStates[0] = 0;
                    }
                    // Codes 24, 25 and 8 come from types 35, 34 and 0. updateChains finishes
                    // each one two frames later through eventIds.
                    if (actorStates[slot] == 24) {
                        // State and offsets for the finish that updateChains applies two frames
                        // later; type 0 objects go to state 32.
                        objectRecords[visibleObjects[index] * 12 + 4] = -3;
                        objectRecords[visibleObjects[index] * 12 + 5] = 6;
                        objectRecords[visibleObjects[index] * 12 + 9] = 4;
                    } else if (actorStates[slot] == 25) {
                        objectRecords[visibleObjects[index] * 12 + 5] = 6;
                        objectRecords[visibleObjects[index] * 12 + 9] = 4;
                        objectRecords[visibleObjects[index] * 12 + 4] = -2;
                    } else {
                        objectRecords[visibleObjects[index] * 12 + 4] = 32;
                    }
                    // Remember the sprite in the first free event slot
                    loopIndex = 0;
                    // First free event slot; with both taken, the sprite is not queued.
                    while (loopIndex < 2) {
                        if (eventIds[loopIndex] == -1) {
                            eventIds[loopIndex] = visibleObjects[index];
                            eventTimers[loopIndex] = 0;
                            return;
                        }
                        loopIndex++;
                    }
                    return;
                }
                // Code 9 from type 1 gives a higher bounce than codes 8, 24 and 25.
                if (actorStates[slot] == 9) {
                    if ((moveFlags & 4) != 0) {
                        moveFlags &= ~4;
                    }
                    moveFlags |= 1;
                    moveFlags &= ~4;
                    doubleJump = 1;
                    countdownTick = 0;
                    // This negative value blocks the landing test in checkCollision until
                    // velocityY rises above zero.
                    velocityY = -9;
                    // The bounce resets the ground probe result.
                    actorStates[0] = 0;
                    actorStates[slot] = 1;
                    poseFrame = 0;
                    slideDir = 0;
                    if ((moveFlags & 8) != 0) {
                        playerPose = 2;
                    } else {
                        playerPose = 3;
                    }
                } else if (actorStates[slot] == 21) {
                    // Code 21 from a type 28 object: it is switched on, and armSprite starts its
                    // linked run.
                    objectRecords[visibleObjects[index] * 12 + 4] = 1;
                    actorStates[slot] = 0;
                    // Byte 5 is used as a record index here. The view recenters only when that
                    // record is type 26 or 24 and actorPositions[2] is less than 50 pixels from actorPositions[0].
                    if (objectRecords[objectRecords[visibleObjects[index] * 12 + 5] * 12 + 6] == 26
                            || objectRecords[objectRecords[visibleObjects[index] * 12 + 5] * 12 + 6] == 24) {
                        offX = actorPositions[2] - actorPositions[0];
                        if (offX < 0) {
                            offX = -offX;
                        }
                        if (offX < 50) {
                            centerX = actorPositions[2];
                            centerY = actorPositions[3] - 20;
                        }
                    }
                    armSprite(visibleObjects[index]);
                } else if (actorStates[slot] == 15) {
                    applyEffect(visibleObjects[index]);
                    actorStates[slot] = 1;
                } else if (actorStates[slot] == 10) {
                    settleSprite(visibleObjects[index]);
                    actorStates[slot] = 1;
                } else if (actorStates[slot] != 13 && actorStates[slot] != 14) {
                    // Code 22: riding a type 27 platform.
                    if (actorStates[slot] == 22) {
                        shootTarget = visibleObjects[index];
                    } else if (actorStates[slot] != 18 && actorStates[slot] != 19) {
                        // Other codes: a type 28 object releases its link and recentres the camera
                        // on the player, and a type 25 object returns to state 0.
                        if (objectRecords[visibleObjects[index] * 12 + 6] == 28) {
                            centerX = actorPositions[0];
                            centerY = actorPositions[1];
                            releaseSprite(visibleObjects[index]);
                        }
                        shootTarget = -1;
                        if (objectRecords[visibleObjects[index] * 12 + 6] == 25) {
                            objectRecords[visibleObjects[index] * 12 + 4] = 0;
                        }
                    } else {
                        // Codes 18 and 19 end in class 16, the lost-life class.
                        actorStates[slot] = 0;
                        actorStates[0] = 16;
                    }
                } else {
                    // Codes 13 and 14 start chain 0 of updateChains at this sprite.
                    chainRecords[0] = visibleObjects[index];
                    actorStates[slot] = 0;
                    actorStates[0] = 16;
                }
            } else {
                // Collected: coin or gem
                objectRecords[visibleObjects[index] * 12 + 7] |= 1;
                if (actorStates[slot] == 7) {
                    coins++;
                } else {
                    // Each gem sets bit stageIndex in gemMask. gemCount counts every gem,
                    // including one whose bit is already set.
                    gemMask |= 1 << stageIndex;
                    gemCount++;
                    gemFound = 1;
                }
            }
        } else if (actorStates[10] == 21) {
            // Companion side: codes come from actorStates[10] against nearCompanion objects, and 2
            // marks standing after an effect.
            objectRecords[nearCompanion[index] * 12 + 4] = 1;
            actorStates[10] = 0;
            armSprite(nearCompanion[index]);
        } else if (actorStates[10] == 15) {
            applyEffect(nearCompanion[index]);
            actorStates[10] = 2;
        } else if (actorStates[10] == 12) {
            actorStates[10] = 0;
        } else if (actorStates[10] != 13 && actorStates[10] != 14) {
            if (actorStates[10] == 10) {
                settleSprite(nearCompanion[index]);
                actorStates[10] = 2;
            } else if (actorStates[10] != 18 && actorStates[10] != 19) {
                if (actorStates[10] != 22 && objectRecords[nearCompanion[index] * 12 + 6] == 28) {
                    releaseSprite(nearCompanion[index]);
                }
            } else {
                // Codes 18 and 19 set class 17 for the companion, its lost-life class.
                actorStates[8] = 17;
            }
        } else {
            actorStates[10] = 0;
            actorStates[8] = 17;
            chainRecords[0] = nearCompanion[index];
        }
    }

    // Per-frame update of the chained sprites, the pending slot and the event timers
    public void updateChains() {
        // There are three chains. chainRecords[i] holds the current record or -1, and
        // chainSteps[i] holds its step counter. Step 0 sets the start frame, steps 1 and 2
        // animate, and step 3 sets flag bit 1 on the record and moves on. Setting the counter to
        // -1 makes the increment at the end restart it at 0. For example, type 3 shows byte 4 as
        // 18, 19, 20 and type 6 as 15, 16, 17.
        for (byte i = 0; i < 3; i++) {
            // A chain runs only while it holds a record.
            if (chainRecords[i] != -1) {
                // Byte 11 zero means normal stepping; a set byte 11 is the armed count in the else
                // branch below.
                if (objectRecords[chainRecords[i] * 12 + 11] == 0) {
                    if (chainSteps[i] > 0) {
                        if (chainSteps[i] < 3) {
                            if (chainSteps[i] == 1 && objectRecords[chainRecords[i] * 12 + 6] == 3
                                    && objectRecords[chainRecords[i] * 12 + 4] != 18) {
                                objectRecords[chainRecords[i] * 12 + 4] = 18;
                            }
                            if (objectRecords[chainRecords[i] * 12 + 6] == 3 && objectRecords[chainRecords[i] * 12 + 4] < 20) {
                                objectRecords[chainRecords[i] * 12 + 4]++;
                            }
                            if (objectRecords[chainRecords[i] * 12 + 6] == 6 && objectRecords[chainRecords[i] * 12 + 4] < 17) {
                                objectRecords[chainRecords[i] * 12 + 4]++;
                            }
                        } else {
                            objectRecords[chainRecords[i] * 12 + 7] |= 1;
                            // Chain 2 looks for another type 3 or 6 record at the same x word;
                            // finding one restarts the chain there at step 0.
                            if (i != 0 && i != 1) {
                                readSpriteOffset(chainRecords[2] * 12);
                                byte oldLinkId = chainRecords[2];
                                // Find the next linked sprite close below
                                for (byte k = 0; k < objectCount; k++) {
                                    readSpriteLink(k * 12);
                                    innerTX += objectRecords[k * 12 + 9];
                                    // A type 4 match only stores targetTX. chainRecords[2] stays
                                    // the same, so the check after the loop ends the chain.
                                    if (chainRecords[2] != k && offX == cursorY && cursorX - innerTX > 0 && cursorX - innerTX < 16) {
                                        if (objectRecords[k * 12 + 6] == 6 || objectRecords[k * 12 + 6] == 3) {
                                            chainRecords[2] = k;
                                            chainSteps[i] = 0;
                                            break;
                                        }
                                        if (objectRecords[k * 12 + 6] == 4) {
                                            targetTX = k;
                                            break;
                                        }
                                    }
                                }
                                if (oldLinkId == chainRecords[2]) {
                                    chainSteps[i] = -1;
                                    chainRecords[2] = -1;
                                }
                            } else {
                                // Chains 0 and 1 step to the previous and next record index. They
                                // continue while that record is type 3 or 6 with an x within 16
                                // pixels: x 200 then 188 is a gap of 12, so the chain continues.
                                readSpriteOffset(chainRecords[i] * 12);
                                if (i == 0) {
                                    if (chainRecords[i] > 0) {
                                        chainRecords[i]--;
                                    }
                                } else if (chainRecords[i] < objectCount) {
                                    chainRecords[i]++;
                                }
                                if (objectRecords[chainRecords[i] * 12 + 6] != 6 && objectRecords[chainRecords[i] * 12 + 6] != 3) {
                                    chainRecords[i] = -1;
                                    chainSteps[i] = -1;
                                } else {
                                    readSpriteLink(chainRecords[i] * 12);
                                    innerTX = offX - cursorY;
                                    if (innerTX < 0) {
                                        innerTX = -innerTX;
                                    }
                                    if (innerTX < 16) {
                                        chainSteps[i] = -1;
                                    } else {
                                        chainRecords[i] = -1;
                                        chainSteps[i] = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        if (objectRecords[chainRecords[i] * 12 + 6] == 3) {
                            objectRecords[chainRecords[i] * 12 + 4] = 18;
                        }
                        if (objectRecords[chainRecords[i] * 12 + 6] == 6) {
                            objectRecords[chainRecords[i] * 12 + 4] = 15;
                        }
                    }
                    chainSteps[i]++;
                } else if ((objectRecords[chainRecords[i] * 12 + 6] == 3 || objectRecords[chainRecords[i] * 12 + 6] == 6)
                        && (i == 1 && chainRecords[1] != chainRecords[0] || i == 0 || i == 2 && chainRecords[2] != chainRecords[0])) {
                    if (objectRecords[chainRecords[i] * 12 + 4] < 3) {
                        objectRecords[chainRecords[i] * 12 + 4]++;
                    } else {
                        objectRecords[chainRecords[i] * 12 + 11] = 0;
                        objectRecords[chainRecords[i] * 12 + 4] = 15;
                    }
                }
            }
        }
        // Walks a run of consecutive type 12 records, one per frame, setting state 2. A type 13
        // record ends the run, and any other type stops it.
        if (lastSoundIndex != -1) {
            if (objectRecords[lastSoundIndex * 12 + 6] != 13 && objectRecords[lastSoundIndex * 12 + 6] != 12) {
                lastSoundIndex = -1;
            } else if (objectRecords[lastSoundIndex * 12 + 6] != 13 && objectRecords[lastSoundIndex * 12 + 6] == 12) {
                objectRecords[lastSoundIndex * 12 + 4] = 2;
                lastSoundIndex++;
            } else {
                objectRecords[lastSoundIndex * 12 + 4] = 2;
                lastSoundIndex = -1;
            }
        }
        // Two frames after a contact, queued objects finish. Types 34 and 35 take states -18 and
        // -25, which make scanObjects add their byte 5 x offset, and type 0 objects are hidden.
        for (byte i = 0; i < 2; i++) {
            if (eventIds[i] != -1) {
                eventTimers[i]++;
                if (eventTimers[i] == 2) {
                    if (objectRecords[eventIds[i] * 12 + 6] == 34) {
                        objectRecords[eventIds[i] * 12 + 4] = -18;
                        eventIds[i] = -1;
                        eventTimers[i] = -1;
                    } else if (objectRecords[eventIds[i] * 12 + 6] == 35) {
                        objectRecords[eventIds[i] * 12 + 4] = -25;
                        eventIds[i] = -1;
                        eventTimers[i] = -1;
                    } else if (objectRecords[eventIds[i] * 12 + 6] == 0) {
                        objectRecords[eventIds[i] * 12 + 7] |= 1;
                        eventIds[i] = -1;
                        eventTimers[i] = -1;
                    }
                }
            }
        }
    }

    public void loadSlot(int index) {
        // The current slot is not read again.
        if (index == currentSlot) {
            return;
        }

        // Each slot has its own record store: "S1" to "S3" for index 0 to 2.
        StringBuffer rsName = new StringBuffer().append('S').append(index + 1);
        byte[] data;
        currentSlot = index;
        data = this.loadRecord(rsName.toString(), 0);
        // Bytes 0-3 must hold 13, the marker saveProgress writes; otherwise the slot starts fresh
        // with 3 lives. hintUsed 1 on a fresh slot sends slot selection straight to name entry.
        if (data == null || readInt(data, 0) != 13) {
            gemCount = 0;
            savedCoins = 0;
            savedLives = 3;
            gemMask = 0;
            unlockedStage = 0;
            hintUsed = 1;
            return;
        }

        // Bytes 7 to 12, in the order saveProgress writes them.
        savedLives = data[7];
        savedCoins = data[8];
        gemMask = data[9];
        gemCount = data[10];
        unlockedStage = data[11];
        hintUsed = data[12];
    }

    public int loadName(int index) {
        // After three counted calls no store is read, and 0 tells the caller to keep its copy.
        if (idleTimer == 3) {
            return 0;
        }

        StringBuffer rsName = new StringBuffer().append('S').append(index + 1);

        ++idleTimer;
        byte[] data;

        data = this.loadRecord(rsName.toString(), 0);
        // A missing or unmarked slot shows the name "AAA".
        if (data == null || readInt(data, 0) != 13) {
            slotName[0] = 'A';
            slotName[1] = 'A';
            slotName[2] = 'A';
            return 1;
        }

        for (int i = 0; i < 3; ++i) {
            // Name bytes 4-6, one byte per character.
            slotName[i] = (char) data[4 + i];
        }

        return 1;
    }

    public void clearImages() {
        // Drops the 15 item images.
        for (int i = 0; i < 15; ++i) {
            itemImages[i] = null;
        }

        System.gc();
    }

    public int buildItem(Graphics g, int labelId, int index, int y, int x, int wrapWidth) {
        // Renders one menu item into an image and records its layout at index * 2: position in
        // itemPos, size in itemSize and slide start in basePos. Returns the item height.
        final int PADDING = 5;

        int itemHeight;
        int itemWidth;
        int paddingY;
        int startX;
        int startY;

        // Measuring pass: nothing is drawn without a target graphics
        int textHeight = drawWrappedText(getText(labelId), null, 64, 0, 17, 0, 0, 8, 11, wrapWidth, -1, 0, 0);
        // One pixel is added, then the height rounds up to a multiple of 8 and the text is centred
        // in it. One line at spacing 11 gives 12, rounded to 16, with paddingY (16 - 14) >> 1 = 1.
        textHeight++;
        itemHeight = (textHeight + 8 - 1) >> 3;
        itemHeight <<= 3;
        paddingY = itemHeight - (textHeight + 2);
        paddingY = paddingY >> 1;

        // Width is the widest line plus 6, rounded up to a multiple of 8: 53 gives 59, then 64.
        itemWidth = fontHeight + 6;
        itemWidth = (itemWidth + 8 - 1) >> 3;
        itemWidth <<= 3;

        // Alignment code x: 0 places the item at 15, 2 right-aligns it at 113, and other values
        // centre it in wrapWidth from x 5. wrapWidth 118 and width 64 give 32.
        if (x == 0) {
            startX = 15;
        } else if (x == 2) {
            startX = 118 - itemWidth - PADDING;
        } else {
            startX = 5 + ((wrapWidth - itemWidth) >> 1);
        }
        startY = y;

        // Item arrays hold x,y pairs at index * 2; 30 entries fit the 15 images in itemImages.
        itemPos[index << 1] = startX;
        itemPos[(index << 1) + 1] = startY;

        itemImages[index] = Image.createImage(itemWidth, itemHeight);
        Graphics imgG = itemImages[index].getGraphics();

        imgG.setColor(backColor);
        imgG.fillRect(0, 0, itemImages[index].getWidth(), itemImages[index].getHeight());
        imgG.setColor(backColor);
        imgG.drawRect(0, 0, itemImages[index].getWidth() - 1, itemImages[index].getHeight() - 1);
        // The text is drawn in colour -1 with drawMode 1, so it gets a halo in outlineColor 0,
        // centred on half the image width.
        drawWrappedText(getText(labelId), imgG, itemImages[index].getWidth() >> 1, paddingY + 1, 17, 0, 0, 8, 11, wrapWidth, -1, 1, 0);

        basePos[index << 1] = itemPos[index << 1];
        basePos[(index << 1) + 1] = itemPos[(index << 1) + 1];

        // Starting position of the slide-in animation
        if (slideDirection == 3) {
            // Slide start: direction 3 begins just right of the wrap width, 2 left of the screen,
            // 0 above it and 1 at y 113.
            basePos[index << 1] = wrapWidth + 10;
        } else if (slideDirection == 2) {
            basePos[index << 1] = -itemWidth;
        } else if (slideDirection == 0) {
            basePos[(index << 1) + 1] = -itemHeight;
        } else if (slideDirection == 1) {
            basePos[(index << 1) + 1] = 113;
        }

        itemSize[index << 1] = itemWidth;
        itemSize[(index << 1) + 1] = itemHeight;

        return itemHeight;
    }

    public void drawItem(int index, boolean vibrate, boolean drawCursors) {
        int itemX = itemPos[index << 1];
        int itemY = itemPos[(index << 1) + 1];

        if (screenPhase == 0) {
            // Slide in from basePos to itemPos, arriving at frameCount 10, e.g. halfway at 5.
            itemX = basePos[index << 1] + frameCount * (itemX - basePos[index << 1]) / 10;
            itemY = basePos[(index << 1) + 1] + frameCount * (itemY - basePos[(index << 1) + 1]) / 10;
        } else if (screenPhase == 2) {
            // Slide out towards basePos, arriving at frameCount 5.
            itemX = itemX + frameCount * (basePos[index << 1] - itemX) / 5;
            itemY = itemY + frameCount * (basePos[(index << 1) + 1] - itemY) / 5;
        }

        // A full-width strip in backColor behind the item, with lines above and below it.
        graphics.setColor(backColor);
        graphics.fillRect(0, itemY + scrollOffset, SCR_W, itemImages[index].getHeight());

        graphics.setColor(0xffffffff);
        graphics.drawLine(0, itemY + scrollOffset - 1, SCR_W, itemY + scrollOffset - 1);
        graphics.drawLine(0, itemY + scrollOffset + itemImages[index].getHeight(), SCR_W, itemY + scrollOffset + itemImages[index].getHeight());

        if (vibrate) {
            // nextInt() % 2 is -1, 0 or 1, a one-pixel jitter.
            itemX += (random.nextInt() % 2);
            itemY += ((random.nextInt() % 2));
        }

        if (index == cursorPos && drawCursors) {
            // The cursor sprites sit either side of the item and move 0 to 3 pixels with
            // animTick.
            drawSprite(itemX - getSpriteWidth(leftCursorSprite) + (animTick & 3), itemY + itemImages[index].getHeight() / 2 + scrollOffset - 3 * (getSpriteHeight(leftCursorSprite) / 4), leftCursorSprite, graphics, directGraphics);
            drawSprite(itemX + itemImages[index].getWidth() + getSpriteWidth(rightCursorSprite) - (animTick & 3), itemY + itemImages[index].getHeight() / 2 + scrollOffset - 3 * (getSpriteHeight(leftCursorSprite) / 4), rightCursorSprite, graphics, directGraphics);
        }

        // Anchor 0 is the top-left corner.
        graphics.drawImage(itemImages[index], itemX, itemY + scrollOffset, 0);

        // Recorded so screens can place decorations relative to the moving item.
        itemDrawPos[index << 1] = itemX;
        itemDrawPos[(index << 1) + 1] = itemY;
    }

    /**
     * Builds the items one per call, then lays them out, scrolls and reads keys. Returns 128 while
     * building. With a cursor it returns -1 for back, the index on select, or cursorPos | 0x80
     * while browsing. Without a cursor it returns -1 for other keys and 0 otherwise.
     */
    public int updateItems(Graphics g, final int[] labelIds, final int firstLabelId, int itemCount, int y, final boolean drawCursors, final boolean isScreen) {
        final int CURSOR_SPEED = 8;

        // One item is built per call until all of them exist
        if (itemsBuilt == 0) {
            // A fresh build clears the old images first.
            if (frameCount == 0) {
                for (int i = 0; i < 15; ++i) {
                    itemImages[i] = null;
                }

                nextItem = 0;
            }
            System.gc();

            int itemY = textTop;
            if (nextItem != 0) {
                // Each item goes 4 pixels below the previous item's bottom.
                itemY = itemPos[1 + ((nextItem - 1) << 1)] + itemSize[1 + ((nextItem - 1) << 1)] + 2 * 2;
            }

            buildItem(g, labelIds[nextItem + firstLabelId], nextItem, itemY, y, SCR_W - 10);

            ++nextItem;

            if (nextItem != itemCount) {
                return 128;
            }

            itemsBuilt = 1;

            // A short list is moved down by half the free space, e.g. textTop 20 and a 40 pixel
            // span give (108 - 20 - 40) >> 1 = 24. Horizontal slide starts move with it so items
            // slide in level.
            if (isScreen) {
                // Items end above y 108, which leaves the bottom strip free.
                int screenBottom = 113 - 5;
                if (itemPos[1 + ((nextItem - 1) << 1)] + itemSize[1 + ((nextItem - 1) << 1)] < screenBottom) {
                    final int totalHeight = screenBottom - textTop;
                    final int lastItemBottom = itemPos[1 + ((nextItem - 1) << 1)] + itemSize[1 + ((nextItem - 1) << 1)];
                    final int yDelta = totalHeight - (lastItemBottom - itemPos[1]);

                    for (int i = 0; i < nextItem; ++i) {
                        itemPos[1 + (i << 1)] += yDelta >> 1;
                        if (slideDirection == 2 || slideDirection == 3) {
                            basePos[1 + (i << 1)] += yDelta >> 1;
                        }
                    }
                }
            }

            frameCount = 0;
            // Restores the cursor this screen had last time.
            cursorPos = savedCursors[screenState];
            scrollOffset = 0;
            scrollTarget = 0;
        }

        if (screenPhase == 1) {
            // Scroll so that the selected item stays on screen
            if (cursorPos != -1) {
                // Scroll so that the selected item's bottom stays at or above 108.
                scrollTarget = 0;

                if (itemPos[(cursorPos << 1) + 1] + itemSize[(cursorPos << 1) + 1] > 113 - 5) {
                    scrollTarget = (113 - 5) - (itemPos[(cursorPos << 1) + 1] + itemSize[(cursorPos << 1) + 1]);
                }
            }

            final int dy = scrollOffset - scrollTarget;
            if (dy != 0) {
                // Eases halfway each frame: an offset of -20 heading for 0 becomes -10, then -5.
                scrollOffset -= dy >> 1;
            }
        }

        for (int i = 0; i < nextItem; ++i) {
            drawItem(i, false, drawCursors);
        }

        if (cursorPos != -1) {
            if ((pressedKeys & 0x80) != 0) {
                return -1;
            }

            if ((pressedKeys & 8) != 0) {
                cursorPos++;
            } else if ((pressedKeys & 4) != 0) {
                cursorPos--;
            } else if ((pressedKeys & 0x10) != 0) {
                return cursorPos;
            }

            // The cursor wraps at both ends.
            if (cursorPos < 0) {
                cursorPos = itemCount - 1;
            } else if (cursorPos == itemCount) {
                cursorPos = 0;
            }

            return cursorPos | 0x80;
        }

        // Scroll mode: a press moves the list 8 pixels, a held key 2 per frame.
        if ((pressedKeys & 4) != 0) {
            scrollTarget += CURSOR_SPEED;
        } else if ((pressedKeys & 8) != 0) {
            scrollTarget -= CURSOR_SPEED;
        } else if ((heldKeys & 4) != 0) {
            scrollTarget += 2;
        } else if ((heldKeys & 8) != 0) {
            scrollTarget -= 2;
        } else if (pressedKeys != 0) {
            return -1;
        }

        // Scrolling is only allowed when the first item is taller than the space below textTop.
        // The offset is kept at or below 0 and stops once that item's bottom reaches 108.
        if (itemSize[1] > 113 - textTop) {
            // Stops the first item's bottom rising above 113 - 5.
            if (scrollTarget + itemPos[1] + itemSize[1] + 5 < 113) {
                scrollTarget = (113 - 5) - itemPos[1] - itemSize[1];
            }

            if (scrollTarget > 0) {
                scrollTarget = 0;
            }
        } else {
            scrollTarget = 0;
        }

        return 0;
    }

    public int drawMenu(Graphics g, final int[] labelIds) {
        // Boxed menu used by the pause screen: items 15 pixels apart, centred on the screen.
        // Returns -1 for back, the index on select, and 128 otherwise.
        final int itemCount = labelIds.length;
        final int xBase = SCR_HALF_W;
        // Two items give a height of 34, so yBase is 64 - 17 = 47.
        final int yBase = SCR_HALF_H - ((itemCount * 15 + 2 * 2) >> 1);

        int[] itemPos = new int[itemCount];

        int maxItemWidth = 0;

        if (frameCount == 0) {
            // The font is set on the first frame and kept in the static field for later frames.
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            if (g != null) {
                g.setFont(font);
            }
        }

        for (int i = 0; i < itemCount; ++i) {
            itemPos[i] = yBase + 2 * 2 + i * 15;

            if (font.stringWidth(getText(labelIds[i]).toString()) > maxItemWidth) {
                maxItemWidth = font.stringWidth(getText(labelIds[i]).toString()) + 0 * getText(labelIds[i]).length();
            }
        }

        // 14 pixels of margin on each side for the cursor.
        maxItemWidth += 28;

        int itemHeight = itemCount * 15 + 2 * 2;

        // The frame is only drawn on the first frame, so g must be non-null then; cursorColumnX keeps the
        // left edge for later frames.
        if (frameCount == 0) {
            cursorColumnX = xBase - (maxItemWidth >> 1) - 1;
            g.setColor(0x00000000);
            g.drawRect(xBase - (maxItemWidth >> 1) - 1, yBase - 1, maxItemWidth + 1, itemHeight + 1);
        }

        // After the first frame only the cursor column is repainted
        g.setColor(backColor);
        if (frameCount == 0) {
            g.fillRect(xBase - (maxItemWidth >> 1), yBase, maxItemWidth, itemHeight);
        } else {
            if (itemCount > 1) {
                // Clears the 14-pixel cursor column so the moved cursor leaves no trace.
                g.fillRect(cursorColumnX + 1, yBase, 1 + 12 + 1, itemHeight);
            }
        }

        for (int i = 0; i < itemCount; ++i) {

            if (i == cursorPos && itemCount > 1) {
                // Sprite ids hold the sheet in the high 16 bits: 65549 is sheet 1, entry 13.
                drawSprite(cursorColumnX + 1, itemPos[i] + 5 - 6, 65549, g, directGraphics);
            }

            if (frameCount == 0) {
                // Labels are drawn on the first frame only.
                drawWrappedText(getText(labelIds[i]), g, xBase, itemPos[i], 17, 0, 0, 8, 11, 128, 0xffffff, 0, 0);
            }
        }

        if (cursorPos != -1) {
            if ((pressedKeys & 0x80) != 0) {
                return -1;
            }

            if ((pressedKeys & 8) != 0) {
                cursorPos++;
            } else if ((pressedKeys & 4) != 0) {
                cursorPos--;
            } else if ((pressedKeys & 0x10) != 0) {
                return cursorPos;
            }

            if (cursorPos < 0) {
                cursorPos = itemCount - 1;
            } else if (cursorPos == itemCount) {
                cursorPos = 0;
            }
        }

        return 128;
    }

    public void drawRow(int xBase, int yBar, int livesY, int coinsY, int gemsY, int width) {
        // Status row of the save slot: lives, coins as two digits, and gemCount, each value n
        // drawn as sprite 65536 + n. The arguments are the offsets of a sliding item and the rows'
        // y values.
        drawSprite(xBase + 2, yBar + livesY, 65556, graphics, directGraphics);
        drawSprite(xBase + 2, yBar + 113 - 6 - 16, 65549, graphics, directGraphics);
        drawSprite(xBase + 128 - 2 - 10 - 18 - 4, yBar + livesY, 65555, graphics, directGraphics);

        drawSprite(xBase + 2 + 12 + 2, yBar + livesY + 3, 65536 + savedLives, graphics, directGraphics);

        // Two-digit number
        drawSprite(xBase + 2 + 10 + 2, yBar + coinsY, 65536 + savedCoins / 10, graphics, directGraphics);
        drawSprite(xBase + 20, yBar + coinsY, 65536 + savedCoins % 10, graphics, directGraphics);

        drawSprite(xBase + width - 6, yBar + gemsY, 65536 + gemCount, graphics, directGraphics);
        drawSprite(xBase + width, yBar + gemsY, 65547, graphics, directGraphics);
        drawSprite(xBase + width + 6, yBar + gemsY, 65541, graphics, directGraphics);
    }

    // Returns 0 while editing, 1 or -1 when the entry is closed, 128 otherwise
    public int handleNameInput(char[] targetBuffer, int i) {
        // The first frame copies the target into nameBuffer and starts at position 0.
        if (frameCount == 0) {
            nameCursor = 0;
            nameBuffer = new StringBuffer().append(targetBuffer);
            return 0;
        }

        if (pressedKeys != 0) {
            // Raw codes '0' to '9' are the digit keys.
            final boolean insertDigit = !(keyCode < '0' || keyCode > '9');
            if (insertDigit) {
                // Multi-tap: repeated presses of a digit key cycle its letters
                StringBuffer charSet = getText(keyCode - '0' + 65554);
                // Text 65554 + d (group 1, entry 18 + d) lists the letters of digit d. A digit
                // different from the last one first moves to the next position.
                if (lastDigit != keyCode) {
                    if (lastDigit != 0 && nameCursor < i - 1) {
                        nameCursor++;
                    }

                    charRepeat = 0;
                    lastDigit = keyCode;
                    lastKeyFrame = frameCount;
                }
                // charRepeat counts repeats of this key, so the third press picks charSet[2],
                // wrapping by its length.
                nameBuffer.setCharAt(nameCursor, charSet.charAt(charRepeat % charSet.length()));
                return 0;
            }

            lastDigit = 0;

            // '#' cancels; '*', fire (-5) and code -10 confirm.
            switch (keyCode) {
                case '#':
                    return -1;
                case '*':
                    return 1;
                case -5:
                    return 1;
                case -10:
                    return 1;
            }

            // Text 65553 is the alphabet the up and down keys step through.
            String charSet = getText(65553).toString();
            if (keyCode == -6) {
                return 1;
            } else if (keyCode == -7) {
                return -1;
            } else if (nameCursor > 0 && keyCode == -3) {
                nameCursor--;
            } else if (nameCursor < i - 1 && keyCode == -4) {
                nameCursor++;
            } else if (keyCode == -2 || keyCode == -1) {
                // Up moves one forward and down one back, wrapping at both ends; down from index 0
                // goes to the last character.
                int charIndex = charSet.indexOf(nameBuffer.charAt(nameCursor));
                ++charIndex;

                if (keyCode == -2) {
                    charIndex -= 2;
                }

                if (charIndex >= charSet.length()) {
                    charIndex = 0;
                }

                if (charIndex < 0) {
                    charIndex = charSet.length() - 1;
                }

                nameBuffer.setCharAt(nameCursor, charSet.charAt(charIndex));

                return 0;
            }
        } else if (frameCount - lastKeyFrame > 15 && nameCursor < i - 1 && lastDigit != 0) {
            lastDigit = 0;
            charRepeat = 0;
            nameCursor++;
        }
        return 128;
    }

    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
    }

    public void hideNotify() {
        // Releases sheets, sound data and texts and clears their loadedParts bits, so paint
        // reloads them step by step on return. unloadSoundLevel(true) keeps soundLevel and resets
        // pendingSound, and freeTexts keeps textSlots, so the same sounds and text groups come
        // back.
        unloadSheets();
        loadedParts &= ~2;
        unloadSoundLevel(true);
        loadedParts &= ~1;
        loadedParts &= ~4;
        freeTexts();
        loadingBarStep = 0;
        // Settings are written as the canvas is hidden.
        saveSettings();
        hidden = true;
        resetState();
        // The next paint's increment makes paintCount 0.
        paintCount = -1;
    }

    /**
     * This clears flags and counters but does not unpause; unloadSoundLevel(true) is only called in hideNotify.
     */
    public void showNotify() {
        // Clears the load bits and restarts the sheet, sound and text cursors, so paint reloads
        // from the first item.
        loadedParts &= ~2;
        loadCursor = 0;
        loadedParts &= ~1;
        pendingSound = 0;
        loadedParts &= ~4;
        textLoadCursor = 0;
        resetState();
        paintCount = -1;
    }

    public void loadResources() {
        // No sound level is loaded yet.
        soundLevel = -1;

        InputStream is;
        short size;

        try {
            is = this.getClass().getResourceAsStream("SB");

            // SB layout: level count; a two-byte size and that many level-list bytes; a sound
            // count; one byte per sound; two shorts per sound, offset and size in S0; then the
            // text table.
            soundLevelCount = (byte) is.read();
            size = readShort(is);
            soundLevelLists = new byte[size];
            for (int i = 0; i < size; ++i) {
                soundLevelLists[i] = (byte) is.read();
            }

            soundCount = (byte) is.read();
            levelData2 = new byte[soundCount];
            for (int i = 0; i < soundCount; ++i) {
                levelData2[i] = (byte) is.read();
            }

            soundOffsets = new short[soundCount << 1];
            for (int i = 0; i < soundCount << 1; ++i) {
                soundOffsets[i] = readShort(is);
            }

            // Read in the text table: zero-terminated strings.
            int fileCount = is.read();
            stringTable = new StringBuffer[fileCount];
            for (int i = 0; i < fileCount; ++i) {
                stringTable[i] = new StringBuffer();
                int c = is.read();
                while (c != 0) {
                    stringTable[i].append((char) c);
                    c = is.read();
                }
            }

            is.close();
        } catch (IOException ioe) {
        }

        // The sound pool is sized from soundCount, so it must come after the resource is read.
        initSoundPool(2, soundCount);

        // The key rings must exist before resetState clears them.
        keyPressQueue = new int[16];
        keyReleaseQueue = new int[16];

        resetState();

        // The logical clip starts as the full screen.
        setClipRect(0, 0, SCR_W, SCR_H);

        loadedSlots = new byte[4];
        spriteSourceX = new short[4][];
        spriteSourceY = new short[4][];
        spriteWidths = new short[4][];
        spriteHeights = new short[4][];
        spriteAnchorX = new short[4][];
        spriteAnchorY = new short[4][];

        images = new Image[4];

        // Marks every sheet as not loaded; the loop increments i in its body.
        for (int i = 0; i < 4;) {
            loadedSlots[i++] = -1;
        }

        textSlots = new byte[4];
        textLanguage = 0;

        for (int i = 0; i < 4;) {
            textSlots[i++] = -1;
        }

        labels = new StringBuffer[20];

        savedCursors = new int[22];

        itemPos = new int[30];
        basePos = new int[30];
        itemDrawPos = new int[30];
        itemSize = new int[30];
        itemImages = new Image[15];

        backColors = new int[9];

        slotName = new char[3];
        slotNames = new char[9];

        // Sheet 1 goes into slot 1 here, before paint's loading loop runs.
        acquireSheet(1);

        // Background colours for the menu screens.
        backColors[0] = 0x00fa0067;
        backColors[1] = 0x00d90057;
        backColors[2] = 0x00810070;
        backColors[3] = 0x00006181;
        backColors[4] = 0x00005cc3;
        backColors[5] = 0x00198100;
        backColors[6] = 0x00008157;
        backColors[7] = 0x00d9ac00;
        backColors[8] = 0x00757575;

        // Reads the settings before the first paint.
        loadSettings();

        random = new Random();
        random2 = new Random();

        // Loading is done.
        midlet.busy = 0;
    }

    public void paint(Graphics g) {
        paintCount++;
        this.graphics = g;
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);

        this.graphics.setClip(0, 0, SCR_W, SCR_H);

        // A new screenState since the last frame resets state and records the screen we came from.
        // paintCount = 0 makes the first-frame branches below run once.
        if (prevScreenState != screenState) {
            resetState();
            lastScreenState = prevScreenState;
            prevScreenState = screenState;
            paintCount = 0;
        }

        // Stage frames read the live key mask; menus replay the queue so short taps register.
        if (screenState == 0) {
            updateKeyState();
        } else {
            advanceSlot();
        }

        // resources are loaded step by step (sounds, sheets, texts) before anything else runs
        if (loadedParts != 7) {
            // White screen on the first loading frame.
            if (paintCount == 0) {
                this.graphics.setColor(0xFFFFFF);
                this.graphics.fillRect(0, 0, SCR_W, SCR_H);
            }
            // No frame padding while loading.
            frameDelay = 0;

            // Items on the bar: a level of 3 sounds gives 1 + 3 + 1 + 4 + 1 + 4 = 14.
            int totalItems = 1 + getLevelSoundCount() + 1 + getSheetCount() + 1 + getTextSheetCount();

            // One resource per frame: sounds until done, then sheets, then texts.
            if ((loadedParts & 1) == 0 && loadNextSound()) {
                loadedParts |= 1;
            } else if ((loadedParts & 2) == 0 && loadNextSheet()) {
                loadedParts |= 2;
            } else if ((loadedParts & 4) == 0 && loadNextText()) {
                loadedParts |= 4;
            }

            // Once all three bits are set, the bar is pinned full. paintCount = -1 becomes 0
            // after the increment at the top of the next paint, so that frame runs as the first
            // frame of the current screen.
            if (loadedParts == 7) {
                loadingBarStep = totalItems;
                paintCount = -1;
            } else {
                loadingBarStep++;
            }

            // The bar fills the bottom 20 pixels.
            drawProgressBar(0, SCR_H - 20, SCR_W, 20, loadingBarStep, totalItems, 0, 0, this.graphics);
        } else {
            // While the stage runs, hidden sends the player to the pause menu (18). On a menu it
            // sets resumedFromHide for one frame, which skips the reloads that resumedFromHide == 0 guards in
            // states 2, 14 and 18.
            if (hidden) {
                if (screenState == 0) {
                    resetState();
                    screenState = 18;
                    nextScreenState = 18;
                } else {
                    resumedFromHide = 1;
                }
                hidden = false;
                paintCount = 0;
            }

            // every state but 0 is a menu screen; state 0 is the running stage
            if (screenState != 0) {
                int bgFrame = 0;
                // Menus run at 40 ms per frame.
                frameDelay = 40L;

                if (paintCount == 0) {
                    // Does nothing unless the language changed.
                    setLanguage(selectedLanguage);
                    frameCount = 0;
                    itemsBuilt = 0;
                    screenPhase = 0;

                    // Coming from the title, the stage or the -1 marker, the cursor animation
                    // restarts and items start at y 12.
                    if (lastScreenState == 2 || lastScreenState == 0 || lastScreenState == -1) {
                        animTick = 0;
                        textTop = 12;
                    }
                }

                // Screens 1, 2, 18 and 21 draw their own backgrounds; the others get the
                // background sprite and a clip from y 10 to 113.
                if (screenState != 1 && screenState != 2 && screenState != 18 && screenState != 21) {
                    animTick++;

                    // screenPhase: 0 is opening, 1 is interactive, 2 is closing. Opening ends at
                    // frame 10, or earlier on a key press, but only once itemsBuilt is 1.
                    if (screenPhase == 0) {
                        if (itemsBuilt == 1 && (frameCount == 10 || pressedKeys != 0)) {
                            screenPhase = 1;
                            pressedKeys = 0;
                        }
                    } else if (screenPhase == 2 && (frameCount == 5 || pressedKeys != 0)) {
                        frameCount = 5;
                        pressedKeys = 0;
                    }

                    // After hiding, the logical clip first covers the screen above the bottom
                    // strip.
                    if (resumedFromHide == 1) {
                        setClipRect(0, 0, SCR_W, SCR_H - 15);
                    }

                    drawSprite(SCR_HALF_W, SCR_HALF_H, 0x30002, this.graphics, this.directGraphics);
                    this.graphics.setClip(0, 10, SCR_W, SCR_H - 10 - 15);
                    setClipRect(0, 10, SCR_W, SCR_H - 10 - 15);
                } else {
                    setMessages(null, null);
                }

                // Splash: each fadeStep image stays 25 frames (frameCount 0 to 24, then -1 and
                // back to 0). Steps 0 to 2 are shown before the title screen.
                if (screenState == 1) {
                    if (fadeStep == 3) {
                        fadeStep = 0;
                        nextScreenState = 2;
                        screenState = 2;
                        // nextInt() % 9 lies in -8..8 and the abs gives 0..8, so backColors needs at
                        // least 9 entries.
                        backColor = backColors[Math.abs(random.nextInt() % 9)];
                        leftCursorSprite = 65550;
                        rightCursorSprite = 65549;
                    } else if (frameCount == 0 && screenPhase == 0) {
                        setMessages(null, null);
                        this.graphics.setClip(0, 0, SCR_W, SCR_H);
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.fillRect(0, 0, SCR_W, SCR_H);
                        drawSprite(SCR_HALF_W, SCR_HALF_H, 0x20000 + fadeStep, this.graphics, this.directGraphics);

                        // Text 65537, group 1 entry 1, is drawn over splash image 2.
                        if (0x20000 + fadeStep == 0x20002) {
                            drawWrappedText(getText(65537), this.graphics,
                                    SCR_HALF_W, 2, 17, 0,
                                    0, 8, 11,
                                    SCR_W, 0, 0, 0);
                        }
                    } else if (frameCount == 24) {
                        fadeStep++;
                        frameCount = -1;
                    }
                } else if (screenState == 2) {
                    // Title screen; 0x30002 and 0x30000 are sheet 3 entries 2 and 0.
                    if (frameCount == 0 && screenPhase == 0) {
                        clearImages();
                        setMessages(null, null);
                        this.graphics.setClip(0, 0, SCR_W, SCR_H);
                        setClipRect(0, 0, SCR_W, SCR_H);

                        drawSprite(SCR_HALF_W, SCR_HALF_H, 0x30002, this.graphics, this.directGraphics);
                        drawSprite(SCR_HALF_W, SCR_HALF_H, 0x30000, this.graphics, this.directGraphics);

                        // Settings, level 0 and music load only on a normal entry, not when
                        // resumedFromHide marks a return from hiding.
                        if (resumedFromHide == 0) {
                            loadSettings();
                            loadSoundLevel(0);
                            playSound(0, 0, musicVolume, 1);
                        }
                    }

                    if (pressedKeys != 0) {
                        unloadSoundLevel(false);

                        if (lastScreenState == 1) {
                            nextScreenState = 11;
                        } else {
                            nextScreenState = 3;
                        }
                    }
                } else if (screenState == 11) {
                    if (frameCount == 0 && screenPhase == 0) {
                        savedCursors[screenState] = selectedLanguage;
                        loadHeaderText();

                        for (int i = 0; i < 5; i++) {
                            labels[i] = new StringBuffer().append(sceneText[0][i]);
                        }

                        if (lastScreenState == 8) {
                            setMessages(getText(3), getText(4));
                        } else {
                            setMessages(getText(3), null);
                        }
                    }

                    if (screenPhase == 2) {
                        setMessages(null, null);
                    }

                    int selected = updateItems(this.graphics, loadMenuRow(12), 0, 5, 1, true, true);

                    if (selected == -1 && lastScreenState == 8) {
                        nextScreenState = 8;
                    } else if ((selected & 0x80) == 0) {
                        selectedLanguage = (byte) (selected & 0x7f);
                        setLanguage(selectedLanguage);

                        if (lastScreenState == 8) {
                            nextScreenState = 8;
                        } else {
                            nextScreenState = 12;
                        }

                        saveSettings();
                    }
                } else if (screenState == 12) {
                    if (frameCount == 0) {
                        setMessages(null, null);
                        setClipRect(0, 0, SCR_W, SCR_H);
                    }

                    drawWrappedText(getText(65536), this.graphics,
                            SCR_HALF_W, SCR_HALF_H, 17, 0,
                            0, 8, 22, 120,
                            -1, 1, 0);

                    if (frameCount == 24) {
                        nextScreenState = 3;
                    }
                } else if (screenState == 3) {
                    if (screenPhase == 0 && frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), getText(4));

                        // There are three slots of 3 chars each. Slot s owns slotNames[3s..3s+2],
                        // so slot 2 uses indices 6 to 8. A slot is copied only when loadName
                        // returns 1.
                        for (int slot = 0; slot < 3; slot++) {
                            if (loadName(slot) == 1) {
                                for (int i = slot * 3; i < 3 * (1 + slot); i++) {
                                    slotNames[i] = slotName[i - slot * 3];
                                }
                            }
                        }

                        loadSettings();
                    }

                    int selected = updateItems(this.graphics, loadMenuRow(0),
                            0, loadMenuRow(0).length,
                            1, true, true);

                    if (selected == -1) {
                        nextScreenState = 2;
                    } else if (selected == 0) {
                        nextScreenState = 13;
                    } else if (selected == 1) {
                        nextScreenState = 6;
                    } else if (selected == 2) {
                        nextScreenState = 8;
                    } else if (selected == 3) {
                        subOption = 3;
                        nextScreenState = 16;
                    }
                } else if (screenState == 13) {
                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), getText(4));

                        for (int slot = 0; slot < 3; slot++) {
                            labels[slot] = new StringBuffer();
                            for (int i = 0; i < 3; i++) {
                                labels[slot].append(slotNames[slot * 3 + i]);
                            }
                        }
                    }

                    int selected = updateItems(this.graphics, loadMenuRow(12),
                            0, 3, 1, true, true);

                    if (selected == -1) {
                        nextScreenState = 3;
                    } else if (0 <= selected && selected < 3) {
                        // Picking a different slot resets stageIndex before that slot's data is
                        // loaded.
                        if (saveSlot != selected) {
                            stageIndex = 0;
                            saveSlot = selected;
                        }

                        loadSlot(saveSlot);

                        for (int i = 0; i < 3; i++) {
                            slotName[i] = labels[saveSlot].charAt(i);
                        }

                        if (hintUsed == 0) {
                            subOption = 4;
                            nextScreenState = 16;
                        } else {
                            nextScreenState = 17;
                        }
                    }

                } else if (screenState == 14) {
                    if (frameCount == 0 && screenPhase == 0 && resumedFromHide == 0) {
                        hasBonus = 0;
                        bonusUnlocked = 0;
                        stageLoaded = 0;
                        System.gc();

                        setMessages(getText(3), null);

                        // stageIndex holds world*3 + stage. For example, 4 gives the world text
                        // 65547 + 1 and the label "2".
                        int stageInWorld = Math.abs(stageIndex % 3) + 1;
                        labels[0] = new StringBuffer().append(getText(65547 + stageIndex / 3))
                                .append(new StringBuffer().append(" ").append(stageInWorld).toString());
                        labels[1] = new StringBuffer().append(getText(65578));

                        if (stageNumber == 5 && gemCount < 5) {
                            hasBonus = 1;
                        }

                        // Clearing the highest unlocked stage without a pending bonus, or holding
                        // all five gemMask bits with gemFound set, unlocks the next stage and
                        // selects it.
                        if ((stageIndex == unlockedStage && hasBonus == 0) || (gemMask == 31 && gemFound == 1)) {
                            unlockedStage++;
                            stageIndex = unlockedStage;
                            bonusUnlocked = 1;
                        }

                        savedCoins = coins;
                        savedLives = lives;
                        saveProgress();
                    }

                    int resultsChoice = updateItems(this.graphics, loadMenuRow(12),
                            0, 2, 1, false, false);

                    // Order matters: a pending bonus wins, then the last stage (stageNumber 6),
                    // then a new unlock. Only with none of these does the game return directly to
                    // stage select.
                    if (resultsChoice == 0) {
                        subOption = -1;

                        if (hasBonus == 1) {
                            subOption = 1;
                            nextScreenState = 20;
                        } else if (stageNumber == 6) {
                            subOption = 3;
                            nextScreenState = 20;
                        } else if (bonusUnlocked == 1) {
                            subOption = 2;
                            nextScreenState = 20;
                        } else {
                            nextScreenState = 19;
                        }
                    }

                    int resultsBottomY = 113;

                    drawSprite(itemDrawPos[0] + (itemSize[0] / 2),
                            ((resultsBottomY + itemDrawPos[3] + itemSize[3]) / 2),
                            65553 + (stageIndex / 3), this.graphics, this.directGraphics);

                    // gemMask keeps one bit per stage index. A set bit draws the marker sprite
                    // 65555.
                    if ((gemMask & (1 << stageIndex)) != 0) {
                        drawSprite((59 + (itemDrawPos[0] - itemPos[0])),
                                ((resultsBottomY + itemDrawPos[3] + itemSize[3] - 7) / 2),
                                65555, this.graphics, this.directGraphics);
                    }

                    drawRow(
                            itemDrawPos[0] - itemPos[0],
                            itemDrawPos[3] - itemPos[3],
                            itemDrawPos[3] + itemSize[3] + 6,
                            95,
                            resultsBottomY + 1,
                            itemDrawPos[3] + itemSize[3] + 6 + 1
                    );
                } else if (screenState == 16) {
                    if (frameCount == 0) {
                        setMessages(getText(3), getText(4));
                        savedCursors[screenState] = 0;
                        slideDirection = 0;
                    }

                    int selected = updateItems(this.graphics, loadMenuRow(subOption), 0, 2, 1, true, true);

                    if (lastScreenState == 3) {
                        if (selected == 1) {
                            // From the main menu, item 1 clears midlet.appState.
                            midlet.appState = 0;
                        } else if (selected == 0 || selected == -1) {
                            nextScreenState = 3;
                        }
                    } else if (lastScreenState == 13) {
                        if (selected == -1) {
                            nextScreenState = 13;
                        }
                        if (selected == 0) {
                            nextScreenState = 19;
                        } else if (selected == 1) {
                            nextScreenState = 17;
                        }
                    }
                } else if (screenState == 17) {
                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), getText(4));
                    }

                    // handleNameInput returns 1 to confirm and -1 to cancel. Any other value without bit
                    // 0x80 means the name changed and is redrawn.
                    int result = handleNameInput(slotName, 3);

                    if (result == 1) {
                        for (int i = 0; i < 3; i++) {
                            slotName[i] = nameBuffer.charAt(i);
                            slotNames[i + saveSlot * 3] = nameBuffer.charAt(i);
                        }
                        savedLives = 3;
                        unlockedStage = 0;
                        stageIndex = 0;
                        hintUsed = 0;
                        gemCount = 0;
                        gemMask = 0;
                        savedCoins = 0;
                        saveProgress();
                        nextScreenState = 19;
                    } else if (result == -1) {
                        nextScreenState = 13;
                    } else if ((result & 0x80) == 0) {
                        slideDirection = 1;
                        labels[0] = nameBuffer;
                        buildItem(this.graphics, 65583, 0, 56, 1, 118);
                        itemsBuilt = 1;
                    }

                    drawItem(0, false, false);

                    // blinking frame around the character being edited
                    if (screenPhase == 1 && (frameCount & 2) == 2) {
                        int stringWidth = GameCanvas.font.stringWidth(nameBuffer.toString());
                        int widthBeforeCursor = GameCanvas.font.stringWidth(nameBuffer.toString().substring(0, nameCursor));
                        int cursorX = (itemSize[0] - stringWidth >> 1) + itemPos[0] + widthBeforeCursor - 1;
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.drawRect(cursorX, 56,
                                GameCanvas.font.stringWidth(nameBuffer.toString().substring(nameCursor, nameCursor + 1)) + 2,
                                itemSize[1] - 2);
                    }
                } else if (screenState == 18) {
                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), null);
                        cursorPos = 0;
                        if (resumedFromHide != 1) {
                            renderFrame();
                        }
                    }

                    // While outOfLives is set, the only menu is row 11, which ends the stage.
                    if (outOfLives == 0) {
                        // A nonzero pendingHint shows text 196608 + pendingHint - 1 before resuming.
                        // Any key then returns to the stage.
                        if (pendingHint != 0) {
                            if (frameCount == 0 && screenPhase == 0) {
                                screenPhase = 1;
                                buildItem(this.graphics, 196608 + (pendingHint - 1), 0, 64, 1, 118);
                            }
                            drawItem(0, false, false);
                            if (pressedKeys != 0) {
                                screenPhase = 2;
                                pendingHint = 0;
                                resetState();
                                nextScreenState = 0;
                                screenState = 0;
                            }
                        } else {
                            int choice = drawMenu(this.graphics, loadMenuRow(10));
                            if (choice == 0) {
                                setMessages(getText(0), null);
                                resetState();
                                nextScreenState = 0;
                                screenState = 0;
                            } else if (choice == 1) {
                                stageLoaded = 0;
                                unloadLevel();
                                nextScreenState = 19;
                                screenState = 19;
                            }
                        }
                    } else if (drawMenu(this.graphics, loadMenuRow(11)) == 0) {
                        unloadLevel();
                        savedLives = 3;
                        savedCoins = 0;
                        nextScreenState = 19;
                        screenState = 19;
                    }
                } else if (screenState == 19) {
                    int firstIndex = -1;
                    int locked = 0;
                    // Stages above unlockedStage are hatched as locked.
                    if (cursorPos > unlockedStage) {
                        locked = 1;
                    }

                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), getText(4));
                        cursorPos = stageIndex;
                        itemsBuilt = 1;
                        stageLoaded = 0;
                    }

                    if (screenPhase == 1) {
                        if ((pressedKeys & 0x80) != 0) {
                            nextScreenState = 13;
                        } else if ((pressedKeys & 1) != 0) {
                            cursorPos--;
                        } else if ((pressedKeys & 2) != 0) {
                            cursorPos++;
                        } else if ((pressedKeys & 0x10) != 0) {
                            // An unlocked stage starts with stageNumber = index + 1 (1..6). That
                            // value picks the files loaded at the stage start.
                            if (cursorPos <= unlockedStage) {
                                stageIndex = (byte) cursorPos;
                                stageNumber = stageIndex;
                                stageNumber++;
                                nextScreenState = 0;
                            } else {
                                stageIndex = (byte) cursorPos;
                                subOption = 0;
                                // On a locked sixth stage, the message moves to item 1 when
                                // gemCount < 5 and unlockedStage == 4.
                                if (cursorPos + 1 == 6 && gemCount < 5 && unlockedStage == 4) {
                                    subOption++;
                                }
                                nextScreenState = 20;
                            }
                        }

                        if (cursorPos < 0) {
                            cursorPos = 5;
                        } else if (cursorPos == 6) {
                            cursorPos = 0;
                        }
                    }

                    if (screenPhase != 2) {
                        // three stages per world
                        int world = -1;
                        for (int i = 0; i < 6; i++) {
                            if (i % 3 == 0) {
                                world++;
                            }
                            if (cursorPos == i) {
                                break;
                            }
                        }

                        if (frameCount == 0 && screenPhase == 0 || lastCursorPos != cursorPos) {
                            int stage = Math.abs(cursorPos % 3) + 1;
                            labels[0] = new StringBuffer().append(stage);
                            buildItem(this.graphics, 65549 + world, 0, textTop, 1, 118);
                        }

                        drawItem(0, false, false);

                        drawSprite(itemDrawPos[0] - 13 + (animTick & 3),
                                itemDrawPos[1] + itemImages[0].getHeight() / 2 + scrollOffset,
                                65552, this.graphics, this.directGraphics);
                        drawSprite(itemDrawPos[0] + itemImages[0].getWidth() + 13 - (animTick & 3),
                                itemDrawPos[1] + itemImages[0].getHeight() / 2 + scrollOffset,
                                65551, this.graphics, this.directGraphics);
                        drawSprite(64 + (itemDrawPos[0] - itemPos[0]),
                                (113 + itemDrawPos[1] + itemImages[0].getHeight()) / 2,
                                65553 + world, this.graphics, this.directGraphics);

                        if ((gemMask & (1 << cursorPos)) != 0) {
                            drawSprite(59 + (itemDrawPos[0] - itemPos[0]),
                                    (113 + itemDrawPos[1] + itemImages[0].getHeight() - 7) / 2,
                                    65555, this.graphics, this.directGraphics);
                        }

                        // hatch over a stage that is not yet unlocked
                        if (locked != 0) {
                            int lineX = 49;
                            int lineY = (113 - (itemDrawPos[1] + itemImages[0].getHeight())) / 2
                                    + itemDrawPos[1] + itemImages[0].getHeight() - 16;
                            this.graphics.setColor(0);
                            for (int i = 3; i < getSpriteWidth(65553 + world); i += 2) {
                                this.graphics.drawLine(lineX + i + (itemDrawPos[0] - itemPos[0]), lineY - 0,
                                        lineX + i + (itemDrawPos[0] - itemPos[0]),
                                        lineY - 0 - 1 + 33 + (itemDrawPos[1] - itemPos[1]));
                            }
                        }

                        drawRow(itemDrawPos[0] - itemPos[0], itemDrawPos[1] - itemPos[1],
                                itemDrawPos[1] + itemImages[0].getHeight() + 6, 95, 114,
                                itemDrawPos[1] + itemImages[0].getHeight() + 6 + 1);
                    }
                } else if (screenState == 20) {
                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), null);
                    }

                    int selected = updateItems(this.graphics, loadMenuRow(5), subOption, 1, 1, false, true);

                    if (selected == 0) {
                        if (subOption == 3) {
                            nextScreenState = 21;
                        } else {
                            nextScreenState = 19;
                        }
                    }
                } else if (screenState == 21) {
                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), null);
                        this.graphics.setClip(0, 0, SCR_W, SCR_H);
                        setClipRect(0, 0, SCR_W, SCR_H);
                        drawSprite(SCR_HALF_W, SCR_HALF_H, 0x30002, this.graphics, this.directGraphics);
                        drawSprite(SCR_HALF_W, SCR_HALF_H, 0x30001, this.graphics, this.directGraphics);
                    }

                    if ((pressedKeys & 0x10) != 0) {
                        nextScreenState = 2;
                    }
                } else if (screenState == 8) {
                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), getText(4));
                    }

                    int selected = updateItems(this.graphics, loadMenuRow(2), 0, loadMenuRow(2).length, 1, true, true);

                    if (selected == -1) {
                        nextScreenState = 3;
                    } else if (selected == 0) {
                        nextScreenState = 11;
                    } else if (selected == 1) {
                        nextScreenState = 10;
                    } else if (selected == 2) {
                        nextScreenState = 4;
                    }
                } else if (screenState == 6) {
                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), getText(4));
                    }

                    int selected = updateItems(this.graphics, loadMenuRow(1), 0, loadMenuRow(1).length, 1, true, true);

                    if (selected == -1) {
                        nextScreenState = 3;
                    } else if ((selected & 0x80) == 0) {
                        textPageRow = 6 + (selected & 0x7f);
                        nextScreenState = 7;
                    }
                } else if (screenState == 10) {
                    if (frameCount == 0 && screenPhase == 0) {
                        setMessages(getText(3), getText(4));
                        savedCursors[10] = musicVolume;
                    }

                    int selected = updateItems(this.graphics, loadMenuRow(9), 0, loadMenuRow(9).length, 1, true, true);

                    if (selected == -1) {
                        nextScreenState = 8;
                    } else if ((selected & 0x80) == 0) {
                        musicVolume = cursorPos;
                        nextScreenState = 8;
                        saveSettings();
                    }
                } else if (screenState == 7 || screenState == 4) {
                    if (frameCount == 0 && screenPhase == 0) {
                        if (screenState == 4) {
                            textPageRow = 8;
                        }
                        setMessages(getText(4), null);
                    }

                    savedCursors[screenState] = -1;

                    int selected = updateItems(this.graphics, loadMenuRow(textPageRow), 0, 1, 1, true, true);

                    if (selected == -1) {
                        if (screenState == 4) {
                            nextScreenState = 8;
                        } else {
                            nextScreenState = 6;
                        }
                    }
                }

                // The closing animation halves scrollOffset each frame. Frame 5 performs the
                // switch.
                if (screenState != 1 && screenState != 2 && screenPhase == 2) {
                    scrollOffset >>= 1;

                    if (frameCount == 5) {
                        scrollOffset = 0;
                        itemsBuilt = 0;
                        lastScreenState = screenState;
                        screenState = nextScreenState;
                        frameCount = 0;
                        screenPhase = 0;

                        nextItem = 0;
                        slideDirection = random.nextInt() % 4;

                        if (slideDirection < 0) {
                            slideDirection = -slideDirection;
                        }
                    }
                }

                if ((statusText != null || bottomText != null) && frameCount == 0) {
                    this.graphics.setColor(0xFFFFFF);
                    this.graphics.setClip(0, SCR_H - 15, SCR_W, SCR_H);
                    this.graphics.fillRect(0, SCR_H - 15, SCR_W, 15);
                    this.graphics.setColor(0);
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    this.graphics.setFont(font);

                    if (statusText != null) {
                        this.graphics.drawString(statusText.toString(), SCR_W - 2, SCR_H - 15 + 2, Graphics.TOP | Graphics.RIGHT);
                    }
                    if (bottomText != null) {
                        this.graphics.drawString(bottomText.toString(), 2, SCR_H - 15 + 2, Graphics.TOP | Graphics.LEFT);
                    }
                }

                frameCount++;
                // resumedFromHide lasts a single frame.
                resumedFromHide = 0;
                // Entering the stage stops the menu music and loads level 1. Unless we come from
                // state 5, setting prevScreenState to 0 stops the next paint from seeing a screen
                // change, and paintCount starts again at 0.
                if (screenState == 0) {
                    this.graphics.setClip(0, 0, SCR_W, SCR_H);
                    setClipRect(0, 0, SCR_W, SCR_H);

                    stopSound(0);
                    setMessages(getText(0), null);
                    clearImages();
                    loadSoundLevel(1);

                    if (lastScreenState != 5) {
                        prevScreenState = 0;
                        paintCount = -1;
                    }
                } else if (nextScreenState != screenState) {
                    if (screenState != 2) {
                        savedCursors[screenState] = cursorPos;

                        if (screenPhase != 2) {
                            screenPhase = 2;
                            frameCount = 0;
                        }
                    } else {
                        itemsBuilt = 0;
                        screenState = nextScreenState;
                        frameCount = 0;
                        screenPhase = 0;

                        nextItem = 0;
                        slideDirection = random.nextInt() % 4;

                        if (slideDirection < 0) {
                            slideDirection = -slideDirection;
                        }
                    }
                } else if (cursorPos != lastCursorPos) {
                    lastCursorPos = cursorPos;
                }
            } 
            else
            {                      
                // stageLoaded 0 means the stage is still loading. loadStep reports progress out of
                // 100 and is called every frame until it reaches 100. A stageNumber outside 1..6
                // leaves stageProgress at 0.
                if (stageLoaded == 0) {
                    int stageProgress = 0;

                    if (stageNumber == 1) {
                        stageProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D3"), 0, new StringBuffer("D1"), 0);
                    } else if (stageNumber == 2) {
                        stageProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D6"), 0, new StringBuffer("D1"), 0);
                    } else if (stageNumber == 3) {
                        stageProgress = loadStep(new StringBuffer("D4"), new StringBuffer("D8"), 0, new StringBuffer("D1"), 0);
                    } else if (stageNumber == 4) {
                        stageProgress = loadStep(new StringBuffer("D12"), new StringBuffer("D11"), 0, new StringBuffer("D9"), 0);
                    } else if (stageNumber == 5) {
                        stageProgress = loadStep(new StringBuffer("D12"), new StringBuffer("D14"), 0, new StringBuffer("D9"), 0);
                    } else if (stageNumber == 6) {
                        stageProgress = loadStep(new StringBuffer("D12"), new StringBuffer("D16"), 0, new StringBuffer("D9"), 0);
                    }

                    if (stageProgress == 100) {
                        setClipRect(0, 0, SCR_W, SCR_H);
                        loadSpriteData();
                        initLevel();
                        // Starts the view at half of cacheWidth and at actorPositions[1].
                        scrollTo(cacheWidth >> 1, actorPositions[1]);
                        stageLoaded = 1;
                    }

                    drawProgressBar(0, 108, SCR_W, 20, stageProgress, 100, 0, 0xFF00FF00, this.graphics);
                    introDone = 0;
                } else {
                    if (introDone == 0) {
                        if ((pressedKeys & 128) != 0) {
                            screenState = 18;
                            nextScreenState = 18;
                        }

                        // companionSpeed alternates between 1 and 2 each frame, and is forced to 0
                        // when companionTriggers reaches 5.
                        if ((paintCount & 1) == 0) {
                            companionSpeed = 1;
                        } else {
                            companionSpeed = 2;
                        }

                        if (companionTriggers == 5) {
                            companionSpeed = 0;
                            companionFrame = 3;
                        }

                        if ((moveFlags & 32) != 0) {
                            updatePlayer();
                        }

                        updateActors();
                        renderFrame();
                    } else if ((pressedKeys & 128) != 0) {
                        screenState = 18;
                        nextScreenState = 18;
                    }

                    // The stage ends when playerTriggers + companionTriggers reaches exactly 10. Both counters
                    // reset before the results screen.
                    if (playerTriggers + companionTriggers == 10) {
                        companionTriggers = 0;
                        playerTriggers = 0;
                        playSound(3, 0, musicVolume, 1);
                        unloadLevel();
                        nextScreenState = 14;
                        screenState = 14;
                    }
                }

                frameDelay = 100;
            }
        }

        updateVibration();
        this.graphics = null;
        this.directGraphics = null;
        midlet.busy = 0;
    }

	public void drawPlayer() {

		if (playerPose == 0) {

			drawSprite(

					actorPositions[0] - viewLeft,

					(actorPositions[1] - 5) - viewTop,

					18 + poseFrame,

					graphics,

					directGraphics);

		}

		else if (playerPose == 1) {

			drawSprite(

					actorPositions[0] - viewLeft,

					(actorPositions[1] - 5) - viewTop,

					10 + poseFrame,

					graphics,

					directGraphics);

		} else if ((playerPose == 2) || (playerPose == 3)) {

			if ((moveFlags & 1) != 0) {

				if (velocityY < 0 && poseFrame < 5) {

					poseFrame++;

				}

				if (velocityY > 0 && poseFrame < 7) {

					poseFrame++;

				}

				if (doubleJump == 3) {

					if (poseFrame == 9) {

						poseFrame = 3;

						doubleJump = 0;

					}

					if (poseFrame == 8) {

						poseFrame = 9;

					}

					if (doubleJump != 0) {

						if (poseFrame < 9) {

							poseFrame = 8;

						}

					}

				}

			} else {

				if (onGround == 1) {

					if (poseFrame > 0) {

						poseFrame--;

					}

					if (poseFrame > 4) {

						poseFrame = 1;

					}

				}

			}

			if (playerPose == 2) {

				drawSprite(

						actorPositions[0] - viewLeft,

						(actorPositions[1] - 5) - viewTop,

						36 + poseFrame,

						graphics,

						directGraphics);

			}

			if (playerPose == 3) {

				drawSprite(

						actorPositions[0] - viewLeft,

						(actorPositions[1] - 5) - viewTop,

						26 + poseFrame,

						graphics,

						directGraphics);

			}

		}

		else if ((playerPose == 5)) {

			drawSprite(

					actorPositions[0] - viewLeft,

					(actorPositions[1] - 5) - viewTop,

					46 + poseFrame,

					graphics,

					directGraphics);

		}

		else if (playerPose == 6) {

			// While y is below the top of the view, the sprite rises 2 per call, but only while
			// centerX is inside the view horizontally. After that, resetLevelState runs if lives
			// remain, and otherwise screen state 18 is scheduled.
			if (actorPositions[1] > viewTop) {

				countdownTick = 1;

				drawSprite(

						actorPositions[0] - viewLeft,

						(actorPositions[1] - 5) - viewTop,

						67 + poseFrame,

						graphics,

						directGraphics);

				if (viewLeft < centerX && centerX < viewLeft + cacheWidth) {

					actorPositions[1] -= 2;

				}

				if (poseFrame < 1) {

					poseFrame++;

				} else {

					poseFrame = 0;

				}

			} else {

				if (lives > 0){

					resetLevelState();

				}

				else{

					outOfLives = 1;

					coins = 0;

					stageFlag = 0;

					nextScreenState = (byte) 18;

					screenState = 18;

				}

			}

		}

	}

	public boolean isOnScreen(int x, int y) {

		// The window runs from 100 before to 128 after the camera origin, inclusive. For example,
		// viewLeft 200 accepts x from 100 to 328.
		if (x >= viewLeft - 100 && x <= viewLeft + SCR_W) {

			if (y >= viewTop - 100 && y <= viewTop + SCR_H) {

				return true;

			} else

				return false;

		} else

			return false;

	}

	public boolean isNearCompanion(int x, int y) {

		// This uses the same window as isOnScreen, centred on the companion at actorPositions 2 and 3.
		if (x >= actorPositions[2] - 100 && x <= actorPositions[2] + 128) {

			if (y >= actorPositions[3] - 100 && y <= actorPositions[3] + 128) {

				return true;

			} else

				return false;

		} else

			return false;

	}

	public void drawCompanion() {

		if (companionState == 0) {

			drawSprite(

					actorPositions[2] - viewLeft,

					(actorPositions[3] - 5) - viewTop,

					2 + companionFrame,

					graphics,

					directGraphics);

			if ((moveFlags & 0x20) == 0) {

				companionFrame = 3;

			} else {

				if (actorStates[10] != 22) {

					if ((companionFlags & 0x10) == 0) {

						if (companionFrame < 7) {

							companionFrame++;

						} else {

							companionFrame = 0;

						}

					}

				}

			}

		} else

			if (companionState == 1) {

				if (actorPositions[3] > viewTop) {

					countdownTick = 1;

					drawSprite(

							actorPositions[2] - viewLeft,

							(actorPositions[3] - 5) - viewTop,

							69 + companionFrame,

							graphics,

							directGraphics);

					if (viewLeft < centerX && centerX < viewLeft + cacheWidth) {

						actorPositions[3] -= 2;

					}

					if (companionFrame < 1) {

						companionFrame++;

					} else {

						companionFrame = 0;

					}

				} else {

					if (lives > 0){

						resetLevelState();

					}

					else{

						outOfLives = 1;

						coins = 0;

						stageFlag = 0;

						nextScreenState = (byte) 18;

						screenState = 18;

					}

				}

			}

	}

	public void drawHud() {

		int m = 0, j = 0, i = 0, left = 38, right = 115;

		if (companionState == 1) {

			centerX = actorPositions[2];

			// Once countdownTick is nonzero, centerY stays at the last position before the rise began.
			if (countdownTick == 0) {

				centerY = actorPositions[3];

			}

		} else if (playerPose == 6) {

			centerX = actorPositions[0];

			if (countdownTick == 0) {

				centerY = actorPositions[1];

			}

		} else {

			centerX = actorPositions[0];

			centerY = actorPositions[1];

		}

		drawSprite(left, 2, 1, graphics, directGraphics);

		drawSprite(right + 1, 2, 1, graphics, directGraphics);

		// Only one block of 50 is converted per call, so the two-digit display below assumes
		// coins ends up under 100.
		if (coins >= 50) {

			coins -= 50;

			lives++;

		}

		graphics.setColor(0);

		graphics.fillRect(

				left + 4 + 3,

				4,

				(right) - (left + 4),

				5);

		graphics.setColor(0xffffff);

		graphics.fillRect(

				left + 4 + 3,

				5,

				(right) - (left + 4),

				3);

		// positions on the progress bar, scaled from level coordinates
		actorPositions[4] =

			((actorPositions[0] * (right - left)) / levelWidth);

		actorPositions[5] =

			((actorPositions[2] * (right - left)) / levelWidth);

		drawSprite(left + actorPositions[5], -2, 0, graphics, directGraphics);

		drawSprite(left + actorPositions[4], -2, 0x10000 + 20, graphics, directGraphics);

		j = 0;

		drawSprite(j, 0, 66, graphics, directGraphics);

		// lives is capped at 9 because it is drawn as a single sprite id.
		if (lives > 9) {

			lives = 9;

		}

		drawSprite(j + 8 + 8, 4, 0x10000 + lives, graphics, directGraphics);

		i = 0;

		drawSprite(j, 109, 0x10000 + 13, graphics, directGraphics);

		// For example, coins 37 draws 3 and then 7.
		m = coins / 10;

		drawSprite(j + 8 + 8 / 2, 112, 0x10000 + m, graphics, directGraphics);

		drawSprite(j + 8 + 8 / 2 + 6, 112, 0x10000 + (coins - (m * 10)), graphics, directGraphics);

		if (companionState != 1) {

			if (playerPose != 6) {

				if ((moveFlags & 0x20) == 0) {

					if (countdownTick >= 0 && countdownTick < 5) {

						drawSprite(

								SCR_HALF_W,

								SCR_HALF_H,

								0x10000 + 3,

								graphics,

								directGraphics);

					} else if (countdownTick >= 5 && countdownTick < 10) {

						drawSprite(

								SCR_HALF_W,

								SCR_HALF_H,

								0x10000 + 2,

								graphics,

								directGraphics);

					} else if (countdownTick >= 10 && countdownTick < 15) {

						drawSprite(

								SCR_HALF_W,

								SCR_HALF_H,

								0x10000 + 1,

								graphics,

								directGraphics);

					} else {

						moveFlags = (byte) (moveFlags | (0x20));

						if ((playerPose == 1) || (playerPose == 0)) {

							poseFrame = 0;

						}

						if ((playerPose == 2) || (playerPose == 3)) {

							if ((moveFlags & 0x10) != 0) {

								if (poseFrame == 1) {

									moveFlags = (byte) (moveFlags & (~0x10));

									airTicks = -1;

								}

							}

							if (poseFrame == 0) {

								doubleJump = 0;

								moveFlags = (byte) (moveFlags & (~0x10));

								setStartPose();

							}

						}

					}

					countdownTick++;

				}

			}

		}

	}

	// Object records are 12 bytes: x (bytes 0-1) and y (bytes 2-3) little-endian, type at 6, flags at 7.
	public void scanObjects() {

		nearCompanionCount = 0;

		visibleCount = 0;

		for (int i = 0; i < objectCount; ++i) {

			spriteX = byteToInt(objectRecords[i * 12 + 0]);

			spriteX += byteToInt(objectRecords[i * 12 + 0 + 1]) << 8;

			spriteY = byteToInt(objectRecords[i * 12 + 2]);

			spriteY += byteToInt(objectRecords[i * 12 + 2 + 1]) << 8;

			if (objectRecords[i * 12 + 6] == 27) {

				spriteX += objectRecords[i * 12 + 4];

				spriteY += objectRecords[i * 12 + 9];

			} else if (objectRecords[i * 12 + 6] != 35 && objectRecords[i * 12 + 6] != 34) {

				spriteY += objectRecords[i * 12 + 9];

			} else if (objectRecords[i * 12 + 4] == -25 || objectRecords[i * 12 + 4] == -18) {

				spriteX += objectRecords[i * 12 + 5];

				spriteY += objectRecords[i * 12 + 9];

			}

			// Flag bit 1 hides an object entirely. Objects with bit 2 are skipped for drawing here
			// but still enter visibleObjects, so that drawActiveObjects can draw them in a later pass.
			if (isOnScreen(spriteX, spriteY) && (objectRecords[i * 12 + 7] & 1) == 0) {

				if ((objectRecords[i * 12 + 7] & 2) == 0) {

					if (objectRecords[i * 12 + 6] == 27) {

						drawSprite(

								spriteX - viewLeft,

								spriteY - viewTop,

								50 + objectRecords[i * 12 + 6],

								graphics,

								directGraphics);

					} else {

						drawSprite(

								spriteX - viewLeft,

								spriteY - viewTop,

								50 + objectRecords[i * 12 + 6] + objectRecords[i * 12 + 4],

								graphics,

								directGraphics);

					}

					if (objectRecords[i * 12 + 6] == 25) {

						if ((objectRecords[i * 12 + 7] & 8) != 0) {

							drawSprite(spriteX - viewLeft, spriteY - viewTop, 80, graphics, directGraphics);

						}

						if ((objectRecords[i * 12 + 7] & 0x40) != 0) {

							drawSprite(spriteX - viewLeft, spriteY - viewTop, 87, graphics, directGraphics);

						}

					}

				}

				visibleObjects[visibleCount] = (byte) i;

				visibleCount++;

			}

			if (isNearCompanion(spriteX, spriteY) && (objectRecords[i * 12 + 7] & 1) == 0 && (objectRecords[i * 12 + 7] & 2) != 0) {

				nearCompanion[nearCompanionCount] = (byte) i;

				nearCompanionCount++;

			}

		}

	}

	public void drawActiveObjects() {

		for (int i = 0; i < visibleCount; ++i) {

			if ((objectRecords[visibleObjects[i] * 12 + 7] & 2) == 0) {

				continue;

			}

			byte type = objectRecords[visibleObjects[i] * 12 + 6];

			spriteX = byteToInt(objectRecords[visibleObjects[i] * 12 + 0]);

			spriteX += byteToInt(objectRecords[visibleObjects[i] * 12 + 0 + 1]) << 8;

			spriteY = byteToInt(objectRecords[visibleObjects[i] * 12 + 2]);

			spriteY += byteToInt(objectRecords[visibleObjects[i] * 12 + 2 + 1]) << 8;

			spriteY += objectRecords[visibleObjects[i] * 12 + 9];

			if (objectRecords[visibleObjects[i] * 12 + 6] == 27) {

				spriteX += objectRecords[visibleObjects[i] * 12 + 4];

			}

			if (objectRecords[visibleObjects[i] * 12 + 6] == 27) {

				drawSprite(

						spriteX - viewLeft,

						spriteY - viewTop,

						50 + objectRecords[visibleObjects[i] * 12 + 6],

						graphics,

						directGraphics);

			} else {

				drawSprite(

						spriteX - viewLeft,

						spriteY - viewTop,

						50 + objectRecords[visibleObjects[i] * 12 + 6] + objectRecords[visibleObjects[i] * 12 + 4],

						graphics,

						directGraphics);

			}

		}

	}

	public void updatePlayer() {

		// doubleJump goes from 1 to 2 only once the jump key is released in the air. This makes a
		// second jump need a fresh press.
		if (((heldKeys & 0x4) == 0) && ((moveFlags & 1) != 0)) {

			if (doubleJump == 1) {

				doubleJump = 2;

			}

			velTick++;

		}

		// slideDir 3 or 1 keeps moving right or left after the direction key is released. It is
		// cleared once velTick reaches 4, and velTick counts only airborne ticks without the jump
		// key held.
		if (((heldKeys & 0x4) != 0) && ((heldKeys & 0x2) != 0)) {

			moveFlags = (byte) (moveFlags & (~0x8));

			slideDir = 3;

			velTick = 0;

			if ((moveFlags & 0x2) != 0) {

				moveFlags = (byte) (moveFlags & (~0x2));

				if ((moveFlags & 0x8) != 0) {

					playerPose = 2;

				} else {

					playerPose = 3;

				}

				hudFlag = 0;

			}

		}

		else {

			if (((heldKeys & 0x4) != 0) && ((heldKeys & 0x1) != 0)) {

				moveFlags = (byte) (moveFlags | (0x8));

				slideDir = 1;

				velTick = 0;

				if ((moveFlags & 0x2) != 0) {

					moveFlags = (byte) (moveFlags & (~0x2));

					if ((moveFlags & 0x8) != 0) {

						playerPose = 2;

					} else {

						playerPose = 3;

					}

					hudFlag = 0;

				}

			}

		}

		if (velTick == 4) {

			slideDir = 0;

		}

		if (((heldKeys & 0x1) == 0) && (slideDir != 1)) {

			if (((heldKeys & 0x2) != 0) || (slideDir == 3)) {

				moveFlags = (byte) (moveFlags & (~0x8));

				if (slideDir == 1) {

					slideDir = 0;

				}

				if (!((actorPositions[0]  + 3 < levelWidth - 3))) {

					actorPositions[0] = levelWidth - 3;

					if ((moveFlags & 0x1) == 0) {

						poseFrame = 0;

					}

				} else {

					if (((actorStates[4] == 4) || (actorStates[0] == 4))) {

						actorPositions[1] += 3;

					}

					if (actorPositions[0]  + 3 < levelWidth - 3) {

						if (playerPose == 1 || playerPose == 0) {

							playerPose = 1;

							if (poseFrame < 7) {

								poseFrame++;

							} else {

								poseFrame = 0;

							}

							if ((moveFlags & 0x10) != 0) {

								moveFlags = (byte) (moveFlags & (~0x10));

							}

							if ((((actorStates[4] != 6) && (actorStates[6] != 5) && (actorStates[7]!=5)) || (actorStates[0] == 6))) {

								actorPositions[0] += 3;

							}

						}

						if ((playerPose == 2) || (playerPose == 3)) {

							if ((moveFlags & 0x10) != 0) {

								if (poseFrame == 1) {

									moveFlags = (byte) (moveFlags & (~0x10));

									airTicks = -1;

								}

							}

							if (poseFrame != 0 || (moveFlags & 0x1) != 0) {

								playerPose = 3;

								if (!(((actorStates[6] != 5) && (actorStates[4] != 6) && (actorStates[7]!=5)) || (actorStates[0] == 6))) {

								} else {

									actorPositions[0] += 3;

								}

							} else {

								playerPose = 1;

							}

						}

						if (playerPose == 5) {

							hudFlag = (byte) 255;

							if ((actorStates[6] != 5) && (actorStates[4] != 6) && (actorStates[7]!=5)) {

								actorPositions[0] += 3;

							}

						}

					}

				}

			}

		} else {

			moveFlags = (byte) (moveFlags | (0x8));

			if (slideDir == 3) {

				slideDir = 0;

			}

			if (!((actorPositions[0] - 3 > 0))) {

				actorPositions[0] = 3;

				if ((moveFlags & 1) == 0) {

					poseFrame = 0;

				}

			} else {

				if (actorStates[0] == 4) {

					actorPositions[1] -= 3;

				}

				if (actorPositions[0] - 3 > 0) {

					if (playerPose == 0 || playerPose == 1) {

						if ((moveFlags & 0x10) != 0) {

							moveFlags = (byte) (moveFlags & (~0x10));

						}

						playerPose = 0;

						if (poseFrame < 7) {

							poseFrame++;

						} else {

							poseFrame = 0;

						}

						if ((((actorStates[3] != 6) && (actorStates[6] != 6) && (actorStates[7]!=6))

								|| (actorStates[0] == 6))) {

							actorPositions[0] -= 3;

						}

					}

					if ((playerPose == 2) || (playerPose == 3)) {

						if ((moveFlags & 0x10) != 0) {

							if (poseFrame == 1) {

								moveFlags = (byte) (moveFlags & (~0x10));

								airTicks = -1;

							}

						}

						if (poseFrame != 0

								|| (moveFlags & 0x1) != 0) {

							playerPose = 2;

							if ((actorStates[6] != 6) && (actorStates[3] != 6) && (actorStates[7]!=6)) {

								actorPositions[0] -= 3;

							}

						} else {

							playerPose = 0;

						}

					}

					if (playerPose == 5) {

						hudFlag = (byte) 255;

						if (((actorStates[6] != 6) && (actorStates[3] != 6) && (actorStates[7]!=6))

								|| (actorStates[0] == 6)) {

							actorPositions[0] -= 3;

						}

					}

				} else {

					actorPositions[0] = 3;

					if ((moveFlags & 1) == 0) {

						poseFrame = 0;

					}

				}

			}

		}

		if ((heldKeys & 0x4) != 0) {

			if ((moveFlags & 0x1) != 0 || (actorStates[0] == 0

					&& actorStates[3] == 0 && actorStates[4] == 0 && actorStates[6] == 0)) {

				// A second jump needs the air flag set, bit 0x4 still clear, and doubleJump 2.
				// Setting 0x4 allows only one extra jump per airborne phase.
				if (((moveFlags & 0x4) == 0) && ((moveFlags & 0x1) != 0)

						&& (doubleJump == 2)) {

					countdownTick = 0;

					actorStates[0] = 0;

					moveFlags = (byte) (moveFlags | (0x4));

					moveFlags = (byte) (moveFlags | (0x1));

					velocityY = -7;

					doubleJump = 3;

				}

			} else {

				if (playerPose == 1 || playerPose == 0) {

					moveFlags = (byte) (moveFlags | (0x1));

					countdownTick = 0;

					doubleJump = 1;

					actorStates[0] = 0;

					velocityY = -9;

					if ((moveFlags & 0x8) != 0) {

						playerPose = 2;

						poseFrame = 1;

					} else {

						playerPose = 3;

						poseFrame = 1;

					}

				}

				if ((playerPose == 2) || (playerPose == 3)) {

					if ((moveFlags & 0x10) != 0) {

						if (poseFrame == 1) {

							moveFlags = (byte) (moveFlags & (~0x10));

							airTicks = -1;

						}

					}

					if (poseFrame == 0) {

						doubleJump = 0;

						setStartPose();

					}

				}

			}

		} else {

			if (((heldKeys & 0x10) != 0) && (slideDir != 3 && slideDir != 1)) {

				if ((moveFlags & 0x2) == 0) {

					moveFlags = (byte) (moveFlags | (0x2));

					hudFlag = 0;

					playerPose = 5;

					poseFrame = 0;

				} else {

					hudFlag = 0;

				}

			}

		}

		if (((heldKeys & 0x4) == 0) && ((moveFlags & 1) != 0) && (doubleJump == 1)) {

			doubleJump = 2;

		}

		if ((heldKeys == 0) && (actorStates[6] == 1 || actorStates[0] == 1||actorStates[0] == 4||actorStates[0] == 6) ) {

			if ((moveFlags & 0x1) == 0 && (moveFlags & 0x4) == 0 && (moveFlags & 0x2) == 0)

			{

				if ((playerPose == 1) || (playerPose == 0)) {

					poseFrame = 0;

				}

				if ((playerPose == 2) || (playerPose == 3)) {

					if ((moveFlags & 0x10) != 0) {

						if (poseFrame == 1) {

							moveFlags = (byte) (moveFlags & (~0x10));

							airTicks = -1;

						}

					}

					if (poseFrame == 0) {

						doubleJump = 0;

						moveFlags = (byte) (moveFlags & (~0x10));

						setStartPose();

					}

				}

			}

		}

	}

	public void moveObjects() {

		int i = companionSpeed, k = 0;

		for (byte j = 0; j < 2; j++) {

			if (activeSlots[j] == -1)

				continue;

			if (objectRecords[activeSlots[j] * 12 + 8] == 1) {

				if (objectRecords[activeSlots[j] * 12 + 9] > -objectRecords[activeSlots[j] * 12 + 11] * 8) {

					objectRecords[activeSlots[j] * 12 + 9] -= i;

					companionFrame = 3;

					actorPositions[2] += companionSpeed;

				}

				else

				{

					activeSlots[j] = -1;

				}

			}

			else 

			{

				if (objectRecords[activeSlots[j] * 12 + 8] == 2) {

					if (objectRecords[activeSlots[j] * 12 + 9] < objectRecords[activeSlots[j] * 12 + 11] * 8) {

						objectRecords[activeSlots[j] * 12 + 9] += i;

						companionFrame = 3;

						actorPositions[2] += companionSpeed;

					}

					else

					{

						activeSlots[j] = -1;

					}

				}

				else 

				{

					if (objectRecords[activeSlots[j] * 12 + 8] == 3) {

						if (objectRecords[activeSlots[j] * 12 + 5] == 1) {

							if (objectRecords[activeSlots[j] * 12 + 4] <= 0) {

								objectRecords[activeSlots[j] * 12 + 4] += i;

								companionFrame = 3;

								actorPositions[2] += companionSpeed;

							}

							else

							{

								objectRecords[activeSlots[j] * 12 + 5] = 0;

								activeSlots[j] = -1;

							}

						}

						else 

						{

							if (objectRecords[activeSlots[j] * 12 + 4] > -objectRecords[activeSlots[j] * 12 + 11] * 8) {

								objectRecords[activeSlots[j] * 12 + 4] -= i<<1;

							}

						}

					}

					else {

						if (objectRecords[activeSlots[j] * 12 + 8] == 4) {

							if (objectRecords[activeSlots[j] * 12 + 5] == 1) {

								if (objectRecords[activeSlots[j] * 12 + 4] >= 0) {

									objectRecords[activeSlots[j] * 12 + 4] -= i;

									companionFrame = 3;

									actorPositions[2] += companionSpeed;

								}

								else

								{

									objectRecords[activeSlots[j] * 12 + 5] = 0;

									activeSlots[j] = -1;

								}

							}

							else 

							{

								if (objectRecords[activeSlots[j] * 12 + 4] < objectRecords[activeSlots[j] * 12 + 11] * 8) {

									objectRecords[activeSlots[j] * 12 + 4] += i<<1;

								}

							}

						}

						else {

							if (objectRecords[activeSlots[j] * 12 + 8] == 8) {

								offX = objectRecords[activeSlots[j] * 12 + 11] / 10;

								offX *= 10;

								if (objectRecords[activeSlots[j] * 12 + 5] == 1) {

									if (objectRecords[activeSlots[j] * 12 + 9] > 0) {

										objectRecords[activeSlots[j] * 12 + 9] -= i;

										actorPositions[3] -= companionSpeed;

										companionFrame = 3;

									}

									else {

										if (objectRecords[activeSlots[j] * 12 + 4] < 0) {

											objectRecords[activeSlots[j] * 12 + 4] += i;

											actorPositions[2] += companionSpeed;

											companionFrame = 3;

										}

										else

										{

											objectRecords[activeSlots[j] * 12 + 5] = 0;

											activeSlots[j] = -1;

										}

									}

								}

								else

								{

									// Outbound, x is moved first and y only after x reaches its
									// limit. The return path undoes y first and then x, moving
									// actorPositions with it.
									if (objectRecords[activeSlots[j] * 12 + 4] > -((objectRecords[activeSlots[j] * 12 + 11] - offX) * 8)) {

										objectRecords[activeSlots[j] * 12 + 4] -= i<<1;

									}

									else

									{

										if (objectRecords[activeSlots[j] * 12 + 9] < (objectRecords[activeSlots[j] * 12 + 11] / 10) * 8) {

											objectRecords[activeSlots[j] * 12 + 9] += i<<1;

										}

									}

								}

							}

						}

					}

				}

			}

		}

	}

	public void collectItems(int row, int col) {

		itemIndex = 0;

		while (itemIndex < eventCount) {

			spriteX = byteToInt(eventRecords[itemIndex * 8 + 0]);

			spriteX += byteToInt(eventRecords[itemIndex * 8 + 0 + 1]) << 8;

			spriteY = byteToInt(eventRecords[itemIndex * 8 + 2]);

			spriteY += byteToInt(eventRecords[itemIndex * 8 + 2 + 1]) << 8;

			if (eventRecords[itemIndex * 8 + 7] != -1 && isOnScreen(spriteX, spriteY)) {

				short _length = (short) eventRecords[itemIndex * 8 + 4];

				if (row > spriteX && row < spriteX + _length

						&& eventRecords[itemIndex * 8 + 6] == 14 && !(((gemMask & (1<<stageIndex)) != 0) && eventRecords[itemIndex * 8 + 7] == 5)) {

					pendingHint = eventRecords[itemIndex * 8 + 7];

					eventRecords[itemIndex * 8 + 7] = -1;

					screenState = 18;

					nextScreenState = (byte) 18;

				}

			}

			itemIndex++;

		}

	}


    public void updateActors()
    {
        // Player movement is frozen while playerPose is 6 or companionState is 1.
        if(playerPose != 6 && companionState != 1)
        {
            if((moveFlags & 2) != 0)
            {
                hudFlag++;
                if(hudFlag < 2)
                {
                    if(poseFrame < 3)
                        poseFrame++;
                    else
                        poseFrame = 0;
                } else
                {
                    hudFlag = 0;
                    moveFlags &= ~2;
                    if((moveFlags & 1) == 0)
                    {
                        setStartPose();
                    } else
                    {
                        if((moveFlags & 8) != 0)
                            playerPose = 2;
                        else
                            playerPose = 3;
                        if(velocityY < 0 && poseFrame < 5)
                            poseFrame++;
                        if(velocityY > 0 && poseFrame < 7)
                            poseFrame++;
                    }
                }
            }
            actorStates[6] = 0;
            actorStates[7] = 0;
            if((moveFlags & 1) != 0)
            {
                actorPositions[1] += velocityY;
                velocityY += 2;
                if(velocityY > 4)
                    velocityY = 4;
                if(actorPositions[0] - 3 - 4 > 0 && actorPositions[0] + 3 + 4 < levelWidth - 3)
                {
                    actorStates[0] = tileAt(actorPositions[0], actorPositions[1] + velocityY);
                    // tile 4 is a slope: keep the player on its diagonal
                    if(actorStates[0] == 4 && actorPositions[0] - cellLeft >= 0 && actorPositions[1] >= cellTop + (actorPositions[0] - cellLeft))
                        actorPositions[1] = cellTop + (actorPositions[0] - cellLeft);
                    alignToTiles();
                } else
                {
                    actorStates[0] = tileAt(actorPositions[0], actorPositions[1] + velocityY);
                }
                handleCollisions();
            } else
            {
                if(actorPositions[0] - 3 - 4 > 0 && actorPositions[0] + 3 + 4 < levelWidth - 3)
                {
                    actorStates[0] = tileAt(actorPositions[0], actorPositions[1] + velocityY);
                    if(actorStates[0] == 1 || actorStates[0] == 6)
                        actorPositions[1] = cellTop;
                    // Slope ground rises one to one: with cellLeft 40, cellTop 100 and x 45, y
                    // becomes 105.
                    if(actorStates[0] == 4 && actorPositions[0] - cellLeft > 0)
                        actorPositions[1] = cellTop + (actorPositions[0] - cellLeft);
                    byte footTile = actorStates[0];
                    actorStates[0] = tileAt(actorPositions[0], actorPositions[1] - 1);
                    if(actorStates[0] == 0)
                        actorStates[0] = footTile;
                    if(actorStates[0] == 4 && actorPositions[0] - cellLeft > 0)
                        actorPositions[1] = cellTop + (actorPositions[0] - cellLeft);
                    alignToTiles();
                    if(actorStates[0] == 6 && (actorStates[3] == 6 || actorStates[4] == 6))
                        actorStates[0] = 0;
                } else
                {
                    actorStates[0] = tileAt(actorPositions[0], actorPositions[1] + velocityY);
                }
                handleCollisions();
                if(actorStates[0] == 0)
                {
                    if(actorStates[6] != 22 && actorStates[7] != 1 && (actorStates[6] != 1 || actorStates[6] == 6 || actorStates[6] == 5))
                    {
                        velocityY += 2;
                        actorPositions[1] += velocityY;
                        airTicks++;
                        if(airTicks > 2)
                            moveFlags |= 0x10;
                        if((moveFlags & 0x10) != 0)
                        {
                            if((moveFlags & 8) != 0)
                                playerPose = 2;
                            else
                                playerPose = 3;
                            poseFrame = 3;
                        }
                        if(velocityY > 4)
                            velocityY = 4;
                    }
                } else if((moveFlags & 0x10) != 0)
                {
                    if(poseFrame == 3)
                        poseFrame = 2;
                    else
                        poseFrame = 1;
                }
            }
        }
        updateChains();
        moveObjects();
        if(stageNumber == 1)
            collectItems(actorPositions[0], actorPositions[1]);
        // onGround is 1 on tiles 1, 4 or 6, or on a contact of type 1. Landing while moving down
        // clears move bits 1 and 4.
        if(actorStates[0] != 1 && actorStates[0] != 4 && actorStates[0] != 6 && actorStates[6] != 1 && actorStates[7] != 1)
        {
            onGround = 0;
        } else
        {
            onGround = 1;
            if(velocityY > 0)
            {
                moveFlags &= ~1;
                moveFlags &= ~4;
                slideDir = 0;
            }
        }
        if(actorPositions[1] > levelHeight - 16)
            actorStates[0] = 16;
        if(actorStates[0] == 16 && playerPose != 6)
        {
            // playerPose 6 keeps this from running again, so one life is lost per event.
            if(lives > 0 && companionState != 1)
            {
                lives--;
                moveFlags &= ~0x20;
            }
            countdownTick = 0;
            poseFrame = 0;
            playerPose = 6;
            playSound(1, 0, musicVolume, 1);
        }
        if(companionActive != 0 && companionActive == 1)
        {
            actorStates[8] = tileAt(actorPositions[2], actorPositions[3] + 4);
            if(actorStates[8] == 2)
                actorPositions[3] = cellTop;
            if(actorStates[8] == 5 && actorPositions[2] - cellLeft > 0)
                actorPositions[3] = cellTop + (actorPositions[2] - cellLeft);
            byte footTile = actorStates[8];
            actorStates[8] = tileAt(actorPositions[2], actorPositions[3] - 1);
            if(actorStates[8] == 0 || actorStates[8] == 1)
                actorStates[8] = footTile;
            if(actorStates[8] == 5 && actorPositions[2] - cellLeft > 0)
                actorPositions[3] = cellTop + (actorPositions[2] - cellLeft);
            for(int i = 0; i < nearCompanionCount; i++)
            {
                if((objectRecords[nearCompanion[i] * 12 + 7] & 2) != 0)
                {
                    actorStates[10] = hitTest(actorPositions[2] - 4, actorPositions[3] + 4, (byte)10, (byte)20, nearCompanion[i], objectRecords[nearCompanion[i] * 12 + 10], (byte)0);
                    checkCollisions(i, 0, 10);
                    if(actorStates[10] != 0)
                        break;
                }
            }

            if(actorStates[8] != 2 && actorStates[8] != 5 && actorStates[10] == 0)
            {
                actorPositions[3] += 2;
                fallTicks++;
                if(fallTicks > 2)
                {
                    companionFlags |= 0x10;
                    companionFrame = 3;
                }
            } else
            {
                companionFlags &= ~0x10;
                fallTicks = -1;
            }
            if((moveFlags & 0x20) != 0 && actorStates[10] != 22 && (actorStates[8] == 2 || actorStates[10] == 2 || actorStates[8] == 5 || actorStates[8] == 6))
            {
                // Pushed right by companionSpeed but never past levelWidth - companionSpeed.
                if(actorPositions[2] + companionSpeed < levelWidth - companionSpeed)
                    actorPositions[2] += companionSpeed;
                else
                    actorPositions[2] = levelWidth - companionSpeed;
            }
            markTriggers(actorPositions[2], actorPositions[3] + 4, 0);
        }
        if(actorPositions[3] > levelHeight - 8)
            actorStates[8] = 17;
        if(actorStates[8] == 17 && companionState != 1)
        {
            if(lives > 0 && playerPose != 6)
            {
                lives--;
                moveFlags &= ~0x20;
            }
            companionFrame = 0;
            countdownTick = 0;
            playSound(1, 0, musicVolume, 1);
            // companionState 1 together with companionActive 0 makes this block run only once.
            companionState = 1;
            companionActive = 0;
        }
    }

    public void unloadSheets()
    {
        for(int i = 0; i < 4; i++)
        {
            images[i] = null;
            spriteAnchorY[i] = null;
            spriteAnchorX[i] = null;
            spriteHeights[i] = null;
            spriteWidths[i] = null;
            spriteSourceY[i] = null;
            spriteSourceX[i] = null;
        }

        System.gc();
        loadCursor = 0;
    }

    public int getSheetCount()
    {
        return 4;
    }

    public boolean loadNextSheet()
    {
        if(loadedSlots[loadCursor] >= 0)
            loadSheet(loadCursor, loadedSlots[loadCursor]);
        loadCursor++;
        return loadCursor == 4;
    }

    public int acquireSheet(int i)
    {
        if(loadedSlots[i] > 0)
            return loadedSlots[i];
        for(int j = 1; j < 4; j++)
            if(images[j] == null)
                return loadSheet(i, j);

        return loadSheet(i, 0);
    }

    public int loadSheet(int sheet, int slot)
    {
        for(int k = 0; k < 4; k++)
            if(loadedSlots[k] == slot)
                loadedSlots[k] = -1;

        images[slot] = null;
        spriteAnchorY[slot] = null;
        spriteAnchorX[slot] = null;
        spriteHeights[slot] = null;
        spriteWidths[slot] = null;
        spriteSourceY[slot] = null;
        spriteSourceX[slot] = null;
        System.gc();
        try
        {
            InputStream in = getClass().getResourceAsStream("D0");
            in.skip(656L);
            int offset = 0;
            for(int k = 0; k < sheet; k++)
                offset += in.read() | in.read() << 8;

            int count = in.read() | in.read() << 8;
            for(int k = 0; k < (4 - sheet - 1) * 2; k++)
                in.read();

            // each sprite record holds six little-endian shorts
            in.skip(offset * 12);
            spriteSourceX[slot] = new short[count];
            spriteSourceY[slot] = new short[count];
            spriteWidths[slot] = new short[count];
            spriteHeights[slot] = new short[count];
            spriteAnchorX[slot] = new short[count];
            spriteAnchorY[slot] = new short[count];
            for(int k = 0; k < count; k++)
            {
                spriteSourceX[slot][k] = (short)in.read();
                spriteSourceX[slot][k] |= in.read() << 8;
                spriteSourceY[slot][k] = (short)in.read();
                spriteSourceY[slot][k] |= in.read() << 8;
                spriteWidths[slot][k] = (short)in.read();
                spriteWidths[slot][k] |= in.read() << 8;
                spriteHeights[slot][k] = (short)in.read();
                spriteHeights[slot][k] |= in.read() << 8;
                spriteAnchorX[slot][k] = (short)in.read();
                spriteAnchorX[slot][k] |= in.read() << 8;
                spriteAnchorY[slot][k] = (short)in.read();
                spriteAnchorY[slot][k] |= in.read() << 8;
            }

            in.close();
            images[slot] = Image.createImage("/Z/BS" + sheet + ".png");
        }
        catch(IOException ignored) { }
        loadedSlots[sheet] = (byte)slot;
        return slot;
    }

    public int getSpriteWidth(int i)
    {
        int k = i >> 16;
        int j = i & 0xffff;
        int l = loadedSlots[k];
        if(l < 0)
            l = loadSheet(k, 0);
        return spriteWidths[l][j] & 0x7fff;
    }

    public int getSpriteHeight(int i)
    {
        int k = i >> 16;
        int j = i & 0xffff;
        int l = loadedSlots[k];
        if(l < 0)
            l = loadSheet(k, 0);
        return spriteHeights[l][j] & 0x7fff;
    }

    public void setClipRect(int i, int j, int k, int l)
    {
        clipX = i;
        clipY = j;
        clipWidth = k;
        clipHeight = l;
    }

    public void drawSprite(int x, int y, int sprite, Graphics g, DirectGraphics dg)
    {
        int sheet = sprite >> 16;
        int index = sprite & 0xffff;
        int slot = loadedSlots[sheet];
        if(slot < 0)
            slot = loadSheet(sheet, 0);
        int transform = 0;
        // the high bit of the width marks a horizontally mirrored sprite
        if((spriteWidths[slot][index] & 0x8000) != 0)
            transform = 0x2000;
        // spriteAnchorX and spriteAnchorY are the anchor offsets: the sprite's corner sits that far
        // left of and above the given point.
        int left = x - spriteAnchorX[slot][index];
        int top = y - spriteAnchorY[slot][index];
        x = left;
        y = top;
        int w = spriteWidths[slot][index] & 0x7fff;
        int h = spriteHeights[slot][index] & 0x7fff;
        if(x + w > clipX + clipWidth)
            w = (clipX + clipWidth) - x;
        if(y + h > clipY + clipHeight)
            h = (clipY + clipHeight) - y;
        if(x < clipX)
        {
            w -= clipX - x;
            x = clipX;
        }
        if(y < clipY)
        {
            h -= clipY - y;
            y = clipY;
        }
        if(w <= 0 || h <= 0)
            return;
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        g.setClip(x, y, w, h);
        // spriteSourceX and spriteSourceY hold the sprite's corner inside the sheet. Shifting the sheet
        // back by them, under a clip the size of the sprite, shows only that sprite.
        int imageY = top - spriteSourceY[slot][index];
        if(transform != 0)
        {
            int imageX = left - (images[slot].getWidth() - spriteSourceX[slot][index] - (spriteWidths[slot][index] & 0x7fff));
            dg.drawImage(images[slot], imageX, imageY, 0, transform);
        } else
        {
            left -= spriteSourceX[slot][index];
            g.drawImage(images[slot], left, imageY, 0);
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    public int getTextSheetCount()
    {
        return 4;
    }

    public boolean loadNextText()
    {
        if(textSlots[textLoadCursor] != -1)
            loadText(textLoadCursor, textSlots[textLoadCursor]);
        if(textLoadCursor == 0 && textSlots[0] == -2)
            loadHeaderText();
        textLoadCursor++;
        return textLoadCursor == 4;
    }

    public void freeTexts()
    {
        if(sceneText == null)
            return;
        for(int i = 0; i < 4; i++)
        {
            if(sceneText[i] != null)
            {
                for(int j = 0; j < sceneText[i].length; j++)
                    sceneText[i][j] = null;

                sceneText[i] = null;
            }
        }

        sceneText = null;
        System.gc();
    }

    public void reloadTexts()
    {
        for(int i = 0; i < 4; i++)
            if(textSlots[i] != -1)
                loadText(i, textSlots[i]);

        if(textSlots[0] == -2)
            loadHeaderText();
    }

    public void resetTexts()
    {
        for(int i = 0; i < 4; i++)
        {
            textSlots[i] = -1;
            if(sceneText != null && sceneText[i] != null)
            {
                for(int j = 0; j < sceneText[i].length; j++)
                    sceneText[i][j] = null;

                sceneText[i] = null;
            }
        }

        sceneText = null;
        System.gc();
    }

    public void freeText(int i)
    {
        byte slot = textSlots[i];
        if(slot != -1)
        {
            for(int j = 0; j < sceneText[slot].length; j++)
                sceneText[slot][j] = null;

            sceneText[slot] = null;
            textSlots[i] = -1;
        }
        System.gc();
    }

    public int loadHeaderText()
    {
        loadText(-2, 0);
        return 5;
    }

    public StringBuffer getText(int i)
    {
        int j = i >> 16;
        int k = textSlots[j];
        if(k < 0)
            k = loadText(j, 0);
        j = i & 0xffff;
        return sceneText[k][j];
    }

    public int acquireText(int i)
    {
        if(textSlots[i] > 0)
            return textSlots[i];
        for(int j = 1; j < 4; j++)
            if(sceneText == null || sceneText[j] == null)
                return loadText(i, j);

        return loadText(i, 0);
    }

    public int loadText(int i, int j)
    {
        if(sceneText == null)
            sceneText = new StringBuffer[4][];
        for(int k = 0; k < 4; k++)
            if(textSlots[k] == j)
                textSlots[k] = -1;

        if(sceneText[j] != null)
        {
            for(int l = 0; l < sceneText[j].length; l++)
                sceneText[j][l] = null;

            sceneText[j] = null;
            System.gc();
        }
        try
        {
            int offset = 499;
            int file = 499;
            int count = 5;
            InputStream index = getClass().getResourceAsStream("D16");
            index.skip(6881L);
            // After one leading byte, each group holds a count byte and five 3-byte entries (file
            // byte, little-endian offset), one per textLanguage. With i 1 and textLanguage 2, group 0's 16
            // bytes are read and dropped, then entry 2 of group 1 is kept and entries 3 and 4 are
            // skipped. This keeps groups aligned only while textLanguage is below 5.
            if(i != -2)
            {
                index.read();
                for(int n = 0; n <= i; n++)
                {
                    count = index.read();
                    int entry;
                    for(entry = 0; entry <= textLanguage; entry++)
                    {
                        file = index.read();
                        offset = index.read() | index.read() << 8;
                    }

                    while(entry < 5)
                    {
                        index.read();
                        index.read();
                        index.read();
                        entry++;
                    }
                }

            } else
            {
                // The header text reads only a file number and keeps the offset and count set
                // above. Because i is negative, textSlots is left unchanged.
                file = index.read();
            }
            index.close();
            InputStream in = getClass().getResourceAsStream("D" + Integer.toString(file));
            in.skip(offset);
            sceneText[j] = new StringBuffer[count];
            for(int n = 0; n < count; n++)
            {
                sceneText[j][n] = new StringBuffer();
                // strings are stored zero-terminated
                for(int c = in.read(); c != 0; c = in.read())
                    sceneText[j][n].append((char)c);

            }

            in.close();
        }
        catch(IOException ignored) { }
        if(i >= 0)
            textSlots[i] = (byte)j;
        return j;
    }

    public int[] loadMenuRow(int i)
    {
        if(menuRows == null)
        {
            menuRows = new int[13][];
            try
            {
                InputStream in = getClass().getResourceAsStream("D16");
                in.skip(6946L);
                for(int k = 0; k < 13; k++)
                {
                    int count = in.read() | in.read() << 8;
                    menuRows[k] = new int[count];
                    for(int n = 0; n < count; n++)
                    {
                        int value = in.read() | in.read() << 8;
                        // the top six bits become the sheet number, the low ten bits the sprite index
                        menuRows[k][n] = (value & 0xfc00) << 6 | value & 0x3ff;
                    }

                }

                in.close();
            }
            catch(IOException ignored) { }
        }
        return menuRows[i];
    }

    public void saveSettings()
    {
        // Settings record: bytes 0 to 3 hold the marker 7, then soundState, musicVolume and
        // selectedLanguage, each cut to one byte.
        byte data[] = new byte[7];
        data[5] = (byte)musicVolume;
        data[4] = (byte)soundState;
        data[6] = selectedLanguage;
        writeInt(7, data, 0);
        if(saveRecord("S0", 0, 7, data) != 7)
        {
            writeInt(0, data, 0);
            saveRecord("S0", 0, 4, data);
        }
    }

    public void loadSettings()
    {
        // Runs only once; later calls keep what is in memory. On defaults selectedLanguage keeps its
        // current value.
        if(settingsLoaded == 1)
            return;
        settingsLoaded = 1;
        byte data[] = loadRecord("S0", 0);
        if(data == null || readInt(data, 0) != 7)
        {
            musicVolume = 1;
            soundState = 0;
        } else
        {
            musicVolume = data[5];
            soundState = data[4];
            selectedLanguage = data[6];
        }
    }

    public void saveProgress()
    {
        byte data[] = new byte[13];
        for(int i = 0; i < 3; i++)
            data[4 + i] = (byte)slotName[i];

        data[7] = savedLives;
        data[8] = savedCoins;
        data[9] = gemMask;
        data[10] = gemCount;
        data[11] = unlockedStage;
        data[12] = 0;
        byte record[] = data;
        writeInt(13, record, 0);
        StringBuffer name = new StringBuffer();
        name = name.append("S").append(saveSlot + 1);
        int i = saveRecord(name.toString(), 0, 13, record);
        if(i != 13)
        {
            writeInt(0, data, 0);
            saveRecord(name.toString(), 0, 4, data);
        }
    }
}
