package com.sollavio.camerablock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that CameraBlock asks the system to activate; its policies are in
 * res/xml/device_admin_sample.xml.
 */
public class DemoDeviceAdminReceiver extends DeviceAdminReceiver {
}
