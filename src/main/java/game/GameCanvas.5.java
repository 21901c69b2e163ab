package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public long frameTime;
    public StringBuffer bottomText = null;
    public int frameCounter2 = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int doneFlags = 0;
    public int frameCount2 = 0;
    public byte currentLevel;
    public byte dirFlag;
    public byte[] auxBuffer;
    public byte levelFlags;
    public byte[] levelData2;
    public StringBuffer[] stringTable;
    public short[] indexTable;
    public int pendingKey = 0;
    public Sound soundPlayer;
    public int soundIndex = -1;
    public int soundCounter = 0;
    public static Font font;
    public static int fontHeight;
    public static StringBuffer[] labels;
    public int[] buffer;
    public int[] keyReleaseQueue;
    public int keyState2;
    public int pressedKeys;
    public int keyCode;
    public int charRepeat;
    public Random random;
    public Random random2;
    public int counter;
    public byte[] spriteData;
    public short[] spriteOffsets;
    public byte frameOffset;
    public byte[] pages;
    public byte currentLevel2 = -1;
    public byte pageIndex;
    public byte[] loadedSlots;
    public short[][] enemyPaths;
    public short[][] enemyFrames;
    public short[][] itemFrames;
    public short[][] bgFrames;
    public short[][] slotRanks;
    public short[][] effectFrames;
    public Image[] images;
    public int resumeTimer = 0;
    public byte sceneId;
    public byte[] activeSlots;
    public int showCounter = 0;
    public int animCounter3 = 0;
    public char[] charBuf;
    public char[] charBufB;
    public byte year;
    public byte hour = 0;
    public byte month = 0;
    public byte day = 0;
    public byte restartCountdown = 1;
    public byte after = 0;
    public byte buildPhase = 0;
    public int timeFrames = 0;
    public int cursorPos = 1;
    public int lastState = 0;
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
    public int animFlag = 2;
    public int[] basePos;
    public int bounceOffset;
    public int inputOffset;
    public int cursorCharIndex;
    public StringBuffer entryText;
    public int lastKeyFrame;
    public int lastDigit;
    public int currentSlot = -1;
    public int idleTimer = 0;
    public byte melodyFinished;
    public byte floweredIndex;
    public int xBase0;
    private MainMidlet midlet;
    public boolean hidden = false;

    public void loadSlot(int index) {
        // currentSlot is set before reading, so a missing or rejected record still counts as
        // loaded, with defaults.
        if (index == currentSlot) {
            return;
        }

        // Record store names are 1-based: index 0 reads "S1".
        StringBuffer rsName = new StringBuffer().append('S').append(index + 1);
        byte[] data;
        currentSlot = index;
        data = this.readRecord(rsName.toString(), 0);
        // A record is used only when its int at offset 0 is 13; bytes 4 to 6 hold the name and 7
        // to 12 these fields.
        if (data == null || readInt(data, 0) != 13) {
            hour = 0;
            month = 0;
            day = 3;
            melodyFinished = 0;
            year = 0;
            floweredIndex = 1;
            return;
        }

        day = data[7];
        month = data[8];
        melodyFinished = data[9];
        hour = data[10];
        year = data[11];
        floweredIndex = data[12];
    }

    public int loadName(int index) {
        // After three calls this returns 0 without reading; otherwise it always returns 1.
        if (idleTimer == 3) {
            return 0;
        }

        StringBuffer rsName = new StringBuffer().append('S').append(index + 1);

        ++idleTimer;
        byte[] data;

        data = this.readRecord(rsName.toString(), 0);
        if (data == null || readInt(data, 0) != 13) {
            charBuf[0] = 'A';
            charBuf[1] = 'A';
            charBuf[2] = 'A';
            return 1;
        }

        for (int i = 0; i < 3; ++i) {
            // Bytes above 127 are negative, so casting them gives chars from 0xFF80 up.
            charBuf[i] = (char) data[4 + i];
        }

        return 1;
    }

    public void clearImages() {
        for (int i = 0; i < 15; ++i) {
            iconImages[i] = null;
        }

        // Requests collection so the dropped images' memory can be reclaimed.
        System.gc();
    }

    public int buildItem(Graphics g, int labelId, int index, int y, int x, int wrapWidth) {
        final int PADDING = 5;

        int itemHeight;
        int itemWidth;
        int paddingY;
        int startX;
        int startY;

        // Measuring pass: nothing is drawn without a target graphics
        int textHeight = drawWrappedText(getText(labelId), null, 64, 0, 17, 0, 0, 8, 11, wrapWidth, -1, 0, 0);
        textHeight++;
        // Round the text height up to a multiple of 8, e.g. 18 measured plus 1 is 19, (19 + 7) >>
        // 3 = 3, so the item is 24 high.
        itemHeight = (textHeight + 8 - 1) >> 3;
        itemHeight <<= 3;
        // Half the spare height, after 2 for the border lines, centres the text, e.g. (24 - 21) >>
        // 1 = 1.
        paddingY = itemHeight - (textHeight + 2);
        paddingY = paddingY >> 1;

        itemWidth = fontHeight + 6;
        // The width is also rounded up to a multiple of 8, e.g. fontHeight 13 gives 19, rounded to
        // 24.
        itemWidth = (itemWidth + 8 - 1) >> 3;
        itemWidth <<= 3;

        // x picks the alignment: 0 is left at 15, 2 is right-aligned against 118 with padding, any
        // other value is centred within wrapWidth after a 5 pixel margin.
        if (x == 0) {
            startX = 15;
        } else if (x == 2) {
            startX = 118 - itemWidth - PADDING;
        } else {
            startX = 5 + ((wrapWidth - itemWidth) >> 1);
        }
        startY = y;

        // Item arrays hold x,y pairs at index * 2; 30 entries fit the 15 images in iconImages.
        itemPos[index << 1] = startX;
        itemPos[(index << 1) + 1] = startY;

        iconImages[index] = Image.createImage(itemWidth, itemHeight);
        Graphics imgG = iconImages[index].getGraphics();

        imgG.setColor(backColor);
        imgG.fillRect(0, 0, iconImages[index].getWidth(), iconImages[index].getHeight());
        imgG.setColor(backColor);
        imgG.drawRect(0, 0, iconImages[index].getWidth() - 1, iconImages[index].getHeight() - 1);
        // Anchor 17 is HCENTER | TOP, so the text is centred on the image's middle column.
        drawWrappedText(getText(labelId), imgG, iconImages[index].getWidth() >> 1, paddingY + 1, 17, 0, 0, 8, 11, wrapWidth, -1, 1, 0);

        basePos[index << 1] = itemPos[index << 1];
        basePos[(index << 1) + 1] = itemPos[(index << 1) + 1];

        // Starting position of the slide-in animation
        if (animFlag == 3) {
            // The slide-in starts right of the wrap width (3), off the left edge (2), above the
            // top (0) or at y 113 (1).
            basePos[index << 1] = wrapWidth + 10;
        } else if (animFlag == 2) {
            basePos[index << 1] = -itemWidth;
        } else if (animFlag == 0) {
            basePos[(index << 1) + 1] = -itemHeight;
        } else if (animFlag == 1) {
            basePos[(index << 1) + 1] = 113;
        }

        itemSize[index << 1] = itemWidth;
        itemSize[(index << 1) + 1] = itemHeight;

        return itemHeight;
    }

    public void drawItem(int index, boolean vibrate, boolean drawCursors) {
        int itemX = itemPos[index << 1];
        int itemY = itemPos[(index << 1) + 1];

        if (after == 0) {
            // Slide in from basePos to itemPos, arriving at timeFrames 10, e.g. halfway at 5.
            itemX = basePos[index << 1] + timeFrames * (itemX - basePos[index << 1]) / 10;
            itemY = basePos[(index << 1) + 1] + timeFrames * (itemY - basePos[(index << 1) + 1]) / 10;
        } else if (after == 2) {
            // Slide out towards basePos, arriving at timeFrames 5.
            itemX = itemX + timeFrames * (basePos[index << 1] - itemX) / 5;
            itemY = itemY + timeFrames * (basePos[(index << 1) + 1] - itemY) / 5;
        }

        graphics.setColor(backColor);
        graphics.fillRect(0, itemY + bounceOffset, 128, iconImages[index].getHeight());

        graphics.setColor(0xffffffff);
        graphics.drawLine(0, itemY + bounceOffset - 1, 128, itemY + bounceOffset - 1);
        graphics.drawLine(0, itemY + bounceOffset + iconImages[index].getHeight(), 128, itemY + bounceOffset + iconImages[index].getHeight());

        if (vibrate) {
            // nextInt() may be negative, so % 2 yields -1, 0 or 1 and the jitter is at most one
            // pixel.
            itemX += (random.nextInt() % 2);
            itemY += ((random.nextInt() % 2));
        }

        if (index == cursorPos && drawCursors) {
            // The cursor sprites sit either side of the item and move 0 to 3 pixels with
            // animCounter3.
            drawSprite(itemX - getSpriteWidth(bestScore) + (animCounter3 & 3), itemY + iconImages[index].getHeight() / 2 + bounceOffset - 3 * (getSpriteHeight(bestScore) / 4), bestScore, graphics, directGraphics);
            drawSprite(itemX + iconImages[index].getWidth() + getSpriteWidth(levelBest) - (animCounter3 & 3), itemY + iconImages[index].getHeight() / 2 + bounceOffset - 3 * (getSpriteHeight(bestScore) / 4), levelBest, graphics, directGraphics);
        }

        graphics.drawImage(iconImages[index], itemX, itemY + bounceOffset, 0);

        itemDrawPos[index << 1] = itemX;
        itemDrawPos[(index << 1) + 1] = itemY;
    }

    public int updateItems(Graphics g, final int[] labelIds, final int firstLabelId, int itemCount, int y, final boolean drawCursors, final boolean isScreen) {
        final int CURSOR_SPEED = 8;

        // One item is built per call until all of them exist
        if (buildPhase == 0) {
            // The first call drops the previous images and restarts from item 0.
            if (timeFrames == 0) {
                for (int i = 0; i < 15; ++i) {
                    iconImages[i] = null;
                }

                hitTimer = 0;
            }
            System.gc();

            int itemY = lastState;
            if (hitTimer != 0) {
                // Each later item starts 4 pixels below the bottom of the one before.
                itemY = itemPos[1 + ((hitTimer - 1) << 1)] + itemSize[1 + ((hitTimer - 1) << 1)] + 2 * 2;
            }

            // labelIds must hold at least firstLabelId + itemCount entries; y is passed as the
            // alignment, not a position.
            buildItem(g, labelIds[hitTimer + firstLabelId], hitTimer, itemY, y, 128 - 10);

            ++hitTimer;

            if (hitTimer != itemCount) {
                return 128;
            }

            buildPhase = 1;

            // A short list is moved down by half the free space, e.g. lastState 20 and a 40 pixel
            // span give (108 - 20 - 40) >> 1 = 24. Horizontal slide starts move with it so items
            // slide in level.
            if (isScreen) {
                int screenBottom = 113 - 5;
                if (itemPos[1 + ((hitTimer - 1) << 1)] + itemSize[1 + ((hitTimer - 1) << 1)] < screenBottom) {
                    final int totalHeight = screenBottom - lastState;
                    final int lastItemBottom = itemPos[1 + ((hitTimer - 1) << 1)] + itemSize[1 + ((hitTimer - 1) << 1)];
                    final int yDelta = totalHeight - (lastItemBottom - itemPos[1]);

                    for (int i = 0; i < hitTimer; ++i) {
                        itemPos[1 + (i << 1)] += yDelta >> 1;
                        if (animFlag == 2 || animFlag == 3) {
                            basePos[1 + (i << 1)] += yDelta >> 1;
                        }
                    }
                }
            }

            timeFrames = 0;
            // A saved value of -1 means no selection, and the arrow keys then scroll instead.
            cursorPos = savedCursors[restartCountdown];
            bounceOffset = 0;
            inputOffset = 0;
        }

        if (after == 1) {
            // Scroll so that the selected item stays on screen
            if (cursorPos != -1) {
                inputOffset = 0;

                if (itemPos[(cursorPos << 1) + 1] + itemSize[(cursorPos << 1) + 1] > 113 - 5) {
                    // A negative offset scrolls up just far enough for the selected item's bottom
                    // to sit at 108.
                    inputOffset = (113 - 5) - (itemPos[(cursorPos << 1) + 1] + itemSize[(cursorPos << 1) + 1]);
                }
            }

            final int dy = bounceOffset - inputOffset;
            if (dy != 0) {
                // The offset eases by half the remaining distance per frame, e.g. 0 towards -20
                // goes -10, -15, -17.
                bounceOffset -= dy >> 1;
            }
        }

        for (int i = 0; i < hitTimer; ++i) {
            drawItem(i, false, drawCursors);
        }

        // With a cursor: 0x80 cancels (-1), 8 and 4 step and wrap, 0x10 returns the plain index.
        // Browsing returns index | 0x80, so it is never below 128.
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

            return cursorPos | 0x80;
        }

        // Without a cursor, a fresh press scrolls 8 pixels and a held key 2; any other press
        // returns -1.
        if ((pressedKeys & 4) != 0) {
            inputOffset += CURSOR_SPEED;
        } else if ((pressedKeys & 8) != 0) {
            inputOffset -= CURSOR_SPEED;
        } else if ((keyState2 & 4) != 0) {
            inputOffset += 2;
        } else if ((keyState2 & 8) != 0) {
            inputOffset -= 2;
        } else if (pressedKeys != 0) {
            return -1;
        }

        // Scrolling is only allowed when the first item is taller than the space below lastState.
        // The offset is kept at or below 0 and stops once that item's bottom reaches 108.
        if (itemSize[1] > 113 - lastState) {
            if (inputOffset + itemPos[1] + itemSize[1] + 5 < 113) {
                inputOffset = (113 - 5) - itemPos[1] - itemSize[1];
            }

            if (inputOffset > 0) {
                inputOffset = 0;
            }
        } else {
            inputOffset = 0;
        }

        return 0;
    }

    public int drawMenu(Graphics g, final int[] labelIds) {
        final int itemCount = labelIds.length;
        final int xBase = 64;
        // The box is centred on y 64: 15 per row plus 4, e.g. 3 items are 49 high with yBase 40.
        final int yBase = 64 - ((itemCount * 15 + 2 * 2) >> 1);

        int[] itemPos = new int[itemCount];

        int maxItemWidth = 0;

        if (timeFrames == 0) {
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

        // The extra 28 leaves room for the cursor column beside the widest label.
        maxItemWidth += 28;

        int itemHeight = itemCount * 15 + 2 * 2;

        // The frame is only drawn on the first frame, so g must be non-null then; xBase0 keeps the
        // left edge for later frames.
        if (timeFrames == 0) {
            xBase0 = xBase - (maxItemWidth >> 1) - 1;
            g.setColor(0x00000000);
            g.drawRect(xBase - (maxItemWidth >> 1) - 1, yBase - 1, maxItemWidth + 1, itemHeight + 1);
        }

        // After the first frame only the cursor column is repainted
        g.setColor(backColor);
        if (timeFrames == 0) {
            g.fillRect(xBase - (maxItemWidth >> 1), yBase, maxItemWidth, itemHeight);
        } else {
            if (itemCount > 1) {
                // Later frames clear only the 14 pixel cursor column; the labels drawn on the
                // first frame stay.
                g.fillRect(xBase0 + 1, yBase, 1 + 12 + 1, itemHeight);
            }
        }

        for (int i = 0; i < itemCount; ++i) {

            if (i == cursorPos && itemCount > 1) {
                drawSprite(xBase0 + 1, itemPos[i] + 5 - 6, 65549, g, directGraphics);
            }

            if (timeFrames == 0) {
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

        // 128 is returned while browsing; only selecting or cancelling returns something else.
        return 128;
    }

    public void drawRow(int xBase, int yBar, int yScalesLow, int yScalesHigh, int yFlower, int width) {
        drawSprite(xBase + 2, yBar + yScalesLow, 65556, graphics, directGraphics);
        drawSprite(xBase + 2, yBar + 113 - 6 - 16, 65549, graphics, directGraphics);
        drawSprite(xBase + 128 - 2 - 10 - 18 - 4, yBar + yScalesLow, 65555, graphics, directGraphics);

        drawSprite(xBase + 2 + 12 + 2, yBar + yScalesLow + 3, 65536 + day, graphics, directGraphics);

        // Two-digit number
        drawSprite(xBase + 2 + 10 + 2, yBar + yScalesHigh, 65536 + month / 10, graphics, directGraphics);
        drawSprite(xBase + 20, yBar + yScalesHigh, 65536 + month % 10, graphics, directGraphics);

        drawSprite(xBase + width - 6, yBar + yFlower, 65536 + hour, graphics, directGraphics);
        drawSprite(xBase + width, yBar + yFlower, 65547, graphics, directGraphics);
        drawSprite(xBase + width + 6, yBar + yFlower, 65541, graphics, directGraphics);
    }

    // Returns 0 while editing, 1 or -1 when the entry is closed, 128 otherwise
    public int handleNameInput(char[] targetBuffer, int i) {
        // The first frame copies targetBuffer; i is the number of editable characters and must not
        // exceed its length.
        if (timeFrames == 0) {
            cursorCharIndex = 0;
            entryText = new StringBuffer().append(targetBuffer);
            return 0;
        }

        if (pressedKeys != 0) {
            final boolean insertDigit = !(keyCode < '0' || keyCode > '9');
            if (insertDigit) {
                // Multi-tap: repeated presses of a digit key cycle its letters
                StringBuffer charSet = getText(keyCode - '0' + 65554);
                // A different digit moves to the next position, except on the first digit or at
                // the last position.
                if (lastDigit != keyCode) {
                    if (lastDigit != 0 && cursorCharIndex < i - 1) {
                        cursorCharIndex++;
                    }

                    charRepeat = 0;
                    lastDigit = keyCode;
                    lastKeyFrame = timeFrames;
                }
                // The letter is picked by charRepeat modulo the set's length, so the index always
                // stays in range.
                entryText.setCharAt(cursorCharIndex, charSet.charAt(charRepeat % charSet.length()));
                return 0;
            }

            lastDigit = 0;

            // '#' and -7 cancel with -1; '*', -5, -10 and -6 confirm with 1.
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

            String charSet = getText(65553).toString();
            if (keyCode == -6) {
                return 1;
            } else if (keyCode == -7) {
                return -1;
            } else if (cursorCharIndex > 0 && keyCode == -3) {
                cursorCharIndex--;
            } else if (cursorCharIndex < i - 1 && keyCode == -4) {
                cursorCharIndex++;
            } else if (keyCode == -2 || keyCode == -1) {
                // -1 steps forward and -2 back (+1 then -2), wrapping at both ends. A character
                // not in the set (indexOf -1) becomes the first or the last.
                int charIndex = charSet.indexOf(entryText.charAt(cursorCharIndex));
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

                entryText.setCharAt(cursorCharIndex, charSet.charAt(charIndex));

                return 0;
            }
        } else if (timeFrames - lastKeyFrame > 15 && cursorCharIndex < i - 1 && lastDigit != 0) {
            lastDigit = 0;
            charRepeat = 0;
            cursorCharIndex++;
        }
        return 128;
    }

    public GameCanvas(MainMidlet midlet) {
        this.midlet = midlet;
    }

    public void hideNotify() {
        pauseGame();
        doneFlags &= ~2;
        setPaused(true);
        doneFlags &= ~1;
        doneFlags &= ~4;
        clearKeys();
        frameCount2 = 0;
        // Saving comes before resetState, so the saved data is the state from before the reset.
        saveGame();
        hidden = true;
        resetState();
        frameCounter2 = -1;
    }

    /**
     * This clears flags and counters but does not unpause; setPaused is only called in hideNotify.
     */
    public void showNotify() {
        doneFlags &= ~2;
        resumeTimer = 0;
        doneFlags &= ~1;
        pendingKey = 0;
        doneFlags &= ~4;
        showCounter = 0;
        resetState();
        frameCounter2 = -1;
    }

    public void loadResources() {
        currentLevel = -1;

        InputStream is;
        short size;

        try {
            is = this.getClass().getResourceAsStream("SB");

            dirFlag = (byte) is.read();
            size = readShort(is);
            auxBuffer = new byte[size];
            for (int i = 0; i < size; ++i) {
                auxBuffer[i] = (byte) is.read();
            }

            levelFlags = (byte) is.read();
            levelData2 = new byte[levelFlags];
            for (int i = 0; i < levelFlags; ++i) {
                levelData2[i] = (byte) is.read();
            }

            indexTable = new short[levelFlags << 1];
            for (int i = 0; i < levelFlags << 1; ++i) {
                indexTable[i] = readShort(is);
            }

            // Read in the text table: zero-terminated strings.
            int fileCount = is.read();
            stringTable = new StringBuffer[fileCount];
            for (int i = 0; i < fileCount; ++i) {
                stringTable[i] = new StringBuffer();
                int c = is.read();
                while (c != 0) {
                    // Each char comes from one byte, so text holds only chars 0 to 255.
                    stringTable[i].append((char) c);
                    c = is.read();
                }
            }

            is.close();
        } catch (IOException ioe) {
        }

        // The sound pool is sized from levelFlags, so it must come after the resource is read.
        initSoundPool(2, levelFlags);

        buffer = new int[16];
        keyReleaseQueue = new int[16];

        resetState();

        setClipRect(0, 0, 128, 128);

        loadedSlots = new byte[4];
        enemyPaths = new short[4][];
        enemyFrames = new short[4][];
        itemFrames = new short[4][];
        bgFrames = new short[4][];
        slotRanks = new short[4][];
        effectFrames = new short[4][];

        images = new Image[4];

        // -1 marks an empty entry in loadedSlots and activeSlots.
        for (int i = 0; i < 4;) {
            loadedSlots[i++] = -1;
        }

        activeSlots = new byte[4];
        sceneId = 0;

        for (int i = 0; i < 4;) {
            activeSlots[i++] = -1;
        }

        labels = new StringBuffer[20];

        savedCursors = new int[22];

        itemPos = new int[30];
        basePos = new int[30];
        itemDrawPos = new int[30];
        itemSize = new int[30];
        iconImages = new Image[15];

        colors = new int[9];

        charBuf = new char[3];
        charBufB = new char[9];

        preloadImages(1);

        colors[0] = 0x00fa0067;
        colors[1] = 0x00d90057;
        colors[2] = 0x00810070;
        colors[3] = 0x00006181;
        colors[4] = 0x00005cc3;
        colors[5] = 0x00198100;
        colors[6] = 0x00008157;
        colors[7] = 0x00d9ac00;
        colors[8] = 0x00757575;

        loadSettings();

        random = new Random();
        random2 = new Random();

        // busy is cleared only after every table and setting has been set up.
        midlet.busy = 0;
    }
}
