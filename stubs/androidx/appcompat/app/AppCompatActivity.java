/*
 * Stand-in for AndroidX AppCompat's AppCompatActivity (outside code, an AAR not served here): a
 * plain android.app.Activity, which gives everything the subclasses here call.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
