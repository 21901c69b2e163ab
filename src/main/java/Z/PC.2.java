package Z;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: player and actor updates, loading of sprite sheets and text tables from
// resources, and saving and loading of settings and progress.
public class PC extends FullCanvas implements Runnable {
    public long startTime;
    public long lastTime;
    public long frameTime;
    public StringBuffer bottomText = null;
    public DirectGraphics directGraphics;
    public int gameState = 0;
    public int musicVolume = 1;
    public byte stateFlag = 0;
    public byte[] rawData;
    public StringBuffer[] lines;
    public short[] values;
    public Sound sound;
    public byte[][] byteTables;
    public int selection = -1;
    public int cycleCount = 0;
    public static Font font;
    public int lineCount;
    public int keyState2;
    public int height;
    public int keyCode;
    public int lastKeyTick;
    public Random random;
    public Image image;
    public int blockRows;
    public int levelWidth;
    public int levelHeight;
    public byte[] levelBytes;
    public byte[] mapBytes;
    public short[] tileTable;
    public short[] colorTable;
    public int[] coords;
    public byte[] actorStates;
    public byte animFrame2;
    public byte enemyFrame;
    public byte coins;
    public byte bonusFlag2;
    public byte[] enemyData;
    public byte[] enemyIndex;
    public byte enemyCount;
    public byte bombCount;
    public short[] itemTypes;
    public int difficulty3 = 1;
    public byte[] eventIds;
    public byte airTicks = -1;
    public byte fallTicks = -1;
    public byte pressedState = 0;
    public byte moveFlags;
    public byte colCount;
    public int animTick2;
    public byte hudFlag;
    public byte firstPass;
    public byte enemyState;
    public byte bossMode;
    public byte bossPhase;
    public int baseOffset;
    public int coinCount;
    public int comboCount;
    public byte difficulty2 = 1;
    public byte[] loadedSlots;
    public short[][] enemyPaths;
    public short[][] enemyFrames;
    public short[][] itemFrames;
    public short[][] bgFrames;
    public short[][] slotRanks;
    public short[][] effectFrames;
    public Image[] images;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int loadCursor = 0;
    public byte sceneId;
    public byte[] sceneData;
    public StringBuffer[][] sceneText;
    public int frameCount3 = 0;
    public int[][] sceneTable;
    public char[] charBuf;
    public int saveSlot;
    public byte difficulty;
    public byte bonusFlag = 0;
    public byte boldFlag = 0;
    public byte digitH = 0;
    public byte saveFlag = 0;
    public int lastDigit;
    public int lastSelected = -1;
    public byte inputMask;

