/*
 * Searches several storage roots on a background thread for entries whose names contain the
 * lowercased query, then lists the hits with name sorting, a date window, folder browsing and
 * opening in other apps. Hits stay as File objects in foundFiles. searchAll and buildResults, both
 * synchronized on the activity, turn them into FileItem entries in results and post updateResults,
 * which copies them into displayedFiles, the adapter's list, on the UI thread. mode records what
 * is on screen, and onBackPressed steps back from it. onResume rescans when a child activity
 * returned needSearch, else rebuilds from the hits already found.
 */
package com.cydevik.dev.findfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

public class DisplayMessageActivity extends Activity {

    /**
     * Filled by worker threads under the activity's lock and copied into displayedFiles by
     * updateResults; the adapter never shows it directly.
     */
    List<FileItem> results = new ArrayList<>();
    /**
     * Folder opened by goToFolder; loadCurrentFolder reads it again on resume while mode is 3.
     */
    File currentFolder = null;

    private String message;
    /**
     * Hits from the last full scan. buildResults and order derive the visible list from it without
     * scanning the disk again.
     */
    private List<File> foundFiles = new ArrayList<>();
    /**
     * Entries of the directory on screen, which goToPath searches after the hits; startSearch
     * empties it.
     */
    private List<File> folderFiles = new ArrayList<>();
    private List<FileItem> displayedFiles = new ArrayList<>();
    /**
     * True while foundFiles is sorted by ascending name; order flips it.
     */
    private boolean ascending = false;
    private FileAdapter adapter;
    private ListView resultList;
    private Date fromDate;
    private Date toDate;
    private TextView daysText;
    private ConstraintLayout calendarLayout;
    private DatePicker datePicker;
    /**
     * 0 plain hits, 1 date-filtered hits, 2 a directory opened from a row, 3 a folder opened by
     * goToFolder.
     */
    private int mode = 0;
    /**
     * False until the first onResume, which follows onCreate's own search and so must not start
     * another.
     */
    private boolean resumed = false;
    /**
     * Runs on the UI thread. Copying under the same lock as searchAll and buildResults keeps a
     * worker from changing results mid-copy. mode is set only from the date window, so any folder
     * view ends when a rebuild lands.
     */
    private Runnable updateResults = new Runnable() {
        public void run() {
            displayedFiles.clear();
            synchronized (DisplayMessageActivity.this) {
                displayedFiles.addAll(results);
            }
            adapter.notifyDataSetChanged();
            mode = fromDate != null && toDate != null ? 1 : 0;
            showResults();
        }
    };

    /**
     * Set from a result with code 32; while true, onResume rescans the disk instead of rebuilding.
     */
    private boolean needSearch = false;


    /**
     * Depth-first walk that adds each entry whose lowercased name contains search, directories
     * included, then descends into directories. An empty search matches every entry. A null
     * listing, as for an unreadable directory, yields an empty list. An exception in a subtree is
     * logged and the walk goes on with the next entry.
     */
    private List<File> searchFiles(File dossier, String search) {
        List<File> inResult = new ArrayList<>();

        File[] files = dossier.listFiles();

        if (files != null) {
            for (File f : files) {

                if (f.getName().toLowerCase().contains(search)) {
                    inResult.add(f);
                }
                try {
                    if (f.isDirectory()) {
                        List<File> sousListe = searchFiles(f, search);
                        if (!sousListe.isEmpty()) {
                            inResult.addAll(sousListe);
                        }
                    }
                } catch (Exception e) {
                    Log.e("FINDFILE",e.getMessage());
                }
            }
        }
        return inResult;
    }

    /**
     * Ascending by String.compareTo, so names compare case-sensitively, with upper-case letters
     * before lower-case ones.
     */
    private class NameComparator implements Comparator {
        public int compareNames(File obj1, File obj2) {
            return obj1.getName().compareTo(obj2.getName());

        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((File)o1, (File)o2);
        }
    }

    /**
     * Descending counterpart, used by order.
     */
    private class ReverseNameComparator implements Comparator {
        public int compareNamesDescending(File obj1, File obj2) {
            return obj2.getName().compareTo(obj1.getName());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNamesDescending((File)o1, (File)o2);
        }
    }

    /**
     * Swaps the progress and calendar views for the list. The date-window line shows only while
     * both bounds are set, and the empty view only when nothing is displayed.
     */
    private void showResults() {
        findViewById(R.id.actions).setVisibility(View.VISIBLE);
        findViewById(R.id.lv_message).setVisibility(View.VISIBLE);

        if (fromDate != null && toDate != null) {
            findViewById(R.id.calendar_details).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.calendar_details).setVisibility(View.GONE);
        }


