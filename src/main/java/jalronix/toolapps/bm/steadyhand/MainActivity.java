/*
 * Measures how steady the device is held over a five-second window by adding up the absolute
 * change between successive accelerometer samples on each axis. A tap handler resets the totals
 * and the baseline, plays a start sound, schedules a timer task and registers for accelerometer
 * events. Each accepted event adds its per-axis change since the previous sample, then refreshes
 * the axis labels and a rating text and image. After 5000 ms the timer task plays an end sound,
 * unregisters the listener and posts the final totals and an integer score to the UI thread.
 */
package jalronix.toolapps.bm.steadyhand;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ActionBarActivity implements SensorEventListener {
    /**
     * Time in milliseconds of the last accepted sample; starting at 0 lets the first event pass
     * the throttle.
     */
    private long lastUpdate = 0;
    private Timer timer;
    private Sensor senAccelerometer;
    private SensorManager senSensorManager;
    /**
     * Previous accepted sample; each new sample's change on each axis is measured against it.
     */
    private float last_x, last_y, last_z;
    private boolean baselineSet; // false until the first sample of a window gives last_x/y/z
    private float xvalue, yvalue, zvalue; // total movement in each axis
    /**
     * Sum of the three axis totals, recomputed on every accepted sample and truncated to an int
     * for the final score.
     */
    private float movementtotal = 0;

    MyTimerTask myTimerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // On a device without an accelerometer this returns null, and that null is what gets
        // passed to registerListener later.
        senAccelerometer = senSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Accuracy changes are ignored; only the raw values matter for the totals.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        Sensor mySensor = sensorEvent.sensor;
        float xchange;
        float ychange;
        float zchange;
        float x, y, z;

        // check which sensor has changed
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            x = sensorEvent.values[0];
            y = sensorEvent.values[1];
            z = sensorEvent.values[2];

            // Wall-clock time drives the throttle: with lastUpdate 1000, an event at 1005 is
            // dropped and one at 1006 is accepted.
            long curTime = System.currentTimeMillis();

            // only allow one update every 5ms.
            if ((curTime - lastUpdate) > 5) {
                lastUpdate = curTime;

                // The first sample of a window is only the baseline, so it adds no movement.
                if (!baselineSet) {
                    last_x = x;
                    last_y = y;
                    last_z = z;
                    baselineSet = true;
                }
                // Just after the baseline is set these changes are zero; otherwise, for example,
                // last_x 0.2 and x 0.5 add 0.3 to xvalue.
                xchange = Math.abs(x - last_x);
                ychange = Math.abs(y - last_y);
                zchange = Math.abs(z - last_z);

                // increments for each axis
                xvalue += xchange;
                yvalue += ychange;
                zvalue += zchange;


                final TextView textViewXAxis = (TextView) findViewById(R.id.textViewIncreaseX);
                final TextView textViewYAxis = (TextView) findViewById(R.id.textViewIncreaseY);
                final TextView textViewZAxis = (TextView) findViewById(R.id.textViewIncreaseZ);
                final TextView textViewResult = (TextView) findViewById(R.id.textViewResult);
                // For example, totals of 5, 10 and 8 give 23, which falls in the "Going Steady"
                // band.
                movementtotal = xvalue + yvalue + zvalue;
                String myresultlevel;
                final ImageView imageViewResult = (ImageView) findViewById(R.id.imageViewResult);

                // Bands are half-open: a total of exactly 20 is "Going Steady", and exactly 300 or
                // more is the last band.
                if (movementtotal < 20) {
                    myresultlevel = "Steady as a Rock!";
                    imageViewResult.setBackgroundResource(R.drawable.steadyasarock);
                } else if (movementtotal < 45) {
                    myresultlevel = "Going Steady";
                    imageViewResult.setBackgroundResource(R.drawable.goingsteady);
                } else if (movementtotal < 150) {
                    myresultlevel = "Steadyish...";
                    imageViewResult.setBackgroundResource(R.drawable.steadyish);
                } else if (movementtotal < 300) {
                    myresultlevel = "You have the shakes!";
                    imageViewResult.setBackgroundResource(R.drawable.youhavetheshakes);
                } else {
                    myresultlevel = "Earthquake ???";
                    imageViewResult.setBackgroundResource(R.drawable.earthquake);
                }


                // The axis totals keep growing through the window, so these labels show running
                // sums, not per-sample change.
                textViewXAxis.setText("X Axis Movement : " + String.format("%.3f", xvalue));
                textViewYAxis.setText("Y Axis Movement : " + String.format("%.3f", yvalue));
                textViewZAxis.setText("Z Axis Movement : " + String.format("%.3f", zvalue));
                textViewResult.setText(myresultlevel);

                // Stored only after the change is counted, so the next sample is compared with
                // this one.
                last_x = x;
                last_y = y;
                last_z = z;

            }
        }
    }

    /**
     * Starts a new reading; the View argument is the tapped view, passed in by the layout's click
     * binding.
     */
    public void takeReading(View view) {
        // reset values to zero
        xvalue = 0;
        yvalue = 0;
        zvalue = 0;
        // Makes the next accepted sample the baseline, so movement from before this reading is not
        // counted.
        baselineSet = false;

        final TextView textViewXAxis = (TextView) findViewById(R.id.textViewIncreaseX);
        final TextView textViewYAxis = (TextView) findViewById(R.id.textViewIncreaseY);
        final TextView textViewZAxis = (TextView) findViewById(R.id.textViewIncreaseZ);
        final TextView textViewActiveStatus = (TextView) findViewById(R.id.textViewActiveStatus);
        final ImageView imageViewResult = (ImageView) findViewById(R.id.imageViewResult);

        // Shows the zeroed totals, as "0.0", until the first sample arrives.
        textViewXAxis.setText(String.valueOf(xvalue));
        textViewYAxis.setText(String.valueOf(yvalue));
        textViewZAxis.setText(String.valueOf(zvalue));
        textViewActiveStatus.setText("ACTIVE");
        imageViewResult.setBackgroundResource(R.drawable.steadyasarock );

        // play sound
        MediaPlayer mp;
        mp = MediaPlayer.create(this, R.raw.startbeep);
        // Releases each player when its sound ends, so repeated readings don't keep players open.
        mp.setOnCompletionListener(player -> player.release());
        mp.start();

        // finish record in 5s
        if (timer != null) {
            // Stops an earlier reading's pending task, so it cannot end this new window early.
            timer.cancel();
        }

        // A new Timer is needed because a cancelled java.util.Timer cannot schedule further tasks.
        timer = new Timer();
        myTimerTask = new MyTimerTask();
        timer.schedule(myTimerTask, 5000);


        // register for change to the sensor record it
        senSensorManager.registerListener(this, senAccelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);

    }

    /**
     * Runs on the timer's thread; unregistering stops the totals from changing after the window
     * ends.
     */
    public void finishedReading() {

        MediaPlayer mp;
        mp = MediaPlayer.create(this, R.raw.endbeep);
        mp.setOnCompletionListener(player -> player.release());
        mp.start();

        senSensorManager.unregisterListener(this);

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer and unregistering stop the task and sensor events from reaching the
        // activity after it is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        senSensorManager.unregisterListener(this);
        super.onDestroy();
    }

    /**
     * Fires once, 5000 ms after a reading starts, and closes that reading.
     */
    class MyTimerTask extends TimerTask {

        public void run() {
            finishedReading();
            // Label updates are posted to the UI thread because views must not be touched from the
            // timer thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    final TextView textViewXAxis = (TextView) findViewById(R.id.textViewIncreaseX);
                    final TextView textViewYAxis = (TextView) findViewById(R.id.textViewIncreaseY);
                    final TextView textViewZAxis = (TextView) findViewById(R.id.textViewIncreaseZ);
                    final TextView textViewActiveStatus = (TextView) findViewById(R.id.textViewActiveStatus);

                    textViewXAxis.setText("X Axis Movement : " + String.format("%.3f", xvalue));
                    textViewYAxis.setText("Y Axis Movement : " + String.format("%.3f", yvalue));
                    textViewZAxis.setText("Z Axis Movement : " + String.format("%.3f", zvalue));
                    // The cast truncates toward zero, so a total of 23.9 gives a score of 23.
                    int myscore = (int) movementtotal;
                    textViewActiveStatus.setText("SCORE : " + String.valueOf(myscore));

                }

            });
        }
    }


}
