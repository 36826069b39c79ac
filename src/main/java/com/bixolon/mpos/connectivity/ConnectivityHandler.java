/*
 * Keeps a table of connected devices and converts data to and from the framed packets exchanged
 * with them. Four static 256-slot arrays, indexed by device id, hold each device's interface code,
 * address, id byte and Android Handler; checkInvalidHandler fills a slot and passes the id to the
 * connectivity manager's setConnectedList. makeMPosCommand wraps an outgoing command in the
 * header, a device id and a two-byte length. getRealData undoes that framing on incoming bytes,
 * collecting payloads split over several calls in instance buffers, then hands them to the
 * device's Handler and the service manager's reader queue. The table and command mode are static
 * and shared by every instance, while the reassembly buffers belong to the instance that receives
 * the bytes.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.service.ServiceManager;
import com.bixolon.mpos.utility.Command;
import com.bixolon.mpos.utility.Devices;
import com.bixolon.mpos.utility.Utility;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Class for Handling Connectivity between Devices
 *
 */

public class ConnectivityHandler {

    private static final String TAG = ConnectivityHandler.class.getSimpleName();
    protected Context mContext;
    protected Handler mHandler;
    /**
     * Created on first use by getInstance; the public constructor can still make other instances,
     * which share the static table but not the reassembly buffers.
     */
    public static ConnectivityHandler connectivityHandler = null;
    public static int connectListPos = 0;
    /**
     * Read by getRealData: 0 means incoming bytes carry the header, id and length framing, and any
     * other value means each chunk is forwarded unframed.
     */
    public static int commandMode = 0;
    public static int devID = 0;
    /**
     * The four arrays are parallel tables indexed by device id, so ids must lie in 0..255 or the
     * accessors throw ArrayIndexOutOfBoundsException.
     */
    public static byte[] connectListID = new byte[256];
    public static byte[] connectListInterface = new byte[256];
    public static String[] connectListAddress = new String[256];
    public static Object[] connectListHandlerObj = new Object[256];
    /**
     * Reassembly state kept between getRealData calls: tempRevBuf collects payload bytes until it
     * holds capacity bytes, revBuf then receives the finished payload, and revIdPos is the device
     * id taken from the packet header.
     */
    ByteBuffer revBuf = null, tempRevBuf = null;
    int revIdPos = 0 , capacity = 0;

    /**
     * The null check and assignment are not synchronized; once an instance exists, later calls
     * ignore context and handler and return that first instance.
     */
    public static ConnectivityHandler getInstance(Context context, Handler handler) {

        if (connectivityHandler == null) {
            connectivityHandler = new ConnectivityHandler(context, handler);
        }
        return connectivityHandler;
    }

    public ConnectivityHandler(Context con, Handler handler) {

        this.mContext = con;
        this.mHandler = handler;
    }


    public int getSelectCommandMode() {

        Log.i(TAG, "++ getSelectCommandMode() ++");
        Log.i(TAG, "commandMode : " + commandMode);
        return commandMode;
    }

    public void selectCommandMode(int mode) {
        Log.i(TAG, "++ selectCommandMode(" + mode + ") ++");
        commandMode = mode;

    }

    /**
     * The stored byte is widened to int with its sign, so an id stored as 255 reads back as -1 and
     * an untouched slot reads 0.
     */
    public int getDeviceID(int id) {

        Log.i(TAG, "++ getDeviceID() ++");
        Log.i(TAG, "connectListID[" + id + "] : " + connectListID[id]);
        return connectListID[id];
    }

    public void setDeviceID(int id, int pos) {

        Log.i(TAG, "++ setDeviceID(" + id + "," + pos + ") ++");
        // Value first, slot second; only the low eight bits of id are kept.
        connectListID[pos] = (byte) id;
    }

    public byte getInterface(int id) {

        Log.i(TAG, "++ getInterface() ++");
        Log.i(TAG, "connectListInterface[" + id + "] : " + connectListInterface[id]);
        return connectListInterface[id];
    }

    public void setInterface(int mInterface, int id) {

        Log.i(TAG, "++ setInterface(" + mInterface + "," + id + ") ++");
        // Value first, slot second; the interface code is narrowed to a byte.
        connectListInterface[id] = (byte) mInterface;
    }

