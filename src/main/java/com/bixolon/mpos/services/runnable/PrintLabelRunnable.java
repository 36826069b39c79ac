/*
 * Sends queued label print jobs to the printer connection one at a time on its own thread. It
 * holds off while the label printer's transaction control is 1 or EventRunnable reports the
 * printer busy. Each non-empty job is written and may count down the controller. In async mode, a
 * job with an output ID is followed by a manufacturer-ID request, and its ID is put on the
 * output-ID queue.
 */
package com.bixolon.mpos.services.runnable;

import com.bixolon.mpos.MPosControllerLabelPrinter;
import com.bixolon.mpos.connectivity.ConnectivityManager;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.service.PrintJob;
import com.bixolon.mpos.utility.CommandPrinter;

import java.util.concurrent.BlockingQueue;

public class PrintLabelRunnable implements Runnable {
    private static final String TAG = PrintLabelRunnable.class.getSimpleName();

    private final BlockingQueue<PrintJob> printQueue;
    private final BlockingQueue<MPosEvent> eventQueue;
    private final BlockingQueue<Integer> outputIDQueue;
    private final MPosControllerLabelPrinter mPosControllerLabelPrinter;
    private final ConnectivityManager connectivityManager;

    public PrintLabelRunnable(final MPosControllerLabelPrinter mPosControllerLabelPrinter, final BlockingQueue<PrintJob> printQueue, final BlockingQueue<MPosEvent> eventQueue,
                              final BlockingQueue<Integer> outputIDQueue, final ConnectivityManager connectivityManager) {
        this.mPosControllerLabelPrinter = mPosControllerLabelPrinter;
        this.printQueue = printQueue;
        this.eventQueue = eventQueue;
        this.outputIDQueue = outputIDQueue;
        this.connectivityManager = connectivityManager;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Hold jobs while a transaction is open or the printer is busy
                if(mPosControllerLabelPrinter.getTransactionControl() == 1L || EventRunnable.isBusy()){
                    // The job stays in the queue, and the loop re-checks the same conditions on
                    // the next pass.
                    continue;
                }
                // The gate is checked only before take, so a job that arrives while this thread
                // waits is written even if a transaction opened or the printer became busy in the
                // meantime.
                PrintJob printJob = printQueue.take(); // blocks if empty
                byte[] command = printJob.getOutput();

                // Null or empty output is skipped entirely: nothing is written, there is no
                // countdown and no output ID is queued.
                if (command != null && command.length > 0) {

                    connectivityManager.write(command, false);

                    if (printJob.isCountDown()) {
                        mPosControllerLabelPrinter.countDown();
                    }

                    int outputID = printJob.getOutputID();
                    // Output IDs of zero or less are not tracked.
                    if (mPosControllerLabelPrinter.isAsyncMode() && outputID > 0) {

                        // Request the manufacturer ID after the job and queue its output ID
                        connectivityManager.write(CommandPrinter.PRINTER_ID_MANUFACTURER, false);
                        // put waits if the output-ID queue is bounded and full.
                        outputIDQueue.put(outputID);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
