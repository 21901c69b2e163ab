package Z;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;

public class PC extends FullCanvas implements Runnable {

	public long startTime;

	public long deadline;

	public Graphics graphics;

	public DirectGraphics directGraphics;

	public int frameCount = 0;

	public byte gameMode;

	public int pauseTicks = 0;

	public int levelIndex;

	public int[] blockModel;

	public int keyState2;

	public int currentFrame;

	public int animFrame;

	public int camY;

	public int viewWidth;

	public int levelWidth;

	public int pulseCount;

	public int[] layoutOffsets;

	public byte[] actorStates;

	public byte animFrame2;

	public byte enemyFrame;

	public byte hitCount2;

	public byte animPhase;

	public byte coins;

	public byte savedFlag;

	public short counter;

	public short eventCount;

	public byte[] statData2;

	public byte[] statData;

	public byte[] activeIds;

	public byte[] enemyIndex2;

	public byte activeGroup;

	public byte enemyCount;

	public byte secondPass;

	public byte stageFlag;

	public byte soundFlag;

	public int difficulty3 = 1;

	public byte[] movingIds;

	public byte airTicks2 = -1;

	public byte cellEdge = 0;

	public byte velTick = 0;

	public byte itemIndex;

	public int spriteX;

	public int spriteY;

	public int offX;

	public byte jumpingFlag;

	public byte colCount;

	public int animTick2;

	public byte hudFlag;

	public byte firstPass;

	public byte enemyState;

	public byte movePause;

	public int jumpPhase;

	public int centerX = 64;

	public int centerY = 150;

	public byte alignMode = 0;

	public byte pauseFlag = 0;

	public byte restartCountdown = 1;

	public byte nextScreenState = 1;

	public byte inputMask;

	public void drawPlayer() {

		if (firstPass == 0) {

			drawSprite(

					layoutOffsets[0] - animFrame,

					(layoutOffsets[1] - 5) - camY,

					18 + animFrame2,

					graphics,

					directGraphics);

		}

		else if (firstPass == 1) {

			drawSprite(

					layoutOffsets[0] - animFrame,

					(layoutOffsets[1] - 5) - camY,

					10 + animFrame2,

					graphics,

					directGraphics);

		} else if ((firstPass == 2) || (firstPass == 3)) {

			if ((jumpingFlag & 1) != 0) {

				if (jumpPhase < 0 && animFrame2 < 5) {

					animFrame2++;

				}

				if (jumpPhase > 0 && animFrame2 < 7) {

					animFrame2++;

				}

				// A double jump plays frame 8, then 9, then drops back to 3 and ends. The check
				// for 9 must come before the check for 8, or the sequence would skip frame 9.
				if (secondPass == 3) {

					if (animFrame2 == 9) {

						animFrame2 = 3;

						secondPass = 0;

					}

					if (animFrame2 == 8) {

						animFrame2 = 9;

					}

					if (secondPass != 0) {

						if (animFrame2 < 9) {

							animFrame2 = 8;

						}

					}

				}

			} else {

				if (movePause == 1) {

					if (animFrame2 > 0) {

						animFrame2--;

					}

					// After stepping down, any frame above 4 snaps to 1.
					if (animFrame2 > 4) {

						animFrame2 = 1;

					}

				}

			}

			if (firstPass == 2) {

				drawSprite(

						layoutOffsets[0] - animFrame,

						(layoutOffsets[1] - 5) - camY,

						36 + animFrame2,

						graphics,

						directGraphics);

			}

			if (firstPass == 3) {

				drawSprite(

						layoutOffsets[0] - animFrame,

						(layoutOffsets[1] - 5) - camY,

						26 + animFrame2,

						graphics,

						directGraphics);

			}

		}

		else if ((firstPass == 5)) {

			drawSprite(

					layoutOffsets[0] - animFrame,

					(layoutOffsets[1] - 5) - camY,

					46 + animFrame2,

					graphics,

					directGraphics);

		}

		else if (firstPass == 6) {

			// While y is below the top of the view, the sprite rises 2 per call, but only while
			// centerX is inside the view horizontally. After that, resetLevelState runs if coins
			// remain, and otherwise screen state 18 is scheduled.
			if (layoutOffsets[1] > camY) {

				animTick2 = 1;

				drawSprite(

						layoutOffsets[0] - animFrame,

						(layoutOffsets[1] - 5) - camY,

						67 + animFrame2,

						graphics,

						directGraphics);

				if (animFrame < centerX && centerX < animFrame + viewWidth) {

					layoutOffsets[1] -= 2;

				}

				if (animFrame2 < 1) {

					animFrame2++;

				} else {

					animFrame2 = 0;

				}

			} else {

				if (coins > 0){

					resetLevelState();

				}

				else{

					hitCount2 = 1;

					savedFlag = 0;

					stageFlag = 0;

					nextScreenState = (byte) 18;

					restartCountdown = 18;

				}

			}

		}

	}

