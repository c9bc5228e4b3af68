/*
 * Minimal HTTP helpers on plain HttpURLConnection, each running its work on a newly started
 * thread. request builds a query or body from a parameter map and hands the raw response stream to
 * an InputCallBack. Its JsonCallBack overload wraps the callback in InnerCallBack, which reads the
 * stream into one string. download writes a response to a file and reports whole-percent progress
 * to an IDownloadListener. Every callback runs on the worker thread rather than the caller's.
 */
package com.vallania.newcore.version;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpRequest {

    /**
     * Parameters go into the query string for GET and into the body for POST; for any other method
     * they are only logged. With a null or empty method the connection keeps its default method,
     * and the parameters are neither appended nor sent.
     */
    public static void request(final String url, final String method, final Map<String, String> params, final InputCallBack inputCallBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urls = url;
                    String paramsText = "";
                    if (params != null) {
                        paramsText = generateParams(params);
                        if (TextUtils.equals(method, "GET"))
                            urls = urls + "?" + paramsText;
                    }
                    print("URL：" + urls);
                    URL url = new URL(urls);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    if (!TextUtils.isEmpty(method))
                        connection.setRequestMethod(method);
                    if (params != null) {
                        if (TextUtils.equals(method, "POST")) {
                            OutputStream os = connection.getOutputStream();
                            os.write(paramsText.getBytes());
                            os.flush();
                        }
                        print("PARAMS：" + paramsText);
                    }
                    connection.connect();
                    print("RESPONSE CODE：" + connection.getResponseCode());
                    if (inputCallBack != null) {
                        // Only exactly 200 counts as success; any other code goes to failed. The
                        // stream is passed still open, and the callback must read and close it.
                        if (connection.getResponseCode() == 200) {
                            inputCallBack.succeed(connection.getInputStream(), connection.getContentLength());
                        } else {
                            inputCallBack.failed();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, such as a bad URL or a connect or read taking over 10
                    // seconds, ends in failed.
                    if (inputCallBack != null)
                        inputCallBack.failed();
                }
            }
        }).start();
    }

    public static void request(final String url, final String method, final Map<String, String> params, final JsonCallBack jsonCallBack) {
        request(url, method, params, new InnerCallBack(jsonCallBack));
    }

    /**
     * Reads every line of the stream and joins them without line breaks, then passes the single
     * string to the JsonCallBack.
     */
    public static class InnerCallBack implements InputCallBack {
        private JsonCallBack jsonCallBack;

        public InnerCallBack(JsonCallBack jsonCallBack) {
            this.jsonCallBack = jsonCallBack;
        }

        @Override
        public void succeed(InputStream inputStream, int contentLength) {
            BufferedReader br = null;
            try {
                // Decoding uses the platform default charset, which is UTF-8 on Android.
                br = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                if (jsonCallBack != null) {
                    print("RESPONSE：" + builder.toString());
                    jsonCallBack.response(builder.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (jsonCallBack != null) {
                    jsonCallBack.error();
                }
            } finally {
                // Closing the reader also closes the connection's input stream beneath it.
                close(br);
            }
        }

        @Override
        public void failed() {
            if (jsonCallBack != null) {
                jsonCallBack.error();
            }
        }
    }

    /**
     * Downloads url into apk and reports progress against Content-Length, only when the whole
     * percent rises. If each read fills the 2,048-byte buffer, a 10,000-byte file reports 20, 40,
     * 61, 81 and then 100.
     */
    public static void download(final String url, final File apk, final IDownloadListener downloadListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedInputStream bis = null;
                BufferedOutputStream bos = null;
                try {
                    print("URL：" + url);
                    URL downloadURL = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) downloadURL.openConnection();
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    connection.connect();
                    print("RESPONSE CODE：" + connection.getResponseCode());
                    // A non-200 response reports an error before the file is touched.
                    if (connection.getResponseCode() != 200) {
                        if (downloadListener != null)
                            downloadListener.onDownloadError();
                        return;
                    }
                    // An existing file is removed through PlatformUtils before a new empty one is
                    // created; the result of createNewFile is only logged.
                    if (apk.exists())
                        PlatformUtils.delete();
                    boolean createSucceed = apk.createNewFile();
                    print("LOCAL_APK：" + apk + " createSucceed: " + createSucceed);
                    bis = new BufferedInputStream(connection.getInputStream());
                    bos = new BufferedOutputStream(new FileOutputStream(apk));
                    int contentLength = connection.getContentLength();
                    byte[] buffer = new byte[2 * 1024];
                    int len;
                    int sum = 0;
                    int curProgress;
                    int preProgress = 0;
                    while ((len = bis.read(buffer)) != -1) {
                        // the file was removed elsewhere; abandon the download
                        if (!apk.exists()) {
                            // Returns without calling any listener method, so neither success nor
                            // error is reported; finally still closes both streams.
                            return;
                        }
                        sum += len;
                        curProgress = (int) ((double) sum / contentLength * 100);
                        if (curProgress > preProgress) {
                            preProgress = curProgress;
                            if (downloadListener != null) {
                                downloadListener.onDownload(preProgress);
                            }
                        }
                        // Progress is reported before the chunk is written, so a listener can see
                        // 100 just before the last bytes reach the file. Success comes only after
                        // flush.
                        bos.write(buffer, 0, len);
                    }
                    bos.flush();
                    if (downloadListener != null) {
                        downloadListener.onDownloadSuccess();
                    }
                } catch (Exception e) {
                    // Any exception, a failed write included, reports an error, and the partly
                    // written file stays on disk.
                    e.printStackTrace();
                    if (downloadListener != null)
                        downloadListener.onDownloadError();
                    print("Exception：" + e.getMessage());
                } finally {
                    close(bis);
                    close(bos);
                }
            }
        }).start();
    }

    /**
     * Close errors are swallowed, so a failure on one stream does not stop the other from closing.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins entries as key=value separated by &, dropping the trailing &; for example a=1 and b=2
     * give a=1&b=2, in the map's iteration order. Keys and values are not URL-encoded, a null
     * value appears as the text null, and a null or empty map gives an empty string.
     */
    public static String generateParams(final Map<String, String> params) {
        StringBuilder paramsText = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                paramsText.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
            if (paramsText.length() > 0) {
                paramsText = paramsText.deleteCharAt(paramsText.length() - 1);
            }
        }
        return paramsText.toString();
    }

    private static void print(String print) {
        Log.i("HmVersion", print);
    }
}
