package unnamed;

import javax.microedition.lcdui.Display;

// keeps the Display handed in by the screens
public final class DisplayRegistry {

    private static Display display;

    public static void setDisplay(Display d) {
        display = d;
    }

    public static void register(Display d) {
        display = d;
    }
}
