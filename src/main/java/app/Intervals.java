package app;

import unnamed.AppConfigInitializer;
import unnamed.AppContext;
import unnamed.BaseMidlet;
import unnamed.DeviceControlHelper;
import unnamed.LicenceManager;
import unnamed.ScreenBinder;

public class Intervals extends BaseMidlet {
	
	static {
		AppConfigInitializer.initConstants();
	}

    public final AppContext createContext() {
        return new DeviceControlHelper(this);
    }

    public final LicenceManager createCore(AppContext appContext) {
        return new ScreenBinder(appContext);
    }
}
