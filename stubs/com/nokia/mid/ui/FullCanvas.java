/*
 * Stand-in for the phone's Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry serves:
 * a Canvas that takes the full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Read afresh on every call, as on the phone: the lock keeps the desktop JIT from caching the
     * answer in a loop that waits for the canvas to be shown again.
     */
    public synchronized boolean isShown() {
        return super.isShown();
    }
}
