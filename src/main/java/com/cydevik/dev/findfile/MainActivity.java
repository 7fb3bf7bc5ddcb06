/*
 * Asks for read access to external storage if it isn't granted yet. The search button starts the
 * results screen with the typed query under "MESSAGE". The donate button starts the donation
 * screen with the app's package name and billing key.
 */
package com.cydevik.dev.findfile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;

import com.cydevik.dev.donation.billing;

/**
 * Start screen: a search field, a search button and a donate button.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE};
            // 131 only tags this permission request.
            ActivityCompat.requestPermissions(this, perms, 131);
        }
    }

    public void search(View view) {
        Intent intent = new Intent(this, DisplayMessageActivity.class);
        intent.putExtra("MESSAGE", ((EditText) findViewById(R.id.query)).getText().toString());
        startActivity(intent);
    }

    public void donate(View view) {
        Intent intent = new Intent(this, billing.class);
        intent.putExtra("packageName", getPackageName());
        // "b64" holds the Base64 public key; BillingTest overwrites it with a generated one.
        intent.putExtra("b64", getString(R.string.billing_key));
        startActivity(intent);
    }
}
