/*
 * Fills one row per FileItem in the list it wraps, reusing a recycled row when one is given and
 * inflating only otherwise.
 */
package com.cydevik.dev.findfile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the results list, over the very list the activity fills. The name is child 1 of the
 * row, as DisplayMessageActivity.goToPath reads it.
 */
public class FileAdapter extends ArrayAdapter<FileItem> {

    public FileAdapter(Context context, List<FileItem> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_file, parent, false);
        }
        FileItem item = getItem(position);

        ((ImageView) row.findViewById(R.id.row_icon)).setImageResource(item.isFile ? R.drawable.ic_file : R.drawable.ic_folder);
        ((TextView) row.findViewById(R.id.row_name)).setText(item.getName());
        // row_info carries the whole item; in CopyTest a tap on it starts the details screen for a
        // result with request code 32.
        row.findViewById(R.id.row_info).setTag(item);
        View folder = row.findViewById(R.id.row_folder);
        folder.setTag(item.path);
        // The folder button carries the item's folder path. It is hidden for items listed from
        // inside a folder, so it shows only for search hits.
        folder.setVisibility(item.inFolder ? View.GONE : View.VISIBLE);
        return row;
    }
}
