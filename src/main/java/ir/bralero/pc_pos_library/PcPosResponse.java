/*
 * Holds the nine text fields of one payment-terminal reply, fills them from a pipe-delimited
 * string in deserialize, and reports fields whose raw length differs from the fixed lengths
 * declared here. deserialize assigns tokens by position through the setters, so the wire order it
 * expects is STAN, RRN, response code, serial number, date-time, amount, merchant id, terminal id,
 * card number. Several getters pass the stored value through Utils.removeZeroLeftPadding, while
 * validationResponse and toString read the raw fields. The public constants pair numeric state
 * codes with message strings that PcPosTransaction uses to fill its error message.
 */
package ir.bralero.pc_pos_library;

import java.util.regex.Pattern;

public class PcPosResponse {
    /**
     * Minimum number of pipe-separated tokens deserialize needs to report success, matching the
     * nine fields it fills.
     */
    public static final int RESPONSE_TOKENIZER_LENGTH = 9;

    /**
     * Negative codes -1 to -3 are parse-stage states; PcPosTransaction maps each one to the
     * message constant whose name adds _STRING.
     */
    public static final int INTERNAL_ERROR_TOKENIZER_LENGTH = -1;
    public static final int INTERNAL_ERROR_TOKENIZER_EXCEPTION = -2;
    public static final int INTERNAL_ERROR_WRONG_DATA = -3;

    public static final String INTERNAL_ERROR_TOKENIZER_LENGTH_STRING = "طول داده دریافتی اشتباه است";
    public static final String INTERNAL_ERROR_TOKENIZER_EXCEPTION_STRING = "خطا ی نامشخص";
    public static final String INTERNAL_ERROR_WRONG_DATA_STRING = "داده دریافتی اشتباه است";

    /**
     * Each of these codes is paired with the message constant whose name adds _STRING.
     */
    public static final int ERROR_WRONG_TRANSACTION_TYPE = -200;
    public static final int ERROR_WRONG_SERIAL_NO = -201;
    public static final int ERROR_WRONG_TERMINAL_ID = -202;
    public static final int ERROR_WRONG_MERCHANT_ID = -203;
    public static final int ERROR_WRONG_CRC = -204;
    public static final int ERROR_WRONG_DATA = -100;

    public static final String ERROR_WRONG_TRANSACTION_TYPE_STRING = "نوع تراکنش نامعتبر است";
    public static final String ERROR_WRONG_SERIAL_NO_STRING = "سریال دستگاه نامعتبر است";
    public static final String ERROR_WRONG_TERMINAL_ID_STRING = "ترمینال دستگاه نامعتبر است";
    public static final String ERROR_WRONG_MERCHANT_ID_STRING = "پذیرنده دستگاه نامعتبر است";
    public static final String ERROR_WRONG_CRC_STRING = "کد CRC نامعتبر است";
    public static final String ERROR_WRONG_DATA_STRING = "دیتای ارسالی اشتباه است";

    /**
     * Positive codes 1 to 4 are the transport stages at which sendRequest can stop. A higher code
     * means the exchange got further before failing, and 0, which is not listed here, means
     * success.
     */
    public static final int INTERNAL_ERROR_DOES_NOT_SENT = 1;
    public static final int INTERNAL_ERROR_SENT_NO_RECEIVED_DATA = 2;
    public static final int INTERNAL_ERROR_RECEIVED_NO_DATA = 3;
    public static final int INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA = 4;

    public static final String INTERNAL_ERROR_DOES_NOT_SENT_STRING = "ارسال نشد";
    public static final String INTERNAL_ERROR_SENT_NO_RECEIVED_DATA_STRING = "پاسخی دریافت نشد";
    public static final String INTERNAL_ERROR_RECEIVED_NO_DATA_STRING = "داده خالی دریافت شد";
    public static final String INTERNAL_ERROR_RECEIVED_BUT_LOST_DATA_STRING = "داده ناقص دریافت شد";


