// The host's part of the start command (not a test; surefire runs it only when named): starts the
// server stand-in on loopback, points the app's settings at it, starts MainActivity under
// Robolectric as a phone's launcher would, lets the first load finish, prints what the screens
// show and writes target/screenshot.png.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evlalor.myearthquakealerts.controllers.MainActivity;
import com.evlalor.myearthquakealertspro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Path;

import server.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start(0, Path.of("stubs/server/data"));
        String url = "http://127.0.0.1:" + server.port();
        System.setProperty("earthquake.api", url);
        System.setProperty("earthquake.backup", url);
        System.setProperty("geo.service", url);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = activity.findViewById(R.id.list);
        long end = System.currentTimeMillis() + 20000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("Activity on top: " + (next != null ? next.getComponent().getShortClassName()
                : activity.getLocalClassName()) + " (over " + activity.getTitle() + ")");
        ListAdapter adapter = list.getAdapter();
        System.out.println("Recent list, " + adapter.getCount() + " rows:");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("  " + text(row, R.id.mag) + "  " + text(row, R.id.title) + " | "
                    + text(row, R.id.subtitle) + " | " + text(row, R.id.time) + ", " + text(row, R.id.hoursAway));
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        server.stop();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
