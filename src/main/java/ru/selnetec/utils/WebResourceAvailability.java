/*
 * Diagnoses connectivity by running four kinds of checks in sequence on a background task: ICMP
 * ping, plain HTTP, HTTPS and DNS resolution. Each check only writes its outcome to the log, and
 * runCheck reports nothing back. The target lists come from system properties holding
 * comma-separated values, with built-in defaults, and are read once when the class loads. The
 * caller's a_param is used only as a label in each log line, and a null value just drops that
 * label.
 */
package ru.selnetec.utils;

import android.annotation.SuppressLint;

import com.orhanobut.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.selnetec.threading.BackgroundTask;
import ru.selnetec.threading.TaskManager;

public class WebResourceAvailability {
    private static final int CONNECT_TIMEOUT_WEB_REQUEST = 3000;
    private static final String TAG = "WebResourceAvailability";
    private String mParam;

    /**
     * Only these three status codes count as reachable in checkUrlAvailability.
     */
    private static final int HTTP_RESPONSE_OK = 200;
    private static final int HTTP_RESPONSE_MOVED_PERMANENTLY = 301;
    private static final int HTTP_RESPONSE_MOVED_OR_FOUND = 302;

    private static final List<String> ICMP_RESOURCES = Collections.singletonList(System.getProperty("lk.check.ping", "8.8.8.8"));
    private static final List<String> HTTP_RESOURCES = Arrays.asList(System.getProperty("lk.check.http", "http://login.operator.example,http://api-maps.yandex.ru,http://api.appmetrica.yandex.ru").split(","));
    private static final List<String> HTTPS_RESOURCES = Arrays.asList(System.getProperty("lk.check.https", "https://login.operator.example,https://api-maps.yandex.ru,https://api.appmetrica.yandex.ru").split(","));
    private static final List<String> DNS_RESOURCES = Arrays.asList(System.getProperty("lk.check.dns", "login.operator.example,api.appmetrica.yandex.ru,api-maps.yandex.ru").split(","));

    public WebResourceAvailability(String a_param) {
        this.mParam = a_param;
    }

    public void setParam(String a_param) {
        this.mParam = a_param;
    }

    /**
     * The checks run one after another inside the task, so a slow target delays all the later
     * ones. exec returns null, and postExec ignores it.
     */
    @SuppressLint("StaticFieldLeak")
    public static void runCheck(final String a_param){

        TaskManager.execTask( new BackgroundTask(){

            @Override
            protected Boolean exec() {
                for(String res : ICMP_RESOURCES){
                    ICMPCheckReachability(a_param, res);
                }

                for (String res : HTTP_RESOURCES){
                    checkUrlAvailability(res, a_param);
                }

                for (String res : HTTPS_RESOURCES){
                    checkUrlAvailability(res, a_param);
                }

                for (String res : DNS_RESOURCES){
                    checkDnsAvailability(res, a_param);
                }
                return null;
            }

            @Override
            protected void postExec(Boolean a_result) {}

        });
    }

    /**
     * A resolved address that is empty is routed into the unknown-host branch, so it is logged as
     * an error just like a failed lookup.
     */
    private static void checkDnsAvailability(String a_webResource, String a_param){
        String LOG_MSG = "";
        try {
            InetAddress hostForDNS = InetAddress.getByName(a_webResource);
            String dnsResult = hostForDNS.getHostAddress();

            if(dnsResult != null && !dnsResult.equals("")){
                LOG_MSG = (a_param == null ? "checkWebResources: resource(DNS " + a_webResource + "), ip: " + dnsResult : "checkWebResources(" + a_param + "): resource(DNS " + a_webResource + "), ip: " + dnsResult);

            } else {
                throw new UnknownHostException();
            }

        } catch (UnknownHostException a_e) {
            LOG_MSG = (a_param == null ? "checkWebResources: resource(DNS " + a_webResource + ") - error: " + a_e.getMessage() : "checkWebResources(" + a_param + "): resource(DNS " + a_webResource + ") - error: " + a_e.getMessage());

        } catch (IOException a_e) {
            LOG_MSG = (a_param == null ? "checkWebResources: resource(DNS " + a_webResource + ") - error: " + a_e.getMessage() : "checkWebResources(" + a_param + "): resource(DNS " + a_webResource + ") - error: " + a_e.getMessage());
        }
        Logger.t(TAG).d(LOG_MSG);
    }

