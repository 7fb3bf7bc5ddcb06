/*
 * Shows the name, folder, size and date of the FileItem it receives. Its copy button passes the
 * same item on to CopyActivity and waits for the outcome.
 */
package com.cydevik.dev.findfile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

/**
 * Details of the FileItem passed in the "fsT" extra, and the way to copy it. CopyActivity's
 * result 32 is handed back to DisplayMessageActivity.
 */
public class InformationsActivity extends Activity {

    private FileItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informations);

        // The item is kept in a field so that copy can pass it on.
        item = (FileItem) getIntent().getSerializableExtra("fsT");
        ((TextView) findViewById(R.id.info_name)).setText(getString(R.string.name_label, item.getName()));
        ((TextView) findViewById(R.id.info_folder)).setText(getString(R.string.folder_label, item.path));
        ((TextView) findViewById(R.id.info_size)).setText(getString(R.string.size_label, Formatter.formatFileSize(this, item.length)));
        ((TextView) findViewById(R.id.info_date)).setText(getString(R.string.date_label,
                android.text.format.DateFormat.getDateFormat(this).format(item.date)));
    }

    public void copy(View view) {
        Intent intent = new Intent(this, CopyActivity.class);
        intent.putExtra("fsT", item);
        // 32 is the same code the copy's success result uses, and it travels back up unchanged.
        startActivityForResult(intent, 32);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 32 is passed up, with CopyActivity's data, and this screen then closes; any
        // other result, such as a cancel, leaves it open.
        if (resultCode == 32) {
            setResult(32, data);
            finish();
        }
    }
}
