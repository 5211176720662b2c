/*
 * Opens one activity, Activity000 or the class in this package named by the "screen" system
 * property, and runs its queued work through AppHost. It prints the title and then the rows of
 * every list view in the window. print walks the view tree and lays out each list at 1080×1920 so
 * that its rows exist as children. texts joins the visible text of each row with " | ".
 */
package com.mivorio.dev378700.app444886;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, run by name only (mvn test -Dtest=RunApp [-Dscreen=Audio566xx]):
 * opens the start screen, or the named screen, and prints its title and the rows of its list.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        // With -Dscreen=Audio56665 the class loaded is Audio56665 in this package.
        String screen = System.getProperty("screen", "Activity000");
        // asSubclass throws when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        AppHost host = new AppHost();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Runs the work queued while the activity was set up, before anything is printed.
        host.run();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof AbsListView || view instanceof RecyclerView) {
            ViewGroup list = (ViewGroup) view;
            // Lists create their row views only during layout, so only the rows that fit in
            // 1080×1920 pixels are printed.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++)
                System.out.println((i + 1) + ". " + texts(list.getChildAt(i)));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }

    private static String texts(View view) {
        // An invisible view gives "" for itself and everything under it.
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Empty texts are skipped, and the separator goes only between non-empty ones:
                // "Title" and "Desc" give "Title | Desc".
                if (text.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(text);
            }
        return sb.toString();
    }
}