	public boolean isOnScreen(int x, int y) {

		// The window runs from 100 before to 128 after the camera origin, inclusive. For example,
		// animFrame 200 accepts x from 100 to 328.
		if (x >= animFrame - 100 && x <= animFrame + 128) {

			if (y >= camY - 100 && y <= camY + 128) {

				return true;

			} else

				return false;

		} else

			return false;

	}

	public boolean isNearEnemy(int x, int y) {

		// This uses the same window as isOnScreen, centred on the enemy at layoutOffsets 2 and 3.
		if (x >= layoutOffsets[2] - 100 && x <= layoutOffsets[2] + 128) {

			if (y >= layoutOffsets[3] - 100 && y <= layoutOffsets[3] + 128) {

				return true;

			} else

				return false;

		} else

			return false;

	}

	public void drawEnemy() {

		if (enemyState == 0) {

			drawSprite(

					layoutOffsets[2] - animFrame,

					(layoutOffsets[3] - 5) - camY,

					2 + enemyFrame,

					graphics,

					directGraphics);

			// Before bit 0x20 is set, the enemy holds frame 3.
			if ((jumpingFlag & 0x20) == 0) {

				enemyFrame = 3;

			} else {

				if (actorStates[10] != 22) {

					if ((colCount & 0x10) == 0) {

						if (enemyFrame < 7) {

							enemyFrame++;

						} else {

							enemyFrame = 0;

						}

					}

				}

			}

		} else

			if (enemyState == 1) {

				if (layoutOffsets[3] > camY) {

					animTick2 = 1;

					drawSprite(

							layoutOffsets[2] - animFrame,

							(layoutOffsets[3] - 5) - camY,

							69 + enemyFrame,

							graphics,

							directGraphics);

					if (animFrame < centerX && centerX < animFrame + viewWidth) {

						layoutOffsets[3] -= 2;

					}

					if (enemyFrame < 1) {

						enemyFrame++;

					} else {

						enemyFrame = 0;

					}

				} else {

					if (coins > 0){

						resetLevelState();

					}

					else{

						hitCount2 = 1;

						savedFlag = 0;

						stageFlag = 0;

						nextScreenState = (byte) 18;

						restartCountdown = 18;

					}

				}

			}

	}

