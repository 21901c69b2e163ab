package game;
import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas implements Runnable {

    // ── Timing ───────────────────────────────────────────────────
    public long startTime;
    public long currentTime;
    public long lastTime;
    public int state = 0;
    public int musicVolume = 1;

    // ── Data ─────────────────────────────────────────────────────
    public byte[] levelData;
    public byte[] levelData2;
    public StringBuffer[] stringTable;
    public int lineCount;

    // ── Graphics & screen ────────────────────────────────────────
    public int[] buffer;
    public int height;
    public int pressedKeys;
    public int keyCode;
    public int mode = 0;

    // ── Tile map lookup tables ───────────────────────────────────
    public int blocksPerRow;
    public byte[] codeTable, blockMap, animFrames2;
    public short[] frameHeights;

    // ── Hero state ───────────────────────────────────────────────
    // actorStates: [3],[4] = tiles beside the feet, [6],[7] = collision results
    public int[] layoutOffsets;
    public byte[] actorStates;
    public byte animFrame2;
    public byte coins;
    public byte savedFlag;
    public short spriteCount2;

    // ── Sprite entity table ────────────────────────────────────────
    // stride=12: [0-1]=x [2-3]=y [4]=state [5]=linked sprite [6]=type [7]=flags [9]=y offset [10]=hitbox index [11]=triggered
    public byte[] bossData;

    // ── Auxiliary system tables ───────────────────────────────────
    public byte[] eventRecords;      // 8-byte position records
    public byte activeCount;
    public byte activeGroup;
    public byte bombCount;
    public byte extraDepth;
    public short[] cellFlags;

    // ── Bounding boxes — per-sprite-type rectangles ───────────────
    public byte[] hitboxTable = {2, 6, 12, 8, 8, 10, 16, 10, 0, 0, 10, 10, 1, 0, 16, 36, 3, 6, 16, 40, 4, 8, 7, 8, 2, 8, 9, 8, 6, 7, 13, 6, -5, 13, 12, 10, 8, 7, 14, 10};

    // ── Map and layout ────────────────────────────────────────────
    public int mapOffsetX, mapOffsetY;
    public int hitCount;
    public int angleStep;
    public int frameCounter;
    public int attackTimer;
    public byte lastSoundIndex = -1;
    public byte[] cachedData, activeSlots, activeIds;
    public byte loopIndex;
    public byte fireCooldown;
    public int cellBase, spriteX, spriteY, offX, cursorX, cursorY, distance;
    public byte flags, firstPass, bossTimer, lastSprite, hudAlpha;
    public int baseOffset, coinCount, comboCount, lastDigit;

    // ── Sprite-to-sprite state settling ──────────────────────────
    public void settleSprite(int i) {
        // Only a sprite in state 0 whose linked sprite is type 3 or 6 affects its link. The sprite
        // itself ends in state 1 either way.
        if (bossData[i*12+4] == 0 && (bossData[bossData[i*12+5]*12+6] == 3 || bossData[bossData[i*12+5]*12+6] == 6)) {
            cachedData[0] = bossData[i*12+5];
            cachedData[1] = cachedData[0];
            cachedData[2] = cachedData[0];
            loopIndex = 0;
            // All three slots hold the same link, so this touches a single sprite.
            while (loopIndex < 3) {
                if (bossData[cachedData[loopIndex]*12+6] == 3 && bossData[cachedData[loopIndex]*12+4] != 18)
                    bossData[cachedData[loopIndex]*12+4] = 18;
                loopIndex++;
            }
            if (bossData[cachedData[0]*12+6] == 6 && bossData[cachedData[0]*12+4] == 0)
                bossData[cachedData[0]*12+11] = 1;
        }
        bossData[i*12+4] = 1;
    }

    // ── One-shot trigger that remembers the linked sprite ────────
    public void armSprite(int i) {
        // One-shot. Bit [11] stops a repeat on this sprite, and lastSoundIndex at -1 means no link
        // is remembered yet.
        if (lastSoundIndex == -1 && bossData[i*12+11] == 0) {
            bossData[i*12+11] = 1;
            bossData[i*12+4] = 29;
            lastSoundIndex = bossData[i*12+5];
        }
    }

    // ── Effect on the linked sprite, by its type ─────────────────
    public void applyEffect(int i) {
        if (bossData[bossData[i*12+5]*12+6] == 26) {
            // Each call lifts the linked sprite 4 pixels. Starting from 0 it stops at -32 after
            // eight calls.
            if (bossData[bossData[i*12+5]*12+9] > -32)
                bossData[bossData[i*12+5]*12+9] -= 4;
        } else if (bossData[bossData[i*12+5]*12+6] == 24) {
            bossData[bossData[i*12+5]*12+4] = 12;
            cursorY = bossData[i*12+5];
            // Consecutive type-24 sprites after the link form one run, and the whole run gets
            // state 12.
            if (cursorY+1 < spriteCount2)
                while (bossData[(cursorY+1)*12+6] == 24) {
                    bossData[(cursorY+1)*12+4] = 12;
                    cursorY++;
                }
        } else if (bossData[bossData[i*12+5]*12+6] == 27) {
            fireCooldown = 0;
            while (fireCooldown < 2) {
                // Puts the link in the first free slot of the two. Bit 16 marks that this sprite
                // has already placed one, so it places at most one.
                if (activeSlots[fireCooldown] == -1 && (bossData[i*12+7] & 16) == 0) {
                    activeSlots[fireCooldown] = bossData[i*12+5];
                    bossData[activeSlots[fireCooldown]*12+5] = 0;
                    bossData[i*12+7] |= 16;
                    return;
                }
                fireCooldown++;
            }
        }
    }

    // ── Sprite release and unlock ─────────────────────────────────
    public void releaseSprite(int i) {
        // Undoes applyEffect for a type-28 sprite with a link. It lowers the link 4 pixels back
        // toward 0 and clears the type-24 run.
        if (bossData[i*12+6] == 28 && bossData[i*12+5] > -1) {
            bossData[i*12+4] = 0;
            if (bossData[bossData[i*12+5]*12+9] < 0)
                bossData[bossData[i*12+5]*12+9] += 4;
            if (bossData[bossData[i*12+5]*12+6] == 24) {
                bossData[bossData[i*12+5]*12+4] = 0;
                cursorY = bossData[i*12+5];
                if (cursorY+1 < spriteCount2)
                    while (bossData[(cursorY+1)*12+6] == 24) {
                        bossData[(cursorY+1)*12+4] = 0;
                        cursorY++;
                    }
            }
            // A type-27 link leaves this sprite in state 1 once bit 16 is set, and in state 0
            // otherwise.
            if (bossData[bossData[i*12+5]*12+6] == 27) {
                if ((bossData[i*12+7] & 16) == 0)
                    bossData[i*12+4] = 0;
                else bossData[i*12+4] = 1;
            }
        }
    }

    // ── Primary collision detection ────────────────────────────────
    public void handleCollisions() {
        loopIndex = 0;
        while (loopIndex < activeCount) {
            // Sprites with bit 2 of their flags set are left out of both probes.
            if ((bossData[activeIds[loopIndex]*12+7] & 2) == 0) {
                if (actorStates[6] == 0) {
                    // The hero box is 15 wide from x-5 when firstPass is 5, else 10 wide from x-4.
                    // It is 20 tall in both cases.
                    if (firstPass == 5)
                        actorStates[6] = hitTest(layoutOffsets[0]-5, layoutOffsets[1]+baseOffset, (byte) 15, (byte) 20, activeIds[loopIndex], bossData[activeIds[loopIndex]*12+10], (byte) 1);
                    else actorStates[6] = hitTest(layoutOffsets[0]-4, layoutOffsets[1]+baseOffset, (byte) 10, (byte) 20, activeIds[loopIndex], bossData[activeIds[loopIndex]*12+10], (byte) 1);
                    handleTileEvent(loopIndex, 1, 6);
                    if (actorStates[6] != 0) {
                        lastSprite = loopIndex;
                        // Rescan so the second probe also sees sprites before the one landed on.
                        // The increment below makes the rescan resume at index 1.
                        loopIndex = 0;
                    }
                } else {
                    // The sprite already stood on is skipped by the second probe.
                    if (actorStates[7] == 0 && lastSprite != loopIndex) {
                        if (firstPass == 5)
                            actorStates[7] = checkCollision(layoutOffsets[0]-5, layoutOffsets[1]-1, (byte) 15, (byte) 20, activeIds[loopIndex], bossData[activeIds[loopIndex]*12+10], (byte) 1);
                        else actorStates[7] = checkCollision(layoutOffsets[0]-4, layoutOffsets[1]-1, (byte) 10, (byte) 20, activeIds[loopIndex], bossData[activeIds[loopIndex]*12+10], (byte) 1);
                    }
                    if (actorStates[7] == 15) handleTileEvent(loopIndex, 1, 7);
                }
                // Both probes have a result, so further sprites cannot change anything.
                if (actorStates[6] != 0 && actorStates[7] != 0) return;
            }
            loopIndex++;
        }
    }

    // ── Tile lookup ───────────────────────────────────────────────
    public void alignToTiles() {
        actorStates[3] = tileAt(layoutOffsets[0]-3, layoutOffsets[1]-1);
        actorStates[4] = tileAt(layoutOffsets[0]+3, layoutOffsets[1]-1);
        applyFlags(layoutOffsets[0], layoutOffsets[1]-20, 1);
        // Tile symbol 6 beside a foot pushes the hero 3 pixels away. With 6 on both sides the
        // pushes cancel.
        if (actorStates[3] == 6) layoutOffsets[0] += 3;
        if (actorStates[4] == 6) layoutOffsets[0] -= 3;
        if (actorStates[0] == 2) actorStates[0] = 0;
    }

    public void countHit(int which, int index) {
        if (which == 1) bombCount++;
        else extraDepth++;
        // The sound plays whenever both counters are equal after the increment.
        if (bombCount == extraDepth) {
            playSound(2, 0, musicVolume, 1);
        }
        // The group follows only even totals 2 to 8. Odd totals keep the previous group.
        if (bombCount + extraDepth == 2) {
            activeGroup = 2;
        } else if (bombCount + extraDepth == 4) {
            activeGroup = 4;
        } else if (bombCount + extraDepth == 6) {
            activeGroup = 6;
        } else if (bombCount + extraDepth == 8) {
            activeGroup = 8;
        }
        // cellFlags has three entries per index. A third entry of 1 forces the counter just hit to
        // 5, after the checks above, so it first counts at the next call.
        if (cellFlags[3 * index + 2] == 1) {
            if (which == 1) {
                bombCount = 5;
            } else {
                extraDepth = 5;
            }
        }
    }

    // ── Places the hero beside the sprite's box: 6 = to its right, 5 = to its left ──
    public int computeSideX(int code, int box) {
        if (code == 6) {
            // spriteX already includes the box's x offset. With spriteX 100 and box 2 (width 10)
            // the hero goes to 114.
            layoutOffsets[0] = spriteX + hitboxTable[(box << 2) + 2] + 4;
            return 6;
        }
        layoutOffsets[0] = spriteX - 4;
        return 5;
    }

    // ── Per-sprite-type collision response normalizer
    public int collisionCode(int code, int base, int flag, int box) {
        // Type-plus-state sums 12 to 15 give 0 unless the type is 27.
        if (bossData[base + 6] == 27 || (bossData[base + 6] + bossData[base + 4] != 12 && bossData[base + 6] + bossData[base + 4] != 13
                && bossData[base + 6] + bossData[base + 4] != 14 && bossData[base + 6] + bossData[base + 4] != 15)) {
            // With bit 2 of flags set, only the listed types respond. Any other type gives 0.
            if ((flags & 2) != 0) {
                if (bossData[base + 6] == 0)
                    return 8;
                else if (bossData[base + 6] == 35)
                    return 24;
                else if (bossData[base + 6] == 34)
                    return 25;
                else if (bossData[base + 6] == 1)
                    return code;
                else if (bossData[base + 6] == 11)
                    return code;
                else if (bossData[base + 6] == 2) {
                    if (bossData[base + 11] == 0) {
                        return 10;
                    } else if (flag == 1)
                        return computeSideX(code, box);
                    else return 2;
                } else if (bossData[base + 6] == 4) {
                    if (bossData[base + 4] == 0) {
                        return 15;
                    } else if (flag == 1)
                        return computeSideX(code, box);
                    else return 2;
                }
            } else if (flag == 1)
                return computeSideX(code, box);
            else return 2;
        }
        return 0;
    }

    // ── Pickup handling: dispatch by sprite type
    public int collectPickup(int idx) {
        // Types 10 and 35 stay in place and report 7. Type 35 adds 9 to savedFlag on every touch.
        if (bossData[idx + 6] == 10) return 7;
        if (bossData[idx + 6] == 35) {
            savedFlag += 9;
            return 7;
        }
        if (bossData[idx + 6] == 33) return 23;
        // Any other pickup is used up. It gets bit 1 of its flags, type 0 and one more coin.
        bossData[idx + 7] |= 1;
        bossData[idx + 6] = 0;
        coins++;
        return 0;
    }

    // ── Inline helper: read a sprite's two 16-bit little-endian words into spriteX/spriteY
    public void readSpritePos(int idx) {
        // Unsigned little-endian words, 0..65535. Bytes 0x2C, 0x01 give 300.
        spriteX = unsignedByte(bossData[idx + 0]);
        spriteX += unsignedByte(bossData[idx + 0 + 1]) << 8;
        spriteY = unsignedByte(bossData[idx + 2]);
        spriteY += unsignedByte(bossData[idx + 2 + 1]) << 8;
    }

    // ── Inline helper: read a sprite's two 16-bit words into offX/cursorX
    public void readSpriteOffset(int idx) {
        offX = unsignedByte(bossData[idx + 0]);
        offX += unsignedByte(bossData[idx + 0 + 1]) << 8;
        cursorX = unsignedByte(bossData[idx + 2]);
        cursorX += unsignedByte(bossData[idx + 2 + 1]) << 8;
    }

    // ── Inline helper: read a sprite's two 16-bit words into cursorY/distance
    public void readSpriteLink(int idx) {
        cursorY = unsignedByte(bossData[idx + 0]);
        cursorY += unsignedByte(bossData[idx + 0 + 1]) << 8;
        distance = unsignedByte(bossData[idx + 2]);
        distance += unsignedByte(bossData[idx + 2 + 1]) << 8;
    }

    // ── Inline helper: read an 8-byte record into layoutOffsets[2..3]
    //   (x word, y word plus the extra byte at offset 4)
    public void loadLevelSizeRecord(int idx) {
        layoutOffsets[2] = unsignedByte(eventRecords[idx * 8 + 0]);
        layoutOffsets[2] += unsignedByte(eventRecords[idx * 8 + 0 + 1]) << 8;
        layoutOffsets[3] = unsignedByte(eventRecords[idx * 8 + 2]);
        layoutOffsets[3] += unsignedByte(eventRecords[idx * 8 + 2 + 1]) << 8;
        // The byte at offset 4 is added to the y word. A word of 200 and a byte of 12 give 212.
        // Bytes 5 to 7 of the record are not read.
        layoutOffsets[3] += unsignedByte(eventRecords[idx * 8 + 4]);
    }

    public void loadLevelPosRecord(int idx) {
        layoutOffsets[0] = unsignedByte(eventRecords[idx * 8 + 0]);
        layoutOffsets[0] += unsignedByte(eventRecords[idx * 8 + 0 + 1]) << 8;
        layoutOffsets[1] = unsignedByte(eventRecords[idx * 8 + 2]);
        layoutOffsets[1] += unsignedByte(eventRecords[idx * 8 + 2 + 1]) << 8;
        layoutOffsets[1] += unsignedByte(eventRecords[idx * 8 + 4]);
    }

    // ── Picks the starting pose from flag bit 8
    public void setMode() {
        if ((flags & 8) != 0) {
            animFrame2 = 0;
            firstPass = 0;
        } else {
            firstPass = 1;
            animFrame2 = 0;
        }
    }

    // ── Tile lookup: 4×4 block grid index, block → tile symbol
    public byte tileAt(int x, int y) {
        mapOffsetX = x >> 3;
        mapOffsetY = y >> 3;
        hitCount = mapOffsetX & 3;
        angleStep = mapOffsetY & 3;
        mapOffsetX >>= 2;
        mapOffsetY >>= 2;
        frameCounter = mapOffsetX + mapOffsetY * blocksPerRow;
        // Each block holds a 4×4 grid of 8-pixel cells, so a block number times 16 plus row×4 plus
        // column picks its cell. For x=100, y=45: cell (12,5), column 0 and row 1 inside block
        // (3,1).
        attackTimer = (blockMap[frameCounter] << 4) + hitCount + (angleStep << 2);
        attackTimer = codeTable[attackTimer];
        // codeTable is signed, so entries above 127 are brought back to 128..255 before indexing
        // animFrames2.
        if (attackTimer < 0) attackTimer += 256;
        attackTimer = animFrames2[attackTimer] & 0xF;
        // Pixel origin of the looked-up cell. In the x=100, y=45 example this gives coinCount 96
        // and comboCount 40, the values of x and y rounded down to a multiple of 8.
        comboCount = mapOffsetY * 32 + angleStep * 8;
        coinCount = mapOffsetX * 32 + hitCount * 8;
        return (byte) attackTimer;
    }

    // ── Collision detection ───────────────────────────────────────
    // Returns a reaction code, 0 when nothing is hit
    public byte hitTest(int x, int y, byte wide, byte tall, byte idx, byte box, byte dir) {
        cellBase = idx * 12;
        readSpritePos(cellBase);
        spriteX += hitboxTable[(box << 2) + 0];
        // For type 27 the state byte is also added to x, so moving that sprite sideways shifts its
        // box.
        if (bossData[cellBase + 6] == 27) {
            spriteX += bossData[cellBase + 4];
            spriteY += hitboxTable[(box << 2) + 1] + bossData[cellBase + 9];
        } else {
            spriteY += hitboxTable[(box << 2) + 1] + bossData[cellBase + 9];
        }
        // dir 1 probes 3 pixels into the box top. Any other dir probes 1 pixel above it.
        if (dir == 1)
            spriteY += 3;
        else spriteY--;
        // Pickups are type 10, type 33, or a type-plus-state sum of 10 or 16 (except type 27).
        // They use the fixed 10×10 box stored at hitboxTable[10..11] (box 2), not the sprite's own
        // box.
        if (bossData[cellBase + 6] == 10 || (bossData[cellBase + 6] + bossData[cellBase + 4] == 10 && bossData[cellBase + 6] != 27) ||
                bossData[cellBase + 6] == 33 || (bossData[cellBase + 6] + bossData[cellBase + 4] == 16 && bossData[cellBase + 6] != 27)) {
            hudAlpha = 0;
            // A type-plus-state sum of 16 grows the pickup box by 4 pixels in both directions, to
            // 14×14.
            if (bossData[cellBase + 6] + bossData[cellBase + 4] == 16) hudAlpha = 4;
            // Horizontal overlap when either hero edge lies inside the box or the hero spans it.
            // Vertical overlap only when the box's top or bottom edge lies strictly between y -
            // tall and y, so y is the hero's bottom.
            if (((x >= spriteX && x <= spriteX + hitboxTable[10] + hudAlpha) || (x + wide >= spriteX && x + wide <= spriteX + hitboxTable[10] + hudAlpha)
                    || (x < spriteX && x + wide >= spriteX + hitboxTable[10] + hudAlpha)) && ((spriteY < y && spriteY > y - tall)
                    || (spriteY + (hitboxTable[11] + hudAlpha) < y && spriteY + (hitboxTable[11] + hudAlpha) > y - tall)))
                return (byte) collectPickup(cellBase);
        } else {
            if (((x >= spriteX && x <= spriteX + hitboxTable[(box << 2) + 2]) || (x + wide >= spriteX && x + wide <= spriteX + hitboxTable[(box << 2) + 2])
                    || (x < spriteX && x + wide >= spriteX + hitboxTable[(box << 2) + 2]))) {
                // Landing band. y - spriteY must lie in (-4, limit], where the limit is baseOffset
                // for dir 1 and 4 otherwise. A larger limit catches a faster fall.
                bossTimer = (byte) (y - spriteY);
                if (dir == 1) hudAlpha = (byte) baseOffset;
                else hudAlpha = 4;
                if (bossTimer <= hudAlpha && bossTimer > -4) {
                    if (dir != 1) {
                        if (bossData[cellBase + 6] == 4 && bossData[cellBase + 4] == 0) return 15;
                        else if (bossData[cellBase + 6] == 2) {
                            layoutOffsets[3] = spriteY;
                            return 10;
                        } else if (bossData[cellBase + 6] == 27) {
                            layoutOffsets[3] = spriteY;
                            bossData[cellBase + 5] = 1;
                            if (activeSlots[0] != idx && activeSlots[1] != idx) return 2;
                            return 22;
                        } else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 14 && bossData[cellBase + 6] != 27) ||
                                (bossData[cellBase + 6] + bossData[cellBase + 4] == 15 && bossData[cellBase + 6] != 27)) {
                            // More than 17 pixels below the box top counts as no contact for these
                            // two type-plus-state sums.
                            if (y > spriteY + 17) return 0;
                            else layoutOffsets[3] = spriteY;
                            return 2;
                        }
                    }

                    // A second, narrower test using the hero's own x less 2 and half its width. It
                    // keeps the sprite from counting as ground when only the hero's outer edge
                    // touches it.
                    int left = layoutOffsets[0] - 2;
                    if ((left + (wide >> 1) >= spriteX && left + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2]) ||
                            (left < spriteX && left + (wide >> 1) >= spriteX + hitboxTable[(box << 2) + 2]) ||
                            (left >= spriteX && left <= spriteX + hitboxTable[(box << 2) + 2]) ||
                            (left >= spriteX && left + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2])) {
                        if (bossData[cellBase + 6] == 25 || bossData[cellBase + 6] == 28) {
                            if (bossData[cellBase + 6] == 25) return 20;
                            else if (bossData[cellBase + 6] == 28) return 21;
                        } else if ((flags & 1) == 0) {
                            if (dir == 1) layoutOffsets[1] = spriteY;
                            else layoutOffsets[3] = spriteY;
                        }
                        if (bossData[cellBase + 6] == 0) return 8;
                        else if (bossData[cellBase + 6] == 35) return 24;
                        else if (bossData[cellBase + 6] == 34) return 25;
                        else if ((bossData[cellBase + 6] == 27)) {
                            if (dir == 1) {
                                layoutOffsets[1] = spriteY;
                                return 22;
                            } else {
                                layoutOffsets[3] = spriteY;
                                bossData[cellBase + 5] = 1;
                                if (activeSlots[0] != idx && activeSlots[1] != idx) return 2;
                                else return 22;
                            }
                        } else if (bossData[cellBase + 6] == 1) return 9;
                        else if (bossData[cellBase + 6] == 2) return 10;
                        else if (bossData[cellBase + 6] == 11) {
                            if (dir == 1) return 1;
                            else return 2;
                        } else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 14 && bossData[cellBase + 6] != 27) ||
                                (bossData[cellBase + 6] + bossData[cellBase + 4] == 15 && bossData[cellBase + 6] != 27)) {
                            if (dir == 1) return 1;
                            else if (y > spriteY + 17) return 0;
                            else layoutOffsets[3] = spriteY;
                            return 2;
                        } else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 12 && bossData[cellBase + 6] != 27) ||
                                (bossData[cellBase + 6] + bossData[cellBase + 4] == 13 && bossData[cellBase + 6] != 27)) {
                            return 12;
                        } else if (bossData[cellBase + 6] == 3) return 13;
                        else if (bossData[cellBase + 6] == 6) return 14;
                        else if (bossData[cellBase + 6] == 4) return 15;
                        else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 24 && bossData[cellBase + 6] != 27)) return 18;
                        else if (bossData[cellBase + 6] == 26) return 19;
                        else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 36 && bossData[cellBase + 6] != 27)) return 0;
                        if (dir == 1) return 1;
                        else return 2;
                    }

                } else if ((spriteY >= y && spriteY >= y - tall) || (spriteY + hitboxTable[(box << 2) + 3] <= y && spriteY + hitboxTable[(box << 2) + 3] <= y - tall)) {
                } else {
                    // The boxes overlap vertically but the feet are outside the landing band. A
                    // box wholly above or below the probe gets no response and falls through to 0.
                    if (dir != 1) {
                        if (bossData[cellBase + 6] == 2) {
                            layoutOffsets[3] = spriteY;
                            return 10;
                        } else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 14 && bossData[cellBase + 6] != 27) ||
                                (bossData[cellBase + 6] + bossData[cellBase + 4] == 15 && bossData[cellBase + 6] != 27)) {
                            if (y > spriteY + 17) return 0;
                            else layoutOffsets[3] = spriteY;
                            return 2;
                        }
                    }
                    if (bossData[cellBase + 6] == 28) return 21;
                    else if (bossData[cellBase + 6] == 25 && dir == 1) return 20;
                    else if (bossData[cellBase + 6] == 26) return 19;
                    else if (bossData[cellBase + 6] == 6) return 14;
                    else if (bossData[cellBase + 6] == 3) return 13;
                    else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 24 && bossData[cellBase + 6] != 27)) return 18;
                    else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 36 && bossData[cellBase + 6] != 27)) return 0;
                    else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 14 && bossData[cellBase + 6] != 27) ||
                            (bossData[cellBase + 6] + bossData[cellBase + 4] == 15 && bossData[cellBase + 6] != 27)) {
                        if (dir == 1) return 0;
                        else if (y > spriteY + 17) return 0;
                        else layoutOffsets[3] = spriteY;
                        return 2;
                    } else if ((bossData[cellBase + 6] + bossData[cellBase + 4] == 12 && bossData[cellBase + 6] != 27) ||
                            (bossData[cellBase + 6] + bossData[cellBase + 4] == 13 && bossData[cellBase + 6] != 27)) return 0;
                    else if (bossData[cellBase + 6] != 27) {
                        // Side contact. The hero's x against the box's left edge picks code 5
                        // (hero to the left) or 6 (to the right) for collisionCode.
                        if (x < spriteX) return (byte) collisionCode(5, cellBase, dir, box);
                        else return (byte) collisionCode(6, cellBase, dir, box);
                    } else if (dir != 1) {
                        // Type 27 is tested again, 2 pixels further right, with the half-width
                        // probe before it counts as a head hit.
                        spriteX += 2;
                        if ((x + (wide >> 1) >= spriteX && x + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2]) ||
                                (x < spriteX && x + (wide >> 1) >= spriteX + hitboxTable[(box << 2) + 2]) ||
                                (x >= spriteX && x <= spriteX + hitboxTable[(box << 2) + 2]) ||
                                (x >= spriteX && x + (wide >> 1) <= spriteX + hitboxTable[(box << 2) + 2])) {
                            layoutOffsets[3] = spriteY;
                            bossData[cellBase + 5] = 1;
                            if (activeSlots[0] != idx && activeSlots[1] != idx) return 2;
                            return 22;
                        }
                    }
                }
            }
        }
        return 0;
    }


}