    public String getInterfaceAddress(int id) {

        Log.i(TAG, "++ connectListAddress() ++");
        Log.i(TAG, "connectListAddress[" + id + "] : " + connectListAddress[id]);
        return connectListAddress[id];
    }

    public void setInterfaceAddress(String address, int id) {

        Log.i(TAG, "++ setInterfaceAddress(" + address + "," + id + ") ++");
        connectListAddress[id] = address;
    }

    /**
     * Slots hold Object and are cast to Handler; an empty slot yields null, so callers check
     * before posting to it.
     */
    public Handler getHandler(int id) {

        if (connectListHandlerObj[id] != null) {

            Log.i(TAG, "++ getHandler() ++");
            Log.i(TAG, "connectListHandlerObj[" + id + "] : " + connectListHandlerObj[id]);
        }
        return ((Handler) connectListHandlerObj[id]);
    }

    public void setHandler(Handler handler, int pos) {

        Log.i(TAG, "++ setHandler(" + handler + "," + pos + ") ++");
        connectListHandlerObj[pos] = handler;
    }

    /**
     * Returns 0 after writing slot id with interface code pos, the address, the handler and the
     * id, then calling setConnectedList(id, id); returns 1001 when nothing is written. A slot
     * whose interface code is 0 is taken only if it has no address, holds a different handler and
     * stores a different id; a slot with a nonzero interface code is overwritten whenever id is 10
     * to 19, 0 or 255.
     */
    public long checkInvalidHandler(int id, int pos, String address, Handler handler) {
        long ret = 1001L;
        Log.i(TAG, "++ checkInvalidHandler(" + id + "," + pos + "," + address + "," + handler + ") ++");
        if (getInterface(id) == 0) {
            // Example: first registration of id 12 with a non-null handler finds interface 0, a
            // null address, a null stored handler and stored id 0, so all three tests pass and 0
            // is returned.
            if ((getInterfaceAddress(id) == null) && (getHandler(id) != handler) && (getDeviceID(id) != id)) {
                setInterface(pos, id);
                setInterfaceAddress(address, id);
                setHandler(handler , id);
                setDeviceID(id,id);
                MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(id, id);
                ret = 0L;
            }
        } else if ((id >= 10) && (id < 20)) {
            setInterface(pos,id);
            setInterfaceAddress(address,id);
            setHandler(handler,id);
            setDeviceID(id,id);
            MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(id, id);
            ret = 0L;
        } else if ((id == 0) ||(id == 255)){
            setInterface(pos,id);
            setInterfaceAddress(address,id);
            setHandler(handler,id);
            setDeviceID(id,id);
            MPosControllerDevices.getServiceManager().getConnectivityManager().setConnectedList(id, id);
            ret = 0L;
        }
        return ret;
    }

    /**
     * With mode 0 the result is HEADER, one device-id byte, a two-byte big-endian length and the
     * command; any other mode returns the command bytes unchanged in a newly allocated array.
     */
    public byte[] makeMPosCommand(int deviceid , byte[] command, int mode) {
        //receive deviceid , command byte[] , mode(MPos command or Custum command)
        Log.i(TAG, "++ makeMPosCommand(" + deviceid + ",sendData[" + Utility.toHexString(command) + "]," + mode + ") ++");
        // Length is split into high byte then low byte: a 300-byte command gives {1, 44}. Lengths
        // of 65536 or more do not fit, and the narrowed high byte wraps.
        byte[] data = {(byte) (command.length / 256), (byte) (command.length % 256)};
        ByteBuffer buf = null;
        if (mode == 0) {
            buf = ByteBuffer.allocate(Command.HEADER.length + 1 + 2 + command.length);
            buf.put(Command.HEADER); // 3byte
            // The id is narrowed to a byte, so only values 0..255 survive intact.
            buf.put((byte) deviceid); // 1byte
            buf.put(data); // 2byte
            buf.put(command); // command length
        } else {
            buf = ByteBuffer.allocate(command.length);
            buf.put(command);
        }
        return buf.array();
    }

