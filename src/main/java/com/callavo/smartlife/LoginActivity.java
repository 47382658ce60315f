/*
 * Signs the user in over the MQTT data store and routes by how many gateways the account has. The
 * login button checks connectivity and blank fields, then sendLogin publishes a login request with
 * a freshly refreshed token. On success, the auto-login and remember choices, the e-mail and the
 * credentials are saved, and the gateway list picks the next page. One gateway is bound, stored
 * and registered before the home page opens; several go to ChooseGatewayActivity, and none goes to
 * NotBindGatewayActivity. Both checkbox icons keep their checked state as a Boolean in the view
 * tag, flipped by toggleCheckbox.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.GatewayModel;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.notice.NotificationHelper;
import com.callavo.smartlife.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className   LoginActivity
 * @description  登入頁面
 * **/

public class LoginActivity extends BaseActivity
{
    Context           context;
    LoginViews        views = new LoginViews();
    GatewayModel      gatewayRepository;
    DeviceModel deviceModel;
    ConnectivityManager connectivityManager;
    String            tag   = LoginActivity.class.getSimpleName();

    /**
     * Maps short keys to a Gateway: W1M to the MAC address, W2M to the second wireless MAC, WM to
     * the WAN MAC, GN to the name and M to master. optString gives "" for absent keys, so a
     * missing or empty GN falls back to "Gateway", and master is true only for "Y".
     */
    private Gateway parseGateway(JSONObject gateway) //JSON 解析 Gateway (W1M、W2M、WM、GN、M)
    {
        Gateway gatewayModel = new Gateway();
        gatewayModel.setMac_address(gateway.optString("W1M"));
        gatewayModel.setWireless_2(gateway.optString("W2M"));
        gatewayModel.setWan_mac(gateway.optString("WM"));
        String gatewayNameString = gateway.optString("GN");
        gatewayNameString = gatewayNameString.equals("") ? "Gateway" : gatewayNameString;
        gatewayModel.setGateway_name(gatewayNameString);
        gatewayModel.setMaster(gateway.optString("M").equals("Y"));
        return gatewayModel;
    }

    /**
     * The tag holds the state before the click, and the method flips it. A tag of true becomes
     * false and shows confirm (unchecked); false becomes true and shows confirm_active. The tag
     * must be set before the first call, which restoreState does for both icons.
     */
    private void toggleCheckbox(ImageView view) //切換 CheckBox
    {
        boolean isAuto = Boolean.valueOf(view.getTag().toString());
        view.setTag(!isAuto);
        if(isAuto)
        {
            view.setImageResource(R.mipmap.confirm);
        } else
        {
            view.setImageResource(R.mipmap.confirm_active);
        }
    }

    public static void start(Context context)
    {
        openActivity(context, LoginActivity.class);
    }

