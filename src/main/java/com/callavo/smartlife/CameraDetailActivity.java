/*
 * Shows one camera's snapshots and local recordings, plays them, and renames the camera. The
 * static start stores the Device; onCreate then builds deviceInfo (U from its MAC address, P from
 * its name), finds views, binds listeners and loads records. onResume requests storage permission
 * and reloads camera info. Each request is a JSON object whose C field selects the command (CAP,
 * CAL, CAR, CAF, CAD), usually with U, sent through NhrApp.getDataStore().requestResponse. Replies
 * either refresh picItems and recItems, which back the two adapters, or start downloads through
 * LocalFileManager that end in showMedia.
 */
package com.callavo.smartlife;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callavo.smartlife.adapter.CameraPicAdapter;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.dialog.AskDialog;
import com.callavo.smartlife.mqtt.MqttCallbacks;
import com.callavo.smartlife.notice.DeviceDisplayTables;
import com.callavo.smartlife.notice.LocalFileManager;
import com.callavo.smartlife.notice.StorageConfig;
import com.callavo.smartlife.util.Logger;
import com.callavo.smartlife.views.KeyBoardLinearLayout;
import com.callavo.smartlife.views.listener.KeyboardHideListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraDetailActivity extends BaseActivity {
	/**
	 * Written by start before the activity opens and read once in onCreate, so the activity must
	 * be launched through start.
	 */
	public static Device				device;
	private String						logTag			= CameraDetailActivity.class.getSimpleName();
	private JSONArray					cameraList		= new JSONArray();
	private JSONArray					picItems		= new JSONArray();
	private JSONArray					recItems		= new JSONArray();
	/**
	 * Holds U and P for the shown camera; every request reads U from it, and loadCameraInfo
	 * replaces it with the CAP reply when the reply's U matches.
	 */
	private JSONObject					deviceInfo;
	private CameraPicAdapter			picAdapter;
	private CameraPicAdapter			recAdapter;
	private TextView					deviceNameView;
	private TextView					userNameView;
	private ImageView					deviceIcon;
	private SurfaceView					previewSurface;
	private RelativeLayout				recPreviewLayout;
	private RelativeLayout				picPreviewLayout;
	private LinearLayout				recListLayout;
	private ImageView					recButton;
	private ImageView					picOne;
	private ImageView					picTwo;
	private ImageView					picThree;
	private ListView					picList;
	private ListView					recList;
	private Button						snapshotButton;
	private Button						videoButton;
	private ImageView					editNameIcon;
	private KeyBoardLinearLayout		editLayout;
	private EditText					nameEdit;
	private Button						confirmButton;
	/**
	 * True while the rename layout is open; onBackPressed consumes one back press while it is set.
	 */
	private boolean						editing			= false;
	private MediaPlayer					player;

	public static void start(Context context, Device camera) {
		device = camera;
		openActivity(context, CameraDetailActivity.class);
	}

	/**
	 * The name is a base: pictures are base-1.jpg, base-2.jpg and base-3.jpg, and the video is the
	 * base file itself, all under dcimDirectory. The recording list passes "x.mp4", so it probes
	 * "x.mp4-1.jpg" and plays "x.mp4". Picture one is never hidden; it keeps its old bitmap when
	 * the file is missing. Pictures two and three are hidden when missing.
	 */
	private void showMedia(String fileName) {
		File filePicOne = new File(StorageConfig.dcimDirectory + fileName + "-1.jpg");
		File filePicTwo = new File(StorageConfig.dcimDirectory + fileName + "-2.jpg");
		File filePicThree = new File(StorageConfig.dcimDirectory + fileName + "-3.jpg");
		File fileRec = new File(StorageConfig.dcimDirectory + fileName);
		if (filePicOne.exists()) {
			picOne.setImageBitmap(decodeThumbnail(filePicOne, 200, 200));
		}
		if (filePicTwo.exists()) {
			picTwo.setVisibility(View.VISIBLE);
			picTwo.setImageBitmap(decodeThumbnail(filePicTwo, 200, 200));
		} else {
			picTwo.setVisibility(View.GONE);
		}
		if (filePicThree.exists()) {
			picThree.setVisibility(View.VISIBLE);
			picThree.setImageBitmap(decodeThumbnail(filePicThree, 200, 200));
		} else {
			picThree.setVisibility(View.GONE);
		}
		if (fileRec.exists()) {
			Logger.info(logTag, "rec File exist");
			// Stops and releases any earlier player before a new one takes over the shared field
			// and surface.
			if (player != null) {
				stopPlayer();
			}
			player = new MediaPlayer();
			try {
				player.setDataSource(StorageConfig.dcimDirectory + fileName);
				player.setDisplay(previewSurface.getHolder());
				player.prepare();
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						player.start();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes in two passes: the first reads only the image size, and the second decodes with a
	 * power-of-two sample size. Example: a 1600x1200 image for 200x200 gives scale 2 (800x600
	 * still fits), then 4 (400x300), and stops because 200x150 falls below 200 in height. It
	 * returns a 400x300 bitmap. Returns null when the file can't be read.
	 */
	public static Bitmap decodeThumbnail(File f, int destWidth, int destHeight) {
		int scale = 1;
		Bitmap b = null;
		try {
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();
			// Double the sample size while the halved image still covers the requested size
			while (o.outWidth / scale / 2 >= destWidth && o.outHeight / scale / 2 >= destHeight) {
				scale *= 2;
			}
			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = new FileInputStream(f);
			b = BitmapFactory.decodeStream(in, null, o2);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	private void findViews() {
		deviceNameView = (TextView) findViewById(R.id.device_name);
		userNameView = (TextView) findViewById(R.id.device_name_user);
		deviceIcon = (ImageView) findViewById(R.id.device_icon);
		recPreviewLayout = (RelativeLayout) findViewById(R.id.linearLayout_preview_rec);
		previewSurface = (SurfaceView) findViewById(R.id.surfaceview);
		picPreviewLayout = (RelativeLayout) findViewById(R.id.linearLayout_preview_img);
		recListLayout = (LinearLayout) findViewById(R.id.layout_rec_list);
		recButton = (ImageView) findViewById(R.id.image_get_rec);
		picOne = (ImageView) findViewById(R.id.image_one);
		picTwo = (ImageView) findViewById(R.id.image_two);
		picThree = (ImageView) findViewById(R.id.image_three);
		picList = (ListView) findViewById(R.id.listView_pic);
		recList = (ListView) findViewById(R.id.listView_rec);
		snapshotButton = (Button) findViewById(R.id.btn_snapthot);
		videoButton = (Button) findViewById(R.id.btn_video);
		editNameIcon = (ImageView) findViewById(R.id.edit_device_name_icon);
		editLayout = (KeyBoardLinearLayout) findViewById(R.id.edit_layout);
		confirmButton = (Button) findViewById(R.id.edit_confirm);
		nameEdit = (EditText) findViewById(R.id.edit_device_name);
	}

	/**
	 * Relies on findViews having run, and creates both adapters that refreshRecords later updates.
	 */
	private void bindListeners() {
		recButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks the camera for a recording (CAR). The reply's F array lists file paths, and
				// all of them are downloaded. The first path, with the account prefix stripped, is
				// then shown. The icon shows the "on" state until the download succeeds or fails.
				showLoading(context);
				recButton.setImageDrawable(getResources().getDrawable(R.mipmap.dliveon));
				JSONObject obj = new JSONObject();
				try {
					obj.put("C", "CAR");
					obj.put("U", deviceInfo.optString("U"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				NhrApp.getDataStore().requestResponse(obj.toString(), new MqttCallbacks.ResponseCallback() {
					@Override
					public void onResponse(String response) {
						Logger.info(logTag, "CAR download:" + response);
						JSONArray jsonArray = new JSONArray();
						try {
							JSONObject object = new JSONObject(response);
							// If the reply can't be parsed, the empty array is passed on, and
							// getString(0) in onSuccess then throws and is only logged.
							jsonArray = object.getJSONArray("F");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						final JSONArray files = jsonArray;
						LocalFileManager.downloadFiles(account.getFilePathPrefix(), jsonArray, new MqttCallbacks.ResultCallback() {
							@Override
							public void onSuccess() {
								try {
									String fileName = files.getString(0);
									fileName = fileName.replace(account.getFilePathPrefix(), "");
									showMedia(fileName);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								recButton.setImageDrawable(getResources().getDrawable(R.mipmap.dliveoff));
								// Runs even when showing the file failed, so the lists still pick
								// up the new files.
								refreshRecords();
								dismissLoading();
							}

							@Override
							public void onFailure() {
								recButton.setImageDrawable(getResources().getDrawable(R.mipmap.dliveoff));
								dismissLoading();
							}
						});

					}
				});
			}
		});
		picAdapter = new CameraPicAdapter(this, picItems);
		picList.setAdapter(picAdapter);
		picList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				JSONObject object = new JSONObject();
				String fileName = "";
				try {
					fileName = picItems.getJSONObject(position).optString("F");
					if (new File(StorageConfig.dcimDirectoryAlt + fileName + "-1.jpg").exists()) {
						showMedia(fileName);
						return;
					}
					object.put("C", "CAF");
					object.put("U", deviceInfo.optString("U"));
					object.put("F", fileName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showLoading(context);
				// The callbacks need a final copy of the name, because fileName is reassigned
				// inside the try block.
				final String savedName = fileName;
				NhrApp.getDataStore().requestResponse(object.toString(), new MqttCallbacks.ResponseCallback() {
					@Override
					public void onResponse(String response) {
						Logger.info(logTag, "get pic:" + response);
						try {
							JSONArray array = new JSONArray(response);
							LocalFileManager.downloadFiles(account.getFilePathPrefix(), array, new MqttCallbacks.ResultCallback() {
								@Override
								public void onSuccess() {
									Logger.info(logTag, "file download success");
									showMedia(savedName);
									dismissLoading();
								}

								@Override
								public void onFailure() {
									Logger.info(logTag, "file download fail");
									dismissLoading();
								}
							});
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		picList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				String fileName = "";
				try {
					fileName = picItems.getJSONObject(position).optString("F");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AskDialog dialog = new AskDialog(context, String.format(getString(R.string.camera_page_del_file), fileName), new AskDialog.AskListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onConfirm() {
						JSONObject obj = new JSONObject();
						try {
							obj.put("C", "CAD");
							obj.put("U", deviceInfo.optString("U"));
							// Reads the entry at position again when the user confirms, so the
							// name comes from whatever picItems holds at that moment.
							obj.put("F", picItems.getJSONObject(position).optString("F"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						NhrApp.getDataStore().requestResponse(obj.toString(), new MqttCallbacks.ResponseCallback() {
							@Override
							public void onResponse(String response) {
								Logger.info(logTag, "del file:" + response);
								// Runs once the CAD reply arrives, whatever the reply says.
								refreshRecords();
							}
						});
					}
				});
				dialog.show();
				return true;
			}
		});
		recAdapter = new CameraPicAdapter(this, recItems);
		recList.setAdapter(recAdapter);
		recList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				String fileName = "";
				try {
					// Recording entries store the name without its extension, so ".mp4" is added
					// here and in the long-click handler.
					fileName = recItems.getJSONObject(position).optString("F") + ".mp4";
					Logger.info(logTag, "file:" + fileName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showMedia(fileName);
			}
		});
		recList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				String fileName = "";
				try {
					fileName = recItems.getJSONObject(position).optString("F");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Recordings exist only locally, so deletion removes the file from
				// dcimDirectoryAlt without any request. refreshRecords then re-reads the list from
				// LocalFileManager.
				final File recFile = new File(StorageConfig.dcimDirectoryAlt + fileName + ".mp4");
				AskDialog dialog = new AskDialog(context, String.format(getString(R.string.camera_page_del_file), fileName), new AskDialog.AskListener() {
					@Override
					public void onCancel() {
					}

					@Override
					public void onConfirm() {
						if (recFile.exists()) {
							recFile.delete();
						}
						refreshRecords();
					}
				});
				dialog.show();
				return true;
			}
		});
		editNameIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fills the editor with the current name and puts the cursor at the end of it.
				editing = true;
				editLayout.setVisibility(View.VISIBLE);
				nameEdit.setText(userNameView.getText().toString());
				nameEdit.setSelection(userNameView.getText().toString().length());
				showKeyboard(nameEdit);
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String textString = nameEdit.getText().toString().trim();
				// Empty or whitespace-only input keeps the previous name, which is still sent
				// again by finishRename.
				if (textString.length() < 1) {
					textString = userNameView.getText().toString();
				}
				userNameView.setText(textString);
				editing = false;
				finishRename();
			}
		});
		snapshotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Snapshot tab: its button is shown pushed and opaque, and the video button
				// half-transparent. The recording views become INVISIBLE and keep their space,
				// while the video tab hides the picture preview with GONE.
				snapshotButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_push_bg));
				snapshotButton.setAlpha(1);
				videoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_up_bg));
				videoButton.setAlpha((float) 0.5);
				picPreviewLayout.setVisibility(View.VISIBLE);
				recPreviewLayout.setVisibility(View.INVISIBLE);
				picList.setVisibility(View.VISIBLE);
				recListLayout.setVisibility(View.INVISIBLE);
			}
		});
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				snapshotButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_up_bg));
				snapshotButton.setAlpha((float) 0.5);
				videoButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_push_bg));
				videoButton.setAlpha((float) 1);
				picPreviewLayout.setVisibility(View.GONE);
				recPreviewLayout.setVisibility(View.VISIBLE);
				picList.setVisibility(View.INVISIBLE);
				recListLayout.setVisibility(View.VISIBLE);
			}
		});
		// Hiding the keyboard also ends the edit, so a rename is sent even without pressing
		// confirm.
		editLayout.setOnSoftKeyboardHideListener(new KeyboardHideListener() {
			@Override
			public void onKeyboardHide() {
				finishRename();
			}
		});
	}

	/**
	 * CAP returns one camera object. Its U is matched against cameraList entries. Entries
	 * checked before the match get L false. Entries after the break keep their L. The matched
	 * entry gets L true and the reply's P. An unmatched reply is appended with L true. Into an
	 * empty list, it is appended without L.
	 */
	private void loadCameraInfo() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("C", "CAP");
		} catch (Exception e) {
			e.printStackTrace();
		}
		NhrApp.getDataStore().requestResponse(obj.toString(), new MqttCallbacks.ResponseCallback() {
			@Override
			public void onResponse(String response) {
				// Logs the raw reply before it is merged into cameraList.
				Logger.info(logTag, "get CAP:" + response);
				JSONObject object = null;
				try {
					object = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				boolean match = false;
				if (cameraList.length() > 0) {
					for (int i = 0; i < cameraList.length(); i++) {
						JSONObject item = null;
						try {
							item = cameraList.getJSONObject(i);
							item.put("L", false);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (object.optString("U").equals(item.optString("U"))) {
							match = true;
							try {
								item.put("L", true);
								item.put("P", object.optString("P"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						}
					}
					if (!match) {
						try {
							object.put("L", true);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						cameraList.put(object);
					}
				} else {
					cameraList.put(object);
				}
				// When the reply is for the shown camera, its P (the stored name) replaces the
				// local one, and refreshRecords shows it and reloads the lists.
				if (deviceInfo != null) {
					if (object.optString("U").equals(deviceInfo.optString("U"))) {
						deviceInfo = object;
						refreshRecords();
					}
				}
				// The type name and icon always use the "FFF" key, whatever the reply contains.
				deviceNameView.setText(DeviceDisplayTables.getDeviceTypeName("FFF", context));
				deviceIcon.setImageResource(DeviceDisplayTables.getIconResId("FFF"));
				// Closes the loading indicator opened in onCreate.
				dismissLoading();
			}
		});
	}

	/**
	 * Needs deviceInfo and both adapters to exist. Pictures come from the CAL reply's D array;
	 * recordings are listed locally and updated straight away, so the recording list changes
	 * before the picture reply arrives.
	 */
	private void refreshRecords() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("C", "CAL");
			obj.put("U", deviceInfo.optString("U"));
			userNameView.setText(deviceInfo.optString("P"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NhrApp.getDataStore().requestResponse(obj.toString(), new MqttCallbacks.ResponseCallback() {
			@Override
			public void onResponse(String response) {
				Logger.info(logTag, "get CAL:" + response);
				try {
					JSONObject object = new JSONObject(response);
					// Replaces the field, so the list click handlers, which read picItems at click
					// time, see the new entries.
					picItems = object.getJSONArray("D");
					picAdapter.setRecords(picItems, deviceInfo.optString("U"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		recItems = LocalFileManager.listRecords();
		Logger.info(logTag, "rec List:" + recItems);
		recAdapter.setRecords(recItems, deviceInfo.optString("U"));
	}

	/**
	 * Resyncs the editor with the accepted name before sending it, then hides the keyboard.
	 */
	private void finishRename() {
		editLayout.setVisibility(View.GONE);
		nameEdit.setText(userNameView.getText().toString());

		Logger.debug(logTag, "do rename:" + userNameView.getText().toString());
		sendRename();
		hideKeyboard(nameEdit);
	}

	/**
	 * Sends CAL with P to rename the camera, unlike refreshRecords, which sends CAL without P. The
	 * reply triggers loadCameraInfo, which reads the name back through CAP.
	 */
	private void sendRename() {
		JSONObject object = new JSONObject();
		try {
			object.put("C", "CAL");
			object.put("P", userNameView.getText().toString());
			object.put("U", deviceInfo.optString("U"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NhrApp.getDataStore().requestResponse(object.toString(), new MqttCallbacks.ResponseCallback() {
			@Override
			public void onResponse(String response) {
				Logger.info(logTag, "change name success:" + response);
				loadCameraInfo();
			}
		});
	}

	/**
	 * Clearing the field lets showMedia and onDestroy skip a released player. If stop throws, the
	 * exception is logged and the reference stays in place.
	 */
	private void stopPlayer() {
		try {
			if (player != null) {
				player.stop();
				player.release();
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean hasPermission(String permission){
		int result = ContextCompat.checkSelfPermission(this,permission);
		if(result == PackageManager.PERMISSION_GRANTED){ //has permission
			return true;
		}
		else{
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		// Only clears the flag; the edit layout stays visible and no rename is sent.
		if (editing) {
			editing = false;
		} else {
			super.onBackPressed();
		}
	}

    @Override
    protected void onCreate(Bundle saveInstanceState) {
    	super.onCreate(saveInstanceState);
    	setContentView(R.layout.activity_camera_detail);
    	try {
    		// Built before refreshRecords, which reads U and shows P immediately.
    		deviceInfo = new JSONObject();
    		deviceInfo.put("U", device.getMac_address());
    		deviceInfo.put("P", device.getDevice_name());
			deviceInfo.put("C", "CAP");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// Views must be found before bindListeners attaches listeners to them.
    	findViews();
    	bindListeners();
    	// Must follow bindListeners, because it calls setRecords on the adapters created there.
    	refreshRecords();
		initHeader("Device Information");
		// Dismissed when the first CAP reply arrives through loadCameraInfo.
		showCancelableLoading(context);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
		switch(requestCode){
			// Code 6 matches the request made in onResume. For each granted permission, it creates
			// dcimDirectoryAlt; any denial closes the activity.
			case 6:
				for(int i=0;i<permissions.length;i++){
					if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
						Logger.info(logTag, "permission is open:" + permissions[i]);
						boolean success = false;
						File path = new File(StorageConfig.dcimDirectoryAlt);
						if (!path.exists()) {
							success = path.mkdir();
						}
						Logger.info(logTag, "path mkdir:" + success);
						// mkdirs returns false when the directory already exists, so this logs
						// false right after a successful mkdir.
						success = path.mkdirs();
						Logger.info(logTag, "path mkdir:" + success);
					}
					else{
						Logger.info(logTag, "permission is finish:" + permissions[i]);
						finish();
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requests the permission on every resume while it is missing. The result arrives in
		// onRequestPermissionsResult.
		if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			//请求写入文件权限
			ActivityCompat.requestPermissions(this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},6);
		}
		// Runs on every resume, so the camera list and name are refreshed after returning from
		// other screens.
		loadCameraInfo();
	}
}
