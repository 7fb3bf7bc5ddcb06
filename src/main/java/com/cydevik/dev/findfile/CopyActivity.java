/*
 * Lets the user pick a folder on external storage and copies the file passed in the "fsT" extra
 * into it. The folders form a flat list of NodeItem rows: onCreate adds one root row, and
 * selectNode expands or collapses a row in place by inserting its subdirectories or removing the
 * deeper rows after it, then marks the tapped row as highlighted. copyHere copies into the first
 * highlighted row after a confirmation dialog and returns result code 32 with needSearch set. A
 * date window set by filter limits which rows stay listed and which subdirectories selectNode
 * inserts; resetCalendar restores the rows saved before filtering.
 */
package com.cydevik.dev.findfile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class CopyActivity extends Activity {

    /**
     * The file to copy, read from the "fsT" extra; when it is null, onCreate ends the activity.
     */
    FileItem source;
    /**
     * Rows as displayed, in tree order: each row's descendants follow it directly and have a
     * higher level. The adapter is built over this list.
     */
    List<NodeItem> nodes;
    /**
     * Snapshot of nodes that filter takes only while no date window is set, so resetCalendar can
     * bring back the unfiltered rows.
     */
    List<NodeItem> filteredNodes;
    NodeAdapter adapter;

    /**
     * Inclusive date window set by filter; both null means no filtering. Rows with a null date,
     * such as the root, pass the filter in filter().
     */
    Date fromDate;
    Date toDate;

    /**
     * Result code 32 with needSearch true is what DisplayMessageActivity.onActivityResult checks
     * before reading that extra.
     */
    private void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("needSearch", true);
        setResult(32, returnIntent);
        finish();
    }

    /**
     * Root rows sit at level 1 with no date, so filter always keeps them; a null directory adds
     * nothing.
     */
    private void addRootNode(File rootDir, String text) {
        if (rootDir != null) {
            NodeItem root = new NodeItem(text, rootDir.getAbsolutePath(),1,null);
            nodes.add(root);
        }
    }


    /**
     * Streams source into dest in 1024-byte chunks. If dest already exists, the copy goes to the
     * same path with "-*" appended and true is returned so the caller can report a rename;
     * otherwise it returns false. Both streams are closed in the finally block even when a read or
     * write throws, and the exception still reaches the caller.
     */
    public static boolean copyFile(File source, File dest) throws IOException {
        boolean exists=false;
        if(dest.exists()) {
            exists=true;
            dest = new File(dest.getAbsolutePath()+"-*");
        }
        InputStream is = new FileInputStream(source);
        OutputStream os = null;
        try {
            os = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            is.close();
            if (os != null) {
                os.close();
            }
        }
        return exists;
    }


    private void cancelCopy() {
        finish();
    }

    public void showToast(int resourceId) {
        showToast(getString(resourceId));
    }

    public void showToast(String message) {
        CharSequence text = message;
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /**
     * The counter is the second child of the button's parent and holds the day count that filter
     * reads.
     */
    public void ad(View view) {
        LinearLayout l = (LinearLayout) view.getParent();
        TextView tv = (TextView) l.getChildAt(1);
        int current = Integer.parseInt(tv.getText().toString());
        tv.setText(String.valueOf(current + 1));
    }

    public void cancelCopy(View view) {
        cancelCopy();
    }


    /**
     * Sorts descending by name because selectNode inserts each child directly after its parent.
     * Example: c, b, a inserted in turn at index i+1 leave a, b, c below the parent.
     */
    private class ReverseNameComparator implements Comparator {
        public int compareNamesDescending(File obj1, File obj2) {
            return obj2.getName().compareTo(obj1.getName());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareNamesDescending((File) o1, (File) o2);
        }
    }


    /**
     * The target is the first highlighted row, which selectNode sets to the last tapped row; with
     * none highlighted nothing happens.
     */
    public void copyHere(View view) {
        NodeItem selected = null;
        for (NodeItem node : nodes) {
            if (node.highlighted) {
                selected = node;
                break;
            }
        }
        if (selected != null) {
            // The permission request is asynchronous, and the dialog below is shown without
            // waiting for the answer.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                int permsRequestCode = 132;
                String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, perms, permsRequestCode);
            }

            final NodeItem copyFileTo = selected;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The source name and target path are wrapped in red font tags and rendered through
            // Html.fromHtml.
            builder.setMessage(Html.fromHtml(getString(R.string.copyConfirmation) + " <font color='red'>" + source.getName() + "</font> " + getString(R.string.in) + " <font color='red'>" + selected.getPath() + "</font> ?"))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // A true result means copyFile found the name taken and wrote to
                                // the "-*" name instead.
                                if (copyFile(source.getFile(), copyFileTo.resolveFile(source.getName())))
                                {
                                    showToast(R.string.fileRenamed);
                                }
                                returnResult();
                            } catch (Exception ex) {
                                Log.e("error on copy", ex.getMessage());
                                showToast(ex.getMessage());
                            }

                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            builder.create().show();
        }
    }

    /**
     * The window is centred on the picked date: it starts at that day's 00:00:00 minus nbDays days
     * and ends 2*nbDays+1 days later. Example: the 10th with 2 days gives the 8th to the 13th,
     * both ends kept by the test below.
     */
    public void filter(View view) {

        // Only a filter with no window already set saves the rows, so repeated filtering still
        // lets resetCalendar restore the unfiltered list.
        if (fromDate == null && toDate == null) {
            filteredNodes = new ArrayList<>(this.nodes);
        }

        // The button sits two levels below the calendar layout, whose child 0 is the date picker
        // and child 1 the row holding the day counter.
        ConstraintLayout cv = (ConstraintLayout)view.getParent().getParent();
        DatePicker dp = (DatePicker) cv.getChildAt(0);
        LinearLayout ll = (LinearLayout) cv.getChildAt(1);
        TextView days = (TextView) ll.getChildAt(1);
        int nbDays = Integer.parseInt(days.getText().toString());
        int day = dp.getDayOfMonth();
        int month = dp.getMonth();
        int year = dp.getYear();

        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 0, 0, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -nbDays);
        fromDate = calendar.getTime();
        calendar.add(Calendar.DAY_OF_YEAR, (nbDays * 2) + 1);
        toDate = calendar.getTime();

        List<NodeItem> tmp = new ArrayList<>();

        // Filters only the rows already listed; selectNode applies the same window to rows it
        // inserts later.
        for (NodeItem node : nodes) {
            if ((node.date == null)
                || (node.date.compareTo(fromDate) == 0
                    || (node.date.compareTo(toDate) == 0)
                    || (node.date.compareTo(fromDate) > 0 && node.date.compareTo(toDate) < 0))) {
                tmp.add(node);
            }
        }

        // The adapter was built over nodes in onCreate; it is cleared and nodes is refilled with
        // the kept rows.
        adapter.clear();
        nodes.addAll(tmp);
        View layout = findViewById(R.id.calendar);
        layout.setVisibility(View.GONE);
    }

    /**
     * Back leaves without setting a result, the same as the cancel button.
     */
    @Override
    public void onBackPressed() {
        cancelCopy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_copy);


        Intent intent = getIntent();
        source = (FileItem)intent.getSerializableExtra("fsT");
        if (source != null) {
            // Only external storage is shown at first; deeper rows appear when the user expands a
            // row.
            File rootDir = Environment.getExternalStorageDirectory();
            nodes = new ArrayList<>();
            addRootNode(rootDir, getString(R.string.storage));
            adapter = new NodeAdapter(this, nodes);
            ListView lv = (ListView) findViewById(R.id.listview);
            lv.setAdapter(adapter);
        } else {
            cancelCopy();
        }
    }

    /**
     * Decrements the same counter as ad, never below zero.
     */
    public void rd(View view) {
        LinearLayout l = (LinearLayout) view.getParent();
        TextView tv = (TextView) l.getChildAt(1);
        int current = Integer.parseInt(tv.getText().toString());
        if (current > 0) {
            tv.setText(String.valueOf(current - 1));
        }
    }



    /**
     * Clears the window and the counter, and puts back the rows saved by filter, if any.
     */
    public void resetCalendar(View view) {
        fromDate = null;
        toDate = null;
        ConstraintLayout cv = (ConstraintLayout)view.getParent().getParent();
        LinearLayout ll = (LinearLayout) cv.getChildAt(1);
        TextView days = (TextView) ll.getChildAt(1);
        days.setText("0");


        if (filteredNodes != null) {
            adapter.clear();
            nodes.addAll(new ArrayList<>(filteredNodes));
        }

        View calendar = findViewById(R.id.calendar);
        calendar.setVisibility(View.GONE);
    }

    /**
     * The tapped row's child 0 carries the NodeItem as its tag, and child 1 carries the directory
     * path. A row not yet expanded (checked false) gets its subdirectories inserted right after it
     * at level+1. An expanded row loses the following rows with a greater level, which are its
     * descendants. The row's checked flag then flips, and it becomes the only highlighted row.
     */
    public void selectNode(View view) {
        // tmp is copied before the adapter is cleared and is appended back to nodes at the end.
        List<NodeItem> tmp = new ArrayList<>(nodes);
        adapter.clear();

        RelativeLayout layout = (RelativeLayout) view;
        if (layout.getChildCount() == 2) {
            TextView path = (TextView) layout.getChildAt(0);
            TextView text = (TextView) layout.getChildAt(1);

            NodeItem t = (NodeItem) path.getTag();

            int noeudSelectionne = tmp.indexOf(t);

            if (!t.checked) {
                File dir = new File((String) text.getTag());
                File[] files = dir.listFiles();
                // Only subdirectories are added; an unreadable or empty directory adds nothing but
                // is still marked expanded.
                if (files != null && files.length > 0) {
                    List<File> fileList = new ArrayList<>();
                    for (File f: files) {
                        if (f.isDirectory()) {
                            fileList.add(f);
                        }
                    }
                    Collections.sort(fileList, new ReverseNameComparator());

                    for (File file : fileList) {
                        NodeItem n = new NodeItem(file.getName(), file.getAbsolutePath(), t.level+1, new Date(file.lastModified()) );
                        // Children outside the current date window are skipped; both ends of the
                        // window count as inside.
                        if (fromDate == null || toDate == null ||
                                (n.date.compareTo(fromDate) == 0
                                            || (n.date.compareTo(toDate) == 0)
                                            || (n.date.compareTo(fromDate) > 0 && n.date.compareTo(toDate) < 0))) {
                            tmp.add(noeudSelectionne + 1, n);
                        }
                    }
                }
            } else {
                int j = noeudSelectionne+1;

                List<NodeItem> toRemove = new ArrayList<>();
                // Stops at the first row at the same or a lower level, which ends the collapsed
                // row's subtree.
                while (j < tmp.size() && tmp.get(j).level > t.level) {
                    toRemove.add(tmp.get(j));
                    j++;
                }
                tmp.removeAll(toRemove);
            }

            t.checked = !t.checked;

            for (int i = 0; i < tmp.size(); i++) {
                tmp.get(i).highlighted = false;
            }

            t.highlighted = true;

            nodes.addAll(tmp);
        }
    }

    public void showCalendar(View view) {
        View layout = findViewById(R.id.calendar);
        layout.setVisibility(View.VISIBLE);
    }
}
