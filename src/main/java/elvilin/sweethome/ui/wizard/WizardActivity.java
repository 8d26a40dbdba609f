/*
 * Guides the user through setting up access to a shared folder on a home computer, as a chain of
 * screens: permissions, choosing the home Wi-Fi network, finding a computer, entering credentials,
 * picking a share and checking access rights. Each step is an inner State object in mStates whose
 * screen is built on first use and added to one ViewFlipper. The displayed child decides the
 * current state, and screen actions, permission results and background results are all routed to
 * that state. Network work runs in three AsyncTasks and a ShareChecker, each held in a field so
 * only one of a kind runs, and all four are cancelled on pause, on back and when Wi-Fi goes off.
 * What the wizard learns (home SSID, credentials and the computer/share path in mstrShare) goes
 * into the shared Settings object and is committed step by step.
 */
package elvilin.sweethome.ui.wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

import elvilin.common.util.LanUtilities;
import elvilin.common.util.WiFiUtilities;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.Util;
import elvilin.sweethome.logic.PermissionsUtility;
import elvilin.sweethome.logic.ShareChecker;
import elvilin.sweethome.logic.SmbUtility;
import elvilin.sweethome.ui.SweetHome;
import elvilin.sweethome.ui.SweetHomeActivity;
import elvilin.sweethome.ui.settings.SettingsActivity;

/**
 * Implements the controller that wizard screens call with their action ids; onWizardAction passes
 * each id to whichever state is displayed.
 */
public class WizardActivity extends SweetHomeActivity implements WizardView.Controller {

    /**
     * Loaded in onCreate; states write the wizard's findings into it and commit them, and the
     * background tasks read host and credentials from it.
     */
    Settings mSettings = null        ;
    /**
     * Running access check, or null; cleared by its listener when it finishes or is cancelled and
     * by cancelCheckingAccess, so beginCheckingAccess can start a new one.
     */
    ShareChecker mShareChecker;
    /**
     * Request codes for startActivityForResult: any return from the settings screen finishes the
     * wizard, and a return from the other variant imports its settings.
     */
    static final int SUB_ACTIVITY_SETTINGS        = 0;
    static final int SUB_ACTIVITY_COPY_SETTINGS   = 1;

    /**
     * Holds one child view per state whose screen has been built; the displayed child is what
     * getState reads as the current state.
     */
    protected ViewFlipper mViewFlipper;

    /**
     * One object per state class; states are looked up by exact class in getStateInstance, so a
     * class listed twice would only resolve to its first entry, and a class missing here makes
     * setState(Class) do nothing. The order also decides which screens getState builds while it
     * scans.
     */
    private State[] mStates = {
        new StateInfoAllowCopySettings()        , //  0
        new StateInfoMultipleVariants()         , //  1
        new StateSelectSettingsMode()           , //  2
        new StateStorageRequired()              , //  3
        new StateLocationRequired()             , //  4
        new StateInfoWifiRequired()             , //  5
        new StateWifiSystemSettings()           , //  6
        new StateProgressWifiConnect()          , //  7
        new StateWifiIsThisHome()               , //  8
        new StateInfoLocateComputer()           , //  9
        new StateProgressSearchingNetwork()     , // 10
        new StateNetworkSearchFailed()          , // 11
        new StateEnterNameOrIP()                , // 12
        new StateProgressConnectingToComputer() , // 13
        new StateSelectComputer()               , // 14
        new StateEnterUserNamePassword()        , // 15
        new StateInfoLocateShare()              , // 16
        new StateProgressLocatingShare()        , // 17
        new StateSelectShare()                  , // 18
        new StateInfoAccessRights()             , // 19
        new StateProgressAccessRights()         , // 20
        new StateInfoCompleted()                , // 21
    };

    /**
     * Marker types filling AsyncTask type slots that carry no data.
     */
    class NoParams {};
    class NoProgress {}; 
    class NoResult {};
    /**
     * Outcome of a background listing: one constructor sets only the list, the other only the
     * error, and receivers test mList for null to tell which case they got.
     */
    class ComputerList 
    {
        public final String[] mList;
        public final Exception mErr;
        ComputerList(final String[] list)
        {
            mList=list;
            mErr=null;
        }
        ComputerList(final Exception err)
        {
            mList=null;
            mErr=err;
        }
    };

