/*
 * Lists the profiles in an expandable list and lets the user add, rename, save and delete them. On
 * create it shows a spinner, asks ProfileModel for the list, and builds the views from the model's
 * stored profiles in either callback. The adapter's listener and the inline name editor send
 * changes to updateProfile or the model's delete, and each change is followed by a reload of the
 * lists from the model. Leaving through back reports the profiles and closes the page.
 */
package com.callavo.smartlife;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callavo.smartlife.adapter.ProfileExpandableAdapter;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.bean.Profile;
import com.callavo.smartlife.model.ProfileModel;
import com.callavo.smartlife.util.Logger;
import com.callavo.smartlife.views.ByteLimitWatcher;
import com.callavo.smartlife.views.KeyBoardLinearLayout;
import com.callavo.smartlife.views.listener.KeyboardHideListener;

import java.util.ArrayList;
import java.util.List;

/** 情境列表与名称编辑 */
public class ProfileActivity extends BaseActivity {
  // 宣告 Views 的 class
  ProfileViews views = new ProfileViews();
  // 用于启动登录或其他activity
  Context context;
  /**
   * Singleton model; after every change, the lists are read from it again.
   */
  ProfileModel profileRepository;

  boolean editing = false;
  /**
   * A blank Profile from the add button or the adapter's row from renameProfile; saveName clears
   * it only after reaching the save step.
   */
  Profile editingProfile = null;

  // 静态启动方法，外部一键启动
  public static void launch(Context context) {
    BaseActivity.openActivity(context, ProfileActivity.class);
  }

  private void loadProfiles() {
    // Both callbacks build the views and hide the spinner, so the page is set up whether or not
    // profiles arrived.
    profileRepository.requestProfileList( new ProfileModel.ProfileListCallback() {
      @Override
      public void onListComplete() {
        Logger.debug("msg", "Profile onFailed");
        views.setup();
        dismissLoading();
      }

      @Override
      public void onProfilesLoaded(List<Profile> profiles) {
        Logger.debug("msg", "Profile onSuccess");
        views.setup();
        dismissLoading();
      }
    });
  }

  // 上报情境后关闭页面
  private void reportAndFinish() {
    // reportProfiles takes no callback, so the spinner is hidden and the page closes as soon as
    // the call returns.
    showCancelableLoading(context);
    profileRepository.reportProfiles();
    dismissLoading();
    finish();
  }

  // 保存新增/修改情境名称
  private void saveName() {
    try {
      // Hiding the editor first, together with the finally block's refresh, leaves every exit
      // below with the editor closed and the input cleared.
      views.keyboardLayout.setVisibility(View.GONE);
      hideKeyboard( views.nameInput );
      // 读取输入的名称
      String newName = views.nameInput.getText().toString().trim();
      // 如果内容太短，直接放弃
      if (newName.length() < 1) {
        refreshViews();
        return;
      }
      // 如果内容没有修改
      if (editingProfile != null && editingProfile.getProfile_name().equals(newName)) return;
      // 判斷修改時是否有重複名稱
      Profile testProfile = profileRepository.getProfileByName(newName);
      if ( testProfile != null ) {
        Toast.makeText(context, getString(R.string.re_input_name), Toast.LENGTH_LONG).show();
        return;
      } else {
        // Covers both adding and renaming, because the add button also sets editingProfile.
        if ( editingProfile != null ) {
          editingProfile.setProfile_name( newName );
          updateProfile( editingProfile );
        }
      }
      editingProfile = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      refreshViews();
    }
  }

  // 刷新视图
  private void refreshViews() {
    views.nameInput.setText("");
    // The profiles go to the adapter; the device list is reassigned but not passed to it.
    views.profiles = profileRepository.getAllProfiles();
    views.devices  = profileRepository.getControlDevices();
    views.adapter.setProfiles( views.profiles );
  }

  // 保存情境并刷新列表
  public void updateProfile( Profile profile ) {
    // Both callbacks reload the views, so the list shows the model's state after a success or a
    // failure.
    profileRepository.saveProfile(profile, new ProfileModel.ProfileSaveCallback() {
      @Override
      public void onSaveSuccess() {
        Logger.debug("msg","更新成功");
        refreshViews();
      }
      @Override
      public void onSaveError(String msg) {
        Logger.debug("msg","更新失敗" + msg);
        refreshViews();
      }
    });
  }

