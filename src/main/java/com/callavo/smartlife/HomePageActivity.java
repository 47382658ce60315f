/*
 * Drives the home screen: a two-page pager with a security-mode page of slide switches and a
 * device grid, plus summary counters. onCreate builds the panels through MainPanel.setUp, which
 * creates SecurePage and DeviceListPage, and registers a logout receiver that onDestroy
 * unregisters. When a network is up, onResume publishes two gateway commands, requests the device
 * list and starts a background thread. That thread posts an empty message to statusHandler about
 * every five seconds, and the handler refreshes mode, devices and counters on the main thread;
 * onPause stops the loop through the static polling flag. Mode changes go through SecurityModel
 * and return a one-letter status that showSecureStatus turns into text, header icon and slide
 * layout.
 */
package com.callavo.smartlife;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavo.smartlife.adapter.DeviceListAdapter;
import com.callavo.smartlife.adapter.ViewListPagerAdapter;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.HomeModel;
import com.callavo.smartlife.model.SecurityModel;
import com.callavo.smartlife.objs.DataFormatUtil;
import com.callavo.smartlife.objs.ItemSpacingDecoration;
import com.callavo.smartlife.util.AnimationFactory;
import com.callavo.smartlife.util.Logger;
import com.callavo.smartlife.views.SlideView;
import com.callavo.smartlife.views.listener.SlideSwitchListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageActivity extends HomeModel {

    String tag=HomePageActivity.class.getSimpleName();
    /**
     * Static loop condition for the polling thread: set true in onResume before the thread starts,
     * and set false in onPause, which is what ends the loop.
     */
    public static boolean polling=false;
    /**
     * Ticker thread created anew on each connected resume, since a Java thread can be started only
     * once, and dropped in onPause.
     */
    Thread pollingThread;
    /**
     * Wired to views only by setUp in onCreate when the account has a login state; until then its
     * view fields, securePage and deviceListPage stay null.
     */
    MainPanel mainPanel=new MainPanel();
    SecurePage securePage;
    DeviceListPage deviceListPage;
    DeviceModel deviceModel;
    SecurityModel securityModel;
    ConnectivityManager connectivityManager;
    AnimationFactory utils=new AnimationFactory();
    Context activityContext;
    /**
     * Created on the main thread in onResume, so the default Handler constructor binds it to the
     * main looper and handleMessage may touch views; it is replaced on each resume.
     */
    Handler statusHandler;
    /**
     * "H" and unrecognised codes both map to the cleared text and icon. The header icon change is
     * posted through handler, so it applies on the UI thread whichever thread calls this.
     */
    private String getAlertStatusText(String alertStatus){
        String status="";
        switch (alertStatus){
            case "A":
                status=activityContext.getString(R.string.all_alert);
                setHeaderIcon(R.mipmap.home_all_slide);
                break;
            case "S":
                status=activityContext.getString(R.string.area_alert);
                setHeaderIcon(R.mipmap.home_area_slide);
                break;
            case "P":
                status=activityContext.getString(R.string.panic_status);
                setHeaderIcon(R.mipmap.home_panic_icon);
                break;
            case "H":
            default:
                status=activityContext.getString(R.string.alert_clear_status);
                setHeaderIcon(R.mipmap.secure_icon);
                break;
        }

        return status;
    }

   public static void launch(Context context){
       openActivity(context,HomePageActivity.class);
   }

    /**
     * The posted runnable reads securePage only when it runs, so the page must exist by then; the
     * post goes through the inherited handler.
     */
    private void setHeaderIcon(final int iconId){
        handler.post(new Runnable() {
            @Override
            public void run() {
                securePage.secureImage.setImageResource(iconId);
            }
        });

    }

    /**
     * On success the device grid and device counter are updated only if the pages were built; the
     * first-login flag is then cleared and the loading indicator dismissed. onListComplete only
     * dismisses the indicator.
     */
    private void requestDevices(){
        deviceModel.requestDeviceList(new DeviceModel.DeviceListCallback() {
            @Override
            public void onDevicesLoaded(List<Device> devices) {
                Logger.info(tag,"getAllDevice:"+devices.size());
                if(deviceListPage!=null){
                    deviceListPage.updateDevices(devices);
                    mainPanel.deviceCountText.setText(""+devices.size());
                }
                account.setFirstLogin(false);
                dismissLoading();

            }

            @Override
            public void onListComplete() {
                Logger.info(tag,"getAllDevice onFailed:");
                dismissLoading();
            }
        });
    }
    /**
     * An empty contact shows a notice instead of calling. Without CALL_PHONE the method returns
     * quietly, so the distress slide requests the permission with code 5, and
     * onRequestPermissionsResult calls back here once it is granted.
     */
    private void callEmergencyContact(){
        String emergent=account.getString("emergent_contact");
        if(emergent.length()<1){
            new NoticeDialog(activityContext,getString(R.string.not_input_emergent_contact)).show();
        }else{
            Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+emergent));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }else{
                startActivity(intent);
            }
        }
    }

    /**
     * When the logout broadcast arrives, a notice is shown. Only when that notice is dismissed
     * does it log out, unregister the gateway by MAC, open the login screen and finish this
     * activity.
     */
    private BroadcastReceiver logoutReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action =intent.getAction();
            if("com.callavo.smartlife.checklife_logout".equals(action)){
                new NoticeDialog(context, "", context.getString(R.string.logout_alarm), new NoticeDialog.NoticeListener() {
                    @Override
                    public void onDismiss() {
                            account.logout();
                            String gatewayMac="";
                            try {
                                // The MAC falls back to the empty string if the gateway query
                                // throws SQLException or no gateway is stored. Otherwise it is the
                                // first stored gateway's MAC address.
                                Gateway gateway=DatabaseHelper.getInstance(HomePageActivity.this).getDao(Gateway.class).queryForAll().get(0);
                                gatewayMac=gateway.getMac_address();
                            } catch (SQLException | IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                            // Called even when the MAC is still the empty fallback.
                            NhrApp.unregisterGateway(gatewayMac);
                        LoginActivity.start(HomePageActivity.this);
                        finish();
                    }
                }).show();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDrawerContent(R.layout.activity_main_page);
        activityContext=this;
        deviceModel=DeviceModel.getInstance(this);
        securityModel=SecurityModel.getInstance(this);
        connectivityManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        initHeader(getString(R.string.security_setting));
        enableDrawer();
        // Panels are built only for a logged-in account; otherwise the page objects stay null.
        if(account.hasLoginState()){
            mainPanel.setUp();
        }
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.callavo.smartlife.checklife_logout");
        registerReceiver(logoutReceiver,filter);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(tag,"== onDestroy ==");
        // The session is cleared when the activity is destroyed, unless auto-login is on or the
        // activity is only being recreated.
        if(!account.isAutoLogin() && !isChangingConfigurations()){
            account.logout();
        }
        super.onDestroy();
        unregisterReceiver(logoutReceiver);

    }

    @Override
    protected void onPause() {
        Logger.debug(tag,"== onPause ==");
        // Clearing the flag ends the loop. The interrupt cuts short the current 100 ms sleep,
        // whose InterruptedException is caught, and the loop then sees polling false and exits.
        polling=false;
        if(pollingThread!=null) {
            pollingThread.interrupt();
            pollingThread=null;
        }
        helper.closeDrawerAndPopup();
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 5 matches the CALL_PHONE request made by the distress slide; the call is placed
            // only if this result grants that permission.
            case 5: {
                for(int i=0;i<permissions.length;i++){
                    if(permissions[i].equals(Manifest.permission.CALL_PHONE)){
                        if(grantResults[i]==PackageManager.PERMISSION_GRANTED){//user granted
                            callEmergencyContact();
                        }
                    }
                }
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.info(tag,"launch main onResume:"+account.isFirstLogin());
        NhrService.recoveryInProgress=false;
        NhrApp.getDataStore();
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if(info!=null&& info.isConnected()){
            try {
                // One JSON object is reused: the second put replaces "C", so the gateway receives
                // {"C":"AR"} and then {"C":"CAP"} as two separate messages.
                JSONObject commandObj =new JSONObject();
                commandObj.put("C", "AR");
                NhrApp.getDataStore().publishToGateway(commandObj.toString());
                commandObj.put("C", "CAP");
                NhrApp.getDataStore().publishToGateway(commandObj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //init polling before request API
            polling=true;
            requestDevices();
            // The handler has to exist before the thread starts, because the thread's sends go to
            // statusHandler.
            createStatusHandler();
            createPollingThread();
            pollingThread.start();

            if(account.isFirstLogin()){
                Logger.info(tag,"LoginFirst show message");
                new NoticeDialog(activityContext,"",getString(R.string.first_owner)).show();
            }

            startNhrService();

        }else{
            // Without an active connection, no command, device request or polling thread is
            // started on this resume.
            showMessageDialog("",getString(R.string.check_internet));


        }


    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The five listed actions are only logged and reported as handled; any other action goes
        // to the default handling.
        boolean handled=true;
        switch (MotionEventCompat.getActionMasked(event)){
            case MotionEvent.ACTION_DOWN:
                Logger.debug("msg","Action was DOWN");
                break;
            case MotionEvent.ACTION_UP:
                Logger.debug("msg","Action was UP");
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.debug("msg","Action was MOVE");
                break;
            case MotionEvent.ACTION_CANCEL:
                Logger.debug("msg","Action was CANCEL");
                break;
            case MotionEvent.ACTION_OUTSIDE:
                Logger.debug("msg","Movement occurred outside bounds of current screen element");
                break;
            default:
                handled=super.onTouchEvent(event);
                break;
        }
        return handled;
    }

    /**
     * Needs deviceListPage to be built; the count comes from the adapter's current list.
     */
    private void refreshLowBatteryCount(){
        mainPanel.lowBatteryCountText.setText(""+deviceListPage.deviceAdapter.countLowPowerDevices());


    }

    /**
     * Each pass sleeps 100 ms and counts up; once the counter passes 50 it sends one empty message
     * and resets. From zero the counter reaches 51 after 51 passes, so a message goes out on the
     * 52nd pass, roughly 5.2 s apart.
     */
    private void createPollingThread(){
        pollingThread=new Thread(new Runnable() {
            @Override
            public void run() {
                int counter =0;

                while(polling){
                    // a touch on a slide restarts the refresh delay
                    if(account.isDebugMode){
                        counter=0;
                        account.isDebugMode=false;
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if(counter>50){
                        // The message carries no data; the handler ignores it and refreshes
                        // everything from stored state.
                        Message msg = new Message();
                        statusHandler.sendMessage(msg);
                        counter=0;
                    }else{
                        counter++;
                    }


                }

            }
        });
    }
    /**
     * Each message re-reads the alert status, the stored device list and the alarm event counters.
     * It then refreshes the security page, the device grid and the four counters.
     */
    private void createStatusHandler(){
        statusHandler =new Handler(){
            @Override
            public void handleMessage(Message msg) {
                String alertStr="";
                int eventOrg=account.getInt("alarm_event_org");
                int eventUpd=account.getInt("alarm_event_upd");

                securePage.showSecureStatus(account.getString("alert_status"));
                List<Device> devices=deviceModel.getAllDevices();
                deviceListPage.updateDevices(devices);
                Logger.debug("msg","alert_event_org "+eventOrg+" "+eventUpd);
                // The alert counter shows how far the updated event number is ahead of the
                // original, capped at 99: org 3 and upd 10 show 7, and org 10 and upd 150 show 99.
                // If org is ahead, org is reset to upd and the counter shows 0.
                if(eventOrg!=eventUpd) {
                    int alertOffset=0;
                    if(eventOrg>eventUpd){
                        account.saveInt("alarm_event_org", eventUpd);
                    }else{
                        alertOffset=eventUpd-eventOrg;
                    }

                    if(alertOffset>99){
                        alertOffset=99;
                    }
                    alertStr = "" + alertOffset;
                    mainPanel.alertCountText.setText(alertStr);

                }else{
                    mainPanel.alertCountText.setText("0");
                }

                mainPanel.connectLoseCountText.setText(""+ deviceModel.countOfflineDevices());
                mainPanel.deviceCountText.setText(""+devices.size());
                refreshLowBatteryCount();
                // The flag is one-shot: it is cleared first, then the full device list is
                // requested again through requestDevices.
                if(account.isOfflineMode){

                    account.isOfflineMode=false;
                    requestDevices();
                }


                super.handleMessage(msg);
            }
        };
    }
    /**
     * Holds the summary counters, page dots and the two-page ViewPager. setUp must run in order:
     * bindViews inflates the pages and finds the views, setupPager fills the counters and adapter,
     * and setListeners builds the page objects on the inflated views.
     */
    class MainPanel{
        ViewListPagerAdapter pagerAdapter;
        ViewPager viewPager;
        LayoutInflater inflater;
        TextView deviceCountText,alertCountText,connectLoseCountText,lowBatteryCountText ,alertStatusText;
        ImageView addDeviceButton;
        /**
         * Index 0 is the security page and index 1 the device list, matching the two dots and the
         * position check in onPageSelected.
         */
        ArrayList<View> pageViews =new ArrayList<>();
        ArrayList<ImageView> pageDots;
        View secureSettingView,deviceStatusView;
        int currentPage=0;

        public void setUp(){
            deviceModel= DeviceModel.getInstance(activityContext);
            bindViews();
            setupPager();
            setListeners();
        }

        public void bindViews(){
            pageDots =new ArrayList<>();
            pageDots.add((ImageView)findViewById(R.id.page_1));
            pageDots.add((ImageView)findViewById(R.id.page_2));
            inflater =LayoutInflater.from(activityContext);
            secureSettingView =inflater.inflate(R.layout.page_secure_setting,null);
            deviceStatusView =inflater.inflate(R.layout.page_device_status,null);
            viewPager=(ViewPager)findViewById(R.id.viewpage);

            alertStatusText=(TextView)findViewById(R.id.alert_status);
            deviceCountText =(TextView)findViewById(R.id.device_count);
            connectLoseCountText =(TextView)findViewById(R.id.connect_lose_count);
            alertCountText =(TextView)findViewById(R.id.alert_count);
            lowBatteryCountText=(TextView)findViewById(R.id.low_battery_count);
            addDeviceButton=(ImageView)findViewById(R.id.add_device);
            // The add-device button stays visible unless the first stored gateway reports it is
            // not master. Any exception here, including no stored gateway, leaves it visible.
            try {
                Gateway gateway =DatabaseHelper.getInstance(activityContext).getDao(Gateway.class).queryForAll().get(0);
                if(!gateway.isMaster()){
                    addDeviceButton.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void setupPager(){
            alertCountText.setText(""+deviceModel.countAlertDevices());
            connectLoseCountText.setText(""+deviceModel.countOfflineDevices());
            // Placeholder; the real low-battery count is set when DeviceListPage.setupRecyclerView
            // calls refreshLowBatteryCount.
            lowBatteryCountText.setText("0");

            pageViews.add(secureSettingView);
            pageViews.add(deviceStatusView);

            pagerAdapter =new ViewListPagerAdapter(pageViews);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(currentPage);
        }

        public void setListeners(){
            securePage=new SecurePage(secureSettingView);
            securePage.setUp();
            // Must be assigned before setUp, because setupRecyclerView calls
            // refreshLowBatteryCount, which reads this outer field.
            deviceListPage=new DeviceListPage(deviceStatusView);
            deviceListPage.setUp();
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // The new dot is marked before the old one is cleared. Going from page 0 to 1
                    // marks dot 1, clears dot 0 and then records 1 as the current page.
                    pageDots.get(position).setImageResource(R.mipmap.dot_page_selected);
                    pageDots.get(currentPage).setImageResource(R.mipmap.dot_page_unselect);
                    currentPage=position;
                    viewPager.setCurrentItem(position);

                    // The alert status line is shown only on the device list page.
                    if(position==1){

                        setHeaderTitle(getString(R.string.device_list));

                        alertStatusText.setVisibility(View.VISIBLE);
                    }else{

                        setHeaderTitle(getString(R.string.security_setting));
                        alertStatusText.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });



        }
    }

    /**
     * Security page with four slide switches: all-alert, area-alert and panic change the mode,
     * while distress sends an emergency and calls the contact. setUp binds the views before
     * initSlides uses them, then attaches the listeners.
     */
    class SecurePage{
        SlideView allAlertSlide,areaAlertSlide,panicSlide,distressSlide;
        TextView secureStatusText,allText,areaText,panicText;
        View rootView;
        ImageView allArrow,areaArrow, panicArrow, distressArrow,secureImage;
        /**
         * Holds only the three mode slides and their arrows, in the same order, so index i pairs a
         * slide with its arrow; the distress slide is handled on its own.
         */
        SlideView[] slides;
        ImageView[] arrows;
        public SecurePage(View rootView){
            this.rootView =rootView;
        }

        public void setUp(){
            bindViews();
            initSlides();
            setListeners();
        }

        public boolean hasPermission(String permission){
            return ContextCompat.checkSelfPermission(HomePageActivity.this,permission) == PackageManager.PERMISSION_GRANTED;
        }
        public void bindViews(){

            allAlertSlide =(SlideView)rootView.findViewById(R.id.all_alert);
            areaAlertSlide =(SlideView)rootView.findViewById(R.id.area_alert);
            panicSlide =(SlideView)rootView.findViewById(R.id.panic);
            distressSlide =(SlideView)rootView.findViewById(R.id.distress_call);

            secureStatusText =(TextView)rootView.findViewById(R.id.secure_status);
            allText=(TextView)rootView.findViewById(R.id.all_text);
            areaText=(TextView)rootView.findViewById(R.id.area_text);
            panicText=(TextView)rootView.findViewById(R.id.panic_text);

            allArrow=(ImageView)rootView.findViewById(R.id.all_alert_arrow);
            areaArrow=(ImageView)rootView.findViewById(R.id.area_alert_arrow);
            panicArrow =(ImageView)rootView.findViewById(R.id.panic_arrow);
            distressArrow=(ImageView)rootView.findViewById(R.id.distress_call_arrow);
            secureImage=(ImageView)rootView.findViewById(R.id.secure_image);



        }

        public void initSlides(){

            slides=new SlideView[]{allAlertSlide, areaAlertSlide, panicSlide};
            arrows = new ImageView[]{allArrow, areaArrow, panicArrow};
            // Arrows slide in one after another, at 0, 200 and 400 ms.
            Long delay= 0L;
            for(ImageView imageView:arrows){
                imageView.startAnimation(utils.createSlideIn(delay));
                delay+=200L;
            }
            // Must come after the arrays are filled, because showSecureStatus calls
            // updateSlideState, which walks slides and arrows.
            showSecureStatus(account.getString("alert_status"));

            allAlertSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.all_slide));
            areaAlertSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.area_slide));
            panicSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.panic_icon));
            distressSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.distress_call_icon));
            distressArrow.setImageDrawable(ContextCompat.getDrawable(activityContext, R.mipmap.slide_arrow));
            distressArrow.startAnimation(utils.createSlideIn());

        }

        public void setListeners(){
            allAlertSlide.setOnSwitchListener(new SlideSwitchListener() {
                @Override
                public void onSwitchOn() {
                    // Every mode change saves modeupd_flag as "1" before sending the mode;
                    // switching any mode slide off sends "H".
                    account.saveSetting("modeupd_flag","1");
                    securityModel.setSecurityMode(account.getUserName(), "A", new SecurityModel.SecurityCallback() {
                        @Override
                        public void onResult(String status) {
                            // Only the all and area arming results run warnUnclearedAlarms; the
                            // panic and off results only show the status.
                            warnUnclearedAlarms();
                            showSecureStatus(status);
                        }
                    });
                }

                @Override
                public void onSwitchOff() {
                    account.saveSetting("modeupd_flag","1");
                    securityModel.setSecurityMode(account.getUserName(), "H", new SecurityModel.SecurityCallback() {
                        @Override
                        public void onResult(String status) {
                            showSecureStatus(status);
                        }
                    });
                }
            });
            areaAlertSlide.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the slide still handle the touch; the polling thread
                    // picks up the flag and clears it.
                    account.isDebugMode=true;

                    return false;
                }
            });
            areaAlertSlide.setOnSwitchListener(new SlideSwitchListener() {
                @Override
                public void onSwitchOn() {

                    account.saveSetting("modeupd_flag","1");

                    securityModel.setSecurityMode(account.getUserName(), "S", new SecurityModel.SecurityCallback() {
                        @Override
                        public void onResult(String status) {
                            warnUnclearedAlarms();
                            showSecureStatus(status);
                        }
                    });
                }

                @Override
                public void onSwitchOff() {
                    account.saveSetting("modeupd_flag","1");
                    securityModel.setSecurityMode(account.getUserName(), "H", new SecurityModel.SecurityCallback() {
                        @Override
                        public void onResult(String status) {
                            showSecureStatus(status);
                        }
                    });
                }
            });
            panicSlide.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    account.isDebugMode=true;
                    return false;
                }
            });
            panicSlide.setOnSwitchListener(new SlideSwitchListener() {
                @Override
                public void onSwitchOn() {
                    account.saveSetting("modeupd_flag","1");
                    securityModel.setSecurityMode(account.getUserName(), "P", new SecurityModel.SecurityCallback() {
                        @Override
                        public void onResult(String status) {
                            showSecureStatus(status);

                        }
                    });
                }

                @Override
                public void onSwitchOff() {
                    account.saveSetting("modeupd_flag","1");
                    securityModel.setSecurityMode(account.getUserName(), "H", new SecurityModel.SecurityCallback() {
                        @Override
                        public void onResult(String status) {
                            showSecureStatus(status);
                        }
                    });
                }
            });
            distressSlide.setOnSwitchListener(new SlideSwitchListener() {
                @Override
                public void onSwitchOn() {
                    securityModel.sendEmergency(account.getUserName());
                    // The slide is disabled after one send, and no code in this activity enables
                    // it again.
                    distressSlide.setEnabled(false);

                    if(hasPermission(Manifest.permission.CALL_PHONE)){
                        callEmergencyContact();
                    }else{
                        // Request code 5 is matched in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(HomePageActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 5);
                    }

                }

                @Override
                public void onSwitchOff() {
                    Logger.debug("msg","撥打緊急電話被關閉？");
                }
            });

        }


        /**
         * A null slide with a negative id is the cleared state: both arm slides get plain thumbs,
         * all three are disabled and the loop gives every arrow a slide-in. Otherwise the target
         * slide gets the given thumb (none for 0) and a deactivated arrow that slides out. Each
         * other arrow slides in, staggered by 100 ms per slide in array order, and the id decides
         * which single slide stays enabled.
         */
        private void updateSlideState( SlideView targetSlide,int targetId){
            Long delay =0l;
            if(targetSlide==null&&targetId<0){
                allArrow.startAnimation(utils.createSlideOut());
                panicArrow.startAnimation(utils.createSlideOut());
                allAlertSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.all_slide));
                areaAlertSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.area_slide));
                allAlertSlide.setEnabled(false);
                areaAlertSlide.setEnabled(false);
                panicSlide.setEnabled(false);
            }
            for(int i=0;i<arrows.length;i++) {
                ImageView currentArrow=arrows[i];
                SlideView currentSlide=slides[i];
                if(targetSlide==null){
                    currentArrow.setImageDrawable(ContextCompat.getDrawable(activityContext, R.mipmap.slide_arrow));
                    currentArrow.startAnimation(utils.createSlideIn());
                    allText.setGravity(Gravity.RIGHT);
                    areaText.setGravity(Gravity.RIGHT);
                    panicText.setGravity(Gravity.RIGHT);
                }else{
                    if(targetSlide == currentSlide) {
                        if(targetId!=0){
                            currentSlide.setThumb(ContextCompat.getDrawable(activityContext, targetId));
                        }
                        currentArrow.setImageDrawable(ContextCompat.getDrawable(activityContext, R.mipmap.slide_arrow_deactivate));
                        currentArrow.startAnimation(utils.createSlideOut(delay));
                        delay+=100L;
                    }else{
                        currentArrow.setImageDrawable(ContextCompat.getDrawable(activityContext, R.mipmap.slide_arrow));
                        currentArrow.startAnimation(utils.createSlideIn(delay));
                        delay+=100L;
                        // The switch runs once for each non-target slide, so it applies the same
                        // settings twice. With panic active (id 0), only panic's text moves left
                        // and only panic stays enabled.
                        switch (targetId) {
                            case 0:
                                allAlertSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.all_slide));
                                areaAlertSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.area_slide));
                                allText.setGravity(Gravity.RIGHT);
                                areaText.setGravity(Gravity.RIGHT);
                                panicText.setGravity(Gravity.LEFT);
                                allAlertSlide.setEnabled(false);
                                areaAlertSlide.setEnabled(false);
                                panicSlide.setEnabled(true);
                                break;
                            case R.mipmap.activated_all_slide:
                                areaAlertSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.area_slide));
                                allText.setGravity(Gravity.LEFT);
                                areaText.setGravity(Gravity.RIGHT);
                                panicText.setGravity(Gravity.RIGHT);
                                allAlertSlide.setEnabled(true);
                                areaAlertSlide.setEnabled(false);
                                panicSlide.setEnabled(false);
                                break;
                            case R.mipmap.activated_area_slide:
                                allAlertSlide.setThumb(ContextCompat.getDrawable(activityContext, R.mipmap.all_slide));
                                allText.setGravity(Gravity.RIGHT);
                                areaText.setGravity(Gravity.LEFT);
                                panicText.setGravity(Gravity.RIGHT);
                                allAlertSlide.setEnabled(false);
                                areaAlertSlide.setEnabled(true);
                                panicSlide.setEnabled(false);
                                break;
                        }
                    }
                }

            }
        }
        /**
         * The same text goes to this page and to the main panel. A and S pass their activated
         * thumb, P passes 0 to keep panic's thumb, and any other code gives the cleared layout.
         */
        private void showSecureStatus(String status){
            String statusText=getAlertStatusText(status);
            secureStatusText.setText(statusText);
            mainPanel.alertStatusText.setText(statusText);
            switch (status) {
                case "A":
                    updateSlideState(allAlertSlide,R.mipmap.activated_all_slide);
                    break;
                case "S":
                    updateSlideState(areaAlertSlide,R.mipmap.activated_area_slide);
                    break;
                case "P":
                    updateSlideState(panicSlide,0);
                    break;
                default:
                    updateSlideState(null,-1);
                    break;
            }

        }
        /**
         * Collects, one per line, the names of security devices whose parsed value has property
         * "0500" equal to "3", then appends the title text and shows them in one dialog. An
         * exception while reading one device skips only that device, and no dialog appears when
         * none match.
         */
        private void warnUnclearedAlarms(){
            List<Device> devices =deviceModel.getSecurityDevices();
            String unclearedDevices="";
            for(Device device:devices){
                try {
                    if(DataFormatUtil.parseProperties(device.getDevice_value()).get("0500").toString().equals("3")){
                        unclearedDevices+=device.getDevice_name()+"\n";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(unclearedDevices.length()>0){
                unclearedDevices+=getString(R.string.alert_not_remove_title);
                new NoticeDialog(activityContext,getString(R.string.alert_not_remove_title),unclearedDevices).showAligned();
            }
        }
    }
    /**
     * Device grid page. setUp runs loadDevices first, which finds the RecyclerView and builds the
     * adapter that the later steps use.
     */
    class DeviceListPage {
        List<Device> devices;
        DeviceListAdapter deviceAdapter;
        RecyclerView deviceView;
        View rootView;
        public DeviceListPage(View rootView){
            this.rootView =rootView;
        }
        public void setUp(){
            loadDevices();
            setupRecyclerView();
            setupItemClick();
        }
        /**
         * The field and the adapter both get the new list, so a click position indexes the same
         * list the adapter shows.
         */
        public void updateDevices(List<Device> devices){
            this.devices=devices;
            deviceAdapter.setDevices(devices);
        }
        public void loadDevices(){
            devices =deviceModel.getAllDevices();
            deviceView =(RecyclerView)rootView.findViewById(R.id.deivce_view);
            deviceAdapter =new DeviceListAdapter(activityContext, devices);

        }
        public void setupRecyclerView(){
            ItemSpacingDecoration decoration =new ItemSpacingDecoration(5);
            deviceView.addItemDecoration(decoration);
            StaggeredGridLayoutManager layoutManager=new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
            deviceView.setLayoutManager(layoutManager);
            deviceView.setItemAnimator(null);
            // The device counter is set here only if the model returned a list.
            if(devices !=null){
                mainPanel.deviceCountText.setText(""+ devices.size());
            }
            deviceView.setAdapter(deviceAdapter);
            refreshLowBatteryCount();
        }

        public void setupItemClick(){
            deviceAdapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    openDevice(devices.get(position));
                }
            });
        }

    }
}