    /**
     * Lists the shares of one computer on a worker thread; its parameter is the current mstrShare,
     * which the computer steps set to the computer name followed by '/'.
     */
    class ShareLister extends AsyncTask<String, NoProgress, ComputerList> 
    {
        @Override
        protected ComputerList doInBackground(String... params)
        {
            final ComputerList a=doSearch(params[0]);
            // A failed or empty listing with no user name set is tried once more as the user
            // Guest; with a name set, the first result stands. Example: empty name, first listing
            // throws, Guest listing returns two shares, so those two come back and mstrUserName
            // stays Guest; if the Guest listing also fails or is empty, the name is reset to empty
            // and the first result is returned.
            if (a.mErr!=null||a.mList.length==0) {
                if (!"".equals(mSettings.mstrUserName)) {
                    return a;
                }
                // This only changes the settings object in memory; the value is stored when a
                // later step commits the settings.
                mSettings.mstrUserName="Guest";
                final ComputerList b=doSearch(params[0]);
                if (b.mErr==null&&b.mList.length>0) {
                    return b;
                }
                mSettings.mstrUserName="";
            }
            return a;
        }
        private ComputerList doSearch(final String strURL) 
        {
            try {
                // Credentials come from the settings, so those entered on the previous screen are
                // used; the filter drops every share whose name ends in '$'.
                final SmbFile dir = SmbUtility.newSmbFile("smb://"+strURL+"/", mSettings.getAuthInfo());
                final ArrayList<String> items = new ArrayList<String>();
                final String[] shares=dir.list(new SmbFilenameFilter() 
                {
                    @Override
                    public boolean accept(SmbFile dir, String name) throws SmbException 
                    {
                        return !name.endsWith("$");
                    }
                });
                // Each share becomes one entry, except Public and Users, which are swapped for
                // picture folders when the probes report them as folders. Example: shares Users/,
                // Public/, Data/ with user folders ann and bob that both have Pictures give, in
                // listing order, Users/ann/Pictures, Users/bob/Pictures, Public/Pictures and Data.
                for (int a=0;a<shares.length;a++) {
                    boolean skip=false;
                    // jcifs lists share and folder names with a trailing "/"; the names offered
                    // here go without it, as the paths built from them add their own.
                    shares[a]=shares[a].replaceAll("/$", "");
                    if (shares[a].equals("Public")) {
                        // Any failure of this probe keeps the plain share name Public.
                        try {
                            final SmbFile smb=SmbUtility.newSmbFile("smb://"+strURL+"/Public/Pictures/", mSettings.getAuthInfo());
                            if (smb.getType()==SmbFile.TYPE_FILESYSTEM) {
                                shares[a]="Public/Pictures";
                            }
                        }
                        catch (Exception ex) {}
                    }
                    else if (shares[a].equals("Users")) {
                        // If the Users share cannot be listed, or the listing fails before any
                        // user entry was added, skip stays false and the Users share itself is
                        // offered.
                        try {
                            final SmbFile smb=SmbUtility.newSmbFile("smb://"+strURL+"/Users/", mSettings.getAuthInfo());
                            // Entries containing desktop.ini are passed over; every other entry is
                            // added, as its Pictures path when that probe reports a folder and as
                            // the bare entry name otherwise.
                            final String[] users=smb.list();
                            for (int b=0;b<users.length;b++) {
                                users[b]=users[b].replaceAll("/$", "");
                                if (!users[b].contains("desktop.ini")) {
                                    try {
                                        final String path="Users/"+users[b]+"/Pictures";
                                        final SmbFile smb2=SmbUtility.newSmbFile("smb://"+strURL+path+"/", mSettings.getAuthInfo());
                                        if (smb2.getType()==SmbFile.TYPE_FILESYSTEM) {
                                            users[b]=path;
                                        }
                                    }
                                    catch (Exception el) {}
                                    items.add(users[b]);
                                    // user folders replace the "Users" share itself
                                    skip=true;
                                }
                            }
                        }
                        catch (Exception ex) {}
                    }
                    if (!skip) {
                        items.add(shares[a]);
                    }
                }
                final String[] list=new String[items.size()];
                items.toArray(list);
                return new ComputerList(list);
            } 
            catch (final Exception e) {
                // A failure of the root listing becomes the error result, which the locating state
                // turns into an alert.
                return new ComputerList(e);
            }
        }
        @Override
        protected void onPostExecute(final ComputerList result) 
        {
            // Runs on the UI thread and hands the outcome to the current state; clearing the field
            // afterwards lets beginListingShares start another run.
            if (result.mList!=null) {
                onProcessResult(result.mList);
            } else {
                onProcessException(result.mErr);
            }
            mShareLister = null;
        }
    }

    /**
     * Checks on a worker thread that a typed or selected name reaches an SMB server; a null result
     * means success and any exception is returned, not thrown.
     */
    class ComputerConnector extends AsyncTask<String, NoProgress, Exception>
    {
        @Override
        protected Exception doInBackground(String... params) 
        {
            String strURL = params[0];
            if (!strURL.contains(".")) {
                if (LanUtilities.ping(strURL+".lan",1500)==null) return null;
                if (LanUtilities.ping(strURL+".local",1500)==null) return null;
            }
            if (LanUtilities.ping(strURL,1500)==null) return null;

            try {
                // Reached only when every ping returned non-null; the name counts as a computer
                // only if its SMB root reports the server type, and any other type becomes an
                // error carrying the name.
                SmbFile dir = SmbUtility.newSmbFile("smb://"+strURL+"/", mSettings.getAuthInfo());
                if (dir.getType() == SmbFile.TYPE_SERVER) {
                    return null;
                }
                // Not a computer
                return new RuntimeException(getString(R.string.wizardactivity_8)+strURL);
            } 
            catch (final Exception e) {
                return e;
            }
        }
        @Override
        protected void onPostExecute(final Exception result) 
        {
            // Errors go to the current state's error handler; success passes a null list, which
            // the connecting state does not read.
            if (result!=null) {
                onProcessException(result);
            }
            else {
                onProcessResult(null);
            }
            mComputerConnector = null;
        }
    }

