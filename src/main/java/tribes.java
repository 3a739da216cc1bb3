import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the splash canvas class_4, steps it over the splash images, then creates the
 * game canvas class_3 and starts its thread. The game thread loads everything and shows itself.
 */
public class tribes extends MIDlet implements Runnable {

    Display ui;
    class_4 field_265;
    class_3 field_266;

    static void method_199(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    protected void startApp() {
        if (field_265 != null) {
            // A second start is the resume after pauseApp.
            if (field_266 != null) {
                field_266.method_366();
            }
            return;
        }
        ui = Display.getDisplay(this);
        // class_4's constructor decides the orientation, before class_3 is made.
        field_265 = new class_4(this);
        // The first call creates the shared back buffer class_3.field_395[0].
        field_265.method_372();
        ui.setCurrent(field_265);
        new Thread(this).start();
    }

    /** The splash images /l0../l3 in turn, then the game; /l3 stays under the loading bar. */
    public void run() {
        for (byte i = 0; i < 4; i++) {
            field_265.field_592 = i;
            field_265.method_372();
            method_199(1000);
        }
        field_265.field_592 = 4;
        field_266 = new class_3(this);
        field_266.method_200();
    }

    protected void pauseApp() {
        if (field_266 != null) {
            field_266.method_365();
        }
    }

    protected void destroyApp(boolean unconditional) {
        // As method_201, but the host is already destroying the MIDlet.
        if (field_266 != null) {
            field_266.field_273 = false;
            field_266.field_447 = false;
            field_266.shutdown();
        }
    }
}
