/*
 * Drives the chain from a search hit to its details and on to the copy tree, building each
 * activity under Robolectric from the intent the previous one started. The fields keep the
 * activities and started intents, so a test can hand results back up by hand with receiveResult,
 * as the system would. The tests cover the details shown, expanding and collapsing the folder
 * tree, and which node is highlighted. They also cover copying into a picked folder with renaming
 * on a clash, the tree's date filter, and closing by cancel or back.
 */
package com.cydevik.dev.findfile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import static com.cydevik.dev.findfile.Flow.awaitResults;
import static com.cydevik.dev.findfile.Flow.make;
import static com.cydevik.dev.findfile.Flow.names;
import static com.cydevik.dev.findfile.Flow.row;
import static com.cydevik.dev.findfile.Flow.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CopyTest {
    /**
     * One timestamp serves as the modification time of made files and as the expected date on the
     * details screen.
     */
    private static final long NOW = System.currentTimeMillis();

    private ActivityController<DisplayMessageActivity> results;
    private IntentForResult toInformations;
    private InformationsActivity informations;
    private IntentForResult toCopy;

    /** Searches, opens the first hit's details, and taps copy. */
    private CopyActivity openCopy(String query) {
        results = search(query);
        row(results.get(), 0).findViewById(R.id.row_info).performClick();
        toInformations = shadowOf(results.get()).getNextStartedActivityForResult();
        // The results list starts the details screen with request code 32, the same code the copy
        // result travels back under.
        assertEquals(32, toInformations.requestCode);
        informations = Robolectric.buildActivity(InformationsActivity.class, toInformations.intent).setup().get();
        informations.findViewById(R.id.copy).performClick();
        toCopy = shadowOf(informations).getNextStartedActivityForResult();
        // CopyActivity is built from the captured intent, so it gets the same "fsT" item.
        return Robolectric.buildActivity(CopyActivity.class, toCopy.intent).setup().get();
    }

    /** Taps the tree row of that name and lets the list lay out. */
    private static void tap(CopyActivity copy, String name) {
        row(copy, names(copy).indexOf(name)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The ListView count must match the names read back, which shows the list was redrawn
        // after the tap.
        assertEquals(names(copy).size(), ((ListView) copy.findViewById(R.id.listview)).getCount());
    }

    private static void copyAndConfirm(CopyActivity copy) {
        copy.findViewById(R.id.copy_here).performClick();
        // Copy here asks for confirmation first; the positive button does the copy.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailsShowTheHit() throws IOException {
        // Five bytes of content, so the size label shows formatFileSize of 5.
        File report = make("docs/report.txt", "12345", NOW);
        openCopy("report");

        assertEquals(informations.getString(R.string.name_label, "report.txt"),
                ((TextView) informations.findViewById(R.id.info_name)).getText().toString());
        assertEquals(informations.getString(R.string.folder_label, report.getParent()),
                ((TextView) informations.findViewById(R.id.info_folder)).getText().toString());
        assertEquals(informations.getString(R.string.size_label, Formatter.formatFileSize(informations, 5)),
                ((TextView) informations.findViewById(R.id.info_size)).getText().toString());
        assertEquals(informations.getString(R.string.date_label, android.text.format.DateFormat.getDateFormat(informations).format(NOW)),
                ((TextView) informations.findViewById(R.id.info_date)).getText().toString());
        assertEquals(CopyActivity.class.getName(), toCopy.intent.getComponent().getClassName());
        assertEquals("report.txt", ((FileItem) toCopy.intent.getSerializableExtra("fsT")).getName());
    }

    @Test
    public void treeExpandsInOrderCollapsesAndHighlightsOne() throws IOException {
        // Folders are made out of order, next to a plain file; the tree lists only the folders,
        // sorted by name.
        make("b/b1", null, NOW);
        make("c", null, NOW);
        make("a", null, NOW);
        make("f.txt", "f", NOW);
        CopyActivity copy = openCopy("f.txt");
        String storage = copy.getString(R.string.storage);
        // Only the storage root shows until it is tapped.
        assertEquals(Arrays.asList(storage), names(copy));

        tap(copy, storage);
        assertEquals(Arrays.asList(storage, "a", "b", "c"), names(copy));
        tap(copy, "b");
        assertEquals(Arrays.asList(storage, "a", "b", "b1", "c"), names(copy));
        // Tapping an expanded folder again removes its children.
        tap(copy, "b");
        assertEquals(Arrays.asList(storage, "a", "b", "c"), names(copy));

        int highlighted = 0;
        for (NodeItem node : copy.nodes) {
            if (node.highlighted) highlighted++;
        }
        assertEquals(1, highlighted);
        // Index 2 is "b", the last folder tapped, and it alone is highlighted.
        assertTrue(copy.nodes.get(2).highlighted);
    }

    @Test
    public void copyHereCopiesIntoThePickedFolderAndResultsAreSearchedAgain() throws IOException {
        make("docs/report.txt", "hello", NOW);
        File dest = make("dest", null, NOW);
        CopyActivity copy = openCopy("report");
        tap(copy, copy.getString(R.string.storage));
        tap(copy, "dest");

        copyAndConfirm(copy);
        // The copy keeps the source's name and bytes.
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "report.txt").toPath()), "UTF-8"));
        assertTrue(copy.isFinishing());
        // CopyActivity finishes with result 32, which InformationsActivity passes on.
        assertEquals(32, shadowOf(copy).getResultCode());

        // Results are delivered by hand, first to the details screen and then from it to the
        // results list.
        shadowOf(informations).receiveResult(toCopy.intent, 32, shadowOf(copy).getResultIntent());
        assertTrue(informations.isFinishing());
        shadowOf(results.get()).receiveResult(toInformations.intent, shadowOf(informations).getResultCode(),
                shadowOf(informations).getResultIntent());
        // Pausing and resuming the results screen runs the search again, which now finds both the
        // original and the copy.
        results.pause().resume();
        awaitResults(results.get());
        assertEquals(Arrays.asList("report.txt", "report.txt"), names(results.get()));

        // A second copy into the same folder meets the existing name, so the file lands as
        // "report.txt-*" and the rename toast is shown.
        CopyActivity again = Robolectric.buildActivity(CopyActivity.class, toCopy.intent).setup().get();
        tap(again, again.getString(R.string.storage));
        tap(again, "dest");
        copyAndConfirm(again);
        assertEquals("hello", new String(Files.readAllBytes(new File(dest, "report.txt-*").toPath()), "UTF-8"));
        assertEquals(again.getString(R.string.fileRenamed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyHereWithNoFolderPickedDoesNothing() throws IOException {
        make("f.txt", "f", NOW);
        CopyActivity copy = openCopy("f.txt");

        copy.findViewById(R.id.copy_here).performClick();

        // With no target picked, copy here opens no dialog and the screen stays open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(copy.isFinishing());
    }

    @Test
    public void treeDateFilterKeepsRootAndWindowUntilResetThenCancelAndBackClose() throws IOException {
        Calendar day = Calendar.getInstance();
        // Noon on a fixed day well before NOW.
        day.set(2020, Calendar.JANUARY, 5, 12, 0, 0);
        make("old", null, day.getTimeInMillis());
        make("new", null, NOW);
        make("f.txt", "f", NOW);
        CopyActivity copy = openCopy("f.txt");
        String storage = copy.getString(R.string.storage);
        tap(copy, storage);
        assertEquals(Arrays.asList(storage, "new", "old"), names(copy));

        copy.findViewById(R.id.show_calendar).performClick();
        assertEquals(View.VISIBLE, copy.findViewById(R.id.calendar).getVisibility());
        ((DatePicker) copy.findViewById(R.id.dp)).updateDate(2020, Calendar.JANUARY, 5);
        // Filtering on that day keeps the root and "old" only, and hides the date picker again.
        copy.findViewById(R.id.filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(storage, "old"), names(copy));
        assertEquals(View.GONE, copy.findViewById(R.id.calendar).getVisibility());

        // Reset brings back every folder; the list count shows the adapter holds all three rows.
        copy.findViewById(R.id.reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(storage, "new", "old"), names(copy));
        assertEquals(3, ((ListView) copy.findViewById(R.id.listview)).getCount());

        // Cancel closes the screen, and a fresh one closes on back as well.
        copy.findViewById(R.id.cancel_copy).performClick();
        assertTrue(copy.isFinishing());
        CopyActivity back = Robolectric.buildActivity(CopyActivity.class, toCopy.intent).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }
}
