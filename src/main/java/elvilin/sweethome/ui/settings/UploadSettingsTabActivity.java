/*
 * Edits the upload target settings (share, user name, password, workgroup, extended-security flag
 * and a wake-on-LAN MAC address) and reports whether the share can be reached. updateTabWidgets
 * fills the widgets from the shared mSettings object and enables them only on the home network.
 * updateSettings copies the widgets back into mSettings and commits them, so it runs before
 * verifying or browsing. The share check runs through a ShareChecker, whose callbacks update the
 * status text. Picking a share happens in a separate ShareBrowserActivity, whose result comes back
 * in onActivityResult.
 */
package elvilin.sweethome.ui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import elvilin.common.ui.ShareBrowserActivity;
import elvilin.common.util.LanUtilities;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.logic.ShareChecker;

public class UploadSettingsTabActivity extends SettingsTabActivity implements ShareChecker.Listener {
    TextView mtvStatus = null;
    /**
     * Non-null while a share check is in progress; both ShareChecker callbacks reset it to null,
     * so another check can start after that.
     */
    ShareChecker mShareChecker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_upload_settings);
        mtvStatus = (TextView) findViewById(R.id.t_upload_status);
    }

    public void onToggleAdvanced(View view) {
        super.onToggleAdvanced(findViewById(R.id.upload_advanced));
    }

    /**
     * Picks one of three status texts: off the home network, invalid share, or "checking" while a
     * check runs; if a check is already running, nothing changes, so a second tap cannot start a
     * parallel check.
     */
    private void updateStatusPart(boolean isOnHomeNetwork, boolean fForceVerify) {
        if (!isOnHomeNetwork) {
            mtvStatus.setText(getString(R.string.uploadsettingstabactivity_1));
        } else if (Settings.isValidShare(mSettings.mstrShare, true) == false) {
            mtvStatus.setText(getString(R.string.uploadsettingstabactivity_2));
        } else {
            if (mShareChecker == null) {
                mtvStatus.setText(getString(R.string.uploadsettingstabactivity_checking_status));
                mShareChecker = new ShareChecker(this, mSettings, this);
                // The check uses the remote URL and auth info built from the current mSettings, so
                // the widget values must be committed before this runs.
                ShareChecker.Params params = new ShareChecker.Params(mSettings.getRemoteURL(), mSettings.getAuthInfo(), false);
                mShareChecker.execute(params);
            }
        }
    }

    @Override
    public void onShareCheckerCancelled() {
        mShareChecker = null;
    }

    @Override
    public void onShareCheckerResult(boolean isOnline, String shareURL, String authInfo) {
        // An empty shareURL is treated as a successful connection; any other value is shown as the
        // status text unchanged.
        if (shareURL.length() == 0) {
            mtvStatus.setText(getString(R.string.uploadsettingstabactivity_connected));
        } else {
            mtvStatus.setText(shareURL);
        }
        // Passes true only for the empty-URL success case, so a failed check reports a not-OK
        // state.
        updateWidgetsNewState(shareURL.length() == 0);
        mShareChecker = null;
    }

    private void updateSharePart(boolean isOnHomeNetwork) {
        Button btnBrowse = (Button) findViewById(R.id.browse);
        TextView tvShare = (TextView) findViewById(R.id.sharetext);
        btnBrowse.setEnabled(isOnHomeNetwork);
        // With no share chosen yet, a prompt to browse is shown in place of an empty label.
        tvShare.setText(mSettings.mstrShare.length() > 0 ? mSettings.mstrShare : getString(R.string.settings_upload_browse_to_select));
    }

    private void updateCredentialsPart(boolean isOnHomeNetwork) {
        EditText edUser = (EditText) findViewById(R.id.username);
        EditText edPassword = (EditText) findViewById(R.id.password);
        edUser.setText(mSettings.mstrUserName);
        edUser.setEnabled(isOnHomeNetwork);
        edPassword.setText(mSettings.mstrPassword);
        edPassword.setEnabled(isOnHomeNetwork);
    }

    private void updateAdvancedPart(boolean isOnHomeNetwork) {
        EditText edWorkgroup = (EditText) findViewById(R.id.workgroup);
        edWorkgroup.setText(mSettings.mstrWorkgroup);
        edWorkgroup.setEnabled(isOnHomeNetwork);
        CheckBox cbUseNTLM = (CheckBox) findViewById(R.id.use_extended_security);
        cbUseNTLM.setChecked(mSettings.mbUseExtendedSecurity);
        cbUseNTLM.setEnabled(isOnHomeNetwork);
        CheckBox cbUseNTLMV2 = (CheckBox) findViewById(R.id.use_ntlm_authorization);
        cbUseNTLMV2.setEnabled(isOnHomeNetwork);
        EditText edWOL = (EditText) findViewById(R.id.advanced_wol);
        edWOL.setEnabled(isOnHomeNetwork);
        edWOL.setText(mSettings.mstrWOL);
        Button btnWOL = (Button) findViewById(R.id.b_advanced_wol_try);
        btnWOL.setEnabled(isOnHomeNetwork);
    }

    /**
     * The home-network state is read once and passed to every part, so all widgets are enabled or
     * disabled together.
     */
    protected void updateTabWidgets() {
        boolean isOnHomeNetwork = isOnHomeNetwork();
        updateStatusPart(isOnHomeNetwork, false);
        updateSharePart(isOnHomeNetwork);
        updateCredentialsPart(isOnHomeNetwork);
        updateAdvancedPart(isOnHomeNetwork);
    }

    /**
     * Reads every editable field back into mSettings before committing; the share itself has no
     * edit field here and is only changed in onActivityResult.
     */
    protected void updateSettings() {
        EditText edUser = (EditText) findViewById(R.id.username);
        EditText edPassword = (EditText) findViewById(R.id.password);
        mSettings.mstrUserName = edUser.getText().toString();
        mSettings.mstrPassword = edPassword.getText().toString();
        EditText edWorkgroup = (EditText) findViewById(R.id.workgroup);
        mSettings.mstrWorkgroup = edWorkgroup.getText().toString();
        CheckBox cbUseNTLM = (CheckBox) findViewById(R.id.use_extended_security);
        mSettings.mbUseExtendedSecurity = cbUseNTLM.isChecked();
        EditText edWOL = (EditText) findViewById(R.id.advanced_wol);
        mSettings.mstrWOL = edWOL.getText().toString();
        mSettings.commitPreferences(this);
    }

    public void onVerify(View view) {
        // Saves the typed credentials first so the check that follows uses them rather than the
        // old stored values.
        updateSettings();
        if (isOnHomeNetwork()) {
            updateStatusPart(true, true);
        }
    }

    public void onBrowse(View view) {
        updateSettings();
        Intent intent = new Intent(this, ShareBrowserActivity.class);
        intent.setPackage("elvilin.common.ui");
        intent.putExtra(ShareBrowserActivity.USER, mSettings.mstrUserName);
        intent.putExtra(ShareBrowserActivity.PASS, mSettings.mstrPassword);
        intent.putExtra(ShareBrowserActivity.SHARE, mSettings.mstrShare);
        intent.putExtra(ShareBrowserActivity.WORKGROUP, mSettings.mstrWorkgroup);
        // Request code 0 is the code that onActivityResult checks for.
        startActivityForResult(intent, 0);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            String strNewShare = intent.getStringExtra(ShareBrowserActivity.SHARE);
            // Only a changed share causes a save; picking the same share again keeps mlLatestDate
            // as it was.
            if (strNewShare.equals(mSettings.mstrShare) == false) {
                mSettings.mstrShare = strNewShare;
                // The stored date is reset to 0 whenever a different share is chosen.
                mSettings.mlLatestDate = 0;
                // Also commits the new share along with the current widget values.
                updateSettings();
            }
        }
    }

    public void onTryWOL(View view) {
        EditText edWOL = (EditText) findViewById(R.id.advanced_wol);
        String strMAC = edWOL.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The MAC address is checked before any packet is sent, so a badly formed entry yields an
        // error message and no send; a valid one shows either the sent message or the failure
        // message, depending on the result of attemptWakeOnLan.
        if (LanUtilities.isValidMacAddress(strMAC) == false) {
            builder.setMessage(getString(R.string.uploadsettingstabactivity_5) + getString(R.string.uploadsettingstabactivity_6));
        } else if (LanUtilities.attemptWakeOnLan(strMAC) == true) {
            builder.setMessage(getString(R.string.uploadsettingstabactivity_magic_packet_sent));
        } else {
            builder.setMessage(getString(R.string.uploadsettingstabactivity_8));
        }
        builder.setNeutralButton(getString(R.string.uploadsettingstabactivity_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialogObject = builder.create();
        alertDialogObject.show();
    }
}
