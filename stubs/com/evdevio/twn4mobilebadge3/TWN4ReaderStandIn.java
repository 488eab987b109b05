/*
 * Stand-in for the TWN4 BLE reader, a device that is not here: it runs on Robolectric's
 * Bluetooth shadows, advertises to the app's running scan and serves the SPP service that
 * TWN4Reader looks up. It answers the challenge written to SP1Data on SP2Data by the rule that
 * AuthManager checks, or, as a reader that does not know the rule, with the challenge itself.
 * It can also be set to fail the phone's setup: no SPP service, or the indication refused.
 */
package com.evdevio.twn4mobilebadge3;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TWN4ReaderStandIn {

    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static final UUID SPP_SERVICE = UUID.fromString("5A44C004-4112-4274-880E-CD9B3DAEDF8E");
    private static final UUID SP1_DATA = UUID.fromString("A897339F-ADF0-4A2B-A2EF-4A57512E6EB6");
    private static final UUID SP2_DATA = UUID.fromString("71F1AE4D-E1D1-438C-B05D-2C2C16ABEAA7");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final int rssi;
    private final boolean knowsRule;
    private boolean servesSpp = true;
    private boolean refusesIndication = false;
    private final BluetoothGattCharacteristic sp1Data = new BluetoothGattCharacteristic(SP1_DATA,
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    // read by the phone: the answer to the challenge last written to SP1Data
    private final BluetoothGattCharacteristic sp2Data = new BluetoothGattCharacteristic(SP2_DATA,
            BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE,
            BluetoothGattCharacteristic.PERMISSION_READ) {
        @Override
        public byte[] getValue() {
            byte[] challenge = sp1Data.getValue();
            if (challenge == null) {
                return null;
            }
            byte[] answer = new byte[challenge.length];
            for (int i = 0; i < challenge.length; i++) {
                answer[i] = (byte) (challenge[i] ^ (knowsRule ? 16 + 8 * i : 0));
            }
            return answer;
        }
    };
    private final BluetoothGattDescriptor indication = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

    public TWN4ReaderStandIn(String name, int rssi, boolean knowsRule) {
        this.rssi = rssi;
        this.knowsRule = knowsRule;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(device).setName(name);
        sp2Data.addDescriptor(indication);
        BluetoothGattService service = new BluetoothGattService(SPP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(sp1Data);
        service.addCharacteristic(sp2Data);
        // accepts every connection that the phone has not closed by then; the phone learns of it
        // once connectGatt has returned
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            // every BLE device serves Generic Access
            shadowOf(gatt).addDiscoverableService(new BluetoothGattService(GENERIC_ACCESS, BluetoothGattService.SERVICE_TYPE_PRIMARY));
            if (servesSpp) {
                shadowOf(gatt).addDiscoverableService(service);
            }
            if (refusesIndication) {
                BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
                shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        phone.onConnectionStateChange(gatt, status, newState);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        phone.onServicesDiscovered(gatt, status);
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        phone.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                    }
                });
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    shadowOf(gatt).notifyConnection(device.getAddress());
                }
            });
        });
    }

    /** Connections from now on find no SPP service. */
    public void hideSppService() {
        servesSpp = false;
    }

    /** Connections from now on have the phone's indication setting refused. */
    public void refuseIndications() {
        refusesIndication = true;
    }

    /** Sends one advertisement to each scan that is running. */
    public void advertise() {
        for (ScanCallback callback : new ArrayList<>(AndroidHost.scans())) {
            advertiseTo(callback);
        }
    }

    /** Sends one advertisement to this scan, as when it was queued before the scan stopped. */
    public void advertiseTo(ScanCallback callback) {
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** The reader ends its open connections, as when the phone moves away. */
    public void dropConnections() {
        for (BluetoothGatt gatt : openConnections()) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    /** How many connections from the phone are open. */
    public int connections() {
        return openConnections().size();
    }

    private List<BluetoothGatt> openConnections() {
        List<BluetoothGatt> open = new ArrayList<>();
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (shadowOf(gatt).isConnected()) {
                open.add(gatt);
            }
        }
        return open;
    }

    /** The value the phone wrote to the indication descriptor, null before. */
    public byte[] indicationSetting() {
        return indication.getValue();
    }

    /** What the phone wrote last to SP1Data: the challenge, then the phone's ID. */
    public byte[] received() {
        return sp1Data.getValue();
    }
}
