/*
 * Finds an attached USB drive that UsbStorage accepts, gets permission for it, and shows whether
 * its file system is locked, so the user can lock it under a new password or unlock it. findDrive
 * leads either to a permission request, whose answer arrives through usbReceiver, or straight to
 * readDrive, which sets every view's visibility from the drive's state. lock and unlock check the
 * typed passwords against UsbStorage's hash. work then runs the drive job off the UI thread and
 * calls readDrive again.
 */
package com.lorvezo.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

public class MainActivity extends Activity {
    /**
     * Prefixed with the application id; the same string is registered for the receiver in onCreate
     * and put into the PendingIntent in findDrive.
     */
    static final String ACTION_USB_PERMISSION = BuildConfig.APPLICATION_ID + ".USB_PERMISSION";

    private final UsbStorage usbStorage = new UsbStorage();
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private boolean remembered;

    /**
     * EXTRA_PERMISSION_GRANTED defaults to false here, so a broadcast that lacks it counts as
     * refused and gives message_error.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                readDrive();
            else
                message(R.string.message_error);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION), RECEIVER_NOT_EXPORTED);

        findViewById(R.id.buttonLock).setOnClickListener(v -> lock());
        findViewById(R.id.buttonUnlock).setOnClickListener(v -> unlock());

        findDrive();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        findDrive();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(usbReceiver);
        super.onDestroy();
    }

    private void findDrive() {
        usbDevice = null;

        // Keeps the last listed device that usbStorage.getInterface accepts; with none, usbDevice
        // stays null and readDrive ends in message_error.
        for (UsbDevice device : usbManager.getDeviceList().values())
            if (usbStorage.getInterface(device))
                usbDevice = device;

        if (usbDevice != null && !usbManager.hasPermission(usbDevice)) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED to this intent; readDrive
            // then waits for usbReceiver instead of running here.
            usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE));
        } else
            readDrive();
    }

    private void readDrive() {
        boolean valid = usbDevice != null && usbStorage.hasValidFileSystem(usbManager, usbDevice);
        boolean locked = valid && usbStorage.isLocked();
        boolean unlocked = valid && !locked;
        // remembered holds only for an unlocked drive whose hash readHash finds; lock then demands
        // the old password, and editEnter stays visible.
        remembered = unlocked && usbStorage.readHash(usbManager, usbDevice);

        show(locked, R.id.layoutLocked, R.id.buttonUnlock);
        show(unlocked, R.id.layoutUnlocked, R.id.textNew, R.id.editNew, R.id.textConfirm, R.id.editConfirm, R.id.buttonLock);
        show(locked || remembered, R.id.textEnter, R.id.editEnter);

        // A boot sector that reads but holds an unsupported file system gives message_invalid; no
        // device or a failed read gives message_error.
        if (!valid)
            message(usbDevice != null && usbStorage.readBootSector(usbManager, usbDevice) ? R.string.message_invalid : R.string.message_error);
    }

    private void lock() {
        String enter = text(R.id.editEnter), password = text(R.id.editNew);

        // Checks stop at the first failure: missing text, then the old password (only when
        // remembered), then the confirmation; a first lock needs no old password.
        if ((remembered && enter.isEmpty()) || password.isEmpty())
            message(R.string.message_required);
        else if (remembered && !hash(enter).equals(usbStorage.getHash()))
            message(R.string.message_wrong);
        else if (!password.equals(text(R.id.editConfirm)))
            message(R.string.message_mismatch);
        else {
            // The hash must be set first, because locking stores it on the drive, where a fresh
            // UsbStorage later reads it back.
            usbStorage.setHash(hash(password));
            work(() -> usbStorage.locking(usbManager, usbDevice));
        }
    }

    private void unlock() {
        String enter = text(R.id.editEnter);

        if (enter.isEmpty())
            message(R.string.message_required);
        else if (!hash(enter).equals(usbStorage.getHash()))
            message(R.string.message_wrong);
        else
            work(() -> usbStorage.unlocking(usbManager, usbDevice));
    }

    /**
     * Both buttons stay hidden while the job runs; readDrive, back on the UI thread, shows again
     * whichever buttons the drive's new state calls for.
     */
    private void work(BooleanSupplier job) {
        show(false, R.id.buttonLock, R.id.buttonUnlock);
        show(true, R.id.progressBar);

        new Thread(() -> {
            boolean b = job.getAsBoolean();

            runOnUiThread(() -> {
                show(false, R.id.progressBar);
                if (!b)
                    message(R.string.message_error);
                readDrive();
            });
        }).start();
    }

    private static String hash(String password) {
        // Gives eight lowercase hex digits of String.hashCode: "a" has hashCode 97, which gives
        // "00000061"; negative codes print in their unsigned 32-bit form.
        return String.format("%08x", password.hashCode());
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    private void show(boolean visible, int... ids) {
        for (int id : ids)
            findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void message(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }
}
