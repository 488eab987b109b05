/*
 * Drives a Bluetooth LE link to a reader that advertises the exact name "TWN4 BLE". It scans,
 * connects once the signal is within a configured threshold, finds a vendor serial-port service
 * and enables indications on its read characteristic, then offers one read or one write at a time.
 * Control runs from startScanning to leScanCallback, then connectToDevice, then gattCallback,
 * where setState moves through InternalState and notifies TWN4ReaderListener on reaching READY or
 * NOT_CONNECTED. Read and write results return through gattCallback to the TWN4OperationListener
 * stored by the most recent read or write. init must run first, because it stores the Context used
 * for preferences, scanning and connectGatt.
 */
package com.evdevio.twn4mobilebadge3.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings({"MissingPermission"})
public class TWN4Reader {

    // Scan results are matched on this exact advertised name, compared case-sensitively, because
    // the scan itself uses no filters.
    private static final String READER_NAME = "TWN4 BLE";

    // Bluetooth SIG assigned numbers written in the 128-bit base UUID form
    // (0000xxxx-0000-1000-8000-00805f9b34fb).
    private static final String GenericAccess = "00001800-0000-1000-8000-00805f9b34fb";
    private static final String DeviceInformation = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String SystemID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String ModelNumberString = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String SerialNumberString = "00002a25-0000-1000-8000-00805f9b34fb";
    private static final String FirmwareRevisionString = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String HardwareRevisionString = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String SoftwareRevisionString = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String ManufacturerNameString = "00002a29-0000-1000-8000-00805f9b34fb";

    //Other
    private static final String SPPService = "5A44C004-4112-4274-880E-CD9B3DAEDF8E";
    // write() sends its bytes to SP1Data. read() reads SP2Data, and onServicesDiscovered enables
    // indications on SP2Data.
    private static final String SP1Data = "A897339F-ADF0-4A2B-A2EF-4A57512E6EB6";
    private static final String SP2Data = "71F1AE4D-E1D1-438C-B05D-2C2C16ABEAA7";
    private static final String SPPData = "43C29EDF-2F0A-4C43-AA22-489D169EC752";
    // Client Characteristic Configuration descriptor (0x2902). onServicesDiscovered writes
    // ENABLE_INDICATION_VALUE to it on the read characteristic.
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    //Class variables
    private BluetoothManager mManager;
    // Obtained lazily by init or startScanning and cleared by close, so either of those must run
    // again after close.
    private BluetoothAdapter mAdapter;
    // Assigned on the main looper in connectToDevice and set to null by setState(NOT_CONNECTED),
    // so every use first checks it for null.
    private BluetoothGatt mBluetoothGatt;
    BluetoothLeScanner btScanner;
    private BluetoothGattService bluetoothGattService;
    private Context context;
    // Threshold kept as a positive magnitude: 80 accepts any result whose RSSI has an absolute
    // value of 80 or less, such as -72 dBm.
    private int rssi;
    private TWN4ReaderListener tWN4ReaderListener;
    private InternalState internalState = InternalState.NOT_CONNECTED;
    // Set to true on every disconnection. reconnect acts only while this is false, and only
    // setDisconnected can make it false.
    private boolean disconnected = true;
    // Guarded by the synchronized accessors, so that only one read or write is outstanding at a
    // time.
    private boolean pendingOperation = false;
    // Replaced by each read or write that starts. Completion callbacks report to whichever
    // listener was stored last.
    private TWN4OperationListener operationListener = null;

    // Setup runs NOT_CONNECTED, CONNECTING, DISCOVERING_SERVICES, then the optional
    // SETTING_NOTIFICATIONS, then READY. Each operation moves READY to READING or WRITING and
    // back.
    public enum InternalState {NOT_CONNECTED, CONNECTING, DISCOVERING_SERVICES, SETTING_NOTIFICATIONS, READY, READING, WRITING}

