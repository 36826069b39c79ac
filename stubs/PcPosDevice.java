/*
 * Stand-in for a PC-POS card terminal, for tries and tests without a device. It is not the
 * terminal: it reads no card and asks no bank, it answers every request of the right serial as an
 * approved purchase ("00") of a test card.
 *
 * Start: java stubs/PcPosDevice.java PORT VERSION SERIAL [CARD_NUMBER]
 * It listens on 127.0.0.1 only and serves one connection after another until it is stopped.
 */

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PcPosDevice {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int version = Integer.parseInt(args[1]);
        String serial = removeZeroLeftPadding(args[2]);
        String cardNumber = args.length > 3 ? args[3] : "6037990000001234";
        long stan = 0;

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("PcPosDevice listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    String request = readRequest(in);
                    if (request == null) {
                        // customClose opens and closes a connection after each transaction
                        continue;
                    }
                    String fields = request;
                    if ((version == 27 || version == 28) && fields.length() >= 2) {
                        fields = fields.substring(1, fields.length() - 1);
                    }
                    String[] split = fields.split("\\|");

                    String answer;
                    if (!removeZeroLeftPadding(split[0]).equals(serial)) {
                        answer = "-201";
                    } else {
                        stan++;
                        answer = String.format(Locale.US, "%06d", stan)
                                + "|" + String.format(Locale.US, "%012d", stan)
                                + "|00"
                                + "|" + split[0]
                                + "|" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                                + "|" + split[5]
                                + "|" + split[2]
                                + "|" + split[3]
                                + "|" + cardNumber;
                    }

                    // One write, as the client reads its answer with one read
                    String framed = version == 27 ? "\u0002" + answer + "\u0004" : answer;
                    OutputStream out = socket.getOutputStream();
                    out.write(framed.getBytes(StandardCharsets.UTF_8));
                    out.flush();

                    // The second step of a two-step transaction: the client closes when it is done
                    int after = 0;
                    byte[] buffer = new byte[800];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        after += n;
                    }
                    System.out.println("PcPosDevice received " + request.length() + " characters, answered "
                            + answer + ", then " + after + " bytes until the client closed");
                } catch (Exception e) {
                    System.out.println("PcPosDevice connection failed: " + e);
                }
            }
        }
    }

    /**
     * One request: what the first read brings and whatever is already behind it. Null when the
     * connection closes with no data.
     */
    private static String readRequest(InputStream in) throws Exception {
        byte[] buffer = new byte[800];
        int n = in.read(buffer);
        if (n <= 0) {
            return null;
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(buffer, 0, n);
        while (in.available() > 0 && (n = in.read(buffer)) > 0) {
            request.write(buffer, 0, n);
        }
        return new String(request.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String removeZeroLeftPadding(String text) {
        int i = 0;
        while (i < text.length() - 1 && text.charAt(i) == '0') {
            i++;
        }
        return text.substring(i);
    }
}
