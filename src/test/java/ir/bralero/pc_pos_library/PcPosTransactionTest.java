/*
 * Runs PcPosTransaction over real local sockets against the device script, started as a child Java
 * process on a free port. It checks one-step and two-step purchases, a wrong serial, a missing
 * terminal and a terminal that closes silently. Each test records the callback's results in order.
 * setUp sends Robolectric's AsyncTask work to a single-thread executor so that tests and tearDown
 * can wait for background closes. tearDown closes the shared socket, drains that executor and
 * stops the device process.
 */
package ir.bralero.pc_pos_library;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs transactions against the stand-in terminal, stubs/PcPosDevice.java, started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class PcPosTransactionTest {

    /**
     * Filled in the order results are reported, so each test compares it to an exact list.
     * doTransaction's return value only says whether the call ran; these entries say whether the
     * transaction succeeded.
     */
    private final List<Boolean> responses = new ArrayList<>();
    private final DoTransactionAsyncCallback callback = new DoTransactionAsyncCallback() {
        @Override
        public void response(boolean result) {
            responses.add(result);
        }
    };
    private ExecutorService background;
    private Process device;
    private int port;

    @Before
    public void setUp() throws Exception {
        // CustomSocket closes in the background; its own executor lets each test wait for that
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Binding port 0 lets the system choose a free port. The socket is closed at once so the
        // device process can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Close the shared socket before the next test, so none leaks into it
        CustomSocket.customClose("127.0.0.1", port, 1000);
        background.shutdown();
        // Fails the test if background work, such as CustomSocket's close, has not finished within
        // ten seconds.
        assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
        if (device != null) {
            device.destroy();
            // Waiting for the process to end means it no longer holds the port or prints into the
            // next test.
            device.waitFor();
        }
    }

    private void startDevice(int version, String serial) throws Exception {
        // Uses the java binary of the JVM running the tests and launches the script in single-file
        // source mode, so no separate compile is needed. The relative path needs the project root
        // as the working directory.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        device = new ProcessBuilder(java, "stubs/PcPosDevice.java", String.valueOf(port), String.valueOf(version), serial)
                .redirectErrorStream(true).start();
        // Blocks until the device prints its first line, which comes only after its ServerSocket
        // is bound, so connecting afterwards cannot race the listener. redirectErrorStream sends
        // start-up errors to the same stream, and the assert shows them as its message.
        String line = new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("PcPosDevice listening"));
    }

    private PcPosTransaction purchase(int version, String serial) {
        PcPosTransaction transaction = new PcPosTransaction("127.0.0.1", port, 5, new PcPosRequest(version, true,
                serial, "987654321", PcPosRequest.LEFT_ZERO_PADDING, "11223344", PcPosRequest.TYPE_PURCHASE_WITHOUT_ID,
                "50000"), callback);
        // Every transaction built here is validated before doTransaction is called.
        transaction.validate();
        return transaction;
    }

    @Test
    public void oneStepPurchase() throws Exception {
        startDevice(28, "1234567");
        PcPosTransaction transaction = purchase(28, "1234567");
        assertTrue(transaction.doTransaction(false));
        assertEquals(Arrays.asList(true), responses);
        PcPosResponse response = transaction.getPcPosResponse();
        assertEquals("00", response.getRESPONSE_CODE());
        // The device echoes the amount as 000000050000, and the response returns it without the
        // zero padding.
        assertEquals("50000", response.getAMOUNT());
        assertEquals("11223344", response.getTERMINAL_ID());
        assertEquals("987654321", response.getMERCHANT_ID());
    }

    @Test
    public void twoStepPurchaseClosedWithVerify() throws Exception {
        startDevice(27, "1234567");
        PcPosTransaction transaction = purchase(27, "1234567");
        // The true argument asks for two steps; doVerify then completes the transaction, and each
        // step reports once, giving two entries.
        assertTrue(transaction.doTransaction(true));
        assertTrue(transaction.doVerify());
        assertEquals(Arrays.asList(true, true), responses);
        assertEquals("50000", transaction.getPcPosResponse().getAMOUNT());
    }

    @Test
    public void wrongSerialGivesTheDevicesMessage() throws Exception {
        startDevice(28, "1234567");
        PcPosTransaction transaction = purchase(28, "7654321");
        // Still true, because the call ran; the device answers -201 for a serial that does not
        // match, and the failure appears only in the callback and the error message.
        assertTrue(transaction.doTransaction(false));
        assertEquals(Arrays.asList(false), responses);
        assertEquals(PcPosResponse.ERROR_WRONG_SERIAL_NO_STRING, transaction.getErrorMessage());
    }

    @Test
    public void noTerminalGivesNotSentAndARetryStartsClean() throws Exception {
        // Nothing listens on the port yet, so the connection fails and nothing is sent.
        PcPosTransaction transaction = purchase(28, "1234567");
        assertTrue(transaction.doTransaction(false));
        assertEquals(Arrays.asList(false), responses);
        assertEquals(PcPosResponse.INTERNAL_ERROR_DOES_NOT_SENT_STRING, transaction.getErrorMessage());

        // the failed call's background close ends before the retry connects
        background.submit(() -> { }).get(10, TimeUnit.SECONDS);
        startDevice(28, "1234567");
        assertTrue(transaction.doTransaction(false));
        assertEquals(Arrays.asList(false, true), responses);
        // Reusing the same transaction object clears the earlier failure's error message to empty
        // text.
        assertEquals("", transaction.getErrorMessage());
    }

    @Test
    public void aTerminalThatClosesWithoutAnswerGivesNoData() throws Exception {
        // Binds the chosen port with a server that reads the request and closes without writing
        // anything.
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            Thread silent = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[800]);
                } catch (IOException e) {
                    // the test then sees no answer either way
                }
            });
            silent.start();
            PcPosTransaction transaction = purchase(28, "1234567");
            assertTrue(transaction.doTransaction(false));
            // Joining, with a ten-second bound, makes sure the server side has closed before the
            // results are checked.
            silent.join(10000);
            assertEquals(Arrays.asList(false), responses);
            assertEquals(PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA_STRING, transaction.getErrorMessage());
        }
    }
}
