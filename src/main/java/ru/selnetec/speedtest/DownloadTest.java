/*
 * Measures download speed as an AsyncTask. doInBackground downloads the first URL again and again,
 * discarding the data, until time milliseconds pass or the task is cancelled. Each chunk that is
 * read is published as progress. onProgressUpdate runs on the UI thread and passes it to
 * onBytesTransferred, which advances curTime, adds to the byte total, computes the speed and
 * passes it to the listener at a throttled rate. The timing fields are volatile because the
 * background loop reads them while the UI thread writes them. The result is null on success and
 * "fail" otherwise, which onPostExecute turns into true or false for the listener.
 */
package ru.selnetec.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTest extends AsyncTask<String, Integer, String> {

    private final IDownloadTestListener listener;
    /**
     * Test duration in milliseconds, compared with differences of System.currentTimeMillis values.
     */
    private final long time;

    private Context context;

    private volatile long startTime;
    private volatile long curTime;
    private volatile long timeDiff;
    private volatile long lastTime;
    private volatile long lastBytes;
    private volatile long curSpeed;
    private volatile long lastReportTime;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Minimum milliseconds between two progress reports to the listener; it is set before the task
     * runs.
     */
    private int delay;

    public DownloadTest(Context context,IDownloadTestListener listener, long time) {
        this.context = context;
        this.listener = listener;
        this.time = time;
    }

    @Override
    protected void onPreExecute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            this.delay = 40;
        else
            this.delay = 500;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Only values[0] is used, since each publishProgress call passes a single count.
        onBytesTransferred(values[0]);
    }

    /**
     * One download pass. It returns true when the stream is read to its end or stopped by the time
     * limit or cancellation, and false on a non-200 status or an exception.
     */
    private boolean currentTest (String... urls){
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection =  null;
        try {
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            input = connection.getInputStream();
            output = new NullOutputStream();

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                // curTime moves during a read loop only when progress is published, through
                // onBytesTransferred.
                if ((curTime - startTime) >= time) {
                    break;
                }
                if (isCancelled()) {
                    input.close();
                    break;
                }
                publishProgress(count);
                output.write(data, 0, count);
            }
            // потоки закрываются в finally
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    private boolean onBytesTransferred(int count) {
        curTime = System.currentTimeMillis();
        timeDiff = curTime - startTime;
        lastBytes += count;
        // Bits per second averaged since lastTime, which is set only at the start, e.g. 250000
        // bytes after 2000 ms gives 8*250000/2 = 1000000. On the first call, 0 bytes over 0 ms is
        // NaN, which rounds to 0.
        curSpeed = Math.round(8 * (float) lastBytes / (((float)(curTime - lastTime)) / 1000f));
        if (listener != null) {
            // Throttles listener calls to at most one per delay milliseconds; lastReportTime starts
            // at 0, so the first call always goes through.
            if ((curTime - lastReportTime) > this.delay) {
                listener.OnDownloadTestProgress(curSpeed, timeDiff);
                lastReportTime = curTime;
            }
        }

        return timeDiff <= time;

    }

    @Override
    protected String doInBackground(String... urls) {

        // Resets all counters so that each run measures from its own start.
        startTime = System.currentTimeMillis();
        curTime = startTime;
        lastTime = curTime;
        lastBytes = 0;
        curSpeed = 0;
        lastReportTime = 0;
        boolean success = true;

        while (((curTime - startTime) < time) && !isCancelled()){
            // Publishing 0 bytes refreshes curTime through onBytesTransferred before each download
            // pass.
            publishProgress(0);
            // One failed pass marks the whole test failed, even if later passes succeed.
            success &= currentTest(urls);
            // Set here directly because progress updates reach the UI thread asynchronously, and
            // the loop condition needs the current time.
            curTime = System.currentTimeMillis();
        }

        // The dialog has to be built on the UI thread, and the cast requires the context to be an
        // Activity.
        if(!success){
            ((Activity)context).runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Не удалось провести тестирование")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
            return "fail";
        }
        return  null;
    }

    @Override
    protected void onPostExecute(String result) {
        if(listener != null) {
            if (result != null) {
                listener.OnDownloadTestComplete(false);
            }else{
                listener.OnDownloadTestComplete(true);
            }
        }
    }
}