  @Override
  // 返回按钮
  public void onBackPressed() {
    // 在編輯期間，不退出當前界面
    if (editing) {
      // The first back press only clears the flag; the editor stays open.
      editing = false;
    } else { // 反之則退出
      reportAndFinish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);
    initHeader( getString( R.string.menu_setting_alert_zone ) );
    context = this;
    profileRepository = ProfileModel.getInstance(this);
    // The service is started on create and on every resume, and stopped in every onPause.
    startNhrService();
    showCancelableLoading(context);
    loadProfiles();
  }

  @Override
  protected void onResume() {
    super.onResume();
    startNhrService();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The static stop also clears serviceRunning, so the service's next onCreate schedules its
    // check again.
    NhrService.stopService( context );
  }

  /**
   * setup runs from the loadProfiles callback and creates a new adapter each time it runs.
   */
  class ProfileViews {
    // 确认按钮
    Button confirmButton;
    // 输入框控制
    EditText nameInput;
    // 编辑布局（监听键盘隐藏）
    KeyBoardLinearLayout keyboardLayout;
    ImageView addButton;
    List<Profile> profiles = new ArrayList<Profile>();
    List<Profile> allProfiles;
    List<Device> devices = new ArrayList<Device>();
    ProfileExpandableAdapter adapter;

    ExpandableListView listView;
    // 可调用的功能调配 & 初始化
    public void setup() {
      // 全部情境
      allProfiles = profileRepository.getAllProfiles();
      profiles = profileRepository.getAllProfiles();
      devices = profileRepository.getControlDevices();
      bindViews();
      bindExtra();
      bindListeners();
    }

    // 从布局文件中提取，并赋值的功能
    public void bindViews() {
      confirmButton     = (Button) findViewById(R.id.edit_confirm);
      nameInput         = (EditText) findViewById(R.id.edit_device_name);
      addButton         = (ImageView) findViewById(R.id.add_button);
      keyboardLayout    = (KeyBoardLinearLayout) findViewById(R.id.edit_layout);
      listView          = (ExpandableListView) findViewById(R.id.profile_list);
      // bindListeners then sets the action listener on this new adapter.
      adapter           = new ProfileExpandableAdapter(context, profiles, devices);
      listView.setAdapter( adapter );
    }

    public void bindExtra() {
    }
    // 绑定OnClickListener监听
    public void bindListeners() {
      // 返回按钮
      helper.backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 调用onBackPressed方法
          onBackPressed();
        }
      });

      addButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // 显示编辑界面
          editing = true;
          keyboardLayout.setVisibility(View.VISIBLE);
          nameInput.setHint( getString( R.string.input_profile_name ));
          // 显示键盘
          showKeyboard(nameInput);
          // A blank Profile marks an add; saveName names it and sends it to updateProfile.
          editingProfile = new Profile();
        }
      });
      adapter.setListener( new ProfileExpandableAdapter.ProfileActionListener() {
        @Override
        public void collapseGroup(int pos) {
          listView.collapseGroup(pos);
        }

        @Override
        public void saveProfile( Profile profile) {
          updateProfile( profile );
        }

        @Override
        public void deleteProfile( Profile profile ) {
          // Deletes through the model, then reloads the lists from it.
          profileRepository.deleteProfile( profile );
          refreshViews();
        }

        @Override
        public void renameProfile( Profile profile) {
          editingProfile = profile;
          editing = true;
          keyboardLayout.setVisibility(View.VISIBLE);
          nameInput.setText( profile.getProfile_name() );
          showKeyboard(nameInput);
          nameInput.setSelection(nameInput.getText().toString().length());
        }
      });
      // 监听键盘隐藏监听器，用于判断是否需要退出编辑状态
      keyboardLayout.setOnSoftKeyboardHideListener(new KeyboardHideListener() {
        @Override
        public void onKeyboardHide() {
          // Keyboard hide, confirm and the Done key each clear the flag and call saveName.
          editing = false;
          // 保存名称
          saveName();
        }
      });
      // 设置确认按钮点击事件，点击后执行收尾程序
      confirmButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          editing = false;
          // 保存名称
          saveName();
        }
      });
      // 键盘完成键保存名称
      nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_DONE) {
            editing = false;
            saveName();
          }
          // Returning false leaves the editor's default Done handling in place.
          return false;
        }
      });
      // 限制輸入長度（12）
      nameInput.addTextChangedListener( new ByteLimitWatcher( 12 ) );
    }
  }
}
