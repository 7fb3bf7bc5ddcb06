/*
 * Drives the results screen end to end through Flow. Each test makes files under external storage,
 * runs a search as a user would, and waits for the progress panel to hide. It then checks the
 * names listed, the header texts and the intents the screen starts. The tests cover name matching
 * and ordering, the order toggle, the date window panel, folder browsing and each step of the back
 * key.
 */
package com.cydevik.dev.findfile;

import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import static com.cydevik.dev.findfile.Flow.awaitResults;
import static com.cydevik.dev.findfile.Flow.make;
import static com.cydevik.dev.findfile.Flow.names;
import static com.cydevik.dev.findfile.Flow.row;
import static com.cydevik.dev.findfile.Flow.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Read once at class load, so every file dated NOW shares one timestamp; in the date test it
     * places new.txt after the chosen window.
     */
    private static final long NOW = System.currentTimeMillis();

    /**
     * Returns a TextView's text as a String so it compares with assertEquals; the id must name a
     * TextView or the cast fails.
     */
    private static String text(DisplayMessageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** FileProvider keeps the first test's storage root, and each test has its own. */
    @Before
    public void forgetTheProviderRoots() throws ReflectiveOperationException {
        // The field is private and static, so it is made accessible and read with a null instance
        // before its map is emptied.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Builds a timestamp in the default time zone with year and month fixed, so tests pick only
     * day and hour; time(6, 23) is the last hour of the sixth day.
     */
    private static long time(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.JANUARY, day, hour, 0, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void searchListsHitsInAnyCaseSortedByName() throws IOException {
        // Hits differ in case from the query and from each other, one sits in a subfolder, one is
        // a folder made with null content, and notes.txt is the miss.
        make("b_photo.jpg", "b", NOW);
        make("docs/A_Photo.txt", "a", NOW);
        make("docs/Photos", null, NOW);
        make("notes.txt", "n", NOW);

        DisplayMessageActivity results = search("PHOTO").get();

        // The expected order is by character code, not case-folded: 'A' (65) sorts before 'P'
        // (80), which sorts before 'b' (98); a case-insensitive order would put b_photo.jpg
        // second.
        assertEquals(Arrays.asList("A_Photo.txt", "Photos", "b_photo.jpg"), names(results));
        // The header shows the query lowercased, PHOTO becoming photo.
        assertEquals("photo", text(results, R.id.message));
        assertEquals(View.GONE, results.findViewById(R.id.lv_empty).getVisibility());
    }

    @Test
    public void emptyQueryListsEverythingAndNoHitShowsEmpty() throws IOException {
        make("docs/report.txt", "r", NOW);
        make("a.txt", "a", NOW);

        DisplayMessageActivity all = search("").get();
        // With no query every entry is listed, folders included: docs appears beside report.txt,
        // which lies inside it, all sorted by name.
        assertEquals(Arrays.asList("a.txt", "docs", "report.txt"), names(all));
        // An empty query shows the emptyMessage string in the header in place of the query.
        assertEquals(all.getString(R.string.emptyMessage), text(all, R.id.message));

        DisplayMessageActivity none = search("zzz").get();
        // No hit leaves the list empty and shows the lv_empty view.
        assertEquals(0, names(none).size());
        assertEquals(View.VISIBLE, none.findViewById(R.id.lv_empty).getVisibility());
    }

    @Test
    public void orderFlipsTheListAndTheIcon() throws IOException {
        make("a.txt", "a", NOW);
        make("b.txt", "b", NOW);
        DisplayMessageActivity results = search("txt").get();
        View orderer = results.findViewById(R.id.orderer);

        // The first tap reverses the ascending list and sets the top icon; the second restores
        // both, so the order alternates with each tap.
        orderer.performClick();
        assertEquals(Arrays.asList("b.txt", "a.txt"), names(results));
        // getCreatedFromResId gives the resource the background drawable came from, so the icon is
        // checked by its id.
        assertEquals(R.drawable.ic_action_top, shadowOf(orderer.getBackground()).getCreatedFromResId());

        orderer.performClick();
        assertEquals(Arrays.asList("a.txt", "b.txt"), names(results));
        assertEquals(R.drawable.ic_action_bottom, shadowOf(orderer.getBackground()).getCreatedFromResId());
    }

    @Test
    public void dateFilterKeepsTheWindowUntilResetOrBack() throws IOException {
        // Files dated at days 3, 5 and 6 and at NOW lie before, inside, at the late edge of and
        // after the window built below.
        make("old.txt", "o", time(3, 12));
        make("in.txt", "i", time(5, 12));
        make("edge.txt", "e", time(6, 23));
        make("new.txt", "n", NOW);
        DisplayMessageActivity results = search("txt").get();

        results.findViewById(R.id.date).performClick();
        assertEquals(View.VISIBLE, results.findViewById(R.id.cv).getVisibility());
        LinearLayout counter = (LinearLayout) results.findViewById(R.id.counter);
        // Starting from the 0 that calendarPanelShowsOnItsOwn checks, two taps on the third child
        // and one on the first must leave 1 in the days field.
        counter.getChildAt(2).performClick();
        counter.getChildAt(2).performClick();
        counter.getChildAt(0).performClick();
        assertEquals("1", text(results, R.id.days));
        ((DatePicker) results.findViewById(R.id.dp)).updateDate(2020, Calendar.JANUARY, 5);
        results.findViewById(R.id.filter).performClick();
        awaitResults(results);

        // old.txt at time(3, 12) falls before the window and new.txt after it, while edge.txt at
        // time(6, 23) is still inside; the two hits stay sorted by name.
        assertEquals(Arrays.asList("edge.txt", "in.txt"), names(results));
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(results);
        assertEquals(format.format(time(4, 0)), text(results, R.id.mD));
        assertEquals(format.format(time(7, 0)), text(results, R.id.MD));
        // Applying the filter closes the calendar panel.
        assertNotEquals(View.VISIBLE, results.findViewById(R.id.cv).getVisibility());

        results.findViewById(R.id.reset).performClick();
        awaitResults(results);
        // Reset brings back all four files and hides the window details.
        assertEquals(4, names(results).size());
        assertEquals(View.GONE, results.findViewById(R.id.calendar_details).getVisibility());

        // Filtering again after reset keeps only in.txt, so the window no longer reaches
        // edge.txt's day 6; back then drops the filter and all four return.
        results.findViewById(R.id.filter).performClick();
        awaitResults(results);
        assertEquals(Arrays.asList("in.txt"), names(results));
        results.onBackPressed();
        awaitResults(results);
        assertEquals(4, names(results).size());
    }

    @Test
    public void calendarPanelShowsOnItsOwn() {
        // Built with no intent, CalendarActivity still shows the panel with its date picker and a
        // day count of 0.
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();

        assertEquals(View.VISIBLE, calendar.findViewById(R.id.cv).getVisibility());
        assertTrue(calendar.findViewById(R.id.dp) instanceof DatePicker);
        assertEquals("0", ((TextView) calendar.findViewById(R.id.days)).getText().toString());
    }

    @Test
    public void tappingAFolderListsItAFileOpensAChooserAndBackReturns() throws IOException {
        make("docs/report.txt", "r", NOW);
        make("docs/sub", null, NOW);
        DisplayMessageActivity results = search("docs").get();

        // Searching docs lists only the docs folder, so row 0 is that folder; tapping it lists its
        // two entries, whose order is not checked.
        row(results, 0).performClick();
        assertEquals(2, names(results).size());
        assertTrue(names(results).containsAll(Arrays.asList("report.txt", "sub")));
        // The file's position is looked up by name because the folder's order is unchecked.
        row(results, names(results).indexOf("report.txt")).performClick();

        Intent chooser = shadowOf(results).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The file is shared as a content URI through the app's provider authority, with external
        // standing for the storage root; the type text/plain matches the .txt file.
        assertEquals("content://com.cydevik.dev.findfile.provider/external/docs/report.txt", view.getData().toString());

        results.onBackPressed();
        awaitResults(results);
        // Back from the folder view returns to the hit list, which shows the single docs hit
        // again.
        assertEquals(Arrays.asList("docs"), names(results));
    }

    /**
     * Taps the row called name and returns the path of the URI in the chooser's wrapped view
     * intent, such as /external/docs/report.txt; name must be listed, since indexOf gives -1
     * otherwise.
     */
    private static String openInFolder(DisplayMessageActivity results, String name) {
        row(results, names(results).indexOf(name)).performClick();
        Intent chooser = shadowOf(results).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath();
    }

    @Test
    public void goToFolderShowsTheWholeFolderOfAHitOpensItsFilesAndBackReturns() throws IOException {
        make("docs/report.txt", "r", NOW);
        make("docs/other.md", "o", NOW);
        make("old/report.txt", "o", NOW);
        DisplayMessageActivity results = search("report").get();

        // Both hits are named report.txt, so the folder each row points to is read from its
        // row_folder tag, a path whose last part is the folder's name.
        for (int hit = 0; hit < 2; hit++) {
            View goToFolder = row(results, hit).findViewById(R.id.row_folder);
            String folder = new File((String) goToFolder.getTag()).getName();
            goToFolder.performClick();
            assertEquals(results.getString(R.string.current_folder, folder), text(results, R.id.message));
            // Inside a folder view the rows hide their go-to-folder button.
            assertEquals(View.GONE, row(results, 0).findViewById(R.id.row_folder).getVisibility());
            assertEquals("/external/" + folder + "/report.txt", openInFolder(results, "report.txt"));
            // Only docs holds other.md, so it is opened only in that pass.
            if (folder.equals("docs")) {
                assertEquals("/external/docs/other.md", openInFolder(results, "other.md"));
            }

            // Back leaves the folder and must restore both hits before the next pass taps row 1.
            results.onBackPressed();
            awaitResults(results);
            assertEquals(Arrays.asList("report.txt", "report.txt"), names(results));
        }
    }

    @Test
    public void backClosesTheCalendarThenGoesToAFreshStart() throws IOException {
        make("a.txt", "a", NOW);
        DisplayMessageActivity results = search("a").get();

        results.findViewById(R.id.date).performClick();
        // With the calendar open, the first back only closes it and shows the list again.
        results.onBackPressed();
        awaitResults(results);
        assertNotEquals(View.VISIBLE, results.findViewById(R.id.cv).getVisibility());
        assertEquals(View.VISIBLE, results.findViewById(R.id.listview).getVisibility());

        // A second back starts MainActivity in a new, cleared task; the flags are compared
        // exactly, so any extra flag fails the test.
        results.onBackPressed();
        Intent start = shadowOf(results).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, start.getFlags());
    }
}
