/*
 * Stand-in for the B4A runtime's HTTP client (own code, java.net): Execute fetches off the main thread and raises
 * <event>_responsesuccess(response, task), or <event>_responseerror(reason, status, task) on any failure
 * (bad address, I/O, status >= 300), on the main thread.
 */
package anywheresoftware.b4a.http;

import anywheresoftware.b4a.BA;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClientWrapper {
    private String event;

    public void Initialize(String eventName) {
        event = eventName.toLowerCase(BA.cul);
    }

    public boolean Execute(final BA ba, final HttpUriRequestWrapper request, final int task) {
        new Thread(new Runnable() {
            public void run() {
                int status = -1;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(request.url).openConnection();
                    c.setConnectTimeout(30000);
                    c.setReadTimeout(30000);
                    status = c.getResponseCode();
                    if (status >= 300)
                        throw new java.io.IOException("HTTP " + status + " " + c.getResponseMessage());
                    InputStream in = c.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;)
                        body.write(buffer, 0, n);
                    in.close();
                    HttpResponeWrapper response = new HttpResponeWrapper();
                    response.body = body.toByteArray();
                    ba.raiseEventFromDifferentThread(event + "_responsesuccess", response, task);
                } catch (Exception e) {
                    // The error event receives reason, status and task only, unlike the B4A HTTP
                    // library, whose ResponseError sub also receives the response as its first
                    // argument.
                    ba.raiseEventFromDifferentThread(event + "_responseerror", String.valueOf(e), status, task);
                }
            }
        }).start();
        return true;
    }

    public static class HttpUriRequestWrapper {
        private String url;

        public void InitializeGet(String url) {
            this.url = url;
        }
    }

    public static class HttpResponeWrapper {
        private byte[] body;

        /** Copies the body to the stream (closing it if asked), then raises <event>_streamfinish(success, task). */
        public void GetAsynchronously(final BA ba, final String eventName, final OutputStream out,
                final boolean close, final int task) {
            new Thread(new Runnable() {
                public void run() {
                    boolean success = true;
                    try {
                        out.write(body);
                        if (close)
                            out.close();
                    } catch (Exception e) {
                        success = false;
                    }
                    ba.raiseEventFromDifferentThread(eventName.toLowerCase(BA.cul) + "_streamfinish", success, task);
                }
            }).start();
        }
    }
}
