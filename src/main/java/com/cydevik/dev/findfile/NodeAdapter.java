package com.cydevik.dev.findfile;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the copy tree, over the very list CopyActivity fills. Child 0 holds the NodeItem and
 * indents the row by its level; child 1 holds the folder path and shows its name.
 */
public class NodeAdapter extends ArrayAdapter<NodeItem> {

    public NodeAdapter(Context context, List<NodeItem> nodes) {
        super(context, 0, nodes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.row_node, parent, false);
        }
        NodeItem node = getItem(position);

        TextView indent = (TextView) row.findViewById(R.id.node_indent);
        indent.setTag(node);
        indent.setWidth((node.level - 1) * (int) (24 * getContext().getResources().getDisplayMetrics().density));
        TextView name = (TextView) row.findViewById(R.id.node_name);
        name.setTag(node.path);
        name.setText(node.text);
        row.setBackgroundColor(node.highlighted ? getContext().getResources().getColor(R.color.highlighted) : Color.TRANSPARENT);
        return row;
    }
}
