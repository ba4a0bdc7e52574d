// Stand-in for Bugfender remote logging, a service not rebuilt here: it logs through android.util.Log.
package com.bugfender.sdk;

import android.util.Log;

public class Bugfender {
    public static void d(String tag, String text) {
        Log.d("Bugfender/" + tag, text);
    }

    public static void i(String tag, String text) {
        Log.i("Bugfender/" + tag, text);
    }

    public static void w(String tag, String text) {
        Log.w("Bugfender/" + tag, text);
    }

    public static void e(String tag, String text) {
        Log.e("Bugfender/" + tag, text);
    }
}
