package com.tormerio.commons.connection;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.base.ResultInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * One request to a server. connect() runs it on the calling thread; startAsync() runs it on a
 * background thread and then tells the listener on the caller's looper. A request that got any
 * answer from the server is Finished (isSucceeded tells whether the answer was 2xx); one that got
 * none is Failed.
 */
public abstract class BaseConnection
{
    public enum ConnectionState
    {
        Init, Finished, Failed
    }

    public interface OnConnectionFinishedListener
    {
        void onConnectionFinished(BaseConnection connection);

        void onConnectionFailed(BaseConnection connection, ResultInfo resultInfo);
    }

    private volatile ConnectionState state = ConnectionState.Init;
    private ResultInfo failure;
    private OnConnectionFinishedListener listener;

    protected int responseCode;
    protected String responseMessage;
    protected String body;

    /**
     * Sends the request and fills responseCode, responseMessage and body.
     */
    protected abstract void doConnect() throws IOException;

    public void setConnectionFinishedListener(OnConnectionFinishedListener listener)
    {
        this.listener = listener;
    }

    public void connect()
    {
        try
        {
            doConnect();
            state = ConnectionState.Finished;
        }
        catch (IOException e)
        {
            failure = new ResultInfo(-1, e.toString());
            state = ConnectionState.Failed;
        }
    }

    public void startAsync()
    {
        final Handler callerHandler = new Handler(Looper.myLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                connect();
                callerHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listener == null)
                        {
                            return;
                        }
                        if (state == ConnectionState.Finished)
                        {
                            listener.onConnectionFinished(BaseConnection.this);
                        }
                        else
                        {
                            listener.onConnectionFailed(BaseConnection.this, failure);
                        }
                    }
                });
            }
        }).start();
    }

    public ConnectionState getState()
    {
        return state;
    }

    public boolean isSucceeded()
    {
        return state == ConnectionState.Finished && responseCode >= 200 && responseCode < 300;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    /**
     * The answer's body as JSON; null when there was none or it is not a JSON object.
     */
    public JSONObject getBodyJSON()
    {
        if (body == null)
        {
            return null;
        }
        try
        {
            return new JSONObject(body);
        }
        catch (JSONException e)
        {
            return null;
        }
    }
}