    /**
     * Expected raw lengths checked by validationResponse. For example, a STAN must be exactly 6
     * characters as stored, before any padding is removed by the getter.
     */
    private final int SERIAL_NO_LENGTH = 12;
    private final int STAN_LENGTH = 6;
    private final int MERCHANT_ID_LENGTH = 15;
    private final int RRN_LENGTH = 12;
    private final int RESPONSE_CODE_LENGTH = 2;
    private final int DATE_TIME_LENGTH = 14;
    private final int AMOUNT_LENGTH = 12;
    private final int TERMINAL_ID_LENGTH = 8;
    private final int CARD_NUMBER_LENGTH = 16;

    /**
     * Raw token text as received. Each field is null until deserialize or a setter assigns it.
     */
    private String STAN;
    private String SERIAL_NO;
    private String MERCHANT_ID;
    private String RRN;
    private String RESPONSE_CODE;
    private String DATE_TIME;
    private String AMOUNT;
    private String TERMINAL_ID;
    private String CARD_NUMBER;

    public PcPosResponse() {
    }

    public void setSTAN(String STAN) {
        this.STAN = STAN;
    }

    public void setRRN(String RRN) {
        this.RRN = RRN;
    }

    public void setRESPONSE_CODE(String RESPONSE_CODE) {
        this.RESPONSE_CODE = RESPONSE_CODE;
    }

    public void setSERIAL_NO(String SERIAL_NO) {
        this.SERIAL_NO = SERIAL_NO;
    }

    public void setDATE_TIME(String DATE_TIME) {
        this.DATE_TIME = DATE_TIME;
    }

    public void setAMOUNT(String AMOUNT) {
        this.AMOUNT = AMOUNT;
    }

    public void setMERCHANT_ID(String MERCHANT_ID) {
        this.MERCHANT_ID = MERCHANT_ID;
    }

    public void setTERMINAL_ID(String TERMINAL_ID) {
        this.TERMINAL_ID = TERMINAL_ID;
    }

    public void setCARD_NUMBER(String CARD_NUMBER) {
        this.CARD_NUMBER = CARD_NUMBER;
    }

    /**
     * Returns the STAN through Utils.removeZeroLeftPadding. getRRN, getRESPONSE_CODE, getDATE_TIME
     * and getCARD_NUMBER instead return the raw text.
     */
    public String getSTAN() {
        return Utils.removeZeroLeftPadding(STAN);
    }

    public String getRRN() {
        return RRN;
    }

    public String getRESPONSE_CODE() {
        return RESPONSE_CODE;
    }

    public String getSERIAL_NO() {
        return Utils.removeZeroLeftPadding(SERIAL_NO);
    }

    public String getDATE_TIME() {
        return DATE_TIME;
    }

    public String getAMOUNT() {
        return Utils.removeZeroLeftPadding(AMOUNT);
    }

    public String getMERCHANT_ID() {
        return Utils.removeZeroLeftPadding(MERCHANT_ID);
    }

    public String getTERMINAL_ID() {
        return Utils.removeZeroLeftPadding(TERMINAL_ID);
    }

    public String getCARD_NUMBER() {
        return CARD_NUMBER;
    }

