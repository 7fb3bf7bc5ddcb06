/*
 * Shows the calendar layout as this activity's whole screen, with no state or logic.
 */
package com.cydevik.dev.findfile;

import android.app.Activity;
import android.os.Bundle;

public class CalendarActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

    }
}
