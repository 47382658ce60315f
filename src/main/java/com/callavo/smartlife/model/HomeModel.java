/*
 * Routes a tapped device to its screen. A 16-character MAC goes to DeviceDetailActivity: the
 * listed types launch with true as the last argument, all other types with false. Both paths pass
 * the copy reloaded from DeviceModel by MAC. Any other MAC length opens the camera screen only for
 * type "FFF". onCreate must run first, since it sets context and deviceRepository.
 */
package com.callavo.smartlife.model;

import android.content.Context;
import android.os.Bundle;

import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.CameraDetailActivity;
import com.callavo.smartlife.DeviceDetailActivity;
import com.callavo.smartlife.bean.Device;
import com.callavo.smartlife.util.Logger;

public class HomeModel extends BaseActivity {

    Context context;
    DeviceModel deviceRepository;

    private void openDeviceDetail(Device device) {
        DeviceDetailActivity.launch(context, device, true);
    }

    private void openDeviceDetailReadOnly(Device device) {
        DeviceDetailActivity.launch(context, device, false);
    }

    public void openDevice(Device device) {
        if(device!=null) {
            String mac = device.getMac_address();
            String type = device.getDevice_type();
            Logger.debug("msg", "mac_address = " + mac);
            // MAC length alone picks the path. For example, a 12-character MAC with type "A5"
            // opens nothing.
            if(mac.length()==16) {
                switch (type) {
                    case "80":
                    case "81":
                    case "A0":
                    case "A2":
                    case "A3":
                    case "A4":
                    case "A5":
                    case "A6":
                    case "A7":
                    case "D0":
                    case "B0":
                    case "B1":
                        // Passes the stored copy looked up by MAC, not the tapped object.
                        openDeviceDetail(deviceRepository.getDeviceByMac(mac));
                        break;
                    default:
                        openDeviceDetailReadOnly(deviceRepository.getDeviceByMac(mac));
                        break;
                }
            } else {
                // Constant-first equals, so a null type opens nothing here.
                if ("FFF".equals(type)) {
                    CameraDetailActivity.start(context, device);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        deviceRepository = DeviceModel.getInstance(context);
    }

}