    /**
     * Adds one line per field whose raw length differs from its expected length and returns the
     * empty string when all nine match, so an empty result means valid. All nine fields must be
     * non-null because length() is called on each, so an object filled by a deserialize with fewer
     * than nine tokens throws here. Example: a 5-character STAN adds "Stan is wrong+ (length is
     * 5)".
     */
    public String validationResponse() {
        StringBuilder stringBuilder = new StringBuilder();

        if (STAN.length() != STAN_LENGTH) {
            stringBuilder.append("Stan is wrong+ (length is " + STAN.length() + ")\n");
        }
        if (RRN.length() != RRN_LENGTH) {
            stringBuilder.append("RRN is wrong+ (length is " + RRN.length() + ")\n");
        }
        if (RESPONSE_CODE.length() != RESPONSE_CODE_LENGTH) {
            stringBuilder.append("RESPONSE_CODE is wrong+ (length is " + RESPONSE_CODE.length() + ")\n");
        }
        if (SERIAL_NO.length() != SERIAL_NO_LENGTH) {
            stringBuilder.append("SERIAL_NO is wrong+ (length is " + SERIAL_NO.length() + ")\n");
        }
        if (DATE_TIME.length() != DATE_TIME_LENGTH) {
            stringBuilder.append("DATE_TIME is wrong+ (length is " + DATE_TIME.length() + ")\n");
        }
        if (AMOUNT.length() != AMOUNT_LENGTH) {
            stringBuilder.append("AMOUNT is wrong+ (length is " + AMOUNT.length() + ")\n");
        }
        if (MERCHANT_ID.length() != MERCHANT_ID_LENGTH) {
            stringBuilder.append("MERCHANT_ID is wrong+ (length is " + MERCHANT_ID.length() + ")\n");
        }
        if (TERMINAL_ID.length() != TERMINAL_ID_LENGTH) {
            stringBuilder.append("TERMINAL_ID is wrong+ (length is " + TERMINAL_ID.length() + ")\n");
        }
        if (CARD_NUMBER.length() != CARD_NUMBER_LENGTH) {
            stringBuilder.append("CARD_NUMBER is wrong+ (length is " + CARD_NUMBER.length() + ")\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Splits s on '|' and assigns tokens by index, returning true only when there were at least
     * nine tokens. With "a|b|c", only STAN, RRN and RESPONSE_CODE are set, the other fields keep
     * their earlier values, and false is returned. Any exception, such as from a null s, is caught
     * and also returns false.
     */
    public boolean deserialize(String s) {
        try {
            // Pattern.quote is needed because a bare | is regex alternation, which matches the
            // empty string and would split between every character.
            String delimiter = "|";
            // split with -1 keeps empty fields, so each value stays at its position
            String[] st = s.split(Pattern.quote(delimiter), -1);
            int tokenizerSize = st.length;
            int count = 0;

            System.out.println("tokenizerSize->" + tokenizerSize);
            // Each case stores one token and advances count, so tokens are consumed strictly in
            // order.
            while (count < tokenizerSize) {
                switch (count) {
                    case 0:
                        setSTAN(st[count]);
                        count++;
                        break;
                    case 1:
                        setRRN(st[count]);
                        count++;
                        break;
                    case 2:
                        setRESPONSE_CODE(st[count]);
                        count++;
                        break;
                    case 3:
                        setSERIAL_NO(st[count]);
                        count++;
                        break;
                    case 4:
                        setDATE_TIME(st[count]);
                        count++;
                        break;
                    case 5:
                        setAMOUNT(st[count]);
                        count++;
                        break;
                    case 6:
                        setMERCHANT_ID(st[count]);
                        count++;
                        break;
                    case 7:
                        setTERMINAL_ID(st[count]);
                        count++;
                        break;
                    case 8:
                        setCARD_NUMBER(st[count]);
                        count++;
                        break;
                    default:
                        // Any token past the ninth lands here, and jumping count to the size ends
                        // the loop, so extra tokens are ignored.
                        count = tokenizerSize;
                }
            }
            return tokenizerSize >= RESPONSE_TOKENIZER_LENGTH;
        } catch (Exception e) {
            System.out.println("Exception->" + e.getMessage());
            return false;
        }
    }

    /**
     * Prints the raw fields rather than the padding-stripped getter values, with each field
     * followed by a newline.
     */
    @Override
    public String toString() {
        return "PcPosResponse{" +
                "STAN='" + STAN + "'\n" +
                ", RRN='" + RRN + "'\n" +
                ", RESPONSE_CODE='" + RESPONSE_CODE + "'\n" +
                ", SERIAL_NO='" + SERIAL_NO + "'\n" +
                ", DATE_TIME='" + DATE_TIME + "'\n" +
                ", AMOUNT='" + AMOUNT + "'\n" +
                ", MERCHANT_ID='" + MERCHANT_ID + "'\n" +
                ", TERMINAL_ID='" + TERMINAL_ID + "'\n" +
                ", CARD_NUMBER='" + CARD_NUMBER + "'\n" +
                '}';
    }
}
