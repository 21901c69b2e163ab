package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the whole game from paint(). Each repaint is one frame: screenState
 * 0 is the running stage and every other value is a menu screen. Timing goes through frameDelay.
 */
public class GameCanvas extends FullCanvas
  implements Runnable 
{
    /**
     * The layout is fixed at 128x128, so the half sizes are 64.
     */
    public static final int SCR_W = 128;
    public static final int SCR_H = 128;
    public static final int SCR_HALF_W = SCR_W >> 1;
    public static final int SCR_HALF_H = SCR_H >> 1;

    public long startTime;
    public long frameDelay;
    public long deadline;
    public StringBuffer statusText = null;
    public StringBuffer bottomText = null;
    public int frameCount2 = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int doneFlags = 0;
    public int frameCounter2 = 0;
    public int musicVolume = 1;
    public byte mode = 0;
    public byte extraFlag;
    public short[] toneData;
    public Sound soundPlayer;
    public int loadCount = 0;
    public long elapsedTime;
    public int focus = 0;
    public static Font font;
    public static StringBuffer[] labels;
    public int pressedKeys;
    public int lastKeyTick;
    public int introState = 0;
    public Random random;
    public Random random2;
    public Image backgroundImage;
    public int viewWidth;
    public int blockRows;
    public int levelWidth;
    public byte[] animFrames2;
    public short[] animFrames;
    public short[] frameHeights;
    public int[] layoutOffsets;
    public byte enemyFrame;
    public byte hitCount2;
    public byte animPhase;
    public byte coins;
    public byte savedFlag;
    public byte bonusFlag2;
    public byte bombCount;
    public byte extraDepth;
    public int playerAction = 1;
    public int frameCounter;
    public byte[] activeSlots;
    public byte currentPage = -1;
    public byte[] eventIds;
    public byte inputFlags;
    public int lastState = 0;
    public byte difficulty2 = 1;
    public byte introDone;
    public StringBuffer[][] sceneText;
    public int animTick = 0;
    public byte fadeStep = 0;
    public int clipFlag = 0;
    public int subOption;
    public char[] charBuf;
    public char[] charBufB;
    public int saveSlot;
    public byte alignMode = 0;
    public byte difficulty;
    public byte bonusCount = 0;
    public byte savedDifficulty = 0;
    public byte savedAlignMode = 0;
    public int bonusUnlocked = 0;
    public int hasBonus = 0;
    public byte screenState = 1;
    public byte prevScreenState = 0;
    public byte nextScreenState = 1;
    public byte lastScreenState;
    public byte dialogFlag = 0;
    public byte inputReady = 0;
    public byte saveFlag = 0;
    public int frameCount = 0;
    public int menuCount = 0;
    public int cursorPos = 1;
    public int lastCursorPos = 1;
    public int textTop = 0;
    public int hitTimer = 0;
    public int[] itemPos;
    public int[] itemDrawPos;
    public Image[] iconImages;
    public int[] itemSize;
    public int[] savedCursors;
    public int[] colors;
    public int backColor;
    public int bestScore;
    public int levelBest;
    public int backgroundVariant = 2;
    public int bounceOffset;
    public int nameCursor;
    public StringBuffer nameBuffer;
    public byte inputMask;
    public byte hintUsed;
    private MainMidlet gameLogic;
    public boolean hidden = false;

    /**
     * One frame. The order is: detect a screen change, read input, then either load resources, run
     * a menu screen or run the stage. The Graphics references live only for this call.
     */
    public void paint(Graphics g) {
        frameCount2++;
        this.graphics = g;
        // The DirectGraphics wraps this call's Graphics, so it is fetched again every frame.
        this.directGraphics = DirectUtils.getDirectGraphics(this.graphics);

        this.graphics.setClip(0, 0, SCR_W, SCR_H);

        // A new screenState since the last frame resets state and records the screen we came from.
        // frameCount2 = 0 makes the first-frame branches below run once.
        if (prevScreenState != screenState) {
            resetState();
            lastScreenState = prevScreenState;
            prevScreenState = screenState;
            frameCount2 = 0;
        }

        if (screenState == 0) {
            updateKeyState();
        } else {
            advanceSlot();
        }

        // resources are loaded step by step (sounds, sheets, texts) before anything else runs
        if (doneFlags != 7) {
            // Clear to white only on the first loading frame. Later frames just redraw the bar.
            if (frameCount2 == 0) {
                this.graphics.setColor(0xFFFFFF);
                this.graphics.fillRect(0, 0, SCR_W, SCR_H);
            }
            // No delay while loading, so each step follows the previous one at once.
            frameDelay = 0;

            // Each group adds one unit for its completion frame. For example, 2 sounds, 3 sheets
            // and 1 text give 1+2+1+3+1+1 = 9.
            int totalItems = 1 + getLevelSoundCount() + 1 + getSheetCount() + 1 + getTextSheetCount();

            // A group's bit is set only when its loader returns true, and that loader is never
            // called again. If a loader returns false, the next unfinished group is tried in the
            // same frame. At most one bit is set per frame.
            if ((doneFlags & 1) == 0 && loadNextSound()) {
                doneFlags |= 1;
            } else if ((doneFlags & 2) == 0 && loadNextSheet()) {
                doneFlags |= 2;
            } else if ((doneFlags & 4) == 0 && loadNextText()) {
                doneFlags |= 4;
            }

            // Once all three bits are set, the bar is pinned full. frameCount2 = -1 becomes 0
            // after the increment at the top of the next paint, so that frame runs as the first
            // frame of the current screen.
            if (doneFlags == 7) {
                frameCounter2 = totalItems;
                frameCount2 = -1;
            } else {
                // The bar advances by one per loading frame, not per item.
                frameCounter2++;
            }

            drawProgressBar(0, SCR_H - 20, SCR_W, 20, frameCounter2, totalItems, 0, 0, this.graphics);
        } else {
            // While the stage runs, hidden sends the player to the pause menu (18). On a menu it
            // sets clipFlag for one frame, which skips the reloads that clipFlag == 0 guards in
            // states 2, 14 and 18.
            if (hidden) {
                if (screenState == 0) {
                    resetState();
                    screenState = 18;
                    nextScreenState = 18;
                } else {
                    clipFlag = 1;
                }
                hidden = false;
                frameCount2 = 0;
            }

            // every state but 0 is a menu screen; state 0 is the running stage
            if (screenState != 0) {
                int bgFrame = 0;
                // Menus tick every 40 ms; the stage uses 100 ms.
                frameDelay = 40L;

                if (frameCount2 == 0) {
                    setScene(saveFlag);
                    frameCount = 0;
                    inputReady = 0;
                    dialogFlag = 0;

                    // Coming from the title (2), the stage (0) or -1 restarts the background
                    // animation and the text position.
                    if (lastScreenState == 2 || lastScreenState == 0 || lastScreenState == -1) {
                        animTick = 0;
                        textTop = 12;
                    }
                }

                // States 1, 2, 18 and 21 paint their own full screen. The others share the
                // background sprite and clip to y 10..113, between the top margin and the 15-pixel
                // status bar.
                if (screenState != 1 && screenState != 2 && screenState != 18 && screenState != 21) {
                    animTick++;

                    // dialogFlag: 0 is opening, 1 is interactive, 2 is closing. Opening ends at
                    // frame 10, or earlier on a key press, but only once inputReady is 1.
                    if (dialogFlag == 0) {
                        if (inputReady == 1 && (frameCount == 10 || pressedKeys != 0)) {
                            dialogFlag = 1;
                            pressedKeys = 0;
                        }
                    } else if (dialogFlag == 2 && (frameCount == 5 || pressedKeys != 0)) {
                        // A key press while closing jumps to frame 5. The switch check further
                        // down then fires in this same frame.
                        frameCount = 5;
                        pressedKeys = 0;
                    }

                    if (clipFlag == 1) {
                        setClipRect(0, 0, SCR_W, SCR_H - 15);
                    }

                    drawSprite(SCR_HALF_W, SCR_HALF_H, 0x30002, this.graphics, this.directGraphics);
                    this.graphics.setClip(0, 10, SCR_W, SCR_H - 10 - 15);
                    setClipRect(0, 10, SCR_W, SCR_H - 10 - 15);
                } else {
                    setMessages((StringBuffer) null, (StringBuffer) null);
                }

                // The splash shows pictures 0x20000..0x20002 for 24 frames each, then goes to the
                // title. Setting frameCount = -1 makes the increment at the end of the frame bring
                // it back to 0, so the next picture draws on the next frame.
                if (screenState == 1) {
                    if (fadeStep == 3) {
                        fadeStep = 0;
                        nextScreenState = 2;
                        screenState = 2;
                        // nextInt() % 9 lies in -8..8 and the abs gives 0..8, so colors needs at
                        // least 9 entries.
                        backColor = colors[Math.abs(random.nextInt() % 9)];
                        bestScore = 65550;
                        levelBest = 65549;
                    } else if (frameCount == 0 && dialogFlag == 0) {
                        setMessages((StringBuffer) null, (StringBuffer) null);
                        this.graphics.setClip(0, 0, SCR_W, SCR_H);
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.fillRect(0, 0, SCR_W, SCR_H);
                        drawSprite(SCR_HALF_W, SCR_HALF_H, 0x20000 + fadeStep, this.graphics, this.directGraphics);

                        // True only for fadeStep 2, so only the third picture gets a caption.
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
                    if (frameCount == 0 && dialogFlag == 0) {
                        clearImages();
                        setMessages((StringBuffer) null, (StringBuffer) null);
                        this.graphics.setClip(0, 0, SCR_W, SCR_H);
                        setClipRect(0, 0, SCR_W, SCR_H);

                        drawSprite(SCR_HALF_W, SCR_HALF_H, 0x30002, this.graphics, this.directGraphics);
                        drawSprite(SCR_HALF_W, SCR_HALF_H, 0x30000, this.graphics, this.directGraphics);

                        // Settings, level 0 and music load only on a normal entry, not when
                        // clipFlag marks a return from hiding.
                        if (clipFlag == 0) {
                            loadSettings();
                            loadLevel(0);
                            playSound(0, 0, musicVolume, 1);
                        }
                    }

                    // Any key leaves the title. The first visit after the splash goes to state 11,
                    // later visits go straight to the main menu (3).
                    if (pressedKeys != 0) {
                        unloadLevel(false);

                        if (lastScreenState == 1) {
                            nextScreenState = 11;
                        } else {
                            nextScreenState = 3;
                        }
                    }
                } else if (screenState == 11) {
                    if (frameCount == 0 && dialogFlag == 0) {
                        savedCursors[screenState] = saveFlag;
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

                    if (dialogFlag == 2) {
                        setMessages((StringBuffer) null, (StringBuffer) null);
                    }

                    // A result of -1 or one with bit 0x80 set means nothing was chosen. Otherwise
                    // the low 7 bits are the item index.
                    int selected = updateItems(this.graphics, loadTileRow(12), 0, 5, 1, true, true);

                    // -1 only counts as back when state 11 was opened from state 8.
                    if (selected == -1 && lastScreenState == 8) {
                        nextScreenState = 8;
                    } else if ((selected & 0x80) == 0) {
                        saveFlag = (byte) (selected & 0x7f);
                        setScene(saveFlag);

                        if (lastScreenState == 8) {
                            nextScreenState = 8;
                        } else {
                            nextScreenState = 12;
                        }

                        // The choice is stored before leaving, whichever screen comes next.
                        saveSettings();
                    }
                } else if (screenState == 12) {
                    if (frameCount == 0) {
                        setMessages((StringBuffer) null, (StringBuffer) null);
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
                    if (dialogFlag == 0 && frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), getText(4));

                        // There are three slots of 3 chars each. Slot s owns charBufB[3s..3s+2],
                        // so slot 2 uses indices 6 to 8. A slot is copied only when loadName
                        // returns 1.
                        for (int slot = 0; slot < 3; slot++) {
                            if (loadName(slot) == 1) {
                                for (int i = slot * 3; i < 3 * (1 + slot); i++) {
                                    charBufB[i] = charBuf[i - slot * 3];
                                }
                            }
                        }

                        loadSettings();
                    }

                    int selected = updateItems(this.graphics, loadTileRow(0),
                            0, loadTileRow(0).length,
                            1, true, true);

                    // Back from the main menu returns to the title.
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
                    if (frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), getText(4));

                        for (int slot = 0; slot < 3; slot++) {
                            labels[slot] = new StringBuffer();
                            for (int i = 0; i < 3; i++) {
                                labels[slot].append(charBufB[slot * 3 + i]);
                            }
                        }
                    }

                    int selected = updateItems(this.graphics, loadTileRow(12),
                            0, 3, 1, true, true);

                    if (selected == -1) {
                        nextScreenState = 3;
                    } else if (0 <= selected && selected < 3) {
                        // Picking a different slot resets alignMode before that slot's data is
                        // loaded.
                        if (saveSlot != selected) {
                            alignMode = 0;
                            saveSlot = selected;
                        }

                        loadSlot(saveSlot);

                        for (int i = 0; i < 3; i++) {
                            charBuf[i] = labels[saveSlot].charAt(i);
                        }

                        // hintUsed == 0 leads to the prompt in state 16 (row 4) before stage
                        // select. Otherwise the name editor opens.
                        if (hintUsed == 0) {
                            subOption = 4;
                            nextScreenState = 16;
                        } else {
                            nextScreenState = 17;
                        }
                    }

                } else if (screenState == 14) {
                    if (frameCount == 0 && dialogFlag == 0 && clipFlag == 0) {
                        hasBonus = 0;
                        bonusUnlocked = 0;
                        lastState = 0;
                        System.gc();

                        setMessages(getText(3), null);

                        // alignMode holds world*3 + stage. For example, 4 gives the world text
                        // 65547 + 1 and the label "2".
                        int displayDifficulty = Math.abs(alignMode % 3) + 1;
                        labels[0] = new StringBuffer().append(getText(65547 + alignMode / 3))
                                .append(new StringBuffer().append(" ").append(displayDifficulty).toString());
                        labels[1] = new StringBuffer().append(getText(65578));

                        if (difficulty2 == 5 && bonusCount < 5) {
                            hasBonus = 1;
                        }

                        // Clearing the highest unlocked stage without a pending bonus, or holding
                        // all five inputMask bits with bonusFlag2 set, unlocks the next stage and
                        // selects it.
                        if ((alignMode == difficulty && hasBonus == 0) || (inputMask == 31 && bonusFlag2 == 1)) {
                            difficulty++;
                            alignMode = difficulty;
                            bonusUnlocked = 1;
                        }

                        savedDifficulty = savedFlag;
                        savedAlignMode = coins;
                        saveProgress();
                    }

                    int hangarChoice = updateItems(this.graphics, loadTileRow(12),
                            0, 2, 1, false, false);

                    // Order matters: a pending bonus wins, then the last stage (difficulty2 6),
                    // then a new unlock. Only with none of these does the game return directly to
                    // stage select.
                    if (hangarChoice == 0) {
                        subOption = -1;

                        if (hasBonus == 1) {
                            subOption = 1;
                            nextScreenState = 20;
                        } else if (difficulty2 == 6) {
                            subOption = 3;
                            nextScreenState = 20;
                        } else if (bonusUnlocked == 1) {
                            subOption = 2;
                            nextScreenState = 20;
                        } else {
                            nextScreenState = 19;
                        }
                    }

                    int hangarBottomY = 113;

                    drawSprite(itemDrawPos[0] + (itemSize[0] / 2),
                            ((hangarBottomY + itemDrawPos[3] + itemSize[3]) / 2),
                            65553 + (alignMode / 3), this.graphics, this.directGraphics);

                    // inputMask keeps one bit per stage index. A set bit draws the marker sprite
                    // 65555.
                    if ((inputMask & (1 << alignMode)) != 0) {
                        drawSprite((59 + (itemDrawPos[0] - itemPos[0])),
                                ((hangarBottomY + itemDrawPos[3] + itemSize[3] - 7) / 2),
                                65555, this.graphics, this.directGraphics);
                    }

                    drawRow(
                            itemDrawPos[0] - itemPos[0],
                            itemDrawPos[3] - itemPos[3],
                            itemDrawPos[3] + itemSize[3] + 6,
                            95,
                            hangarBottomY + 1,
                            itemDrawPos[3] + itemSize[3] + 6 + 1
                    );
                } else if (screenState == 16) {
                    if (frameCount == 0) {
                        setMessages(getText(3), getText(4));
                        savedCursors[screenState] = 0;
                        backgroundVariant = 0;
                    }

                    // subOption picks the tile row. It is 3 from the main menu and 4 from the slot
                    // screen.
                    int selected = updateItems(this.graphics, loadTileRow(subOption), 0, 2, 1, true, true);

                    if (lastScreenState == 3) {
                        if (selected == 1) {
                            // From the main menu, item 1 clears gameLogic.running.
                            gameLogic.running = 0;
                        } else if (selected == 0 || selected == -1) {
                            nextScreenState = 3;
                        }
                    } else if (lastScreenState == 13) {
                        if (selected == -1) {
                            nextScreenState = 13;
                        }
                        // Back and the two items are checked separately, but at most one of them
                        // can match a single result.
                        if (selected == 0) {
                            nextScreenState = 19;
                        } else if (selected == 1) {
                            nextScreenState = 17;
                        }
                    }
                } else if (screenState == 17) {
                    if (frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), getText(4));
                    }

                    // editName returns 1 to confirm and -1 to cancel. Any other value without bit
                    // 0x80 means the name changed and is redrawn.
                    int result = editName(charBuf, 3);

                    if (result == 1) {
                        for (int i = 0; i < 3; i++) {
                            charBuf[i] = nameBuffer.charAt(i);
                            charBufB[i + saveSlot * 3] = nameBuffer.charAt(i);
                        }
                        // A confirmed name starts the slot afresh: all progress fields are zeroed
                        // and saved before stage select opens.
                        savedAlignMode = 3;
                        difficulty = 0;
                        alignMode = 0;
                        hintUsed = 0;
                        bonusCount = 0;
                        inputMask = 0;
                        savedDifficulty = 0;
                        saveProgress();
                        nextScreenState = 19;
                    } else if (result == -1) {
                        nextScreenState = 13;
                    } else if ((result & 0x80) == 0) {
                        backgroundVariant = 1;
                        labels[0] = nameBuffer;
                        showTextBlock(this.graphics, 65583, 0, 56, 1, 118);
                        inputReady = 1;
                    }

                    renderTextBlock(0, false, false);

                    // blinking frame around the character being edited
                    if (dialogFlag == 1 && (frameCount & 2) == 2) {
                        int stringWidth = GameCanvas.font.stringWidth(nameBuffer.toString());
                        int stringWidth1 = GameCanvas.font.stringWidth(nameBuffer.toString().substring(0, nameCursor));
                        // The subtraction binds tighter than >>, so the name is centred in item 0.
                        // For example, width 100, name 30, prefix 10 and itemPos[0] 14 give
                        // 35+14+10-1 = 58.
                        int cursorX = (itemSize[0] - stringWidth >> 1) + itemPos[0] + stringWidth1 - 1;
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.drawRect(cursorX, 56,
                                GameCanvas.font.stringWidth(nameBuffer.toString().substring(nameCursor, nameCursor + 1)) + 2,
                                itemSize[1] - 2);
                    }
                } else if (screenState == 18) {
                    if (frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), null);
                        cursorPos = 0;
                        if (clipFlag != 1) {
                            renderFrame();
                        }
                    }

                    // While hitCount2 is set, the only menu is row 11, which ends the stage.
                    if (hitCount2 == 0) {
                        // A nonzero animPhase shows text 196608 + animPhase - 1 before resuming.
                        // Any key then returns to the stage.
                        if (animPhase != 0) {
                            if (frameCount == 0 && dialogFlag == 0) {
                                dialogFlag = 1;
                                showTextBlock(this.graphics, 196608 + (animPhase - 1), 0, 64, 1, 118);
                            }
                            renderTextBlock(0, false, false);
                            if (pressedKeys != 0) {
                                dialogFlag = 2;
                                animPhase = 0;
                                // Setting both screenState and nextScreenState switches at once,
                                // without the closing animation.
                                resetState();
                                nextScreenState = 0;
                                screenState = 0;
                            }
                        } else {
                            // In row 10, item 0 resumes the stage and item 1 ends it and returns
                            // to stage select.
                            int choice = updateMenu(this.graphics, loadTileRow(10));
                            if (choice == 0) {
                                setMessages(getText(0), null);
                                resetState();
                                nextScreenState = 0;
                                screenState = 0;
                            } else if (choice == 1) {
                                lastState = 0;
                                endStage();
                                nextScreenState = 19;
                                screenState = 19;
                            }
                        }
                    } else if (updateMenu(this.graphics, loadTileRow(11)) == 0) {
                        endStage();
                        savedAlignMode = 3;
                        savedDifficulty = 0;
                        nextScreenState = 19;
                        screenState = 19;
                    }
                } else if (screenState == 19) {
                    int firstIndex = -1;
                    int locked = 0;
                    // Stages above difficulty are hatched as locked.
                    if (cursorPos > difficulty) {
                        locked = 1;
                    }

                    if (frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), getText(4));
                        cursorPos = alignMode;
                        inputReady = 1;
                        lastState = 0;
                    }

                    if (dialogFlag == 1) {
                        // Key bits here: 0x80 goes back, 1 steps down, 2 steps up, 0x10 selects.
                        if ((pressedKeys & 0x80) != 0) {
                            nextScreenState = 13;
                        } else if ((pressedKeys & 1) != 0) {
                            cursorPos--;
                        } else if ((pressedKeys & 2) != 0) {
                            cursorPos++;
                        } else if ((pressedKeys & 0x10) != 0) {
                            // An unlocked stage starts with difficulty2 = index + 1 (1..6). That
                            // value picks the files loaded at the stage start.
                            if (cursorPos <= difficulty) {
                                alignMode = (byte) cursorPos;
                                difficulty2 = alignMode;
                                difficulty2++;
                                nextScreenState = 0;
                            } else {
                                alignMode = (byte) cursorPos;
                                subOption = 0;
                                // On a locked sixth stage, the message moves to item 1 when
                                // bonusCount < 5 and difficulty == 4.
                                if (cursorPos + 1 == 6 && bonusCount < 5 && difficulty == 4) {
                                    subOption++;
                                }
                                nextScreenState = 20;
                            }
                        }

                        // The cursor wraps within 0..5.
                        if (cursorPos < 0) {
                            cursorPos = 5;
                        } else if (cursorPos == 6) {
                            cursorPos = 0;
                        }
                    }

                    if (dialogFlag != 2) {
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

                        // The stage text is rebuilt only on the first frame or after the cursor
                        // moves.
                        if (frameCount == 0 && dialogFlag == 0 || lastCursorPos != cursorPos) {
                            int stage = Math.abs(cursorPos % 3) + 1;
                            labels[0] = new StringBuffer().append(stage);
                            showTextBlock(this.graphics, 65549 + world, 0, textTop, 1, 118);
                        }

                        renderTextBlock(0, false, false);

                        // The arrows wobble 0..3 px in opposite directions with animTick.
                        drawSprite(itemDrawPos[0] - 13 + (animTick & 3),
                                itemDrawPos[1] + iconImages[0].getHeight() / 2 + bounceOffset,
                                65552, this.graphics, this.directGraphics);
                        drawSprite(itemDrawPos[0] + iconImages[0].getWidth() + 13 - (animTick & 3),
                                itemDrawPos[1] + iconImages[0].getHeight() / 2 + bounceOffset,
                                65551, this.graphics, this.directGraphics);
                        drawSprite(64 + (itemDrawPos[0] - itemPos[0]),
                                (113 + itemDrawPos[1] + iconImages[0].getHeight()) / 2,
                                65553 + world, this.graphics, this.directGraphics);

                        if ((inputMask & (1 << cursorPos)) != 0) {
                            drawSprite(59 + (itemDrawPos[0] - itemPos[0]),
                                    (113 + itemDrawPos[1] + iconImages[0].getHeight() - 7) / 2,
                                    65555, this.graphics, this.directGraphics);
                        }

                        // hatch over a stage that is not yet unlocked
                        if (locked != 0) {
                            int lineX = 49;
                            int lineY = (113 - (itemDrawPos[1] + iconImages[0].getHeight())) / 2
                                    + itemDrawPos[1] + iconImages[0].getHeight() - 16;
                            this.graphics.setColor(0);
                            // Vertical lines every 2 px across the world sprite, starting 3 px in.
                            for (int i = 3; i < getSpriteWidth(65553 + world); i += 2) {
                                this.graphics.drawLine(lineX + i + (itemDrawPos[0] - itemPos[0]), lineY - 0,
                                        lineX + i + (itemDrawPos[0] - itemPos[0]),
                                        lineY - 0 - 1 + 33 + (itemDrawPos[1] - itemPos[1]));
                            }
                        }

                        drawRow(itemDrawPos[0] - itemPos[0], itemDrawPos[1] - itemPos[1],
                                itemDrawPos[1] + iconImages[0].getHeight() + 6, 95, 114,
                                itemDrawPos[1] + iconImages[0].getHeight() + 6 + 1);
                    }
                } else if (screenState == 20) {
                    if (frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), null);
                    }

                    // subOption is the starting item of row 5, and only that one item is shown.
                    int selected = updateItems(this.graphics, loadTileRow(5), subOption, 1, 1, false, true);

                    if (selected == 0) {
                        // The message after the final stage leads to the ending picture; the
                        // others return to stage select.
                        if (subOption == 3) {
                            nextScreenState = 21;
                        } else {
                            nextScreenState = 19;
                        }
                    }
                } else if (screenState == 21) {
                    if (frameCount == 0 && dialogFlag == 0) {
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
                    if (frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), getText(4));
                    }

                    int selected = updateItems(this.graphics, loadTileRow(2), 0, loadTileRow(2).length, 1, true, true);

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
                    if (frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), getText(4));
                    }

                    int selected = updateItems(this.graphics, loadTileRow(1), 0, loadTileRow(1).length, 1, true, true);

                    if (selected == -1) {
                        nextScreenState = 3;
                    } else if ((selected & 0x80) == 0) {
                        // The chosen item maps to tile row 6 + index. The screen in state 4 always
                        // uses row 8.
                        menuCount = 6 + (selected & 0x7f);
                        nextScreenState = 7;
                    }
                } else if (screenState == 10) {
                    if (frameCount == 0 && dialogFlag == 0) {
                        setMessages(getText(3), getText(4));
                        // The cursor starts on the current volume.
                        savedCursors[10] = musicVolume;
                    }

                    int selected = updateItems(this.graphics, loadTileRow(9), 0, loadTileRow(9).length, 1, true, true);

                    if (selected == -1) {
                        nextScreenState = 8;
                    } else if ((selected & 0x80) == 0) {
                        // The volume taken is the cursor position at the moment of confirming.
                        musicVolume = cursorPos;
                        nextScreenState = 8;
                        saveSettings();
                    }
                } else if (screenState == 7 || screenState == 4) {
                    if (frameCount == 0 && dialogFlag == 0) {
                        if (screenState == 4) {
                            menuCount = 8;
                        }
                        setMessages(getText(4), null);
                    }

                    // Forces the saved cursor to -1 on every frame of these text pages.
                    savedCursors[screenState] = -1;

                    int selected = updateItems(this.graphics, loadTileRow(menuCount), 0, 1, 1, true, true);

                    if (selected == -1) {
                        if (screenState == 4) {
                            nextScreenState = 8;
                        } else {
                            nextScreenState = 6;
                        }
                    }
                }

                // The closing animation halves bounceOffset each frame. Frame 5 performs the
                // switch.
                if (screenState != 1 && screenState != 2 && dialogFlag == 2) {
                    bounceOffset >>= 1;

                    if (frameCount == 5) {
                        bounceOffset = 0;
                        inputReady = 0;
                        lastScreenState = screenState;
                        screenState = nextScreenState;
                        frameCount = 0;
                        dialogFlag = 0;

                        hitTimer = 0;
                        // nextInt() % 4 lies in -3..3, and the sign flip below makes it 0..3.
                        backgroundVariant = random.nextInt() % 4;

                        if (backgroundVariant < 0) {
                            backgroundVariant = -backgroundVariant;
                        }
                    }
                }

                // The 15-pixel status bar repaints only on frame 0 of each phase. statusText is
                // drawn on the right and bottomText on the left.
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
                // clipFlag lasts a single frame.
                clipFlag = 0;
                // Entering the stage stops the menu music and loads level 1. Unless we come from
                // state 5, setting prevScreenState to 0 stops the next paint from seeing a screen
                // change, and frameCount2 starts again at 0.
                if (screenState == 0) {
                    this.graphics.setClip(0, 0, SCR_W, SCR_H);
                    setClipRect(0, 0, SCR_W, SCR_H);

                    stopSound(0);
                    setMessages(getText(0), null);
                    clearImages();
                    loadLevel(1);

                    if (lastScreenState != 5) {
                        prevScreenState = 0;
                        frameCount2 = -1;
                    }
                } else if (nextScreenState != screenState) {
                    // Leaving a menu saves its cursor and starts the closing animation. The title
                    // (2) switches at once instead.
                    if (screenState != 2) {
                        savedCursors[screenState] = cursorPos;

                        if (dialogFlag != 2) {
                            dialogFlag = 2;
                            frameCount = 0;
                        }
                    } else {
                        inputReady = 0;
                        screenState = nextScreenState;
                        frameCount = 0;
                        dialogFlag = 0;

                        hitTimer = 0;
                        backgroundVariant = random.nextInt() % 4;

                        if (backgroundVariant < 0) {
                            backgroundVariant = -backgroundVariant;
                        }
                    }
                } else if (cursorPos != lastCursorPos) {
                    lastCursorPos = cursorPos;
                }
            } 
            else
            {                      
                // lastState 0 means the stage is still loading. loadStage reports progress out of
                // 100 and is called every frame until it reaches 100. A difficulty2 outside 1..6
                // leaves stat at 0.
                if (lastState == 0) {
                    int stat = 0;

                    if (difficulty2 == 1) {
                        stat = loadStage(new StringBuffer("D4"), new StringBuffer("D3"), 0, new StringBuffer("D1"), 0);
                    } else if (difficulty2 == 2) {
                        stat = loadStage(new StringBuffer("D4"), new StringBuffer("D6"), 0, new StringBuffer("D1"), 0);
                    } else if (difficulty2 == 3) {
                        stat = loadStage(new StringBuffer("D4"), new StringBuffer("D8"), 0, new StringBuffer("D1"), 0);
                    } else if (difficulty2 == 4) {
                        stat = loadStage(new StringBuffer("D12"), new StringBuffer("D11"), 0, new StringBuffer("D9"), 0);
                    } else if (difficulty2 == 5) {
                        stat = loadStage(new StringBuffer("D12"), new StringBuffer("D14"), 0, new StringBuffer("D9"), 0);
                    } else if (difficulty2 == 6) {
                        stat = loadStage(new StringBuffer("D12"), new StringBuffer("D16"), 0, new StringBuffer("D9"), 0);
                    }

                    if (stat == 100) {
                        setClipRect(0, 0, SCR_W, SCR_H);
                        initLevel();
                        prepareLevel();
                        // Starts the view at half of viewWidth and at layoutOffsets[1].
                        scrollTo(viewWidth >> 1, layoutOffsets[1]);
                        lastState = 1;
                    }

                    // 0xFF00FF00 is opaque green in ARGB.
                    drawProgressBar(0, 108, 128, 20, stat, 100, 0, 0xFF00FF00, this.graphics);
                    introDone = 0;
                } else {
                    if (introDone == 0) {
                        // 0x80 opens the pause menu. It is checked both while the stage runs and
                        // after introDone is set.
                        if ((pressedKeys & 128) != 0) {
                            screenState = 18;
                            nextScreenState = 18;
                        }

                        // playerAction alternates between 1 and 2 each frame, and is forced to 0
                        // when extraDepth reaches 5.
                        if ((frameCount2 & 1) == 0) {
                            playerAction = 1;
                        } else {
                            playerAction = 2;
                        }

                        if (extraDepth == 5) {
                            playerAction = 0;
                            enemyFrame = 3;
                        }

                        if ((inputFlags & 32) != 0) {
                            updatePlayer();
                        }

                        updatePlayer2();
                        renderFrame();
                    } else if ((pressedKeys & 128) != 0) {
                        screenState = 18;
                        nextScreenState = 18;
                    }

                    // The stage ends when bombCount + extraDepth reaches exactly 10. Both counters
                    // reset before the results screen.
                    if (bombCount + extraDepth == 10) {
                        extraDepth = 0;
                        bombCount = 0;
                        playSound(3, 0, musicVolume, 1);
                        endStage();
                        nextScreenState = 14;
                        screenState = 14;
                    }
                }

                frameDelay = 100;
            }
        }

        // Vibration is updated every frame, including loading frames.
        updateVibration();
        this.graphics = null;
        this.directGraphics = null;
        // Cleared last, after all drawing for this frame.
        gameLogic.busy = 0;
    }
}
