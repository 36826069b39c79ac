/*
 * Writes queued print jobs to the device connection one at a time on its own thread, holding off
 * only while EventRunnable reports the printer busy. Unlike the label variant, it checks no
 * transaction state and does no countdown or output-ID tracking. Jobs with null or empty output
 * are taken and discarded.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerDevices;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.service.PrintJob;

import java.util.concurrent.BlockingQueue;

public class PrintRunnable implements Runnable {
    private static final String TAG = PrintRunnable.class.getSimpleName();

    private final BlockingQueue<PrintJob> printQueue;
    private final BlockingQueue<MPosEvent> eventQueue;
    private final BlockingQueue<Integer> outputIDQueue;
    private final MPosControllerDevices mPosControllerDevices;
    private final ConnectivityManager connectivityManager;

    public PrintRunnable(final MPosControllerDevices mPosControllerDevices, final BlockingQueue<PrintJob> printQueue, final BlockingQueue<MPosEvent> eventQueue,
                         final BlockingQueue<Integer> outputIDQueue, final ConnectivityManager connectivityManager) {
        this.mPosControllerDevices = mPosControllerDevices;
        this.printQueue = printQueue;
        this.eventQueue = eventQueue;
        this.outputIDQueue = outputIDQueue;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // While the printer is busy, the loop re-checks without taking a job, so queued
                // jobs wait in order.
                if(EventRunnable.isBusy()){
                    continue;
                }
                // A job taken after waiting here is written even if the busy flag turned on during
                // the wait.
                PrintJob printJob = printQueue.take(); // blocks if empty
                byte[] command = printJob.getOutput();
                if (command != null && command.length > 0) {
                    connectivityManager.write(command, false);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
