/*
 * Base activity for the app's screens. onCreate creates the per-activity helpers, stores the
 * activity in context and fills the static displayMetrics, then sets the entry transition and
 * status bar, so instance methods that use context or helper must run after onCreate. Subclasses
 * set their layout through setContentWithExitButton or setDrawerContent, which wrap it in a shared
 * frame. Static helpers share one busy dialog, shown and dismissed by posting to the caller's
 * looper. onCreateOptionsMenu toggles the start-side drawer through setupDrawer, and onBackPressed
 * closes it before anything else.
 */
package com.callavo.smartlife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.callavo.smartlife.database.DatabaseHelper;
import com.callavo.smartlife.dialog.BusyDialog;
import com.callavo.smartlife.dialog.NoticeDialog;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.util.AnimationFactory;
import com.callavo.smartlife.util.Logger;
import com.callavo.smartlife.views.NavBarController;

import java.util.Arrays;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Filled by each onCreate from the default display; because it is static it reflects the last
     * created activity and holds zeros before any onCreate.
     */
    public static DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * One dialog for the whole process, read and replaced only inside posted runnables, so calls
     * made on one looper take effect in the order they were made.
     */
    private static BusyDialog loadingDialog;
    public Context context;
    public ActivityHelper helper;
    public AnimationFactory utils;
    public DeviceDisplayTables displayTables;
    public DatabaseHelper databaseHelper;
    public AppSettings account;
    public Handler handler = new Handler();
    /**
     * Set by disableBackPress and never cleared here; while true, back presses are ignored
     * whenever no drawer is open.
     */
    boolean backPressSuppressed = false;

    /**
     * Activities named here keep the default entry transition and any other local class name gets
     * none; the array is sorted in place before each lookup because binarySearch needs sorted
     * input.
     */
    final String[] activityNames = new String[]{"LoginActivity", "RegisterActivity",
            "ScanQRCodeActivity", "ConnectGatewayActivity", "GetWiFiPWDActivity",
            "SettingGatewayInternetActivity", "SettingDeviceActivity", "GetDeviceActivity",
            "SettingInternetActivity", "SettingWiredInternetActivity", "SettingWirlessInternetActivity",
            "SearchWiFiActivity", "SearchWiFiActivity", "SettingInternetModemActivity",
            "StartGWSettingActivity", "SettingInternetStaticIPActivity", "SettingInternetPPPoEActivity",
            "SettingInternetBroadbandRouterActivity", "SettingInternetStartAccessPointActivity",
            "ForgetPasswordActivity", "ChooseGatewayActivity", "NotBindGatewayActivity",
            "ShowQRCodeActivity"};

    public static void setTranslucentStatusBar(Activity mActivity) {
        // Below Lollipop nothing changes; from Lollipop on the status bar colour becomes black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = mActivity.getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(mActivity.getResources().getColor(android.R.color.black));
        }
    }

    public static void showLoading(Context context)
    {
        showLoadingDialog(context, false);
    }

    public static void setupDrawer(Context context, final DrawerLayout drawerLayout, final NavigationView mDrawerView, View rootView)
    {
        final View content = rootView.findViewById(R.id.include_layout);
        final View view = rootView.findViewById(R.id.vv);
        ViewGroup.LayoutParams params = mDrawerView.getLayoutParams();
        // The drawer takes two thirds of the screen, with the division done first, e.g. 1080 / 3 *
        // 2 = 720.
        params.width = displayMetrics.widthPixels / 3 * 2;
        mDrawerView.setLayoutParams(params);
        // Acts as a toggle: an open drawer is closed; otherwise a listener and a tap-to-close
        // overlay are set up and the drawer opens.
        if (!drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener()
            {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // While sliding, the drawer's x runs from minus its width up to 0, so the
                    // content is pinned to its right edge, e.g. width 720 and x -360 put the
                    // content at 360.
                    content.setX(mDrawerView.getWidth() + mDrawerView.getX());
                }

                @Override
                public void onDrawerClosed(View drawerView)
                {
                    super.onDrawerClosed(drawerView);
                    view.setVisibility(View.GONE);
                }
            });
            int width = displayMetrics.widthPixels;
            ViewGroup.LayoutParams params2 = view.getLayoutParams();
            // The overlay covers the rest of the screen, e.g. 1080 - 720 = 360; tapping it calls
            // drawerLayout.closeDrawer(Gravity.START).
            params2.width = width - mDrawerView.getWidth();
            view.setLayoutParams(params2);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            });
            view.setVisibility(View.VISIBLE);
            drawerLayout.openDrawer(Gravity.START);
        } else
        {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * A plain explicit intent with no flags, the same as launchActivity.
     */
    public static void openActivity(Context context, Class activityClass)
    {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);
        context.startActivity(intent);
    }

    private static void showLoadingDialog(final Context context, final boolean cancelable)
    {
        // new Handler() binds to the calling thread's looper, so the caller must be on a looper
        // thread; the dialog appears when the post runs, and any earlier dialog is dismissed first
        // so only the newest stays up.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    loadingDialog = new BusyDialog(context, cancelable);
                    loadingDialog.show();
                }
            }
        });
    }

    public static void showCancelableLoading(Context context) {
        showLoadingDialog(context, true);
    }

    public static void launchActivity(Context context, Class activityClass)
    {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);
        context.startActivity(intent);
    }

    public static void logMessage(String msg) {
        Logger.debug("msg", msg);
    }

    private void initWindow()
    {
        applyTransition();
        setTranslucentStatusBar((Activity) context);
    }

    private void applyTransition()
    {
        // With both arguments 0, the pending transition into this activity plays no animation.
        Arrays.sort(activityNames);
        if (shouldSkipTransition()) {
            overridePendingTransition(0, 0);
        }
    }

    public static void dismissLoading() {
        // Posted the same way as showLoadingDialog, so a dismiss requested after a show on the
        // same thread runs after it; the reference stays set afterwards.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }
        });
    }

    public void setContentWithExitButton(int layoutId, String buttonText)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(layoutId, null);
        // customView goes inside the frame's include_layout, and the frame's button_init closes
        // the activity through finish().
        View view = inflater.inflate(R.layout.include_initialization_setting, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.include_layout);
        Button b = (Button) view.findViewById(R.id.button_init);
        // buttonText must not be null.
        b.setText(buttonText.toString());
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(customView);
        super.setContentView(view);
    }

    public void showMessageDialog(String theme, String message)
    {
        try
        {
            // Any exception from building or showing the dialog is printed and dropped, so callers
            // never see it.
            new NoticeDialog(context, theme, message).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initTitleOnlyHeader(String text)
    {
        helper.initViews();
        helper.showTitleOnly(text);
    }

    public void setDrawerContent(int layoutId)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(layoutId, null);
        // The same wrapping as setContentWithExitButton, but inside drawer_home; the status bar
        // styling is applied again after the new content is set.
        View view = inflater.inflate(R.layout.drawer_home, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.include_layout);
        layout.addView(customView);
        super.setContentView(view);
        setTranslucentStatusBar((Activity) context);
    }

    public void initHeader(String text)
    {
        helper.initViews();
        helper.setTitle(text);
    }

    public void setHeaderTitle(String text) {
        // Unlike initHeader, this calls setTitle without helper.initViews first.
        helper.setTitle(text);
    }

    @Override
    public void finish()
    {
        super.finish();
        // Placed after super.finish(), so every subclass that finishes closes without an exit
        // animation.
        overridePendingTransition(0, 0);
    }

    public void hideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public boolean shouldSkipTransition()
    {
        Arrays.sort(activityNames);
        // For example, "LoginActivity" is found, so the result is false and the default animation
        // plays; a name absent from the list gives a negative index and true.
        if (Arrays.binarySearch(activityNames, getLocalClassName()) < 0) {return true;}
        else {return false;}
    }

    public void enableDrawer() {helper.enableDrawer();}

    public void disableBackPress() {backPressSuppressed = true;}

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Without a drawer layout, or when drawerLayout.isDrawerOpen(Gravity.START) is false, the press goes
        // to the system unless disableBackPress was called.
        if ((drawerLayout == null) || (!drawerLayout.isDrawerOpen(Gravity.START))) {
            if (!backPressSuppressed) {super.onBackPressed();}
        } else {drawerLayout.closeDrawer(Gravity.START);}
    }

    public synchronized void startNhrService()
    {
        // Synchronized on this activity, so two calls on one instance cannot both pass the
        // serviceRunning check together.
        if (!NhrService.serviceRunning) {
            Intent intent = new Intent(context, NhrService.class);
            NhrService.stopService(context);
            startService(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The helpers receive this directly; context is assigned before initWindow, which casts it
        // to Activity, and displayMetrics is filled before setupDrawer can read it.
        super.onCreate(savedInstanceState);
        account = new AppSettings(this);
        helper = new ActivityHelper(this);
        displayTables = new DeviceDisplayTables(this);
        databaseHelper = DatabaseHelper.getInstance(this);
        utils = new AnimationFactory();
        context = this;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        initWindow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // With no drawer it returns true and the menu can show; with a drawer it toggles it and
        // returns false, so no options menu is displayed.
        if (drawerLayout == null) {return true;}
        else {setupDrawer(context, drawerLayout, navigationView, rootView);}
        return false;
    }

    @Override
    protected void onPause()
    {
        // Posted like the other dialog calls, so it runs after any showLoading already posted on
        // this thread.
        dismissLoading();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Checked on every resume, so the notice shows each time account.isRemoved() is true;
        // logout runs only when the notice is dismissed.
        if (account.isRemoved())
        {
            new NoticeDialog(context, "", getString(R.string.sub_account_remove), new NoticeDialog.NoticeListener() {
                @Override
                public void onDismiss() {
                    account.logout();
                }
            }).show();
        }
    }

    public void showKeyboard(final View view)
    {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The 100 ms delay gives the view time to attach before it takes focus and asks for the
        // keyboard.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
                imm.showSoftInput(view, 0);
            }
        }, 100L);
    }
    /**
     * An inner (non-static) class, so each instance is tied to its activity; it adds nothing to
     * NavBarController and is created in onCreate.
     */
    public class ActivityHelper extends NavBarController
    {
        public ActivityHelper(Activity mActivity)
        {
            super(mActivity);
        }
    }
}
