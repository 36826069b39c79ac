/*
 * Static helpers for a card-payment client: they pad and trim strings, check that terminal,
 * amount, network and installment fields have the right digit format, convert between hex text and
 * bytes, hash with MD5, mask card numbers, and map card prefixes and numeric response codes to
 * fixed Persian labels. No field is shared, so every method depends only on its arguments or, for
 * isOnline and ping, on the device. calculateChecksum chains md5ByteArray into dumpByteArray.
 * zeroLeftPadding and spaceRightPadding only delegate to the two general padding methods.
 */
package ir.bralero.pc_pos_library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Locale;

/**
 * Holds no fields; every member is a static method, so calls need no instance and no set-up order.
 */
public class Utils {


    /**
     * Despite its name, this pads after the text: it formats text followed by one space
     * right-aligned in a field of width space, then turns every space into paddingToken. Example:
     * ("12", 5, '#') gives space 3, so the result is "12   " and then "12###". Spaces already
     * inside text are replaced as well.
     */
    public static String customLeftPadding(String text, int size, char paddingToken) {
        // Without this early return, space would be 0 and the pattern would become "%0s", which
        // the formatter rejects.
        if (text.length() == size)
            return text;
        int space = size - text.length();
        return String.format(Locale.US,"%s%" + space + "s", text, " ").replace(' ', paddingToken);
    }

    public static String customRightPadding(String text, int size, char paddingToken) {
        if (text.length() == size)
            return text;
        // Right-aligns text in a field of width size, so the padding lands before it: ("7", 3,
        // '0') gives "  7" and then "007". Text longer than size comes back whole, because a %s
        // width only sets a minimum.
        return String.format(Locale.US,"%" + size + "s", text).replace(' ', paddingToken);
    }

    public static String zeroLeftPadding(String text, int size) {
        // Pads zeros in front, so ("42", 6) gives "000042".
        return customRightPadding(text, size, '0');
    }

