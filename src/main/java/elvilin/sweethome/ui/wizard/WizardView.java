/*
 * Builds the setup wizard's screens in code, with no XML layouts. Each WS* class extends
 * WizardScreen, which stacks a step indicator, a headline and a border, then a scrolling body that
 * receives every later addView call. Buttons are Action objects collected in a lazily created
 * ActionBar. A click reports the button's code to the Controller that the hosting Context
 * implements. Screens that show changing state override updateDynamicContent to refill their views
 * from WiFi state, stored settings or an item list. Each constructor adds its texts first, then
 * its actions, and calls distributeActions last.
 */
package elvilin.sweethome.ui.wizard;

import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import elvilin.common.util.WiFiUtilities;
import elvilin.sweethome.R;
import elvilin.sweethome.Util;

/*
  Implements the wizard views. An activity having a wizard implements a member that
  contains a wizard screen.
 */
@SuppressWarnings("WeakerAccess")
public class WizardView {

    /**
     * Action's click listener casts the view's Context to this interface, so any context hosting a
     * wizard screen must implement it, or a click throws ClassCastException.
     */
    public interface Controller {
        int LATER = 0;
        int WIFI_SETTINGS = 2;
        int NEGATIVE = 3;
        int POSITIVE = 4;
        int HOW_TO = 5;
        int PERMISSIONS_UPDATED = 6;

        /**
         * These values choose what StepShow draws: WIFI through ACCESS map to the counters 1/4 to
         * 4/4, while START and COMPLETED show progress0 with no text.
         */
        interface Step {
            int START = 0, WIFI = 1, COMPUTER = 2, SHARE = 3, ACCESS = 4, COMPLETED = 5;
        }

        /**
         * Receives the mnCode of the clicked Action, for example POSITIVE (4). Many screens use
         * the same codes, so the code alone does not tell which screen sent it.
         */
        void onWizardAction(int id);
    }

    /////////////////////////////////////

    static class WizardScreen extends LinearLayout {
        /**
         * These static LayoutParams objects are shared by every screen instance, so changing a
         * field on one of them affects all screens.
         */
        final protected static LinearLayout.LayoutParams mLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        final protected static LinearLayout.LayoutParams mLPWrap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        /**
         * Full-width strip whose height is ActionBar.mnBorderWidth, that is 2 px. It is used for
         * the border below the headline.
         */
        final protected static LinearLayout.LayoutParams mLPBorder = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                ActionBar.mnBorderWidth
        );