    public void updatePlayer()
    {
        // Player movement is frozen while firstPass is 6 or enemyState is 1.
        if(firstPass != 6 && enemyState != 1)
        {
            if((moveFlags & 2) != 0)
            {
                hudFlag++;
                if(hudFlag < 2)
                {
                    if(animFrame2 < 3)
                        animFrame2++;
                    else
                        animFrame2 = 0;
                } else
                {
                    // After two ticks the move-bit-2 animation ends, and the next mode depends on
                    // whether bit 1 is still set.
                    hudFlag = 0;
                    moveFlags &= ~2;
                    if((moveFlags & 1) == 0)
                    {
                        setMode();
                    } else
                    {
                        if((moveFlags & 8) != 0)
                            firstPass = 2;
                        else
                            firstPass = 3;
                        if(baseOffset < 0 && animFrame2 < 5)
                            animFrame2++;
                        if(baseOffset > 0 && animFrame2 < 7)
                            animFrame2++;
                    }
                }
            }
            // Reset every tick so the previous tick's values never reach the checks below.
            actorStates[6] = 0;
            actorStates[7] = 0;
            if((moveFlags & 1) != 0)
            {
                // Move first, then add 2 to the speed, capped at 4. A speed of -6 moves by -6, -4,
                // -2, 0, 2, 4, 4.
                coords[1] += baseOffset;
                baseOffset += 2;
                if(baseOffset > 4)
                    baseOffset = 4;
                // Tiles are probed fully only for x from 8 to levelWidth - 11. Nearer the edges
                // only the foot tile is read, with no slope snap or alignment.
                if(coords[0] - 3 - 4 > 0 && coords[0] + 3 + 4 < levelWidth - 3)
                {
                    actorStates[0] = tileAt(coords[0], coords[1] + baseOffset);
                    // tile 4 is a slope: keep the player on its diagonal
                    if(actorStates[0] == 4 && coords[0] - coinCount >= 0 && coords[1] >= comboCount + (coords[0] - coinCount))
                        coords[1] = comboCount + (coords[0] - coinCount);
                    alignToTiles();
                } else
                {
                    actorStates[0] = tileAt(coords[0], coords[1] + baseOffset);
                }
                handleCollisions();
            } else
            {
                if(coords[0] - 3 - 4 > 0 && coords[0] + 3 + 4 < levelWidth - 3)
                {
                    actorStates[0] = tileAt(coords[0], coords[1] + baseOffset);
                    if(actorStates[0] == 1 || actorStates[0] == 6)
                        coords[1] = comboCount;
                    // Slope ground rises one to one: with coinCount 40, comboCount 100 and x 45, y
                    // becomes 105.
                    if(actorStates[0] == 4 && coords[0] - coinCount > 0)
                        coords[1] = comboCount + (coords[0] - coinCount);
                    byte footTile = actorStates[0];
                    // The tile just above the feet takes priority; if it is empty, the foot tile
                    // is used.
                    actorStates[0] = tileAt(coords[0], coords[1] - 1);
                    if(actorStates[0] == 0)
                        actorStates[0] = footTile;
                    if(actorStates[0] == 4 && coords[0] - coinCount > 0)
                        coords[1] = comboCount + (coords[0] - coinCount);
                    alignToTiles();
                    if(actorStates[0] == 6 && (actorStates[3] == 6 || actorStates[4] == 6))
                        actorStates[0] = 0;
                } else
                {
                    actorStates[0] = tileAt(coords[0], coords[1] + baseOffset);
                }
                handleCollisions();
                if(actorStates[0] == 0)
                {
                    if(actorStates[6] != 22 && actorStates[7] != 1 && (actorStates[6] != 1 || actorStates[6] == 6 || actorStates[6] == 5))
                    {
                        // Unlike the branch above, this one adds to the speed before moving.
                        baseOffset += 2;
                        coords[1] += baseOffset;
                        airTicks++;
                        // Counting from -1, bit 0x10 is set on the fourth tick without ground.
                        if(airTicks > 2)
                            moveFlags |= 0x10;
                        if((moveFlags & 0x10) != 0)
                        {
                            if((moveFlags & 8) != 0)
                                firstPass = 2;
                            else
                                firstPass = 3;
                            animFrame2 = 3;
                        }
                        if(baseOffset > 4)
                            baseOffset = 4;
                    }
                } else if((moveFlags & 0x10) != 0)
                {
                    if(animFrame2 == 3)
                        animFrame2 = 2;
                    else
                        animFrame2 = 1;
                }
            }
        }
        updateActors();
        moveObjects();
        if(difficulty2 == 1)
            collectItems(coords[0], coords[1]);
        // bossPhase is 1 on tiles 1, 4 or 6, or on a contact of type 1. Landing while moving down
        // clears move bits 1 and 4.
        if(actorStates[0] != 1 && actorStates[0] != 4 && actorStates[0] != 6 && actorStates[6] != 1 && actorStates[7] != 1)
        {
            bossPhase = 0;
        } else
        {
            bossPhase = 1;
            if(baseOffset > 0)
            {
                moveFlags &= ~1;
                moveFlags &= ~4;
                pressedState = 0;
            }
        }
        // Falling below the level is handled exactly like touching tile 16.
        if(coords[1] > levelHeight - 16)
            actorStates[0] = 16;
        if(actorStates[0] == 16 && firstPass != 6)
        {
            // firstPass 6 keeps this from running again, so one coin is lost per event.
            if(coins > 0 && enemyState != 1)
            {
                coins--;
                moveFlags &= ~0x20;
            }
            animTick2 = 0;
            animFrame2 = 0;
            firstPass = 6;
            playSound(1, 0, musicVolume, 1);
        }
        // The second actor uses tile 2 as ground and 5 as slope, probed 4 below.
        if(bossMode != 0 && bossMode == 1)
        {
            actorStates[8] = tileAt(coords[2], coords[3] + 4);
            if(actorStates[8] == 2)
                coords[3] = comboCount;
            if(actorStates[8] == 5 && coords[2] - coinCount > 0)
                coords[3] = comboCount + (coords[2] - coinCount);
            byte footTile = actorStates[8];
            actorStates[8] = tileAt(coords[2], coords[3] - 1);
            if(actorStates[8] == 0 || actorStates[8] == 1)
                actorStates[8] = footTile;
            if(actorStates[8] == 5 && coords[2] - coinCount > 0)
                coords[3] = comboCount + (coords[2] - coinCount);
            for(int i = 0; i < enemyCount; i++)
            {
                // Enemy records are 12 bytes long; only those with bit 2 in byte 7 are tested, and
                // the first hit ends the loop.
                if((enemyData[enemyIndex[i] * 12 + 7] & 2) != 0)
                {
                    actorStates[10] = hitTest(coords[2] - 4, coords[3] + 4, (byte)10, (byte)20, enemyIndex[i], enemyData[enemyIndex[i] * 12 + 10], (byte)0);
                    handleTileEvent(i, 0, 10);
                    if(actorStates[10] != 0)
                        break;
                }
            }

            if(actorStates[8] != 2 && actorStates[8] != 5 && actorStates[10] == 0)
            {
                // The second actor falls a fixed 2 per tick.
                coords[3] += 2;
                fallTicks++;
                if(fallTicks > 2)
                {
                    colCount |= 0x10;
                    enemyFrame = 3;
                }
            } else
            {
                colCount &= ~0x10;
                fallTicks = -1;
            }
            if((moveFlags & 0x20) != 0 && actorStates[10] != 22 && (actorStates[8] == 2 || actorStates[10] == 2 || actorStates[8] == 5 || actorStates[8] == 6))
            {
                // Pushed right by difficulty3 but never past levelWidth - difficulty3.
                if(coords[2] + difficulty3 < levelWidth - difficulty3)
                    coords[2] += difficulty3;
                else
                    coords[2] = levelWidth - difficulty3;
            }
            applyFlags(coords[2], coords[3] + 4, 0);
        }
        if(coords[3] > levelHeight - 8)
            actorStates[8] = 17;
        if(actorStates[8] == 17 && enemyState != 1)
        {
            if(coins > 0 && firstPass != 6)
            {
                coins--;
                moveFlags &= ~0x20;
            }
            enemyFrame = 0;
            animTick2 = 0;
            playSound(1, 0, musicVolume, 1);
            // enemyState 1 together with bossMode 0 makes this block run only once.
            enemyState = 1;
            bossMode = 0;
        }
    }

