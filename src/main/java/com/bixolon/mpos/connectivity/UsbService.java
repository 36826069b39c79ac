/*
 * Finds an attached USB device whose vendor ID and interface class, subclass and protocol match
 * fixed values, opens and claims that interface, and runs a background thread that both reads and
 * writes its bulk endpoints. connect walks the device list and stops at the first device that
 * setUsbInterface accepts, while disconnect passes nulls to the same method so it only tears down.
 * State codes go to the base class around each open attempt. write forwards to the thread, so it
 * does nothing until a connection has succeeded.
 */
package com.bixolon.mpos.connectivity;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.utility.Utility;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

public class UsbService extends ConnectivityService {
	
	private static final String TAG = UsbService.class.getSimpleName();

	private final UsbManager usbManager;
	private WaiterThread waiterThread;
	private UsbDeviceConnection usbDeviceConnection;
	private UsbInterface usbInterface;

    private static final int VENDOR_ID = 0x1504;

    private static final int INTERFACE_CLASS = 0x07;
    private static final int INTERFACE_SUBCLASS = 0x01;
    private static final int INTERFACE_PROTOCOL = 0x02;

    /**
	 * Constructor for USB connection.
	 */
	public UsbService(Context context, Handler serviceStateHandler, BlockingQueue<byte[]> buffer) {
		super(context, serviceStateHandler);
		usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

	}

