/*
 * Runs the header bar and side drawer of the activity passed to the constructor. It looks up the
 * header and menu views by id and sets them up in one of two modes: back mode, where the back
 * button finishes the activity, or drawer mode, where this object handles clicks on the drawer
 * items and opens other screens. Call initViews for back mode, or enableDrawer for drawer mode,
 * after the activity's layout is set. Every method except the constructor, finishIfNotHome,
 * closeDrawerAndPopup and onClick does nothing when the layout has no nav_header. Two gateway
 * items act only when the first stored gateway is the master.
 */
package com.callavo.smartlife.views;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.ControlLinkActivity;
import com.callavo.smartlife.DeviceLogActivity;
import com.callavo.smartlife.GatewayManageActivity;
import com.callavo.smartlife.JoinDeviceActivity;
import com.callavo.smartlife.LoginActivity;
import com.callavo.smartlife.NhrApp;
import com.callavo.smartlife.NhrService;
import com.callavo.smartlife.PersonalInfoActivity;
import com.callavo.smartlife.ProfileActivity;
import com.callavo.smartlife.R;
import com.callavo.smartlife.SettingAccountActivity;
import com.callavo.smartlife.SettingLogActivity;
import com.callavo.smartlife.ConnectGatewayActivity;
import com.callavo.smartlife.SystemDailyActivity;
import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.dialog.AskDialog;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.util.AnimationFactory;

import java.sql.SQLException;

public class NavBarController implements View.OnClickListener {
    private Activity activity;
    TextView gatewayManageText;
    public ImageView backButton;
    ImageView menuButton;
    ImageView addDeviceButton;
    AnimationFactory animationFactory;
    PopupWindow popupWindow;
    /**
     * AppSettings key whose boolean bindViews loads into hqEnabled.
     */
    static String hqVideoKey="is_hq_video";
    ImageView hqSwitch;
    View[] navViews;
    RelativeLayout navHeader;
    TextView titleText;
    TextView sysDailyText;
    TextView videoEventText;
    TextView internetInfoText;
    TextView alertDelayText;
    TextView settingAccountText;
    TextView videoLinkText;
    LinearLayout infoLayout;
    TextView gatewayInternetText;
    AppSettings sessionManager;
    TextView alertZoneText;
    TextView interconnectText;
    TextView logModeText;
    TextView logEventText;
    /**
     * Loaded in bindViews; its only use here is picking the hqSwitch icon.
     */
    boolean hqEnabled=false;
    /**
     * Set only by enableDrawer; configureMenu and setBackOrMenuListeners branch on it.
     */
    boolean drawerMode=false;
    TextView logoutText;
    /**
     * Stays false when the gateway query in configureMenu fails, so the gateway items are greyed
     * out and their clicks are ignored.
     */
    boolean masterGateway=false;
    /**
     * Compares fully qualified class names, so a subclass of clazz does not count as a match.
     */
    private boolean isCurrentActivity(Class clazz)
    {
        return activity.getClass().getName().equals(clazz.getName());
    }
    /**
     * No views are touched here; findViewById only works once the activity's content is set, which
     * is why view lookup waits for initViews.
     */
    public NavBarController(Activity activity) {
        this.activity=activity;
        sessionManager=new AppSettings(this.activity);

        animationFactory = new AnimationFactory();
    }
    /**
     * hqSwitch must already be bound, so this runs only inside configureMenu's drawer branch.
     */
    private void updateHqSwitchIcon()
    {
        if(hqEnabled)
            hqSwitch.setImageResource(R.mipmap.switch_on);
        else
            hqSwitch.setImageResource(R.mipmap.switch_off);
    }


    /**
     * getLocalClassName gives the name relative to the app package, so only a HomePageActivity in
     * that package stays open. Any other screen closes after it launches the next one, so drawer
     * navigation replaces that screen instead of stacking on top of it.
     */
    private void finishIfNotHome()
    {
        if(!activity.getLocalClassName().equals("HomePageActivity"))
            activity.finish();
    }


    /**
     * Order matters: bindViews fills the fields that configureMenu and setBackOrMenuListeners
     * dereference.
     */
    public void initViews(){
        bindViews();
        configureMenu();
        setBackOrMenuListeners();

    }
    /**
     * The navHeader check stands in for titleText, which bindViews only looks up when the header
     * exists.
     */
    public void setTitle(String title)
    {
        if(navHeader!=null)
            titleText.setText(title);
    }