    /**
     * Frees all four slots but leaves loadedSlots as it is, so loadNextSheet can bring each sheet
     * back into its former slot.
     */
    public void unloadSheets()
    {
        for(int i = 0; i < 4; i++)
        {
            images[i] = null;
            short paths[][] = enemyPaths;
            short frames[][] = enemyFrames;
            short items[][] = itemFrames;
            short backgrounds[][] = bgFrames;
            short ranks[][] = slotRanks;
            effectFrames[i] = null;
            ranks[i] = null;
            backgrounds[i] = null;
            items[i] = null;
            frames[i] = null;
            paths[i] = null;
        }

        System.gc();
        loadCursor = 0;
    }

    public int getSheetCount()
    {
        return 4;
    }

    /**
     * Reloads the sheet at loadCursor into the slot loadedSlots remembers, and reports true after
     * the fourth call. It relies on loadCursor having been reset to 0.
     */
    public boolean loadNextSheet()
    {
        if(loadedSlots[loadCursor] >= 0)
            loadSheet(loadCursor, loadedSlots[loadCursor]);
        loadCursor++;
        return loadCursor == 4;
    }

    /**
     * A sheet in slot 0 does not count as acquired; it is reloaded into a free slot from 1 to 3.
     * Slot 0 is the shared slot that on-demand loads overwrite.
     */
    public int acquireSheet(int i)
    {
        if(loadedSlots[i] > 0)
            return loadedSlots[i];
        for(int j = 1; j < 4; j++)
            if(images[j] == null)
                return loadSheet(i, j);

        return loadSheet(i, 0);
    }

