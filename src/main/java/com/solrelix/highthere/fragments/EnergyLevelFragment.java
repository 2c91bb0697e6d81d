/*
 * Shared base for the three-level energy selection used by registration and profile editing. On
 * resume it reads the current user's stored level and marks the matching button by comparing it
 * with the localized low, medium and high strings. setSelection keeps at most one of the three
 * buttons selected, and saveUser writes a level back through UserHelper. Subclasses supply
 * onClick.
 */
package com.solrelix.highthere.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.solrelix.highthere.R;
import com.solrelix.highthere.activities.EnergyLevelMoreInfoActivity;
import com.solrelix.highthere.model.User;
import com.solrelix.highthere.utils.UserHelper;

/**
 * Base class to reuse the energy level selection views between registration and edit profile
 */
public abstract class EnergyLevelFragment extends Fragment implements View.OnClickListener { 
 
    protected void showMoreInfo() {
        
        Intent intent = new Intent(getActivity(), EnergyLevelMoreInfoActivity.class);
        startActivity(intent);
    }
    
    /* (non-Javadoc)
    * @see android.support.v4.app.Fragment#onResume()
    */
    
    @Override
    public void onResume() {
        super.onResume();
        
        User user = UserHelper.getCurrentUser();
        String level = user.getEnergy_level();

        // Comparison ignores case, and an empty or unmatched level leaves every button as it is.
        if(!TextUtils.isEmpty(level)) {
            
            if(level.equalsIgnoreCase(getString(R.string.low))) {
                setSelection(R.id.bt_low_energy);
            } else if(level.equalsIgnoreCase(getString(R.string.medium))) {
                setSelection(R.id.bt_med_energy);
            } else if(level.equalsIgnoreCase(getString(R.string.high))) {
                setSelection(R.id.bt_high_energy);
            }
        }
    }
    
    /**
     * All three buttons are cleared before the chosen one is set, so when buttonId is one of them
     * exactly one stays selected.
     */
    protected void setSelection(int buttonId) {
        getView().findViewById(R.id.bt_low_energy).setSelected(false);
        getView().findViewById(R.id.bt_med_energy).setSelected(false);
        getView().findViewById(R.id.bt_high_energy).setSelected(false);

        getView().findViewById(buttonId).setSelected(true);
    }

    
    protected void saveUser(String level) {
        User user = UserHelper.getCurrentUser();
        user.setEnergy_level(level);

        UserHelper.saveCurrentUser(user);
        
    }

}
