/*
 * Uploads a video file to YouTube in two HTTP steps, and reports through the listener instead of
 * throwing. signIn must first fetch an OAuth token, which every request sends as a bearer header.
 * uploadVideo first posts the title, description, tags and privacy as JSON, and the response's
 * Location header gives the session URL. The file is then sent there with PUT in 64 KiB chunks,
 * with a progress call after each one. cancelUpload may be called from another thread and takes
 * effect before the next chunk.
 */
package com.renrinix.freeflight3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a video to YouTube with the account's OAuth token (resumable upload of the Data API).
 * Like ARPicasaManager, failures are reported through the listener, not thrown.
 */
public class ARYoutubeManager
{
    /**
     * Calls are made on the thread that runs signIn or uploadVideo.
     */
    public static interface ARYoutubeManagerListener
    {
        public void youtubeManagerAppShouldBeAllowed(ARYoutubeManager youtubeManager, Intent intent);
        public void youtubeManagerAuthNeeded(ARYoutubeManager youtubeManager);
        public void youtubeManagerUploadInProgress(ARYoutubeManager youtubeManager, String videoPath, float progress);
        public void youtubeManagerUploadDone(ARYoutubeManager manager, String videoPath, String videoUrl);
        public void youtubeManagerUploadFailed(String filepath);
    }

    private static final String TAG = "ARYoutubeManager";
    /**
     * The JSON body must hold exactly the parts named here, snippet and status.
     */
    private static final String UPLOAD_URL = "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status";
    private static final String VIDEO_URL_PREFIX = "https://www.youtube.com/watch?v=";

    private final ARYoutubeManagerListener mListener;
    /**
     * Set only by signIn; while it is null, uploadVideo reports failure at once.
     */
    private String mToken;
    /**
     * Volatile because cancelUpload runs on another thread than the loop that checks it.
     */
    private volatile boolean mCanceled;

    public ARYoutubeManager(ARYoutubeManagerListener listener)
    {
        mListener = listener;
    }

    /** Gets the upload token; blocks on the network, so it must not run on the main thread. */
    public boolean signIn(Context context, String accountName, String applicationName)
    {
        // Cleared first so that a failed sign-in cannot leave an earlier token in use.
        mToken = null;
        try
        {
            mToken = GoogleAuthUtil.getToken(context, accountName, "oauth2:https://www.googleapis.com/auth/youtube.upload");
        }
        catch (UserRecoverableAuthException e)
        {
            // The intent lets the user grant the app access; signIn can then be called again.
            mListener.youtubeManagerAppShouldBeAllowed(this, e.getIntent());
            return false;
        }
        catch (GoogleAuthException e)
        {
            Log.e(TAG, "auth failed", e);
            mListener.youtubeManagerAuthNeeded(this);
            return false;
        }
        catch (IOException e)
        {
            // A network error calls no listener; the caller sees only the false result.
            Log.e(TAG, "token request failed", e);
        }
        return mToken != null;
    }

    /** Uploads in the calling thread; without a token the upload fails at once. */
    public void uploadVideo(String filePath, String title, String description, String tags, boolean isPrivate)
    {
        // Cleared at the start, so a cancel made before this call does not stop this upload.
        mCanceled = false;
        String videoId = null;
        if (mToken != null)
        {
            try
            {
                videoId = upload(new File(filePath), title, description, tags, isPrivate);
            }
            catch (IOException | JSONException e)
            {
                Log.e(TAG, "upload failed", e);
            }
        }
        // A cancelled upload also gets here with no id and is reported as failed.
        if (videoId != null)
        {
            mListener.youtubeManagerUploadDone(this, filePath, VIDEO_URL_PREFIX + videoId);
        }
        else
        {
            mListener.youtubeManagerUploadFailed(filePath);
        }
    }

    public void cancelUpload()
    {
        mCanceled = true;
    }

    /**
     * Returns the new video's id, or null when there is no session URL, the upload is cancelled,
     * or the server answers with a non-2xx status.
     */
    private String upload(File file, String title, String description, String tags, boolean isPrivate) throws IOException, JSONException
    {
        JSONObject snippet = new JSONObject().put("title", title).put("description", description);
        // Empty pieces are dropped and the rest trimmed: "a, b,,c" gives the tags a, b and c.
        if (tags != null)
        {
            JSONArray array = new JSONArray();
            // The tags come as one comma-separated string.
            for (String tag : tags.split(","))
            {
                if (!tag.trim().isEmpty())
                {
                    array.put(tag.trim());
                }
            }
            snippet.put("tags", array);
        }
        JSONObject metadata = new JSONObject().put("snippet", snippet)
                .put("status", new JSONObject().put("privacyStatus", isPrivate ? "private" : "public"));

        // First request: the metadata; the answer's Location is where the bytes go.
        HttpURLConnection session = open(new URL(UPLOAD_URL), "application/json; charset=UTF-8");
        // The session is told the size and type of the file before any of its bytes are sent.
        session.setRequestProperty("X-Upload-Content-Length", String.valueOf(file.length()));
        session.setRequestProperty("X-Upload-Content-Type", "video/*");
        try (OutputStream out = session.getOutputStream())
        {
            out.write(metadata.toString().getBytes("UTF-8"));
        }
        // Reading a header sends the request; its status is not checked, and a missing Location
        // yields null.
        String location = session.getHeaderField("Location");
        session.disconnect();
        if (location == null)
        {
            return null;
        }

        HttpURLConnection put = open(new URL(location), "video/*");
        // open always sets POST, so the method is changed to PUT here.
        put.setRequestMethod("PUT");
        // Streams the file without buffering it in memory; the bytes written must total exactly
        // file.length().
        put.setFixedLengthStreamingMode(file.length());
        long sent = 0;
        try (InputStream in = new FileInputStream(file); OutputStream out = put.getOutputStream())
        {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                // Checked before each chunk, so a cancel stops the upload within at most 64 KiB.
                if (mCanceled)
                {
                    put.disconnect();
                    return null;
                }
                out.write(buffer, 0, read);
                // For a 10 MiB file, two full chunks give 131072 / 10485760, which is 0.0125.
                sent += read;
                // progress as a fraction of 1, as the share view reads it
                mListener.youtubeManagerUploadInProgress(this, file.getPath(), (float) sent / file.length());
            }
        }
        // A non-2xx status ends the upload as a failure without reading the body.
        if (put.getResponseCode() / 100 != 2)
        {
            return null;
        }
        try (InputStream in = put.getInputStream())
        {
            StringBuilder body = new StringBuilder();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                body.append(new String(buffer, 0, read, "UTF-8"));
            }
            // optString yields null when the response has no id, which counts as a failure.
            return new JSONObject(body.toString()).optString("id", null);
        }
    }

    private HttpURLConnection open(URL url, String contentType) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Both requests send a body, so output is enabled for every connection.
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", "Bearer " + mToken);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }
}
