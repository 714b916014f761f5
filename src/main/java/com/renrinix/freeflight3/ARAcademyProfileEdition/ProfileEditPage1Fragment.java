/*
 * Runs the first page of the profile editor: first name, last name, status, biography and the
 * round avatar. Profile data fills the views through setDatas once both the profile and the views
 * exist. The avatar comes from the controller's cached bitmap, from a background download of the
 * profile's avatar name, or from an image the user picks from the gallery. On save,
 * getNewAcademyProfile copies the text fields into a profile, and saveProfile hands the picked
 * avatar to the controller, uploads the picked file if there is one, and reports the result once
 * to the given OnProfileSavedListener.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthUpdateAvatarListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARSpinner;
import com.renrinix.arsdk.armedia.Exif2Interface;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.io.InputStream;
import java.net.URL;

public class ProfileEditPage1Fragment extends ProfileEditPageFragment implements ARAcademyAuthUpdateAvatarListener
{
    private static final String TAG = ProfileEditPage1Fragment.class.getSimpleName();
    /**
     * Prefix joined directly to the profile's avatar value to build the download address.
     */
    private static final String URL_AVATAR = "http://academy.example/media/";

    /**
     * Request code sent with the gallery pick intent and matched in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 1;

    // UI
    private ImageView avatarImage;
    private AREditText lastName;
    private AREditText firstName;
    private AREditText status;
    private AREditText biography;
    private ARSpinner imageSpinner;

    private OnProfileSavedListener profileSavedListener;
    /**
     * Set only by a successful gallery pick. When it is non-null, saveProfile uploads that file.
     */
    private String picturePath;
    /**
     * Thumbnail of the picked image, kept for saveProfile to pass to the controller.
     */
    private Bitmap profileAvatar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.aracademy_profileedit_page1, container, false);

        firstName = (AREditText) root.findViewById(R.id.aracademy_profileedit_page1_first_name);
        lastName = (AREditText) root.findViewById(R.id.aracademy_profileedit_page1_last_name);
        status = (AREditText) root.findViewById(R.id.aracademy_profileedit_page1_status);
        biography = (AREditText) root.findViewById(R.id.aracademy_profileedit_page1_biography);
        imageSpinner = (ARSpinner) root.findViewById(R.id.academy_profiledit_avatar_page1_spinner);
        avatarImage = (ImageView) root.findViewById(R.id.aracademy_profileedit_page1_avatar);

        avatarImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(intent, RESULT_LOAD_IMAGE);
            }
        });

        firstName.setARTheme(ApplicationTheme.getEditTextTheme());
        lastName.setARTheme(ApplicationTheme.getEditTextTheme());
        status.setARTheme(ApplicationTheme.getEditTextTheme());
        biography.setARTheme(ApplicationTheme.getEditTextTheme());


        // The default image is shown until the cached or downloaded avatar replaces it.
        setDefaultAvatar();

        // Fills the views when the profile arrived before the view was created.
        setDatas();

        super.setTitle(getString(R.string.AC001067));
        super.setSaveButtonDisplayed(true);

        return root;
    }

    private void setDefaultAvatar()
    {
        setAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.aracademy_icn_profile_avatar_default), false);
    }

    private void setAvatar(Bitmap bitmap, boolean cache)
    {
        // extractThumbnail scales and center-crops to a square with this side, so a 400x300 photo
        // and a 300x400 photo both become size x size.
        int bitmapSize = (int) getResources().getDimension(R.dimen.academy_profil_avatar_size);
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, bitmapSize, bitmapSize);

        setAvatar(RoundedBitmapDrawableFactory.create(getResources(), thumbnail));

        // Caching needs a controller, and only gallery picks pass cache=true. Downloaded and
        // cached avatars are already stored in the controller.
        if (getMFC() != null)
        {
            if (cache)
            {
                profileAvatar = thumbnail;
            }
        }
    }

    private void setAvatar(RoundedBitmapDrawable roundedBitmapDrawable)
    {
        // The radius is twice the avatar side. For a 100-pixel side this gives 200, well above
        // half the thumbnail's width.
        roundedBitmapDrawable.setCornerRadius(getResources().getDimension(R.dimen.academy_profil_avatar_size) * 2);
        roundedBitmapDrawable.setAntiAlias(true);
        roundedBitmapDrawable.setDither(true);

        avatarImage.setImageDrawable(roundedBitmapDrawable);
    }

    private void setAvatar(final String url)
    {
        // The download runs on its own thread to keep network I/O off the UI thread. Any view work
        // is posted back to the UI thread.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    String avatarUrl = URL_AVATAR + url;
                    InputStream is = (InputStream) new URL(avatarUrl).getContent();

                    Bitmap downloadedBitmap = BitmapFactory.decodeStream(is);
                    is.close();

                    // Orientation is corrected using the same address the image came from.
                    final Bitmap bitmap = Exif2Interface.handleOrientation(downloadedBitmap, avatarUrl);

                    ARAcademyMultiFragmentController mfc = getMFC();

                    if (mfc != null)
                    {
                        // Stored in the controller so that later calls to setDatas use this bitmap
                        // and skip the download.
                        mfc.setARAcademyProfileAvatar(bitmap);
                    }

                    // The fragment may have been detached during the download. In that case the
                    // bitmap stays only in the controller.
                    if (getActivity() != null)
                    {
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setAvatar(bitmap, false);
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    // Any failure only logs a warning and leaves the current avatar in place.
                    Log.w(TAG, "Can't get user avatar");
                }
                finally
                {
                    // Runs on both success and failure, so the spinner never stays up after the
                    // thread ends.
                    hideSpinner();
                }
            }
        }).start();
    }

    private void hideSpinner()
    {
        // Called from the download thread, which may outlive the activity.
        if (getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    imageSpinner.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data)
        {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // Resolves the picked content URI to a file path through the media DATA column. The
            // path is used both for decoding and for the later upload.
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Each dimension is halved, so a 4000x3000 photo decodes as 2000x1500 and uses a
            // quarter of the memory.
            options.inSampleSize = 2; // 1/2 resolution

            Bitmap profileImageBitmap = BitmapFactory.decodeFile(picturePath, options);

            if (profileImageBitmap != null)
            {
                profileImageBitmap = Exif2Interface.handleOrientation(profileImageBitmap, picturePath);

                // cache=true keeps the thumbnail so that saveProfile can pass it on.
                setAvatar(profileImageBitmap, true);
            }
            else
            {
                // If the file cannot be decoded, the avatar is left unchanged, but picturePath
                // stays set.
                showDialog(R.string.UT001010, R.string.AC001082, false, null, getHideDialogListener());
                Log.e(TAG, "Error, can't set photo as avatar");
            }
        }
    }

    @Override
    public void setAcademyProfile(ARAcademyProfile profile)
    {
        super.setAcademyProfile(profile);
        // Fills the views when the view already exists. Otherwise onCreateView does it later.
        setDatas();
    }

    /**
     * Writes the edited fields into the given profile and returns that same object. Fields whose
     * view has not been created yet keep their current values.
     */
    @Override
    public ARAcademyProfile getNewAcademyProfile(ARAcademyProfile profile)
    {
        if (lastName != null)
        {
            profile.setLastName(lastName.getText().toString());
        }

        if (firstName != null)
        {
            profile.setFirstName(firstName.getText().toString());
        }

        if (status != null)
        {
            profile.setStatus(status.getText().toString());
        }

        if (biography != null)
        {
            profile.setBiography(biography.getText().toString());
        }

        return profile;
    }

    @Override
    public void saveProfile(OnProfileSavedListener profileSavedListener)
    {
        // Kept so the async avatar-upload callback can report to the same listener.
        this.profileSavedListener = profileSavedListener;

        // The controller's avatar is replaced before the upload result is known.
        if (profileAvatar != null)
        {
            ARAcademyMultiFragmentController mfc = getMFC();

            if (mfc != null)
            {
                mfc.setARAcademyProfileAvatar(profileAvatar);
            }
        }

        if (picturePath != null)
        {
            ARAcademyManager academyManager = getAcademyManager();

            if (academyManager != null)
            {
                try
                {
                    academyManager.asyncAuthUpdateAvatar(picturePath, this);
                }
                catch (ARAcademyException e)
                {
                    e.printStackTrace();
                    profileSavedListener.onError(PROFILE_SAVE_ERROR_ENUM.GENERIC_ERROR);
                }
            }
            else
            {
                profileSavedListener.onError(PROFILE_SAVE_ERROR_ENUM.GENERIC_ERROR);
            }
        }
        else
        {
            // With no picked image there is nothing to upload, so success is reported right away.
            profileSavedListener.onProfileSaved();
        }
    }

    private void setDatas()
    {
        // Runs only once both the profile and the views exist, whichever of setAcademyProfile and
        // onCreateView comes last.
        if ((profile != null) && (firstName != null) && (lastName != null) && (biography != null))
        {
            firstName.setText(profile.getFirstName());
            lastName.setText(profile.getLastName());
            status.setText(profile.getStatus());
            biography.setText(profile.getBiography());

            ARAcademyMultiFragmentController mfc = getMFC();

            // A cached avatar skips the network. Otherwise the avatar is downloaded, and the
            // spinner stays visible until the download ends.
            if ((mfc != null) && (mfc.getARAcademyProfileAvatar() != null))
            {
                setAvatar(mfc.getARAcademyProfileAvatar(), false);
                hideSpinner();
            }
            else
            {
                setAvatar(profile.getAvatar());
            }
        }
    }

    /* -------------------------------------------------------------------------------------------
     *	ARAcademyAuthUpdateAvatarListener METHODS
     * ------------------------------------------------------------------------------------------*/
    @Override
    public void onAuthUpdateAvatarResponse(ARACADEMY_ERROR_ENUM error)
    {
        // Any non-OK code, including a cancel, is reported as GENERIC_ERROR.
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
        {
            profileSavedListener.onProfileSaved();
        }
        else
        {
            profileSavedListener.onError(PROFILE_SAVE_ERROR_ENUM.GENERIC_ERROR);
        }
    }
}
