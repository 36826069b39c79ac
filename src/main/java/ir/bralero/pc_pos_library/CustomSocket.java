/*
 * Keeps one shared client Socket in a static field for the whole process. getInstance opens it on
 * first use and opens a new one whenever the stored one has been closed. customClose closes the
 * shared socket on a background thread.
 */
package ir.bralero.pc_pos_library;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.Socket;

public class CustomSocket extends Socket {

    /**
     * One connection shared by every caller. It is read and replaced only inside getInstance,
     * which holds the class lock.
     */
    private static Socket socket = null;

    private CustomSocket() {
        super();
    }

    /**
     * The ip, port and timeOut arguments matter only when a new socket is opened. An open socket
     * is returned unchanged even if different values are passed.
     */
    public synchronized static Socket getInstance(String ip, int port, int timeOut) throws IOException {
        Log.e("getInstance->", "socket == null->" + (socket == null));
        if (socket == null) {
            Log.e("getInstance->", "new Socket created");
            socket = new Socket(ip, port);
            socket.setSoTimeout(timeOut);
        } else {
            Log.e("getInstance->", "socket.isConnected->" + socket.isConnected());
            Log.e("getInstance->", "socket.isClosed->" + socket.isClosed());
            if (socket.isClosed()) {
                Log.e("getInstance->", "new Socket created");
                socket = new Socket(ip, port);
                socket.setSoTimeout(timeOut);
            }
        }
        return socket;
    }

    public synchronized static void customClose(String ip, int port, int timeOut) {
        // Runs on the AsyncTask thread pool, so this returns before the socket is actually closed.
        new CustomCloseClass(ip, port, timeOut).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class CustomCloseClass extends AsyncTask<Void, Void, Void> {

        private String ip;
        private int port;
        private int timeOut;

        public CustomCloseClass(String ip, int port, int timeOut) {
            this.ip = ip;
            this.port = port;
            this.timeOut = timeOut;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Goes through getInstance, so it closes whatever shared socket that call returns.
                getInstance(ip, port, timeOut).close();
            } catch (IOException e) {
                // close failures are ignored
            }
            return null;
        }
    }

}