    /**
     * Without nav_header every field below stays null, and the later methods skip their work by
     * checking navHeader.
     */
    public void bindViews(){
        navHeader=(RelativeLayout) activity.findViewById(R.id.nav_header);

        if(navHeader!=null) {

            titleText = (TextView) activity.findViewById(R.id.title);

            menuButton = (ImageView) activity.findViewById(R.id.menu);

            backButton = (ImageView) activity.findViewById(R.id.back);

            addDeviceButton = (ImageView) activity.findViewById(R.id.add_device);

            sysDailyText = (TextView) activity.findViewById(R.id.sys_daily);

            videoEventText = (TextView) activity.findViewById(R.id.video_event);

            internetInfoText = (TextView) activity.findViewById(R.id.internet_info);

            alertDelayText = (TextView) activity.findViewById(R.id.alert_delay);

            settingAccountText = (TextView) activity.findViewById(R.id.setting_account);

            logoutText=(TextView)activity.findViewById(R.id.logout);

            alertZoneText = (TextView) activity.findViewById(R.id.setting_alert_zone);
            interconnectText = (TextView) activity.findViewById(R.id.setting_interconnect);
            videoLinkText=(TextView)activity.findViewById(R.id.video_link);
            logModeText = (TextView) activity.findViewById(R.id.log_mode);
            logEventText = (TextView) activity.findViewById(R.id.log_event);
            gatewayManageText=(TextView)activity.findViewById(R.id.gateway_manage);
            gatewayInternetText = (TextView) activity.findViewById(R.id.setting_gateway_internet);

            hqSwitch=(ImageView)activity.findViewById(R.id.hq_switch);
            infoLayout=(LinearLayout)activity.findViewById(R.id.info_layout);
            hqEnabled=sessionManager.getBoolean(hqVideoKey);
        }
    }

    /**
     * Hides all three header buttons so only the title shows.
     */
    public void showTitleOnly(String title)
    {
        if(navHeader!=null) {
            titleText.setText(title);
            menuButton.setVisibility(View.GONE);
            addDeviceButton.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
        }
    }
    /**
     * In drawer mode this object becomes the click listener of infoLayout and all 18 views in
     * navViews, so every one of those ids must be in the layout, or the loop throws on a null
     * entry.
     */
    public void configureMenu(){

        if(navHeader!=null) {
            if(!drawerMode)
            {

                menuButton.setVisibility(View.GONE);
                addDeviceButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }else
            {
                infoLayout.setOnClickListener(this);
                navViews = new View[]{menuButton, backButton, addDeviceButton, hqSwitch, titleText, sysDailyText, videoEventText, internetInfoText, alertDelayText, settingAccountText, gatewayInternetText,logoutText, alertZoneText, interconnectText,videoLinkText,logModeText, logEventText, gatewayManageText};

                for (View v : navViews) {
                    v.setOnClickListener(this);
                    if (v == titleText) {
                    }
                }
                // The HQ switch, video event, internet info and video link items are hidden in
                // drawer mode, even though they are still wired to onClick.
                hqSwitch.setVisibility(View.GONE);
                videoEventText.setVisibility(View.GONE);
                internetInfoText.setVisibility(View.GONE);
                videoLinkText.setVisibility(View.GONE);

                // INVISIBLE keeps the add button's space in the header; enableDrawer then shows it
                // and the menu button.
                menuButton.setVisibility(View.GONE);
                addDeviceButton.setVisibility(View.INVISIBLE);
                updateHqSwitchIcon();
                try {
                    // Only the first stored gateway is read. With no rows, get(0) throws, the
                    // broad catch absorbs it, and masterGateway keeps its earlier value (false at
                    // first).
                    Gateway gateway=DatabaseHelper.getInstance(activity).getDao(Gateway.class).queryForAll().get(0);
                    masterGateway=gateway.isMaster();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Gateway options are greyed out unless this is the master gateway
                if(!(masterGateway))
                {
                    // This only changes the colour; onClick checks masterGateway again before
                    // acting on these items.
                    gatewayManageText.setTextColor(activity.getResources().getColor(R.color.item_bg_normal_white));
                    gatewayInternetText.setTextColor(activity.getResources().getColor(R.color.item_bg_normal_white));
                }

            }

        }
    }
    /**
     * In drawer mode the menu button's listener set here replaces the one configureMenu gave it,
     * so a menu tap opens the drawer instead of calling onClick. The back button keeps this object
     * as its listener, and onClick has no case for it, so tapping it only closes the drawer and
     * popup.
     */
    public void setBackOrMenuListeners(){
        if(navHeader!=null) {
            if(!drawerMode)
            {
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.finish();
                    }
                });
            }else {
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The drawer views are looked up at tap time; without drawer_layout the
                        // tap does nothing.
                        DrawerLayout mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

                        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.navigation_view);

