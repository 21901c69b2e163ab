package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {
    public long startTime;
    public long frameDelay;
    public long deadline;
    public StringBuffer statusText = null;
    public StringBuffer bottomText = null;
    public int frameCount2 = 0;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    public int tickCounter = 0;
    public int subState = 0;
    public int speedFactor = 1;

    public byte currentLevel;  // ID do nível de som atual
    public byte pendingLoads = 0;
    public byte dirFlag;
    public byte[] auxBuffer;  // Buffer auxiliar para mapeamento de níveis de som
    public byte levelFlags;
    public byte[] levelData2;

    public StringBuffer[] stringTable;
    public short[] indexTable;  // Tabela de índices de sons
    public int pendingKey = 0;  // Índice do próximo som pendente para carregamento
    public Sound soundPlayer;  // Objeto da API Nokia usado para reproduzir os sons
    public int currentSoundId;
    public byte[][] levelData;
    public int currentLevel2 = -1;
    public int cycleCount = 0;
    public int soundLoop = 1;
    public int soundState = 0;

    public long elapsedTime;
    public int focus = 0;

    public static Font font;
    public static int fontHeight;
    public static StringBuffer[] labels;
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
    public int mode = 0;

    public Random random;
    public Random random2;
    public Image bufferImage;
    public int scrollX;
    public int scrollY;
    public int mapWidth;
    public int mapHeight;
    public int viewX;
    public int viewY;
    public int cameraX;
    public int cameraY;
    public int playerX;
    public int playerY;
    public int targetX;
    public int targetY;
    public int moveDx;
    public int moveDy;
    public int animFrame;
    public byte[] tileMap;
    public byte[] tileFlags;
    public byte[] tileAttributes;
    public int tileCols;
    public int tileRows;
    public int tileWidth;
    public int tileHeight;
    public byte[] layerData;
    public short[] spriteX;
    public short[] spriteY;
    public short[] spriteFrames;
    public int spriteCount;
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
    public byte[] enemyFrames;
    public byte enemyCount;
    public byte enemyIndex;
    public byte enemyTimer;
    public byte bulletCount;
    public byte bulletIndex;
    public byte bulletTimer;
    public byte hitFlag = 0;
    public short[] enemyX;
    public short[] enemyY;
    public int difficulty = 1;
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
    public byte[] itemTypes;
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
    public byte menuCount;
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
    public byte bonusCount;
    public byte comboCount;
    public byte comboTimer;
    public byte bossState;
    public byte bossPhase;
    public byte bossFrame;
    public byte bossHits;
    public int bossX;
    public int bossY;
    public int bossTimer;
    public int shakeTimer = 0;
    public int fadeLevel = 64;
    public int fadeDelay = 150;
    public byte optionFlag = 1;
    public byte optionIndex;
    public byte[] optionValues;
    public short[][] animFrames;
    public short[][] animOffsetsX;
    public short[][] animOffsetsY;
    public short[][] animDurations;
    public short[][] animWidths;
    public short[][] animHeights;
    public Image[] images;
    public int imageCount;
    public int loadProgress;
    public int loadTotal;
    public int loadStep;
    public int loadState = 0;
    public byte sceneId;
    public byte[] sceneData;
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
    public int cursorPos;
    public byte pauseFlag = 0;
    public byte pauseState;
    public byte gameOverFlag = 0;
    public byte winFlag = 0;
    public byte cheatFlag = 0;
    public int restartTimer = 0;
    public int idleTimer = 0;
    public byte restartCountdown = 1;
    public byte lastState = 0;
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
    public int centerX;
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
    private MainMidlet gameLogic;
    public boolean ready = false;

    public void run() {
        Thread currentThread = Thread.currentThread();
        // Frames are only produced while the canvas is shown; the loop ends when appState becomes
        // 0.
        while (gameLogic.appState != 0) {
            if (isShown()) {
                gameLogic.busy = 1;
                deadline = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                startTime = System.currentTimeMillis() - deadline;
                if (startTime < frameDelay) {
                    try {
                        synchronized (this) {
                            // Waits on this for the rest of frameDelay, so a notify on the canvas
                            // can end the wait early.
                            wait(frameDelay - startTime);
                        }
                        // After the wait, startTime holds the whole frame time.
                        startTime = System.currentTimeMillis() - deadline;
                    } catch (Exception e) {
                    }
                }
                Thread.yield();
            }
        }
        // Sounds are stopped before the MIDlet is destroyed.
        stopAllSounds();  // Parar todos os sons ao encerrar o aplicativo
        gameLogic.destroyApp(false);
        gameLogic.notifyDestroyed();
    }

    public static int byteToInt(byte b) {
        // Maps a signed byte to 0..255; for example -1 gives 255 and 127 stays 127.
        return (b + 256) & 255;
    }

    // Lê um int little-endian do array
    public static int readInt(byte[] data, int offset) {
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
        // The low three bytes are first brought into 0..255, but the top byte keeps its sign, so
        // it supplies bits 24..31 and the sign. For example, bytes 01 00 00 FF give 0xFF000001,
        // which is -16777215.
        return low | b2 << 16 | data[offset] << 24;
    }

    // Escreve um int little-endian no array e retorna o novo offset
    public static int writeInt(int value, byte[] data, int offset) {
        // Writes the low byte first, the inverse of readInt. For example, 258 is stored as 2, 1,
        // 0, 0. The returned offset is the input offset plus 4.
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >> 8 & 0xff);
        data[offset++] = (byte) (value >> 16 & 0xff);
        data[offset++] = (byte) (value >> 24 & 0xff);
        return offset;
    }

 // Encapsula o recurso de stream	
    public InputStream getResource(String resourcePath) {
        return getClass().getResourceAsStream(resourcePath);
    }

    // Lê um byte do stream, capturando exceções	
    public static byte readByte(InputStream stream) {
        try {
            // End of stream makes read() return -1, which casts to the same -1 as the error path.
            // A stored 0xFF byte also reads as -1.
            return (byte) stream.read();
        } catch (Exception e) {
            return -1; // Retorna -1 em caso de erro
        }
    }

    // Lê um short (2 bytes) do stream	
    public static short readShort(InputStream stream) {
        short result = 0;
        try {
            // Little-endian: the first byte is the low half. For example, bytes 0x34 then 0x12
            // give 0x1234.
            result |= stream.read(); // Primeiro byte
            result |= (short) (stream.read() << 8); // Segundo byte
        } catch (Exception e) {
            // Ignora a exceção
        }
        return result;
    }

    // Lê bytes do stream para um array	
    public static void readFully(InputStream stream, byte[] buffer, int offset, int length) {
        try {
            for (int i = 0; i < length; i++) {
                // Goes through readByte, so positions past the end of the stream are filled with
                // -1 instead of ending the loop early.
                buffer[offset++] = readByte(stream);
            }
        } catch (Exception e) {
            // Ignora a exceção
        }
    }

    // Pula bytes no stream	
    public static int skipBytes(InputStream stream, int bytes) {
        try {
            // skip() may skip fewer bytes than asked for; the real count is returned.
            return (int) stream.skip(bytes);
        } catch (Exception e) {
            return -1; // Retorna -1 em caso de erro
        }
    }

    // Fecha o stream de forma segura	
    public static void closeStream(InputStream stream) {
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
        int result;
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // setRecord only works on an existing ID, so empty records are appended until the
            // target exists. For example, index 2 becomes ID 3, and a store holding one record
            // gets two empty ones added.
            for (int numRecords = store.getNumRecords(); numRecords < recordIndex; numRecords++) {
                store.addRecord(null, 0, 0);
            }
            // The old record's size is counted as free space because setRecord replaces that
            // record.
            if (store.getSizeAvailable() + store.getRecordSize(recordIndex) < length) {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(recordIndex, data, 0, length);
            result = length;
            if (store != null) {
                store.closeRecordStore();
            }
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
        byte[] record;
        try {
            // Opened without create, so a missing store raises a RecordStoreException and the
            // method returns null.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            if (store.getNumRecords() < recordIndex) {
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
    
    public static void drawOutlinedString(String str, Graphics gra, int x, int y, int anchor) {
        // Draws the text nine times at offsets of -1..1 in each direction. Drawn in the outline
        // colour, this gives a 1-pixel border once the caller draws the centre again in the text
        // colour.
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

        String string = strBuf.toString();
        // font and fontHeight are static, so every call overwrites them for all users.
        font = Font.getFont(fontFamily, fontStyle, fontSize);

        if (graphics != null) {
            graphics.setFont(font);
        }

        String currentWord = "";
        int wordStartIndex = 0;
        int charIndex = 0;
        int totalLength = string.length();
        StringBuffer lineBuffer = new StringBuffer();

        fontHeight = 0;
        // Com o bit 2 de drawMode, primeiro mede a altura do texto para centralizá-lo verticalmente
        int adjustedTextY = (drawMode & 2) != 0 ? 0 : textY;

        while (charIndex < totalLength) {
            int wordEndIndex = string.indexOf(" ", wordStartIndex);
            if (wordEndIndex == -1) {
                wordEndIndex = string.length() - 1;
            }
            // The slice runs up to and including the space, so every word carries its trailing
            // space into the line width.
            currentWord = string.substring(wordStartIndex, wordEndIndex + 1);

            // Lidar com novas linhas
            int newLineIndex = currentWord.indexOf("@");
            if (newLineIndex != -1) {
                currentWord = currentWord.substring(0, newLineIndex);
                charIndex++;
            } else if (currentWord.indexOf("&") != -1) {
                int stringIndex = 0;
                int i;
                for (i = 1; i < currentWord.length(); i++) {
                    // Reads the digits after "&" as a decimal number. Index 1 maps to labels[0];
                    // "&12" inserts labels[11].
                    stringIndex = stringIndex * 10 + (currentWord.charAt(i) - '0');
                }
                String replacement = labels[stringIndex - 1].toString();
                // The label text is spliced into the string in place of the token, and totalLength
                // grows by its length.
                string = string.substring(0, wordStartIndex) +
                         replacement +
                         string.substring(wordStartIndex + i);
                charIndex += i;
                totalLength += replacement.length();
                currentWord = "";
            } else {
                wordStartIndex += currentWord.length();
            }

            // Ajustar o tamanho da linha
            int lineWidth = font.stringWidth(currentWord + lineBuffer.toString())
                    + lineBuffer.length() * 0;

            // A line is flushed when it would exceed maxLineWidth, when the end of the text is
            // reached, or at an "@".
            if (lineWidth > maxLineWidth || (charIndex + lineBuffer.length()) >= totalLength || newLineIndex != -1) {
                if (newLineIndex != -1) {
                    if (lineWidth < maxLineWidth) {
                        lineBuffer.append(currentWord);
                        wordStartIndex += newLineIndex + 1;
                    }
                    currentWord = "";
                }

                if ((drawMode & 2) == 0) {
                    if (graphics != null) {
                        int alignOffset = 0;

                        if ((textAlign & Graphics.HCENTER) != 0) {
                            alignOffset = lineBuffer.length() * 0 >> 1;
                        }

                        if ((drawMode & 1) != 0) {
                            graphics.setColor(outlineColor);
                            drawOutlinedString(lineBuffer.toString(), graphics, textX - alignOffset, adjustedTextY + 0, textAlign);
                        }

                        graphics.setColor(fontColor);
                        graphics.drawString(lineBuffer.toString(), textX - alignOffset, adjustedTextY + 0, textAlign);
                    }

                    int textHeight = font.stringWidth(lineBuffer.toString()) + lineBuffer.length() * 0;
                    if (textHeight > fontHeight) {
                        fontHeight = textHeight;
                    }
                }
                charIndex += lineBuffer.length();
                lineBuffer.setLength(0);
                // Each flushed line moves Y down by spacing, and the returned value is the Y after
                // the last line.
                adjustedTextY += spacing;
            }

            lineBuffer.append(currentWord);
        }

        if ((drawMode & 2) != 0) {
            // Second pass: starts half the measured height above textY and clears bit 2 with & -3.
            // For example, three lines with spacing 10 measure 30, so drawing starts at textY -
            // 15.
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

    public static void drawProgressBar(int barWidth, int barHeight, int progressWidth, int progressHeight, int progress, int maxProgress, int outlineColor, int barColor, Graphics g) {
        // barWidth and barHeight are used as the top-left position. The filled part is inset 2 px
        // on every side.
        int progressBarWidth = progressWidth - 4;

        g.setColor(16777215);
        g.fillRect(barWidth, barHeight, progressWidth, progressHeight);

        g.setColor(outlineColor);
        g.drawRect(barWidth, barHeight, progressWidth - 1, progressHeight - 1);

        // Scales progress to the inner width. For example, a width of 104 with 50 of 100 fills 50
        // px. A maxProgress of 0 throws ArithmeticException.
        progress = (progress * progressBarWidth) / maxProgress; 
        g.setColor(barColor);
        g.fillRect(barWidth + 2, barHeight + 2, progress, progressHeight - 4);
	}
       
	public void setMessages(StringBuffer bottomText, StringBuffer statusText) {		
		acquireText(0);
		this.bottomText = bottomText;
		this.statusText = statusText;
	}
	
	public void setScene(int id) {
		// Asking for the current scene again does not free or reload its texts.
		if (sceneId == id)
			return;
		
		freeTexts();
		
		sceneId = (byte)id;
		
		reloadTexts();
		
		setMessages((StringBuffer)null, (StringBuffer)null);
	}
    
    public void addKeyPress(int key) {
        keyState |= key;
        // buffer is a 16-slot ring, so it needs at least 16 entries. Bits are ORed into the slot,
        // so bits already there stay.
        buffer[keyQueueIndex++] |= key;
        // Wraps the index from 15 back to 0. Presses and releases share this index, so every event
        // advances it.
        keyQueueIndex &= 0xF;
    }

    public void addKeyRelease(int key) {
        // 255 - key clears the key's bits within the low byte and also drops any bit above 255.
        // For example, key 80 leaves mask 175, which clears bits 16 and 64.
        keyState &= 255 - key;
        keyReleaseQueue[keyQueueIndex++] |= key;
        keyQueueIndex &= 0xF;
    }
    
    public void keyPressed(int keyCode) {
        lastKeyTick = frameCount2;
        // charRepeat counts back-to-back presses of the same raw code and resets on any other key.
        if (this.keyCode == keyCode) {
            charRepeat += 1;
        } else {
            charRepeat = 0;
        }

        this.keyCode = keyCode;
        // Bits: 1 left, 2 right, 4 up, 8 down. Diagonal keys combine them; for example, key 1 sets
        // 5, which is left plus up. FIRE sets 80, which is 16 plus 64.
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
        } else if ((keyCode == -6) && (restartCountdown != 0)) {
            addKeyPress(16);  // SOFT1
        } else if ((keyCode == -6) && (restartCountdown == 0)) {
            addKeyPress(128);  // SOFT1
        } else if (keyCode == -7) {
            addKeyPress(128);  // SOFT2
        } else if (keyCode == -5) {
            addKeyPress(80);  // FIRE
        } else if (keyCode == -10) {
            addKeyPress(16);
        } else if (keyCode == 35) {
            addKeyPress(128);  // KEY_POUND
        } else if (keyCode == 42) {
            addKeyPress(48);  // KEY_STAR
        } else {
            // this.keyCode already holds the raw code; the local is reused for the game action.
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
        } else if ((keyCode == -6) && (restartCountdown != 0)) {
            addKeyRelease(16);  // SOFT1
        } else if ((keyCode == -6) && (restartCountdown == 0)) {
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
		if (currentLevel == -1)
			return 0;

		// auxBuffer starts with a 2-byte, low-first offset per level. At that offset sits a sound
		// count followed by the sound indices. The bytes are added as signed values, so each
		// offset byte must be under 128.
		int offset = auxBuffer[(currentLevel << 1)] 
			+ (auxBuffer[(currentLevel << 1) + 1] << 8);
		
		return auxBuffer[offset];
	}
	
	public boolean loadNextSound() {
		if (currentLevel == -1)
			return true;
				
		int offset = auxBuffer[(currentLevel << 1)] 
			+ (auxBuffer[(currentLevel << 1) + 1] << 8);
		
		// Loads one sound per call, so loading can be spread across frames. pendingKey only
		// advances on success, so a failed sound is tried again on the next call.
		byte index = auxBuffer[offset + 1 + pendingKey];

		try {
			InputStream stream = getClass().getResourceAsStream("S0");

			// indexTable holds an (offset, size) pair per sound index inside resource "S0". The
			// stream is reopened for each sound, so the offset is counted from the start.
			stream.skip(indexTable[index << 1]);
			readSound(index, stream, indexTable[(index << 1) + 1]);
			pendingKey++;
		}
		catch (Exception e) {
		}

        return pendingKey == getLevelSoundCount();
	}

	public void loadLevel(int level) {			
		if (currentLevel == level) return;
		// Levels must be below dirFlag; other values are ignored.
		if (level >= dirFlag) return;
		// With false, unloadLevel resets currentLevel to -1 before the new level loads.
		if (currentLevel != -1) unloadLevel(false);

        int offset = auxBuffer[(level << 1)] + (auxBuffer[(level << 1) + 1] << 8);
		
        try {
            int count = auxBuffer[offset++];
            while (count > 0) {
                byte index = auxBuffer[offset++];
                InputStream stream = getClass().getResourceAsStream("S0");
                stream.skip(indexTable[index << 1]);
                readSound(index, stream, indexTable[(index << 1) + 1]);
                count--;
            }
        } catch (Exception e) {
            // Ignora exceções
        }
        // This is set even when an exception stopped loading part way, so some sounds of the level
        // may be missing.
        currentLevel = (byte)level;
    }
		
	public void unloadLevel(boolean clean) {
		if (currentLevel == -1)
			return;

		setSoundGain(0, 0);
		setSoundGain(1, 0);
		stopSound(0);
		stopSound(1);

		int offset = auxBuffer[(currentLevel << 1)] 
			+ (auxBuffer[(currentLevel << 1) + 1] << 8);
		
		int count = auxBuffer[offset++];
		while (true) {
			if (count == 0) {
				// With clean, the level stays current and pendingKey restarts at 0, so
				// loadNextSound reloads its sounds from the first one. Without clean, the level is
				// dropped.
				if (clean == false) {
					currentLevel = -1;
				}
				else {
					pendingKey = 0;
				}
				break;
			}
			
			releaseSound(auxBuffer[offset++]);
			
			count--;
		}
	}
    
	
public void initSoundPool(int maxChannels, int initialCapacity) {
    // Rejects a zero or negative channel count or capacity.
    if (maxChannels * initialCapacity <= 0) {
        return;
    }

    if (soundPlayer == null) {
        soundPlayer = new Sound(100, 100L);
    }

    // The pool is created only once; later calls keep its first size even if initialCapacity is
    // larger.
    if (levelData == null) {
        levelData = new byte[initialCapacity][];  // Inicializa o pool de memória
    }

    currentLevel2 = maxChannels;
    cycleCount = initialCapacity;
    // -1 matches no sound ID, so the next playSound calls init.
    currentSoundId = -1; // Nenhum som está tocando inicialmente
	}

	public void releaseSound(int id) {
		// A null slot makes readSound load the sound again.
		levelData[id] = null;
		
		System.gc();		
	}
	
	public void readSound(int id, InputStream inputStream, int soundSize) throws Exception {		
		// A sound already in memory is kept and the stream is not read.
		if (levelData[id] == null) {
			levelData[id] = new byte[soundSize];			
			inputStream.read(levelData[id], 0, soundSize);
		}
	}

	public void playSound(int id, int channel, int volume, int infiniteLoop) {	
	if (id > cycleCount) {
        return;  // Verifica se o ID do som é válido
    }
    if (levelData[id] == null) {
        return;  // Verifica se o som foi carregado
    }
    if (soundPlayer == null) {
        return;  // Verifica se o reprodutor está inicializado
    }

    soundPlayer.stop();  // Para qualquer som que esteja sendo reproduzido

    // A volume of 0 only stops playback, but the ID and loop setting are still recorded.
    if (volume != 0) {
        // init is skipped when the same sound is played again.
        if (currentSoundId != id) {
            soundPlayer.init(levelData[id], 1);  // Inicializa o som com dados
        }
        // For example, volume 1 gives gain 255.
        soundPlayer.setGain(volume * 255);

        soundPlayer.play(infiniteLoop);  // Reproduz o som
    }

    // Atualiza o estado do som atual
    currentSoundId = id;
    soundLoop = infiniteLoop;
	}
    
	/**
	 * gainControl is not used; there is a single player. A nonzero value restarts playback with
	 * the last loop setting.
	 */
	public void setSoundGain(int gainControl, int value) {		
		if (soundPlayer != null) {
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
        // Resetting focus keeps updateVibration from stopping it again.
        focus = 0;
    }
       
    public void updateVibration() {
        // elapsedTime is the time in milliseconds at which vibration ends.
        if (focus == 1 && System.currentTimeMillis() > elapsedTime) {
            stopVibration();
        }
    }
       
    public void updateKeyState() {
        keyState2 = keyState;
        // Keeps only the bits that are down now but were not down at the last call. For example, 4
        // before and 5 now gives 1.
        pressedKeys = keyState2 & (keyState2 ^ height);
        height = keyState2;
    }
}
