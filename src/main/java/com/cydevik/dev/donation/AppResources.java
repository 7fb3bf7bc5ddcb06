package com.cydevik.dev.donation;

import com.cydevik.dev.findfile.R;

/**
 * The app's resource ids that the donation screen uses, from the layout billing.
 */
public class AppResources {

    public static class ViewIds {
        public static final int sum = R.id.sum;
        public static final int send = R.id.send;
        public static final int value = R.id.value;
        public static final int rating = R.id.rating;
    }

    public static class LayoutIds {
        public static final int billing = R.layout.billing;
    }
}