                        View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);

                        if(mDrawerLayout!=null)
                            BaseActivity.setupDrawer(activity,mDrawerLayout,navigationView,contentView);
                    }
                });

            }
        }
    }
    /**
     * drawerMode must be set before initViews so that configureMenu and setBackOrMenuListeners
     * take the drawer branch. The visibility lines afterwards override the ones configureMenu set.
     */
    public void enableDrawer(){
        if(navHeader!=null) {
            drawerMode=true;
            initViews();

            menuButton.setVisibility(View.VISIBLE);
            addDeviceButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.GONE);

        }
    }

    /**
     * Closes the start-side drawer if it is open, and dismisses popupWindow when it is set and
     * showing.
     */
    public void closeDrawerAndPopup() {

        DrawerLayout mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Every click except the HQ switch first closes the drawer and popup. Ids with no case below,
     * such as back or title, do nothing else. Example: tapping sys_daily from SettingLogActivity
     * opens SystemDailyActivity and then finishes SettingLogActivity; from HomePageActivity the
     * home screen stays open underneath.
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId!=R.id.hq_switch)
        closeDrawerAndPopup();

        switch (viewId) {
            case R.id.add_device:
                JoinDeviceActivity
                        .start(activity);
                finishIfNotHome();
                break;

            case R.id.gateway_manage:
                // On a non-master gateway the tap only closes the drawer.
                if(masterGateway)
                {
                    GatewayManageActivity.start(activity);
                    finishIfNotHome();
                }

                break;
            case R.id.sys_daily:

                SystemDailyActivity.launch(activity);
                finishIfNotHome();
                break;
            case R.id.info_layout:
                PersonalInfoActivity.launch(activity);
                finishIfNotHome();
                break;
            case R.id.log_event:

                DeviceLogActivity.start(activity);
                finishIfNotHome();

                break;

            case R.id.log_mode:

                SettingLogActivity.launch(activity);
                finishIfNotHome();
                break;
            case R.id.logout:
                // Logout happens only after the user confirms; cancelling leaves everything
                // unchanged.
                AskDialog dialog=new AskDialog(activity, "",
                        activity.getString(R.string.logout_alarm), new AskDialog.AskListener() {
                    @Override
                    public void onConfirm() {

                        sessionManager.logout();
                        // This stays empty when the gateway query throws SQLException or no
                        // gateway is stored.
                        String macAddress="";
                        try {
                            Gateway gateway=DatabaseHelper.getInstance(activity).getDao(Gateway.class).queryForAll().get(0);
                            macAddress=gateway.getMac_address();
                        } catch (SQLException | IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                        // The session is cleared first, and then the first gateway's MAC is
                        // unregistered before the login screen opens.
                        NhrApp.unregisterGateway(macAddress);
                        LoginActivity.start(activity);
                        activity.finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
                break;
            case R.id.setting_account:
                // Tapping the item for the screen already open just closes the drawer instead of
                // opening a second copy.
                if(!isCurrentActivity(SettingAccountActivity.class))
                {
                    SettingAccountActivity.launch(activity);
                    finishIfNotHome();
                }


                break;
            case R.id.setting_alert_zone:
            if(!isCurrentActivity(ProfileActivity.class))
            {
                ProfileActivity.launch(activity);
                finishIfNotHome();
            }


                break;
            case R.id.setting_interconnect:

            if(!isCurrentActivity(ControlLinkActivity.class))
            {
                ControlLinkActivity.start(activity);
                finishIfNotHome();
            }


                break;

            case R.id.setting_gateway_internet:

                // The service is stopped before the gateway connection screen opens.
                // finishIfNotHome is not called here, so the current screen stays underneath.
                if(masterGateway) {
                    NhrService.stopService(activity);
                    BaseActivity.openActivity(activity, ConnectGatewayActivity.class);
                }
                break;
        }

    }


}
