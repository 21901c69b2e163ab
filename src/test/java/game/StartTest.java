package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughSplashToTitle() {
        Phone.start();
        assertEquals(2, Phone.canvas.screenState);
    }
}
