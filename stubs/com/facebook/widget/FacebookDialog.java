// Stand-in for the Facebook SDK's FacebookDialog (the Facebook SDK is not available here): the
// share dialogs live in the Facebook app, which is not on this device, so none can be presented
// and building one fails.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.util.Collection;

public class FacebookDialog
{
    public enum ShareDialogFeature
    {
        SHARE_DIALOG,
        PHOTOS,
        VIDEO
    }

    public interface Callback
    {
        void onError(PendingCall pendingCall, Exception error, Bundle data);

        void onComplete(PendingCall pendingCall, Bundle data);
    }

    public static class PendingCall
    {
        private PendingCall()
        {
        }
    }

    private FacebookDialog()
    {
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features)
    {
        // False for any features, where the SDK answers true when the Facebook app supports them.
        return false;
    }

    public PendingCall present()
    {
        return new PendingCall();
    }

    /** Common part of the share dialog builders. */
    public abstract static class Builder<B extends Builder<B>>
    {
        Builder(Activity activity)
        {
        }

        @SuppressWarnings("unchecked")
        public B setApplicationName(String applicationName)
        {
            // The name is dropped, as are the values given to every builder setter below.
            return (B) this;
        }

        public FacebookDialog build()
        {
            throw new IllegalStateException("The Facebook app is not installed: no share dialog can be shown");
        }
    }

    public static class ShareDialogBuilder extends Builder<ShareDialogBuilder>
    {
        public ShareDialogBuilder(Activity activity)
        {
            super(activity);
        }

        public ShareDialogBuilder setLink(String link)
        {
            return this;
        }

        public ShareDialogBuilder setName(String name)
        {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture)
        {
            return this;
        }

        public ShareDialogBuilder setCaption(String caption)
        {
            return this;
        }
    }

    public static class PhotoShareDialogBuilder extends Builder<PhotoShareDialogBuilder>
    {
        public PhotoShareDialogBuilder(Activity activity)
        {
            super(activity);
        }

        public PhotoShareDialogBuilder addPhotoFiles(Collection<File> photos)
        {
            return this;
        }
    }

    public static class VideoShareDialogBuilder extends Builder<VideoShareDialogBuilder>
    {
        public VideoShareDialogBuilder(Activity activity)
        {
            super(activity);
        }

        public VideoShareDialogBuilder addVideoFile(File video)
        {
            return this;
        }
    }
}
