/*
 * Builds the game canvas, loads its resources and starts its thread during construction, then
 * shows it on the first startApp; appState moves from 1 (ready) to 2 (shown) and to 0 on destroy.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    public GameCanvas canvas;
    public Display display;
    public byte busy;
    public byte appState;

    public MainMidlet() {
        this.appState = 1;
        this.display = Display.getDisplay(this);
        if (this.appState == 1) {
            this.canvas = new GameCanvas(this);
            // The flag is raised before the thread starts, so the thread cannot clear it before it
            // is set and leave the wait below spinning forever.
            this.busy = 1;
            this.canvas.loadResources();
            new Thread(this.canvas).start();
            // spin until the canvas thread clears the busy flag
            while (this.busy != 0) {
            }
        }
    }

    public void startApp() {
        // Only the first start shows the canvas; a resume after pause finds appState 2 and does
        // nothing.
        if (this.appState == 1) {
            this.display.setCurrent(this.canvas);
            this.appState = 2;
            return;
        }
    }

    public void pauseApp() {
        // Pausing only marks the canvas hidden, and startApp never clears this mark.
        this.canvas.hidden = true;
    }

    public void destroyApp(final boolean b) {
        this.appState = 0;
    }
}
