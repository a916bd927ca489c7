/*
 * Runs the app's launcher activity under Robolectric with a shadow accelerometer. It keeps a
 * record of every MediaPlayer the app creates. Each test clicks the button, feeds samples and
 * checks what the user would see: view text, background drawable resources and which sounds are
 * started. The setup method installs the sensor and media hooks before it builds the activity, so
 * they are in place from the activity's first lifecycle call. Samples carry real nanosecond
 * timestamps and are spaced by real sleeps, because the activity drops a sample that comes too
 * soon after the previous one.
 */
package jalronix.toolapps.bm.steadyhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The create listener appends to this list and played() streams over it; a copy-on-write list
     * lets both happen without a concurrent modification error.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private MainActivity activity;

    /** Starts the launcher activity that the manifest names, on a phone with an accelerometer. */
    @Before
    public void start() throws Exception {
        // Every sound source reports a 500 ms duration with no preparation delay, so any raw
        // resource the app loads has media info on the shadow player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Context context = RuntimeEnvironment.getApplication();
        // The accelerometer is added to the shadow manager before the activity is built, so it is
        // present whenever the activity asks for one.
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException unless the manifest's launcher is MainActivity or a
        // subclass of it; setup() then runs the activity through to resumed and visible.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), launch).setup().get();
    }

    /** Ends the window that a test left open, so that its beep does not sound in a later test. */
    @After
    public void stop() {
        // Null when the test never clicked the button.
        if (activity.myTimerTask != null) {
            activity.myTimerTask.cancel();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Relies on the button being the first child of the layout's root view, so reordering the
     * layout breaks every test that clicks.
     */
    private Button button() {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private int image() {
        return shadowOf(activity.findViewById(R.id.imageViewResult).getBackground()).getCreatedFromResId();
    }

    /**
     * Counts only players for this raw resource that are still in the STARTED state; a player that
     * was stopped or released is not counted.
     */
    private long played(int rawId) {
        return players.stream().filter(p -> p.getSourceResId() == rawId
                && p.getState() == ShadowMediaPlayer.State.STARTED).count();
    }

    private SensorEvent event(Sensor sensor, float x, float y, float z) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z})
                .setTimestamp(System.nanoTime()).build();
    }

    /** Sends an accelerometer sample after a real gap of over 5 ms, so that the gate lets it through. */
    private void sample(float x, float y, float z) throws InterruptedException {
        Thread.sleep(10);
        sensors.sendSensorEventToListeners(event(accelerometer, x, y, z));
    }

    private void awaitWindowEnd() throws InterruptedException {
        // Waits 5 s of real time, then polls up to 50 more times at 100 ms, about 5 s more. Each
        // poll idles the main looper so posted UI updates run, and polling stops once the status
        // shows a score.
        Thread.sleep(5000);
        for (int i = 0; i < 50 && !text(R.id.textViewActiveStatus).startsWith("SCORE"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void launchShowsLabelButtonAndPlaceholder() throws Exception {
        assertEquals("Steady Hand", activity.getActionBar().getTitle().toString());
        assertEquals("Take Reading", button().getText().toString());
        assertEquals(R.drawable.steadyasarock, image());

        View screen = activity.getWindow().getDecorView();
        // The NATIVE graphics mode set on this test makes draw() produce real pixels; writing the
        // PNG fails if the target directory does not exist.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void optionsMenuHoldsSettingsAndHandlesIt() {
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }

    @Test
    public void buttonStartsReading() {
        button().performClick();

        // Before any sample arrives, all three axis views show the plain placeholder, not the
        // labelled form.
        assertEquals("0.0", text(R.id.textViewIncreaseX));
        assertEquals("0.0", text(R.id.textViewIncreaseY));
        assertEquals("0.0", text(R.id.textViewIncreaseZ));
        assertEquals("ACTIVE", text(R.id.textViewActiveStatus));
        assertEquals(R.drawable.steadyasarock, image());
        assertEquals(1, played(R.raw.startbeep));
        assertTrue(sensors.hasListener(activity, accelerometer));
    }

    @Test
    public void samplesAreSummedAndGraded() throws Exception {
        button().performClick();
        // The first sample only sets the baseline, so Z reads 0.000. The next sample adds absolute
        // changes: |3-1| = 2, |-1+2| = 1 and |30-10| = 20. Their total of 23 falls in the Going
        // Steady band.
        sample(1, -2, 10);
        assertEquals("Z Axis Movement : 0.000", text(R.id.textViewIncreaseZ));
        sample(3, -1, 30);

        assertEquals("X Axis Movement : 2.000", text(R.id.textViewIncreaseX));
        assertEquals("Y Axis Movement : 1.000", text(R.id.textViewIncreaseY));
        assertEquals("Z Axis Movement : 20.000", text(R.id.textViewIncreaseZ));
        assertEquals("Going Steady", text(R.id.textViewResult));
        assertEquals(R.drawable.goingsteady, image());
    }

    @Test
    public void windowEndsWithEndBeepAndScore() throws Exception {
        button().performClick();
        sample(0, 0, 0);
        sample(1.5f, 2, 9.75f);
        // After the zero baseline, the total is 1.5 + 2 + 9.75 = 13.25, and the score shows it as
        // 13.
        awaitWindowEnd();

        assertEquals(1, played(R.raw.endbeep));
        assertFalse(sensors.hasListener(activity));
        assertEquals("X Axis Movement : 1.500", text(R.id.textViewIncreaseX));
        assertEquals("Z Axis Movement : 9.750", text(R.id.textViewIncreaseZ));
        assertEquals("SCORE : 13", text(R.id.textViewActiveStatus));
    }

    @Test
    public void bandsChangeAtTheirEdges() throws Exception {
        button().performClick();
        // After the zero baseline, each rising X sample takes the running total to exactly that
        // value; 19.5 still grades as the lowest band and 20, 45, 150 and 300 each open the next
        // one.
        float[] totals = {19.5f, 20, 45, 150, 300};
        String[] words = {"Steady as a Rock!", "Going Steady", "Steadyish...", "You have the shakes!", "Earthquake ???"};
        int[] images = {R.drawable.steadyasarock, R.drawable.goingsteady, R.drawable.steadyish,
                R.drawable.youhavetheshakes, R.drawable.earthquake};
        sample(0, 0, 0);
        for (int i = 0; i < totals.length; i++) {
            sample(totals[i], 0, 0);
            assertEquals(words[i], text(R.id.textViewResult));
            assertEquals(images[i], image());
        }
    }

    @Test
    public void sampleWithin5msIsDroppedAndNotABaseline() throws Exception {
        button().performClick();
        sample(0, 0, 0);
        sample(1, 0, 0);
        // Sent without a sleep, so it arrives within 5 ms and is dropped.
        sensors.sendSensorEventToListeners(event(accelerometer, 100, 0, 0));
        assertEquals("X Axis Movement : 1.000", text(R.id.textViewIncreaseX));

        // X reaches 1 + |2-1| = 2; had the dropped 100 become the baseline, the total would have
        // reached 1 + 99 + 98 = 198 instead.
        sample(2, 0, 0);
        assertEquals("X Axis Movement : 2.000", text(R.id.textViewIncreaseX));
    }

    @Test
    public void otherSensorIsIgnored() throws Exception {
        button().performClick();
        // The sleep rules out the time gate as the reason; the gyroscope event goes straight to
        // onSensorChanged because it has no registered listener.
        Thread.sleep(10);
        activity.onSensorChanged(event(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), 50, 50, 50));

        assertEquals("0.0", text(R.id.textViewIncreaseX));
        assertEquals("", text(R.id.textViewResult));
    }

    @Test
    public void secondClickStartsScoreAfresh() throws Exception {
        button().performClick();
        sample(100, 0, 0);
        button().performClick();
        // After the restart, 105 is the new baseline and 110 adds 5. The score of 5 shows that the
        // earlier 100 was discarded.
        sample(105, 0, 0);
        sample(110, 0, 0);
        awaitWindowEnd();

        assertEquals(1, played(R.raw.endbeep));
        assertEquals("SCORE : 5", text(R.id.textViewActiveStatus));
    }
}
