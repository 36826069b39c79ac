/*
 * Turns a '|'-delimited reply from a PC POS device into a PcPosResponse, or turns a single numeric
 * code into a Persian error message. isUnPackable does the parsing and stores its outcome in two
 * fields. unPack and getErrorMessage then read those fields, so they should be called after
 * isUnPackable.
 */
package ir.bralero.pc_pos_library;

/**
 * isUnPackable fills the response and error message that unPack and getErrorMessage return
 * afterwards; each call starts them anew.
 */
public class PcPosUnPacker {


    /**
     * Stays null until isUnPackable first runs, so unPack returns null before then.
     */
    private PcPosResponse pcPosResponse ;
    /**
     * Empty at start, so getErrorMessage returns "" if called before any parse.
     */
    private String errorMessage ="";
    public PcPosUnPacker() {
    }

    /**
     * Returns true only on the field-list path. It returns false for an error code, for other
     * field counts and for any exception. Null data makes split throw, which is caught here.
     */
    public boolean isUnPackable(String data) {

        try {
            // A fresh instance is made on each call, so a response that unPack returned earlier
            // keeps its old values.
            pcPosResponse = new PcPosResponse();
            errorMessage = "";

            // Fields are '|'-separated; their position defines the meaning
            String[] splitArr = data.split("\\|");
            // String.split drops trailing empty strings, so "a|b|" counts as two fields.
            if (splitArr.length >= PcPosResponse.RESPONSE_TOKENIZER_LENGTH) {
                System.out.println("isUnPackable->splitSize->"+splitArr.length);
                // Only indices 0 to 8 match a case, so extra fields are skipped.
                for (int j = 0; j < splitArr.length; j++) {
                    switch (j) {
                        case 0: {
                            pcPosResponse.setSTAN(splitArr[j]);
                            break;
                        }
                        case 1: {
                            pcPosResponse.setRRN(splitArr[j]);
                            break;
                        }
                        case 2: {
                            pcPosResponse.setRESPONSE_CODE(splitArr[j]);
                            break;
                        }
                        case 3: {
                            pcPosResponse.setSERIAL_NO(splitArr[j]);
                            break;
                        }
                        case 4: {
                            pcPosResponse.setDATE_TIME(splitArr[j]);
                            break;
                        }
                        case 5: {
                            pcPosResponse.setAMOUNT(splitArr[j]);
                            break;
                        }
                        case 6: {
                            pcPosResponse.setMERCHANT_ID(splitArr[j]);
                            break;
                        }
                        case 7: {
                            pcPosResponse.setTERMINAL_ID(splitArr[j]);
                            break;
                        }
                        case 8: {
                            pcPosResponse.setCARD_NUMBER(splitArr[j]);
                            break;
                        }

                    }
                }
                return true;
            } else if (splitArr.length == 1) {

                // A single value is an error code from the device
                int errorCode = Integer.valueOf(data);
                // Codes not listed leave errorMessage empty.
                switch (errorCode) {
                    // Each case label here has to be a compile-time constant in PcPosResponse.
                    case PcPosResponse.ERROR_WRONG_SERIAL_NO: {
                        errorMessage = "سریال دستگاه نامعتبر است";
                        break;
                    }
                    case PcPosResponse.ERROR_WRONG_TERMINAL_ID: {
                        errorMessage = "ترمینال دستگاه نامعتبر است";
                        break;
                    }
                    case PcPosResponse.ERROR_WRONG_MERCHANT_ID: {
                        errorMessage = "پذیرنده دستگاه نامعتبر است";
                        break;
                    }
                    case PcPosResponse.ERROR_WRONG_TRANSACTION_TYPE: {
                        errorMessage = "نوع تراکنش نامعتبر است";
                        break;
                    }
                    case PcPosResponse.ERROR_WRONG_CRC: {
                        errorMessage = "کد CRC نامعتبر است";
                        break;
                    }
                    case PcPosResponse.ERROR_WRONG_DATA: {
                        errorMessage = "دیتای ارسالی اشتباه است";
                        break;
                    }

                }

                // Returns false even when a message was set, so callers must check
                // getErrorMessage.
                return false;

            }
        } catch (Exception ex) {
            // A non-numeric single value ends up here through NumberFormatException, leaving the
            // message empty.
            System.out.println("Exception->" + ex.getMessage());
            return false;

        }


        // Reached when the field count is neither one nor at least the threshold.
        return false;
    }


    public PcPosResponse unPack() {


        // Returns the stored object itself, so the caller and the unpacker share it.
        return pcPosResponse;
    }

    public String getErrorMessage() {
        // Reset to "" on every parse, so it is empty after a successful one.
        return this.errorMessage;

    }


}
