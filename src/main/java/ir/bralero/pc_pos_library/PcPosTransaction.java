/*
 * Runs one request-response exchange with a payment terminal over a socket obtained from
 * CustomSocket, then parses the reply and reports the outcome to a callback. doTransaction packs
 * the request with PcPosPacker, and sendRequest writes it and reads one buffer into
 * responseByteArray. readResponse then turns those bytes into the result string, and PcPosUnPacker
 * turns that string into a PcPosResponse. Each step returns 0 on success or a state code from
 * PcPosResponse, which is mapped to errorMessage, and the callback receives true exactly when
 * errorMessage is still empty. With the constructor that takes a request, validate must run and
 * pass before doTransaction does anything.
 */
package ir.bralero.pc_pos_library;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class PcPosTransaction {

    private PcPosRequest pcPosRequest;
    private PcPosResponse pcPosResponse;

    private String posIP;
    private int posPort;
    private int timeOut;

    /**
     * Text of the last reply after readResponse removes any framing; this is the input handed to
     * the unpacker.
     */
    private String result;
    /**
     * Bytes copied by the last reading call of sendRequest. readResponse works from whatever this
     * holds, and the array is only replaced when sendRequest reads.
     */
    private byte[] responseByteArray;

    /**
     * Gate checked by doTransaction. The first constructor sets it true, while the second leaves
     * it false until validate succeeds.
     */
    private boolean validated;
    /**
     * An empty value means no error; each operation clears it at its start and sets it on failure.
     */
    private String errorMessage = "";
    private DoTransactionAsyncCallback doTransactionAsyncCallback;

    /**
     * The timeout is multiplied by 1000 before it is stored, so 30 becomes 30000. No request is
     * stored, and validated is set true without any checks.
     */
    public PcPosTransaction(String posIP, int posPort, int timeOut, DoTransactionAsyncCallback doTransactionAsyncCallback) {
        this.doTransactionAsyncCallback = doTransactionAsyncCallback;
        this.posIP = posIP;
        this.posPort = posPort;
        this.timeOut = timeOut * 1000;

        validated = true;
    }

    /**
     * Stores the request but leaves validated false, so validate() must be called before
     * doTransaction.
     */
    public PcPosTransaction(String posIP, int posPort, int timeOut, PcPosRequest pcPosRequest, DoTransactionAsyncCallback doTransactionAsyncCallback) {
        this.doTransactionAsyncCallback = doTransactionAsyncCallback;
        this.posIP = posIP;
        this.posPort = posPort;
        this.timeOut = timeOut * 1000;
        this.pcPosRequest = pcPosRequest;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public PcPosResponse getPcPosResponse() {
        return pcPosResponse;
    }

    /**
     * Returns false only when not validated; otherwise it always returns true, and the result of
     * the exchange goes to the callback and errorMessage. ecr is passed to sendRequest, where true
     * keeps the streams and socket open after a successful read.
     */
    public boolean doTransaction(boolean ecr) {
        if (validated) {
            try {
                errorMessage = "";
                PcPosPacker pcPosPacker = new PcPosPacker(pcPosRequest);
                PcPosUnPacker pcPosUnPacker = new PcPosUnPacker();
                // sendRequest returns 0 or a positive stage code from 1 to 4, while readResponse
                // returns 0 or a negative code. The two switches below therefore handle separate
                // code ranges.
                int responseState = sendRequest(pcPosPacker.packRequest(), ecr, true);
                if (responseState == 0) {
                    responseState = readResponse();
                    if (responseState == 0) {
                        System.out.println(result);
                        // The unpacker's own message is preferred; the generic wrong-data message
                        // is used only when that message is empty.
                        if (pcPosUnPacker.isUnPackable(result)) {
                            pcPosResponse = pcPosUnPacker.unPack();
                        } else {
                            errorMessage = pcPosUnPacker.getErrorMessage().isEmpty() ? PcPosResponse.INTERNAL_ERROR_WRONG_DATA_STRING : pcPosUnPacker.getErrorMessage();
                        }
                    } else {
                        switch (responseState) {
                            case PcPosResponse.INTERNAL_ERROR_WRONG_DATA:
                                errorMessage = PcPosResponse.INTERNAL_ERROR_WRONG_DATA_STRING;
                                break;
                            case PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION:
                                errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION_STRING;
                                break;
                            case PcPosResponse.INTERNAL_ERROR_TOKENIZER_LENGTH:
                                errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_LENGTH_STRING;
                                break;
                        }
                    }
                } else {
                    switch (responseState) {
                        case PcPosResponse.INTERNAL_ERROR_DOES_NOT_SENT:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_DOES_NOT_SENT_STRING;
                            break;
                        case PcPosResponse.INTERNAL_ERROR_SENT_NO_RECEIVED_DATA:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_SENT_NO_RECEIVED_DATA_STRING;
                            break;
                        case PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA_STRING;
                            break;
                        case PcPosResponse.INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA_STRING;
                            break;
                    }
                }
                // Reached on every path without an exception, so a state code that neither switch
                // lists leaves errorMessage empty and reports success.
                doTransactionAsyncCallback.response(errorMessage.isEmpty());
            } catch (Exception e) {
                // An exception anywhere above, including in the callback call, lands here and
                // reports false with the generic error message.
                errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION_STRING;
                e.printStackTrace();
                doTransactionAsyncCallback.response(false);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes an empty byte array with reading turned off, which makes sendRequest close the output
     * stream and the socket. It then parses whatever responseByteArray holds from an earlier read.
     * It reports through the callback like doTransaction but returns true on every path, and it
     * does not check validated.
     */
    public boolean doVerify() {
        try {
            errorMessage = "";
            byte[] bytesToSend = {};
            PcPosUnPacker pcPosUnPacker = new PcPosUnPacker();
            int responseState = sendRequest(bytesToSend, true, false);
            if (responseState == 0) {
                responseState = readResponse();
                if (responseState == 0) {
                    System.out.println(result);
                    if (pcPosUnPacker.isUnPackable(result)) {
                        pcPosResponse = pcPosUnPacker.unPack();
                    } else {
                        errorMessage = pcPosUnPacker.getErrorMessage().isEmpty() ? PcPosResponse.INTERNAL_ERROR_WRONG_DATA_STRING : pcPosUnPacker.getErrorMessage();
                    }
                } else {
                    switch (responseState) {
                        case PcPosResponse.INTERNAL_ERROR_WRONG_DATA:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_WRONG_DATA_STRING;
                            break;
                        case PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION_STRING;
                            break;
                        case PcPosResponse.INTERNAL_ERROR_TOKENIZER_LENGTH:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_LENGTH_STRING;
                            break;
                    }
                }
            } else {
                switch (responseState) {
                    case PcPosResponse.INTERNAL_ERROR_DOES_NOT_SENT:
                        errorMessage = PcPosResponse.INTERNAL_ERROR_DOES_NOT_SENT_STRING;
                        break;
                    case PcPosResponse.INTERNAL_ERROR_SENT_NO_RECEIVED_DATA:
                        errorMessage = PcPosResponse.INTERNAL_ERROR_SENT_NO_RECEIVED_DATA_STRING;
                        break;
                    case PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA:
                        errorMessage = PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA_STRING;
                        break;
                    case PcPosResponse.INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA:
                        errorMessage = PcPosResponse.INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA_STRING;
                        break;
                }
            }
            doTransactionAsyncCallback.response(errorMessage.isEmpty());
        } catch (Exception e) {
            errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION_STRING;
            e.printStackTrace();
            doTransactionAsyncCallback.response(false);
        }
        return true;
    }

    /**
     * Runs the same steps as doVerify with the same empty payload and reports the same way, also
     * returning true on every path.
     */
    public boolean doReverse() {
        try {
            errorMessage = "";
            byte[] bytesToSend = {};
            PcPosUnPacker pcPosUnPacker = new PcPosUnPacker();
            int responseState = sendRequest(bytesToSend, true, false);
            if (responseState == 0) {
                responseState = readResponse();
                if (responseState == 0) {
                    System.out.println(result);
                    if (pcPosUnPacker.isUnPackable(result)) {
                        pcPosResponse = pcPosUnPacker.unPack();
                    } else {
                        errorMessage = pcPosUnPacker.getErrorMessage().isEmpty() ? PcPosResponse.INTERNAL_ERROR_WRONG_DATA_STRING : pcPosUnPacker.getErrorMessage();
                    }
                } else {
                    switch (responseState) {
                        case PcPosResponse.INTERNAL_ERROR_WRONG_DATA:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_WRONG_DATA_STRING;
                            break;
                        case PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION_STRING;
                            break;
                        case PcPosResponse.INTERNAL_ERROR_TOKENIZER_LENGTH:
                            errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_LENGTH_STRING;
                            break;
                    }
                }
            } else {
                switch (responseState) {
                    case PcPosResponse.INTERNAL_ERROR_DOES_NOT_SENT:
                        errorMessage = PcPosResponse.INTERNAL_ERROR_DOES_NOT_SENT_STRING;
                        break;
                    case PcPosResponse.INTERNAL_ERROR_SENT_NO_RECEIVED_DATA:
                        errorMessage = PcPosResponse.INTERNAL_ERROR_SENT_NO_RECEIVED_DATA_STRING;
                        break;
                    case PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA:
                        errorMessage = PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA_STRING;
                        break;
                    case PcPosResponse.INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA:
                        errorMessage = PcPosResponse.INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA_STRING;
                        break;
                }
            }
            doTransactionAsyncCallback.response(errorMessage.isEmpty());
        } catch (Exception e) {
            errorMessage = PcPosResponse.INTERNAL_ERROR_TOKENIZER_EXCEPTION_STRING;
            e.printStackTrace();
            doTransactionAsyncCallback.response(false);
        }
        return true;
    }

    /**
     * Returns 0 on success, or else the stage reached before failing: 1 before or during the
     * write, 2 during the read, 3 when the read returned no bytes, and 4 after the copy. Example:
     * a 120-byte reply makes readBytes 120, then 4 after the copy, and the final check turns 4
     * into 0. A call without reading keeps 1, which also ends as 0.
     */
    public int sendRequest(byte[] byteToSend, boolean ecr,boolean readResponse) {
        Log.e("sendRequest->","twoSteps->"+ecr);
        DataOutputStream dos;
        DataInputStream dis;
        // on failure, the last reached step is returned as the error state
        int readBytes = PcPosResponse.INTERNAL_ERROR_DOES_NOT_SENT;
        // A single read call takes at most 800 bytes, containing whatever had arrived by then.
        byte[] recievedData = new byte[800];
        try {
            CustomSocket.getInstance(posIP, posPort, timeOut);
            dos = new DataOutputStream(CustomSocket.getInstance(posIP, posPort, timeOut).getOutputStream());
            dos.write(byteToSend);
            dos.flush();
            if (readResponse){
                readBytes = PcPosResponse.INTERNAL_ERROR_SENT_NO_RECEIVED_DATA;
                dis = new DataInputStream(CustomSocket.getInstance(posIP, posPort, timeOut).getInputStream());
                readBytes = dis.read(recievedData);
                if (readBytes > 0) {
                    int receivedLength = readBytes;
                    readBytes = PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA;
                    responseByteArray = Arrays.copyOf(recievedData, receivedLength);
                    readBytes = PcPosResponse.INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA;
                } else {
                    readBytes = PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA;
                }
                // With ecr true the streams and socket are left open after reading; the
                // non-reading branch below always closes them.
                if (!ecr) {
                    dis.close();
                    dos.close();
                    CustomSocket.customClose(posIP, posPort, timeOut);
                }
            }else {
                dos.close();
                CustomSocket.customClose(posIP, posPort, timeOut);
            }
            // Only state 3 is kept as an error. State 4 (read and copied) and state 1 (no read
            // requested) both become 0.
            if (readBytes != PcPosResponse.INTERNAL_ERROR_RECEIVED_NO_DATA) {
                readBytes = 0;
            }
        } catch (Exception e) {
            System.out.println("Exception->" + e.getMessage());
            e.printStackTrace();
            // Every exception closes the socket, even when ecr is true, and the stage reached so
            // far is returned.
            CustomSocket.customClose(posIP, posPort, timeOut);
        }
        return readBytes;
    }

    /**
     * Decodes responseByteArray as UTF-8 into result and returns 0. It returns
     * INTERNAL_ERROR_WRONG_DATA for an empty array, a missing frame, or any exception, such as one
     * caused by a null array or a null request.
     */
    private int readResponse() {
        try {
            int responseLength = responseByteArray.length;
            if (responseLength > 0) {
                if (pcPosRequest.getPcPosVersion() == PcPosRequest.PC_POS_27_VERSION) {
                    // framed response: starts with 0x02 and ends with 0x04
                    if (responseByteArray[0] == PcPosRequest.PC_POS_27_START_BYTE && responseByteArray[responseLength - 1] == PcPosRequest.PC_POS_27_END_BYTE) {
                        // Drops the first and last byte, so a 10-byte frame yields the 8 bytes
                        // starting at index 1.
                        result = new String(responseByteArray, 1, responseLength - 2, Charset.forName("UTF8"));
                        return 0;
                    } else {
                        return PcPosResponse.INTERNAL_ERROR_WRONG_DATA;
                    }
                } else {
                    // Other versions decode the whole buffer with no framing check.
                    result = new String(responseByteArray, Charset.forName("UTF8"));
                    return 0;
                }
            } else {
                return PcPosResponse.INTERNAL_ERROR_WRONG_DATA;
            }
        } catch (Exception e) {
            System.out.println("Exception->" + e.getMessage());
            return PcPosResponse.INTERNAL_ERROR_WRONG_DATA;
        }
    }

    /**
     * Sets validated to the conjunction of the IP check, the port check and the request's own
     * validation. All three are evaluated and logged even when one fails. A non-null request is
     * required, because validation() is called on it.
     */
    public void validate() {
        boolean checkIpRegex = Utils.checkIpRegex(posIP);
        boolean checkPortRegex = Utils.checkPortRegex(posPort);
        boolean validation = pcPosRequest.validation();
        System.out.println("validate()->checkIpRegex->" + checkIpRegex);
        System.out.println("validate()->checkPortRegex->" + checkPortRegex);
        System.out.println("validate()->validation->" + validation);
        validated = checkIpRegex && checkPortRegex && validation;

    }

}
