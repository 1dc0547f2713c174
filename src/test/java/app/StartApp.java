package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.welriria.activity.TabViewController;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import server.StandInServer;

/**
 * The README's start command (not part of the test run): Robolectric launches the manifest's launcher activity
 * against the stand-in server, prints what the first screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInServer server = Harness.server();
        TabViewController app = Harness.launch().get();
        Harness.pump(1000);
        View screen = app.getWindow().getDecorView();
        System.out.println("First screen: " + String.join(" | ", Harness.texts(screen)));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        server.stop();
    }
}
