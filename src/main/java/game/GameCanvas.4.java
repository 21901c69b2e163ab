package game;
import com.nokia.mid.ui.FullCanvas;

public class GameCanvas extends FullCanvas
implements Runnable {

    public long startTime;
    public long lastTime;
    public long elapsedTime;
    public byte[] rawData;
    public int rawDataPos;
    public int[] workBuffer;
    public int workIndex;
    public int frameCounter = 0;
    public int selectedIndex;
    public short[] mapCells;
    public int[] coords;
    public byte[] projectileStates;
    public byte animFrame2;
    public byte coinCount;
    public byte gemFound;
    public short spritesPerPage;
    /**
     * Records are 12 bytes each. Byte 6 selects the behaviour and byte 7 holds flag bits.
     */
    public byte[] bossData;
    public byte[] activeIds;
    public byte[] enemyIndex;
    public byte jumpPhase;
    public short[] triggerTable;

    // Hitbox table: [offsetX, offsetY, width, height] per hitbox type
    public byte[] hitboxTable = {
        2,  6, 12,  8,  8, 10, 16, 10,  0, 0, 10, 10,  1, 0, 16, 36,
        3,  6, 16, 40,  4,  8,  7,  8,  2, 8,  9,  8,  6, 7, 13,  6,
       -5, 13, 12, 10,  8,  7, 14, 10
    };
    /**
     * -1 means no record is pending.
     */
    public byte lastSoundIndex = -1;
    public byte[] attackDelay;
    public byte[] cultureOffset;
    public byte targetTX = -1;
    public byte shootTarget = -1;
    public byte[] eventIds;
    public byte[] eventTimers;
    public byte baseOffset = 0;
    public byte loopIndex;
    public int cellBase;
    public int spriteX;
    public int spriteY;
    public int offX;
    public int cursorX;
    public int cursorY;
    public int innerTX;
    public byte stateFlags;
    public int animTick2;
    public byte firstPass;
    public byte bossTimer;
    public byte hudAlpha;
    public int damageCooldown;
    public int centerX = 64;
    public int centerY = 150;
    public byte alignMode = 0;
    public byte bonusFlag = 0;
    public byte gemMask;

    // Tests a box at (x, y) of the given size against the sprite in the given slot and returns a hit code
    public byte checkCollision(int x, int y, byte offsetT, byte top, byte offsety0, byte kind0, byte offsetHit) {
        // Records in bossData are 12 bytes and hitbox kinds are 4 bytes, so kind0 must be 0..9 for
        // the 40-byte table. For example, slot 3 starts at byte 36 and kind 2 at byte 8.
        cellBase = offsety0 * 12;
        readSpritePos(cellBase);
        spriteX += hitboxTable[(kind0 << 2) + 0];
        // For type 27, byte 4 shifts the hitbox in x. For every type, byte 9 shifts it in y.
        if (bossData[cellBase + 6] == 27) {
            spriteX += bossData[cellBase + 4];
            spriteY += hitboxTable[(kind0 << 2) + 1] + bossData[cellBase + 9];
        } else {
            spriteY += hitboxTable[(kind0 << 2) + 1] + bossData[cellBase + 9];
        }
        if (offsetHit == 1) {
            spriteY += 3;
        }
        hudAlpha = (byte) damageCooldown;
        bossTimer = (byte) (y - spriteY);
        // A type of 10, or any type except 27 whose byte 4 brings byte 6 + byte 4 to 10, counts as
        // a pickup and goes to the final else branch.
        if (bossData[cellBase + 6] != 10
                && (bossData[cellBase + 6] + bossData[cellBase + 4] != 10 || bossData[cellBase + 6] == 27)) {
            // Edges are inclusive: the box overlaps if its left edge or right edge lies inside the
            // hitbox, or if it spans the hitbox. Touching counts as a hit.
            if (x >= spriteX && x <= spriteX + hitboxTable[(kind0 << 2) + 2]
                    || x + offsetT >= spriteX && x + offsetT <= spriteX + hitboxTable[(kind0 << 2) + 2]
                    || x < spriteX && x + offsetT >= spriteX + hitboxTable[(kind0 << 2) + 2]) {
                // The landing test needs a vertical gap of 1 up to damageCooldown. While
                // damageCooldown is zero or negative (checkCollisions sets it to -5 or -9), it can
                // never pass, so only the side test in the else branch is tried. bossTimer is a
                // byte, so a gap outside -128..127 wraps.
                if (bossTimer <= damageCooldown && bossTimer > 0) {
                    int playerLeft = coords[0] - 2;
                    // This repeats the overlap test with half the box width, starting two pixels
                    // left of coords[0].
                    if (playerLeft + (offsetT >> 1) >= spriteX && playerLeft + (offsetT >> 1) <= spriteX + hitboxTable[(kind0 << 2) + 2]
                            || playerLeft < spriteX && playerLeft + (offsetT >> 1) >= spriteX + hitboxTable[(kind0 << 2) + 2]
                            || playerLeft >= spriteX && playerLeft <= spriteX + hitboxTable[(kind0 << 2) + 2]
                            || playerLeft >= spriteX && playerLeft + (offsetT >> 1) <= spriteX + hitboxTable[(kind0 << 2) + 2]) {
                        // Type 25 returns 20 without snapping. Type 28 neither snaps nor returns
                        // here and falls through to the checks below. Every other type snaps the
                        // player's y to the hitbox top unless stateFlags bit 1 is set.
                        if (bossData[cellBase + 6] != 25 && bossData[cellBase + 6] != 28) {
                            if ((stateFlags & 1) == 0) {
                                coords[1] = spriteY;
                            }
                        } else if (bossData[cellBase + 6] == 25) {
                            return 20;
                        }
                        // These exact-type checks run before the sum checks below. So type 1 with
                        // byte 4 of 13 returns 9, not the 1 its sum of 14 would give.
                        if (bossData[cellBase + 6] == 0) {
                            return 8;
                        }
                        if (bossData[cellBase + 6] == 35) {
                            return 24;
                        }
                        if (bossData[cellBase + 6] == 34) {
                            return 25;
                        }
                        if (bossData[cellBase + 6] == 27) {
                            return 1;
                        }
                        if (bossData[cellBase + 6] == 1) {
                            return 9;
                        }
                        if (bossData[cellBase + 6] == 2) {
                            return 10;
                        }
                        // A sum of byte 6 and byte 4 of 14 or 15 gives 1, and 12 or 13 gives 12.
                        // Type 27 is excluded because its byte 4 is an x shift.
                        if (bossData[cellBase + 6] + bossData[cellBase + 4] == 14 && bossData[cellBase + 6] != 27
                                || bossData[cellBase + 6] + bossData[cellBase + 4] == 15 && bossData[cellBase + 6] != 27
                                || bossData[cellBase + 6] == 11) {
                            return 1;
                        }
                        if (bossData[cellBase + 6] + bossData[cellBase + 4] == 12 && bossData[cellBase + 6] != 27
                                || bossData[cellBase + 6] + bossData[cellBase + 4] == 13 && bossData[cellBase + 6] != 27) {
                            return 12;
                        }
                        if (bossData[cellBase + 6] == 3) {
                            return 13;
                        }
                        if (bossData[cellBase + 6] == 6) {
                            return 14;
                        }
                        if (bossData[cellBase + 6] == 4) {
                            return 15;
                        }
                        return 1;
                    }
                } else if ((spriteY < y || spriteY < y - top)
                        && (spriteY + hitboxTable[(kind0 << 2) + 3] > y || spriteY + hitboxTable[(kind0 << 2) + 3] > y - top)) {
                    // Types 6 and 3 return the same code from the side as from above. For other
                    // types, collisionCode gets 5 when the box starts left of the hitbox and 6
                    // otherwise.
                    if (bossData[cellBase + 6] == 6) {
                        return 14;
                    }
                    if (bossData[cellBase + 6] == 3) {
                        return 13;
                    }
                    if (x < spriteX) {
                        return (byte) collisionCode(5, cellBase, 1, kind0);
                    }
                    return (byte) collisionCode(6, cellBase, 1, kind0);
                }
            }
        } else if ((x >= spriteX && x <= spriteX + hitboxTable[10] || x + offsetT >= spriteX && x + offsetT <= spriteX + hitboxTable[10])
                && (spriteY < y && spriteY > y - top || spriteY + hitboxTable[11] < y && spriteY + hitboxTable[11] > y - top)) {
            // Pickup collision
            return (byte) collectPickup(cellBase);
        }
        // 0 means no contact.
        return 0;
    }

    // Flags every trigger whose position lies before the limit and counts it once per side
    public void markTriggers(int limit, int other, int side) {
        loopIndex = 0;
        while (loopIndex < 6) {
            // Entries are three shorts each: word 0 is the record slot, word 1 the position, and
            // -1 marks an empty entry.
            if (triggerTable[3 * loopIndex + 1] != -1 && triggerTable[3 * loopIndex + 1] < limit) {
                // Side 1 uses flag bit 8 and the other side uses 0x40 in byte 7, so each side
                // counts a trigger only once.
                if (side == 1) {
                    if ((bossData[triggerTable[3 * loopIndex + 0] * 12 + 7] & 8) == 0) {
                        bossData[triggerTable[3 * loopIndex + 0] * 12 + 7] |= 8;
                        countHit(side, loopIndex);
                    }
                } else if ((bossData[triggerTable[3 * loopIndex + 0] * 12 + 7] & 0x40) == 0) {
                    bossData[triggerTable[3 * loopIndex + 0] * 12 + 7] |= 0x40;
                    countHit(side, loopIndex);
                }
            }
            loopIndex++;
        }
    }

    // Applies the stored hit code of a contact, for the player (side 1) or for the projectile slot
    public void checkCollisions(int index, int side, int slot) {
        // Side 1 reads its code from projectileStates[slot] and its sprite from activeIds. Any
        // other side reads projectileStates[10] and enemyIndex, and puts its follow-up code in
        // slot 8.
        if (side == 1) {
            if (projectileStates[slot] != 7 && projectileStates[slot] != 23) {
                if (projectileStates[slot] == 24 || projectileStates[slot] == 25 || projectileStates[slot] == 8) {
                    // With stateFlags bit 2 set, the player state is left alone, but the sprite is
                    // still changed and queued.
                    if ((stateFlags & 2) == 0) {
                        stateFlags |= 1;
                        stateFlags &= ~4;
                        jumpPhase = 1;
                        animTick2 = 0;
                        damageCooldown = -5;
                        baseOffset = 0;
                        if ((stateFlags & 8) != 0) {
                            firstPass = 2;
                        } else {
                            firstPass = 3;
                        }
                        animFrame2 = 0;
                        projectileStates[0] = 0;
                    }
                    // Codes 24, 25 and 8 come from types 35, 34 and 0. updateProjectiles finishes
                    // each one two frames later through eventIds.
                    if (projectileStates[slot] == 24) {
                        bossData[activeIds[index] * 12 + 4] = -3;
                        bossData[activeIds[index] * 12 + 5] = 6;
                        bossData[activeIds[index] * 12 + 9] = 4;
                    } else if (projectileStates[slot] == 25) {
                        bossData[activeIds[index] * 12 + 5] = 6;
                        bossData[activeIds[index] * 12 + 9] = 4;
                        bossData[activeIds[index] * 12 + 4] = -2;
                    } else {
                        bossData[activeIds[index] * 12 + 4] = 32;
                    }
                    // Remember the sprite in the first free event slot
                    loopIndex = 0;
                    while (loopIndex < 2) {
                        if (eventIds[loopIndex] == -1) {
                            eventIds[loopIndex] = activeIds[index];
                            eventTimers[loopIndex] = 0;
                            return;
                        }
                        loopIndex++;
                    }
                    // This is reached only when both event slots are taken. The sprite keeps its
                    // new byte 4, but no follow-up is queued.
                    return;
                }
                if (projectileStates[slot] == 9) {
                    if ((stateFlags & 4) != 0) {
                        stateFlags &= ~4;
                    }
                    stateFlags |= 1;
                    stateFlags &= ~4;
                    jumpPhase = 1;
                    animTick2 = 0;
                    // This negative value blocks the landing test in checkCollision until
                    // damageCooldown rises above zero.
                    damageCooldown = -9;
                    projectileStates[0] = 0;
                    projectileStates[slot] = 1;
                    animFrame2 = 0;
                    baseOffset = 0;
                    if ((stateFlags & 8) != 0) {
                        firstPass = 2;
                    } else {
                        firstPass = 3;
                    }
                } else if (projectileStates[slot] == 21) {
                    bossData[activeIds[index] * 12 + 4] = 1;
                    projectileStates[slot] = 0;
                    // Byte 5 is used as a record index here. The view recenters only when that
                    // record is type 26 or 24 and coords[2] is less than 50 pixels from coords[0].
                    if (bossData[bossData[activeIds[index] * 12 + 5] * 12 + 6] == 26
                            || bossData[bossData[activeIds[index] * 12 + 5] * 12 + 6] == 24) {
                        offX = coords[2] - coords[0];
                        if (offX < 0) {
                            offX = -offX;
                        }
                        if (offX < 50) {
                            centerX = coords[2];
                            centerY = coords[3] - 20;
                        }
                    }
                    armSprite(activeIds[index]);
                } else if (projectileStates[slot] == 15) {
                    applyEffect(activeIds[index]);
                    projectileStates[slot] = 1;
                } else if (projectileStates[slot] == 10) {
                    settleSprite(activeIds[index]);
                    projectileStates[slot] = 1;
                } else if (projectileStates[slot] != 13 && projectileStates[slot] != 14) {
                    if (projectileStates[slot] == 22) {
                        shootTarget = activeIds[index];
                    } else if (projectileStates[slot] != 18 && projectileStates[slot] != 19) {
                        if (bossData[activeIds[index] * 12 + 6] == 28) {
                            centerX = coords[0];
                            centerY = coords[1];
                            releaseSprite(activeIds[index]);
                        }
                        shootTarget = -1;
                        if (bossData[activeIds[index] * 12 + 6] == 25) {
                            bossData[activeIds[index] * 12 + 4] = 0;
                        }
                    } else {
                        projectileStates[slot] = 0;
                        projectileStates[0] = 16;
                    }
                } else {
                    // Codes 13 and 14 start chain 0 of updateProjectiles at this sprite.
                    attackDelay[0] = activeIds[index];
                    projectileStates[slot] = 0;
                    projectileStates[0] = 16;
                }
            } else {
                // Collected: coin or gem
                bossData[activeIds[index] * 12 + 7] |= 1;
                if (projectileStates[slot] == 7) {
                    coinCount++;
                } else {
                    // Each gem sets bit alignMode in gemMask. bonusFlag counts every gem,
                    // including one whose bit is already set.
                    gemMask |= 1 << alignMode;
                    bonusFlag++;
                    gemFound = 1;
                }
            }
        } else if (projectileStates[10] == 21) {
            bossData[enemyIndex[index] * 12 + 4] = 1;
            projectileStates[10] = 0;
            armSprite(enemyIndex[index]);
        } else if (projectileStates[10] == 15) {
            applyEffect(enemyIndex[index]);
            projectileStates[10] = 2;
        } else if (projectileStates[10] == 12) {
            projectileStates[10] = 0;
        } else if (projectileStates[10] != 13 && projectileStates[10] != 14) {
            if (projectileStates[10] == 10) {
                settleSprite(enemyIndex[index]);
                projectileStates[10] = 2;
            } else if (projectileStates[10] != 18 && projectileStates[10] != 19) {
                if (projectileStates[10] != 22 && bossData[enemyIndex[index] * 12 + 6] == 28) {
                    releaseSprite(enemyIndex[index]);
                }
            } else {
                projectileStates[8] = 17;
            }
        } else {
            projectileStates[10] = 0;
            projectileStates[8] = 17;
            attackDelay[0] = enemyIndex[index];
        }
    }

    // Per-frame update of the chained sprites, the pending slot and the event timers
    public void updateProjectiles() {
        // There are three chains. attackDelay[i] holds the current record or -1, and
        // cultureOffset[i] holds its step counter. Step 0 sets the start frame, steps 1 and 2
        // animate, and step 3 sets flag bit 1 on the record and moves on. Setting the counter to
        // -1 makes the increment at the end restart it at 0. For example, type 3 shows byte 4 as
        // 18, 19, 20 and type 6 as 15, 16, 17.
        for (byte i = 0; i < 3; i++) {
            if (attackDelay[i] != -1) {
                if (bossData[attackDelay[i] * 12 + 11] == 0) {
                    if (cultureOffset[i] > 0) {
                        if (cultureOffset[i] < 3) {
                            if (cultureOffset[i] == 1 && bossData[attackDelay[i] * 12 + 6] == 3
                                    && bossData[attackDelay[i] * 12 + 4] != 18) {
                                bossData[attackDelay[i] * 12 + 4] = 18;
                            }
                            if (bossData[attackDelay[i] * 12 + 6] == 3 && bossData[attackDelay[i] * 12 + 4] < 20) {
                                bossData[attackDelay[i] * 12 + 4]++;
                            }
                            if (bossData[attackDelay[i] * 12 + 6] == 6 && bossData[attackDelay[i] * 12 + 4] < 17) {
                                bossData[attackDelay[i] * 12 + 4]++;
                            }
                        } else {
                            bossData[attackDelay[i] * 12 + 7] |= 1;
                            // Chain 2 searches for its next link, chain 0 steps to the previous
                            // record index, and chain 1 steps to the next.
                            if (i != 0 && i != 1) {
                                readSpriteOffset(attackDelay[2] * 12);
                                byte oldLinkId = attackDelay[2];
                                // Find the next linked sprite close below
                                for (byte k = 0; k < spritesPerPage; k++) {
                                    readSpriteLink(k * 12);
                                    innerTX += bossData[k * 12 + 9];
                                    // A type 4 match only stores targetTX. attackDelay[2] stays
                                    // the same, so the check after the loop ends the chain.
                                    if (attackDelay[2] != k && offX == cursorY && cursorX - innerTX > 0 && cursorX - innerTX < 16) {
                                        if (bossData[k * 12 + 6] == 6 || bossData[k * 12 + 6] == 3) {
                                            attackDelay[2] = k;
                                            cultureOffset[i] = 0;
                                            break;
                                        }
                                        if (bossData[k * 12 + 6] == 4) {
                                            targetTX = k;
                                            break;
                                        }
                                    }
                                }
                                if (oldLinkId == attackDelay[2]) {
                                    cultureOffset[i] = -1;
                                    attackDelay[2] = -1;
                                }
                            } else {
                                readSpriteOffset(attackDelay[i] * 12);
                                if (i == 0) {
                                    if (attackDelay[i] > 0) {
                                        attackDelay[i]--;
                                    }
                                } else if (attackDelay[i] < spritesPerPage) {
                                    attackDelay[i]++;
                                }
                                if (bossData[attackDelay[i] * 12 + 6] != 6 && bossData[attackDelay[i] * 12 + 6] != 3) {
                                    attackDelay[i] = -1;
                                    cultureOffset[i] = -1;
                                } else {
                                    readSpriteLink(attackDelay[i] * 12);
                                    innerTX = offX - cursorY;
                                    if (innerTX < 0) {
                                        innerTX = -innerTX;
                                    }
                                    // The chain continues only while the next record is type 6 or
                                    // 3 and lies within 15 of offX.
                                    if (innerTX < 16) {
                                        cultureOffset[i] = -1;
                                    } else {
                                        attackDelay[i] = -1;
                                        cultureOffset[i] = -1;
                                    }
                                }
                            }
                        }
                    } else {
                        if (bossData[attackDelay[i] * 12 + 6] == 3) {
                            bossData[attackDelay[i] * 12 + 4] = 18;
                        }
                        if (bossData[attackDelay[i] * 12 + 6] == 6) {
                            bossData[attackDelay[i] * 12 + 4] = 15;
                        }
                    }
                    cultureOffset[i]++;
                } else if ((bossData[attackDelay[i] * 12 + 6] == 3 || bossData[attackDelay[i] * 12 + 6] == 6)
                        && (i == 1 && attackDelay[1] != attackDelay[0] || i == 0 || i == 2 && attackDelay[2] != attackDelay[0])) {
                    if (bossData[attackDelay[i] * 12 + 4] < 3) {
                        bossData[attackDelay[i] * 12 + 4]++;
                    } else {
                        bossData[attackDelay[i] * 12 + 11] = 0;
                        bossData[attackDelay[i] * 12 + 4] = 15;
                    }
                }
            }
        }
        // This walks one record per frame through a run of type 12, setting byte 4 to 2 on each.
        // It stops after a type 13 record or at any other type.
        if (lastSoundIndex != -1) {
            if (bossData[lastSoundIndex * 12 + 6] != 13 && bossData[lastSoundIndex * 12 + 6] != 12) {
                lastSoundIndex = -1;
            } else if (bossData[lastSoundIndex * 12 + 6] != 13 && bossData[lastSoundIndex * 12 + 6] == 12) {
                bossData[lastSoundIndex * 12 + 4] = 2;
                lastSoundIndex++;
            } else {
                bossData[lastSoundIndex * 12 + 4] = 2;
                lastSoundIndex = -1;
            }
        }
        for (byte i = 0; i < 2; i++) {
            if (eventIds[i] != -1) {
                eventTimers[i]++;
                // At the second tick, only types 34, 35 and 0 free their event slot.
                if (eventTimers[i] == 2) {
                    if (bossData[eventIds[i] * 12 + 6] == 34) {
                        bossData[eventIds[i] * 12 + 4] = -18;
                        eventIds[i] = -1;
                        eventTimers[i] = -1;
                    } else if (bossData[eventIds[i] * 12 + 6] == 35) {
                        bossData[eventIds[i] * 12 + 4] = -25;
                        eventIds[i] = -1;
                        eventTimers[i] = -1;
                    } else if (bossData[eventIds[i] * 12 + 6] == 0) {
                        bossData[eventIds[i] * 12 + 7] |= 1;
                        eventIds[i] = -1;
                        eventTimers[i] = -1;
                    }
                }
            }
        }
    }
}
