package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class DisplayAdapter extends AppBase {

    public DisplayAdapter(MIDlet midlet) {
        super(midlet);
    }

    public final boolean playAlertSound(Object alertObject, int volume, int limit) {
        boolean played = false;
        try {
            if (alertObject instanceof Integer) {
                Manager.playTone((((Integer) alertObject).intValue() >> 16) & 0xff, ((Integer) alertObject).intValue() & 0xffff, volume);
                played = true;
            } else if (alertObject instanceof Option) {
                Option opt = (Option) alertObject;
                played = Option.play(opt, volume, limit);
            } else {
                played = super.playAlertSound(alertObject, volume, limit);
            }
        } catch (Throwable e) {
        }
        return played;
    }

    public final String getScreenTitle(Displayable screen) {
        return screen.getTitle();
    }

    public final boolean requestPlatform(MIDlet midlet, String url) throws ConnectionNotFoundException {
        return midlet.platformRequest(url);
    }

    public final void bindListCommand(List list, Command command) {
        if (list.size() > 0) {
            list.setSelectCommand(command);
        }
    }

    public final void configureList(List list) {
        list.deleteAll();
    }
}