    /**
     * Each running task is held here until it posts its result or is cancelled; a non-null field
     * blocks a second start of the same task.
     */
    ShareLister mShareLister = null;
    ComputerConnector mComputerConnector = null;

    class NetworkSearcher extends AsyncTask<NoParams, NoProgress, ComputerList> 
    {
        @Override
        protected ComputerList doInBackground(NoParams... params) 
        {
            try {
                SmbFile dir = new SmbFile("smb://WORKGROUP/");
                String[] list = dir.list();
                // jcifs lists computer names with a trailing "/", which StateSelectComputer adds
                for (int i=0;i<list.length;i++) list[i]=list[i].replaceAll("/$", "");
                return new ComputerList(list);
            } 
            catch (final Exception e) {
                return new ComputerList(e);
            }
        }
        @Override
        protected void onPostExecute(final ComputerList result) 
        {
            // Same hand-off as ShareLister: the current state receives the list or the error, then
            // the field is cleared so a retry can start a new search.
            if (result.mList!=null) {
                onProcessResult(result.mList);
            }
            else {
                onProcessException(result.mErr);
            }
            mNetworkSearcher = null;
        }
    }

    private NetworkSearcher                     mNetworkSearcher                     = null;

    /**
     * Counts resumed instances: onResume adds one and onPause removes one, so isRunning is true
     * only while a wizard is between those calls.
     */
    static int mnInstanceCount=0;
    public static boolean isRunning()
    {
        return mnInstanceCount>0;
    }

    /**
     * Finds the current state by comparing the displayed view with each state's screen. Because
     * getScreen builds and adds missing screens, this scan creates the screens of every state
     * listed before the current one; null comes back only when the displayed view belongs to no
     * state.
     */
    protected State getState() 
    {
        final View v = mViewFlipper.getCurrentView();
        for (int a = 0; a<mStates.length; a++) {
            if (v == mStates[a].getScreen(this)) {
                return mStates[a];
            }
        }
        return null;
    }

