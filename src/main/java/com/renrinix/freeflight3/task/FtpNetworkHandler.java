/*
 * Opens and closes FTP sessions on ARUtilsManager clients over one of two transports: Wi-Fi by
 * address and port, or Bluetooth LE through a GATT connection. MediaTask hands both of its FTP
 * clients to init together before it builds its media downloader. During cleanup it passes each
 * client to close on its own, and only when that client reports correct initialization. Each
 * implementation keeps its connection settings in final fields set by its constructor, so one
 * instance can serve any number of init and close calls.
 */
package com.renrinix.freeflight3.task;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.arsdk.arsal.ARSALBLEManager;
import com.renrinix.arsdk.arutils.ARUTILS_ERROR_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsManager;

/**
 * Implementations of this interface know how to create FTP client for different type of network protocol.
 */
public interface FtpNetworkHandler {
    /**
     * Initialize {@code ftpClients}.
     */
    ARUTILS_ERROR_ENUM init(@NonNull ARUtilsManager... ftpClients);

    /**
     * Closes the {@code ftpClients}
     */
    void close(@NonNull ARUtilsManager... ftpClients);

    //region Implementations

    class FtpWifiHandler implements FtpNetworkHandler {
        private static final String TAG = "DeviceWifiManager";
        private final String destIP;
        private final int destPort;

        public FtpWifiHandler(@NonNull String productIP, int devicePort) {
            this.destIP = productIP;
            this.destPort = devicePort;
        }

        @Override
        public ARUTILS_ERROR_ENUM init(@NonNull ARUtilsManager... ftpClients) {

            Log.w(TAG, "productIP: " + destIP + " DEVICE_PORT: " + destPort);

            // Starts as OK, so an empty argument list returns ARUTILS_OK. Otherwise the loop keeps
            // the latest client's status and stops at the first failure, and later clients are
            // never initialized: for (list, queue) with list failing, queue is left untouched.
            ARUTILS_ERROR_ENUM ioError = ARUTILS_ERROR_ENUM.ARUTILS_OK;
            for (ARUtilsManager ftpClient : ftpClients) {
                // Logs in as anonymous with an empty password.
                ioError = ftpClient.initWifiFtp(destIP, destPort, "anonymous", "");
                if (ioError != ARUTILS_ERROR_ENUM.ARUTILS_OK) {
                    break;
                }
            }
            return ioError;
        }

        @Override
        public void close(@NonNull ARUtilsManager... ftpClients) {
            // Closes every client passed without checking whether its init succeeded; MediaTask
            // makes that check before calling.
            for (ARUtilsManager ftpClient : ftpClients) {
                ftpClient.closeWifiFtp();
            }
        }
    }

    class BLEFtpHandler implements FtpNetworkHandler {
        private final Context applicationContext;
        private final int destPort;
        private final ARSALBLEManager bleManager;

        public BLEFtpHandler(@NonNull Context applicationContext,
                             @NonNull ARSALBLEManager bleManager,
                             int destPort) {
            this.applicationContext = applicationContext;
            this.destPort = destPort;
            this.bleManager = bleManager;
        }

        @Override
        public ARUTILS_ERROR_ENUM init(@NonNull ARUtilsManager... ftpClients) {

            ARUTILS_ERROR_ENUM ioError = ARUTILS_ERROR_ENUM.ARUTILS_OK;

            // The GATT connection is read once and shared by all clients in this call, and the
            // loop stops at the first failure as in the Wi-Fi handler.
            BluetoothGatt bluetoothGatt = this.bleManager.getGatt();
            for (ARUtilsManager ftpClient : ftpClients) {
                ioError = ftpClient.initBLEFtp(applicationContext, bluetoothGatt, destPort);
                if (ioError != ARUTILS_ERROR_ENUM.ARUTILS_OK) {
                    break;
                }
            }
            return ioError;
        }

        @Override
        public void close(@NonNull ARUtilsManager... ftpClients) {
            for (ARUtilsManager ftpClient : ftpClients) {
                ftpClient.closeBLEFtp(this.applicationContext);
            }
        }
    }

    //endregion
}
