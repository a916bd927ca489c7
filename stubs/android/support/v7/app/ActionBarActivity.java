// Stand-in for the support library's ActionBarActivity, which no registry here serves: it hands
// everything on to the platform's Activity, whose theme gives the action bar.
package android.support.v7.app;

/**
 * Lacks the support class's getSupportActionBar.
 */
public class ActionBarActivity extends android.app.Activity {
}
