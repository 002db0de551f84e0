package bd.ecb34.cpms;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device-admin receiver; all callbacks keep their defaults.
 */
public class CpmsDeviceAdmin extends DeviceAdminReceiver {
}
