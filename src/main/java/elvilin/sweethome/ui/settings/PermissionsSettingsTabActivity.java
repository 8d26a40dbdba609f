/*
 * Shows whether storage and location permissions are held and lets the user request each missing
 * one by tapping its checkbox. Each refresh re-reads the grant state, checks and disables the box
 * of every granted permission, and sets a status line for the overall result.
 */
package elvilin.sweethome.ui.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import elvilin.sweethome.R;
import elvilin.sweethome.logic.PermissionsUtility;

public class PermissionsSettingsTabActivity extends SettingsTabActivity {

    private CheckBox mcbCheckStorage;
    private CheckBox mcbCheckLocation;



    @Override
    public void onCreate(Bundle i_ptBundle) {

        super.onCreate(i_ptBundle);

        setContentView(R.layout.tab_permissions_settings);


        mcbCheckStorage = (CheckBox)findViewById(R.id.storage_granted);
        mcbCheckLocation = (CheckBox)findViewById(R.id.location_granted);

        // Filled at once here; the base class refreshes again in onResume.
        updateTabWidgets();
    }


    @Override
    protected void updateTabWidgets() {

        // Skips the refresh until onCreate has looked up both checkboxes.
        if(mcbCheckLocation == null || mcbCheckStorage == null)
            return;

        {
            boolean hasPermission = PermissionsUtility.hasStorageAccess(this);

            mcbCheckStorage.setChecked(hasPermission);
            // A granted permission's box turns read-only, so only missing permissions can be
            // requested.
            mcbCheckStorage.setEnabled(!hasPermission);
        }
        {
            boolean hasPermission = PermissionsUtility.hasLocationAccess(this);

            mcbCheckLocation.setChecked(hasPermission);
            mcbCheckLocation.setEnabled(!hasPermission);
        }

        if (PermissionsUtility.hasAllRequiredPermissions(this)) {

            getStatusTextView().setText(getString(R.string.permissionssettingstabactivity_permissions_granted));
        } else {
            getStatusTextView().setText(getString(R.string.permissionssettingstabactivity_permissions_missing));
        }
    }

    private TextView getStatusTextView() {

        return (TextView)findViewById(R.id.t_permission_status);
    }

    /**
     * Nothing to save: the state shown comes from the system, not from mSettings.
     */
    @Override
    protected void updateSettings() {

    }

    public void onCbStorageClicked(View view) {

        // The request goes through the hosting tab activity rather than this embedded one.
        PermissionsUtility.requestStoragePermission(getParent());
    }

    public void onCbLocationClicked(View view) {

        PermissionsUtility.requestLocationPermission(getParent());
    }

}
