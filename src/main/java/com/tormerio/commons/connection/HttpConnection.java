/*
 * doConnect opens an HttpURLConnection, sets the method and the redirect flag, and writes the JSON
 * body for POST only. It then stores the response code, message and body in BaseConnection's
 * fields and disconnects. An IOException thrown here is what BaseConnection.connect turns into the
 * Failed state.
 */
package com.tormerio.commons.connection;

import com.tormerio.commons.connection.http.HttpRequest;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP request whose body, if given, is sent as JSON.
 */
public class HttpConnection extends BaseConnection
{
    private final String url;
    private final HttpRequest.HttpMethod method;
    private final JSONObject requestBody;
    /**
     * Applies to this connection only, through setInstanceFollowRedirects.
     */
    private final boolean followRedirects;

    public HttpConnection(String url, HttpRequest.HttpMethod method, JSONObject requestBody)
    {
        // By default redirects are followed.
        this(url, method, requestBody, true);
    }

    /**
     * @param followRedirects whether a redirect answer is followed to its new location
     */
    public HttpConnection(String url, HttpRequest.HttpMethod method, JSONObject requestBody, boolean followRedirects)
    {
        this.url = url;
        this.method = method;
        this.requestBody = requestBody;
        this.followRedirects = followRedirects;
    }

    @Override
    protected void doConnect() throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            connection.setRequestMethod(method.name());
            connection.setInstanceFollowRedirects(followRedirects);
            // A body given with GET is never sent.
            if (requestBody != null && method == HttpRequest.HttpMethod.POST)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream())
                {
                    // Sent as UTF-8, matching the charset named in the header.
                    out.write(requestBody.toString().getBytes("UTF-8"));
                }
            }
            responseCode = connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            // Codes below 400 are read from the normal stream and 4xx/5xx from the error stream,
            // which can be null. A 404 with a page sets body to the page text, and isSucceeded
            // stays false.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? null : read(in);
        }
        finally
        {
            // In finally, so the connection is released even when a read or write throws.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        }
        finally
        {
            // Closed even when a read fails midway.
            in.close();
        }
    }
}