        resultList.setVisibility(View.VISIBLE);
        calendarLayout.setVisibility(View.INVISIBLE);

        findViewById(R.id.progressLayout).setVisibility(View.GONE);
        findViewById(R.id.img_message).setVisibility(View.VISIBLE);

        final TextView tv = (TextView) findViewById(R.id.message);
        // An empty query keeps the placeholder that onCreate shows.
        tv.setText(message.equals("") ? getString(R.string.emptyMessage) : message);

        if (displayedFiles.size() == 0) {
            findViewById(R.id.lv_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.lv_empty).bringToFront();

        } else {
            findViewById(R.id.lv_empty).setVisibility(View.GONE);
        }
        hideProgress();
    }

    /**
     * Scans five roots: external storage, /storage, the system root, the download cache and the
     * data directory. results is appended to, not cleared, so a rerun must clear it first, as
     * onResume does.
     */
    private synchronized void searchAll(String query) {
        File internal = Environment.getExternalStorageDirectory();

        File media = new File("/storage");

        File rootDir = Environment.getRootDirectory();
        File cache = Environment.getDownloadCacheDirectory();
        File data = Environment.getDataDirectory();


        foundFiles = searchFiles(rootDir, query);
        foundFiles.addAll(searchFiles(cache, query));
        foundFiles.addAll(searchFiles(media, query));
        foundFiles.addAll(searchFiles(internal, query));
        foundFiles.addAll(searchFiles(data, query));
        // The internal storage lies under /storage too: each path is kept once.
        foundFiles = new ArrayList<>(new LinkedHashSet<>(foundFiles));

        // The hits end up in ascending name order, so ascending is set to match, and the next call
        // to order reverses it.
        Collections.sort(foundFiles, new NameComparator());
        ascending = true;

        for (File fichier : foundFiles) {
            results.add(new FileItem(fichier.getName(),
                    fichier.getParentFile().getAbsolutePath(),
                    fichier.isFile(),
                    new Date(fichier.lastModified()),
                    fichier.length()));
        }

        // Posted rather than called, because the adapter must change on the UI thread.
        runOnUiThread(updateResults);
    }

    private void showProgress() {
        findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.progressLayout).bringToFront();
    }

    private void hideProgress() {
        findViewById(R.id.progressLayout).setVisibility(View.GONE);
    }

    /**
     * Remet le nombre de jours à zéro et reconstruit les résultats en arrière-plan
     */
    private void startSearch() {
        // The counter resets even when filter calls this; the window filter already computed stays
        // in force.
        daysText.setText("0");

        // reset du contenu actuel
        folderFiles.clear();

        // buildResults runs off the UI thread and waits on the activity's lock while a scan is
        // still running.
        Thread t = new Thread() {
            @Override
            public void run() {
                buildResults();
            }
        };

        showProgress();
        t.start();
    }

    /**
     * Construit les résultats avec le filtre de date
     */
    private synchronized void buildResults() {
        // Both bounds must be set, and both ends count as inside. Results are rebuilt from
        // foundFiles using each file's current modification time.
        boolean additionFilter = fromDate != null && toDate != null;
        results.clear();

        for (File file: foundFiles) {
            Date lastModified = new Date(file.lastModified());
            if (additionFilter) {
                if (lastModified.compareTo(fromDate) == 0
                        || (lastModified.compareTo(toDate) == 0)
                        || (lastModified.compareTo(fromDate) > 0 && lastModified.compareTo(toDate) < 0)) {
                    results.add(new FileItem(file.getName(), file.getParentFile().getAbsolutePath(), file.isFile(), lastModified, file.length()));
                }
            } else {
                results.add(new FileItem(file.getName(), file.getParentFile().getAbsolutePath(), file.isFile(), new Date(file.lastModified()), file.length()));
            }
        }
        runOnUiThread(updateResults);
    }

    private void clearDateFilter() {
        // With both bounds null, buildResults keeps every hit, and updateResults then sets mode
        // back to 0.
        fromDate = null;
        toDate = null;
        startSearch();
    }


    /**
     * Lists currentFolder into displayedFiles and into folderFiles, where goToPath can find tapped
     * entries. A null listing leaves the list empty, and mode is left unchanged.
     */
    private void loadCurrentFolder() {
        File[] files = currentFolder.listFiles();
        displayedFiles.clear();
        folderFiles = new ArrayList<>();

        if (files != null) {
            for (File file : files) {
                folderFiles.add(file);
                FileItem item = new FileItem(file.getName(), file.getParentFile().getAbsolutePath(), file.isFile(), new Date(file.lastModified()), file.length(), true);
                displayedFiles.add(item);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Increments the day count that filter reads.
     */
    public void ad(View view) {
        int current = Integer.parseInt(daysText.getText().toString());

        daysText.setText(String.valueOf(current + 1));
    }

    /**
     * Hides the list and actions to show the calendar; onBackPressed checks the calendar's
     * visibility to leave it.
     */
    public void date(View view) {
        findViewById(R.id.actions).setVisibility(View.GONE);


        findViewById(R.id.lv_message).setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        calendarLayout.setVisibility(View.VISIBLE);
        calendarLayout.bringToFront();
    }

    /**
     * The window runs from the picked date's 00:00:00 minus nbDays days to 2*nbDays+1 days later.
     * Example: the 10th with 1 day gives the 9th to the 12th, both ends kept by buildResults.
     */
    public void filter(View view) {
        mode = 1;


        int nbDays = Integer.parseInt(daysText.getText().toString());
        int day = datePicker.getDayOfMonth();
        int month = datePicker.getMonth();
        int yearDate = datePicker.getYear();


        Calendar calendar = Calendar.getInstance();
        calendar.set(yearDate, month, day, 0, 0, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -nbDays);
        fromDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, (nbDays * 2) + 1);
        toDate = calendar.getTime();

        // The bounds are shown in the device's date format.
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getApplicationContext());

        TextView fromDateText = (TextView) findViewById(R.id.mD);
        fromDateText.setText(dateFormat.format(fromDate));
        TextView toDateText = (TextView) findViewById(R.id.MD);
        toDateText.setText(dateFormat.format(toDate));


        findViewById(R.id.calendar_details).setVisibility(View.VISIBLE);
        startSearch();
    }

    /**
     * Uses request code 32; a result carrying code 32 sets needSearch in onActivityResult.
     */
    public void getInformations(View view) {
        FileItem t = (FileItem)view.getTag();

        if (t != null) {
            Intent intent = new Intent(this, InformationsActivity.class);
            intent.putExtra("fsT", t);

            startActivityForResult(intent, 32);
        }
    }

    /**
     * The row's tag holds the folder path. mode 3 makes onBackPressed and onResume treat the
     * screen as a folder view.
     */
    public void goToFolder(View view) {
        String path = (String) view.getTag();
        mode = 3;
        currentFolder = new File(path);
        TextView tv = (TextView)findViewById(R.id.message);

        tv.setText(getString(R.string.current_folder, currentFolder.getName()));
        findViewById(R.id.img_message).setVisibility(View.GONE);
        findViewById(R.id.actions).setVisibility(View.GONE);


        loadCurrentFolder();
    }

    /**
     * The row title is child 1. Files are matched by name only, among the search hits while they
     * are shown, else in the open directory. With duplicate names, the last match wins.
     */
    public void goToPath(View view) {
        RelativeLayout t = (RelativeLayout) view;
        File userFile = null;
        if (t.getChildCount() > 0) {
            TextView text = (TextView) t.getChildAt(1);
            String title = text.getText() + "";

            Intent intent = new Intent();
            Uri fileUri;
            String mimeType = null;

            for (File file: foundFiles) {
                // Hits are skipped once a directory is open (mode 2 or 3), so only that
                // directory's entries can match.
                if (mode < 2 && file.getName().equals(title)) {
                    userFile = file;
                }
            }

            if (userFile == null) {
                for (File file : folderFiles) {
                    if (file.getName().equals(title)) {
                        userFile = file;
                    }
                }
            }

            if (userFile != null) {
                // Opening a directory replaces both the displayed list and folderFiles, so the
                // next tap matches inside it.
                if (userFile.isDirectory()) {
                    displayedFiles.clear();
                    mode = 2;


                    File[] files = userFile.listFiles();
                    folderFiles = new ArrayList<>();
                    if (files != null) {
                        for (File file : files) {
                            folderFiles.add(file);
                            displayedFiles.add(new FileItem(file.getName(), file.getParentFile().getAbsolutePath(), file.isFile(), new Date(file.lastModified()), file.length()));
                        }
                    }
                    adapter.notifyDataSetChanged();

                } else {

                    int lastDot = title.lastIndexOf(".");
                    if (lastDot >= 0) {
                        String extension = title.substring(lastDot + 1);
                        mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (mimeType == null) {
                            mimeType = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

                            if (mimeType == null) {
                                mimeType = "*/*";
                            }
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        try {
                            fileUri = FileProvider.getUriForFile(this, "com.cydevik.dev.findfile.provider", userFile);
                        } catch (IllegalArgumentException e) {
                            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                            StrictMode.setVmPolicy(builder.build());
                            fileUri = Uri.fromFile(userFile);
                        }
                    }
                    else{
                        fileUri = Uri.fromFile(userFile);
                    }
                    if (fileUri != null) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setDataAndType(fileUri, mimeType);
                        // The chooser lets the user pick the app that opens the file.
                        Intent i = Intent.createChooser(intent, getResources().getString(R.string.open));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(i);
                    }
                }
            }
        }
    }

    /**
     * Only result code 32 is read; the flag takes effect at the next onResume.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 32) {
            needSearch = data.getBooleanExtra("needSearch", false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With the calendar open, back rebuilds the results, and showResults hides the calendar
        // again.
        if (calendarLayout.getVisibility() != View.VISIBLE) {
            switch (mode) {
                case 1:
                    clearDateFilter();
                    break;
                // Rebuilding from the hits leaves the opened directory, because updateResults
                // resets mode.
                case 2:
                    startSearch();
                    break;
                case 3:
                    startSearch();
                    break;
                // At the top level, back starts MainActivity in a fresh task and clears this one.
                case 0:
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
            }
        } else {
            startSearch();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_message);
        findViewById(R.id.progressLayout).bringToFront();


        datePicker = (DatePicker) findViewById(R.id.dp);
        daysText = (TextView) findViewById(R.id.days);
        calendarLayout = (ConstraintLayout) findViewById(R.id.cv);
        resultList = (ListView) findViewById(R.id.listview);

        Intent intent = getIntent();
        // Lowercased to match the lowercased names in searchFiles.
        message = intent.getStringExtra("MESSAGE").toLowerCase();
        final TextView tv = (TextView) findViewById(R.id.message);

        if (message.equals("")) {
            tv.setText(R.string.emptyMessage);
        } else {
            tv.setText(message);
        }


        // The adapter is built over displayedFiles, so each list change edits that list and then
        // notifies the adapter.
        adapter = new FileAdapter(this, displayedFiles);
        resultList.setAdapter(adapter);

        final String query = message;

        // The scan runs off the UI thread. Its result is posted back, so it cannot run before
        // showProgress below returns.
        Thread t = new Thread() {
            @Override
            public void run() {
                searchAll(query);
            }
        };
        t.start();
        showProgress();
    }

    protected void onResume() {
        super.onResume();

         if (resumed) {
            if (needSearch) {
                // The hits and results are cleared under the lock the scanner uses, then searchAll
                // runs again.
                synchronized (this) {
                    foundFiles.clear();
                    results.clear();
                }
                final String query = message;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                    searchAll(query);
                    }
                };
                t.start();
                showProgress();
            } else {
                // Otherwise the open folder is reloaded, or the list is rebuilt from the existing
                // hits.
                if (mode != 3) {
                    startSearch();
                } else {
                    loadCurrentFolder();
                }
            }
        } else {
            resumed = true;
        }
    }

    /**
     * Reverses the name order of foundFiles, sets the button icon for the new direction, and
     * refills displayedFiles directly, applying the date window when one is set.
     */
    public void order(View view) {
        this.displayedFiles.clear();

        Drawable d = null;

        if (ascending) {
            Collections.sort(foundFiles, new ReverseNameComparator());
            ascending = false;

            // The getDrawable overload that takes a theme exists only from API 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                d = getResources().getDrawable(R.drawable.ic_action_top);
            } else {
                d = getResources().getDrawable(R.drawable.ic_action_top, null);
            }
        } else {
            Collections.sort(foundFiles, new NameComparator());
            ascending = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                d = getResources().getDrawable(R.drawable.ic_action_bottom);
            } else {
                d = getResources().getDrawable(R.drawable.ic_action_bottom, null);
            }
        }

        if (d != null) {
            this.findViewById(R.id.orderer).setBackground(d);
        }

        for (File file: foundFiles) {
            Date lastModified = new Date(file.lastModified());
            if (fromDate != null || toDate != null) {
                if (lastModified.compareTo(fromDate) == 0
                        || (lastModified.compareTo(toDate) == 0)
                        || (lastModified.compareTo(fromDate) > 0 && lastModified.compareTo(toDate) < 0)) {
                    this.displayedFiles.add(new FileItem(file.getName(), file.getParentFile().getAbsolutePath(), file.isFile(), new Date(file.lastModified()), file.length()));
                }
            }
            else {
                this.displayedFiles.add(new FileItem(file.getName(), file.getParentFile().getAbsolutePath(), file.isFile(), new Date(file.lastModified()), file.length()));
            }
        }

        this.adapter.notifyDataSetChanged();
    }

    /**
     * Decrements the day count, never below zero.
     */
    public void rd(View view) {
        int current = Integer.parseInt(this.daysText.getText().toString());

        if (current > 0) {
            this.daysText.setText(String.valueOf(current - 1 ));
        }
    }

    /**
     * Annule le filtre date en cours d'utilisation
     * @param view the view who requested the action
     */
    public void resetCalendar(View view) {
        clearDateFilter();
    }
}