    /**
     * Refreshes the token first. If it is null or empty, the method dismisses the loading
     * indicator shown by the login button, reports phone_token_is_empty and sends nothing. The
     * request carries password (P), account (A), token (K), D "A" and T "login".
     */
    private void sendLogin()
    {
        String token = NhrApp.getDataStore().refreshToken();

        if (token == null || token.isEmpty())
        {
            dismissLoading();
            showMessageDialog("", getString(R.string.phone_token_is_empty));
            return;
        }
        try
        {
            JSONObject data = new JSONObject();
            data.put("P", views.passwordEdit.getText().toString());
            data.put("A", views.accountEdit.getText().toString());
            data.put("K", token);
            data.put("D", "A");
            data.put("T", "login");
            NhrApp.getDataStore().sendWithCallback(data.toString(), new MqttCallbacks.PublishCallback()
            {
                @Override
                public void onPublishSuccess(JSONObject jsonResult)
                {
                    try
                    {
                        Logger.info(tag, "login result data:" + jsonResult);
                        // After restoreState and every toggle, each tag equals the checked state
                        // shown, so true means remember the account or log in automatically.
                        boolean remember = Boolean.valueOf(views.rememberIcon.getTag().toString());
                        boolean auto = Boolean.valueOf(views.autoLoginIcon.getTag().toString());

                        account.setAutoLogin(auto);
                        // getString throws when E is absent, so such a reply stops after
                        // auto-login is saved, before the credentials or any gateway handling.
                        account.setUserMail(jsonResult.getString("E"));
                        account.saveUserAccount(views.accountEdit.getText().toString(),views.passwordEdit.getText().toString());
                        if(remember)
                        {
                            account.setRememberAccount(views.accountEdit.getText().toString());
                        } else
                        {
                            // An empty remembered account makes restoreState show an unchecked box
                            // and leaves onResume from refilling the field.
                            account.setRememberAccount("");
                        }

                        JSONArray gatewayList;
                        try
                        {
                            gatewayList = jsonResult.getJSONArray("G");
                        } catch(JSONException e)
                        {
                            // A reply without a G array is treated as having no gateways, leading
                            // to NotBindGatewayActivity.
                            gatewayList = new JSONArray();
                        }

                        if(gatewayList.length() == 1)
                        {
                            JSONObject gateway = gatewayList.getJSONObject(0);
                            // bindGateway must run before setGatewayMac, since it compares the new
                            // MAC with the one still stored.
                            bindGateway(gateway.optString("W1M"));

                            // LaunchActivity later skips login only when the gateway MAC stored
                            // here is 16 characters long.
                            account.setLoggedIn();
                            account.syncNotificationFlags(true);
                            account.setGatewayMac(gateway.optString("W1M"));
                            account.setRetainMacAddress(gateway.optString("W2M"));
                            account.setWanMac(gateway.optString("WM"));
                            gatewayRepository.saveGateway(parseGateway(gateway));
                            // parseGateway is called again, so each store gets its own Gateway
                            // object.
                            deviceModel.saveGateway(parseGateway(gateway)); // 儲存至資料庫中
                            NhrApp.getDataStore().regGateway(gateway.optString("W1M"),"");
                            HomePageActivity.launch(context);
                            finish();
                            dismissLoading();
                        } else if(gatewayList.length() > 1)
                        {
                            dismissLoading();
                            // With several gateways, the whole array is passed on; no login state
                            // or gateway MAC is saved on this path.
                            ChooseGatewayActivity.start(context, gatewayList);
                            finish();
                        } else if(gatewayList == null || gatewayList.length() == 0)
                        {
                            dismissLoading();
                            NotBindGatewayActivity.launch(context, gatewayList);
                            finish();
                        }
                    } catch(JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPublishFailure(String message)
                {
                    dismissLoading();
                    showMessageDialog("", DeviceDisplayTables.getMqttError(message, context));
                }
            });
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /*
    绑定新的gateway，删除之前的数据
     */
    void bindGateway(String gateway)
    {
        // Reinitialises the stores only when the MAC differs from the stored one; the database is
        // cleared in both cases.
        if(!gateway.equals(account.getGatewayMac()))
        {
            account.initStores();
        }
        account.clearDatabase();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        gatewayRepository = new GatewayModel(this);
        deviceModel = DeviceModel.getInstance(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears existing notifications each time the login page is created.
        NotificationHelper.getInstance(context).cancelAll2();
        views.init();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // An existing login state opens the home page and finishes, but the field reset below
        // still runs on this instance.
        if(account.hasLoginState())
        {
            HomePageActivity.launch(context);
            finish();
        }
        if(views != null)
        {
            // The remembered account is refilled only when non-empty, and the password field is
            // cleared on every resume.
            if(!account.getRememberAccount().isEmpty())
            {
                views.accountEdit.setText(account.getRememberAccount());
            }
            views.passwordEdit.setText("");
        }
    }

    class LoginViews
    {
        EditText       accountEdit;
        EditText       passwordEdit;
        Button         loginButton;
        LinearLayout   rememberAccountLayout;
        LinearLayout   autoLoginLayout;
        ImageView      rememberIcon;
        ImageView      autoLoginIcon;
        ImageView      testView;
        Button         registerButton;
        TextView       forgetPasswordView;

        /**
         * restoreState must follow findViews and come before any click, because toggleCheckbox
         * reads the tags it sets.
         */
        public void init()
        {
            findViews();
            restoreState();
            bindListeners();
        }

        public void findViews()
        {
            testView = (ImageView) findViewById(R.id.test);
            accountEdit = (EditText) findViewById(R.id.account_et);
            passwordEdit = (EditText) findViewById(R.id.password_et);
            loginButton = (Button) findViewById(R.id.login_btn);
            rememberAccountLayout = (LinearLayout) findViewById(R.id.remember_account);
            autoLoginLayout = (LinearLayout) findViewById(R.id.auto_login);
            rememberIcon = (ImageView) findViewById(R.id.remember_iv);
            autoLoginIcon = (ImageView) findViewById(R.id.auto_login_iv);
            registerButton = (Button) findViewById(R.id.register);
            forgetPasswordView = (TextView) findViewById(R.id.forget_password);
        }

        public void restoreState()
        {
            // Restore remembered account
            String rememberCheck = account.getRememberAccount();
            accountEdit.setText(rememberCheck);
            // Each tag is set to the opposite of the wanted state, and the single toggle below
            // flips it. For example, a saved account gives false, which toggles to true with the
            // confirm_active icon.
            rememberIcon.setTag(rememberCheck.length() <= 0);

            // Restore auto login setting
            autoLoginIcon.setTag(!account.isAutoLogin());

            toggleCheckbox(autoLoginIcon);
            toggleCheckbox(rememberIcon);

        }

        public void bindListeners()
        {
            forgetPasswordView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showLoading(context);
                    ForgetPasswordActivity.start(context);
                    dismissLoading();
                }
            });

            loginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    // Login goes ahead only with a connected active network and both fields
                    // non-blank after trimming. sendLogin dismisses the loading shown here on a
                    // missing token or a failed publish.
                    if(activeNetwork != null && activeNetwork.isConnected())
                    {
                        if(accountEdit.getText().toString().trim().isEmpty() || passwordEdit.getText().toString().trim().isEmpty())
                        {
                            showMessageDialog("", getString(R.string.account_password_is_empty));
                        } else
                        {
                            showLoading(context);
                            sendLogin();
                        }
                    } else
                    {
                        showMessageDialog("", getString(R.string.check_internet));
                    }
                }
            });

            rememberAccountLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleCheckbox(rememberIcon);
                }
            });

            autoLoginLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    toggleCheckbox(autoLoginIcon);
                }
            });

            registerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showLoading(context);
                    RegisterActivity.launch(context);
                    dismissLoading();
                }
            });
        }
    }
}
