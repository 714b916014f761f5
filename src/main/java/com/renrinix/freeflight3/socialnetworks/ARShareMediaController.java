/*
 * Adds a share item to a host menu and, on tap, asks the listener for media and shows the share
 * panel with it. setShareView registers this controller as the panel's listener, so the panel's
 * requests come back here. Requests to pick a Google account or to authorize the app become
 * activity launches with this class's request codes. The host must pass its own onActivityResult
 * calls to this controller so the chosen account name reaches the panel. When an upload starts the
 * panel is hidden; progress is only logged, and the end or a failure shows a short toast.
 */
package com.renrinix.freeflight3.socialnetworks;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight3.Media.R;

/**
 * Joins a screen to its share panel: the share item of the options menu asks the listener for the
 * media to share and shows the panel with it, and the panel's requests (choosing a Google account,
 * authorizing the app) go through the screen's activity and come back in onActivityResult.
 */
public class ARShareMediaController implements ARSocialNetworksShareView.ARSocialNetworksShareListener
{
    public interface ShareMediaControllerListener
    {
        /** The media to share now, or null when it is handed later through onMediaObjectReady. */
        ARMediaObject onNeedMediaObjectToShare();
    }

    private static final String TAG = ARShareMediaController.class.getSimpleName();
    /**
     * onActivityResult treats both codes alike and ignores every other code, so they must not
     * clash with codes the host uses for its own requests.
     */
    private static final int REQUEST_CODE_PICK_ACCOUNT = 7001;
    private static final int REQUEST_CODE_AUTHORIZE_APP = 7002;

    private ShareMediaControllerListener mListener;
    private ARSocialNetworksShareView mShareView;
    private MenuItem mShareItem;
    /**
     * Kept so that setMenu, which may run after setMenuVisible, applies the latest visibility to
     * the item it creates.
     */
    private boolean mMenuVisible = true;

    public void setListener(ShareMediaControllerListener listener)
    {
        mListener = listener;
    }

    public void setShareView(ARSocialNetworksShareView shareView)
    {
        mShareView = shareView;
        if (shareView != null)
        {
            // The panel stays hidden until onMediaObjectReady gets non-null media.
            shareView.setListener(this);
            shareView.setVisibility(View.GONE);
        }
    }

    public void setMenu(Menu menu)
    {
        // Each call adds another item, so calling setMenu twice on the same menu shows two share
        // items.
        mShareItem = menu.add(Menu.NONE, R.id.icon_share, Menu.NONE, "Share");
        mShareItem.setIcon(android.R.drawable.ic_menu_share);
        mShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mShareItem.setVisible(mMenuVisible);
        mShareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                share();
                return true;
            }
        });
    }

    public void setMenuVisible(boolean visible)
    {
        mMenuVisible = visible;
        // Before setMenu there is no item yet; the value waits in mMenuVisible.
        if (mShareItem != null)
        {
            mShareItem.setVisible(visible);
        }
    }

    /** Asks the listener for the media; a null answer waits for onMediaObjectReady. */
    public void share()
    {
        if (mListener != null)
        {
            ARMediaObject media = mListener.onNeedMediaObjectToShare();
            // A null answer shows nothing here; the caller must later pass the media to
            // onMediaObjectReady itself.
            if (media != null)
            {
                onMediaObjectReady(media);
            }
        }
    }

    public void onMediaObjectReady(ARMediaObject media)
    {
        // Without a panel, or with null media, the call does nothing and the media is not kept.
        if (mShareView != null && media != null)
        {
            mShareView.setMediaObject(media);
            mShareView.setVisibility(View.VISIBLE);
        }
    }

    public void reset()
    {
        if (mShareView != null)
        {
            mShareView.setVisibility(View.GONE);
        }
    }

    /**
     * After this, share and onActivityResult do nothing, because the listener and the panel are
     * gone.
     */
    public void dispose()
    {
        if (mShareView != null)
        {
            mShareView.setListener(null);
        }
        mShareView = null;
        mListener = null;
        mShareItem = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results are dropped, as is any result that arrives after dispose.
        if (mShareView == null || resultCode != Activity.RESULT_OK)
        {
            return;
        }
        if ((requestCode == REQUEST_CODE_PICK_ACCOUNT || requestCode == REQUEST_CODE_AUTHORIZE_APP) && data != null)
        {
            // The account name is read from the extra under AccountManager.KEY_ACCOUNT_NAME;
            // getStringExtra gives null when the result lacks it, and the panel receives that
            // null.
            mShareView.onGoogleAccountChosen(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
    }

    private void startForResult(ARSocialNetworksShareView view, Intent intent, int requestCode)
    {
        // The fragment is tried first, so the result reaches the fragment's onActivityResult. With
        // neither a fragment nor an activity, the intent is dropped without notice.
        if (view.getFragment() != null)
        {
            view.getFragment().startActivityForResult(intent, requestCode);
        }
        else if (view.getActivity() != null)
        {
            view.getActivity().startActivityForResult(intent, requestCode);
        }
    }

    private void toast(ARSocialNetworksShareView view, String text)
    {
        Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /* ARSocialNetworksShareListener */

    @Override
    public void shareViewShouldAuthorizeApp(ARSocialNetworksShareView view, Intent intentServer)
    {
        startForResult(view, intentServer, REQUEST_CODE_AUTHORIZE_APP);
    }

    @Override
    public void shareViewShouldGetAnAccount(ARSocialNetworksShareView view)
    {
        // The picker lists only accounts of type "com.google" and has no account preselected.
        startForResult(view, AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null), REQUEST_CODE_PICK_ACCOUNT);
    }

    @Override
    public void shareViewNeedAnAccount(ARSocialNetworksShareView view, int shareType)
    {
        // Needing an account is handled the same way as a request to pick one.
        shareViewShouldGetAnAccount(view);
    }

    @Override
    public void shareViewUploadStart(ARSocialNetworksShareView view, int shareType, MEDIA_TYPE_ENUM fileType, boolean warnUserAboutAppKilling)
    {
        // The panel is hidden at once; the upload goes on and later reports only through the
        // toasts below.
        view.setVisibility(View.GONE);
    }

    @Override
    public void shareViewUploadProgress(ARSocialNetworksShareView view, int percentDone)
    {
        Log.d(TAG, "upload " + percentDone + "%");
    }

    @Override
    public void shareViewUploadEnded(ARSocialNetworksShareView view)
    {
        toast(view, "Shared");
    }

    @Override
    public void shareViewUploadFailed(ARSocialNetworksShareView view, int shareType, MEDIA_TYPE_ENUM fileType, String error)
    {
        // The panel's own error text is shown when it gives one.
        toast(view, error != null ? error : "Sharing failed");
    }

    @Override
    public void shareViewIsHiddenByInterceptor(ARSocialNetworksShareView view)
    {
    }
}
