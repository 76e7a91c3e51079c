/*
 * Serializes GATT operations so only one read, write or notification change is outstanding on the
 * connection at a time. Callers enqueue commands through the synchronized public methods, and each
 * of those calls doNext, which issues the head of the list unless a command is already running. A
 * command stays in the list while in flight. It is removed when onCallback or onDescriptorCallback
 * reports its characteristic UUID, or when the one-second timeout gives up on it, and either path
 * then starts the next command. mBluetoothGatt must be set before the first command is issued,
 * because doCmd dereferences it.
 */
package com.caltalor.ipsapp.backgroundservices;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;

import com.caltalor.ipsapp.utils.GattAttributes;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 蓝牙操作队列
 */
public class BLEQueue {
    /**
     * True from the moment doCmd issues a command until its callback or timeout arrives; while it
     * is true, queued commands wait.
     */
    private boolean running;
    /**
     * The command most recently issued, kept so the timeout can drop exactly that object from the
     * list.
     */
    private BLECmd current;
    /**
     * Milliseconds to wait for a GATT callback before giving up on the issued command.
     */
    private final int RUNNING_TIMEOUT = 1000;
    public BluetoothGatt mBluetoothGatt;
    /**
     * Pending commands in order; index 0 is the one in flight or the next to be issued.
     */
    ArrayList<BLECmd> list = new ArrayList<BLECmd>();
    /**
     * Built with no looper argument, so timeouts run on the looper of the thread that created this
     * queue.
     */
    Handler handler = new Handler();

    public BLEQueue() {
        running = false;
    }

    /**
     * Drops every pending command but leaves running and the armed timeout alone, so a command
     * already in flight still ends through its callback or timeout.
     */
    public synchronized void clear() {
        list.clear();
    }

