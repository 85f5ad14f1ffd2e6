package ru.selnetec.speedtest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import org.apache.http.entity.mime.content.FileBody;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a file as multipart form data to the url again and again until the time is up, and
 * reports the average upload speed. Params: url, form field name (null gives "file"), file path.
 */
public class UploadTestv2 extends AsyncTask<String, Long, String> {

    private final IUploadTestListener listener;
    private final long time;

    private Context context;

    private long startTime;
    private long sentBytes;
    private long lastReportTime;

    private int delay;

    public UploadTestv2(Context context, IUploadTestListener listener, long time) {
        this.context = context;
        this.listener = listener;
        this.time = time;
    }

    @Override
    protected void onPreExecute() {
        // Minimum gap, in milliseconds, between progress reports, as in DownloadTest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            this.delay = 40;
        else
            this.delay = 500;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        onBytesTransferred(values[0]);
    }

    private boolean currentTest(String url, String field, File file) {
        HttpURLConnection connection = null;
        try {
            CustomMultiPartEntity entity = new CustomMultiPartEntity(new IProgressListener() {
                private long last;

                @Override
                public void transferred(long num) {
                    // CountingOutputStream reports the running total of this pass.
                    publishProgress(num - last);
                    last = num;
                }
            });
            entity.addPart(field, new FileBody(file));

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            long length = entity.getContentLength();
            if (length >= 0) connection.setFixedLengthStreamingMode(length);
            else connection.setChunkedStreamingMode(0);

            OutputStream output = connection.getOutputStream();
            try {
                entity.writeTo(output);
            } finally {
                output.close();
            }
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    private void onBytesTransferred(long count) {
        long curTime = System.currentTimeMillis();
        long timeDiff = curTime - startTime;
        sentBytes += count;
        if (timeDiff <= 0) return;
        // Average bits per second since the start.
        long curSpeed = Math.round(8 * (float) sentBytes / (timeDiff / 1000f));
        if (listener != null && (curTime - lastReportTime) > this.delay) {
            listener.OnUploadTestProgress(curSpeed, timeDiff);
            lastReportTime = curTime;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        startTime = System.currentTimeMillis();
        sentBytes = 0;
        lastReportTime = 0;

        String url = params.length > 0 ? params[0] : null;
        String field = params.length > 1 && params[1] != null ? params[1] : "file";
        File file = params.length > 2 && params[2] != null ? new File(params[2]) : null;
        boolean success = url != null && file != null && file.isFile();

        // Stops at the first failed pass.
        while (success && (System.currentTimeMillis() - startTime) < time && !isCancelled()) {
            success = currentTest(url, field, file);
        }

        if (!success) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage("Не удалось провести тестирование")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.create().show();
                }
            });
            return "fail";
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            listener.OnUploadTestComplete(result == null);
        }
    }
}
