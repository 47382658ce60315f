package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.callavo.smartlife.bean.Gateway;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.model.GatewayModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description : 此 Activity 是 尚未绑定閘道时显示的那一页
 */
public class NotBindGatewayActivity extends BaseActivity {

  // 选择网关的数据
  static JSONArray gateways;
  // 宣告 Views 的 class
  NotBindGatewayViews views = new NotBindGatewayViews();
  GatewayModel gatewayModel;
  // 用来存 gateway 和 device
  DeviceModel deviceModel;
  //用于启动登录或其他activity
  Context context;

  @Override
  // 返回键，跳转到登录页
  public void onBackPressed() {
    // Opens login, then super finishes this page.
    LoginActivity.start(context);
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_not_bind_gateway);
    // More than one gateway shows the choose text; none, one, or a list lost with the process
    // shows the unbind text.
    if (gateways != null && gateways.length() > 1) initTitleOnlyHeader(getString(R.string.not_bind_gateway_choose));
    else initTitleOnlyHeader(getString(R.string.not_bind_gateway_unbind));
    showCancelableLoading(this);

    context = this;
    gatewayModel = new GatewayModel(this);
    // 用来存 gateway 和 device
    deviceModel  = DeviceModel.getInstance(this);

    // 执行视图初始化
    views.setup();
  }

  // 页面跳转（防护逻辑）
  @Override
  protected void onResume() {
    super.onResume();
    // 已登录则直接进入首页
    if (account.hasLoginState()) {
      // A saved login state skips this page and goes to the home page.
      HomePageActivity.launch(context);
      finish();
    }
  }

  // 将 JSON 数据转换为 Gateway 对象
  private Gateway parseGateway(JSONObject obj) {
    Gateway gateway = new Gateway();
    // 解析 MAC 地址
    gateway.setMac_address(obj.optString("W1M"));
    gateway.setWireless_2(obj.optString("W2M"));
    gateway.setWan_mac(obj.optString("WM"));
    // 解析 GW 名字
    String gwName = obj.optString("GN");
    // optString gives "" for a missing key, so a missing or empty GN becomes "Gateway". Master is
    // true only for exactly "Y".
    gateway.setGateway_name(gwName.equals("") ? "Gateway" : gwName);
    // 解析是否 M
    gateway.setMaster(obj.optString("M").equals("Y"));
    // 返回 GW
    return gateway;
  }

  // 静态启动方法，外部一键启动
  public static void launch(Context context, JSONArray jsonArray) {
    // The list is passed through a static field, not the intent, and replaces any earlier list.
    gateways = jsonArray;
    BaseActivity.openActivity(context, NotBindGatewayActivity.class);
  }

  // 关于 GW 列表/操作按钮的初始化与逻辑
  class NotBindGatewayViews {
    Button addGatewayButton, subAccountButton, loginButton;
    TextView wordText;

    /**
     * Views are bound before the text and listeners use them. dismissLoading ends the loading
     * shown in onCreate.
     */
    public void setup() {
      bindViews();
      updateWordText();
      bindListeners();
      dismissLoading();
    }

    // 从布局文件中提取，并赋值的功能
    public void bindViews() {
      addGatewayButton = (Button)findViewById(R.id.add_gateway);
      subAccountButton = (Button)findViewById(R.id.sub_account);
      loginButton      = (Button)findViewById(R.id.login_btn);
      wordText         = (TextView)findViewById(R.id.word);
    }

    // 动态说明文字逻辑
    public void updateWordText() {
      if (gateways == null || gateways.length() == 0) {
        loginButton.setVisibility(View.GONE);
      } else {
        // Appends to the current text, so each call adds the hint again.
        wordText.setText(wordText.getText().toString() + " " + getString(R.string.not_bind_gateway_enter));
        loginButton.setVisibility(View.VISIBLE);
      }
    }

    // 绑定OnClickListener监听
    public void bindListeners() {
      // "添加GW"按钮
      addGatewayButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 扫描二维码添加 GW
          ScanQRCodeActivity.launch(context);
        }
      });
      // "SubAC"按钮
      subAccountButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 把当前 Activity 类作为参数传入（ShowQRCodeActivity）
          ShowQRCodeActivity.launch(context, NotBindGatewayActivity.class);
        }
      });
      // "登录"按钮
      loginButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            // One gateway logs in directly and several open the chooser. With zero gateways
            // nothing happens, and the button is hidden then anyway.
            if (gateways.length() == 1) {
              JSONObject obj = gateways.getJSONObject(0);
              // 清除舊GW的Login State參數
              account.clearGateway();
              // 給予 account 对象 gw 的 Login State 確認參數
              account.setLoggedIn();
              // 設定 GW macAdress
              account.setGatewayMac(obj.optString("W1M"));
              account.setRetainMacAddress(obj.optString("W2M"));
              // 設定 WAN MAC
              account.setWanMac(obj.optString("WM"));
              // 保存新 GW
              gatewayModel.saveGateway(parseGateway(obj));
              deviceModel.saveGateway(parseGateway(obj));
              // 跳到页面
              HomePageActivity.launch(context);
              // 直接关掉
              finish();
              dismissLoading();
            } else if (gateways.length() > 1) {
              dismissLoading();
              // 起用 ChooseGatewayActivity 并从父层的 gateways
              ChooseGatewayActivity.start(context, gateways);
              // 直接关掉
              finish();
            }
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }
}
