/*
 * Runs a network speed test screen: a ping to a bound host, then a timed download, then a timed
 * upload, then a rating form, with each result stored in a SpeedTestStruct that getField reads
 * back out. Pressing start calls testPing, whose task shows a progress dialog, resolves and pings
 * the host, and on finishing calls startDownload unless it was cancelled. The download and upload
 * tests report back through the listener callbacks here, and each completion waits six seconds
 * before starting the next stage. setBindingValue supplies the URLs, ping host, labels and dialog
 * texts. The fields degree, allowAnim, pos and filename are shared between the UI thread and
 * worker threads.
 */
package templates;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.selnetec.configuration.proto.Binding;
import ru.selnetec.configuration.proto.Configuration;
import ru.selnetec.configuration.proto.Dataset;
import ru.selnetec.configuration.proto.Element;
import ru.selnetec.configuration.proto.Event;
import ru.selnetec.lk.R;
import ru.selnetec.logix.Logix;
import ru.selnetec.speedtest.DownloadTest;
import ru.selnetec.speedtest.GaugeView;
import ru.selnetec.speedtest.IDownloadTestListener;
import ru.selnetec.speedtest.IUploadTestListener;
import ru.selnetec.speedtest.RandomGeneratedInputStream;
import ru.selnetec.speedtest.SpeedTestStruct;
import ru.selnetec.speedtest.UploadTestv2;
import ru.selnetec.utils.CustomTypefaceSpan;
import ru.selnetec.utils.FontBuilder;

public class SpeedTestActivity extends ExtElement implements IDownloadTestListener, IUploadTestListener{
    /**
     * Needle offset from START_DEGREE, written by the progress callbacks; initGaugeViev also uses
     * it as the countdown value while the needle returns.
     */
    private float degree = 152;
    /**
     * Set on a background task in createUploadFile and read on the UI thread in startUpload; it
     * stays null until that task has assigned the cache file path.
     */
    private volatile String filename = null;
    private Typeface latoLight;
    private Typeface latoBold;
    private Typeface latoRegular;
    private GaugeView gaugeView;
    private Button btnStart;
    private Button btnSend;
    private Button btnAgain;
    private TextView downloadSpeed;
    private TextView uploadSpeed;
    private TextView ratingTextDounload;
    private TextView ratingTextUpload;
    private TextView inputSpeedTextView;
    private TextView outputSpeedTextView;
    private TextView ratingTextView;
    private TextView locationTextView;
    private TextView speedMainText1;
    private TextView speedMainText2;
    private ImageView point1, point2, point3, point4, point5;
    private ImageView[] points;
    private LinearLayout animLayout;
    private LinearLayout ratingLayout;
    private LinearLayout mainLayout;
    private RadioButton radio1,radio2;
    private RadioGroup radioGroup;
    private RatingBar ratingBar;
    /**
     * Index of the next progress dot to light, kept in 0..5 by the animation runnable; 5 means all
     * five are lit and the next tick clears them.
     */
    private int pos;
    /**
     * Polled by the dot animation thread on each pass; the completion callbacks and initGaugeViev
     * set it false to end that thread's loop.
     */
    private boolean allowAnim;
    /**
     * Resting needle angle; every progress angle is added to it, and initGaugeViev brings the
     * needle back to it.
     */
    private final float START_DEGREE = 151;
    /**
     * Ten seconds, passed to both tests as their run time and used to turn elapsed time into a
     * percentage for the gauge.
     */
    private final long TIME_OF_MEASHURING = 1000L * 10;
    private volatile String downloadUrl;
    private volatile String uploadUrl;

    /**
     * Created empty in init, filled by buildDialog once all three texts are bound, and shown while
     * the ping runs.
     */
    private ProgressDialog startDialog;
    private volatile String pingHost;
    /**
     * Raw output of the last ping run; it is reset to null at the start of pingUtil, so null
     * afterwards means the command produced nothing.
     */
    private String pingOutput;

    private String units;


    /**
     * Holds every result of the run (ping, both speeds, rating, indoor choice) and is what
     * getField reports.
     */
    SpeedTestStruct struct;