	/*
	 * Initialize USB connection and attempts to establish a connection with the
	 * remote device.
	 */
	void connect() throws Exception {
		Log.d(TAG, "++ connect() ++");
		// A device with no matching interface yields null, which setUsbInterface rejects, so the
		// loop moves on; each call also closes any connection left from an earlier call.
		for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
			if (setUsbInterface(usbDevice, findUsbInterface(usbDevice))) {
				break;
			}
		}
		// The field is only set after both open and claim succeed, so null here means no device
		// was usable, including when the device list is empty.
		if (usbDeviceConnection == null) {
			throw new Exception("open failed");
		}
	}
	
	/*
	 * End USB connection.
	 */
	void disconnect() {
		// Nulls skip the open branch, so this releases the interface, closes the connection and
		// interrupts the reader thread.
		setUsbInterface(null, null);
	}
	
	/**
	 * Returns the first interface in index order that matches all three constants, or null for
	 * other vendors or when none match.
	 */
	private UsbInterface findUsbInterface(UsbDevice usbDevice) {
		Log.v(TAG, "findUsbInterface(" + usbDevice + ")");
        if (usbDevice.getVendorId() == VENDOR_ID) {
			for (int i = 0, count = usbDevice.getInterfaceCount(); i < count; i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
				if (usbInterface.getInterfaceClass() == INTERFACE_CLASS &&
						usbInterface.getInterfaceSubclass() == INTERFACE_SUBCLASS &&
						usbInterface.getInterfaceProtocol() == INTERFACE_PROTOCOL) {
					return usbInterface;
				}
			}
		}
		return null;

	}

	private boolean setUsbInterface(UsbDevice usbDevice, UsbInterface usbInterface) {
		Log.d(TAG, "++ setUsbInterface() ++");
		// Any held connection is released and closed first, so at most one connection is held at a
		// time.
		if (usbDeviceConnection != null) {
			if (this.usbInterface != null) {
				usbDeviceConnection.releaseInterface(this.usbInterface);
				this.usbInterface = null;
			}
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
		if (usbDevice != null && usbInterface != null) {
			setState(1001);
			Log.v(TAG, "device :" + usbDevice);
			final UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);
			if (usbDeviceConnection != null) {
				Log.v(TAG, "open succeeded");
				// Passing true forces the claim even if a kernel driver is bound to the interface.
				if (usbDeviceConnection.claimInterface(usbInterface, true)) {
					Log.v(TAG, "claim interface succeeded");
					// The fields are stored before the thread is built because its constructor
					// takes them and finds the endpoints.
					this.usbDeviceConnection = usbDeviceConnection;
					this.usbInterface = usbInterface;
					waiterThread = new WaiterThread(this.usbDeviceConnection, this.usbInterface);
					Log.v(TAG, "call start");
					waiterThread.start();
					setState(1002);
					return true;
				} else {
					Log.v(TAG, "claim interface failed");
					usbDeviceConnection.close();
					setState(1000);
				}
			} else {
				Log.v(TAG, "open failed");
				setState(1000);
			}
		}
		// This reads the field again, since the local above is scoped to the block, so it runs
		// whenever no connection ended up stored and stops the old reader.
		if (usbDeviceConnection == null) {
			if (waiterThread != null) {
				waiterThread.interrupt();
				waiterThread = null;
				setState(1000);
			}
		}
		return false;
	}
	
	@Override
	void write(byte[] data) {
		if (waiterThread != null) {
			waiterThread.write(data);
		}
	}

	/**
	 * Holds the claimed connection and one bulk endpoint per direction; run loops on reads, while
	 * write runs on the caller's thread.
	 */
	private class WaiterThread extends Thread {
		final UsbDeviceConnection deviceConnection;
		final UsbEndpoint endpointIn;
		final UsbEndpoint endpointOut;
		final String serial;
		private int SLEEP_TIME = 50;
		public WaiterThread(UsbDeviceConnection deviceConnection, UsbInterface usbInterface) {
			this.deviceConnection = deviceConnection;
			this.serial = deviceConnection.getSerial();
			UsbEndpoint usbEndpointIn = null; 
			UsbEndpoint usbEndpointOut = null;
			// For each direction, the last bulk endpoint found wins, and non-bulk endpoints are
			// ignored.
			for (int j = 0, n = usbInterface.getEndpointCount(); j < n; j++) {
				UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
				if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
						usbEndpointOut = usbEndpoint;
					} else {
						usbEndpointIn = usbEndpoint;
					}
				}
			}
			if (usbEndpointIn == null || usbEndpointOut == null) {
				throw new IllegalArgumentException("not all endpoints found");
			}
			this.endpointIn = usbEndpointIn;
			this.endpointOut = usbEndpointOut;
		}
		final int MAX_PACKET_SIZE = 16 * 1024;
		void write(byte[] data) {
			int offset = 0;
			int packet = 1;
			while (true) {
				// For example, 40000 bytes go out as 16384, 16384 and 7232 bytes with two pauses;
				// empty data sends one zero-length transfer and then stops.
				int maxLength = data.length - offset;
				int packetSize = (maxLength > MAX_PACKET_SIZE) ? MAX_PACKET_SIZE : maxLength;

				int len = offset + packetSize;
				Log.d(TAG, "["+packetSize+"] - [" + packet + "] write(" + Utility.toHexString(Utility.copyOfRange(data, offset, len)) + ")");

				byte[] packetContent =
                        Utility.copyOfRange(data, offset, len);

				// A timeout of 0 blocks until done; a negative result drops the remaining chunks
				// without telling the caller.
				int result = deviceConnection.bulkTransfer(endpointOut, packetContent, packetContent.length, 0);
				if (result < 0) {
					Log.e(TAG, "Exception during write");
					return;
				} else {
					packet++;
					offset = len;
					if (offset >= data.length)
						break;
					else {
						try {
							// Pause between packets
							Thread.sleep(SLEEP_TIME);
						} catch (InterruptedException interruptedException) {
							// The interrupt is swallowed and sending continues.
							interruptedException.printStackTrace();
						}
					}
				}
			}
		}
		@Override
		public void run() {
			final int BUFFER_SIZE = 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			try {
				// The interrupt flag is only checked between reads, which block with no timeout; a
				// zero-length read just loops, and a negative one ends the thread.
				while (!Thread.currentThread().isInterrupted()) {
					
						final int result = deviceConnection.bulkTransfer(endpointIn, buffer, buffer.length, 0);
						if (result > 0) {
							// The data is trimmed to the bytes actually received; if no service
							// manager exists, it is dropped.
							byte[] d = Utility.copyOfRange(buffer, 0, result);
								if (MPosControllerDevices.getServiceManager() != null) {
									MPosControllerDevices.getServiceManager().mConnectivityManager.read(Utility.copyOfRange(d, 0, result));
								}
								Arrays.fill(buffer, (byte)0xff);
								Arrays.fill(buffer, (byte)0x00);
								System.gc();
								Runtime.getRuntime().gc();
						} else if (result < 0) {
							Log.v(TAG, "["+result+"] bulkTransfer("+endpointIn+", "+buffer+", "+BUFFER_SIZE+", 0)");
							break;
						}
				}
			} finally {
				Log.v(TAG, "setPowerState(JposConst.JPOS_PS_OFF_OFFLINE)");
			}
		}
	}

}
