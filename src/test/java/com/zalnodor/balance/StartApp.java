/*
 * Starts AccountsActivity under Robolectric, with native graphics on a 360x640dp xhdpi screen, and
 * shows whatever the database holds; the test stores nothing and asserts nothing. It polls until
 * the current tab's list has a cursor. Then it prints the tab titles, with the current one
 * bracketed, and the visible texts of each row on screen. Last, it measures and lays out the
 * window's decor view and draws it into a PNG under target.
 */
package com.zalnodor.balance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: the launcher activity through the real Application, under Robolectric. Prints
 * the tabs and the rows the current tab shows, and writes a screenshot to target/screen.png.
 * Run with {@code mvn -q test -Dtest=StartApp}; surefire's default pattern leaves it out of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the tab strip
        // and the pager exist at once.
        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // The tab layout's first child holds one TextView per tab, which the title loop below
        // reads.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.accounts_tabs)).getChildAt(0);
        ViewPager pager = activity.findViewById(R.id.accounts_pager);

        // The accounts arrive through a loader that works in the background.
        long end = System.currentTimeMillis() + 10000;
        ListView list;
        // Each pass lets the main looper deliver what the loader thread posted, then sleeps 10 ms
        // to give that thread time.
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            list = currentList(pager);
        } while (list != null && ((CursorAdapter) list.getAdapter()).getCursor() == null
                && System.currentTimeMillis() < end);
        // One more pass, so that work posted when the cursor arrived runs before the rows are
        // read.
        ShadowLooper.idleMainLooper();

        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < strip.getChildCount(); i++) {
            String title = ((TextView) strip.getChildAt(i)).getText().toString();
            // With the tabs Accounts and Work and current index 0, this builds "[Accounts]  Work
            // ", which is trimmed before printing.
            tabs.append(i == pager.getCurrentItem() ? "[" + title + "]" : title).append("  ");
        }
        System.out.println("Tabs: " + tabs.toString().trim());
        // Only children attached to the ListView are read, that is the rows on screen, not every
        // adapter item.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            System.out.println("  " + rowText(list.getChildAt(i)));
        }
        if (list == null || list.getChildCount() == 0) {
            System.out.println("  (no accounts)");
        }

        // Measuring exactly at the window's current size and laying out before drawing makes the
        // bitmap cover the full screen.
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        // ARGB_8888 keeps full colour and alpha; the quality of 100 has no effect on PNG, which is
        // lossless.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target", "screen.png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * The pager also keeps neighbouring pages as children; the current page is the one whose left
     * edge equals the pager's scroll offset. A list counts only once it has a CursorAdapter, and
     * null means there is no such page yet.
     */
    private static ListView currentList(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ListView list = page.findViewById(android.R.id.list);
            if (list != null && list.getAdapter() instanceof CursorAdapter && page.getLeft() == pager.getScrollX()) {
                return list;
            }
        }
        return null;
    }

    /** The visible texts of a row, in layout order. */
    private static String rowText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = rowText(((ViewGroup) view).getChildAt(i));
                if (part.length() > 0) {
                    text.append(text.length() > 0 ? "  " : "").append(part);
                }
            }
        }
        return text.toString();
    }
}