    /**
     * Styled dialog texts built by binding cases 48 to 50; buildDialog waits until none of the
     * three is null.
     */
    Spannable dTitle;
    Spannable dMessage;
    Spannable dCancel;

    /**
     * The current ping task, kept so that the dialog's cancel button can cancel it.
     */
    private AsyncTask<Void, Void, Integer> pingTask = null;

    /**
     * The layout is inflated into mView before init runs, because init looks up every view inside
     * mView.
     */
    public SpeedTestActivity(Context context, Element el, Configuration config) {
        super(context, el, config);
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.speedtest, null);

        init();
    }

    /**
     * Looks up the views, applies three font weights, wires the listeners and starts writing the
     * upload file; the view lookups must come first, since everything after uses those fields.
     */
    @Override
    public void init() {

        latoLight = FontBuilder.load("Lato-Light", mContext);
        latoBold = FontBuilder.load("Lato-Bold", mContext);
        latoRegular = FontBuilder.load("Lato-Regular", mContext);

        gaugeView = (GaugeView) mView.findViewById(R.id.gaugeView);
        btnStart = (Button) mView.findViewById(R.id.btnStart);
        btnSend = (Button) mView.findViewById(R.id.btnSend);
        btnAgain = (Button)mView.findViewById(R.id.btnAgain);

        downloadSpeed = (TextView)mView.findViewById(R.id.speedTxtValue1);
        uploadSpeed = (TextView)mView.findViewById(R.id.speedTxtValue2);
        ratingTextDounload = (TextView)mView.findViewById(R.id.ratingTextDownload);
        ratingTextUpload = (TextView)mView.findViewById(R.id.ratingTextUpload);

        point1 = (ImageView) mView.findViewById(R.id.point1);
        point2 = (ImageView) mView.findViewById(R.id.point2);
        point3 = (ImageView) mView.findViewById(R.id.point3);
        point4 = (ImageView) mView.findViewById(R.id.point4);
        point5 = (ImageView) mView.findViewById(R.id.point5);

        animLayout = (LinearLayout)mView.findViewById(R.id.aminContainer);
        ratingLayout = (LinearLayout)mView.findViewById(R.id.ratingLayout);
        mainLayout = (LinearLayout)mView.findViewById(R.id.mainLayout);
        radio1 = (RadioButton) mView.findViewById(R.id.radio1);
        radio2 = (RadioButton) mView.findViewById(R.id.radio2);
        radioGroup = (RadioGroup) mView.findViewById(R.id.ratingGroup);
        ratingBar = (RatingBar) mView.findViewById(R.id.ratingSpeedBar);
        inputSpeedTextView = (TextView)mView.findViewById(R.id.inputSpeedTextView);
        outputSpeedTextView = (TextView)mView.findViewById(R.id.outputSpeedTextView);
        ratingTextView = (TextView)mView.findViewById(R.id.ratingTextView);
        locationTextView = (TextView)mView.findViewById(R.id.locationTextView);

        speedMainText1 = (TextView) mView.findViewById(R.id.speedTxt1);
        speedMainText2 = (TextView) mView.findViewById(R.id.speedTxt2);

        radio1.setTypeface(latoLight);
        radio2.setTypeface(latoLight);

        inputSpeedTextView.setTypeface(latoLight);
        outputSpeedTextView.setTypeface(latoLight);

        speedMainText1.setTypeface(latoLight);
        speedMainText2.setTypeface(latoLight);

        ratingTextView.setTypeface(latoRegular);
        locationTextView.setTypeface(latoRegular);

        downloadSpeed.setTypeface(latoBold);
        uploadSpeed.setTypeface(latoBold);
        ratingTextDounload.setTypeface(latoBold);
        ratingTextUpload.setTypeface(latoBold);

        btnSend.setTypeface(latoRegular);
        btnAgain.setTypeface(latoLight);
        btnStart.setTypeface(latoRegular);


        gaugeView.setRotateDegree(START_DEGREE);



        // Array order sets the animation order: point1 lights first and point5 last.
        points = new ImageView[] {point1, point2, point3, point4, point5};

        btnStart.setVisibility(View.VISIBLE);
        // The dots stay hidden until startDownload shows them.
        animLayout.setVisibility(View.INVISIBLE);

        // The dialog starts with no texts; buildDialog adds them when the bindings arrive.
        startDialog = new ProgressDialog(mContext);

        struct = new SpeedTestStruct(mContext);

        // Recreating the activity throws away all the state of this run and gives a fresh screen
        // for a new test.
        btnAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)mContext).recreate();
            }
        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The first radio button maps to 0 and the second to 1; any other id leaves the
                // stored value alone.
                if(checkedId == radio1.getId()) struct.setIn_building(0);
                if(checkedId == radio2.getId()) struct.setIn_building(1);
            }
        });

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The rating is truncated, so 3.5 stars is stored as 3.
                struct.setRate((int)rating);
            }
        });


        // Only type 0 events are used; their action list is copied once and handed to the action
        // manager each time send is clicked. With several type 0 events, the last one's listener
        // replaces the earlier ones, and with none, send does nothing.
        for (Event ev : mConfiguration.getEventsList()) {
            switch (ev.getType()) {
                case 0:
                    final List actionList = new ArrayList<>(ev.getActionsList());
                    btnSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Logix.getInstance().getActionManager().putActions(actionList, SpeedTestActivity.this);
                        }
                    });
                    break;
            }
        }



        // Start only triggers the ping; the download begins from the ping task's onPostExecute.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTest();
            }
        });

        //CREATE UPLOAD FILE
        createUploadFile();
    }

    /**
     * Uses whatever host binding 58 has stored by the time start is pressed.
     */
    private void startTest(){
        testPing(pingHost);
    }

    @Override
    public void setBindingValue(int ID, Binding b, Dataset ds) {
        String data;
        switch (ID) {

            // This also uses the download URL as the upload URL while binding 37 has not set another.
            case 36: // download link
                // Example: if binding 37 has already set U and U differs from the old download
                // link, binding 36 with D leaves uploadUrl at U; if 37 never arrived, both become
                // D.
                if (uploadUrl == null || uploadUrl.equals(downloadUrl)) uploadUrl = getData(b, ds);
                downloadUrl = getData(b, ds);
                break;
            case 37: // upload link
                uploadUrl = getData(b, ds);
                break;
            case 45: // start button
                btnStart.setText(getData(b, ds));
                break;
            case 46: // input speed label
                data = getData(b, ds);
                inputSpeedTextView.setText(data);
                speedMainText1.setText(data);
                break;
            case 47: // output speed label
                data = getData(b, ds);
                outputSpeedTextView.setText(data);
                speedMainText2.setText(data);
                break;
            case 48: // dialog title
                data = getData(b, ds);
                // Each of the three dialog texts gets the same 1.0 scale and regular font span,
                // and each case calls buildDialog, so the binding order does not matter.
                dTitle = new SpannableString(data);
                dTitle.setSpan(new RelativeSizeSpan(1.00f), 0, dTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dTitle.setSpan(new CustomTypefaceSpan("", latoRegular), 0, dTitle.length(), 0);
                buildDialog();
                break;

            case 49: // dialog message
                data = getData(b, ds);
                dMessage = new SpannableString(data);
                dMessage.setSpan(new RelativeSizeSpan(1.00f), 0, dMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dMessage.setSpan(new CustomTypefaceSpan("", latoRegular), 0, dMessage.length(), 0);
                buildDialog();
                break;
            case 50: // dialog cancel
                data = getData(b, ds);
                dCancel = new SpannableString(data);
                dCancel.setSpan(new RelativeSizeSpan(1.00f), 0, dCancel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                dCancel.setSpan(new CustomTypefaceSpan("", latoRegular), 0, dCancel.length(), 0);
                buildDialog();
                break;
            case 51: // rating text
                ratingTextView.setText(getData(b, ds));
                break;
            case 52: // location
                locationTextView.setText(getData(b, ds));
                break;
            case 53: // radio btn 1
                radio1.setText(getData(b, ds));
                break;
            case 54: // radio btn 2
                radio2.setText(getData(b, ds));
                break;
            case 55: // btn send
                btnSend.setText(getData(b, ds));
                break;
            case 56: // btn again
                btnAgain.setText(getData(b, ds));
                break;
            case 57: // units
                units = getData(b, ds);
                // The same units string is appended to the speed texts in both completion
                // callbacks.
                gaugeView.setUnits(units);
                break;
            case 58: // ping host
                pingHost = getData(b, ds);
                break;
        }
    }

    /**
     * Applies the title, message and a negative button only when all three texts exist; being
     * called again after later bindings just sets the same values again.
     */
    private void buildDialog(){
        if(dTitle != null && dMessage != null && dCancel != null){
            startDialog.setTitle(dTitle);
            startDialog.setMessage(dMessage);
            startDialog.setButton(AlertDialog.BUTTON_NEGATIVE, dCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
                    // download is not started.
                    pingTask.cancel(true);
                }
            });
        }
    }


    @Override
    public void OnDownloadTestProgress(long length, long time) {


        // The length is divided by 1024 twice, and the result is mapped to an angle in pieces:
        // below 0.1 gives 0.1, 0.5 gives 19.5 (times 39), 2 gives 36 (times 18), and 5 or more
        // uses the log curve, so 5 gives ln(11.83) times 39.54, about 97.7.
        float mbs = (float)length / 1024 / 1024;
        double result = mbs;
        if(result < 0.1){
            degree = 0.1f;
        }
        else if(result > 0.1 && mbs <= 1){
            degree = (mbs) * 39;
        }
        else if(mbs > 1 && mbs < 5){
            degree = (mbs) * 18;
        }
        else degree = (float)(Math.log(result * 2.36595) * 39.5412);


        // The third argument is the percentage of the ten-second window plus 10; at time 5000 it
        // is 5000*100/10000 + 10 = 60, and at 10000 it is 110.
        gaugeView.setParams(START_DEGREE + degree, length, (int)((int)time * 100 / TIME_OF_MEASHURING + 10));
    }

    @Override
    public void OnDownloadTestComplete(boolean result) {
        // A failed download stops the sequence here, so the upload never starts, and the start
        // button comes back for another try.
        if(!result) {
            allowAnim = false;
            animLayout.setVisibility(View.INVISIBLE);
            btnStart.setVisibility(View.VISIBLE);
            return;
        }

        // This stops the dots and starts the needle's return, which waits one second first, so the
        // getSpeed reads below happen before the needle moves.
        allowAnim = false;
        initGaugeViev();

        struct.setDownload_speed(gaugeView.getSpeed());

        // One decimal in the default locale, e.g. 12.34 becomes "12.3" followed by a space and the
        // bound units.
        downloadSpeed.setText(String.format("%.1f", gaugeView.getSpeed()) + " " + units);

        // The six-second pause leaves time for the needle to return before the upload starts.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                startUpload();
            }
        }, 6000);
    }

    @Override
    public void OnUploadTestProgress(long length, long time) {
        // Same angle mapping as the download progress, so both stages move the needle on the same
        // scale.
        float mbs = (float)length / 1024 / 1024;
        double result = mbs;
        if(result < 0.1){
            degree = 0.1f;
        }
        else if(result > 0.1 && mbs <= 1){
            degree = (mbs) * 39;
        }
        else if(mbs > 1 && mbs < 5){
            degree = (mbs) * 18;
        }
        else degree = (float)(Math.log(result * 2.36595) * 39.5412);

        gaugeView.setParams(START_DEGREE + degree, length, (int)((int)time * 100 / TIME_OF_MEASHURING + 10));
    }

    @Override
    public void OnUploadTestComplete(boolean result) {
        // A failed upload leaves the rating screen hidden and brings the start button back.
        if(!result) {
            allowAnim = false;
            animLayout.setVisibility(View.INVISIBLE);
            btnStart.setVisibility(View.VISIBLE);
            return;
        }

        // Same ending as the download: stop the dots, return the needle, then store and show the
        // speed.
        allowAnim = false;
        initGaugeViev();

        struct.setUpload_speed(gaugeView.getSpeed());

        uploadSpeed.setText(String.format("%.1f", gaugeView.getSpeed()) + " " + units);

        // The rating screen appears six seconds after a successful upload.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                showRatingScreen();
            }
        }, 6000);
    }


    /**
     * Shows the dots, hides start and runs the download on the thread pool executor rather than
     * the serial one used by pingTask and createUploadFile, so it is not queued behind them.
     */
    private void startDownload(){
        animLayout.setVisibility(android.view.View.VISIBLE);
        btnStart.setVisibility(android.view.View.INVISIBLE);
        startAnim();

        degree = 151;
        new DownloadTest(mContext,this, TIME_OF_MEASHURING).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadUrl);

    }

    /**
     * Sends the cache file written by createUploadFile; filename is still null if that task has
     * not assigned the path yet.
     */
    private void startUpload(){
        startAnim();
        new UploadTestv2(mContext, this, TIME_OF_MEASHURING).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uploadUrl, null, filename);

    }

    /**
     * Defaults the form to five stars and the first radio button; when these change the current
     * value, the listeners from init write rate 5 and in_building 0 into struct until the user
     * picks otherwise.
     */
    private void showRatingScreen(){
        ratingBar.setRating(5);
        radio1.setChecked(true);
        // Copies the text already shown, so the form shows the same rounded values and units.
        ratingTextDounload.setText(downloadSpeed.getText().toString());
        ratingTextUpload.setText(uploadSpeed.getText().toString());


        // The gauge layout is removed, leaving only the rating form.
        mainLayout.setVisibility(View.GONE);
        ratingLayout.setVisibility(View.VISIBLE);


    }

    /**
     * A worker thread posts the runnable to the UI thread every 300 ms; each tick lights the next
     * dot, and the tick after all five are lit clears them. Because the runnable keeps pos between
     * 0 and 5, the loop ends only when allowAnim turns false.
     */
    private void startAnim() {
        new Thread() {
            public void run() {
                allowAnim = true;

                final Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        if(pos == 5){
                            points[0].setImageResource(R.drawable.speed_test_point_light);
                            points[1].setImageResource(R.drawable.speed_test_point_light);
                            points[2].setImageResource(R.drawable.speed_test_point_light);
                            points[3].setImageResource(R.drawable.speed_test_point_light);
                            points[4].setImageResource(R.drawable.speed_test_point_light);
                            pos = 0;
                        }
                        else{
                            points[pos].setImageResource(R.drawable.speed_test_point);
                            pos++;
                        }
                    }
                };

                // Restarts at the first dot each time an animation begins.
                pos = 0;
                while (pos < 6) {
                    if(!allowAnim) return;
                    try {
                        ((Activity) mContext)
                                .runOnUiThread(run);
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    /**
     * On AsyncTask's default executor, copies the stream built with 1024 * 1024 into a fixed cache
     * file in 10240-byte chunks. It runs from init and again on each ping, so every run overwrites
     * the same file.
     */
    private void createUploadFile(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = new RandomGeneratedInputStream(1024L * 1024L);
                FileOutputStream outputStream=null;
                try {
                    File fileDir = new File(((Activity) mContext).getCacheDir(), "cacheUploadFile.tmp");
                    // The path is published before any bytes are written.
                    filename = fileDir.getAbsolutePath();
                    outputStream=new FileOutputStream(fileDir);
                    byte[] buffer = new byte[10240];
                    int len;
                    try {
                        try {
                            while ((len = inputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, len);
                            }
                            outputStream.flush();
                        } finally {
                            // The inner finally closes the output even if a read or write fails;
                            // the outer finally closes the input in every case, including when the
                            // file cannot be opened.
                            outputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });

    }

    /**
     * A worker thread stops the dots, waits one second, then on KitKat and later steps the needle
     * down one degree every 15 ms until it reaches 151; from 251 that is 100 steps, about 1.5 s.
     * Earlier versions jump straight to START_DEGREE.
     */
    public void initGaugeViev(){
        new Thread() {
            public void run() {
                allowAnim = false;

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // The countdown starts from the needle's current rotation, so it continues
                    // from wherever the last progress callback left it.
                    degree = gaugeView.getRotateDegree();
                    while (degree > 151) {
                        ((Activity) mContext)
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        gaugeView.setRotateDegree(degree);
                                    }
                                });
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        degree--;
                    }
                }
                else {
                    ((Activity) mContext)
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    gaugeView.setRotateDegree(START_DEGREE);
                                }
                            });
                }

            }
        }.start();
    }

    /**
     * Runs the system ping with four packets, reads all of its output and returns the number from
     * the first "time=... ms" match as a string. For a reply line ending "time=23.4 ms" it returns
     * "23.4"; if the command fails or nothing matches, it returns "0".
     */
    private String pingUtil(String server) {
        pingOutput = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("/system/bin/ping -c 4 " + server);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            int read;
            char[] buffer = new char[4096];
            StringBuilder output = new StringBuilder();
            try {
                while ((read = reader.read(buffer)) > 0) {
                    output.append(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
            pingOutput = output.toString();
            System.out.println("output = " + pingOutput);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The process is destroyed whether or not reading succeeded.
            if (process != null) process.destroy();
        }

        // no output yet when the ping command could not be run
        if (pingOutput == null) {
            return "0";
        }

        // Matches digits, any number of dots, then optional digits, so both "23" and "23.4" are
        // captured.
        Pattern pattern = Pattern.compile("time=(\\d+\\.*\\d*) ms");
        Matcher matcher = pattern.matcher(pingOutput);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "0";
    }

    /**
     * onPreExecute shows the dialog; the background step rewrites the upload file, resolves the
     * host, pings the address and rounds the time; onPostExecute dismisses the dialog, stores the
     * ping and starts the download unless the task was cancelled.
     */
    private void testPing(final String host){
        pingTask = new AsyncTask<Void,Void,Integer>() {
            boolean isCanceled = false;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(mContext != null)
                    startDialog.show();
            }

            @Override
            protected Integer doInBackground(Void... params) {
                // This queues another write of the cache file; with the default serial executor it
                // runs only after this task ends.
                createUploadFile();
                InetAddress inetAddress = null;
                String address = "";

                try {
                    inetAddress = InetAddress.getByName(host);
                    if (inetAddress != null) address = inetAddress.getHostAddress();
                } catch (UnknownHostException unknownHostException) {
                    unknownHostException.printStackTrace();
                }
                // The address stays empty when resolution fails; the task then returns null and no
                // ping time is stored.
                if (!address.isEmpty()) {
                    String pingTime = pingUtil(address);
                    if(pingTime != "0"){
                        // Rounded to the nearest whole number, e.g. "23.4" gives 23 and "23.5"
                        // gives 24.
                        return Math.round(Float.valueOf(pingTime));
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer pingTime) {

                // The ping time is stored only while the dialog is still showing; the download
                // start below does not depend on the dialog.
                if(startDialog != null && startDialog.isShowing()){
                    startDialog.dismiss();
                    super.onPostExecute(pingTime);
                    if(pingTime != null){
                        System.out.println("ping time: " + pingTime);
                        struct.setPing_time(pingTime);
                    }
                }

                // isCanceled is set only by onCancelled below.
                if(!isCanceled)
                    startDownload();
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                this.isCanceled = true;
            }
        };
         pingTask.execute();

    }

    /**
     * Failed bindings change nothing, so the affected labels and URLs keep their earlier values.
     */
    @Override
    public void failBinding(Binding pBinding) {

    }

    /**
     * Ids 0 to 3 and 38 to 44 come from struct, with numbers turned into strings through
     * String.valueOf; every other id keeps the value from the superclass.
     */
    @Override
    public String getField(int id) {
        String value = super.getField(id);

        switch (id) {
            case 0:
                value = String.valueOf(struct.getDownload_speed());
                break;
            case 1:
                value = String.valueOf(struct.getUpload_speed());
                break;
            case 2:
                value = String.valueOf(struct.getRate());
                break;
            case 3:
                value = String.valueOf(struct.getIn_building());
                break;
            case 38:
                value = String.valueOf(struct.getPing_time());
                break;
            case 39:
                value = struct.getDevice_producer();
                break;
            case 40:
                value = struct.getDevice_model();
                break;
            case 41:
                value = struct.getNetwork_type();
                break;
            case 42:
                value = String.valueOf(struct.getLat());
                break;
            case 43:
                value = String.valueOf(struct.getLon());
                break;
            case 44:
                value = struct.getImei();
                break;
        }

        return value;
    }
}
