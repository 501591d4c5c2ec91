// Stands in for tapping the app's icon on the device: the start command (mvn -Pstart test) runs it.
package free.musicplayer.droidx.musicloops.device;

import android.content.Intent;

import free.musicplayer.droidx.musicloops.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app: boots the device, launches MainActivity as the launcher does, prints what its
 * screen shows and saves a picture of it as target/screen-main.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device device = Device.boot();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(device.app, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        device.settle();

        System.out.println();
        System.out.println("=== Music Loops: the main screen shows ===");
        System.out.print(Device.describe(activity));
        File picture = Device.screenshot(activity, "screen-main");
        System.out.println("=== picture: " + picture.getAbsolutePath() + " ===");
        System.out.println();
    }
}
