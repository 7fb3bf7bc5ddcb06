package com.cydevik.dev.findfile;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test steps the way a user takes them from MainActivity, and the files they work on.
 */
public class Flow {

    /** Idles the main looper until done holds, while the app's worker threads run. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types the query on the start screen, taps search and opens the results it starts. */
    static ActivityController<DisplayMessageActivity> search(String query) {
        MainActivity main = start();
        ((EditText) main.findViewById(R.id.query)).setText(query);
        main.findViewById(R.id.search).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<DisplayMessageActivity> results =
                Robolectric.buildActivity(DisplayMessageActivity.class, intent).setup();
        awaitResults(results.get());
        return results;
    }

    static void awaitResults(final DisplayMessageActivity activity) {
        await(() -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
    }

    /** What the list of the screen shows, in order. */
    static List<String> names(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            names.add(item instanceof FileItem ? ((FileItem) item).getName() : ((NodeItem) item).text);
        }
        return names;
    }

    static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listview);
        return list.getAdapter().getView(position, null, list);
    }

    /** Makes a file or, with no content, a folder under external storage, dated at time. */
    static File make(String path, String content, long time) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        if (content == null) {
            assertTrue(file.mkdirs());
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content.getBytes("UTF-8"));
            }
        }
        assertTrue(file.setLastModified(time));
        return file;
    }
}
