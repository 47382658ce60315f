/*
 * Shows the account name, stored mail and gateway device name, and lets the user change the mail.
 * The mail icon opens an inline editor. Hiding the keyboard drops the text, while the confirm
 * button asks for the password and sends a "modify_mail" request through the data store. Only a
 * successful reply updates the stored and displayed mail. The editing flag makes a back press end
 * editing instead of closing the page.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.dialog.PasswordDialog;
import com.callavo.smartlife.model.DeviceModel;
import com.callavo.smartlife.mqtt.MqttCallbacks.PublishCallback;
import com.callavo.smartlife.notice.AppSettings;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.views.KeyBoardLinearLayout;
import com.callavo.smartlife.views.listener.KeyboardHideListener;

import org.json.JSONObject;

@Deprecated
public class PersonalInfoActivity extends BaseActivity {
  // 宣告 Views 的 class
  PersonalInfoViews views = new PersonalInfoViews();
  /**
   * Supplies the user name, mail and FCM token for the request, and stores the new mail after
   * success.
   */
  AppSettings userInfo;
  Context context;
  /**
   * Set by beginEdit and cleared by the keyboard hiding, by confirm, or by the first back press.
   */
  boolean editing = false;

  // 静态启动方法，外部一键启动
  public static void launch(Context context) {
    openActivity(context, PersonalInfoActivity.class);
  }

  /**
   * Copies the view's text into the shared editor and puts the cursor at the end. Both listeners
   * are replaced on each call, so they act on the view passed last.
   */
  public void beginEdit(final TextView textView) {
    editing = true;
    views.keyboardLayout.setVisibility(View.VISIBLE);
    showKeyboard(views.editText);
    views.editText.setText(textView.getText().toString());
    views.editText.setSelection(views.editText.getText().toString().length());
    // 监听键盘隐藏监听器，用于判断是否需要退出编辑状态
    views.keyboardLayout.setOnSoftKeyboardHideListener(new KeyboardHideListener() {
      @Override
      public void onKeyboardHide() {
        // 执行收尾程序
        editing = false;
        // Passing false drops the typed text without sending any request.
        finishEditing(textView, false);
      }
    });
    // 设置确认按钮点击事件，点击后执行收尾程序
    views.confirmButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        editing = false;
        finishEditing(textView, true);
      }
    });
  }

  @Override
  // 返回按钮
  public void onBackPressed() {
    // 在编辑期间，不退出当前界面
    if (editing) {
      // Only the flag is cleared; the editor stays visible until the keyboard hides or confirm is
      // pressed.
      editing = false;
    } else { // 反之则退出
      super.onBackPressed();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_personal_info);
    initHeader(getString(R.string.personalInfo));
    userInfo = new AppSettings(this);
    context = this;
    // 执行视图初始化
    views.setup();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  // 编辑完成后执行的收尾程序
  private void finishEditing(TextView textView, boolean changed) {
    // 隐藏键盘
    hideKeyboard(textView);
    // 隐藏编辑界面
    views.keyboardLayout.setVisibility(View.GONE);
    // 如果内容有修改，则尝试修改邮箱
    if (changed) {
      // The text is read here before the editor is cleared below, so the dialog keeps the new
      // mail.
      showPasswordPrompt(views.editText.getText().toString());
    }
    // 清空编辑框内容
    views.editText.setText("");
  }

  // 确认密码并修改邮箱
  private void showPasswordPrompt(final String email) {
    // 打开密码输入对话框并添加监听器
    new PasswordDialog(context, new PasswordDialog.PasswordListener() {
      @Override
      public void onCancel() {

      }

      // 输入密码后确认修改
      @Override
      public void onConfirm(String password) {
        // 显示加载等待界面
        BaseActivity.showLoading(context);
        // 执行修改邮箱
        modifyEmail(email, password);
      }

      @Override
      public void onDismiss() {

      }
    }).show();
  }

  // 修改邮箱并更新界面
  private void modifyEmail(final String email, String password) {
    try {
      // 制作邮箱修改请求
      JSONObject js = new JSONObject();
      // The request carries the password, the new mail, the user name, the FCM token and the
      // request type.
      js.put("P", password);
      js.put("E", email);
      js.put("A", userInfo.getUserName());
      js.put("K", userInfo.getFcmToken());
      js.put("T", "modify_mail");

      // 发送请求到服务器修改邮箱
      NhrApp.getDataStore().sendWithCallback(js.toString(), new PublishCallback() {
        @Override
        public void onPublishFailure(String errorCode) {
          // 取消加载等待界面
          dismissLoading();
          // 显示错误弹窗
          showMessageDialog("", DeviceDisplayTables.getMqttError(errorCode, context));
        }

        @Override
        public void onPublishSuccess(JSONObject js) {
          // 更新本地邮箱
          userInfo.setUserMail(email);
          // 更新界面显示的邮箱
          views.emailText.setText(email);
          // 取消加载等待界面
          dismissLoading();
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // 宣告 Views 及其初始化的 class
  class PersonalInfoViews {
    /**
     * Loaded in bindViews; fillContent reads its name, so bindViews must run first.
     */
    Device device = null;
    // 账户、邮箱、网关名称
    TextView accountText, emailText, gatewayNameText;
    // 编辑邮箱按钮
    ImageView editMailIcon;
    // 输入框控制
    EditText editText;
    // 确认按钮
    Button confirmButton;
    // 编辑布局（监听键盘隐藏）
    KeyBoardLinearLayout keyboardLayout;
    // Modify 密碼的按钮
    Button modifyPasswordButton;

    // 可调用的功能调配 & 初始化
    public void setup() {
      // fillContent and bindListeners use the views that bindViews looks up, so this order is
      // required.
      bindViews();
      fillContent();
      bindListeners();
    }

    // 从布局文件中提取
    public void bindViews() {
      accountText     = (TextView) findViewById(R.id.user_account);
      emailText       = (TextView) findViewById(R.id.user_email);
      gatewayNameText = (TextView)findViewById(R.id.gateway_name);
      //将编辑邮箱的图标赋值给变量editMailIcon
      editMailIcon    = (ImageView) findViewById(R.id.edit_mail);
      editText        = (EditText) findViewById(R.id.edit_text);
      confirmButton   = (Button) findViewById(R.id.edit_confirm);
      modifyPasswordButton = (Button)findViewById(R.id.modify_password);
      device = DeviceModel.getInstance(context).getGatewayDevice();

      keyboardLayout = (KeyBoardLinearLayout) findViewById(R.id.edit_layout);
    }

    // 为视图元素填充内容
    public void fillContent() {
      // 为账户、邮箱和网关名称赋值
      accountText.setText(userInfo.getUserName());
      emailText.setText(userInfo.getUserMail());
      gatewayNameText.setText(device.getDevice_name());
    }

    // 绑定OnClickListener监听
    public void bindListeners() {
      // 直接点击编辑按钮
      editMailIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 执行编辑工作
          beginEdit(emailText);
        }
      });
      // 修改密码跳转
      modifyPasswordButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ModifyPasswordActivity.start(context);
        }
      });
    }
  }
}