    /**
     * Any sheet mapped to this slot is unmapped and the slot's arrays and image are freed before
     * reading, so one slot never stays mapped to two sheets.
     */
    public int loadSheet(int sheet, int slot)
    {
        for(int k = 0; k < 4; k++)
            if(loadedSlots[k] == slot)
                loadedSlots[k] = -1;

        images[slot] = null;
        short paths[][] = enemyPaths;
        short frames[][] = enemyFrames;
        short items[][] = itemFrames;
        short backgrounds[][] = bgFrames;
        short ranks[][] = slotRanks;
        effectFrames[slot] = null;
        ranks[slot] = null;
        backgrounds[slot] = null;
        items[slot] = null;
        frames[slot] = null;
        paths[slot] = null;
        System.gc();
        try
        {
            InputStream in = getClass().getResourceAsStream("D0");
            in.skip(656L);
            // After the skip there is one little-endian record count per sheet. Earlier sheets'
            // counts add up to this sheet's first record, and later counts are skipped. For sheet
            // 2: offset is c0 + c1, count is c2, and 2 bytes are skipped.
            int offset = 0;
            for(int k = 0; k < sheet; k++)
                offset += in.read() | in.read() << 8;

            int count = in.read() | in.read() << 8;
            for(int k = 0; k < (4 - sheet - 1) * 2; k++)
                in.read();

            // each sprite record holds six little-endian shorts
            in.skip(offset * 12);
            enemyPaths[slot] = new short[count];
            enemyFrames[slot] = new short[count];
            itemFrames[slot] = new short[count];
            bgFrames[slot] = new short[count];
            slotRanks[slot] = new short[count];
            effectFrames[slot] = new short[count];
            for(int k = 0; k < count; k++)
            {
                enemyPaths[slot][k] = (short)in.read();
                enemyPaths[slot][k] |= in.read() << 8;
                enemyFrames[slot][k] = (short)in.read();
                enemyFrames[slot][k] |= in.read() << 8;
                itemFrames[slot][k] = (short)in.read();
                itemFrames[slot][k] |= in.read() << 8;
                bgFrames[slot][k] = (short)in.read();
                bgFrames[slot][k] |= in.read() << 8;
                slotRanks[slot][k] = (short)in.read();
                slotRanks[slot][k] |= in.read() << 8;
                effectFrames[slot][k] = (short)in.read();
                effectFrames[slot][k] |= in.read() << 8;
            }

            in.close();
            images[slot] = Image.createImage("/Z/BS" + sheet + ".png");
        }
        catch(IOException ignored) { }
        loadedSlots[sheet] = (byte)slot;
        return slot;
    }

