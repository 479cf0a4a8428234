/*
 * Runs HTTP requests on an AsyncTask background thread and hands the status code and body text to
 * a callback when finished. Relative paths are resolved against a shared base URL, a non-empty
 * body turns the request into a POST, and 301, 302 and 303 responses are followed by hand until a
 * 200 or some other code arrives. One static CookieManager is installed as the default cookie
 * handler and also stores Set-Cookie headers from the final response, so cookies carry over
 * between tasks.
 */
package app.net;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class HttpClient {

    /**
     * Prefix for any url not starting with "http"; it must end with a slash, because the
     * constructor strips only a leading slash from the path.
     */
    public static String baseUrl = "http://api.example:58000/";
    /** One cookie store for every request, so that the cookies a response sets are sent again. */
    public static final CookieManager cookieManager = new CookieManager();

    /**
     * One request per instance: set delaySeconds, timeoutSeconds or body after construction and
     * before execute, because doInBackground reads them only then.
     */
    public static class HttpTask extends AsyncTask<String, Integer, Object> {

        public boolean verbose = false;
        public String body;
        public String url;
        public int responseCode = 0;
        public ResultCallback callback;
        public int timeoutSeconds = 0;
        public int delaySeconds = 0;
        public boolean relative = false;
        public long startTime;

        public interface ResultCallback {
            void onResult(int code, String result);
        }

        /**
         * "/list" and "list" both become baseUrl + "list" and mark the request relative; anything
         * starting with "http" is used as given.
         */
        public HttpTask(String url, ResultCallback callback) {
            if (url.startsWith("http")) {
                this.url = url;
            } else {
                this.relative = true;
                if (url.startsWith("/")) {
                    this.url = baseUrl + url.substring(1);
                } else {
                    this.url = baseUrl + url;
                }
            }

            this.callback = callback;
            this.body = "";
            this.timeoutSeconds = 0;
            System.out.println("URL: " + this.url);
            this.startTime = System.currentTimeMillis();
        }

        @Override
        public Object doInBackground(String... strings) {
            InputStream inputStream = null;
            String result = "";
            boolean followRedirect = false;
            try {
                // Optional wait before connecting, e.g. delaySeconds 3 sleeps 3000 ms on the
                // background thread.
                if (delaySeconds > 0) {
                    Thread.sleep(delaySeconds * 1000);
                }

                URL url = new URL(this.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set; zero or less keeps the connection's default,
                // and the read timeout is never changed.
                if (this.timeoutSeconds > 0) urlConnection.setConnectTimeout(this.timeoutSeconds *1000);
                // Requests built from baseUrl carry a token header; absolute urls do not.
                if(relative)
                    urlConnection.setRequestProperty("token", "");

                //SET COOKIE MANAGER
                CookieManager cm=cookieManager;
                // Accepting all cookies and making this manager the process default lets
                // HttpURLConnection store and resend cookies itself, including on the redirect
                // connections opened below.
                cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                CookieHandler.setDefault(cm);
                urlConnection.setRequestProperty("Cookie", "gyns=1; fbm=1;gew=1; sow=1; cul=1;");
                // Stored cookies are appended straight after the fixed cookie string and joined by
                // ";", so with stored cookies a and b the header ends "cul=1;a=...;b=...".
                if(cm.getCookieStore().getCookies().size() > 0 )
                    urlConnection.setRequestProperty("Cookie", urlConnection.getRequestProperty("Cookie") + TextUtils.join(";",  cm.getCookieStore().getCookies()));
                //END SET COOKIE MANAGER

                if(!body.isEmpty()) {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes(body);
                    wr.flush();
                }

                responseCode = urlConnection.getResponseCode();
                // Each 301, 302 or 303 opens a fresh GET to the Location header, with automatic
                // redirects off and without the body, token or fixed cookie header; any other
                // non-200 code ends the loop and is kept as responseCode.
                while(responseCode != HttpURLConnection.HTTP_OK) {

                    followRedirect = false;
                    if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        followRedirect = true;
                    }
                    if(!followRedirect) break;
                    String redirect = urlConnection.getHeaderField("Location");
                    url = new URL(redirect);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setInstanceFollowRedirects(false);
                    responseCode = urlConnection.getResponseCode();
                }


                do {
                    followRedirect = false;

                    if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                            || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                        followRedirect = true;
                    }

                    if(!followRedirect) break;

                    String redirect = urlConnection.getHeaderField("Location");
                    url = new URL(redirect);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setInstanceFollowRedirects(false);
                    responseCode = urlConnection.getResponseCode();
                } while(responseCode != HttpURLConnection.HTTP_OK);

                // Each Set-Cookie value of the final response is parsed and stored under one fixed
                // URI whatever host sent it, and only the first cookie parsed from each value is
                // kept.
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();

                List<String> entry = headerFields.get("Set-Cookie");
                if (entry != null)
                {
                    for (String value : entry)
                        cm.getCookieStore().add(new URI("gamovideo.com"), HttpCookie.parse(value).get(0));
                }

                inputStream = urlConnection.getInputStream();
                BufferedReader rd;
                // A gzip Content-Encoding wraps the connection's stream in a decompressor;
                // otherwise the stream is decoded as UTF-8 directly.
                if("gzip".equals(urlConnection.getContentEncoding())) {
                    rd = new BufferedReader(new InputStreamReader(new GZIPInputStream(urlConnection.getInputStream()), "UTF-8"));
                } else {
                    rd = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                }

                String line;
                StringBuilder linea = new StringBuilder();
                // Rebuilds the body line by line with "\n" and then drops the last one, so
                // "a\r\nb\n" becomes "a\nb".
                while ((line = rd.readLine()) != null) {
                    linea.append(line).append("\n");
                }

                if(linea.length() > 0) {
                    linea.deleteCharAt(linea.length() - 1);
                }
                result = linea.toString();

                inputStream.close();

            } catch (Exception e) {
                result = "";
            }

            return new HttpResult(responseCode, result);
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground; with a null callback the result is
            // dropped.
            HttpResult r = (HttpResult) result;

            if(callback != null) {
                this.callback.onResult(r.code, r.body);
            }
        }

        /**
         * Non-static inner class, so each result holds a reference to the task that created it.
         */
        public class HttpResult {
            public int code;
            public String body;

            public HttpResult(int code, String body) {
                this.code = code;
                this.body = body;
            }
        }
    }
}
