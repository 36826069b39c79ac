/*
 * Drains byte chunks from a shared blocking queue on its own thread, appends each non-empty chunk
 * to one fixed 1024-byte buffer and logs everything gathered since the last reset as hex, stopping
 * when the thread is interrupted.
 */
package com.bixolon.mpos.services.runnable;

import android.util.Log;

import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.utility.Utility;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class ReaderRunnable implements Runnable {

    private final static String TAG = ReaderRunnable.class.getSimpleName();
    private final static int BUFFER_CAPACITY = 1024;
    private final MPosControllerPrinter posPrinterService;
    private final BlockingQueue<byte[]> readQueue;

    public ReaderRunnable(final MPosControllerPrinter posPrinterService,
                          final BlockingQueue<byte[]> readQueue) {
        this.posPrinterService = posPrinterService;
        this.readQueue = readQueue;
    }

    @Override
    public void run() {
        try {
            final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_CAPACITY);
            byte[] buff;
            while (!Thread.currentThread().isInterrupted()) {
                // Blocks until a chunk arrives, and an interrupt while waiting ends run.
                buff = readQueue.take();
                if (buff.length > 0) {
                    try {
                        // put copies nothing when the chunk exceeds the remaining space, so after
                        // 1000 bytes a 30-byte chunk overflows, is dropped, and the buffer starts
                        // over empty.
                        buffer.put(buff);
                        dispatch(buffer);
                    } catch (BufferOverflowException e) {
                        e.printStackTrace();
                        buffer.clear();
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            return;
        }
    }

    private void dispatch(final ByteBuffer buffer) throws InterruptedException {
        int offset = 0;
        // position counts the bytes written since the last reset, so the logged range covers every
        // chunk in that span.
        int length = buffer.position();
        byte[] array = buffer.array();
        Log.d(TAG, "dispatch(" + Utility.toHexString(Utility.copyOfRange(array, offset, length)) + ")");
    }
}
