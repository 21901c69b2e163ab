package game;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public long startTime;
    public long deadline;
    public long frameDelay;
    public StringBuffer textBuffer = null;
    public int frameCount2 = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int mode = 0;
    public byte[][] dataTables;
    public int timer = 0;
    public int counter = 0;
    public long elapsedTime;
    public int ticks = 0;
    public int lineCount;
    public int keyQueueIndex;
    public int keyState;
    public int flags;
    public int[] buffer;
    public int[] keyReleaseQueue;
    public int keyState2;
    public int height;
    public int pressedKeys;
    public int keyCode;
    public int lastKeyTick;
    public int charRepeat;
    public int frameIndex = 0;
    public Random random2;
    public Image backgroundImage;
    public int animFrame;
    public int cameraX;
    public int cameraY;
    public int spriteCount;
    public int viewWidth;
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
    public byte[] codeTable;
    public byte[] blockMap;
    public byte[] animFrames2;
    public int cacheOriginX;
    public int cacheOriginY;
    public int cacheRowStride;
    public int fadeAlpha;
    public byte[] dialogData;
    public short[] animFrames;
    public short[] colorTable;
    public short[] frameHeights;
    public int cachedPalette;
    public int loadStage = 100;
    public int[] layoutOffsets;
    public byte[] actorStates;
    public byte stateFlag;
    public byte enemyFrame;
    public byte animPhase;
    public byte hitCount2;
    public byte coins;
    public byte savedFlag;
    public byte bonusFlag2;
    public short spriteCount2;
    public short eventCount;
    public byte[] bossData;
    public byte[] eventRecords;
    public byte[] activeIds;
    public byte[] enemyIndex;
    public byte activeCount;
    public byte activeGroup;
    public byte bombCount;
    public byte extraDepth;
    public short[] cellFlags;
    public short[] itemTypes;
    public int difficulty3 = 1;
    public int rotateDir;
    public byte[] cachedData;
    public byte[] cachedRows;
    public byte[] activeSlots;
    public byte[] eventIds;
    public byte[] eventTimers;
    public byte pressedState = 0;
    public byte y;
    public int spriteX;
    public int spriteY;
    public byte subState;
    public byte colCount;
    public int shieldAngle;
    public byte firstPass;
    public byte enemyState;
    public byte bossMode;
    public byte bossPhase;
    public int baseOffset;
    public int centerX = 64;
    public int centerY = 150;
    public byte difficulty2 = 1;
    public int frameCount3 = 0;
    public byte boldFlag = 0;
    public byte startFlag = 0;
    public byte digitH = 0;
    public byte alignMode;

    /**
     * Applies one queued key slot to the held-key mask and sets pressedKeys to the bits that went
     * down since the previous call.
     */
    public void advanceSlot() {
        // Releases are cleared before presses are added, so a key both pressed and released in the
        // same slot still reads as held for this tick.
        flags &= 255 - keyReleaseQueue[lineCount];
        flags |= buffer[lineCount];

        keyReleaseQueue[lineCount] = 0;
        buffer[lineCount] = 0;
        // The queue has 16 slots, wrapping by & 0xf. The read index stops at keyQueueIndex, so
        // calls after the queue is drained reuse that cleared slot.
        if (lineCount != keyQueueIndex)
            lineCount = (lineCount + 1) & 0xf;

        //xét 2 keyState khác nhau thì có sự thay đổi
        keyState2 = flags;
        //công thức: state & (~last)
        pressedKeys = (keyState2 ^ (height)) & (keyState2);
        height = keyState2;
    }

    public void resetState() {
        for (frameCount2 = 0; frameCount2 < 16; frameCount2++) {
            buffer[frameCount2] = 0;
            keyReleaseQueue[frameCount2] = 0;
        }

        charRepeat = 0;
        lastKeyTick = 0;
        keyCode = 0;
        pressedKeys = height = keyState2 = flags = keyState = 0;
        keyQueueIndex = 0;
        // With keyQueueIndex 0, the first advanceSlot reads cleared slot 15 and then moves on to
        // slot 0.
        lineCount = 15;
    }

    public void releaseImage() {
        backgroundImage = null;
        System.gc();
    }

    // Runs one loading step per call and returns the stage reached.
    public int loadStep(StringBuffer idx, StringBuffer spriteIdx, int numSprites, StringBuffer picIdx, int pic) {
        // Stages run 100, 20, 40, 60, 80; the call after stage 80 returns 100 and allocates
        // nothing.
        if (loadStage == 100) {
            dialogData = new byte[4096];
            frameHeights = new short[64];
            // dialogData and animFrames2 are reloaded below, so the tile cached in frameHeights
            // must be expanded again.
            cachedPalette = -1;
            colorTable = new short[256];
            InputStream stream = getResource(idx.toString());
            for (int idx2 = 0; idx2 < 256; idx2++)
                colorTable[idx2] = readShort(stream);
            // Each tile is 32 bytes: 64 pixels at 4 bits. The count is a signed byte, so at most
            // 127 tiles (4064 bytes) fit the 4096-byte buffer, and a negative count reads nothing.
            int count = readByte(stream) * 32;
            for (int idx2 = 0; idx2 < count; idx2++)
                dialogData[idx2] = readByte(stream);
            closeStream(stream);
            loadStage = 20;
        } else if (loadStage == 20) {
            InputStream stream = getResource(picIdx.toString());
            skipBytes(stream, pic);
            byte count = readByte(stream);
            // Each block holds 4x4 tile codes, 16 bytes, stored row by row.
            codeTable = new byte[count * 4 * 4];
            for (int idx2 = 0; idx2 < count; idx2++)
                readFully(stream, codeTable, idx2 * 4 * 4, 16);
            // One byte per tile code, whose high nibble selects its 16-colour palette in blitTile.
            int size = unsignedByte(readByte(stream));
            animFrames2 = new byte[size];
            readFully(stream, animFrames2, 0, size);
            closeStream(stream);
            loadStage = 40;
        } else if (loadStage == 40) {
            InputStream stream = getResource(spriteIdx.toString());
            skipBytes(stream, numSprites);
            blocksPerRow = readByte(stream);
            blockRows = readByte(stream);
            blockCount = blocksPerRow * blockRows;
            blockMap = new byte[blockCount];
            readFully(stream, blockMap, 0, blockCount);
            closeStream(stream);
            // A block is 4 tiles of 8 pixels, so 10 blocks per row give a 320-pixel level.
            levelWidth = blocksPerRow * 4 * 8;
            levelHeight = blockRows * 4 * 8;
            animFrame = 0;
            cameraX = 0;
            loadStage = 60;
        } else if (loadStage == 60) {
            // The tile cache is 17x17 tiles, one more than the 16 that span the 128-pixel view, so
            // a part-scrolled edge tile still fits.
            cameraY = 17;
            viewWidth = cameraY * 8;
            cacheOriginX = 0;
            spriteCount = 17;
            cacheHeight = spriteCount * 8;
            cacheOriginY = 0;
            // 136 x 136 = 18496 pixels.
            animFrames = new short[cameraY * 8 * spriteCount * 8];
            // 17 << 6 = 1088 = 136 x 8, the offset of one tile row in the cache.
            cacheRowStride = cameraY << 6;
            // 136, the offset of one pixel line in the cache.
            fadeAlpha = cameraY << 3;
            loadStage = 80;
        } else
            loadStage = 100;
        return loadStage;
    }

    public void releaseTables() {
        codeTable = null;
        blockMap = null;
        dialogData = null;
        animFrames2 = null;
        animFrames = null;
        System.gc();
    }


    public void scrollTo(int x, int y) {
        animFrame = x - 64;
        cameraX = y - 64;
        clampViewport(animFrame, cameraX);
        redrawColumns();
    }

    public void scrollBy(int x, int y) {
        clampViewport(x - 64, y - 64);
    }

    // Moves the view at most 8 pixels per axis and refills the newly exposed tile column and row.
    public void clampViewport(int x, int y) {
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x > levelWidth - 128)
            x = levelWidth - 128;
        if (y > levelHeight - 128)
            y = levelHeight - 128;

        int colStart, rowStart;
        // Moving right or not at all fills the column at the right edge (x + 128); moving left
        // fills the new left column.
        if (animFrame <= x) {
            if (animFrame + 8 < x)
                x = animFrame + 8;
            colStart = x + 128;
        } else {
            if (animFrame - 8 > x)
                x = animFrame - 8;
            colStart = x;
        }
        animFrame = x;

        if (cameraX <= y) {
            if (cameraX + 8 < y)
                y = cameraX + 8;
            rowStart = y + 128;
        } else {
            if (cameraX - 8 > y)
                y = cameraX - 8;
            rowStart = y;
        }
        cameraX = y;
        drawTileColumn(colStart, cameraX);
        drawTileRow(animFrame, rowStart);
        // Objects are considered inside a 176-pixel square: the 128-pixel view plus 24 on each
        // side.
        clipLeft = animFrame - 24;
        clipTop = cameraX - 24;
        clipRight = animFrame + 128 + 24;
        clipBottom = cameraX + 128 + 24;
    }

    public void redrawColumns() {
        for (int row = 0; row < spriteCount; row++)
            drawTileRow(animFrame, cameraX + (row << 3));
    }

    /**
     * Fills one 8-pixel-wide tile column of the ring cache from y down to the level bottom, at
     * most 17 tiles.
     */
    public void drawTileColumn(int x, int y) {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (x >= levelWidth)
            x = levelWidth - 1;
        int col, row, cacheCol, cacheRow, tx, ty, block, idx;

        // Example: x 100, y 40 gives col 12, row 5, cache slot (12, 5), tx 0, ty 1, block 3 +
        // blocksPerRow.
        cacheCol = (col = x >> 3) % cameraY;
        cacheRow = (row = y >> 3) % spriteCount;
        tx = col & 3;
        ty = row & 3;
        block = (col >> 2) + (row >> 2) * blocksPerRow;
        // Block code times 16 plus tx plus ty times 4 picks the tile code inside that block.
        idx = (blockMap[block] << 4) + tx + (ty << 2);
        int num = ((levelHeight - 1 - y) >> 3);
        if (num >= spriteCount)
            num = spriteCount;
        for (int i = 0; i < num; i++) {
            blitTile(cacheCol, cacheRow, codeTable[idx]);
            if (++cacheRow == spriteCount)
                cacheRow = 0;
            if (++ty == 4) {
                // Past the fourth tile row of a block, the walk continues in the block below.
                block += blocksPerRow;
                ty = 0;
                idx = (blockMap[block] << 4) + tx + (ty << 2);
            } else
                idx += 4;
        }
    }

    /**
     * Same as drawTileColumn, but walks right along one tile row, at most 17 tiles.
     */
    public void drawTileRow(int x, int y) {
        if (x < 0)
            x = -x;
        if (y < 0)
            y = -y;
        if (y >= levelHeight)
            y = levelHeight - 1;
        int col, row, cacheCol, cacheRow, tx, ty, block, idx;

        cacheCol = (col = x >> 3) % cameraY;
        cacheRow = (row = y >> 3) % spriteCount;
        tx = col & 3;
        ty = row & 3;
        block = (col >> 2) + (row >> 2) * blocksPerRow;
        idx = (blockMap[block] << 4) + tx + (ty << 2);
        int num = ((levelWidth - 1 - x) >> 3);
        if (num >= cameraY)
            num = cameraY;
        for (int i = 0; i < num; i++) {
            blitTile(cacheCol, cacheRow, codeTable[idx]);
            if (++cacheCol == cameraY)
                cacheCol = 0;
            if (++tx == 4) {
                block++;
                tx = 0;
                idx = (blockMap[block] << 4) + tx + (ty << 2);
            } else
                idx++;
        }
    }

    public void blitTile(int col, int row, int code) {
        // Tile codes are stored as signed bytes; this maps them to 0..255.
        if (code < 0)
            code += 256;
        // Consecutive equal tile codes reuse the 64 colours already expanded in frameHeights.
        if (cachedPalette != code) {
            // expand the tile's 4-bit pixels through its palette row into 8x8 colours
            int base = (code << 5), palette = (unsignedByte(animFrames2[code]) & 0xF0);
            int pt = 0;
            for (int i = 0; i < 8; i++) {
                frameHeights[pt++] = colorTable[palette | dialogData[base] & 0xF];
                // The & 0xF drops the sign bits that >> 4 copies from a negative byte.
                frameHeights[pt++] = colorTable[palette | (dialogData[base] >> 4) & 0xF];
                frameHeights[pt++] = colorTable[palette | dialogData[++base] & 0xF];
                frameHeights[pt++] = colorTable[palette | (dialogData[base] >> 4) & 0xF];
                frameHeights[pt++] = colorTable[palette | dialogData[++base] & 0xF];
                frameHeights[pt++] = colorTable[palette | (dialogData[base] >> 4) & 0xF];
                frameHeights[pt++] = colorTable[palette | dialogData[++base] & 0xF];
                frameHeights[pt++] = colorTable[palette | (dialogData[base] >> 4) & 0xF];
                base++;
            }
            cachedPalette = code;
        }
        int offset2 = 0;
        // Example: cache slot (2, 1) starts at 16 + 1088 = 1104. Each of the 8 lines below
        // advances by one cache line of 136.
        int offset = (col << 3) + row * cacheRowStride;
        System.arraycopy(frameHeights, offset2, animFrames, offset, 8);
        offset2 += 8;
        offset += fadeAlpha;
        System.arraycopy(frameHeights, offset2, animFrames, offset, 8);
        offset2 += 8;
        offset += fadeAlpha;
        System.arraycopy(frameHeights, offset2, animFrames, offset, 8);
        offset2 += 8;
        offset += fadeAlpha;
        System.arraycopy(frameHeights, offset2, animFrames, offset, 8);
        offset2 += 8;
        offset += fadeAlpha;
        System.arraycopy(frameHeights, offset2, animFrames, offset, 8);
        offset2 += 8;
        offset += fadeAlpha;
        System.arraycopy(frameHeights, offset2, animFrames, offset, 8);
        offset2 += 8;
        offset += fadeAlpha;
        System.arraycopy(frameHeights, offset2, animFrames, offset, 8);
        offset2 += 8;
        offset += fadeAlpha;
        System.arraycopy(frameHeights, offset2, animFrames, offset, 8);
    }

    // Draws the wrapping tile cache in up to four pieces.
    public void drawViewport() {
        int x, y, offsetX, offsetY, sw, sh, sw2, sh2;
        // The view position modulo 136 is where the view starts in the wrapping cache; animFrame
        // 200 starts at cache column 64.
        offsetX = animFrame % viewWidth;
        offsetY = cameraX % cacheHeight;
        sw2 = viewWidth;
        sh2 = cacheHeight;
        int sw3 = 0;
        x = offsetX;
        y = offsetY * viewWidth;
        sw = sw2 - offsetX;
        if (sw > 128)
            sw = 128;
        sh = sh2 - (offsetY + 1);
        if (sh > 128)
            sh = 128;
        // First piece: from the view start towards the cache's right and bottom edges, at screen
        // origin.
        directGraphics.drawPixels(animFrames, false, x + y, viewWidth, 0, 0, sw, sh, 0, 0x1BC);
        if (sw < 128) {
            sw3 = 128 - sw;
            // Second piece: the part that wrapped to cache column 0, drawn to the right of the
            // first one.
            directGraphics.drawPixels(animFrames, false, y, viewWidth, sw, 0, sw3, sh, 0, 0x1BC);
        }
        if (sh < 128) {
            int sh3 = 128 - sh;
            // Third piece: rows that wrapped to the cache top, drawn below the first one.
            directGraphics.drawPixels(animFrames, false, x, viewWidth, 0, sh, sw, sh3, 0, 0x1BC);
            if (sw < 128)
                directGraphics.drawPixels(animFrames, false, 0, viewWidth, sw, sh, sw3, sh3, 0, 0x1BC);
        }
    }

    public void loadSpriteData() {

        InputStream stream;
        // difficulty2 values outside 1..6 load the same file as 1.
        if(difficulty2==1)
            stream = getResource("D2");
        else if(difficulty2==2)
            stream = getResource("D5");
        else if(difficulty2==3)
            stream = getResource("D7");
        else if(difficulty2==4)
            stream = getResource("D10");
        else if(difficulty2==5)
            stream = getResource("D13");
        else if(difficulty2==6)
            stream = getResource("D15");
        else
           stream = getResource("D2");
        

        // Counts are 16-bit little-endian: low byte first.
        spriteCount2 = (short) unsignedByte(readByte(stream));
        spriteCount2 += (short) (unsignedByte(readByte(stream)) << 8);
        bossData = new byte[12 * spriteCount2];
        readFully(stream, bossData, 0, 12 * spriteCount2);

        eventCount = (short) unsignedByte(readByte(stream));
        eventCount += (short) (unsignedByte(readByte(stream)) << 8);
        eventRecords = new byte[8 * eventCount];
        readFully(stream, eventRecords, 0, 8 * eventCount);
        // The first four bytes of the first event record are read here, so the file needs at least
        // one event record.
        spriteX = unsignedByte(eventRecords[0]);
        spriteX += unsignedByte(eventRecords[1]) << 8;
        spriteY = unsignedByte(eventRecords[2]);
        spriteY += unsignedByte(eventRecords[3]) << 8;

        closeStream(stream);
        activeIds = new byte[30];
        enemyIndex = new byte[30];
    }



    public void initLevel() {
        baseOffset = 2;
        layoutOffsets = new int[6];
        actorStates = new byte[11];
        cachedData = new byte[3];
        cachedRows = new byte[3];
        eventIds = new byte[2];
        activeSlots = new byte[2];
        eventTimers = new byte[2];
        itemTypes = new short[18];
        cellFlags = new short[18];
        int i;
        pressedState = 0;
        if (difficulty2 == 1) {
            resetTexts();
            acquireText(3);
        }
        // In cellFlags and itemTypes, each of the 6 triples is id, x, flag; -1 marks an empty
        // slot.
        i = 0;
        for (; i < 6; i++) {
            cellFlags[3 * i + 0] = -1;
            cellFlags[3 * i + 1] = -1;
            cellFlags[3 * i + 2] = 0;
            itemTypes[3 * i + 0] = -1;
            itemTypes[3 * i + 1] = -1;
            itemTypes[3 * i + 2] = 0;
        }
        for (i = 0; i < 3; i++) {
            cachedRows[i] = -1;
            cachedData[i] = -1;
        }
        for (i = 0; i < 2; i++) {
            eventIds[i] = -1;
            eventTimers[i] = -1;
        }

        layoutOffsets[4] = 0;
        layoutOffsets[5] = 0;

        animPhase = hitCount2 = 0;
        coins = digitH;
        savedFlag = startFlag;

        subState = 0;
        colCount = 0;
        stateFlag = 0;
        firstPass = 1;
        enemyState = 0;
        enemyFrame = 0;
        bossMode = 1;

        activeGroup = bombCount = extraDepth = 0;

        bonusFlag2 = 0;

        activeCount = 0;

        activeSlots[0] = 0;
        activeSlots[1] = -1;
        difficulty3 = 1;

        for (i = 0; i < spriteCount2; i++) {
            readSpritePos(i * 12);

            bossData[i * 12 + 7] &= ~(1 << 3);
            bossData[i * 12 + 7] &= ~(1 << 6);

            // Type 25 entries are collected with their x so they can be ordered below.
            // activeSlots[0] counts them.
            if (bossData[i * 12 + 6] == 25) {
                itemTypes[3 * activeSlots[0] + 0] = (short) i;
                itemTypes[3 * activeSlots[0] + 1] = (short) spriteX;

                if (bossData[i * 12 + 9] != 0)
                    itemTypes[3 * activeSlots[0] + 2] = 1;
                activeSlots[0]++;
            }
            if (bossData[i * 12 + 6] == 27)
                bossData[i * 12 + 5] = 0;

            if (isOnScreen(spriteX, spriteY)) {
                activeIds[activeCount] = (byte) i;
                activeCount++;
            }
            if (bossData[i * 12 + 6] == 33 && (alignMode & (1 << boldFlag)) != 0)
                bossData[i * 12 + 7] |= (1 << 0);
        }//for

        // order the collected entries by ascending x
        short shortestDistX = 10000;
        cachedData[0] = 0;
        while (cachedData[0] < activeSlots[0]) {
            for (i = 0; i < activeSlots[0]; i++) {
                // Selection sort. The strict < gives ties to the lower index, and taken entries
                // get x 10000, so real x values must stay below 10000.
                if (itemTypes[3 * i + 1] < shortestDistX) {
                    shortestDistX = itemTypes[3 * i + 1];
                    cellFlags[3 * cachedData[0] + 0] = itemTypes[3 * i + 0];
                    cellFlags[3 * cachedData[0] + 1] = itemTypes[3 * i + 1];
                    cellFlags[3 * cachedData[0] + 2] = itemTypes[3 * i + 2];
                    activeGroup = (byte) i;
                }
            }//for i
            itemTypes[3 * activeGroup + 0] = -1;
            itemTypes[3 * activeGroup + 1] = 10000;
            itemTypes[3 * activeGroup + 2] = 0;
            shortestDistX = 10000;
            cachedData[0]++;
        }//while
        activeGroup = 0;
        extraDepth = 0;
        // cachedData[0] and activeSlots[0] served as counters above and go back to -1, the unset
        // marker.
        cachedData[0] = -1;
        activeSlots[0] = -1;
        for (i = 0; i < eventCount; i++) {
            if (eventRecords[i * 8 + 6] != 14)
                eventRecords[i * 8 + 7] = 0;

            // bombCount and extraDepth were just zeroed, so here only records tagged 0 and 1 are
            // applied.
            if (bombCount + extraDepth > 0) {
                if (eventRecords[i * 8 + 6] == activeGroup)
                    loadLevelPosRecord(i);
                if (eventRecords[i * 8 + 6] == activeGroup + 1)
                    loadLevelSizeRecord(i);
            } else {
                if (eventRecords[i * 8 + 6] == 0)
                    loadLevelPosRecord(i);
                if (eventRecords[i * 8 + 6] == 1)
                    loadLevelSizeRecord(i);
            }
        }//for

        // If no applied record wrote layoutOffsets[0] and [1], the centre is 0, 0 from the fresh
        // array.
        centerX = layoutOffsets[0];
        centerY = layoutOffsets[1];

        scrollTo(centerX, centerY);
        redrawColumns();
    }

    public void unloadLevel() {
        layoutOffsets = null;
        actorStates = null;
        cachedData = null;
        cachedRows = null;
        activeIds = null;
        enemyIndex = null;
        eventRecords = null;
        bossData = null;
        eventIds = null;
        activeSlots = null;
        eventTimers = null;
        cellFlags = null;
        itemTypes = null;

        // Pairs with acquireText(3) in initLevel, under the same condition.
        if (difficulty2 == 1)
            freeText(3);

        // This also frees the tile cache and tile data, so drawing again needs a full loadStep
        // cycle.
        releaseTables();
        releaseImage();

        shieldAngle = 0;
        System.gc();
    }

    public void resetLevelState() {
        int i = 0;
        colCount = 0;
        pressedState = 0;
        for (i = 0; i < 3; i++) {
            cachedRows[i] = -1;
            cachedData[i] = -1;
        }
        for (i = 0; i < 2; i++) {
            eventIds[i] = -1;
            eventTimers[i] = -1;
            activeSlots[i] = -1;
        }
        difficulty3 = 1;
        for (i = 0; i < 11; i++)
            actorStates[i] = 0;
        for (i = 0; i < spriteCount2; i++) {
            bossData[i * 12 + 7] &= ~(1 << 0);
            bossData[i * 12 + 7] &= ~(1 << 4);
            bossData[i * 12 + 4] = 0;
            if (bossData[i * 12 + 6] != 27)
                bossData[i * 12 + 11] = 0;
            bossData[i * 12 + 9] = 0;
            if (bossData[i * 12 + 6] == 27)
                bossData[i * 12 + 5] = 0;
            // activeGroup still holds the value from the previous state here.
            if (activeGroup == 0)
                bossData[i * 12 + 7] &= ~(1 << 3);
            if (bossData[i * 12 + 6] == 33 && (alignMode & (1 << boldFlag)) != 0)
                bossData[i * 12 + 7] |= (1 << 0);
        }//for

        // Both counts end up equal to the smaller of the two.
        if (extraDepth > bombCount)
            extraDepth = bombCount;
        else
            bombCount = extraDepth;

        // The byte field y serves as the loop index here, so its previous value is lost.
        for (y = 0; y < 6; y++) {
            if (cellFlags[3 * y + 1] != -1) {
                bossData[cellFlags[3 * y + 0] * 12 + 7] &= ~(1 << 3);
                bossData[cellFlags[3 * y + 0] * 12 + 7] &= ~(1 << 6);
            }
        }

        for (y = 0; y < 6; y++) {
            // In the x-sorted list, only the first bombCount entries get bits 3 and 6 set again.
            if (cellFlags[3 * y + 1] != -1 && bombCount - 1 >= 0 && y <= bombCount - 1) {
                bossData[cellFlags[3 * y + 0] * 12 + 7] |= (1 << 3);
                bossData[cellFlags[3 * y + 0] * 12 + 7] |= (1 << 6);
            }
        }
        // With both counts equal, the sum is twice bombCount: bombCount 3 gives activeGroup 6, and
        // records tagged 6 and 7 are applied below.
        if (bombCount + extraDepth == 2)
            activeGroup = 2;
        else if (bombCount + extraDepth == 4)
            activeGroup = 4;
        else if (bombCount + extraDepth == 6)
            activeGroup = 6;
        else if (bombCount + extraDepth == 8)
            activeGroup = 8;
        else
            activeGroup = 0;

        for (i = 0; i < eventCount; i++) {
            if (bombCount + extraDepth > 0) {
                if (eventRecords[i * 8 + 6] == activeGroup)
                    loadLevelPosRecord(i);
                if (eventRecords[i * 8 + 6] == activeGroup + 1)
                    loadLevelSizeRecord(i);
            } else {
                if (eventRecords[i * 8 + 6] == 0)
                    loadLevelPosRecord(i);
                if (eventRecords[i * 8 + 6] == 1)
                    loadLevelSizeRecord(i);
            }
        }//for

        centerX = layoutOffsets[0];
        centerY = layoutOffsets[1];
        subState = 0;
        stateFlag = 0;
        firstPass = 1;
        enemyState = enemyFrame = 0;
        shieldAngle = 0;
        bossMode = 1;
        // firstPass and enemyState were just set to 1 and 0, so both inner tests always pass. With
        // activeGroup 0, the view is centred at x 68, half the cache width.
        if (activeGroup == 0) {
            if (firstPass == 1 && enemyState == 0) {
                scrollTo(viewWidth >> 1, centerY);
                redrawColumns();
            }
        } else {
            if (firstPass == 1 && enemyState == 0) {
                scrollTo((centerX), centerY);
                redrawColumns();
            }
        }
    }

    public void renderFrame() {
        // The view must move and refill its new edge before drawViewport copies the cache. Each
        // later call paints over the earlier ones.
        scrollBy((centerX), centerY);
        drawViewport();
        scanObjects();
        drawPlayer();
        drawActiveObjects();
        drawEnemy();
        drawHud();
    }
 }