    /**
     * Handles one chunk of incoming bytes. In command mode 0, a chunk starting with the header
     * opens a new packet and any other chunk is appended to the packet still being collected; a
     * packet is dispatched only once its full payload has arrived. In other modes the chunk is
     * forwarded unframed according to the service manager's process code. Handlers receive message
     * what 2 with arg1 set to capacity, arg2 -1 and the payload array as obj.
     */
    public void getRealData(byte[] revData, byte[] physicallyConnectedList) {
        Log.i(TAG,"++ getRealData(revData["+Utility.toHexString(revData)+"],physicallyConnectedList["+Utility.toHexString(physicallyConnectedList)+"]) ++");
        // header, 1 byte device id, 2 byte payload length
        int index = Command.HEADER.length + 1 + 2;

        if (getSelectCommandMode() == 0) {
            // An empty chunk is ignored.
            if (revData.length > 0) {
                // Only the first three bytes are compared and bytes 3 to 5 are read by fixed
                // position, matching a three-byte HEADER; the length check against index keeps
                // those reads inside revData.
                if (revData.length >= index && revData[0] == Command.HEADER[0] && revData[1] == Command.HEADER[1] && revData[2] == Command.HEADER[2]) {
                    // Big-endian payload length, each byte masked to avoid sign extension: bytes
                    // 0x01 0x02 give 258. A length of 0 completes at once with an empty payload.
                    capacity = ((revData[4] & 0x00ff) * 256) + (revData[5] & 0x00ff);
                    Log.d(TAG, "capacity : " + capacity);
                    // Fresh buffers are allocated for every header chunk, so any packet still
                    // incomplete from earlier chunks is dropped.
                    tempRevBuf = ByteBuffer.allocate(capacity);
                    revBuf = ByteBuffer.allocate(capacity);
                    revIdPos = (revData[3] & 0x00ff);
                    Log.d(TAG, "revIdPos: " + revIdPos);

                    // Copies only what this chunk holds, up to capacity; bytes after the payload
                    // are ignored. Example: capacity 258 in a 100-byte chunk with a 6-byte prefix
                    // copies 94 bytes, leaving 164 for continuation chunks.
                    for (int i = index; i < (capacity + index) && i < revData.length; i++) {
                        tempRevBuf.put(revData[i]);
                    }
                    Log.d(TAG, "tempRevBuf: [" + tempRevBuf.capacity() + "]" + Utility.toHexString(tempRevBuf.array()));
                    Log.d(TAG, "tempRevBuf.position() : " + tempRevBuf.position());
                    // An incomplete packet returns in the else branch and waits for continuation
                    // chunks.
                    if (tempRevBuf.position() == capacity) {
                        revBuf.put(tempRevBuf.array());

                        // The scratch buffer is overwritten with 0xFF then 0x00 and garbage
                        // collection is requested; revBuf already holds its own copy of the
                        // payload.
                        if ((tempRevBuf != null)) {
                            for (int i = 0; i < tempRevBuf.capacity(); i++) {
                                tempRevBuf.put(i, (byte) 0xFF);
                            }
                            for (int i = 0; i < tempRevBuf.capacity(); i++) {
                                tempRevBuf.put(i, (byte) 0x00);
                            }
                            System.gc();
                            Runtime.getRuntime().gc();
                        }
                        // The caller's revData is overwritten too, so after a complete packet the
                        // caller cannot read its input bytes back.
                        if ((revData != null)) {
                            Arrays.fill(revData, (byte) 0xFF);
                            Arrays.fill(revData, (byte) 0x00);
                            System.gc();
                            Runtime.getRuntime().gc();
                        }
                        // Ids 0 and 0xFF skip this block and take the process-1016 path or fall
                        // through to the handler post below.
                        if ((revIdPos != 0xFF) && (revIdPos != 0x00)) {
                            // Each matching process code clears the reader queue before putting
                            // the payload, leaving only this payload waiting; the queue and the
                            // handlers receive the same revBuf backing array, not copies.
                            if ((MPosControllerDevices.mServiceManager != null)&&(MPosControllerDevices.mServiceManager.getProcess() == 1012)) {
                                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                                try {
                                    if (serviceManager.getReaderQueue() != null) {
                                        serviceManager.getReaderQueue().clear();
                                        serviceManager.getReaderQueue().put(revBuf.array());
                                        Log.e(TAG,"2");
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if ((MPosControllerDevices.mServiceManager != null)&&(MPosControllerDevices.mServiceManager.getProcess() == 102)||(MPosControllerDevices.mServiceManager != null)&&(MPosControllerDevices.mServiceManager.getProcess() == 103)) {
                                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                                try {
                                    if (serviceManager.getReaderQueue() != null) {
                                        serviceManager.getReaderQueue().clear();
                                        serviceManager.getReaderQueue().put(revBuf.array());
                                        Log.e(TAG,"3");
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if ((MPosControllerDevices.mServiceManager != null)&&(MPosControllerDevices.mServiceManager.getProcess() == 202)||(MPosControllerDevices.mServiceManager != null)&&(MPosControllerDevices.mServiceManager.getProcess() == 203)) {
                                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                                try {
                                    if (serviceManager.getReaderQueue() != null) {
                                        serviceManager.getReaderQueue().clear();
                                        serviceManager.getReaderQueue().put(revBuf.array());
                                        Log.e(TAG,"3-1");
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The handler for revIdPos gets the payload, and a packet for id 10 is
                            // also posted to slot 19 when that slot has a handler; the queue is
                            // cleared and refilled again here.
                            if (getHandler(revIdPos) != null) {
                                getHandler(revIdPos).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
                                if ((revIdPos == 10)&& (getHandler(19) != null)){
                                    getHandler(19).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
                                }
                                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                                try {
                                    if (serviceManager.getReaderQueue() != null) {
                                        serviceManager.getReaderQueue().clear();
                                        serviceManager.getReaderQueue().put(revBuf.array());
                                        Log.e(TAG,"4");
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Nulling revBuf ends this packet, so later chunks without a header
                            // return at the pending check.
                            revBuf.clear();
                            revBuf = null;
                            Log.e(TAG, "revBuf = null");
                            return;
                        }else if ((MPosControllerDevices.mServiceManager != null)&&(MPosControllerDevices.mServiceManager.getProcess() == 1016)){
                            for (int i = 0; i < capacity; i++) {
                                MPosControllerDevices.mServiceManager.getConnectivityManager().addPhysicallyconnectedList(revBuf.array()[i]);
                            }
                            ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                            try {
                                if (serviceManager.getReaderQueue() != null) {
                                    serviceManager.getReaderQueue().clear();
                                    serviceManager.getReaderQueue().put(revBuf.array());
                                    Log.e(TAG,"1");
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reached only for ids 0 and 0xFF; revBuf stays set here, but the full
                        // tempRevBuf makes later continuation chunks return early.
                        if (getHandler(revIdPos) != null) {
                            getHandler(revIdPos).obtainMessage(2, capacity,
                                    -1, revBuf.array()).sendToTarget();
                        }
                    } else {
                        Log.d(TAG, "revBuf.position() != capacity");
                        return;
                    }
                } else {
                    Log.e(TAG, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd.....");
                    // Nothing to append when no packet was opened, the last one was already
                    // dispatched, or its payload is already complete.
                    if ((tempRevBuf == null) || (revBuf == null) || !tempRevBuf.hasRemaining()) {
                        Log.d(TAG, "no pending packet for continuation data");
                        return;
                    }
                    // Stops once tempRevBuf is full, so bytes past the declared length are
                    // discarded; a packet may need several chunks before it completes.
                    for (int i = 0; i < revData.length && tempRevBuf.hasRemaining(); i++) {
                        tempRevBuf.put(revData[i]);
                    }
                    if (tempRevBuf.position() == capacity) {
                        revBuf.put(tempRevBuf.array());

                        if ((tempRevBuf != null)) {
                            for (int j = 0; j < tempRevBuf.capacity(); j++) {
                                tempRevBuf.put(j, (byte) 0xFF);
                            }
                            for (int j = 0; j < tempRevBuf.capacity(); j++) {
                                tempRevBuf.put(j, (byte) 0x00);
                            }
                            System.gc();
                            Runtime.getRuntime().gc();
                        }

                        if ((revData != null)) {
                            Arrays.fill(revData, (byte) 0xFF);
                            Arrays.fill(revData, (byte) 0x00);
                            System.gc();
                            Runtime.getRuntime().gc();
                        }
                        // A completed continuation packet goes to the handler at revIdPos and the
                        // reader queue; as above, id 10's payload is also copied to slot 19.
                        if (getHandler(revIdPos) != null) {
                            getHandler(revIdPos).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
                            if ((revIdPos == 10) && (getHandler(19) != null)) {
                                getHandler(19).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
                            }

                            // Unlike the header path, no process code is checked and the reader
                            // queue is fed only when a handler is registered for revIdPos.
                            ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                            try {
                                if (serviceManager.getReaderQueue() != null) {
                                    serviceManager.getReaderQueue().clear();
                                    serviceManager.getReaderQueue().put(revBuf.array());
                                    Log.e(TAG,"5");
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        // Dispatch finished; clearing and nulling revBuf makes the pending check
                        // reject further continuation chunks until a new header arrives.
                        revBuf.clear();
                        revBuf = null;
                        Log.e(TAG, "revBuf = null");
                    }
                }
            }
        } else {
            // This mode requires MPosControllerDevices.mServiceManager to be set; its process code
            // picks where the raw chunk goes.
            if(MPosControllerDevices.mServiceManager.getProcess() == 104){
                // arg1 carries capacity from the last framed packet, not this chunk's length, and
                // the slot named by Devices.DEVICE_10[0] must hold a handler.
                getHandler(Integer.parseInt(Devices.DEVICE_10[0])).obtainMessage(2, capacity, -1, revData).sendToTarget();
            } else if ((MPosControllerDevices.mServiceManager.getProcess() == 102)||(MPosControllerDevices.mServiceManager.getProcess() == 103)) {
                // The chunk is copied into a new revBuf so the queued array is separate from
                // revData.
                revBuf = ByteBuffer.allocate(revData.length);
                revBuf.put(revData);
                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                try {
                    if (serviceManager.getReaderQueue() != null) {
                        serviceManager.getReaderQueue().clear();
                        serviceManager.getReaderQueue().put(revBuf.array());
                        Log.e(TAG,"6");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if(MPosControllerDevices.mServiceManager.getProcess() == 1012){
                revBuf = ByteBuffer.allocate(revData.length);
                revBuf.put(revData);
                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                try {
                    if (serviceManager.getReaderQueue() != null) {
                        serviceManager.getReaderQueue().clear();
                        serviceManager.getReaderQueue().put(revBuf.array());
                        Log.e(TAG,"7");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Process 1012 both queues the copy and posts it to the slot named by
                // Devices.DEVICE_10[0], which must hold a handler.
                getHandler(Integer.parseInt(Devices.DEVICE_10[0])).obtainMessage(2, capacity, -1, revBuf.array()).sendToTarget();
            } else if(MPosControllerDevices.mServiceManager.getProcess() == 1015){
                revBuf = ByteBuffer.allocate(revData.length);
                revBuf.put(revData);
                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                try {
                    if (serviceManager.getReaderQueue() != null) {
                        serviceManager.getReaderQueue().clear();
                        serviceManager.getReaderQueue().put(revBuf.array());
                        Log.e(TAG,"7-1");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else if ((MPosControllerDevices.mServiceManager.getProcess() == 202)||(MPosControllerDevices.mServiceManager.getProcess() == 203)) {
                revBuf = ByteBuffer.allocate(revData.length);

                revBuf.put(revData);
                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                try {
                    if (serviceManager.getReaderQueue() != null) {
                        serviceManager.getReaderQueue().clear();
                        serviceManager.getReaderQueue().put(revBuf.array());
                        Log.e(TAG,"8");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else if(MPosControllerDevices.mServiceManager.getProcess() == 1030){
                // Same as the other queue-only codes, without a log line after the put.
                revBuf = ByteBuffer.allocate(revData.length);

                revBuf.put(revData);
                ServiceManager serviceManager = MPosControllerDevices.getServiceManager();
                try {
                    if (serviceManager.getReaderQueue() != null) {
                        serviceManager.getReaderQueue().clear();
                        serviceManager.getReaderQueue().put(revBuf.array());

                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }else {
                Log.e(TAG, "revIdPos" + revIdPos);
                // Any unmatched process code posts revData itself, not a copy, to the
                // Devices.DEVICE_10[0] slot, with arg1 again holding the last framed capacity.
                getHandler(Integer.parseInt(Devices.DEVICE_10[0])).obtainMessage(2, capacity, -1, revData).sendToTarget();
            }
        }
    }
}
