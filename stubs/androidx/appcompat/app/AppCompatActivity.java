package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's AppCompatActivity, which no registry reached here serves.
 * MainActivity calls only members that android.app.Activity has, so this adds nothing.
 */
public class AppCompatActivity extends Activity {
}
