// Stand-in for the Facebook SDK's Request (the Facebook SDK and its service are not available
// here): a Graph request needs an open session, which never exists, so each one completes with an
// error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.File;
import java.io.FileNotFoundException;

public class Request
{
    public interface Callback
    {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback
    {
        void onCompleted(GraphUser user, Response response);
    }

    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
    {
        // Only the callback is kept; the session, graph path, parameters and method are dropped.
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback)
    {
        return new Request(session, "me", null, HttpMethod.GET, new Callback()
        {
            @Override
            public void onCompleted(Response response)
            {
                if (callback != null)
                {
                    callback.onCompleted(null, response);
                }
            }
        });
    }

    public static Request newUploadPhotoRequest(Session session, File file, Callback callback) throws FileNotFoundException
    {
        checkReadable(file);
        return new Request(session, "me/photos", null, HttpMethod.POST, callback);
    }

    public static Request newUploadVideoRequest(Session session, File file, Callback callback) throws FileNotFoundException
    {
        checkReadable(file);
        return new Request(session, "me/videos", null, HttpMethod.POST, callback);
    }

    private static void checkReadable(File file) throws FileNotFoundException
    {
        if (!file.isFile() || !file.canRead())
        {
            throw new FileNotFoundException(file.getPath());
        }
    }

    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (callback != null)
                {
                    callback.onCompleted(new Response(new FacebookRequestError("No open Facebook session")));
                }
            }
        });
    }
}
