/*
 * Edits the contact part of an academy profile: email, birthday, telephone and website. Profile
 * values reach the fields through setDatas, which runs both when the view is built and when a
 * profile is set, so whichever happens last fills the form. The birthday field opens a date picker
 * that writes a short, locale-formatted date, and getNewAcademyProfile parses that same format
 * back. saveProfile only validates the email and website formats and reports the first failure to
 * the listener.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ProfileEditPage2Fragment extends ProfileEditPageFragment {
    private static final String TAG = ProfileEditPage2Fragment.class.getSimpleName();

    private AREditText email;
    private AREditText birthday;

    /**
     * Short date style in the device locale, created in onCreateView. The same instance formats
     * dates for display and parses them back, so both sides must keep using it.
     */
    private DateFormat fullDateFormat;

    private AREditText telephone;

    private AREditText website;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.aracademy_profileedit_page2, container, false);
        email = (AREditText) root.findViewById(R.id.aracademy_profileedit_page2_email);
        birthday = (AREditText) root.findViewById(R.id.aracademy_profileedit_page2_birthday);
        telephone = (AREditText) root.findViewById(R.id.aracademy_profileedit_page2_telephone);
        website = (AREditText) root.findViewById(R.id.aracademy_profileedit_page2_website);


        email.setARTheme(ApplicationTheme.getEditTextTheme());
        birthday.setARTheme(ApplicationTheme.getEditTextTheme());
        telephone.setARTheme(ApplicationTheme.getEditTextTheme());
        website.setARTheme(ApplicationTheme.getEditTextTheme());

        fullDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, getResources().getConfiguration().locale);
        setDatas();
        super.setTitle(getString(R.string.AC001067));
        super.setSaveButtonDisplayed(true);
        return root;
    }

    @Override
    public void setAcademyProfile(ARAcademyProfile profile) {
        super.setAcademyProfile(profile);
        setDatas();
    }

    /**
     * Fills the fields only once the profile and all four views exist. Because it is called from
     * both onCreateView and setAcademyProfile, it does nothing for whichever of the two comes
     * first.
     */
    private void setDatas() {
        if (profile != null && email != null && birthday != null && telephone != null && website != null) {
            if (profile.getUser() != null)
                email.setText(profile.getUser().getEmail());
            telephone.setText(profile.getPhone());
            website.setText(profile.getWebsite());

            // Starting date for the picker: today, or the stored birth date when there is one. It
            // is captured once per setDatas call and shared with the touch listener below.
            final Calendar localCalendar = Calendar.getInstance(TimeZone.getDefault());

            if (profile.getBirthDate() != null && getActivity()!= null) {
                birthday.setText(fullDateFormat.format(profile.getBirthDate()));
                localCalendar.setTime(profile.getBirthDate());
            }
            birthday.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Opens the picker on the first touch and returns true to consume that
                    // gesture; other actions return false and pass through.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view,
                                                          int year, int monthOfYear,
                                                          int dayOfMonth) {
                                        // A fresh calendar keeps the current time of day and only
                                        // replaces year, month and day. The month is zero-based in
                                        // both DatePicker and Calendar, and the short format drops
                                        // the time anyway.
                                        Calendar cal = Calendar.getInstance();
                                        cal.set(Calendar.YEAR, year);
                                        cal.set(Calendar.MONTH, monthOfYear);
                                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                        birthday.setText(fullDateFormat.format(cal.getTime()));
                                    }
                                }, localCalendar.get(Calendar.YEAR), localCalendar.get(Calendar.MONTH),
                                localCalendar.get(Calendar.DAY_OF_MONTH));
                        // Caps the picker at the present moment so a future birthday cannot be
                        // chosen.
                        datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                        datePickerDialog.show();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Writes the field values into the given profile and returns that same object, so profile must
     * be non-null. The email is only written when the profile has a user.
     */
    @Override
    public ARAcademyProfile getNewAcademyProfile(ARAcademyProfile profile) {
        if (email != null && profile.getUser() != null)
            profile.getUser().setEmail(email.getText().toString());
        if (telephone != null)
            profile.setPhone(telephone.getText().toString());
        if (website != null)
            profile.setWebsite(website.getText().toString());
        if (birthday != null) {
            try {
                // An empty or unparsable field throws ParseException, which is only logged, so the
                // previous birth date stays in the profile.
                Date birthdate = fullDateFormat.parse(birthday.getText().toString());
                profile.setBirthDate(birthdate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        return profile;
    }

    /**
     * A missing or empty email counts as valid; only a non-empty value that fails the platform
     * email pattern is invalid, for example "abc". On tab 1 the live field is checked, otherwise
     * the email already stored in the profile.
     */
    private boolean isEmailFormatInvalid() {
        boolean res = false;
        if (getCurrentTabIndex() == 1) {
            if (email == null || email.getText().toString().isEmpty() || Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches())
                res = false;
            else
                res = true;

        } else {
            if (profile == null || profile.getUser() == null || profile.getUser().getEmail() == null || profile.getUser().getEmail().isEmpty() || Patterns.EMAIL_ADDRESS.matcher(profile.getUser().getEmail()).matches())
                res = false;
            else
                res = true;
        }
        return res;
    }

    /**
     * Same rule as the email check, using the platform web URL pattern: empty passes, and a
     * non-empty value that does not match fails.
     */
    private boolean isWebsiteFormatInvalid() {
        boolean res = false;
        if (getCurrentTabIndex() == 1) {
            if (website == null || website.getText().toString().isEmpty() || Patterns.WEB_URL.matcher(website.getText().toString()).matches())
                res = false;
            else
                res = true;

        } else {
            if (profile == null || profile.getWebsite() == null  || profile.getWebsite().isEmpty() || Patterns.WEB_URL.matcher(profile.getWebsite()).matches())
                res = false;
            else
                res = true;
        }
        return res;
    }

    @Override
    public void saveProfile(OnProfileSavedListener profileSavedListener) {
        // Email is checked first, so when both values are bad only EMAIL_FORMAT is reported. Each
        // call produces exactly one listener callback, and nothing is written to the profile here.
        if (isEmailFormatInvalid())
            profileSavedListener.onError(PROFILE_SAVE_ERROR_ENUM.EMAIL_FORMAT);
        else if (isWebsiteFormatInvalid())
            profileSavedListener.onError(PROFILE_SAVE_ERROR_ENUM.WEBSITE_FORMAT);
        else
            profileSavedListener.onProfileSaved();
    }
}
