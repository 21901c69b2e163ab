/*
 * Stand-in for the phone's Nokia sound class com.nokia.mid.sound.Sound: there is no speaker here,
 * so it keeps what it was given and makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    public byte[] data;
    public int type;
    public int gain;
    public int loops;
    public boolean playing;

    /**
     * Frequency and duration are ignored; the Nokia class would build a tone from them.
     */
    public Sound(int freq, long duration) {
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loops) {
        this.loops = loops;
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