    /**
     * Masks off the mirror flag kept in the width's top bit.
     */
    public int getSpriteWidth(int i)
    {
        int k = i >> 16;
        int j = i & 0xffff;
        int l = loadedSlots[k];
        if(l < 0)
            l = loadSheet(k, 0);
        return itemFrames[l][j] & 0x7fff;
    }

    public int getSpriteHeight(int i)
    {
        int k = i >> 16;
        int j = i & 0xffff;
        int l = loadedSlots[k];
        if(l < 0)
            l = loadSheet(k, 0);
        return bgFrames[l][j] & 0x7fff;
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
        // Sprite ids carry the sheet in the high 16 bits and the record index in the low 16. A
        // sheet that is not loaded goes into slot 0.
        int sheet = sprite >> 16;
        int index;
        index = sprite & 0xffff;
        int slot = loadedSlots[sheet];
        if(slot < 0)
            slot = loadSheet(sheet, 0);
        int transform = 0;
        // the high bit of the width marks a horizontally mirrored sprite
        if((itemFrames[slot][index] & 0x8000) != 0)
            transform = 0x2000;
        // slotRanks and effectFrames are the anchor offsets: the sprite's corner sits that far
        // left of and above the given point.
        int left = x - slotRanks[slot][index];
        int top = y - effectFrames[slot][index];
        x = left;
        y = top;
        int w = itemFrames[slot][index] & 0x7fff;
        int h = bgFrames[slot][index] & 0x7fff;
        // Trims the sprite's box to the rectangle from setClipRect. A box wholly outside it leaves
        // w or h at or below zero, and nothing is drawn.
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
        // The Graphics clip is replaced rather than intersected, and the old clip is restored
        // afterwards so later drawing keeps its own clip.
        g.setClip(x, y, w, h);
        // enemyPaths and enemyFrames hold the sprite's corner inside the sheet. Shifting the sheet
        // back by them, under a clip the size of the sprite, shows only that sprite.
        int imageY = top - enemyFrames[slot][index];
        if(transform != 0)
        {
            // Mirroring flips the whole sheet, so the sprite's source column becomes sheet width
            // minus x minus w. In a 100-wide sheet, a 20-wide sprite at x 10 lands at 70, so the
            // sheet is drawn 70 left of the sprite's corner.
            int imageX = left - (images[slot].getWidth() - enemyPaths[slot][index] - (itemFrames[slot][index] & 0x7fff));
            dg.drawImage(images[slot], imageX, imageY, 0, transform);
        } else
        {
            left -= enemyPaths[slot][index];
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
        if(sceneData[frameCount3] != -1)
            loadText(frameCount3, sceneData[frameCount3]);
        if(frameCount3 == 0 && sceneData[0] == -2)
            loadHeaderText();
        frameCount3++;
        return frameCount3 == 4;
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
            if(sceneData[i] != -1)
                loadText(i, sceneData[i]);

        if(sceneData[0] == -2)
            loadHeaderText();
    }

    public void resetTexts()
    {
        for(int i = 0; i < 4; i++)
        {
            sceneData[i] = -1;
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

    public void freeText(int i)
    {
        byte slot = sceneData[i];
        if(slot != -1)
        {
            for(int j = 0; j < sceneText[slot].length; j++)
                sceneText[slot][j] = null;

            sceneText[slot] = null;
            sceneData[i] = -1;
        }
        System.gc();
    }

    public int loadHeaderText()
    {
        loadText(-2, 0);
        return 5;
    }

    /**
     * Text ids carry the group in the high 16 bits and the line index in the low 16. A group that
     * is not loaded goes into slot 0.
     */
    public StringBuffer getText(int i)
    {
        int j = i >> 16;
        int k = sceneData[j];
        if(k < 0)
            k = loadText(j, 0);
        j = i & 0xffff;
        return sceneText[k][j];
    }

    /**
     * Same slot policy as acquireSheet: slot 0 counts as not acquired, and slots 1 to 3 are tried
     * first.
     */
    public int acquireText(int i)
    {
        if(sceneData[i] > 0)
            return sceneData[i];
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
            if(sceneData[k] == j)
                sceneData[k] = -1;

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
            // byte, little-endian offset), one per sceneId. With i 1 and sceneId 2, group 0's 16
            // bytes are read and dropped, then entry 2 of group 1 is kept and entries 3 and 4 are
            // skipped. This keeps groups aligned only while sceneId is below 5.
            if(i != -2)
            {
                index.read();
                for(int n = 0; n <= i; n++)
                {
                    count = index.read();
                    int entry;
                    for(entry = 0; entry <= sceneId; entry++)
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
                // above. Because i is negative, sceneData is left unchanged.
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
            sceneData[i] = (byte)j;
        return j;
    }

    public int[] loadTileRow(int i)
    {
        // All 13 rows are read once and cached; later calls only index the cache.
        if(sceneTable == null)
        {
            sceneTable = new int[13][];
            try
            {
                InputStream in = getClass().getResourceAsStream("D16");
                in.skip(6946L);
                for(int k = 0; k < 13; k++)
                {
                    int count = in.read() | in.read() << 8;
                    sceneTable[k] = new int[count];
                    for(int n = 0; n < count; n++)
                    {
                        // For example, value 0x0C05 gives sheet 3, index 5, which is 0x30005, the
                        // id layout drawSprite expects.
                        int value = in.read() | in.read() << 8;
                        // the top six bits become the sheet number, the low ten bits the sprite index
                        sceneTable[k][n] = (value & 0xfc00) << 6 | value & 0x3ff;
                    }

                }

                in.close();
            }
            catch(IOException ignored) { }
        }
        return sceneTable[i];
    }

    public void saveSettings()
    {
        // Settings record: bytes 0 to 3 hold the marker 7, then cycleCount, musicVolume and
        // saveFlag, each cut to one byte.
        byte data[] = new byte[7];
        data[5] = (byte)musicVolume;
        data[4] = (byte)cycleCount;
        data[6] = saveFlag;
        writeInt(7, data, 0);
        // If the full record is not written, a 4-byte record with marker 0 replaces it, so
        // loadSettings rejects it and falls back to defaults.
        if(writeRecord("S0", 0, 7, data) != 7)
        {
            writeInt(0, data, 0);
            writeRecord("S0", 0, 4, data);
        }
    }

    public void loadSettings()
    {
        // Runs only once; later calls keep what is in memory. On defaults saveFlag keeps its
        // current value.
        if(lastSelected == 1)
            return;
        lastSelected = 1;
        byte data[] = readRecord("S0", 0);
        if(data == null || readInt(data, 0) != 7)
        {
            musicVolume = 1;
            cycleCount = 0;
        } else
        {
            musicVolume = data[5];
            cycleCount = data[4];
            saveFlag = data[6];
        }
    }

    public void saveProgress()
    {
        // Progress record: marker 13 in bytes 0 to 3, then three characters cut to their low byte,
        // five state bytes and a zero.
        byte data[] = new byte[13];
        for(int i = 0; i < 3; i++)
            data[4 + i] = (byte)charBuf[i];

        data[7] = digitH;
        data[8] = boldFlag;
        data[9] = inputMask;
        data[10] = bonusFlag;
        data[11] = difficulty;
        data[12] = 0;
        byte record[] = data;
        writeInt(13, record, 0);
        StringBuffer name = new StringBuffer();
        // Slot 0 is stored as S1 and so on, which keeps progress apart from the settings record
        // S0.
        name = name.append("S").append(saveSlot + 1);
        int i = writeRecord(name.toString(), 0, 13, record);
        // On a short write the record becomes 4 bytes with marker 0 instead of 13.
        if(i != 13)
        {
            writeInt(0, data, 0);
            writeRecord(name.toString(), 0, 4, data);
        }
    }
}
