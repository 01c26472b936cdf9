/*
 * Runs HTTP GET requests and image downloads on background AsyncTasks and delivers each result as
 * a Message to a caller-supplied Handler. request maps an integer code to an endpoint path on the
 * server returned by MapUtils.serverUrl, appends the parameters as a query string and returns the
 * decoded response text. loadImage fetches a bitmap from an absolute URL. In both cases msg.what
 * echoes the caller's code, so one Handler can tell several requests apart.
 */
package app.map.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import kr.ac.zenvodor.map.MapUtils;

public class MapRequester {

    public static final String TAG = "r3.t";

    /**
     * One-shot text request; the Message carries the body in obj, 1 or 0 for HTTP 200 in arg1, the
     * status code in arg2 and the query parameters in its data Bundle.
     */
    private class RequestTask extends AsyncTask<Void, Void, Message> {
        private Handler handler;
        private int what;
        private String url;
        private Map<String, String> params;

        RequestTask(int what, String url, Map<String, String> params, Handler h) {
            this.what = what;
            this.url = url;
            handler = h;
            this.params = params;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Message doInBackground(Void... args) {
            // Created before the try, so the caller still receives a Message with what set if the
            // request throws; in that case arg1 and arg2 stay 0 and obj stays null.
            Message msg = new Message();
            msg.what = what;
            HttpURLConnection httpConn = null;
            BufferedReader in = null;
            try {
                String url = this.url;
                // With a null or empty map the URL is used unchanged and no data Bundle is
                // attached.
                if (params != null && params.size() > 0) {
                    Uri.Builder ub = Uri.parse(url).buildUpon();
                    // Keeps a copy of the sent parameters so the Handler can see which query
                    // produced this response.
                    Bundle b = new Bundle();
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        ub = ub.appendQueryParameter(e.getKey(), e.getValue());
                        b.putString(e.getKey(), e.getValue());
                    }
                    msg.setData(b);
                    url = ub.build().toString();
                }

                URL urlObj = new URL(url);

                httpConn = (HttpURLConnection) urlObj.openConnection();
                // Both connect and read time out after 10 seconds; a timeout surfaces as an
                // IOException and follows the catch path.
                httpConn.setConnectTimeout(10000);
                httpConn.setReadTimeout(10000);

                int resCode = httpConn.getResponseCode();

                // A non-200 body is read from the error stream so the server's text still arrives.
                // Both streams are decoded as EUC-KR. With no error stream the body is empty.
                if (resCode == HttpURLConnection.HTTP_OK) // response
                {
                    in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "euc-kr"));
                } else if (httpConn.getErrorStream() != null) // fail to response
                {
                    in = new BufferedReader(new InputStreamReader(httpConn.getErrorStream(), "euc-kr"));
                }

                // readLine drops line breaks, so a multi-line body arrives joined into one string.
                StringBuffer sb = new StringBuffer();
                String line = null;
                while (in != null && (line = in.readLine()) != null) {
                    sb.append(line);
                }

                msg.arg1 = (resCode == HttpURLConnection.HTTP_OK) ? 1 : 0;
                msg.arg2 = resCode;
                msg.obj = sb.toString();
                Log.d(TAG, "RequestUrlGetAsyncTask:id=" + msg.what + " resCode="
                        + resCode + " msg=" + msg.obj);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
            return msg;
        }

        /**
         * Runs on the UI thread; clearing the handler makes the Message go out at most once and
         * drops the reference to the caller.
         */
        @Override
        protected void onPostExecute(Message msg) {
            if (msg != null && handler != null) {
                handler.sendMessage(msg);
                handler = null;
            }
            params = null;
        }
    }

    /**
     * One-shot image download; obj holds the Bitmap or null, arg2 passes the caller's arg back
     * unchanged.
     */
    private class BitmapTask extends AsyncTask<String, Void, Message> {
        private int what;
        private Handler handler;
        private int arg;
        private String url;

        BitmapTask(int what, String url, Handler h, int arg) {
            this.what = what;
            this.handler = h;
            this.arg = arg;
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Message doInBackground(String... args) {
            Message msg = new Message();
            msg.what = what;
            // Set to 1 whether or not the download succeeded, so the receiver must test obj for
            // null.
            msg.arg1 = 1;
            msg.arg2 = arg;
            msg.obj = fetchBitmap(url);
            return msg;
        }

        @Override
        protected void onPostExecute(Message msg) {
            if (msg != null && handler != null) {
                handler.sendMessage(msg);
                handler = null;
            }
        }
    }

    /**
     * The endpoint is chosen by what, so the same code both picks the URL and identifies the
     * reply.
     */
    public void request(int what, Map<String, String> params, Handler handler) {
        String url = buildUrl(what);
        new RequestTask(what, url, params, handler).execute();
    }

    /**
     * The url is used as given, with no server prefix or query parameters added.
     */
    public void loadImage(int what, String url, int arg, Handler h) {
        new BitmapTask(what, url, h, arg).execute();
    }

    /**
     * Appends the path for a known code to the server URL; for example 4110 yields serverUrl plus
     * "/api/bus/search.action", the same as 4101. Any unlisted code returns the bare server URL.
     */
    private String buildUrl(int code) {
        String baseUrl = MapUtils.serverUrl();
        switch(code) {
            case 4097:
                baseUrl += "/api/menu.action";
                break;
            case 4099:
                baseUrl += "/api/search.action";
                break;
            case 4101:
            case 4110:
                baseUrl += "/api/bus/search.action";
                break;
            case 4102:
            case 4104:
                baseUrl += "/api/ceremony.action";
                break;
            case 4103:
                baseUrl += "/api/ceremony/category.action";
                break;
            case 4105:
                baseUrl += "/api/report.action";
                break;
            case 4106:
                baseUrl += "/api/common/upload.action";
                break;
            case 4107:
                baseUrl += "/api/notice.action";
                break;
            case 4108:
                baseUrl += "/api/traffic/tanslateWgaCong.action";
                break;
            case 4109:
                baseUrl += "/api/beacon/zonebeacon.action";
                break;
        }
        return baseUrl;
    }

    private Bitmap fetchBitmap(String href) {
        HttpURLConnection conn = null;
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            URL url = new URL(href);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Returning here still runs the finally block, so the connection is disconnected.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            is = conn.getInputStream();
            // BitmapFactory returns null when the stream cannot be decoded, which passes through
            // as a null result.
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
        }
        return bitmap;
    }
}
