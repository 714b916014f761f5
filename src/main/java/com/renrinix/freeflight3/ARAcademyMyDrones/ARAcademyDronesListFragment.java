/*
 * Shows drones in a list fed by ARAcademyDronesAdapter, merging drones returned by the academy
 * service with serials stored locally that are not yet sent. A load starts on a successful
 * connection response, or when the fragment is shown again with FLAG_REFRESH_DATAS in its
 * arguments. The load reads the local serials, shows a cancellable dialog and requests the list
 * asynchronously; the response then rebuilds the shared datas list on the UI thread. Row buttons
 * come back through the adapter listener: register and rename open ARAcademyAddDronePager with a
 * bundle describing the drone. Delete first asks for confirmation, then either removes a local
 * entry from preferences or asks the service to delete a saved drone, which triggers a reload.
 */
package com.renrinix.freeflight3.ARAcademyMyDrones;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthDeleteDroneListener;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetListDronesListener;
import com.renrinix.arsdk.aracademy.ARAcademyDrone;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFontUtils;
import com.renrinix.arsdk.argraphics.ARTheme;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;
import com.renrinix.freeflight3.ARAcademy.welcome.ARWelcomeAdacemyFragment;
import com.renrinix.freeflight3.academy.R;
import com.renrinix.freeflight3.utils.ApplicationTheme;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ARAcademyDronesListFragment extends ARAcademyFragment implements
		ARAcademyDronesAdapter.ARAcademyDronesAdapterClickListener,
		ARAcademyAuthGetListDronesListener, ARAcademyAuthDeleteDroneListener {
	
	private static final String TAG = ARAcademyDronesListFragment.class.getSimpleName();
	
	/**
	 * These are bundle keys. The FLAG keys steer fragments, and the DRONE keys carry the selected
	 * drone's fields to ARAcademyAddDronePager.
	 */
	public static final String FLAG_REFRESH_DATAS = "FLAG_REFRESH_DATAS";
	public static final String FLAG_USE_PAGER = "FLAG_USE_PAGER";
	public static final String FLAG_RENAME_DRONE = "FLAG_RENAME_DRONE";
	public static final String DRONE_PRODUCT_ID = "DRONE_PRODUCT_ID";
	public static final String DRONE_SERIAL = "DRONE_SERIAL";
	public static final String DRONE_STYLE = "DRONE_STYLE";
	public static final String DRONE_NICK_NAME = "DRONE_NICK_NAME";
	public static final String DRONE_OPTIN = "DRONE_OPTIN";
	
	private ListView listView;
	private ARAcademyDronesAdapter adapter;
	/**
	 * This is the same list object the adapter was built on. Clearing and refilling it and then
	 * calling notifyDataSetChanged updates the rows, and adapter.remove also removes from it.
	 */
	private List<ARAcademyDrone> datas;
	/**
	 * Pending local serials, rebuilt before each request. The list response removes the serials it
	 * already contains, leaving only those to show as local entries.
	 */
	private List<String> localSerials;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater
					.inflate(R.layout.aracademy_drones_list, container, false);
		
		listView = (ListView) root.findViewById(R.id.list);
		
		// apply font
		ARFontUtils.applyFont(getActivity(), root);
		
		datas = new ArrayList<>();
		adapter = new ARAcademyDronesAdapter(getActivity(), datas);
		adapter.setARAcademyDronesAdapterClickListener(this);
		listView.setAdapter(adapter);
		
		if (getARActivity() != null && getARActivity().getActionBar() != null) {
			getARActivity().getActionBar().show();
			getARActivity().setTitle(getResources().getString(R.string.AC003000));
		}
		return root;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The refresh flag is consumed after one reload so that later show events do not fetch
		// again. getArguments() must be non-null here.
		if (!hidden && getArguments().containsKey(FLAG_REFRESH_DATAS)) {
			getDroneList();
			getArguments().remove(FLAG_REFRESH_DATAS);
		}
		else if (hidden) {
			hideDialog();
		}
	}
	
	private void retrieveLocalDatas() {
		localSerials = new ArrayList<String>();
		// Pending serials are those in serialsNotYetSent minus those in serialsSent; for example,
		// {A, B} and {B} give [A]. A missing set counts as empty.
		SharedPreferences activationPreferences = getActivity().getSharedPreferences("activation", Context.MODE_PRIVATE);
		Set<String> serialsAlreadySent = activationPreferences.getStringSet("serialsSent", null);
		Set<String> serialsToSend = activationPreferences.getStringSet("serialsNotYetSent", null);

		if (serialsToSend != null)
			localSerials.addAll(serialsToSend);
		if (serialsAlreadySent != null)
			localSerials.removeAll(serialsAlreadySent);
	}
	
	@Override
	protected void onConnectionResponse(ARACADEMY_ERROR_ENUM error) {
		super.onConnectionResponse(error);
		
		if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)
			getDroneList();
	}
	
	/**
	 * Get the list of drones
	 */
	private void getDroneList() {
		
		// Without an academy manager nothing happens, and no dialog is shown.
		if (getAcademyManager() != null) {
			// Local serials are refreshed before the request so that the response handler merges
			// against current values.
			retrieveLocalDatas();
			try {
				// display msg
                OnClickListener cancelListener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						// close dialog
						hideDialog();
						returnToAcademyWelcome();
					}
				};
                // The dialog's cancel button closes it and returns to the welcome screen. On
                // success the dialog is hidden again when the list response arrives.
                showDialog(R.string.AC003010, null, true, cancelListener, null);
				getAcademyManager().asyncAuthGetListDrones(this);
			} catch (ARAcademyException e) {
				handleAcademyError(e.getError());
			}
		}
	}
	
	@Override
    public void onRegisterButtonClick(final int position) {
		Bundle b = new Bundle();
		b.putInt(DRONE_PRODUCT_ID, datas.get(position).getProductId());
		b.putString(DRONE_SERIAL, datas.get(position).getSerial());
		// Registering always sets opt-in to true and rename to false. Renaming instead passes the
		// drone's stored opt-in.
		b.putBoolean(DRONE_OPTIN, true);
		b.putBoolean(FLAG_USE_PAGER, false);
		b.putBoolean(FLAG_RENAME_DRONE, false);
		b.putInt(DRONE_STYLE, datas.get(position).getProductStyle());
        getMFC().showAcademyFrag(ARAcademyAddDronePager.class, false, b);
	}

	@Override
	public void onDeleteButtonClick(final int position) {
		
		OnClickListener okListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
				deleteDrone(position);
			}
		};
		
		// Deletion happens only from the OK button of this confirmation dialog. The position is
		// captured when the dialog opens.
		showDialog(R.string.AC003022, R.string.AC003019,
				false, getHideDialogListener(), okListener);
	}
	
	@Override
	public void onRenameButtonClick(int position) {
		Bundle b = new Bundle();
		b.putInt(DRONE_PRODUCT_ID, datas.get(position).getProductId());
		b.putString(DRONE_SERIAL, datas.get(position).getSerial());
		b.putBoolean(DRONE_OPTIN, datas.get(position).getOptin());
		b.putBoolean(FLAG_USE_PAGER, false);
		b.putBoolean(FLAG_RENAME_DRONE, true);
		b.putInt(DRONE_STYLE, datas.get(position).getProductStyle());
		getMFC().showAcademyFrag(ARAcademyAddDronePager.class, false, b);
	}
	
	private void deleteDrone(int position) {
		if (adapter != null) {
			final ARAcademyDrone droneToDelete = adapter.getItem(position);
			// An unsaved entry (empty nickname) is removed locally without a service call. Its
			// serial leaves serialsNotYetSent, and the preference key named by that serial is
			// removed as well.
			if (droneToDelete.getNickname().isEmpty()) {
				SharedPreferences activationPreferences = ARApplication.getAppContext().getSharedPreferences(
		        		"activation", Context.MODE_PRIVATE);
				Set<String> serialsToSend = activationPreferences.getStringSet("serialsNotYetSent", null);
				
				if (serialsToSend != null) {
					// the returned set must not be modified in place, work on a copy
					serialsToSend = new HashSet<>(serialsToSend);
					serialsToSend.remove(droneToDelete.getSerial());
					SharedPreferences.Editor editor = activationPreferences.edit();
					editor.putStringSet("serialsNotYetSent", serialsToSend);
					editor.remove(droneToDelete.getSerial());
					editor.commit();
				}
				
				// This path removes the row directly; no reload is requested.
				adapter.remove(droneToDelete);
				adapter.notifyDataSetChanged();
			}
			else if (getAcademyManager() != null) {
				try {
					// A saved drone is deleted through the service, and the result arrives in
					// onAuthDeleteDroneResponse.
					showDialog(R.string.AC003022, null, true, getHideDialogListener(), null);
					if (droneToDelete != null) {
						getAcademyManager().asyncAuthDeleteDrone(droneToDelete.getSerial(), droneToDelete, this);
					}
					else {
						displayDeleteDroneError();
					}
				} catch (ARAcademyException e) {
					handleAcademyError(e.getError());
				}
			}
		}
	}

	@Override
	public void onAuthDeleteDroneResponse(ARACADEMY_ERROR_ENUM error) {
		// On success the whole list is fetched again instead of just removing the row, so the
		// display matches the service.
		if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK)	{			
			getDroneList();	
		}
		else {
			displayDeleteDroneError();
		}
	}

	private void displayDeleteDroneError() {
		
		OnClickListener okListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
				returnToAcademyWelcome();
			}
		};

		// This error dialog has no cancel action. Its OK button closes the dialog and returns to
		// the welcome screen.
		showDialog(R.string.AC003022, R.string.AC003024,
				false, null, okListener);
	}

	@Override
	public void onAuthGetListDronesResponse(ARACADEMY_ERROR_ENUM error,
			ArrayList<ARAcademyDrone> modelArray) {
		if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
			Log.e(TAG, "Get drone error : " + error);
			handleAcademyError(error);
		} else {
			if (getActivity() != null) {
	            List<ARAcademyDrone> tempDatas = new ArrayList<>();
				for (ARAcademyDrone drone: modelArray) {
					// SkyController products are left out of the list.
					if (ARDiscoveryService.getProductFromProductID(drone.getProductId()) != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
						// A serial the service already returned is removed from localSerials so
						// that it is not added a second time as a local entry.
						int indexOfLocalSerial = localSerials.indexOf(drone.getSerial());
						if (indexOfLocalSerial != -1)
							localSerials.remove(indexOfLocalSerial);
						tempDatas.add(drone);
					}
				}
				
				SharedPreferences deviceControllerPreferences = getActivity().getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
				SharedPreferences stylePreferences = getActivity().getSharedPreferences("PRODUCT_STYLE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
				for (String serial: localSerials) {
					// A value of -1 means no product id is stored for the serial, and such serials
					// are skipped.
					int productId = deviceControllerPreferences.getInt(serial, -1);
					if (productId != -1 && ARDiscoveryService.getProductFromProductID(productId) != ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER) {
						ARAcademyDrone drone = new ARAcademyDrone();
						drone.setSerial(serial);
						drone.setProductId(productId);
						// The style is optional; without a stored value the drone keeps its
						// default style.
						int styleId = stylePreferences.getInt(serial, -1);
						if (styleId != -1) {
							drone.setProductStyle(styleId);
						}
						// Inserting at index 0 puts local entries before the service entries and
						// reverses their order. For example, localSerials [A, B] yields B, A, then
						// the service drones.
						tempDatas.add(0, drone);
					}
				}
				
				// The shared list and the adapter are changed through runOnUiThread, so the
				// adapter is updated on the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						datas.clear();
						datas.addAll(tempDatas);
						adapter.notifyDataSetChanged();
					}
				});
				
				// The loading dialog is hidden here, after the list update has been posted.
				hideDialog();
			}
		}
	}
	
	@Override
	protected ARTheme getActionBarTheme() {
		return ApplicationTheme.academyDronesTheme();
	}
	
	private void returnToAcademyWelcome() {
		
		ARAcademyMultiFragmentController mfc = getMFC();
		if (mfc != null) {
			mfc.showAcademyFrag(ARWelcomeAdacemyFragment.class, true, null);
		}
	}
}