    private ScanCallback leScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            Log.d("onScanResult", "Device Name: " + result.getDevice().getName() + " rssi: " + result.getRssi() + " (threshold: -" + rssi + ") ");
            if (result.getDevice().getName() != null && result.getDevice().getName().equals(READER_NAME)) {
                // Example with threshold 80: an RSSI of -72 gives 72, which is at most 80, so the
                // reader connects. An RSSI of -85 gives 85, which is above 80, so it is only
                // logged.
                if (Math.abs(result.getRssi()) <= rssi) {
                    Log.d("onScanResult", "Device detected. Trying to connect ...");
                    // Matches can keep arriving until the asynchronous stopScanning takes effect.
                    // connectToDevice handles a repeat call by closing the GATT it already holds.
                    connectToDevice(result.getDevice());
                } else {
                    Log.d("onScanResult", "Name matched but device is not in configured range");
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Log.d("onBatchScanResults", "onBatchScanResults");
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d("onScanFailed", "errorCode: " + errorCode);

            // Only a registration failure closes the GATT and is reported to the listener. Every
            // other error code is only logged.
            if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                }
                if (tWN4ReaderListener != null) {
                    tWN4ReaderListener.onScanFailed();
                }
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            Log.i("onConnectionStateChange", "Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("gattCallback", "STATE_CONNECTED");
                    // The state is set before discovery starts, so onServicesDiscovered can tell
                    // from the state whether the SPP service was found.
                    setState(InternalState.DISCOVERING_SERVICES);
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    disconnected = true;
                    if (mBluetoothGatt != null) {
                        // The GATT is closed before setState, because setState(NOT_CONNECTED)
                        // clears mBluetoothGatt and calls onDisconnected.
                        mBluetoothGatt.close();
                    }
                    setState(InternalState.NOT_CONNECTED);
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            for (BluetoothGattService gattService : gattServices) {
                Log.i("onServicesDiscovered", "serviceId: " + gattService.getUuid().toString());
                // UUID.toString yields lowercase hex while these constants are uppercase, hence
                // the case-insensitive compare. If this service is absent, the connection is
                // closed below and onDisconnected fires.
                if (gattService.getUuid().toString().equalsIgnoreCase(SPPService)) {
                    bluetoothGattService = gattService;
                    List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic c : characteristics) {
                        Log.i("onServicesDiscovered", "characteristicId: " + c.getUuid().toString());
                    }
                    // Without SP2Data the link still becomes READY with no indication setup.
                    // read() then cannot start, but write() can.
                    BluetoothGattCharacteristic readCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(SP2Data));
                    if (readCharacteristic != null) {
                        setState(InternalState.SETTING_NOTIFICATIONS);
                        BluetoothGattDescriptor descriptor = readCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        // Indications are requested rather than notifications. Incoming values
                        // reach only onCharacteristicChanged, which logs them.
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        if (mBluetoothGatt != null) {
                            mBluetoothGatt.writeDescriptor(descriptor);
                        }
                    } else {
                        setState(InternalState.READY);
                    }
                }
            }
            // A state still at DISCOVERING_SERVICES means no matching service moved it on. The
            // link is closed and reported as disconnected.
            if (getState() == InternalState.DISCOVERING_SERVICES) {
                gatt.close();
                setState(InternalState.NOT_CONNECTED);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("onDescriptorWrite", "Called for: " + descriptor.toString());
            // The state check limits this handling to the indication setup, so any later
            // descriptor write has no effect here.
            if (getState() == InternalState.SETTING_NOTIFICATIONS) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    setState(InternalState.READY);
                } else {
                    Log.e("onDescriptorWrite", "FAILED: descriptor " + descriptor.toString());
                    gatt.close();
                    setState(InternalState.NOT_CONNECTED);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("onCharacteristicWrite", "Called for: " + characteristic.getUuid().toString());
            // The pending flag is cleared and the state returned to READY before the listener
            // runs, so the listener can start the next operation at once.
            if (getState() == InternalState.WRITING) {
                setPendingOperation(false);
                setState(InternalState.READY);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (operationListener != null) {
                        operationListener.onSuccess(null);
                    }
                } else {
                    Log.e("onCharacteristicWrite", "FAILED: characteristic " + characteristic.getUuid().toString());
                    if (operationListener != null) {
                        operationListener.onFail();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.i("onCharacteristicRead", "Called for: " + characteristic.getUuid().toString());
            if (getState() == InternalState.READING) {
                setPendingOperation(false);
                setState(InternalState.READY);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (operationListener != null) {
                        // Readers receive the characteristic's current value. Writers receive
                        // null.
                        operationListener.onSuccess(characteristic.getValue());
                    }
                } else {
                    Log.e("onCharacteristicRead", "FAILED: characteristic " + characteristic.getUuid().toString());
                    if (operationListener != null) {
                        operationListener.onFail();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Indication payloads are logged only and never reach either listener.
            Log.i("onCharacteristicChanged", characteristic.toString());
        }
    };

    // Synchronized together with setState so that state reads and transitions share one monitor.
    // isConnected reads the field without this lock.
    private synchronized InternalState getState() {
        return internalState;
    }

    // Listener callbacks run inside this synchronized method, on the caller's thread, which is
    // often the GATT callback thread. onConnected fires only on the transition out of the setup
    // states, not when READING or WRITING return to READY. Entering NOT_CONNECTED always clears
    // the pending flag, drops the discovered service and the GATT reference without closing it,
    // and calls onDisconnected, even if the state was already NOT_CONNECTED.
    private synchronized void setState(InternalState internalState) {
        Log.i("setState", "Switching internal state to: " + internalState);
        InternalState previousState = this.internalState;
        this.internalState = internalState;
        if (internalState == InternalState.READY && (previousState == InternalState.SETTING_NOTIFICATIONS || previousState == InternalState.DISCOVERING_SERVICES)) {
            if (tWN4ReaderListener != null) {
                tWN4ReaderListener.onConnected();
            }
        } else if (internalState == InternalState.NOT_CONNECTED) {
            setPendingOperation(false);
            this.mBluetoothGatt = null;
            this.bluetoothGattService = null;

            if (tWN4ReaderListener != null) {
                tWN4ReaderListener.onDisconnected();
            }
        }
    }

    // Package-private. The instance is unusable until init supplies a Context.
    TWN4Reader(TWN4ReaderListener tWN4ReaderListener) {
        this.tWN4ReaderListener = tWN4ReaderListener;
    }

    // Changes only the field and is not persisted. init and getRssi overwrite it from preferences.
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /***
     *
     * @return rssi_threshold configured
     */
    public int getRssi() {
        // Reloads the "rssi" preference (default 80) from the "Mobile Badge" file each call,
        // replacing any value set by setRssi. It requires init to have stored the context.
        SharedPreferences preferences = context.getSharedPreferences("Mobile Badge", Context.MODE_PRIVATE);
        rssi = preferences.getInt("rssi", 80);
        return rssi;
    }

    public void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
    }

    public boolean isConnected() {
        // READING and WRITING count as connected because the link is up and only busy with an
        // operation.
        return internalState == InternalState.READY || internalState == InternalState.READING || internalState == InternalState.WRITING;
    }

    /**
     * Init all the necessary components to get the adapters
     *
     * @param context
     * @return 0 on success, -1 if no Bluetooth manager, -2 if BLE is not supported
     */
    int init(Context context) {
        this.context = context;

        SharedPreferences preferences = context.getSharedPreferences("Mobile Badge", Context.MODE_PRIVATE);
        rssi = preferences.getInt("rssi", 80);

        // The BLE feature check runs only when the manager is first obtained, so later calls
        // return 0 without repeating it.
        if (mManager == null) {
            mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mManager == null) {
                return -1;
            }
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                return -2;
            }
        }

        if (mAdapter == null) {
            mAdapter = mManager.getAdapter();
        }

        // enable() returns before the adapter is on, so the thread sleeps one second.
        // getBluetoothLeScanner returns null while the adapter is off.
        if (!mAdapter.isEnabled()) {
            mAdapter.enable();
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (btScanner == null) {
            btScanner = mAdapter.getBluetoothLeScanner();
        }

        return 0;
    }

    // Drops only the cached adapter objects. It neither stops a running scan nor closes the GATT
    // connection.
    public void close() {

        mManager = null;
        mAdapter = null;
        btScanner = null;

    }

    /**
     * Connect to a device
     *
     * @param device {@link BluetoothDevice} device to connect to
     */
    public void connectToDevice(BluetoothDevice device) {
        // CONNECTING is set at once, but connectGatt runs later on the main looper, so
        // mBluetoothGatt stays null until that runnable executes.
        if (mBluetoothGatt == null) {
            setState(InternalState.CONNECTING);
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A GATT opened for an earlier result is closed before it is replaced.
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }
                    // autoConnect is false, which requests a direct connection. Results then
                    // arrive in gattCallback.onConnectionStateChange.
                    mBluetoothGatt = device.connectGatt(context, false, gattCallback);
                }
            });
            // Scanning stops so that further name matches do not start more connections.
            stopScanning();
        } else {
            Log.w("connectToDevice", "gatt not null");
            // Closing and clearing the old GATT makes the recursive call take the first branch,
            // so the recursion is one level deep.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            connectToDevice(device);
        }
    }

    /**
     * Write method
     *
     * @param data     bytes to write on the serial port
     * @param listener {@link TWN4OperationListener} to get the results
     * @return whether the operation was started i.e. is the operation allowed or not
     */
    public boolean write(@NonNull byte[] data, TWN4OperationListener listener) {
        boolean result = false;
        if (isPendingOperation()) {
            Log.w("write", "Other operation is pending. returning.");
        } else {
            Log.d("write", "Start writing (" + data.length + " bytes) ... ");
            // The characteristic is looked up from the stored service on each call, so it is null
            // whenever no SPP service has been discovered.
            BluetoothGattCharacteristic writeCharacteristic = bluetoothGattService != null ? bluetoothGattService.getCharacteristic(UUID.fromString(SP1Data)) : null;
            if (writeCharacteristic != null) {
                writeCharacteristic.setValue(data);
                // The flag and state are set before the GATT call, so a concurrent caller already
                // sees the operation as pending.
                setPendingOperation(true);
                setState(InternalState.WRITING);
                operationListener = listener;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.writeCharacteristic(writeCharacteristic);
                }
                result = true;
            } else {
                Log.e("write", "Write cancelled. Characteristic not avaialble");
            }
        }

        return result;
    }

    /**
     * @param listener {@link TWN4OperationListener} to get the results
     * @return whether the operation was started i.e. is the operation allowed or not
     */
    public boolean read(TWN4OperationListener listener) {
        boolean result = false;
        if (isPendingOperation()) {
            Log.w("read", "Other operation is pending. returning.");
        } else {
            Log.d("read", "Start reading ...");
            // Reads the same SP2Data characteristic that indications were enabled on during setup.
            BluetoothGattCharacteristic readCharacteristic = bluetoothGattService != null ? bluetoothGattService.getCharacteristic(UUID.fromString(SP2Data)) : null;
            if (readCharacteristic != null) {
                setPendingOperation(true);
                setState(InternalState.READING);
                operationListener = listener;
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.readCharacteristic(readCharacteristic);
                }
                result = true;
            } else {
                Log.e("read", "Read cancelled. Characteristic not avaialble");
            }
        }

        return result;
    }

    /**
     * Start scanning for TWN4 devices i.e. check nearby devices for TWN4 Reader
     */
    public void startScanning() {
        // AsyncTask.execute runs this on the shared serial background executor, which keeps the
        // one-second enable wait off the caller's thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d("startScanning", "Run");
                if (mManager == null) {
                    mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                }

                if (mAdapter == null) {
                    mAdapter = mManager.getAdapter();
                }

                if (!mAdapter.isEnabled()) {
                    mAdapter.enable();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (btScanner == null) {
                    btScanner = mAdapter.getBluetoothLeScanner();
                }

                if (btScanner != null) {
                    // An empty filter list reports every advertisement. onScanResult does the name
                    // and RSSI filtering.
                    ArrayList<ScanFilter> filters = new ArrayList<>();
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    btScanner.startScan(filters, settings, leScanCallback);
                } else {
                    Log.e("startScanning", "BTScanner is null");
                }
            }
        });
    }

    /**
     * Stop reader scanning
     */
    public void stopScanning() {
        Log.i("stopScanning", "stopScanning");
        // The stop is queued on the same serial executor as startScanning, so it runs after any
        // start queued before it.
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                if (btScanner != null) {
                    btScanner.stopScan(leScanCallback);
                }
            }
        });
    }

    public void reconnect() {

        Handler uiHandler = new Handler(Looper.getMainLooper());
        // Ten seconds later, unless a disconnect was already recorded, the GATT is closed and
        // NOT_CONNECTED is entered, which calls onDisconnected.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!disconnected) {
                    disconnected = true;
                    if (mBluetoothGatt != null) {
                        mBluetoothGatt.close();
                    }

                    setState(InternalState.NOT_CONNECTED);
                }
            }
        }, 10000);
    }


    public synchronized boolean isPendingOperation() {
        return pendingOperation;
    }

    public synchronized void setPendingOperation(boolean pendingOperation) {
        this.pendingOperation = pendingOperation;
    }

    // onSuccess receives the read bytes for a read and null for a write. onFail is called on any
    // non-success GATT status.
    interface TWN4OperationListener {
        void onSuccess(@Nullable byte[] data);

        void onFail();
    }

    // onConnected and onDisconnected run inside the synchronized setState, usually on the GATT
    // callback thread. onScanFailed runs on the scan callback thread.
    interface TWN4ReaderListener {
        void onDisconnected();

        void onConnected();

        void onScanFailed();
    }
}
