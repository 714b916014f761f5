/*
 * Edits the postal part of an academy profile: street address, postal code, city and country. The
 * country list arrives asynchronously from the academy manager. The response drops the entry with
 * ISO code "XX", keeps countryList and countryStringList aligned index by index, and refills the
 * drop-down on the UI thread. The drop-down adapter holds one extra trailing entry that is hidden
 * from its count and stands for no selection, so selecting index adapter.getCount() means no
 * country is chosen. Text fields and the country selection are re-applied whenever the view, the
 * profile or the list arrives, in any order.
 */
package com.renrinix.freeflight3.ARAcademyProfileEdition;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyCountry;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyGetAllCountryListener;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyProfile;
import com.renrinix.arsdk.argraphics.ARDropDownList;
import com.renrinix.arsdk.argraphics.AREditText;
import com.renrinix.arsdk.argraphics.ARLabel;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.arplan.ARPlanTheme;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;
import java.util.Iterator;

public class ProfileEditPage3Fragment extends ProfileEditPageFragment implements ARAcademyGetAllCountryListener {
    private static final String TAG = ProfileEditPage3Fragment.class.getSimpleName();

    private AREditText address;
    private AREditText city;

    private AREditText pob;

    private ARDropDownList country;
    private ArrayAdapter<String> adapter;

    /**
     * Country objects and their printable names at matching indices; both stay null until the
     * first successful country response.
     */
    private ArrayList<ARAcademyCountry> countryList;
    private ArrayList<String> countryStringList;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View root = inflater.inflate(R.layout.aracademy_profileedit_page3, container, false);
        address = (AREditText) root.findViewById(R.id.aracademy_profileedit_page3_address);
        pob = (AREditText) root.findViewById(R.id.aracademy_profileedit_page3_pob);
        city = (AREditText) root.findViewById(R.id.aracademy_profileedit_page3_city);
        country = (ARDropDownList) root.findViewById(R.id.aracademy_profileedit_page3_country);

        address.setARTheme(ApplicationTheme.getEditTextTheme());
        pob.setARTheme(ApplicationTheme.getEditTextTheme());
        city.setARTheme(ApplicationTheme.getEditTextTheme());
        country.setARTheme(ARPlanTheme.actionDropDownListTheme());

        // The adapter's last entry is a placeholder: getCount hides it, so with n real entries,
        // positions 0 to n-1 are shown and position n is the unselected state.
        adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.ardropdownlist_item) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (position == getCount()) {
                    ((ARLabel) v).setText("");
                    ((ARLabel) v).setHint(getItem(getCount())); // "Hint to be displayed"
                }
                return v;
            }

            @Override
            public int getCount() {
                return super.getCount() - 1; // you dont display last item. It is used as hint.
            }

        };
        // Until the country list arrives the adapter holds only this string, so getCount is 0 and
        // selecting 0 selects the placeholder.
        adapter.add(getString(R.string.UT000002));
        country.setAdapter(adapter);
        country.setSelection(adapter.getCount());


        super.setTitle(getString(R.string.AC001067));
        super.setSaveButtonDisplayed(true);
        setDatas();
        return root;
    }

    @Override
    public void setAcademyProfile(ARAcademyProfile profile) {
        super.setAcademyProfile(profile);
        setDatas();
    }

    private void setDatas() {
        if (profile != null && address != null && pob != null && city != null) {
            address.setText(profile.getAddress1());
            pob.setText(profile.getPostalCode());
            city.setText(profile.getCity());
        }
        initCountryWithData();
    }

    /**
     * Selects the profile's country by its printable name, or the placeholder when the profile has
     * no country or its name is not in the list. Adapter indices match countryStringList because
     * the adapter holds those names plus one trailing entry. Nothing happens until the list, the
     * view and the profile all exist.
     */
    private void initCountryWithData() {
        if (country != null && countryStringList != null && profile != null) {
            if (profile.getCountry() != null && countryStringList.indexOf(profile.getCountry().getPrintableName()) != -1)
                country.setSelection(countryStringList.indexOf(profile.getCountry().getPrintableName()));
            else
                country.setSelection(adapter.getCount());
        }
    }

    /**
     * Copies the address fields and the selected country into the given profile.
     */
    @Override
    public ARAcademyProfile getNewAcademyProfile(ARAcademyProfile profile) {
        if (address != null)
            profile.setAddress1(address.getText().toString());
        if (pob != null)
            profile.setPostalCode(pob.getText().toString());
        if (city != null)
            profile.setCity(city.getText().toString());
        // Valid positions run from 0 to countryList.size(), where the last one is the placeholder;
        // -1 means nothing is selected. For example, with 3 countries, position 1 stores the
        // second country. Position 3 stores the entry named "Unknown Country" when the list has
        // one; otherwise the profile's country is left as it was.
        if (country != null && countryList != null && countryList.size()  >= country.getSelectedItemPosition() && country.getSelectedItemPosition() > -1) {
            if (country.getSelectedItemPosition() < countryList.size())
                profile.setCountry(countryList.get(country.getSelectedItemPosition()));
            else if (countryStringList != null && countryStringList.indexOf("Unknown Country") > -1)
                profile.setCountry(countryList.get(countryStringList.indexOf("Unknown Country")));
        }
        return profile;
    }

    @Override
    protected void onAcademyManagerUpdate() {
        ARAcademyManager academyManager = getAcademyManager();
        if (academyManager != null) {
            try {
                // The answer comes back through onGetAllCountryResponse; a thrown exception is
                // only logged, which leaves the drop-down showing the placeholder.
                academyManager.asyncGetAllCountry(this);
            } catch (ARAcademyException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onGetAllCountryResponse(ARACADEMY_ERROR_ENUM error,
                                        ArrayList<ARAcademyCountry> modelArray) {
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
            // countryList is the response's own list. Removing through the iterator below also
            // drops the "XX" entries from it, which keeps both lists aligned index by index.
            countryList = modelArray;
            countryStringList = new ArrayList<String>();
            Iterator<ARAcademyCountry> it = countryList.iterator();
            while (it.hasNext()) {
                ARAcademyCountry current = it.next();
                if (!current.getIso().equals("XX"))
                    countryStringList.add(current.getPrintableName());
                else
                    it.remove();
            }
            // The adapter and view are only touched on the UI thread. If the fragment has no
            // activity, the lists are stored but the drop-down is not refilled.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilt as all names plus one trailing placeholder entry. The selection
                        // is then re-applied, since the profile may have arrived before the list.
                        adapter.clear();
                        adapter.addAll(countryStringList);
                        adapter.add(""); // Add an empty unchoosable value for displaying hint
                        country.setAdapter(adapter);
                        initCountryWithData();
                    }
                });



        } else {
            // On error the previous lists, possibly still null, are kept.
            Log.e(TAG, "can't get country list");
        }
    }

}