        final protected static LinearLayout.LayoutParams mLPStep = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                4
        );

        /**
         * Stays null until the first addAction call creates it. setActionVisibility dereferences
         * it without a check.
         */
        ActionBar mActionBar = null;
        /**
         * Still null while the constructor adds the header views, which makes the addView
         * overrides put those views directly into this screen. Once it is assigned, every later
         * addView goes into this scrollable body.
         */
        LinearLayout mSubLayout = null;
        ScrollView mScrollView = null;

        /**
         * Header order is fixed: step indicator, headline, dark bottom border, then the
         * ScrollView. Subclasses add their content only after this constructor returns, so that
         * content always lands in the body.
         */
        public WizardScreen(Context context, ViewGroup.LayoutParams lp, int step, String headline, int iconResId) {
            super(context);
            setLayoutParams(lp);
            setOrientation(LinearLayout.VERTICAL);
            addView(new StepShow(context, step), mLP);
            addView(new HeadLine(context, headline, iconResId), mLP);
            addView(new BottomBorder(context), mLPBorder);

            // mSubLayout is still null at this point, so the ScrollView goes into the outer
            // vertical layout.
            addView(mScrollView = new ScrollView(context), mLP);
            mScrollView.setLayoutParams(mLP);
            mSubLayout = new LinearLayout(context);
            mSubLayout.setOrientation(LinearLayout.VERTICAL);
            // This is ScrollView's own addView, not the overrides below. From now on the overrides
            // route views into mSubLayout, so content, progress bars and the action bar all scroll
            // together.
            mScrollView.addView(mSubLayout, new ScrollView.LayoutParams(
                    ScrollView.LayoutParams.MATCH_PARENT,
                    ScrollView.LayoutParams.WRAP_CONTENT
            ));
        }

        /**
         * The lp argument takes effect only for views added before mSubLayout exists. Body views
         * are added with mSubLayout's default parameters, so passing mLP or mLPBorder for them
         * changes nothing.
         */
        @SuppressWarnings("deprecation")
        public void addView(View v, LinearLayout.LayoutParams lp) {
            if (mSubLayout == null) {
                super.addView(v, lp);
            } else {
                mSubLayout.addView(v);
            }
        }

        /**
         * Routes the one-argument form the same way: into this screen while the header is being
         * built, into the scrolling body afterwards.
         */
        @Override
        public void addView(View v) {
            if (mSubLayout == null) {
                super.addView(v);
            } else {
                mSubLayout.addView(v);
            }
        }

        /**
         * Appends an indeterminate horizontal progress bar to the body, below any text the screen
         * added before the call.
         */
        @SuppressWarnings("ConstantConditions")
        public void addProgress(Context context) {
            ProgressBar pb = new ProgressBar(
                    context,
                    null,
                    android.R.attr.progressBarStyleHorizontal
            );
            pb.setIndeterminate(true);
            addView(pb, mLP);
        }

        /**
         * Gets the display size in pixels, then measures this screen with that width as an AT_MOST
         * bound and an unspecified height. It returns the measured width, which reflects only the
         * views added before this call.
         */
        private int getDisplayWidth(Context context) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point pt = new Point();
            display.getSize(pt);
            measure(View.MeasureSpec.makeMeasureSpec(
                    pt.x,
                    View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            return getMeasuredWidth();
        }

        /**
         * The first call appends a light TopBorder and then the ActionBar after the current body
         * content. Every call then adds the button to the bar. Anything added to the body after
         * the first addAction appears below the bar.
         */
        public void addAction(Context context, Action action) {
            if (mActionBar == null) {
                addView(new TopBorder(context), mLPBorder);

                // Measured once, when the first action is added. If the result is 0 or less,
                // ActionBar keeps its 240 px default.
                int nDisplayWidth = getDisplayWidth(context);
                mActionBar = new ActionBar(context, nDisplayWidth);
                System.out.println("Border width" + mLPBorder.width);
                addView(mActionBar, mLP);
            }
            mActionBar.addView(action, mLPWrap);
        }

        /**
         * Does nothing on a screen without actions. Otherwise it sets the minimum width of every
         * button already in the bar, so it must run after the last addAction.
         */
        public void distributeActions() {
            if (mActionBar != null) {
                mActionBar.distributeActions();
            }
        }

        /**
         * Needs an earlier addAction call. On a screen without actions mActionBar is null and this
         * throws NullPointerException.
         */
        public void setActionVisibility(int visibility) {
            mActionBar.setVisibility(visibility);
        }

        /**
         * Empty hook. Subclasses whose content depends on current state override it and refresh
         * their views from the given Context.
         */
        public void updateDynamicContent(Context context) {
        }
    }

    /**
     * ViewFlipper whose detach step does not let an IllegalArgumentException escape.
     */
    protected static class Flipper extends ViewFlipper {
        public Flipper(Context context) {
            super(context);
        }

        @Override
        protected void onDetachedFromWindow() {
            // If the parent's detach throws IllegalArgumentException, the exception is swallowed
            // and flipping is stopped directly instead.
            try {
                super.onDetachedFromWindow();
            } catch (IllegalArgumentException e) {
                stopFlipping();
            }
        }
    }

    /**
     * Body text with a 30 px left indent. The one-argument constructor keeps the TextView's
     * default text color.
     */
    private static class Information extends TextView {
        public Information(Context context, String info) {
            super(context);
            setPadding(30, 10, 10, 10);
            setText(info);
        }

        /**
         * Important texts are opaque white and stretched 1.3 times horizontally. Other texts are a
         * partly transparent white.
         */
        public Information(Context context, String info, boolean important) {
            this(context, info);
            if (important) {
                setTextColor(0xffffffff);
                setTextScaleX(1.3f);
            } else {
                setTextColor(0xc0ffffff);
            }
        }
    }

    /**
     * Top strip of every screen, at least 240 px wide, with small inverse text over a progress
     * drawable chosen by step.
     */
    private static class StepShow extends TextView {
        public StepShow(Context context, int step) {
            super(context);
            setPadding(10, 0, 10, 0);
            setMinimumWidth(240);
            //noinspection deprecation
            setTextAppearance(context, android.R.style.TextAppearance_Small_Inverse);
            // Only the steps WIFI to ACCESS show a counter "n/4" with the matching progress
            // drawable. START, COMPLETED and any other value get progress0 and no text.
            switch (step) {
                case Controller.Step.WIFI:
                    setBackgroundResource(R.drawable.progress1);
                    setText("1/4");
                    break;
                case Controller.Step.COMPUTER:
                    setBackgroundResource(R.drawable.progress2);
                    setText("2/4");
                    break;
                case Controller.Step.SHARE:
                    setBackgroundResource(R.drawable.progress3);
                    setText("3/4");
                    break;
                case Controller.Step.ACCESS:
                    setBackgroundResource(R.drawable.progress4);
                    setText("4/4");
                    break;
                default:
                    setText("");
                    setBackgroundResource(R.drawable.progress0);
            }
        }
    }

    /**
     * Title row showing the screen's icon followed by its headline, on a faint dark background.
     */
    private static class HeadLine extends LinearLayout {
        public HeadLine(Context context, String info, int iconResId) {
            super(context);
            // Borrows ActionBar's full-width, wrap-content params.
            setLayoutParams(ActionBar.mLP);
            // 0 is LinearLayout.HORIZONTAL, so the icon sits to the left of the title.
            setOrientation(0);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundColor(0x20000000);
            setPadding(5, 20, 5, 20);
            ImageView iv = new ImageView(context);
            TextView tv = new TextView(context);
            tv.setText(info);
            tv.setTextColor(0xffffffff);
            tv.setTextScaleX(1.3f);
            tv.setPadding(10, 5, 10, 5);
            iv.setImageResource(iconResId);
            addView(iv, WizardScreen.mLPWrap);
            addView(tv, WizardScreen.mLPWrap);
        }
    }

    /////////////////////////////////////

    static class Border extends View {
        /**
         * Plain colored view used as a separator line. Its height comes from the layout params it
         * is added with.
         */
        public Border(Context context, int color) {
            super(context);
            setBackgroundColor(color);
            setPadding(0, 10, 0, 10);
        }
    }

    /**
     * Translucent black line placed under the headline.
     */
    static class BottomBorder extends Border {
        public BottomBorder(Context context) {
            super(context, 0x80000000);
        }
    }

    /**
     * Translucent white line placed above the action bar.
     */
    static class TopBorder extends Border {
        public TopBorder(Context context) {
            super(context, 0x80ffffff);
        }
    }

    /**
     * Horizontal, centered row of Action buttons that remembers the display width so it can size
     * them.
     */
    static class ActionBar extends LinearLayout {
        protected static final LinearLayout.LayoutParams mLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        /**
         * Fallback width in px, used when the measured display width is not positive.
         */
        int mnBarWidth = 240;
        /**
         * Also sets the height of WizardScreen.mLPBorder.
         */
        final static int mnBorderWidth = 2;

        public ActionBar(Context context, int nDisplayWidth) {
            super(context);
            // A non-positive width (0 or less) keeps the 240 default. For example, 1080 replaces
            // it with 1080.
            mnBarWidth = nDisplayWidth <= 0 ? mnBarWidth : nDisplayWidth;
            setLayoutParams(mLP);
            setGravity(Gravity.CENTER);
            setOrientation(HORIZONTAL);
            setBackgroundColor(0x20000000);
            setPadding(5, 20, 5, 20);
        }

        public void distributeActions() {
            // Each button gets a minimum width of a third of the bar, less 5 px. For 1080, that is
            // 1080 / 3 - 5 = 355. With the 240 default it is 75. Screens with one or two buttons
            // still use the one-third size.
            int nWidth = mnBarWidth / 3 - 5;
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                view.setMinimumWidth(nWidth);
            }
        }
    }

    /**
     * Wizard button that carries a fixed code and reports it to the Controller when clicked.
     */
    static class Action extends Button {
        final int mnCode;

        public Action(Context context, int code, String label, int bgResId, boolean bold) {
            super(context);
            mnCode = code;
            setText(label);
            // Default text is white with partial alpha. The bold variant replaces it with opaque
            // white below.
            setTextColor(0xccffffff);
            setBackgroundResource(bgResId);
            if (bold) {
                setTextColor(0xffffffff);
            }
            // The listener reads the code from the final field and looks up the Controller through
            // the clicked view's Context each time, not through a stored reference.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Controller) v.getContext()).onWizardAction(mnCode);
                }
            });
        }

        /**
         * Non-emphasized button, with the same behavior as the five-argument form with bold set to
         * false.
         */
        public Action(Context context, int code, String label, int bgResId) {
            this(context, code, label, bgResId, false);
        }
    }

    /**
     * First screen, at step START. NEGATIVE chooses full settings and POSITIVE starts the guided
     * setup.
     */
    static class WSInfoSelectSettingsMode extends WizardScreen {
        public WSInfoSelectSettingsMode(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.START, "Welcome", R.drawable.info);
            addView(new Information(context, context.getString(R.string.wizardview_16), true));
            addView(new Information(context, context.getString(R.string.wizardview_17)));
            addView(new Information(context, context.getString(R.string.wizardview_18)));

            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_full_settings), R.drawable.prev));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_guide_me), R.drawable.next, true));

            distributeActions();
        }
    }

    /**
     * Offers two paths: POSITIVE grabs existing settings and NEGATIVE starts fresh. Both buttons
     * are drawn bold.
     */
    static class WSInfoMultipleVariants extends WizardScreen {
        public WSInfoMultipleVariants(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.START, "Information", R.drawable.info);
            addView(new Information(context, context.getString(R.string.wizardview_12), true));
            addView(new Information(context, context.getString(R.string.wizardview_13)));
            addView(new Information(context, context.getString(R.string.wizardview_14)));

            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_grab_settings), R.drawable.folder, true));
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_start_fresh), R.drawable.next, true));

            distributeActions();
        }
    }

    /**
     * Ask the user whether settings should be copied
     */
    static class WSAllowCopySettings extends WizardScreen {
        /**
         * Shows the string from Util.getVersionName between the two explanation texts. NEGATIVE
         * answers no and POSITIVE answers yes.
         */
        public WSAllowCopySettings(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.START, context.getString(R.string.app_copy_settings), R.drawable.info);
            addView(new Information(context, context.getString(R.string.wizard_accept_copy_settings_headline), true));
            addView(new Information(context, context.getString(R.string.wizard_accept_copy_settings_info1)));
            addView(new Information(context, Util.getVersionName(context)));
            addView(new Information(context, context.getString(R.string.wizard_accept_copy_settings_info2)));

            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizard_accept_copy_settings_no), R.drawable.prev, true));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizard_accept_copy_settings_yes), R.drawable.next, true));

            distributeActions();
        }
    }

    /**
     * WiFi step screen that offers LATER or the system WiFi settings and shows a line that depends
     * on the WiFi state.
     */
    static class WSWifiSystemSettings extends WizardScreen {
        private Information mDynamic;

        public WSWifiSystemSettings(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.WIFI, "Connect to WiFi network", R.drawable.tab_wifi_selected);
            addView(new Information(context, context.getString(R.string.wizardview_1)));
            // Starts with a placeholder string; updateDynamicContent replaces it.
            mDynamic = new Information(context, context.getString(R.string.wizardview_dynamic), true);
            addView(mDynamic);
            addAction(context, new Action(context, Controller.LATER, context.getString(R.string.wizardview_try_later), R.drawable.prev));
            addAction(context, new Action(context, Controller.WIFI_SETTINGS, context.getString(R.string.wizardview_wifi_settings), R.drawable.folder, true));
            distributeActions();
        }

        /**
         * Picks wizardview_5 when WifiManager reports WiFi enabled, and wizardview_6 otherwise. It
         * must be called again to reflect a later change.
         */
        @Override
        public void updateDynamicContent(Context context) {
            WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wfm.isWifiEnabled()) {
                mDynamic.setText(context.getString(R.string.wizardview_5));
            } else {
                mDynamic.setText(context.getString(R.string.wizardview_6));
            }
        }
    }

    /**
     * Asks whether the current WiFi network is the home network. POSITIVE confirms, and
     * WIFI_SETTINGS lets the user pick another network.
     */
    static class WSWifiIsThisHome extends WizardScreen {
        Information mDynamic;

        public WSWifiIsThisHome(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.WIFI, "Home Wifi Network", R.drawable.tab_wifi_selected);
            addView(new Information(context, context.getString(R.string.wizardview_7)));
            // Empty until updateDynamicContent fills it. The mLP passed with it is not applied
            // inside the body.
            mDynamic = new Information(context, "", true);
            addView(mDynamic, mLP);
            addView(new Information(context, context.getString(R.string.wizardview_8)));
            addAction(context, new Action(context, Controller.LATER, context.getString(R.string.wizardview_try_later), R.drawable.prev));
            addAction(context, new Action(context, Controller.WIFI_SETTINGS, context.getString(R.string.wizardview_10), R.drawable.folder));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_yes), R.drawable.next, true));
            distributeActions();
        }

        /**
         * Shows exactly the text returned by WiFiUtilities.getCurrentWiFiNetwork, with no
         * formatting added.
         */
        @Override
        public void updateDynamicContent(Context context) {
            String s = WiFiUtilities.getCurrentWiFiNetwork(context);
            mDynamic.setText(s);
        }
    }

    /**
     * Explains that a home WiFi network is needed, with LATER and a POSITIVE next button.
     */
    static class WSInfoWifiRequired extends WizardScreen {
        public WSInfoWifiRequired(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.WIFI, "Information", R.drawable.tab_wifi_selected);
            Information i1 = new Information(context, context.getString(R.string.wizardview_home_wifi_network), true);
            addView(i1);
            // The three strings are joined directly, with no separator, so any spacing or line
            // breaks must be inside the resources.
            String strInfo = context.getString(R.string.wizardview_22) +
                    context.getString(R.string.wizardview_23) + context.getString(R.string.wizardview_24);
            Information i2 = new Information(context, strInfo);
            addView(i2);
            addAction(context, new Action(context, Controller.LATER, context.getString(R.string.wizardview_try_later), R.drawable.prev));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_next), R.drawable.next, true));
            distributeActions();
        }
    }

    /**
     * First screen of the COMPUTER step: two plain texts with LATER and next.
     */
    static class WSInfoLocateComputer extends WizardScreen {
        public WSInfoLocateComputer(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.COMPUTER, "Information", R.drawable.tab_upload_selected);

            Information i2 = new Information(context, context.getString(R.string.wizardview_27));
            addView(i2);

            i2 = new Information(context, context.getString(R.string.wizardview_28));
            addView(i2);

            addAction(context, new Action(context, Controller.LATER, context.getString(R.string.wizardview_try_later), R.drawable.prev));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_next), R.drawable.next, true));
            distributeActions();
        }
    }

    /**
     * Shown at the COMPUTER step after a search failed. NEGATIVE searches again and POSITIVE
     * switches to entering a name or IP address.
     */
    static class WSNetworkSearchFailed extends WizardScreen {
        public WSNetworkSearchFailed(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.COMPUTER, "Connect to Computer", R.drawable.tab_upload_selected);
            Information i1 = new Information(context, context.getString(R.string.wizardview_31), true);
            addView(i1);
            Information i2 = new Information(context, context.getString(R.string.wizardview_32));
            addView(i2);
            addAction(context, new Action(context, Controller.LATER, context.getString(R.string.wizardview_try_later), R.drawable.prev));
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_search_again), R.drawable.button));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_name_or_ip), R.drawable.next, true));
            distributeActions();
        }
    }

    /**
     * Lets the user type a computer name or IP address. HOW_TO asks for instructions and POSITIVE
     * confirms the entry.
     */
    static class WSEnterNameOrIP extends WizardScreen {
        EditText mEditText;

        public WSEnterNameOrIP(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.COMPUTER, "Connect to Computer", R.drawable.tab_upload_selected);
            Information i1 = new Information(context, context.getString(R.string.wizardview_36), true);
            addView(i1);
            // Single-line field placed between the two texts. It has no hint or input type, so any
            // text is accepted.
            addView(mEditText = new EditText(context));
            mEditText.setSingleLine();
            Information i2 = new Information(context, context.getString(R.string.wizardview_37));
            addView(i2);
            addAction(context, new Action(context, Controller.LATER, context.getString(R.string.wizardview_try_later), R.drawable.prev));
            addAction(context, new Action(context, Controller.HOW_TO, context.getString(R.string.wizardview_39), R.drawable.button));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_ok), R.drawable.next, true));
            distributeActions();
        }
    }

    /**
     * SHARE step introduction. The second text is emphasized, and HOW_TO uses the same next
     * drawable as POSITIVE.
     */
    static class WSInfoLocateShare extends WizardScreen {
        public WSInfoLocateShare(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.SHARE, "Information", R.drawable.share);
            Information i2 = new Information(context, context.getString(R.string.wizardview_52));
            addView(i2);
            i2 = new Information(context, context.getString(R.string.wizardview_53), true);
            addView(i2);
            addAction(context, new Action(context, Controller.LATER, context.getString(R.string.wizardview_try_later), R.drawable.prev));
            addAction(context, new Action(context, Controller.HOW_TO, context.getString(R.string.wizardview_55), R.drawable.next));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_next), R.drawable.next, true));
            distributeActions();
        }
    }

    /**
     * Searching screen at the COMPUTER step with a spinning progress bar. Its only button,
     * NEGATIVE, stops the search.
     */
    static class WSProgressSearchingNetwork extends WizardScreen {
        public WSProgressSearchingNetwork(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.COMPUTER, "Searching for Computers", R.drawable.tab_upload_selected);
            Information i2 = new Information(context, context.getString(R.string.wizardview_50));
            addView(i2);
            addProgress(context);
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_stop), R.drawable.prev));
            distributeActions();
        }
    }

    /////////////////////////////////////

    static class WSEnterUserNamePassword extends WizardScreen {
        /**
         * Public so the code handling POSITIVE can read the entered values from these fields.
         */
        public EditText mUserName, mPassword;

        public WSEnterUserNamePassword(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.SHARE, "User Credentials", R.drawable.share);
            addView(new Information(context, context.getString(R.string.wizardview_41), true));

            addView(mUserName = new EditText(context));
            addView(mPassword = new EditText(context));
            mUserName.setSingleLine();
            mPassword.setSingleLine();
            mUserName.setHint(context.getString(R.string.wizardview_username));
            // Combining TYPE_CLASS_TEXT with the password variation makes the field mask its
            // characters.
            mPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            mPassword.setHint(context.getString(R.string.wizardview_password));
            addView(new Information(context, context.getString(R.string.wizardview_44)));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_ok), R.drawable.next, true));
            distributeActions();
        }

        /**
         * The Context must be a WizardActivity, or the cast throws ClassCastException. Both fields
         * are overwritten with the stored values, so any unsaved typing is lost each time this
         * runs.
         */
        @Override
        public void updateDynamicContent(Context context) {
            super.updateDynamicContent(context);
            mUserName.setText(((WizardActivity) context).mSettings.mstrUserName);
            mPassword.setText(((WizardActivity) context).mSettings.mstrPassword);
        }
    }

    /////////////////////////////////////

    static class WSSelectOne extends WizardScreen {
        /**
         * Must be assigned before updateDynamicContent. If it is null there, the spinner gets an
         * empty adapter.
         */
        public String[] mItems;
        Spinner mSpinner;

        /**
         * Title is the wizardview_select string directly followed by item. The same item,
         * lowercased with the default locale, fills the format string of the first text.
         */
        public WSSelectOne(Context context, ViewGroup.LayoutParams lp, int step, String item, int iconResId) {
            super(context, lp, step, context.getString(R.string.wizardview_select) + item, iconResId);
            String strInfo = String.format(context.getString(R.string.wizardview_one_or_more_format), item.toLowerCase());
            Information i1 = new Information(context, strInfo, true);
            addView(i1);
            i1 = new Information(context, context.getString(R.string.wizardview_48), false);
            addView(i1);
            addView(mSpinner = new Spinner(context));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_select), R.drawable.next, true));
            distributeActions();
        }

        /**
         * Rebuilds the spinner's adapter from the current mItems on every call, so the list always
         * reflects the latest array.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void updateDynamicContent(Context context) {
            super.updateDynamicContent(context);
            ArrayAdapter aa = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
            // The null check is part of the loop condition, so a null array just adds no entries.
            for (int i = 0; mItems != null && i < mItems.length; i++) {
                aa.add(mItems[i]);
            }
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Called while the old adapter is still attached. The new adapter then sets the
            // position that getSelectedItem reads.
            mSpinner.setSelection(0);
            mSpinner.setAdapter(aa);
        }

        /**
         * Uses the spinner position directly as an index into mItems. This holds only if mItems
         * has not been replaced since the last updateDynamicContent. With no selection (position
         * -1) or a null array, this call throws.
         */
        public String getSelectedItem() {
            return mItems[mSpinner.getSelectedItemPosition()];
        }
    }

    /**
     * Item picker at the COMPUTER step, titled with the computer or NAS label.
     */
    static class WSSelectComputer extends WSSelectOne {
        public WSSelectComputer(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.COMPUTER, context.getString(R.string.wizardview_computer_or_nas), R.drawable.tab_upload_selected);
        }
    }

    /**
     * Item picker at the SHARE step, titled with the network share label.
     */
    static class WSSelectShare extends WSSelectOne {
        public WSSelectShare(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.SHARE, context.getString(R.string.wizardview_network_share), R.drawable.share);
        }
    }

    /////////////////////////////////////

    static class WSProgressConnectingToComputer extends WizardScreen {
        /**
         * Progress screen at the COMPUTER step shown while connecting. NEGATIVE stops the attempt.
         */
        public WSProgressConnectingToComputer(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.COMPUTER, "Connecting to device", R.drawable.tab_upload_selected);
            Information i2 = new Information(context, context.getString(R.string.wizardview_trying_to_connect));
            addView(i2);
            addProgress(context);
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_stop), R.drawable.prev));
            distributeActions();
        }
    }

    /**
     * Progress screen at the ACCESS step, the last numbered one (4/4), with a NEGATIVE stop
     * button.
     */
    static class WSProgressAccessRights extends WizardScreen {
        public WSProgressAccessRights(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.ACCESS, "Access Rights", R.drawable.share);
            Information i2 = new Information(context, context.getString(R.string.wizardview_68));
            addView(i2);
            addProgress(context);
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_stop), R.drawable.prev));
            distributeActions();
        }
    }

    /**
     * Progress screen at the SHARE step shown while shared folders are located. NEGATIVE stops it.
     */
    static class WSProgressLocatingShare extends WizardScreen {
        public WSProgressLocatingShare(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.SHARE, "Shared Folders", R.drawable.share);
            Information i2 = new Information(context, context.getString(R.string.wizardview_66));
            addView(i2);
            addProgress(context);
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_stop), R.drawable.prev));
            distributeActions();
        }
    }

    /**
     * Access-rights explanation at step ACCESS. NEGATIVE goes back and POSITIVE continues.
     */
    static class WSInfoAccessRights extends WizardScreen {
        public WSInfoAccessRights(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.ACCESS, "Access Rights", R.drawable.share);
            Information i2 = new Information(context, context.getString(R.string.wizardview_57));
            addView(i2);
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_back), R.drawable.prev));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_next), R.drawable.next, true));
            distributeActions();
        }
    }

    /**
     * Shown at the WIFI step while waiting for a connection. Besides stop (NEGATIVE), it offers
     * the emphasized WIFI_SETTINGS button.
     */
    static class WSProgressWifiConnect extends WizardScreen {
        public WSProgressWifiConnect(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.WIFI, "Waiting for Wifi to connect", R.drawable.tab_wifi_selected);
            Information i2 = new Information(context, context.getString(R.string.wizardview_70));
            addView(i2);
            addProgress(context);
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_stop), R.drawable.prev));
            addAction(context, new Action(context, Controller.WIFI_SETTINGS, context.getString(R.string.wizardview_wifi_settings), R.drawable.button, true));
            distributeActions();
        }
    }

    /**
     * Final screen. The COMPLETED step shows progress0 with no counter. NEGATIVE skips and
     * POSITIVE reviews the settings.
     */
    static class WSInfoCompleted extends WizardScreen {
        public WSInfoCompleted(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp, Controller.Step.COMPLETED, "Completed", R.drawable.home);
            Information i2 = new Information(context, context.getString(R.string.wizardview_60), true);
            addView(i2);
            i2 = new Information(context, context.getString(R.string.wizardview_61));
            addView(i2);
            addAction(context, new Action(context, Controller.NEGATIVE, context.getString(R.string.wizardview_skip), R.drawable.next, true));
            addAction(context, new Action(context, Controller.POSITIVE, context.getString(R.string.wizardview_review_settings), R.drawable.next, true));
            distributeActions();
        }
    }

    /**
     * Explains why file storage permission is needed. It uses step START, so the indicator shows
     * no counter, and its only button, POSITIVE, requests the grant.
     */
    static class WSStoragePermissionReason extends WizardScreen {
        public WSStoragePermissionReason(Context context, ViewGroup.LayoutParams lp) {
            super(
                    context,
                    lp,
                    Controller.Step.START,
                    context.getString(R.string.tab_permissions_settings_files),
                    R.drawable.tab_permissions_selected
            );

            Information i2 = new Information(
                    context,
                    context.getString(R.string.tab_permissions_settings_files_explanation)
            );
            addView(i2);
            addAction(context, new Action(
                            context,
                            WizardView.Controller.POSITIVE,
                            context.getString(R.string.wizardview_grant_permission),
                            R.drawable.next, true
                    )
            );
            distributeActions();
        }
    }

    /**
     * Location counterpart of the storage screen: one explanation text and a single POSITIVE
     * button that requests the permission.
     */
    static class WSLocationPermissionReason extends WizardScreen {
        public WSLocationPermissionReason(Context context, ViewGroup.LayoutParams lp) {
            super(context, lp,
                    Controller.Step.START,
                    context.getString(R.string.tab_permissions_settings_location),
                    R.drawable.tab_permissions_selected
            );
            addView(new Information(context, context.getString(R.string.tab_permissions_settings_location_explanation)));
            addAction(context, new Action(
                            context,
                            Controller.POSITIVE,
                            context.getString(R.string.wizardview_grant_permission),
                            R.drawable.next,
                            true
                    )
            );
            distributeActions();
        }
    }
}
