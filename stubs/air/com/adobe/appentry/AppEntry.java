/*
 * Stand-in for the AIR runtime's AppEntry, the activity that hosts an AIR app on Android. It
 * records itself when created, and the runtime's contexts hand it out as their activity.
 */
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;

public class AppEntry extends Activity {
    private static Activity running;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = this;
    }

    public static Activity getRunningActivity() {
        return running;
    }
}