    public synchronized void readCharacteristic(String svrUuid, String uuid) {
        // Skips the enqueue when any pending command of any type already targets the same
        // characteristic UUID, compared case-insensitively, so repeated polls of one value do not
        // pile up; doNext runs either way.
        boolean contains = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).UUID.equalsIgnoreCase(uuid)) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            BLECmd cmd = new BLECmd(CmdType.Read, svrUuid, uuid, null, false);
            list.add(cmd);
        }
        doNext();
    }

    public synchronized void writeCharacteristic(String svrUuid, String uuid, byte[] values) {
        BLECmd cmd = new BLECmd(CmdType.Write, svrUuid, uuid, null, values);
        list.add(cmd);
        doNext();
    }

    /**
     * Wraps the byte in a one-element array and puts the command at the head; a command already in
     * flight is not interrupted, so this one waits for that command's callback or timeout.
     */
    public synchronized void writeCharacteristicImmed(String svrUuid, String uuid, byte value) {
        BLECmd cmd = new BLECmd(CmdType.Write, svrUuid, uuid, null, new byte[]{value});
        list.add(0, cmd); //Immediately call, add this request in the header.
        doNext();
    }

    /**
     * cfgUuid names the descriptor, under characteristic uuid, that receives values.
     */
    public synchronized void writeDescriptor(String svrUuid, String uuid, String cfgUuid, byte[] values) {
        BLECmd cmd = new BLECmd(CmdType.WriteDescriptor, svrUuid, uuid, cfgUuid, values);
        list.add(cmd);
        doNext();
    }

    /**
     * Becomes a descriptor write plus a local notification switch; see the SetNotify case in
     * doCmd.
     */
    public synchronized void setNotification(String svrUuid, String uuid, boolean enable) {
        BLECmd cmd = new BLECmd(CmdType.SetNotify, svrUuid, uuid, null, enable);
        list.add(cmd);
        doNext();
    }

    // 超时后放弃等待回调，继续执行队列
    private Runnable mTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            // Takes the queue's lock like the public methods, since this runs from the handler
            // rather than from a synchronized caller.
            synchronized (BLEQueue.this) {
                running = false;
                list.remove(current); // the operation that got no answer is given up
                doNext();
            }
        }
    };

    // 请求返回，继续执行下一个操作
    public synchronized void onCallback(String uuid) {
        running = false;
        // Cancels the pending timeout so it cannot later fire against whichever command becomes
        // current next.
        handler.removeCallbacks(mTimeoutRunnable);
        // 写入回调
        for (int i = 0; i < list.size(); i++) {
            // Removes only the first entry with this characteristic UUID. Example: with [Write A,
            // Read B] pending, onCallback("A") removes the write and doNext issues Read B.
            if (list.get(i).UUID.equalsIgnoreCase(uuid)) {
                list.remove(i);
                break;
            }
        }
        doNext();
    }

    // 描述符写入返回，继续执行下一个操作
    public synchronized void onDescriptorCallback(String Uuid) {
        running = false;
        handler.removeCallbacks(mTimeoutRunnable);
        // 写入回调
        for (int i = 0; i < list.size(); i++) {
            // Matched against the owning characteristic's UUID, which BLEService passes in and
            // which SetNotify and WriteDescriptor commands store in UUID.
            if ((Uuid.equalsIgnoreCase(list.get(i).UUID))) {
                list.remove(i);
                break;
            }
        }
        doNext();
    }

    /**
     * Does nothing while another command runs; otherwise marks cmd running and current and arms
     * the timeout before the GATT call, so the callback's removeCallbacks finds it.
     */
    private void doCmd(BLECmd cmd) {
        if (!running) {
            running = true;
            current = cmd;
            handler.postDelayed(mTimeoutRunnable, RUNNING_TIMEOUT);
            switch (cmd.Type) {
                case Read: {
                    // The stored strings are parsed and looked up on the device, so the command
                    // must name a service and characteristic that the connected device has.
                    BluetoothGattCharacteristic chara = mBluetoothGatt.getService(UUID.fromString(cmd.ServiceUUID))
                            .getCharacteristic(UUID.fromString(cmd.UUID));
                    mBluetoothGatt.readCharacteristic(chara);
                }
                break;
                case Write: {
                    BluetoothGattCharacteristic chara = mBluetoothGatt.getService(UUID.fromString(cmd.ServiceUUID))
                            .getCharacteristic(UUID.fromString(cmd.UUID));
                    // The characteristic object carries the outgoing bytes, so its value is set
                    // right before the write.
                    chara.setValue(cmd.Value);
                    mBluetoothGatt.writeCharacteristic(chara);
                }
                break;
                case SetNotify: {
                    BluetoothGattCharacteristic chara = mBluetoothGatt.getService(UUID.fromString(cmd.ServiceUUID))
                            .getCharacteristic(UUID.fromString(cmd.UUID));
                    // Uses the client characteristic configuration descriptor to tell the device
                    // to start or stop sending notifications.
                    BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                    // Without that descriptor nothing is written, so no descriptor callback
                    // follows and the entry leaves the list only when the one-second timeout
                    // fires.
                    if (descriptor != null) {
                        if (cmd.Enabled)
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        else
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        mBluetoothGatt.writeDescriptor(descriptor);
                    }
                    // Switches local delivery of notifications for this characteristic; this call
                    // has no callback of its own.
                    mBluetoothGatt.setCharacteristicNotification(chara, cmd.Enabled);
                }
                break;
                case WriteDescriptor: {
                    BluetoothGattCharacteristic chara = mBluetoothGatt.getService(UUID.fromString(cmd.ServiceUUID))
                            .getCharacteristic(UUID.fromString(cmd.UUID));
                    // CfgUUID selects the descriptor and Value supplies its bytes.
                    BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID.fromString(cmd.CfgUUID));
                    descriptor.setValue(cmd.Value);
                    mBluetoothGatt.writeDescriptor(descriptor);
                }
                break;
                default: {
                    // Undoes the running state so another command can be started.
                    running = false;
                    handler.removeCallbacks(mTimeoutRunnable);
                }
                break;
            }
        }
    }

    /**
     * Peeks at the head without removing it; removal happens only in the callbacks and the
     * timeout.
     */
    private void doNext() {
        if (list.size() > 0) {
            BLECmd cmd = list.get(0);
            doCmd(cmd);
        }
    }

    /**
     * One queued GATT operation; which fields are read depends on Type.
     */
    private class BLECmd {
        CmdType Type;
        String ServiceUUID;
        /**
         * Characteristic UUID as text, used to match callbacks to queued entries.
         */
        String UUID;
        String CfgUUID;
        /**
         * Bytes for Write and WriteDescriptor; null when the boolean constructor is used.
         */
        byte[] Value;
        /**
         * Read only for SetNotify; the byte-array constructor leaves it at its default false.
         */
        boolean Enabled;

        public BLECmd(CmdType cmdType, String svrUuid, String uuid, String cfgUuid, boolean enable) {
            Type = cmdType;
            ServiceUUID = svrUuid;
            UUID = uuid;
            CfgUUID = cfgUuid;
            Enabled = enable;
            Value = null;
        }

        public BLECmd(CmdType cmdType, String svrUuid, String uuid, String cfgUuid, byte[] value) {
            Type = cmdType;
            ServiceUUID = svrUuid;
            UUID = uuid;
            CfgUUID = cfgUuid;
            Value = value;
        }
    }

    public enum CmdType {
        Read, Write, SetNotify, WriteDescriptor
    }
}