	public void drawHud() {

		int m = 0, j = 0, i = 0, left = 38, right = 115;

		if (enemyState == 1) {

			centerX = layoutOffsets[2];

			// Once animTick2 is nonzero, centerY stays at the last position before the rise began.
			if (animTick2 == 0) {

				centerY = layoutOffsets[3];

			}

		} else if (firstPass == 6) {

			centerX = layoutOffsets[0];

			if (animTick2 == 0) {

				centerY = layoutOffsets[1];

			}

		} else {

			centerX = layoutOffsets[0];

			centerY = layoutOffsets[1];

		}

		drawSprite(left, 2, 1, graphics, directGraphics);

		drawSprite(right + 1, 2, 1, graphics, directGraphics);

		// Only one block of 50 is converted per call, so the two-digit display below assumes
		// savedFlag ends up under 100.
		if (savedFlag >= 50) {

			savedFlag -= 50;

			coins++;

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
		layoutOffsets[4] =

			((layoutOffsets[0] * (right - left)) / levelWidth);

		layoutOffsets[5] =

			((layoutOffsets[2] * (right - left)) / levelWidth);

		drawSprite(left + layoutOffsets[5], -2, 0, graphics, directGraphics);

		drawSprite(left + layoutOffsets[4], -2, 0x10000 + 20, graphics, directGraphics);

		j = 0;

		drawSprite(j, 0, 66, graphics, directGraphics);

		// coins is capped at 9 because it is drawn as a single sprite id.
		if (coins > 9) {

			coins = 9;

		}

		drawSprite(j + 8 + 8, 4, 0x10000 + coins, graphics, directGraphics);

		i = 0;

		drawSprite(j, 109, 0x10000 + 13, graphics, directGraphics);

		// For example, savedFlag 37 draws 3 and then 7.
		m = savedFlag / 10;

		drawSprite(j + 8 + 8 / 2, 112, 0x10000 + m, graphics, directGraphics);

		drawSprite(j + 8 + 8 / 2 + 6, 112, 0x10000 + (savedFlag - (m * 10)), graphics, directGraphics);

		if (enemyState != 1) {

			if (firstPass != 6) {

				if ((jumpingFlag & 0x20) == 0) {

					// Each 5 ticks the id steps from 0x10000 + 3 down to + 1. After tick 15, bit
					// 0x20 is set, which stops this count and lets the enemy animate.
					if (animTick2 >= 0 && animTick2 < 5) {

						drawSprite(

								64,

								64,

								0x10000 + 3,

								graphics,

								directGraphics);

					} else if (animTick2 >= 5 && animTick2 < 10) {

						drawSprite(

								64,

								64,

								0x10000 + 2,

								graphics,

								directGraphics);

					} else if (animTick2 >= 10 && animTick2 < 15) {

						drawSprite(

								64,

								64,

								0x10000 + 1,

								graphics,

								directGraphics);

					} else {

						jumpingFlag = (byte) (jumpingFlag | (0x20));

						if ((firstPass == 1) || (firstPass == 0)) {

							animFrame2 = 0;

						}

						if ((firstPass == 2) || (firstPass == 3)) {

							if ((jumpingFlag & 0x10) != 0) {

								if (animFrame2 == 1) {

									jumpingFlag = (byte) (jumpingFlag & (~0x10));

									airTicks2 = -1;

								}

							}

							if (animFrame2 == 0) {

								secondPass = 0;

								jumpingFlag = (byte) (jumpingFlag & (~0x10));

								setMode();

							}

						}

					}

					animTick2++;

				}

			}

		}

	}

	// Object records are 12 bytes: x (bytes 0-1) and y (bytes 2-3) little-endian, type at 6, flags at 7.
	public void scanObjects() {

		enemyCount = 0;

		activeGroup = 0;

		for (int i = 0; i < counter; ++i) {

			// Object records are 12 bytes wide. x and y are unsigned 16-bit little-endian values;
			// for example, bytes 0x2C 0x01 give 300. Indexing past counter * 12 bytes throws
			// ArrayIndexOutOfBoundsException.
			spriteX = unsignedByte(statData2[i * 12 + 0]);

			spriteX += unsignedByte(statData2[i * 12 + 0 + 1]) << 8;

			spriteY = unsignedByte(statData2[i * 12 + 2]);

			spriteY += unsignedByte(statData2[i * 12 + 2 + 1]) << 8;

			// Type 27 takes both offsets from bytes 4 and 9. Every type except 34 and 35 takes
			// only the y offset. Types 34 and 35 get offsets only when byte 4 is -25 or -18, and
			// then the x offset comes from byte 5.
			if (statData2[i * 12 + 6] == 27) {

				spriteX += statData2[i * 12 + 4];

				spriteY += statData2[i * 12 + 9];

			} else if (statData2[i * 12 + 6] != 35 && statData2[i * 12 + 6] != 34) {

				spriteY += statData2[i * 12 + 9];

			} else if (statData2[i * 12 + 4] == -25 || statData2[i * 12 + 4] == -18) {

				spriteX += statData2[i * 12 + 5];

				spriteY += statData2[i * 12 + 9];

			}

			// Flag bit 1 hides an object entirely. Objects with bit 2 are skipped for drawing here
			// but still enter activeIds, so that drawActiveObjects can draw them in a later pass.
			if (isOnScreen(spriteX, spriteY) && (statData2[i * 12 + 7] & 1) == 0) {

				if ((statData2[i * 12 + 7] & 2) == 0) {

					// For type 27, byte 4 is a position offset and not a frame, so it is left out
					// of the sprite id.
					if (statData2[i * 12 + 6] == 27) {

						drawSprite(

								spriteX - animFrame,

								spriteY - camY,

								50 + statData2[i * 12 + 6],

								graphics,

								directGraphics);

					} else {

						drawSprite(

								spriteX - animFrame,

								spriteY - camY,

								50 + statData2[i * 12 + 6] + statData2[i * 12 + 4],

								graphics,

								directGraphics);

					}

					if (statData2[i * 12 + 6] == 25) {

						if ((statData2[i * 12 + 7] & 8) != 0) {

							drawSprite(spriteX - animFrame, spriteY - camY, 80, graphics, directGraphics);

						}

						if ((statData2[i * 12 + 7] & 0x40) != 0) {

							drawSprite(spriteX - animFrame, spriteY - camY, 87, graphics, directGraphics);

						}

					}

				}

				// Indices are stored as bytes, so these lists hold correct values only for object
				// indices up to 127.
				activeIds[activeGroup] = (byte) i;

				activeGroup++;

			}

			if (isNearEnemy(spriteX, spriteY) && (statData2[i * 12 + 7] & 1) == 0 && (statData2[i * 12 + 7] & 2) != 0) {

				enemyIndex2[enemyCount] = (byte) i;

				enemyCount++;

			}

		}

	}

	public void drawActiveObjects() {

		for (int i = 0; i < activeGroup; ++i) {

			// Only flag-2 objects are drawn here. y always gets byte 9, which for types 34 and 35
			// differs from scanObjects.
			if ((statData2[activeIds[i] * 12 + 7] & 2) == 0) {

				continue;

			}

			byte type = statData2[activeIds[i] * 12 + 6];

			spriteX = unsignedByte(statData2[activeIds[i] * 12 + 0]);

			spriteX += unsignedByte(statData2[activeIds[i] * 12 + 0 + 1]) << 8;

			spriteY = unsignedByte(statData2[activeIds[i] * 12 + 2]);

			spriteY += unsignedByte(statData2[activeIds[i] * 12 + 2 + 1]) << 8;

			spriteY += statData2[activeIds[i] * 12 + 9];

			if (statData2[activeIds[i] * 12 + 6] == 27) {

				spriteX += statData2[activeIds[i] * 12 + 4];

			}

			if (statData2[activeIds[i] * 12 + 6] == 27) {

				drawSprite(

						spriteX - animFrame,

						spriteY - camY,

						50 + statData2[activeIds[i] * 12 + 6],

						graphics,

						directGraphics);

			} else {

				drawSprite(

						spriteX - animFrame,

						spriteY - camY,

						50 + statData2[activeIds[i] * 12 + 6] + statData2[activeIds[i] * 12 + 4],

						graphics,

						directGraphics);

			}

		}

	}

	public void updatePlayer() {

		// secondPass goes from 1 to 2 only once the jump key is released in the air. This makes a
		// second jump need a fresh press.
		if (((keyState2 & 0x4) == 0) && ((jumpingFlag & 1) != 0)) {

			if (secondPass == 1) {

				secondPass = 2;

			}

			velTick++;

		}

		// cellEdge 3 or 1 keeps moving right or left after the direction key is released. It is
		// cleared once velTick reaches 4, and velTick counts only airborne ticks without the jump
		// key held.
		if (((keyState2 & 0x4) != 0) && ((keyState2 & 0x2) != 0)) {

			jumpingFlag = (byte) (jumpingFlag & (~0x8));

			cellEdge = 3;

			velTick = 0;

			if ((jumpingFlag & 0x2) != 0) {

				jumpingFlag = (byte) (jumpingFlag & (~0x2));

				if ((jumpingFlag & 0x8) != 0) {

					firstPass = 2;

				} else {

					firstPass = 3;

				}

				hudFlag = 0;

			}

		}

		else {

			if (((keyState2 & 0x4) != 0) && ((keyState2 & 0x1) != 0)) {

				jumpingFlag = (byte) (jumpingFlag | (0x8));

				cellEdge = 1;

				velTick = 0;

				if ((jumpingFlag & 0x2) != 0) {

					jumpingFlag = (byte) (jumpingFlag & (~0x2));

					if ((jumpingFlag & 0x8) != 0) {

						firstPass = 2;

					} else {

						firstPass = 3;

					}

					hudFlag = 0;

				}

			}

		}

		if (velTick == 4) {

			cellEdge = 0;

		}

		if (((keyState2 & 0x1) == 0) && (cellEdge != 1)) {

			if (((keyState2 & 0x2) != 0) || (cellEdge == 3)) {

				jumpingFlag = (byte) (jumpingFlag & (~0x8));

				if (cellEdge == 1) {

					cellEdge = 0;

				}

				// x is clamped to levelWidth - 3. For example, with levelWidth 500 any x from 494
				// up becomes 497.
				if (!((layoutOffsets[0]  + 3 < levelWidth - 3))) {

					layoutOffsets[0] = levelWidth - 3;

					if ((jumpingFlag & 0x1) == 0) {

						animFrame2 = 0;

					}

				} else {

					// While moving right, actorStates 4 or 0 equal to 4 also shifts y down by 3.
					if (((actorStates[4] == 4) || (actorStates[0] == 4))) {

						layoutOffsets[1] += 3;

					}

					if (layoutOffsets[0]  + 3 < levelWidth - 3) {

						if (firstPass == 1 || firstPass == 0) {

							firstPass = 1;

							if (animFrame2 < 7) {

								animFrame2++;

							} else {

								animFrame2 = 0;

							}

							if ((jumpingFlag & 0x10) != 0) {

								jumpingFlag = (byte) (jumpingFlag & (~0x10));

							}

							// Rightward movement stops when actorStates 4 is 6, or when 6 or 7 is
							// 5, unless actorStates 0 is 6.
							if ((((actorStates[4] != 6) && (actorStates[6] != 5) && (actorStates[7]!=5)) || (actorStates[0] == 6))) {

								layoutOffsets[0] += 3;

							}

						}

						if ((firstPass == 2) || (firstPass == 3)) {

							if ((jumpingFlag & 0x10) != 0) {

								if (animFrame2 == 1) {

									jumpingFlag = (byte) (jumpingFlag & (~0x10));

									airTicks2 = -1;

								}

							}

							if (animFrame2 != 0 || (jumpingFlag & 0x1) != 0) {

								firstPass = 3;

								if (!(((actorStates[6] != 5) && (actorStates[4] != 6) && (actorStates[7]!=5)) || (actorStates[0] == 6))) {

								} else {

									layoutOffsets[0] += 3;

								}

							} else {

								firstPass = 1;

							}

						}

						if (firstPass == 5) {

							hudFlag = (byte) 255;

							if ((actorStates[6] != 5) && (actorStates[4] != 6) && (actorStates[7]!=5)) {

								layoutOffsets[0] += 3;

							}

						}

					}

				}

			}

		} else {

			jumpingFlag = (byte) (jumpingFlag | (0x8));

			if (cellEdge == 3) {

				cellEdge = 0;

			}

			// Any x of 3 or less is clamped to 3.
			if (!((layoutOffsets[0] - 3 > 0))) {

				layoutOffsets[0] = 3;

				if ((jumpingFlag & 1) == 0) {

					animFrame2 = 0;

				}

			} else {

				if (actorStates[0] == 4) {

					layoutOffsets[1] -= 3;

				}

				if (layoutOffsets[0] - 3 > 0) {

					if (firstPass == 0 || firstPass == 1) {

						if ((jumpingFlag & 0x10) != 0) {

							jumpingFlag = (byte) (jumpingFlag & (~0x10));

						}

						firstPass = 0;

						if (animFrame2 < 7) {

							animFrame2++;

						} else {

							animFrame2 = 0;

						}

						// Leftward movement stops when actorStates 3, 6 or 7 is 6, unless
						// actorStates 0 is 6.
						if ((((actorStates[3] != 6) && (actorStates[6] != 6) && (actorStates[7]!=6))

								|| (actorStates[0] == 6))) {

							layoutOffsets[0] -= 3;

						}

					}

					if ((firstPass == 2) || (firstPass == 3)) {

						if ((jumpingFlag & 0x10) != 0) {

							if (animFrame2 == 1) {

								jumpingFlag = (byte) (jumpingFlag & (~0x10));

								airTicks2 = -1;

							}

						}

						if (animFrame2 != 0

								|| (jumpingFlag & 0x1) != 0) {

							firstPass = 2;

							if ((actorStates[6] != 6) && (actorStates[3] != 6) && (actorStates[7]!=6)) {

								layoutOffsets[0] -= 3;

							}

						} else {

							firstPass = 0;

						}

					}

					if (firstPass == 5) {

						hudFlag = (byte) 255;

						if (((actorStates[6] != 6) && (actorStates[3] != 6) && (actorStates[7]!=6))

								|| (actorStates[0] == 6)) {

							layoutOffsets[0] -= 3;

						}

					}

				} else {

					layoutOffsets[0] = 3;

					if ((jumpingFlag & 1) == 0) {

						animFrame2 = 0;

					}

				}

			}

		}

		if ((keyState2 & 0x4) != 0) {

			// This branch is also taken when actorStates 0, 3, 4 and 6 are all 0. Then the
			// grounded jump below cannot start.
			if ((jumpingFlag & 0x1) != 0 || (actorStates[0] == 0

					&& actorStates[3] == 0 && actorStates[4] == 0 && actorStates[6] == 0)) {

				// A second jump needs the air flag set, bit 0x4 still clear, and secondPass 2.
				// Setting 0x4 allows only one extra jump per airborne phase.
				if (((jumpingFlag & 0x4) == 0) && ((jumpingFlag & 0x1) != 0)

						&& (secondPass == 2)) {

					animTick2 = 0;

					actorStates[0] = 0;

					jumpingFlag = (byte) (jumpingFlag | (0x4));

					jumpingFlag = (byte) (jumpingFlag | (0x1));

					jumpPhase = -7;

					secondPass = 3;

				}

			} else {

				if (firstPass == 1 || firstPass == 0) {

					jumpingFlag = (byte) (jumpingFlag | (0x1));

					animTick2 = 0;

					secondPass = 1;

					actorStates[0] = 0;

					// A jump from the ground starts at -9, stronger than the -7 of the second
					// jump.
					jumpPhase = -9;

					if ((jumpingFlag & 0x8) != 0) {

						firstPass = 2;

						animFrame2 = 1;

					} else {

						firstPass = 3;

						animFrame2 = 1;

					}

				}

				if ((firstPass == 2) || (firstPass == 3)) {

					if ((jumpingFlag & 0x10) != 0) {

						if (animFrame2 == 1) {

							jumpingFlag = (byte) (jumpingFlag & (~0x10));

							airTicks2 = -1;

						}

					}

					if (animFrame2 == 0) {

						secondPass = 0;

						setMode();

					}

				}

			}

		} else {

			if (((keyState2 & 0x10) != 0) && (cellEdge != 3 || cellEdge != 1)) {

				if ((jumpingFlag & 0x2) == 0) {

					jumpingFlag = (byte) (jumpingFlag | (0x2));

					hudFlag = 0;

					firstPass = 5;

					animFrame2 = 0;

				} else {

					hudFlag = 0;

				}

			}

		}

		if (((keyState2 & 0x4) == 0) && ((jumpingFlag & 1) != 0) && (secondPass == 1)) {

			secondPass = 2;

		}

		if ((keyState2 == 0) && (actorStates[6] == 1 || actorStates[0] == 1||actorStates[0] == 4||actorStates[0] == 6) ) {

			if ((jumpingFlag & 0x1) == 0 && (jumpingFlag & 0x4) == 0 && (jumpingFlag & 0x2) == 0)

			{

				if ((firstPass == 1) || (firstPass == 0)) {

					animFrame2 = 0;

				}

				if ((firstPass == 2) || (firstPass == 3)) {

					if ((jumpingFlag & 0x10) != 0) {

						if (animFrame2 == 1) {

							jumpingFlag = (byte) (jumpingFlag & (~0x10));

							airTicks2 = -1;

						}

					}

					if (animFrame2 == 0) {

						secondPass = 0;

						jumpingFlag = (byte) (jumpingFlag & (~0x10));

						setMode();

					}

				}

			}

		}

	}

	public void moveObjects() {

		int i = difficulty3, k = 0;

		// There are two movement slots, and -1 marks a free slot. Byte 8 selects the movement
		// kind, bytes 4 and 9 are the x and y offsets, and byte 11 is the travel distance in units
		// of 8.
		for (byte j = 0; j < 2; j++) {

			if (movingIds[j] == -1)

				continue;

			if (statData2[movingIds[j] * 12 + 8] == 1) {

				if (statData2[movingIds[j] * 12 + 9] > -statData2[movingIds[j] * 12 + 11] * 8) {

					statData2[movingIds[j] * 12 + 9] += i;

					enemyFrame = 3;

					// The enemy is carried along with the object while it moves.
					layoutOffsets[2] += difficulty3;

				}

				else

				{

					movingIds[j] = -1;

				}

			}

			else 

			{

				if (statData2[movingIds[j] * 12 + 8] == 2) {

					// Offsets live in bytes, so byte 11 * 8 must stay within 127 (byte 11 at most
					// 15) or the limit is never reached. For example, byte 11 = 3 stops at 24.
					if (statData2[movingIds[j] * 12 + 9] < statData2[movingIds[j] * 12 + 11] * 8) {

						statData2[movingIds[j] * 12 + 9] += i;

						enemyFrame = 3;

						layoutOffsets[2] += difficulty3;

					}

					else

					{

						movingIds[j] = -1;

					}

				}

				else 

				{

					if (statData2[movingIds[j] * 12 + 8] == 3) {

						// While byte 5 is 1, the offset returns toward 0. Once it passes 0, byte 5
						// is cleared and the slot is freed.
						if (statData2[movingIds[j] * 12 + 5] == 1) {

							if (statData2[movingIds[j] * 12 + 4] <= 0) {

								statData2[movingIds[j] * 12 + 4] += i;

								enemyFrame = 3;

								layoutOffsets[2] += difficulty3;

							}

							else

							{

								statData2[movingIds[j] * 12 + 5] = 0;

								movingIds[j] = -1;

							}

						}

						else 

						{

							// Outbound steps are twice the return step, so the return leg takes
							// twice as many ticks.
							if (statData2[movingIds[j] * 12 + 4] > -statData2[movingIds[j] * 12 + 11] * 8) {

								statData2[movingIds[j] * 12 + 4] -= i<<1;

							}

						}

					}

					else {

						if (statData2[movingIds[j] * 12 + 8] == 4) {

							if (statData2[movingIds[j] * 12 + 5] == 1) {

								if (statData2[movingIds[j] * 12 + 4] >= 0) {

									statData2[movingIds[j] * 12 + 4] -= i;

									enemyFrame = 3;

									layoutOffsets[2] += difficulty3;

								}

								else

								{

									statData2[movingIds[j] * 12 + 5] = 0;

									movingIds[j] = -1;

								}

							}

							else 

							{

								if (statData2[movingIds[j] * 12 + 4] < statData2[movingIds[j] * 12 + 11] * 8) {

									statData2[movingIds[j] * 12 + 4] += i<<1;

								}

							}

						}

						else {

							if (statData2[movingIds[j] * 12 + 8] == 8) {

								// For kind 8, byte 11 packs two distances: tens for vertical and
								// units for horizontal, each times 8. For example, 23 gives x out
								// to -24 and y out to 16.
								offX = statData2[movingIds[j] * 12 + 11] / 10;

								offX *= 10;

								if (statData2[movingIds[j] * 12 + 5] == 1) {

									if (statData2[movingIds[j] * 12 + 9] > 0) {

										statData2[movingIds[j] * 12 + 9] -= i;

										layoutOffsets[3] -= difficulty3;

										enemyFrame = 3;

									}

									else {

										if (statData2[movingIds[j] * 12 + 4] < 0) {

											statData2[movingIds[j] * 12 + 4] += i;

											layoutOffsets[2] += difficulty3;

											enemyFrame = 3;

										}

										else

										{

											statData2[movingIds[j] * 12 + 5] = 0;

											movingIds[j] = -1;

										}

									}

								}

								else

								{

									// Outbound, x is moved first and y only after x reaches its
									// limit. The return path undoes y first and then x, moving
									// layoutOffsets with it.
									if (statData2[movingIds[j] * 12 + 4] > -((statData2[movingIds[j] * 12 + 11] - offX) * 8)) {

										statData2[movingIds[j] * 12 + 4] -= i<<1;

									}

									else

									{

										if (statData2[movingIds[j] * 12 + 9] < (statData2[movingIds[j] * 12 + 11] / 10) * 8) {

											statData2[movingIds[j] * 12 + 9] += i<<1;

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

			spriteX = unsignedByte(statData[itemIndex * 8 + 0]);

			spriteX += unsignedByte(statData[itemIndex * 8 + 0 + 1]) << 8;

			spriteY = unsignedByte(statData[itemIndex * 8 + 2]);

			spriteY += unsignedByte(statData[itemIndex * 8 + 2 + 1]) << 8;

			if (statData[itemIndex * 8 + 7] != -1 && isOnScreen(spriteX, spriteY)) {

				short _length = (short) statData[itemIndex * 8 + 4];

				// row is compared with x. A hit needs row strictly between x and x + length; for
				// example, x 100 and length 20 accept 101 to 119. A negative length byte never
				// matches.
				if (row > spriteX && row < spriteX + _length

						&& statData[itemIndex * 8 + 6] == 14 && !(((inputMask & (1<<alignMode)) != 0) && statData[itemIndex * 8 + 7] == 5)) {

					animPhase = statData[itemIndex * 8 + 7];

					// -1 marks a record as used, so it is skipped on later calls.
					statData[itemIndex * 8 + 7] = -1;

					restartCountdown = 18;

					nextScreenState = (byte) 18;

				}

			}

			itemIndex++;

		}

	}

}
