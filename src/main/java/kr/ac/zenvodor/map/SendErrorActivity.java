/*
 * Declares an activity that adds no behavior to the platform Activity.
 */
package kr.ac.zenvodor.map;

import android.app.Activity;

public class SendErrorActivity extends Activity {
}
