/*
 * Drains a shared queue of device events on its own thread and hands each event to the callbacks
 * of the controller that produced it. run blocks on the queue, logs the event, then picks a branch
 * by the class of the event's source. Inside that branch it chooses by event type and calls that
 * controller's matching fire method. Printer status updates also set a static busy flag, which the
 * print runnables poll through isBusy before taking jobs. The loop ends when the thread is
 * interrupted.
 */
package com.bixolon.mpos.services.runnable;

import android.util.Log;

import com.bixolon.mpos.MPosControllerBCD;
import com.bixolon.mpos.MPosControllerDallasKey;
import com.bixolon.mpos.MPosControllerDeviceConfig;
import com.bixolon.mpos.MPosControllerLabelPrinter;
import com.bixolon.mpos.MPosControllerMSR;
import com.bixolon.mpos.MPosControllerNFC;
import com.bixolon.mpos.MPosControllerPrinter;
import com.bixolon.mpos.MPosControllerRFID;
import com.bixolon.mpos.MPosControllerScanner;
import com.bixolon.mpos.MPosControllerTTYUSB;
import com.bixolon.mpos.MPosIcKICC;
import com.bixolon.mpos.MPosIcKSNET;
import com.bixolon.mpos.config.util.MPosControllerConfig;
import com.bixolon.mpos.event.DataEvent;
import com.bixolon.mpos.event.DirectIOEvent;
import com.bixolon.mpos.event.MPosEvent;
import com.bixolon.mpos.event.StatusUpdateEvent;

import java.util.concurrent.BlockingQueue;

public class EventRunnable implements Runnable {
    private static final String TAG = EventRunnable.class.getSimpleName();

    /**
     * Shared with whatever posts events; this class only takes from it.
     */
    private final BlockingQueue<MPosEvent> eventQueue;
    /**
     * Static and volatile because the event thread writes it and the print threads read it through
     * isBusy. Being static, one flag covers every instance, so the last printer status seen by any
     * instance wins.
     */
    private static volatile boolean busyStatus = false;
    /**
     * Recomputed from scratch on each printer status update and read only to derive busyStatus.
     */
    private boolean busyCover = false;
    private boolean busyPaper = false;

    /**
     * The queue is held by reference, so events posted to it after construction still reach this
     * runnable.
     */
    public EventRunnable(final BlockingQueue<MPosEvent> eventQueue) {
        this.eventQueue = eventQueue;
    }

    /**
     * Returns the value set by the latest printer status event, or false until one arrives.
     */
    public static boolean isBusy() {
        return busyStatus;
    }

    @Override
    public void run() {
        try {
            // The interrupt flag is checked once per event; if the thread is blocked in take, an
            // interrupt surfaces as InterruptedException instead.
            while (!Thread.currentThread().isInterrupted()) {
                MPosEvent event = eventQueue.take(); // blocks if empty
                // Logging only; it reads the event but does not affect dispatch.
                Log.d(TAG, "MPosEvent: " + event + "(sequenceNumber: " + event.getSequenceNumber() + ", when: " + event.getWhen() + ")");
                Log.d(TAG, "class: " + String.valueOf(event.getClass()));
                Log.d(TAG, "Source: " + event.getSource());
                // The source checks run in order and only the first matching branch runs, so a
                // source that fit two controller types would be dispatched by the earlier one.
                // Events whose source or type fits no branch are logged above and then dropped.
                if(event.getSource() instanceof MPosControllerPrinter) {
                    if(event instanceof StatusUpdateEvent) {
                        // Listeners receive the status first and the busy flags change afterwards,
                        // so a listener that calls isBusy during the callback sees the value from
                        // the previous status.
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerPrinter)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                        // Status 1: cover, status 2: paper. Each status replaces the last one, so
                        // any other status clears both.
                        busyCover = ((StatusUpdateEvent) event).getStatus() == 1;
                        // Example: status 2 sets busyCover false and busyPaper true, so busyStatus
                        // becomes true and the print threads hold their jobs. A later status 0
                        // makes both false and releases them.
                        busyPaper = ((StatusUpdateEvent) event).getStatus() == 2;
                        // Only this printer branch writes busyStatus; status events from the label
                        // printer and all other sources leave it unchanged.
                        if(busyCover || busyPaper){
                            busyStatus = true;
                        }else{
                            busyStatus = false;
                        }
                    } else if(event instanceof DirectIOEvent) {
                        Log.d(TAG, "eventNumber: " + Integer.toString(((DirectIOEvent) event).getEventNumber()));
                        ((MPosControllerPrinter)event.getSource()).getEventCallbacks().fireDirectIOEvent((DirectIOEvent) event);
                    } else if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosControllerPrinter)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    }
                } else if(event.getSource() instanceof MPosControllerLabelPrinter) {
                    // Label printer sources get status and direct-IO events only; a DataEvent from
                    // them matches neither test and is dropped.
                    if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerLabelPrinter)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    } else if(event instanceof DirectIOEvent) {
                        Log.d(TAG, "eventNumber: " + Integer.toString(((DirectIOEvent) event).getEventNumber()));
                        ((MPosControllerLabelPrinter)event.getSource()).getEventCallbacks().fireDirectIOEvent((DirectIOEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerScanner) {
                    // The scanner branch and the following branches up to TTY-USB accept only data
                    // and status events, so direct-IO events from these sources are dropped.
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosControllerScanner)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerScanner)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerBCD) {
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosControllerBCD)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerBCD)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerMSR) {
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosControllerMSR)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerMSR)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosIcKICC) {
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosIcKICC)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosIcKICC)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosIcKSNET) {
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosIcKSNET)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosIcKSNET)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerDallasKey) {
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosControllerDallasKey)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerDallasKey)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerNFC) {
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosControllerNFC)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerNFC)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerRFID) {
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosControllerRFID)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerRFID)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerTTYUSB) {
                    if(event instanceof DataEvent) {
                        Log.d(TAG, "data: " + ((DataEvent) event).getObject());
                        ((MPosControllerTTYUSB)event.getSource()).getEventCallbacks().fireDataEvent((DataEvent)event);
                    } else if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerTTYUSB)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerConfig) {
                    // Both configuration sources forward only status updates; any other event type
                    // from them is dropped.
                    if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerConfig)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                } else if(event.getSource() instanceof MPosControllerDeviceConfig) {
                    if(event instanceof StatusUpdateEvent) {
                        Log.d(TAG, "status: " + Integer.toString(((StatusUpdateEvent) event).getStatus()));
                        ((MPosControllerDeviceConfig)event.getSource()).getEventCallbacks().fireStatusUpdateEvent((StatusUpdateEvent) event);
                    }
                }
            }
        } catch (InterruptedException e) {
            // take throws this when the thread is interrupted while waiting; after the stack trace
            // is printed, run returns and the event thread ends.
            e.printStackTrace();
        }

    }
}