    @SuppressLint("StaticFieldLeak")
    private static void checkUrlAvailability(String a_url, String a_param) {
        HttpURLConnection urlConn = null;
        BufferedInputStream in = null;
        String LOG_MSG;
        try {

            urlConn = (HttpURLConnection) new URL(a_url).openConnection();
            urlConn.setConnectTimeout(CONNECT_TIMEOUT_WEB_REQUEST);
            urlConn.setReadTimeout(CONNECT_TIMEOUT_WEB_REQUEST);
            int code = urlConn.getResponseCode();

            try {
                in = new BufferedInputStream(urlConn.getInputStream());
            } catch (IOException a_e) {
                new BufferedInputStream(urlConn.getErrorStream()).close();
            } catch (Exception a_e){
                // ignore
            }

            if((code == HTTP_RESPONSE_OK) || (code == HTTP_RESPONSE_MOVED_PERMANENTLY) || (code == HTTP_RESPONSE_MOVED_OR_FOUND)){
                LOG_MSG = a_param == null ? "checkWebResources: resource(" + a_url + ") - is reachable with code(" + code + ")" : "checkWebResources(" + a_param + "): resource(" + a_url + ") - is reachable with code(" + code + ")";
            } else {
                LOG_MSG = a_param == null ? "checkWebResources: resource(" + a_url + ") - is not reachable with code(" + code + ")" : "checkWebResources(" + a_param + "): resource(" + a_url + ") - is not reachable with code(" + code + ")";
            }
        } catch (Exception a_e){
            LOG_MSG = a_param == null ? "checkWebResources: resource(" + a_url + ") - is not reachable.Error - " + a_e.getMessage() : "checkWebResources(" + a_param + "): resource(" + a_url + ") - is not reachable. Error - " + a_e.getMessage();
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (Exception a_e) {
                    // ignore
                }
            }

            // Disconnecting in finally releases the connection on both the success and the failure
            // paths.
            if(urlConn != null) {
                urlConn.disconnect();
            }
        }
        Logger.t(TAG).d(LOG_MSG);
    }

    /**
     * Runs the shell command "ping -c 10" against a_address and blocks until it exits. The output
     * is read only for exit value 0. Exit value 1 is logged as a failure to create the ping, and
     * any other value as an unknown host. Only one of out and error is filled, so the log line
     * carries either the ping output or the error text. The process is destroyed in finally, even
     * after an exception.
     */
    private static void ICMPCheckReachability(String a_resource, String a_address){
        String LOG_MSG;
        StringBuilder traceRoute = new StringBuilder();

        Process process = null;
        try {
            process = Runtime.getRuntime().exec("ping -c 10 " + a_address);
            process.waitFor();
            int exitValue = process.exitValue();
            String error = "";
            String out = "";

            if(exitValue == 0) {
                InputStreamReader tracerouteReader = new InputStreamReader(process.getInputStream());
                BufferedReader bufferedtracerouteReader = new BufferedReader(tracerouteReader);

                String line;
                while ((line = bufferedtracerouteReader.readLine()) != null) {
                    traceRoute.append(line).append("\n");
                }

                out = getPingStats(traceRoute.toString());

                tracerouteReader.close();
                bufferedtracerouteReader.close();
            } else if(exitValue == 1){
                error = "failed, can`t create ping";
            } else {
                error = "error, no such icmp host";
            }

            LOG_MSG = (a_resource == null ? "checkWebResources: resource(" + a_address + ")  - " + "\n" + out + error : "checkWebResources(" + a_resource + "): resource(" + a_address + ") - " + "\n" + out + error);

        } catch (Exception e) {
            LOG_MSG = (a_resource == null ? "checkWebResources: resource(" + a_address + ")  - error:\n" + e.getMessage() : "checkWebResources(" + a_resource + "): resource(" + a_address + ") - error:\n" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        Logger.t(TAG).d(LOG_MSG);
    }

    /**
     * Returns the whole ping output when it contains the summary line "packets transmitted".
     * Otherwise it returns a short phrase: "unknown host" if that text appears, or a generic
     * error.
     */
    private static  String getPingStats(String a_traceRoute){
        String result;
        if(a_traceRoute.contains("packets transmitted")){
            result = a_traceRoute;
        } else if(a_traceRoute.contains("unknown host")){
            result = "unknown host";
        } else{
            result = "unknown error in getPingStats";
        }
        return result;
    }
}
