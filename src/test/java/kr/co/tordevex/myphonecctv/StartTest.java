package kr.co.tordevex.myphonecctv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import kr.co.tordevex.myphonecctv.server.ServerMuxingActivity;

/**
 * The start: the launcher activity (SplashActivity) runs its timer with the ad stand-in and opens
 * the main screen. Prints the screen showing and the texts of its visible views, and saves a
 * picture of it under target/. README: mvn test -Dtest=StartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Test
    public void splashOpensMainScreen() throws Exception {
        // The camera must exist before the first screen is built.
        TestDevice.addBackCameraWithFlash();
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // This moves the looper's clock forward 5 s, so delayed posts such as the splash timer run
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Returns the intent that the splash passed to startActivity, or null if it started
        // nothing.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash opened no screen", next);
        assertEquals(ServerMuxingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ServerMuxingActivity main = Robolectric.buildActivity(ServerMuxingActivity.class, next).setup().get();
        // Runs the work posted during setup, so the gathered texts show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Showing: " + main.getClass().getName());
        View decor = main.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        printTexts(decor, texts);
        System.out.print(texts);
        assertTrue(texts.indexOf("rtsp://") >= 0);

        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The directory comes from the app.build.dir system property, falling back to target under
        // the working directory.
        File out = new File(System.getProperty("app.build.dir", "target"), "start-main-screen.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    /**
     * Depth-first walk. A view that is not VISIBLE cuts off its whole subtree. Each non-empty
     * TextView, buttons included, adds one indented line, with newlines turned into spaces.
     */
    private static void printTexts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append("  ").append(v.getClass().getSimpleName()).append(": ")
                    .append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                printTexts(((ViewGroup) v).getChildAt(i), sb);
    }
}