    /**
     * Switching to the state already shown does nothing. The target's dynamic content is refreshed
     * before it is displayed, so data stored on its screen beforehand appears; force picks the
     * transition animations, otherwise the switch is instant.
     */
    protected void setState(State newState, boolean force) 
    {
        if (newState==getState()) return;
        newState.getScreen(this).updateDynamicContent(this);
        if (force) {
            mViewFlipper.setOutAnimation(this, R.anim.transition_out);
            mViewFlipper.setInAnimation(this,R.anim.transition_in);
        }
        else {
            mViewFlipper.setInAnimation(null);
            mViewFlipper.setOutAnimation(null);
        }
        // getScreen adds the screen to the flipper on first use, so indexOfChild finds it here.
        mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(newState.getScreen(this)));
    }

    /**
     * Looks the state up by class; an unknown class is only logged and the screen stays unchanged.
     */
    public void setState(Class<? extends State> clazz, boolean force) 
    {
        State state=getStateInstance(clazz);
        if (state!=null) setState(state, force);
    }

    public State getStateInstance(Class<? extends State> clazz) 
    {
        for (int a = 0; a<mStates.length; a++) {
            // Exact class comparison: a subclass of a listed state would not match.
            if (mStates[a].getClass()==clazz) {
                return mStates[a];
            }
        }
        System.out.println("ERROR: State missing in state list: "+clazz.getName());
        return null;
    }
    /**
     * Position of the state in mStates by identity, or -1 when it is not one of them.
     */
    public int getStateIndex(State state) 
    {
        for (int a = 0; a<mStates.length; a++) {
            if (state==mStates[a]) {
                return a;
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Settings must be available before any state or task runs, since all of them read it.
        mSettings=Settings.instance(this);

        // The flipper starts empty; states add their screens the first time getScreen is called
        // for them.
        mViewFlipper=new WizardView.Flipper(this);
        mViewFlipper.setLayoutParams(new WindowManager.LayoutParams(
                                          WindowManager.LayoutParams.FILL_PARENT,
                                          WindowManager.LayoutParams.WRAP_CONTENT));
        setContentView(mViewFlipper);
        final Intent intent=getIntent();
        // Exactly one start screen is created here. Being the first child added, it is the one the
        // flipper displays, so the wizard opens on the copy-settings confirmation when started
        // with ACTION_PICK, on a notice when another variant is installed, and on the
        // settings-mode choice otherwise.
        if (intent!=null&&intent.getAction()!=null&&intent.getAction().equals(Intent.ACTION_PICK)) {
            getStateInstance(StateInfoAllowCopySettings.class).getScreen(this);
        }       
        else if (Util.haveOtherVariantInstalled(this)) {
            getStateInstance(StateInfoMultipleVariants.class).getScreen(this);
        }       
        else {
            getStateInstance(StateSelectSettingsMode.class).getScreen(this);
        }
        final Window window=getWindow();
        // Starting background; a successful access check later replaces it with a transition
        // drawable.
        window.setBackgroundDrawableResource(R.drawable.layers_away);
    }


    // Controller overrides
    // ********************

    @Override
    public void onWizardAction(int actionId) 
    {
        // Each action goes to the state displayed when it arrives, not to the state whose screen
        // raised it.
        getState().onWizardAction(actionId);
    }

    /**
     * Shown when another app asks this one for its settings through ACTION_PICK.
     */
    class StateInfoAllowCopySettings extends State 
    {
        @Override
        WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp)
        {
            return new WizardView.WSAllowCopySettings(context, lp);
        } 

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                // POSITIVE packs the current settings into the result intent and stores
                // mbScheduled as false before finishing; any other action finishes without data.
                Intent result = new Intent();
                Settings mSettings=Settings.instance(WizardActivity.this.getApplicationContext());
                mSettings.packIntoIntent(result);
                mSettings.mbScheduled=false;
                mSettings.commitPreferences(WizardActivity.this.getApplicationContext());
                setResult(RESULT_CANCELED, result);
                WizardActivity.this.finish();
            }break;
            default: {
                setResult(RESULT_CANCELED, null);
                WizardActivity.this.finish();
            }
            }
        }
    }

    class StateInfoMultipleVariants extends State 
    {
        @Override
        WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp)
        {
            return new WizardView.WSInfoMultipleVariants(context, lp);
        } 

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                // Asks for the other variant's settings; the MIME type is chosen by isProVersion,
                // and the answer arrives in onActivityResult under SUB_ACTIVITY_COPY_SETTINGS.
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setType(Util.isProVersion(WizardActivity.this)?"elvilin.sweethome.settings/*":"elvilin.prohome.settings/*");
                try {
                    startActivityForResult(i, SUB_ACTIVITY_COPY_SETTINGS);
                }
                catch (final Exception err) {
                    // the other variant cannot hand over its settings
                    Toast.makeText(WizardActivity.this, R.string.wizard_other_variant_too_old, Toast.LENGTH_LONG).show();
                    // The failure is logged and the wizard goes on with the settings-mode choice,
                    // as after NEGATIVE.
                    System.out.println(err.getClass().getName()+": "+err.getLocalizedMessage());
                    setState(StateSelectSettingsMode.class, false);
                }
            }break;
            case NEGATIVE: {
                setState(StateSelectSettingsMode.class, false);
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateSelectSettingsMode extends State 
    {
        @Override
        WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp)
        {
            return new WizardView.WSInfoSelectSettingsMode(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            // Permissions are checked in order, storage then location, so each missing one gets
            // its own explanation screen; with both granted the Wi-Fi step follows with animation.
            switch (action) {
            case POSITIVE: {
                if (!PermissionsUtility.hasStorageAccess(WizardActivity.this)) {
                    setState(StateStorageRequired.class, false);
                }
                else if (!PermissionsUtility.hasLocationAccess(WizardActivity.this)) {
                    setState(StateLocationRequired.class, false);
                }
                else {
                    setState(StateInfoWifiRequired.class, true);
                }
            }break;
            case NEGATIVE: {
                // Manual setup: the settings screen opens instead, and the wizard finishes when it
                // returns.
                Intent i = new Intent(WizardActivity.this, SettingsActivity.class);
                startActivityForResult(i, SUB_ACTIVITY_SETTINGS);
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateStorageRequired extends State 
    {
        @Override
        WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSStoragePermissionReason(context, lp);
        }
        
        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
                case POSITIVE: {
                    // The answer to the system prompt comes back through
                    // onRequestPermissionsResult as PERMISSIONS_UPDATED.
                    PermissionsUtility.requestStoragePermission(WizardActivity.this);
                } break;
                case PERMISSIONS_UPDATED: {
                    // A denial leaves this screen shown so the user can ask again; a grant moves
                    // on, skipping the location screen when that access already exists.
                    if (PermissionsUtility.hasStorageAccess(WizardActivity.this)) {
                        if (!PermissionsUtility.hasLocationAccess(WizardActivity.this)) {
                            setState(StateLocationRequired.class, false);
                        } else {
                            setState(StateInfoWifiRequired.class, true);
                        }
                    }
                } break;
                default: super.onWizardAction(action);
            }
        }
    }

    class StateLocationRequired extends State 
    {
        @Override
        WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSLocationPermissionReason(context, lp);
        }
        
        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
                case POSITIVE: {
                    PermissionsUtility.requestLocationPermission(WizardActivity.this);
                } break;
                case PERMISSIONS_UPDATED: {
                    // Only a grant moves on; after a denial the explanation stays shown.
                    if (PermissionsUtility.hasLocationAccess(WizardActivity.this)) {
                        setState(StateInfoWifiRequired.class, true);
                    }
                } break;
                default: super.onWizardAction(action);
            }
        }
    }
    
    class StateInfoWifiRequired extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp)
        {
            return new WizardView.WSInfoWifiRequired(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                // An empty network name is taken as no Wi-Fi connection and leads to the system
                // Wi-Fi step; otherwise the current network is offered as home.
                if (WiFiUtilities.getCurrentWiFiNetwork(WizardActivity.this).length()==0) {
                    setState(StateWifiSystemSettings.class, false);
                }
                else {
                    setState(StateWifiIsThisHome.class, false);
                }
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateWifiSystemSettings extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSWifiSystemSettings(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case WIFI_SETTINGS: {
                // The progress state is made current before the system screen opens, because its
                // onResume checks the connection when the user comes back.
                setState(StateProgressWifiConnect.class, false);
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }break;
            default: super.onWizardAction(action);
            }
        }

    }

    class StateProgressWifiConnect extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSProgressWifiConnect(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case WIFI_SETTINGS: {
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }break;
            case NEGATIVE: {
                setState(StateInfoWifiRequired.class, false);
            }break;
            default: super.onWizardAction(action);
            }
        }

        @Override
        public void onResume() 
        {
            // Runs from the activity's onResume after the system settings close; without a
            // connection this screen stays, so the user can open the settings again or go back.
            if (WiFiUtilities.getCurrentWiFiNetwork(WizardActivity.this).length()>0) {
                setState(StateWifiIsThisHome.class, true);
            }
        }
    }

    class StateWifiIsThisHome extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSWifiIsThisHome(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                // The current network name becomes the home network and is saved at once.
                mSettings.mstrHomeSSID=WiFiUtilities.getCurrentWiFiNetwork(WizardActivity.this);
                mSettings.commitPreferences(WizardActivity.this);
                setState(StateInfoLocateComputer.class, true);
            }break;
            case WIFI_SETTINGS: {
                setState(StateProgressWifiConnect.class, false);
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateInfoLocateComputer extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSInfoLocateComputer(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                // The progress screen is shown first; the search result is then delivered to it
                // through onProcessResult or onProcessError.
                setState(StateProgressSearchingNetwork.class, false);
                beginNetworkSearch();
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateProgressSearchingNetwork extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSProgressSearchingNetwork(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case NEGATIVE: {
                // A cancelled AsyncTask does not run onPostExecute, so no late result switches
                // screens after this one moves on.
                cancelNetworkSearch();
                setState(StateNetworkSearchFailed.class, false);
            }break;
            default: super.onWizardAction(action);
            }
        }

        @Override
        public void onProcessResult(String[] result) 
        {
            // The list is stored on the selection screen before switching, because setState
            // refreshes that screen's dynamic content from it; an empty list counts as a failed
            // search.
            if (result.length!=0) {
                ((WizardView.WSSelectComputer) getStateInstance(StateSelectComputer.class).getScreen(WizardActivity.this)).mItems=result;
                setState(StateSelectComputer.class, false);
            }
            else {
                setState(StateNetworkSearchFailed.class, false);
            }
        }

        @Override
        public void onProcessError(Exception error) 
        {
            System.out.println(error.getClass().getName()+":"+error.getMessage());
            setState(StateNetworkSearchFailed.class, false);
        }

        @Override
        public void onResume() 
        {
            // onPause cancelled the search, so on resume the wizard returns to the screen that can
            // start it again.
            super.onResume();
            setState(StateInfoLocateComputer.class, false);
        }
    }

    class StateNetworkSearchFailed extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSNetworkSearchFailed(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                setState(StateEnterNameOrIP.class, false);
            }break;
            case NEGATIVE: {
                // NEGATIVE retries the automatic search; POSITIVE goes to entering the name by
                // hand.
                setState(StateProgressSearchingNetwork.class, false);
                beginNetworkSearch();
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateEnterNameOrIP extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSEnterNameOrIP(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
                case POSITIVE: {
                    String name=null;
                    try {
                        // The text is trimmed; an empty name is rejected with one alert and any
                        // exception while reading or parsing it shows another, and in both cases
                        // the screen stays.
                        name = ((WizardView.WSEnterNameOrIP)getScreen(WizardActivity.this)).mEditText.getText().toString();
                        name = name.trim();
                        if (name.length()==0) {
                            alertUser(getString(R.string.wizardactivity_2));
                            return;
                        }
                        else {
                            Uri.parse("smb://"+name+"/");
                        }
                    }
                    catch (Exception ex) {
                        alertUser(getString(R.string.wizardactivity_3));
                        return;
                    }
                    // As in StateSelectComputer, mstrShare now holds "<computer>/".
                    mSettings.mstrShare=name+"/";
                    // Saved before the connection check starts, so the share listing and the later
                    // share choice build on this prefix.
                    mSettings.commitPreferences(WizardActivity.this);
                    // Starting the task before switching screens is fine: onPostExecute runs on
                    // the UI thread only after this handler returns, when the progress state is
                    // current.
                    beginConnectingToComputer(name);
                    setState(StateProgressConnectingToComputer.class, false);
                }break;
                case HOW_TO: {
                    Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example/help/how_to_find_name_or_ip.htm"));
                    startActivity(i);
                }break;
                default: super.onWizardAction(action);
            }
        }
    }

    class StateProgressConnectingToComputer extends State 
    {
        @Override
        WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSProgressConnectingToComputer(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case NEGATIVE: 
            {
                // Cancelling keeps a late result from reaching whichever state is shown next.
                cancelConnectingToComputer();
                setState(StateEnterNameOrIP.class, false);
            }break;
            default: super.onWizardAction(action);
            }
        }

        @Override
        public void onProcessResult(String[] result) 
        {
            // The list is null for this task and is not read; success leads to the share
            // explanation.
            setState(StateInfoLocateShare.class, true);
        }

        @Override
        public void onProcessError(Exception error) 
        {
            // The exception's message is appended to the alert text, then the user returns to name
            // entry.
            alertUser(getString(R.string.wizardactivity_1)+error.getLocalizedMessage());
            setState(StateEnterNameOrIP.class, false);
        }

        @Override
        public void onResume() 
        {
            // The connection check was cancelled in onPause, so resuming goes back to name entry.
            super.onResume();
            setState(StateEnterNameOrIP.class, false);
        }
    }

    class StateSelectComputer extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSSelectComputer(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                // The chosen computer name plus '/' starts mstrShare, the same form a typed name
                // gets.
                String strURL=((WizardView.WSSelectComputer) getScreen(WizardActivity.this)).getSelectedItem();
                mSettings.mstrShare=strURL+"/";
                mSettings.commitPreferences(WizardActivity.this);
                beginConnectingToComputer(strURL);
                setState(StateProgressConnectingToComputer.class, false);
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateEnterUserNamePassword extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSEnterUserNamePassword(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
                case POSITIVE: {
                    // Credentials are saved before listing, since ShareLister reads them from the
                    // settings and may replace an empty user name with Guest.
                    final String userName = ((WizardView.WSEnterUserNamePassword)getScreen(WizardActivity.this)).mUserName.getText().toString();
                    final String password = ((WizardView.WSEnterUserNamePassword)getScreen(WizardActivity.this)).mPassword.getText().toString();
                    mSettings.mstrUserName=userName;
                    mSettings.mstrPassword=password;
                    mSettings.commitPreferences(WizardActivity.this);
                    // The listing starts from the current mstrShare, which the computer steps set
                    // to the computer part.
                    beginListingShares(mSettings.mstrShare);
                    setState(StateProgressLocatingShare.class, false);
                }break;
                default: super.onWizardAction(action);
            }
        }
    }

    class StateInfoLocateShare extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSInfoLocateShare(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                setState(StateEnterUserNamePassword.class, false);
            }break;
            case HOW_TO: {
                Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.vendor.example/help/how_to_share.htm"));
                startActivity(i);
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateProgressLocatingShare extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSProgressLocatingShare(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case NEGATIVE: {
                cancelListingShares();
                setState(StateEnterNameOrIP.class, false);
            }break;
            default: super.onWizardAction(action);
            }
        }

        @Override
        public void onProcessResult(String[] result) 
        {
            // As with computers, the list is stored on the selection screen before switching; an
            // empty list alerts and returns to the share explanation.
            if (result.length!=0) {
                ((WizardView.WSSelectShare) getStateInstance(StateSelectShare.class).getScreen(WizardActivity.this)).mItems=result;
                setState(StateSelectShare.class, false);
            }
            else {
                alertUser(getString(R.string.wizardactivity_5));
                setState(StateInfoLocateShare.class, false);
            }
        }

        @Override
        public void onProcessError(Exception error) 
        {
            // Listing errors get a fixed message rather than the exception text; the user can
            // retry from the share explanation.
            alertUser(getString(R.string.wizardactivity_4));
            setState(StateInfoLocateShare.class, false);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            // The listing was cancelled in onPause, so resuming returns to the share explanation.
            setState(StateInfoLocateShare.class, false);
        }
    }

    class StateSelectShare extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSSelectShare(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case POSITIVE: {
                String strName=((WizardView.WSSelectShare) getScreen(WizardActivity.this)).getSelectedItem();
                // Appends the chosen entry, which may be a nested path: host/ plus
                // Users/ann/Pictures gives host/Users/ann/Pictures/.
                mSettings.mstrShare=mSettings.mstrShare+strName+"/";
                mSettings.commitPreferences(WizardActivity.this);
                setState(StateInfoAccessRights.class, false);
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateInfoAccessRights extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSInfoAccessRights(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            switch (action) {
            case NEGATIVE: {
                // Cutting after the first '/' drops the share part and keeps the computer.
                // Example: host/Public/Pictures/ becomes host/, which is committed before going
                // back to pick another share.
                mSettings.mstrShare=mSettings.mstrShare.substring(0,mSettings.mstrShare.indexOf("/")+1);
                mSettings.commitPreferences(WizardActivity.this);
                setState(StateInfoLocateShare.class, false);
            }break;
            case POSITIVE: {
                // The check builds its remote URL from the settings, so the share chosen before is
                // already committed when it starts.
                beginCheckingAccess();
                setState(StateProgressAccessRights.class, false);
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    class StateProgressAccessRights extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSProgressAccessRights(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            // With no default branch here, LATER does not close the wizard from this screen,
            // and any action other than NEGATIVE is dropped silently.
            switch (action) {
            case NEGATIVE: {
                setState(StateInfoAccessRights.class, true);
            }break;
            }
        }

        @Override
        public void onProcessResult(String[] result) 
        {
            // On success the window background becomes the home transition drawable, which is cast
            // to TransitionDrawable and faded over 1000 ms, and the static flag in SweetHome is
            // set before the completed screen shows.
            super.onProcessResult(result);
            Window window=getWindow();
            window.setBackgroundDrawableResource(R.drawable.transition_away_home);
            ((TransitionDrawable) window.getDecorView().getBackground()).startTransition(1000);
            SweetHome.mbWasHomeLastTimeChecked=true;
            setState(StateInfoCompleted.class, true);
        }

        @Override
        public void onProcessError(Exception error) 
        {
            // A failed check returns to the access-rights explanation so the user can change
            // rights and try again.
            alertUser(getString(R.string.wizardactivity_6));
            setState(StateInfoAccessRights.class, false);
        }

        @Override
        public void onResume() 
        {
            super.onResume();
            setState(StateInfoAccessRights.class, false);
        }
    }

    class StateInfoCompleted extends State 
    {
        @Override
        public WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams lp) 
        {
            return new WizardView.WSInfoCompleted(context, lp);
        }

        @Override
        public void onWizardAction(int action) 
        {
            // NEGATIVE closes the wizard directly; POSITIVE opens the settings screen, whose
            // return finishes the wizard through onActivityResult.
            switch (action) {
            case NEGATIVE: {
                finish();
            }break;
            case POSITIVE: {
                if (mSettings.mstrHomeSSID.equalsIgnoreCase("DevNetwork") &&
                    mSettings.mstrUserName.equalsIgnoreCase("devuser") &&
                    mSettings.mstrShare.equalsIgnoreCase("devbox.example/documents")) {
                    mSettings.mstrShare+="/Projects/sh-"+Util.getVersionCode(WizardActivity.this)+"-uploads";
                }
                Intent i = new Intent(WizardActivity.this, SettingsActivity.class);
                startActivityForResult(i, SUB_ACTIVITY_SETTINGS);
            }break;
            default: super.onWizardAction(action);
            }
        }
    }

    // *************

    void alertUser(String message) 
    {
        // Shows the message with a single neutral button that only dismisses it; the dialog does
        // not change the wizard state.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.wizardactivity_ok),new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Cancels all four kinds of background work; each cancel method does nothing when its task is
     * not running.
     */
    private void cancelThreads()
    {
        cancelNetworkSearch();
        cancelConnectingToComputer();
        cancelListingShares();
        cancelCheckingAccess();
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        // Work stops whenever the activity leaves the foreground; the progress states handle this
        // in their onResume by going back to the step that can restart it.
        cancelThreads();
        WizardActivity.mnInstanceCount--;
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        // The state's onResume may switch states, so getState is called again before the content
        // is refreshed.
        getState().onResume();
        getState().getScreen(this).updateDynamicContent(this);
        WizardActivity.mnInstanceCount++;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case SUB_ACTIVITY_SETTINGS: {
            // Any return from the settings screen ends the wizard, whatever the result code.
            finish();
        }break;
        case SUB_ACTIVITY_COPY_SETTINGS: 
        {
            // With no intent nothing is imported and the wizard stays on its current screen.
            if (intent!=null) {
                // Imported settings are committed, then shown in the settings screen, whose return
                // finishes the wizard.
                mSettings.initFromIntent(intent);
                mSettings.commitPreferences(WizardActivity.this.getApplicationContext());
                Intent i = new Intent(WizardActivity.this, SettingsActivity.class);
                startActivityForResult(i, SUB_ACTIVITY_SETTINGS);
            }
        }break;
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        // Every permission result arrives as PERMISSIONS_UPDATED, whatever the request code or
        // grant. The permission states check actual access again, and the other states only log it.
        onWizardAction(PERMISSIONS_UPDATED);
    }

    @Override
    public void onBackPressed() 
    {
        // Tasks are cancelled first, so a progress screen left by back does not receive its result
        // later. Back from the start screens leaves, progress screens go to the step that starts
        // their task, and every other state returns to the settings-mode choice.
        cancelThreads();
        State state=getState();
        Class<?> cls=state.getClass();
        if (cls==StateInfoAllowCopySettings.class) {
            setResult(RESULT_CANCELED, null);
            finish();
        }       
        else if (cls==StateSelectSettingsMode.class||cls==StateInfoCompleted.class) {
            super.onBackPressed();
        }       
        else if (cls==StateProgressWifiConnect.class) {
            setState(StateWifiSystemSettings.class, false);
        }       
        else if (cls==StateProgressConnectingToComputer.class) {
            // Back from connecting leads to the computer search screen, while the screen's cancel
            // action leads to name entry.
            setState(StateInfoLocateComputer.class, false);
        }       
        else if (cls==StateProgressSearchingNetwork.class) {
            setState(StateInfoLocateComputer.class, false);
        }       
        else if (cls==StateProgressLocatingShare.class) {
            setState(StateInfoLocateShare.class, false);
        }       
        else if (cls==StateProgressAccessRights.class) {
            // Same trim as the access-rights cancel, keeping only the computer part of mstrShare,
            // but here it is not committed.
            mSettings.mstrShare=mSettings.mstrShare.substring(0,mSettings.mstrShare.indexOf("/")+1);
            setState(StateInfoLocateShare.class, false);
        }       
        else {
            setState(StateSelectSettingsMode.class, false);
        }
    }

    @Override
    protected void onWifiStateChanged(boolean enabled) 
    {
        super.onWifiStateChanged(enabled);
        State state=getState();
        // Enabling Wi-Fi while waiting on the Wi-Fi screens moves straight to the home-network
        // question; losing it stops all network work and, outside the mode choice, Wi-Fi settings
        // and completed screens, alerts and goes to the Wi-Fi settings step.
        if (enabled) {
            if (state.getClass()==StateWifiSystemSettings.class||state.getClass()==StateProgressWifiConnect.class) {
                setState(StateWifiIsThisHome.class, true);
            }       
        }
        else {
            cancelThreads();
            if (state.getClass()!=StateSelectSettingsMode.class&&state.getClass()!=StateWifiSystemSettings.class&&state.getClass()!=StateInfoCompleted.class) {
                alertUser(getString(R.string.wizardactivity_7));
                setState(StateWifiSystemSettings.class, false);
            }       
        }
    }
 
    /**
     * Base for wizard steps: owns its screen and gives empty hooks for resume and task results, so
     * each step overrides only the ones it uses.
     */
    abstract class State implements WizardView.Controller 
    {
        private WizardView.WizardScreen mScreen;

        /**
         * Passed to makeScreen for every screen: width wraps the content, height fills the parent.
         */
        private final ViewGroup.LayoutParams mLP=new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, 
            ViewGroup.LayoutParams.MATCH_PARENT);

        /**
         * LATER closes the wizard; other actions are only logged.
         */
        public void onWizardAction(int action) 
        {
            // LATER closes the wizard from any state that passes unhandled actions here. Every
            // other action is only logged.
            switch (action) {
            case LATER: {
                finish();
            }break;
            default: {
                System.out.println("onWizardAction("+action+"): default action");
            }
            }
        }

        public final WizardView.WizardScreen getScreen(Context context) 
        {
            // The screen is built once per state and added to the flipper at that moment, so from
            // its first lookup on it is a child of the flipper.
            if (mScreen==null) {
                mScreen=makeScreen(context, mLP);
                mViewFlipper.addView(mScreen);
            }
            return mScreen;
        }

        /**
         * Subclasses only construct the view; getScreen adds it to the flipper.
         */
        abstract WizardView.WizardScreen makeScreen(Context context, ViewGroup.LayoutParams layoutParams);

        public void onResume()
        {
        }

        /**
         * Receives a task's list, or null from tasks that only report success.
         */
        public void onProcessResult(String[] result)
        {
        }

        public void onProcessError(Exception error)
        {
        }
    }

    
    protected void beginListingShares(String strURL) 
    {
        // Starts only when no listing is running; a call meanwhile is ignored along with its URL.
        if (mShareLister==null) {
            mShareLister = new ShareLister();
            mShareLister.execute(strURL);
        }
    }

    protected void cancelListingShares()
    {
        if (mShareLister!=null) {
            // cancel(true) interrupts the worker and stops onPostExecute from running, so the
            // field is cleared here instead of there.
            mShareLister.cancel(true);
            mShareLister=null;
        }
    }


    protected void beginConnectingToComputer(String strURL) 
    {
        if (mComputerConnector==null) {
            mComputerConnector = new ComputerConnector();
            mComputerConnector.execute(strURL);
        }
    }

    protected void cancelConnectingToComputer()
    {
        if (mComputerConnector!=null) {
            mComputerConnector.cancel(true);
            mComputerConnector=null;
        }
    }



    /**
     * Feeds the checker's callbacks into the same result and error path the AsyncTasks use.
     */
    class ShareCheckerListener implements ShareChecker.Listener
    {
        @Override
        public void onShareCheckerCancelled() 
        {
            mShareChecker=null;
        }

        @Override
        public void onShareCheckerResult(boolean bWriteable, String strLocalizedDirName, String strLastModifiedRemote) 
        {
            // An empty directory name counts as success and any other value as failure; the
            // writable flag and modification time are not read here.
            if (strLocalizedDirName.length()==0) {
                onProcessResult(null);
            }
            else {
                onProcessException(new RuntimeException(getString(R.string.wizardactivity_sharechecker_failed)));
            }
            mShareChecker=null;
        }
    }
    
    protected void beginCheckingAccess() 
    {
        if (mShareChecker==null) {
            // The check targets the full remote URL from the settings, using the stored
            // credentials.
            ShareChecker.Params checkerParams=new ShareChecker.Params(mSettings.getRemoteURL(), 
                                                                      mSettings.getAuthInfo(), 
                                                                      true);
            ShareChecker.Listener checkerListener=new ShareCheckerListener();
            mShareChecker=new ShareChecker(this, mSettings, checkerListener);
            mShareChecker.execute(checkerParams);
        }
    }

    protected void cancelCheckingAccess()
    {
        if (mShareChecker!=null) {
            mShareChecker.cancel(true);
            mShareChecker=null;
        }
    }

    /**
     * Results go to whichever state is current when they arrive; the base State ignores them, so
     * only states that override the hooks act on them.
     */
    protected void onProcessResult(String[] result)
    {
        getState().onProcessResult(result);
    }

    protected void onProcessException(Exception err)
    {
        getState().onProcessError(err);
    }

    protected void beginNetworkSearch() 
    {
        if (mNetworkSearcher==null) {
            mNetworkSearcher = new NetworkSearcher();
            mNetworkSearcher.execute();
        }
    }

    protected void cancelNetworkSearch()
    {
        if (mNetworkSearcher!=null) {
            // Unlike the other cancel methods, the field is cleared even when no search was
            // running; the effect is the same.
            mNetworkSearcher.cancel(true);
        }
        mNetworkSearcher=null;
    }
}
