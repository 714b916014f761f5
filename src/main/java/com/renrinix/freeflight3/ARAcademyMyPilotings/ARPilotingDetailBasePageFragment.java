/*
 * Serves as a base for pages nested inside an academy fragment. On create it walks up the
 * parent-fragment chain to the nearest ARAcademyFragment and keeps a weak reference to it. Each
 * accessor reads from that ancestor and falls back to null (true for isForLoginUser) when there is
 * no ancestor, it has been cleared, or it is not an ARPilotingDetailsFragment. The run-detail
 * callback is empty here for subclasses to override.
 */
package com.renrinix.freeflight3.ARAcademyMyPilotings;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyFragment;
import com.renrinix.freeflight3.ARAcademy.ARAcademyMultiFragmentController;

import java.lang.ref.WeakReference;
import java.util.List;

public class ARPilotingDetailBasePageFragment extends ARFragment implements ARPilotingDetailsFragment.onRunDetailReadyListener {
    /**
     * Weak, so the page does not keep the ancestor alive. It is cleared in both onDestroy and
     * dispose.
     */
    private WeakReference<ARAcademyFragment> attachedAcademyFragRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup runs once here. Accessors called before onCreate see a null reference and
        // return their defaults.
        attachedAcademyFragRef = new WeakReference<ARAcademyFragment>(findAttachedAcademyFragment(this));
    }

    /**
     * Recurses upward and returns the nearest ARAcademyFragment ancestor. Reaching the top with no
     * match returns null, because casting null succeeds.
     */
    private ARAcademyFragment findAttachedAcademyFragment(Fragment currentFrag){
        Fragment parentFrag = currentFrag.getParentFragment();

        if(parentFrag == null){
            //No parent fragment;
        }else if(parentFrag instanceof ARAcademyFragment){
            parentFrag = (ARAcademyFragment) parentFrag;
        }else{
            parentFrag = findAttachedAcademyFragment(parentFrag);
        }
        return (ARAcademyFragment)parentFrag;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(attachedAcademyFragRef != null){
            attachedAcademyFragRef.clear();
        }
    }

    public ARAcademyMultiFragmentController getMFC(){
        return (attachedAcademyFragRef != null && attachedAcademyFragRef.get() != null)?attachedAcademyFragRef.get().getMFC():null;
    }

    protected ARAcademyManager getAcademyManager(){
        return (attachedAcademyFragRef != null && attachedAcademyFragRef.get() != null)?attachedAcademyFragRef.get().getAcademyManager():null;
    }

    /**
     * Data comes back only when the found ancestor is itself an ARPilotingDetailsFragment.
     * Otherwise the result is null.
     */
    protected List<ARPilotingDetailsFragment.PilotingMediaItem> getMediaItemList(){
        return (attachedAcademyFragRef != null &&
                attachedAcademyFragRef.get() != null &&
                attachedAcademyFragRef.get() instanceof ARPilotingDetailsFragment)?
                ((ARPilotingDetailsFragment)attachedAcademyFragRef.get()).getMediaItemList():
                null;
    }

    protected ARAcademyRunDetails getRunDetailsFromParentFrag(){
        return (attachedAcademyFragRef != null &&
                attachedAcademyFragRef.get() != null &&
                attachedAcademyFragRef.get() instanceof ARPilotingDetailsFragment)?
                ((ARPilotingDetailsFragment)attachedAcademyFragRef.get()).getRunDetails():
                null;
    }

    protected ARAcademyRun getRunItemFromParentFrag(){
        return (attachedAcademyFragRef != null &&
                attachedAcademyFragRef.get() != null &&
                attachedAcademyFragRef.get() instanceof ARPilotingDetailsFragment)?
                ((ARPilotingDetailsFragment)attachedAcademyFragRef.get()).getRunItem():
                null;
    }

    /**
     * Defaults to true whenever the details fragment cannot be reached.
     */
    protected boolean isForLoginUser(){
        return (attachedAcademyFragRef != null &&
                attachedAcademyFragRef.get() != null &&
                attachedAcademyFragRef.get() instanceof ARPilotingDetailsFragment)?
                ((ARPilotingDetailsFragment)attachedAcademyFragRef.get()).isForLoginUser():true;
    }

    /**
     * Empty by design here. Subclasses override it to react when run details arrive.
     */
    @Override
    public void onRunDetailReady(ARAcademyRunDetails runDetail,boolean isInitiative) {

    }

    public void dispose(){
        if(attachedAcademyFragRef != null){
            attachedAcademyFragRef.clear();
        }
    }
}
