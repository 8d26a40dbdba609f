package elvilin.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import jcifs.context.SingletonContext;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import elvilin.common.CommonErrUtil;
import elvilin.common.CommonURLUtil;
import elvilin.sweethome.R;
import elvilin.sweethome.logic.SmbUtility;

/**
 * Browse the SMB network for a share or folder
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ShareBrowserActivity extends Activity {
    // Fields
    private BrowserParams mParams = new BrowserParams("", "", "", "");
    /**
     * The AsyncTask
     */
    private Browser mBrowser;
    /**
     * Handle to the 'Select' button
     */
    private Button mSelectButton;

    /**
     * Handle Activity-Create event
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base method
        super.onCreate(savedInstanceState);

        // Inflate the content
        setContentView(R.layout.browser_activity);

        // Get the ListView
        ListView list = getListView();

        // Set an 'Empty' Message Adapter
        list.setAdapter(new ArrayAdapter<>(this, R.layout.browser_list_item, getNothingToDisplay()));
        // Disabled so the placeholder lines cannot be clicked: the click handler would append
        // their text to the share path.
        list.setEnabled(false);

        // Handle list filtering
        list.setTextFilterEnabled(true);

        // Handle Select-Button
        mSelectButton = findViewById(R.id.browser_activity_select_button);
        mSelectButton.setEnabled(false);

        // Other Initializations
        Intent intent = getIntent();
        // An empty SHARE starts at the network root (see isRoot); the other extras go into the
        // credentials for every non-root listing.
        mParams.mstrUserName = intent.getStringExtra(USER);
        mParams.mstrPassword = intent.getStringExtra(PASS);
        mParams.mstrSharePath = intent.getStringExtra(SHARE);
        mParams.mstrWorkgroup = intent.getStringExtra(WORKGROUP);
        if (intent.hasExtra(BACKGROUND)) {
            getWindow().setBackgroundDrawableResource(intent.getIntExtra(BACKGROUND, 0));
        }

        // Handle ListItem is clicked
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int n, long id) {
                // Async Browse
                if (mBrowser == null) {
                    // Every row layout used here is a TextView, so the row text is the folder name
                    // shown.
                    String strPath = ((TextView) v).getText().toString();
                    // The clicked name is appended to the current path, so the next listing is one
                    // level deeper.
                    mParams.mstrSharePath += strPath;
                    mBrowser = new Browser();
                    mBrowser.execute(mParams);
                }
            }
        });
    }

    // Intent extra keys; SHARE is also the key of the returned result.
    public static final String WORKGROUP = "workgroup";
    public static final String SHARE = "share";
    public static final String USER = "user";
    public static final String BACKGROUND = "bg";
    public static final String PASS = "pass";

    /**
     * Show an async result
     *
     * @param result BrowserResult
     */
    protected void onBrowserResult(BrowserResult result) {
        // Refresh location
        setLocationText(mParams.mstrSharePath.length() == 0 ? getString(R.string.browser_activity_looking_up) : mParams.mstrSharePath); //IP or Host

        // Handle result
        if (result.mException != null) {
            // Nothing to display
            getListView().setAdapter(new ArrayAdapter<>(this, R.layout.browser_list_item, getNothingToDisplay()));
            getListView().setEnabled(false);

            // Disable the Select-Button
            mSelectButton.setEnabled(false);

            // Show the error
            String strErr = getString(R.string.browser_activity_failed) + ": " + CommonErrUtil.stripErr(result.mException.getMessage());
            // Exact class match, so subclasses of SmbException get no cause detail appended.
            if (result.mException.getClass() == jcifs.smb.SmbException.class) {
                SmbException ex1 = (SmbException) result.mException;
                if (ex1.getCause() != null && ex1.getCause().getMessage() != null) {
                    strErr += " (" + CommonErrUtil.stripErr(ex1.getCause().getMessage()) + ")";
                }
            }
            setMessage(strErr);
        } else if (result.mvecResults.length > 0) {
            // Successful results
            getListView().setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, result.mvecResults));
            getListView().setEnabled(true);

            // Enable the Select-Button
            mSelectButton.setEnabled(result.mbSelectable);

            // Hint
            setMessage(result.mbSelectable ? R.string.browser_activity_select_folder_or_ok : R.string.browser_activity_select_folder);
        } else {
            // Nothing to display
            getListView().setAdapter(new ArrayAdapter<>(this, R.layout.browser_list_item, getNothingToDisplay()));
            getListView().setEnabled(false);

            // Enable the Select-Button
            mSelectButton.setEnabled(result.mbSelectable);

            // Hint
            setMessage(result.mbSelectable ? R.string.browser_activity_select_ok : R.string.browser_activity_nothing_to_select);

            // Suggest manual IP
            if (mParams.mstrSharePath.length() == 0 && result.mvecResults.length == 0) {
                Toast.makeText(this, R.string.browser_activity_suggest_manual_ip, Toast.LENGTH_LONG).show();
            }
        }

        // Clear
        mBrowser = null;
    }

    /**
     * Show the location full path text
     *
     * @param strText String
     */
    protected void setLocationText(String strText) {
        // Show result
        TextView textLocation = findViewById(R.id.browser_activity_location);
        textLocation.setText(strText);
    }

    /**
     * Is main level?
     *
     * @return boolean
     */
    protected boolean isRoot() {
        // Compute
        return mParams.mstrSharePath.length() == 0;
    }

    /**
     * Get the browser list
     *
     * @return ListView
     */
    public ListView getListView() {
        // Retrieve
        return findViewById(R.id.browser_list);
    }

    /**
     * Handle 'Select' Button
     *
     * @param view Button
     */
    public void onSelect(View view) {
        // Fill Output
        Intent data = new Intent();
        // Returns the folder being listed, not the highlighted row.
        data.putExtra(SHARE, mParams.mstrSharePath);
        // Getting back
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Manual IP Edit
     *
     * @param view Button
     */
    public void onManualIP(View view) {
        Intent iStartManual = new Intent(this, ShareBrowserManualIPActivity.class);
        iStartManual.setPackage("elvilin.common.ui");
        // Passes the current path so the editor can split the host from the rest and keep the
        // rest.
        iStartManual.putExtra(ShareBrowserManualIPActivity.IP, mParams.mstrSharePath);
        startActivityForResult(iStartManual, 0);
    }

    /**
     * Handle the result of the manual IP edit
     *
     * @param requestCode int
     * @param resultCode  int
     * @param data        Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Base method
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != 0) {
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        String strIP = data.getStringExtra(ShareBrowserManualIPActivity.IP);
        // An unchanged address needs no listing of its own; onResume still starts one for the
        // current path.
        if (strIP.equals(mParams.mstrSharePath)) {
            return;
        }
        setMessage("Checking " + strIP + " ...");
        mParams.mstrSharePath = strIP;

        // Async Browse
        if (mBrowser == null) {
            mBrowser = new Browser();
            mBrowser.execute(mParams);
        }
    }

    /**
     * Set a new message
     *
     * @param nResId int
     */
    public void setMessage(int nResId) {
        // Show the text
        setMessage(getString(nResId));
    }

    /**
     * Set a new message
     *
     * @param strText String
     */
    public void setMessage(String strText) {
        // Show the text
        TextView textMessage = findViewById(R.id.browser_activity_message);
        textMessage.setText(strText);
    }

    /**
     * Go up to parent folder
     */
    private void browseParent() {
        // Async Browse
        if (!isRoot() && mBrowser == null) {
            // Must precede the new task, which lists whatever path mParams holds when it starts.
            popPathSegment();
            mBrowser = new Browser();
            mBrowser.execute(mParams);
        }
    }

    /**
     * Count the '/' separators of the share path
     *
     * @return int
     */
    public int getDepth() {
        int nDepth = 0;
        for (int i = 0; i < mParams.mstrSharePath.length(); i++) {
            if (mParams.mstrSharePath.charAt(i) == '/') {
                nDepth++;
            }
        }
        return nDepth;
    }

    /**
     * Placeholder lines for an empty list
     *
     * @return String[]
     */
    String[] getNothingToDisplay() {
        // The second hint line appears only at depth 2 or less, e.g. "host/share/" has 2 slashes.
        return new String[]{
                getString(R.string.browser_activity_nothing_to_display1),
                getDepth() <= 2 ? getString(R.string.browser_activity_nothing_to_display2) : ""
        };
    }

    /**
     * Remove the last segment from the share path
     */
    protected void popPathSegment() {
        // Remove the last segment
        String strRemote = mParams.mstrSharePath.substring(0, mParams.mstrSharePath.length() - 1);
        int nLastSlash = strRemote.lastIndexOf("/");
        // "host/share/dir/" becomes "host/share/"; "host/" has no earlier slash and becomes "",
        // the root.
        if (nLastSlash > 0) {
            mParams.mstrSharePath = strRemote.substring(0, nLastSlash + 1);
        } else {
            mParams.mstrSharePath = "";
        }
    }

    /**
     * Start browsing when resumed
     */
    @Override
    protected void onResume() {
        // Base method
        super.onResume();

        // Async Browse
        if (mBrowser == null) {
            // Also restarts the listing cancelled in onPause, for the same path.
            mBrowser = new Browser();
            mBrowser.execute(mParams);
        }
    }

    /**
     * Stop browsing when paused
     */
    @Override
    protected void onPause() {
        // Base method
        super.onPause();

        // Stop async browsing
        if (mBrowser != null) {
            mBrowser.cancel(true);
            // Nulled at once so onResume and the click handlers can start a new task; the
            // cancelled task reports through onCancelled, not onBrowserResult.
            mBrowser = null;
        }
    }

    /**
     * Handle ProgressDialog
     */
    protected void showProgress() {
        showDialog(0);
    }

    /**
     * Handle ProgressDialog
     */
    protected void hideProgress() {
        try {
            // dismissDialog throws IllegalArgumentException for an id never passed to showDialog.
            dismissDialog(0);
        } catch (IllegalArgumentException e) {
            // Dialog was not shown
        }
    }

    /**
     * Handle new dialogs
     *
     * @return Dialog
     */
    @Override
    protected Dialog onCreateDialog(int nid) {
        // Create a progress dialog
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getText(R.string.browser_activity_looking_up));
        dlg.setIndeterminate(true);
        dlg.setCancelable(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the progress dialog during a listing leaves the browser completely.
                if (mBrowser != null) {
                    mBrowser.cancel(true);
                    ShareBrowserActivity.this.finish();
                }
            }
        });
        return dlg;
    }

    /**
     * Return the current path when going back
     */
    @Override
    public void onBackPressed() {
        // Handle result
        onSelect(null);
        // Base method
        super.onBackPressed();
    }

    /**
     * Handle 'Parent' Button
     *
     * @param view Button
     */
    @SuppressWarnings({"UnusedParameters", "EmptyMethod"})
    public void onParent(View view) {
        // Go up one level
        if (!isRoot()) {
            browseParent();
        } else {
            // Refresh the root
            if (mBrowser == null) {
                mBrowser = new Browser();
                mBrowser.execute(mParams);
            }
        }
    }

    /**
     * Lists the folders of the current path in the background
     */
    @SuppressWarnings("deprecation")
    private class Browser extends AsyncTask<BrowserParams, int[], BrowserResult> {
        /**
         * Overriden method
         *
         * @param vecParams BrowserParams[]
         * @return BrowserResult
         */
        @Override
        protected BrowserResult doInBackground(BrowserParams... vecParams) {
            // Reference
            BrowserParams params = vecParams[0];

            // Output
            try {
                // Prepare
                SingletonContext.getInstance();
                SmbFile file;
                if (params.mstrSharePath.length() == 0) {
                    // The root listing is made without the supplied credentials.
                    file = new SmbFile("smb://WORKGROUP/");
                } else {
                    file = SmbUtility.newSmbFile(CommonURLUtil.getRemoteURLExplicit(params.mstrSharePath),
                            new SmbUtility.AuthInfo(params.mstrUserName, params.mstrPassword, params.mstrWorkgroup));
                }

                // Output items
                SmbFile[] vecFiles = file.listFiles(new SmbFileFilter() {
                    /**
                     * Filter only dirs
                     *
                     * @param fileFilter SmbFile
                     * @return boolean
                     * @throws SmbException Problem
                     */
                    @Override
                    public boolean accept(SmbFile fileFilter) throws SmbException {
                        int nType = fileFilter.getType();
                        // Keeps only servers, shares and filesystem entries that also report being
                        // directories; everything else is dropped.
                        if (nType != SmbFile.TYPE_FILESYSTEM && nType != SmbFile.TYPE_SERVER
                                && nType != SmbFile.TYPE_SHARE) {
                            return false;
                        } else if (!fileFilter.isDirectory()) {
                            return false;
                        }
                        return true;
                    }
                });

                // Construct output
                String[] vecResults = new String[vecFiles.length];
                for (int i = 0; i < vecFiles.length; i++) {
                    vecResults[i] = vecFiles[i].getName();
                }
                // Natural String order, so uppercase names sort before lowercase ones.
                Arrays.sort(vecResults);
                BrowserResult result = new BrowserResult(vecResults);
                result.mbSelectable = (file.getType() == SmbFile.TYPE_SHARE || file.getType() == SmbFile.TYPE_FILESYSTEM) && file.isDirectory();
                return result;
            } catch (Exception e) {
                return new BrowserResult(e);
            }
        }

        /**
         * Cancelled asynchronously
         */
        @Override
        protected void onCancelled() {
            // Base method
            super.onCancelled();

            // A task cancelled at pause may end after the next listing started: that one keeps its dialog
            if (mBrowser != null && mBrowser != this) {
                return;
            }

            // Hide the ProgressDialog
            ShareBrowserActivity.this.hideProgress();

            // Enable the List again
            ShareBrowserActivity.this.getListView().setEnabled(true);
        }

        /**
         * Show the progress status
         */
        @Override
        protected void onPreExecute() {
            // Base method
            super.onPreExecute();

            // Show the ProgressDialog
            ShareBrowserActivity.this.showProgress();

            // Disable the List
            ShareBrowserActivity.this.getListView().setEnabled(false);
        }

        /**
         * Show the browse result
         *
         * @param result BrowserResult
         */
        @Override
        protected void onPostExecute(BrowserResult result) {
            // Base method
            super.onPostExecute(result);

            // Hide the ProgressDialog
            ShareBrowserActivity.this.hideProgress();

            // Handle results
            ShareBrowserActivity.this.onBrowserResult(result);
        }
    }

    /**
     * Browse parameters
     */
    class BrowserParams {
        // PUBLIC MEMBERS
        public String mstrSharePath;
        public String mstrUserName;
        public String mstrPassword;
        public String mstrWorkgroup;

        /**
         * Constructor
         *
         * @param strUser       String or ""
         * @param strPassword   String or ""
         * @param strSharePath String or ""
         * @param strWorkgroup  String or ""
         */
        BrowserParams(String strUser, String strPassword, String strSharePath, String strWorkgroup) {
            // Core fields
            mstrUserName = strUser;
            mstrPassword = strPassword;
            mstrSharePath = strSharePath;
            mstrWorkgroup = strWorkgroup;
        }
    }

    /**
     * Compose an output
     */
    class BrowserResult {
        // Fields
        Exception mException;
        String[] mvecResults;
        /**
         * Exactly one of mException and mvecResults is set; onBrowserResult checks mException
         * first, so the other branches always have an array.
         */
        boolean mbSelectable = false;

        // Constructors
        public BrowserResult(Exception ex1) {
            mException = ex1;
        }

        public BrowserResult(String[] vec1) {
            mvecResults = vec1;
        }
    }
}