    public static String removeZeroLeftPadding(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // padTill becomes the index of the first non-zero character, so "000120" gives 3 and
        // returns "120". If every character is '0', padTill stays 0 and the text comes back
        // unchanged.
        int padTill = 0;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) != '0') {
                padTill = i;
                break;
            }
        return text.substring(padTill);
    }

    /**
     * Appends spaces after the text through customLeftPadding, so ("AB", 4) gives "AB  ".
     */
    public static String spaceRightPadding(String text, int size) {
        if (text.length() == size)
            return text;
        return customLeftPadding(text, size, ' ');
    }

    public static boolean checkAmountRegex(String amount) {
        // Parsing drops leading zeros, so "000000050000" becomes "50000". An empty or non-numeric
        // string throws NumberFormatException here and not false.
        String longToString = String.valueOf(Long.valueOf(amount));

        // The parsed value must have 4 to 12 digits with a non-zero first digit, which means 1000
        // to 999999999999; a negative value fails because of its minus sign.
        if (!longToString.isEmpty() && longToString.matches("^[1-9]{1}[0-9]{3,11}$")) {

            // The raw string must also be exactly 12 digits. "000000050000" passes both checks,
            // while "50000" fails this one and "000000000999" fails the one above.
            if (!amount.isEmpty() && amount.matches("^[0-9]{12}$"))
                return true;
            else
                return false;
        }
        return false;
    }

    public static boolean checkDeviceSerialNumberRegex(String serialNumber) {
        // Accepts only 3 to 12 ASCII digits.
        if (!serialNumber.isEmpty() && serialNumber.matches("^[0-9]{3,12}$"))
            return true;
        return false;
    }

    public static boolean checkTerminalIdRegex(String terminalId) {
        // Accepts only 1 to 8 digits, so leading zeros are allowed.
        if (!terminalId.isEmpty() && terminalId.matches("^[0-9]{1,8}$"))
            return true;
        return false;
    }

    public static boolean checkPortRegex(String port) {
        // Needs 2 to 5 digits with no leading zero, which accepts 10 through 99999.
        if (!port.isEmpty() && port.matches("^[1-9]{1}[0-9]{1,4}$")) return true;
        return false;
    }

    public static boolean checkPortRegex(int port) {
        // Applies the same pattern to the int's decimal form; a negative port starts with '-' and
        // fails.
        String portToString = String.valueOf(port);

        if (!portToString.isEmpty() && portToString.matches("^[1-9]{1}[0-9]{1,4}$")) return true;
        return false;
    }

    public static boolean checkIpRegex(String ip){
        if (!ip.isEmpty() && ip.matches("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"))
            return true;
        return false;
    }

    public static boolean checkMerchantIdRegex(String merchantId){
        String regex = "^[0-9]{1,15}$";

        // Surrounding whitespace is removed before the check, so " 123 " passes. The reassignment
        // only changes the local copy.
        merchantId = merchantId.trim();

        if(merchantId.isEmpty()){
            return false;
        }
        else if(!merchantId.matches(regex)) {
            return false;
        }
        return true;
    }

    public static boolean checkPaymentIdRegex(String paymentId){
        String regex = "^[0-9]{0,18}$";

        // The pattern allows zero digits, but the empty check rejects that case, so 1 to 18 digits
        // are accepted.
        if(paymentId.isEmpty() || !paymentId.matches(regex)) {
            return false;
        }
        return true;
    }


    public static boolean checkAsankharidAmounts(AsanKharid asanKharid, String amount) {
        // amount is parsed before any summing, so a non-numeric amount throws
        // NumberFormatException instead of returning false.
        System.out.println("checkAsankharidAmounts->amount->" + Long.valueOf(amount));

        long sumOfInstallmentAmount = 0;

        // The total starts at 0, so an empty installment list only matches an amount of zero.
        for (Installment installment : asanKharid.getInstallmentArrayList()) {
            sumOfInstallmentAmount += installment.getAmount();
        }
        System.out.println("checkAsankharidAmounts->sum->" + sumOfInstallmentAmount);

        // The comparison is exact, so a padded amount such as "000000050000" matches installments
        // that total 50000.
        if (sumOfInstallmentAmount == Long.valueOf(amount)) return true;
        return false;
    }

    public static boolean checkAsankharidDates(AsanKharid asanKharid) {
        boolean hasEmptyOrNullDates = false;

        for (Installment installment : asanKharid.getInstallmentArrayList()) {
            // The non-short-circuit OR still visits every installment after one has failed. Only
            // an empty date string counts as missing, and an empty list returns true.
            hasEmptyOrNullDates = hasEmptyOrNullDates | (installment.getDate().equals(""));
        }

        return !hasEmptyOrNullDates;
    }


    /**
     * @deprecated use {@link #hexStringToByteArray(String)}
     */
    @Deprecated
    public static byte[] hexToBytes(String hex) {
        int d = hex.length();
        byte[] ans = new byte[d / 2];
        int i = 0;
        // a trailing odd character is ignored
        while (i < d - 1) {
            // Each character pair is parsed as base-16, so a pair that is not hex throws
            // NumberFormatException.
            ans[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            i = i + 2;
        }
        return ans;
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Needs an even length, because the loop reads s.charAt(i + 1) on its last step. Each pair
        // becomes high nibble times 16 plus low nibble: "1F" gives (1 << 4) + 15 = 31.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String dumpByteArray(byte[] b) {
        Formatter formatter = new Formatter();
        for (byte x : b) {
            // %02X on a Byte prints it as unsigned in two upper-case digits, so byte -1 becomes
            // "FF" and 10 becomes "0A". An empty array gives "".
            formatter.format("%02X", x);
        }
        return formatter.toString();
    }

    /**
     * Formats a numeric string with US thousands separators, e.g. 50000 => 50,000.
     * The input must contain only digits or a NumberFormatException is thrown.
     */
    public static String currencyFormatForString(String number) {

        return String.format(Locale.US, "%,d", Long.parseLong(number));

    }


    /**
     * Keeps the first six and the thirteenth to sixteenth characters around "***":
     * "1234567890123456" gives "123456***3456". Characters past the sixteenth are dropped, and
     * null or shorter input gives "".
     */
    public static String getMasqueradeCardNumber(String cardNumber) {
        if (cardNumber != null) {
            if (cardNumber.length() >= 16) {
                String masqueradePan = cardNumber.substring(0, 6) + "***" + cardNumber.substring(12, 16);
                return masqueradePan;
            }
        }
        return "";
    }

    public static String getCardBankName(String cardNumber) {

        // Default label, returned for null input, input shorter than six characters, or a prefix
        // not listed below.
        String cardName = "سایر";

        if (cardNumber != null) {
            if (cardNumber.length() > 5) {
                // The first six characters are compared exactly against fixed prefixes. Some
                // labels are reached from two prefixes, and a few labels appear on more than one
                // branch.
                String bin = cardNumber.substring(0, 6);
                String bin4Bank = bin.substring(0, 4);

                if (bin4Bank.equals("16606")) {
                    cardName = "بانک مرکزی";
                } else if (bin.equals("502806") || bin.equals("504706")) {
                    cardName = "بانک شهر";
                } else if (bin.equals("502908")) {
                    cardName = "بانک توسعه تعاون";
                } else if (bin.equals("502838")) {
                    cardName = "بانک دی";
                } else if (bin.equals("589210")) {
                    cardName = "بانک سپه";
                } else if (bin.equals("589463")) {
                    cardName = "بانک رفاه";
                } else if (bin.equals("603769")) {
                    cardName = "بانک صادرات ایران";
                } else if (bin.equals("603770") || bin.equals("639217")) {
                    cardName = "بانک کشاورزی";
                } else if (bin.equals("603799")) {
                    cardName = "بانک ملی";
                } else if (bin.equals("610433")) {
                    cardName = "بانک ملت";
                } else if (bin.equals("621986")) {
                    cardName = "بانک سامان";
                } else if (bin.equals("636214") || bin.equals("186214")) {
                    cardName = "بانک آینده";
                } else if (bin.equals("622106") || bin.equals("627884")) {
                    cardName = "بانک پارسیان";
                } else if (bin.equals("627353") || bin.equals("585983")) {
                    cardName = "بانک تجارت";
                } else if (bin.equals("627381")) {
                    cardName = "بانک انصار";
                } else if (bin.equals("627412")) {
                    cardName = "بانک اقتصاد نوین";
                } else if (bin.equals("627488")) {
                    cardName = "بانک کارآفرین";
                } else if (bin.equals("627648") || bin.equals("207177")) {
                    cardName = "بانک توسعه صادرات";
                } else if (bin.equals("627760")) {
                    cardName = "پست بانک";
                } else if (bin.equals("627961")) {
                    cardName = "بانک صنعت و معدن";
                } else if (bin.equals("628023")) {
                    cardName = "بانک مسکن";
                } else if (bin.equals("639346")) {
                    cardName = "بانک سینا";
                } else if (bin.equals("639347") || bin.equals("502229")) {
                    cardName = "بانک پاسارگاد";
                } else if (bin.equals("639607")) {
                    cardName = "بانک سرمایه";
                } else if (bin.equals("628157")) {
                    cardName = "اعتباری توسعه";
                } else if (bin.equals("606373")) {
                    cardName = "مهر ایران";
                } else if (bin.equals("505416")) {
                    cardName = "بانک گردشگری";
                } else if (bin.equals("505785")) {
                    cardName = "بانک ایران زمین";
                } else if (bin.equals("639599") || bin.equals("639591")) {
                    cardName = "بانک قوامین";
                } else if (bin.equals("636795")) {
                    cardName = "بانک مرکزی";
                } else if (bin.equals("639370")) {
                    cardName = "مهر اقتصاد";
                } else if (bin.equals("505801")) {
                    cardName = "اعتباری کوثر";
                } else if (bin.equals("606256")) {
                    cardName = "اعتباری ملل";
                } else if (bin.equals("636949")) {
                    cardName = "بانک حکمت ایرانیان";
                } else if (bin.equals("502938")) {
                    cardName = "بانک دی";
                } else if (bin.equals("504172")) {
                    cardName = "بانک رسالت";
                } else if (bin.equals("505809") || bin.equals("585947")) {
                    cardName = "بانک خاورمیانه";
                } else if (bin.equals("507677")) {
                    cardName = "موسسه اعتباری نور";
                }
            }
        }

        return cardName;
    }

    public static boolean isOnline(Context context) {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission in the app manifest.
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // True only when an active network reports itself connected. Whether a remote host can
        // actually be reached is left to ping.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean ping(String url) {
        System.out.println("ping");
        int mExitValue = -1;
        // the host is passed as a single argument so it cannot add further options
        String[] mPingCommand = {"/system/bin/ping", "-c", "1", url};
        Runtime mRuntime = Runtime.getRuntime();
        try {
            // exec with an argument array starts ping directly, with no shell, and "-c 1" sends a
            // single echo request.
            Process mIpAddrProcess = mRuntime.exec(mPingCommand);
            // waitFor blocks the calling thread until ping exits. Exit value 0 means a reply came
            // back, and any other value returns false.
            mExitValue = mIpAddrProcess.waitFor();


            System.out.println(" mExitValue " + mExitValue);
            if (mExitValue == 0) {
                return true;
            } else {
                return false;
            }
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
            System.out.println(" Exception:" + ignore);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        }
        // Reached only when starting or waiting on the process failed; both exceptions end up as
        // false.
        return false;
    }


    public static String md5HexString(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format(Locale.US, "%02x", 0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    public static byte[] md5ByteArray(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            // An MD5 digest is 16 bytes long, which calculateChecksum relies on.
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A null here is caught by the length guard in calculateChecksum.
            return null;
        }
    }

    public static String hexToBinary(String hex) {
        // The output has no leading zeros: "0A" gives "1010". Values above the signed int range,
        // such as "80000000", throw NumberFormatException.
        return Integer.toBinaryString(Integer.parseInt(hex, 16));
    }


    // Folds the MD5 digest of the merchant id into a 4-byte hex checksum
    public static String calculateChecksum(String merchantId) {
        try {
            byte[] merchantIdMd5 = md5ByteArray(merchantId);
            byte[] checkSum = new byte[4];
            // Guards the fixed indexes below, which reach up to 15.
            if (merchantIdMd5 == null || merchantIdMd5.length != 16) {
                return "";
            }

            // Each byte is sign-extended to int before the XOR, but the cast back to byte keeps
            // only the low eight bits, so the extension does not affect the result. Example:
            // digest bytes 0x01, 0x02 and 0x04 at indexes 2, 4 and 15 give 0x07.
            int temp = merchantIdMd5[2] ^ merchantIdMd5[4] ^ merchantIdMd5[15];
            checkSum[0] = (byte) temp;

            temp = merchantIdMd5[3] ^ merchantIdMd5[5] ^ merchantIdMd5[7];
            checkSum[1] = (byte) temp;

            temp = merchantIdMd5[1] ^ merchantIdMd5[10] ^ merchantIdMd5[13];
            checkSum[2] = (byte) temp;

            // Index 10 feeds both byte 2 and byte 3, and byte 3 also mixes in the constant 0x1c.
            temp = merchantIdMd5[0] ^ merchantIdMd5[10] ^ 0x1c;
            checkSum[3] = (byte) temp;

            // Always returns 8 upper-case hex characters for a 16-byte digest.
            return dumpByteArray(checkSum);
        } catch (Exception ex) {
            // Any runtime failure, including a NullPointerException for a null merchantId inside
            // md5ByteArray, ends up as "".
            return "";
        }

    }

    public static String getResponseCodeText(int rs) {
        // Default label, returned for any code that has no case below, including negative codes.
        String msg = "عملیات نامعتبر";

        // Several codes share one label: 52 to 54, 80 and 84, 90, 96 and 99, and 91 to 93. The
        // labels for 39 and 42 are the same as that of 52 to 54.
        switch (rs) {
            case 0:
                msg = "عملیات موفق";
                break;
            case 1:
                msg = "صرف نظر از انجام تراکنش";
                break;
            case 3:
                msg = "پذیرنده فروشگاهی نامعتبر";
                break;
            case 5:
                msg = "ایراد کارت یا مرکز";
                break;
            case 7:
                msg = "تراکنش در روز مالی انجام شده است";
                break;
            case 9:
                msg = "دستگاه ثبت نشده است";
                break;
            case 10:
                msg = "تعداد نامجاز خريد";
                break;
            case 12:
                msg = "مبلغ صحیح نمی باشد";
                break;
            case 13:
                msg = "مبلغ بیش از حد مجاز";
                break;
            case 14:
                msg = "شماره کارت نامعتبر";
                break;
            case 15:
                msg = "صادرکننده کارت نامعتبر";
                break;
            case 16:
                msg = "پایانه غیر فعال است";
                break;
            case 19:
                msg = "تراکنش مجدداً ارسال شود";
                break;
            case 23:
                msg = "کارمزد غیر قابل قبول";
                break;
            case 25:
                msg = "نا معتبر بودن کد پایانه و یا پذیرنده";
                break;
            case 30:
                msg = "اشکال در قالب پیام";
                break;
            case 31:
                msg = "پذیرنده توسط سوئیچ پشتیبانی نمی شود";
                break;
            case 33:
                msg = "کارت منقضی شده است";
                break;
            case 34:
                msg = "دارنده کارت مظنون به تقلب است";
                break;
            case 38:
                msg = "کارت مسدود شد";
                break;
            case 39:
                msg = "کارت نامعتبر است";
                break;
            case 40:
                msg = "عملیات درخواستی پشتیبانی نمی گردد";
                break;
            case 41:
                msg = "کارت مفقودی می باشد";
                break;
            case 42:
                msg = "کارت نامعتبر است";
                break;
            case 43:
                msg = "کارت مسروقه می باشد";
                break;
            case 44:
                msg = "قبض اشتباه می باشد";
                break;
            case 48:
                msg = "قبض قبلا پرداخت شده است";
                break;
            case 51:
                msg = "موجودی کافی نیست";
                break;
            case 52:
            case 53:
            case 54:
                msg = "کارت نامعتبر است";
                break;
            case 55:
                msg = "رمز کارت نامعتبر";
                break;
            case 56:
                msg = "کارت نامعتبر";
                break;
            case 57:
                msg = "اطلاعات قبض صحیح نیست";
                break;
            case 58:
                msg = "انجام تراکنش مربوطه توسط پایانه انجام دهنده مجاز نمی باشد";
                break;
            case 59:
                msg = "میزان سوخت مجاز نیست";
                break;
            case 61:
                msg = "مبلغ تراکنش بیش از حد مجاز است";
                break;
            case 62:
                msg = "کارت محدود شده است";
                break;
            case 63:
                msg = "تمهیدات امنیتی نقض گردیده است";
                break;
            case 64:
                msg = "مبلغ غیرمجاز";
                break;
            case 65:
                msg = "تعداد درخواست تراکنش بیش از حد مجاز";
                break;
            case 66:
                msg = "مسدودی حساب";
                break;
            case 71:
                msg = "شماره فروشنده نامعتبر";
                break;
            case 72:
                msg = "شماره ترمینال نامعتبر";
                break;
            case 73:
                msg = "سهمیه وجود ندارد";
                break;
            case 74:
                msg = "کد سوخت نامعتبر";
                break;
            case 75:
                msg = "کارت مسدود شد";
                break;
            case 76:
                msg = "سقف کافي نيست";
                break;
            case 77:
                msg = "روز مالی صحیح نیست";
                break;
            case 78:
                msg = "کارت فعال نیست";
                break;
            case 79:
                msg = "حساب متصل به کارت نامعتبر";
                break;
            case 80:
            case 84:
                msg = "عدم پاسخ از سوئیچ صادر کننده";
                break;
            case 83:
                msg = "مرکز پاسخگو نيست";
                break;
            case 85:
                msg = "دسته گردش اشتباه";
                break;
            case 86:
                msg = "قبلا پيکربندي شده";
                break;
            case 89:
                msg = "شماره ترمينال اشتباه";
                break;
            case 90:
            case 96:
            case 99:
                msg = "عملیات ناموفق";
                break;
            case 91:
            case 92:
            case 93:
                msg = "عدم پاسخ از سوئیچ";
                break;
            case 94:
                msg = "تراکنش تکراري";
                break;
            case 95:
                msg = "ارسال مجدد گردش";
                break;
            case 97:
                msg = "درحال انجام تغيير کليد";
                break;
        }

        return msg;
    }

    public static boolean isPrintableFailedMessage(int rs) {

        // Returns true for a fixed set of 25 codes, each of which has its own case in
        // getResponseCodeText. Code 0 and every code not listed return false.
        switch (rs) {
            case 3:
            case 5:
            case 12:
            case 13:
            case 14:
            case 15:
            case 33:
            case 38:
            case 44:
            case 48:
            case 51:
            case 55:
            case 56:
            case 57:
            case 61:
            case 62:
            case 64:
            case 75:
            case 78:
            case 79:
            case 80:
            case 84:
            case 91:
            case 92:
            case 93:
                return true;
            default:
                return false;
        }
    }

}
