/*
 * Runs in strict order: create the activity, select a drawer entry, pump the main looper, refresh
 * a shown feed list and pump again, then print and render. The idle rounds must finish first, or
 * the fragment lookup and the drawing would see content that has not yet arrived.
 */
package com.appyet;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.history.in.pics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import app.feed.ui.FeedArticleListFragment;

/**
 * Not a test: run.sh starts the app with it. It launches MainActivity, opens the drawer entry
 * named by -Dscreen (if any; else the All list), pulls a feed list to refresh, prints the texts
 * on screen and saves a PNG to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String screen = System.getProperty("screen", "");
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Every item whose title equals the property is selected in turn, so with duplicates the
        // last one wins; with no match the starting content stays.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen)) {
                activity.onNavigationItemSelected(menu.getItem(i));
            }
        }
        idle();
        // A feed list is pulled to refresh first, so it syncs from the stub feeds.
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
        if (content instanceof FeedArticleListFragment) {
            ((FeedArticleListFragment) content).onRefresh();
            idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        printTexts(root);
        // The qualifiers give 411 by 731 dp at xhdpi, 2 px per dp, so a full-screen decor view
        // yields an 822 by 1462 pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("png", "screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Each of 30 rounds sleeps 100 ms of real time so background threads can post their results,
     * then advances the main looper's clock by 100 ms to run them, about three seconds in all.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view skips its whole subtree, not just itself.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
