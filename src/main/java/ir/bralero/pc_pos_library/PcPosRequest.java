/*
 * Holds the fields of one PC-POS payment request and checks whether it is complete enough for its
 * transaction type. Each fixed-width field is padded by a Utils helper at the moment it is set.
 * The constructors fill the required fields and pass defaults for the optional ones through the
 * same setters. validation() combines Utils format checks with a set of checks chosen by `type`,
 * and whichType maps a type code to its display label. All fields must be set, by a constructor or
 * by setters, before validation() or toString() reads them.
 */
package ir.bralero.pc_pos_library;

public class PcPosRequest {

    //region padding types definition
    public static final int LEFT_ZERO_PADDING = 0;
    /**
     * The three padding codes are read only by setMerchantId; every other setter always left-pads
     * with zeros.
     */
    public static final int RIGHT_SPACE_PADDING = 1;
    public static final int NO_PADDING = 2;
    //endregion

    //region constants definitions
    //region indexes
    public static final int PC_POS_27_START_BYTE = 2;
    public static final int PC_POS_27_END_BYTE = 4;
    //endregion

    //region pc pos versions
    public static final int PC_POS_21_VERSION = 21;
    public static final int PC_POS_27_VERSION = 27;
    public static final int PC_POS_28_VERSION = 28;
    /**
     * PCPOSE_VERSIONS and PCPOSE_VERSIONS_STRING are parallel by index, for example index 1 holds
     * 27 and "27", so reordering one array requires reordering the other.
     */
    public static final int[] PCPOSE_VERSIONS = new int[]{
            PC_POS_21_VERSION,
            PC_POS_27_VERSION,
            PC_POS_28_VERSION,
    };
    public static final String[] PCPOSE_VERSIONS_STRING = new String[]{
            String.valueOf(PC_POS_21_VERSION),
            String.valueOf(PC_POS_27_VERSION),
            String.valueOf(PC_POS_28_VERSION),
    };
    //endregion

    //region transaction types
    public static final int TYPE_PURCHASE_WITHOUT_ID = 0;
    public static final int TYPE_PURCHASE_WITH_ID = 1;
    public static final int TYPE_PURCHASE_WITH_PARTICIPANT = 2;
    public static final int TYPE_REMAIN_POINT = 3;
    public static final int TYPE_PURCHASE_WITH_PARTICIPANT_WITH_ID = 5;
    public static final int TYPE_SPECIAL_PURCHASE = 4;
    public static final int TYPE_BILL_PAYMENT = 6;
    public static final int TYPE_TELECOMMUNICATION = 7;
    public static final int TYPE_ASAN_KHARID = 8;
    /**
     * The order here is 0,1,2,3,5,4,6,7,8, so a position in this array equals the type value
     * except at positions 4 and 5.
     */
    public static final int[] TRANSACTION_TYPES = new int[]{
            TYPE_PURCHASE_WITHOUT_ID,
            TYPE_PURCHASE_WITH_ID,
            TYPE_PURCHASE_WITH_PARTICIPANT,
            TYPE_REMAIN_POINT,
            TYPE_PURCHASE_WITH_PARTICIPANT_WITH_ID,
            TYPE_SPECIAL_PURCHASE,
            TYPE_BILL_PAYMENT,
            TYPE_TELECOMMUNICATION,
            TYPE_ASAN_KHARID
    };
    //endregion

    //region transaction types string
    public static final String TYPE_PURCHASE_WITHOUT_ID_STRING = "خرید";
    public static final String TYPE_PURCHASE_WITH_ID_STRING = "خرید با شناسه";
    public static final String TYPE_PURCHASE_WITH_PARTICIPANT_STRING = "خرید تسهیم";
    public static final String TYPE_REMAIN_POINT_STRING = "مانده امتیاز";
    public static final String TYPE_PURCHASE_WITH_PARTICIPANT_WITH_ID_STRING = "خرید تسهیم با شناسه";
    public static final String TYPE_SPECIAL_PURCHASE_STRING = "خرید خاص";
    public static final String TYPE_BILL_PAYMENT_STRING = "پرداخت قبض";
    public static final String TYPE_TELECOMMUNICATION_STRING = "مخابرات";
    public static final String TYPE_ASAN_KHARID_STRING = "آسان خرید دارو";

    /**
     * Parallel to TRANSACTION_TYPES by position, not by type value. Position 4 holds the label for
     * type 5 and position 5 the label for type 4, so indexing this array with a raw type value
     * mislabels those two; whichType maps by value instead.
     */
    public static final String[] TRANSACTION_TYPES_STRING = new String[]{
            TYPE_PURCHASE_WITHOUT_ID_STRING,
            TYPE_PURCHASE_WITH_ID_STRING,
            TYPE_PURCHASE_WITH_PARTICIPANT_STRING,
            TYPE_REMAIN_POINT_STRING,
            TYPE_PURCHASE_WITH_PARTICIPANT_WITH_ID_STRING,
            TYPE_SPECIAL_PURCHASE_STRING,
            TYPE_BILL_PAYMENT_STRING,
            TYPE_TELECOMMUNICATION_STRING,
            TYPE_ASAN_KHARID_STRING
    };
    //endregion

    //region asankharid
    public static final String[] ASANKHARID_INSTALLMENT_COUNT = {
            "1",
            "2",
            "3",
            "4",
            "5",
            "6",
            "7",
            "8",
            "9",
            "10",
            "11",
            "12"
    };
    //endregion

    //endregion

    //region class fields definition
    private int pcPosVersion;
    /**
     * String fields hold the padded form produced by their setters. They stay null after the empty
     * constructor until the matching setter runs.
     */
    private String serialNo;
    private String merchantCount;
    private String merchantId;
    private String terminalId;
    /**
     * Not range-checked when set; only types 0, 1 and 8 can pass validation().
     */
    private int type;
    private String amount;
    private String paymentId;
    private String serviceCount;
    private String serviceNumber;
    private String settlementCount;
    private String settlementNumber;
    private String participantCount;
    /**
     * A concatenation of one padded block per amount passed to setParticipantAmount, not a single
     * value.
     */
    private String participantAmount;
    private String bankCode;
    private String billId;
    private String billPaymentId;
    /**
     * Only stored and reported here through hasChecksum() and toString(); validation() does not
     * read it.
     */
    private boolean checksum;
    //region asankharid
    private AsanKharid asankharid;
    //endregion

    //region static length definition
    private final int SERIAL_NO_LENGTH = 12;
    private final int MERCHANT_COUNT_LENGTH = 2;
    private final int MERCHANT_ID_LENGTH = 15;
    private final int TERMINAL_ID_LENGTH = 8;
    private final int TYPE_LENGTH = 1;
    private final int AMOUNT_LENGTH = 12;
    private final int PAYMENT_ID_LENGTH = 18;
    private final int SERVICE_COUNT_LENGTH = 2;
    private final int SERVICE_NUMBER_LENGTH = 18;
    private final int SETTLEMENT_COUNT_LENGTH = 2;
    private final int SETTLEMENT_NUMBER_LENGTH = 18;
    private final int BANK_CODE_LENGTH = 2;
    private final int PARTICIPANT_COUNT_LENGTH = 2;
    private final int PARTICIPANT_AMOUNT_LENGTH = 12;
    private final int BILL_ID_LENGTH = 20;
    private final int BILL_PAYMENT_ID_LENGTH = 20;
    //region asankharid
    private final int INSTALLMENT_MAX_COUNT = 20;
    //endregion
    //endregion
    //endregion

    //region getters + setters
    //region just for asankharid
    public AsanKharid getAsankharid() {
        return asankharid;
    }

    public void setAsankharid(AsanKharid asankharid) {
        this.asankharid = asankharid;
    }
    //endregion

    public void setPcPosVersion(int pcPosVersion) {
        this.pcPosVersion = pcPosVersion;
    }

    public void setSerialNo(String serialNo) {
        // The padded value replaces the input, so getSerialNo() returns the padded string and not
        // what was passed in.
        this.serialNo = Utils.zeroLeftPadding(serialNo, SERIAL_NO_LENGTH);
    }

    public void setMerchantCount(String merchantCount) {
        this.merchantCount = Utils.zeroLeftPadding(merchantCount, MERCHANT_COUNT_LENGTH);
    }

    public void setMerchantId(String merchantId, int paddingType) {
        // Only 0 and 1 select padding. Any other value, not just NO_PADDING, stores the id
        // unchanged, so its width is then left to checkMerchantIdRegex in validation().
        if (paddingType == LEFT_ZERO_PADDING)
            this.merchantId = Utils.zeroLeftPadding(merchantId, MERCHANT_ID_LENGTH);
        else if (paddingType == RIGHT_SPACE_PADDING)
            this.merchantId = Utils.spaceRightPadding(merchantId, MERCHANT_ID_LENGTH);
        else
            this.merchantId = merchantId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = Utils.zeroLeftPadding(terminalId, TERMINAL_ID_LENGTH);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAmount(String amount) {
        this.amount = Utils.zeroLeftPadding(amount, AMOUNT_LENGTH);
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = Utils.zeroLeftPadding(paymentId, PAYMENT_ID_LENGTH);
    }

    public void setServiceCount(String serviceCount) {
        this.serviceCount = Utils.zeroLeftPadding(serviceCount, SERVICE_COUNT_LENGTH);
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = Utils.zeroLeftPadding(serviceNumber, SERVICE_NUMBER_LENGTH);
    }

    public void setSettlementCount(String settlementCount) {
        this.settlementCount = Utils.zeroLeftPadding(settlementCount, SETTLEMENT_COUNT_LENGTH);
    }

    public void setSettlementNumber(String settlementNumber) {
        this.settlementNumber = Utils.zeroLeftPadding(settlementNumber, SETTLEMENT_NUMBER_LENGTH);
    }

    public void setParticipantCount(String participantCount) {
        this.participantCount = Utils.zeroLeftPadding(participantCount, PARTICIPANT_COUNT_LENGTH);
    }

    /**
     * Varargs: each amount is padded to PARTICIPANT_AMOUNT_LENGTH (12) separately and the blocks
     * are appended in argument order. Two amounts give two 12-wide blocks. A single "" still
     * yields one padded block, and calling with no arguments stores an empty string.
     */
    public void setParticipantAmount(String... participantAmount) {
        StringBuilder sb = new StringBuilder();
        for (String i : participantAmount) {
            sb.append(Utils.zeroLeftPadding(i, PARTICIPANT_AMOUNT_LENGTH));
        }
        this.participantAmount = sb.toString();
    }

    public void setBankCode(String bankCode) {
        this.bankCode = Utils.zeroLeftPadding(bankCode, BANK_CODE_LENGTH);
    }

    public void setBillId(String billId) {
        this.billId = Utils.zeroLeftPadding(billId, BILL_ID_LENGTH);
    }

    public void setBillPaymentId(String billPaymentId) {
        this.billPaymentId = Utils.zeroLeftPadding(billPaymentId, BILL_PAYMENT_ID_LENGTH);
    }

    public int getPcPosVersion() {
        return pcPosVersion;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getMerchantCount() {
        return merchantCount;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public int getType() {
        return type;
    }

    public String getAmount() {
        return amount;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getServiceCount() {
        return serviceCount;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public String getSettlementCount() {
        return settlementCount;
    }

    public String getSettlementNumber() {
        return settlementNumber;
    }

    public String getParticipantCount() {
        return participantCount;
    }

    public String getParticipantAmount() {
        return participantAmount;
    }

    public String getBankCode() {
        return bankCode;
    }

    public String getBillId() {
        return billId;
    }

    public String getBillPaymentId() {
        return billPaymentId;
    }

    public boolean hasChecksum() {
        return checksum;
    }

    public void setChecksum(boolean checksum) {
        this.checksum = checksum;
    }
    //endregion

    //region constructors
    public PcPosRequest() {
        //empty constructor
    }

    /**
     * Plain purchase request. asankharid is left null, so a TYPE_ASAN_KHARID request built here
     * cannot pass validation() until setAsankharid is called.
     */
    public PcPosRequest(int pcPosVersion,
                        boolean checksum,
                        String serialNo,
                        String merchantId,
                        int paddingType,
                        String terminalId,
                        int type,
                        String amount) {
        setPcPosVersion(pcPosVersion);
        setChecksum(checksum);
        setSerialNo(serialNo);
        setMerchantId(merchantId, paddingType);
        setTerminalId(terminalId);
        setType(type);
        setAmount(amount);

        // Optional fields are passed through their setters instead of being left null, so
        // validation() and toString() see padded strings. Because of this, a TYPE_PURCHASE_WITH_ID
        // request built here fails validation() until setPaymentId receives a real id.
        setPaymentId("");
        setBankCode("");
        setBillId("");
        setBillPaymentId("");
        // These counts go through the same zero-left padding to width 2, so the "0" given for
        // settlementCount is stored in its padded form.
        setMerchantCount("15");
        setParticipantAmount("");
        setParticipantCount("");
        setServiceCount("18");
        setServiceNumber("");
        setSettlementCount("0");
        setSettlementNumber("");
    }

    /**
     * Request carrying an AsanKharid. The totalPrice argument is stored as `amount`, which
     * validation() later passes to checkAsankharidAmounts together with the AsanKharid.
     */
    public PcPosRequest(int pcPosVersion,
                        boolean checksum,
                        String serialNo,
                        String merchantId,
                        int paddingType,
                        String terminalId,
                        int type,
                        String totalPrice,
                        AsanKharid asankharid) {
        setPcPosVersion(pcPosVersion);
        setChecksum(checksum);
        setSerialNo(serialNo);
        setMerchantId(merchantId, paddingType);
        setTerminalId(terminalId);
        setType(type);
        setAmount(totalPrice);
        // Each setter writes only its own field, so the order of these calls does not change the
        // result.
        setAsankharid(asankharid);

        setPaymentId("");
        setBankCode("");
        setBillId("");
        setBillPaymentId("");
        setMerchantCount("15");
        setParticipantAmount("");
        setParticipantCount("");
        setServiceCount("18");
        setServiceNumber("");
        setSettlementCount("0");
        setSettlementNumber("");
    }

    /**
     * Request with a payment id. Only this constructor sets paymentId from an argument; the other
     * two pass "".
     */
    public PcPosRequest(int pcPosVersion,
                        boolean checksum,
                        String serialNo,
                        String merchantId,
                        int paddingType,
                        String terminalId,
                        int type,
                        String amount,
                        String paymentId) {
        setPcPosVersion(pcPosVersion);
        setChecksum(checksum);
        setSerialNo(serialNo);
        setMerchantId(merchantId, paddingType);
        setTerminalId(terminalId);
        setType(type);
        setAmount(amount);
        setPaymentId(paymentId);
        setBankCode("");
        setBillId("");
        setBillPaymentId("");
        setMerchantCount("15");
        setParticipantAmount("");
        setParticipantCount("");
        setServiceCount("18");
        setServiceNumber("");
        setSettlementCount("0");
        setSettlementNumber("");
    }
    //endregion

    //region methods
    public boolean validation() {
        // Starts false and becomes true only on one of the three type paths below. Every other
        // outcome returns false.
        boolean result = false;
        // All format checks run up front, whatever the type, so that the debug lines below can
        // print each one.
        boolean checkTerminalIdRegex = Utils.checkTerminalIdRegex(terminalId);
        boolean checkAmountRegex = Utils.checkAmountRegex(amount);
        boolean checkSerialRegex = Utils.checkDeviceSerialNumberRegex(serialNo);
        boolean checkMerchantIdRegex = Utils.checkMerchantIdRegex(merchantId);
        // Computed for every type but consulted only for TYPE_PURCHASE_WITH_ID. An id left out is
        // padded to all zeros, which PcPosPacker too treats as no payment id.
        boolean checkPaymentIdRegex = Utils.checkPaymentIdRegex(paymentId) && !paymentId.equals("000000000000000000");

        //region asankharid
        boolean checkAsankharidAmounts = false;
        // These stay false when asankharid is null. That makes the TYPE_ASAN_KHARID path fail, and
        // the other types never read them.
        boolean checkAsankharidDates = false;
        boolean checkAsankharidInvoice = false;
        //endregion

        //region asankharid
        if (asankharid != null) {
            // Receives the padded `amount`, not the raw totalPrice string.
            checkAsankharidAmounts = Utils.checkAsankharidAmounts(asankharid, amount);
            checkAsankharidDates = Utils.checkAsankharidDates(asankharid);
            // A null or empty invoice number fails. Whitespace-only text passes this check.
            checkAsankharidInvoice = asankharid.getInvoiceNumber() != null && !asankharid.getInvoiceNumber().equals("");
        }
        //endregion

        //region debug
        System.out.println("validation()->checkTerminalIdRegex->" + checkTerminalIdRegex);
        // Prints to standard output on every call, including the outcome of every check.
        System.out.println("validation()->checkAmountRegex->" + checkAmountRegex);
        System.out.println("validation()->checkDeviceSerialNumberRegex->" + checkSerialRegex);
        System.out.println("validation()->checkMerchantIdRegex->" + checkMerchantIdRegex);
        System.out.println("validation()->checkPaymentIdRegex->" + checkPaymentIdRegex);
        // whichType matches the label by type value and names an unknown type instead of throwing
        System.out.println("validation()->type->" + whichType(type));
        //endregion

        //region asankharid
        System.out.println("validation()->checkAsankharidAmounts->" + checkAsankharidAmounts);
        System.out.println("validation()->checkAsankharidDates->" + checkAsankharidDates);
        System.out.println("validation()->checkAsankharidInvoice->" + checkAsankharidInvoice);
        //endregion

        if (checkTerminalIdRegex)
            if (checkAmountRegex)
                if (checkSerialRegex)
                    if (checkMerchantIdRegex)
                        if (type == TYPE_PURCHASE_WITHOUT_ID)
                            result = true;
                        else if (type == TYPE_PURCHASE_WITH_ID) {
                            // Type 1 also needs a payment id. For example, terminal, amount,
                            // serial and merchant all valid but paymentId left at its padded
                            // default gives false.
                            if (checkPaymentIdRegex)
                                result = true;
                        }
        //region asankharid
                        else if (type == TYPE_ASAN_KHARID) {
                            // Type 8 needs the amount, date and invoice checks all true. Types 2
                            // through 7 match no branch and return false even when every common
                            // check passes.
                            if (checkAsankharidAmounts) {
                                if (checkAsankharidDates) {
                                    if (checkAsankharidInvoice)
                                        result = true;
                                }
                            }
                        }
        //endregion
        return result;
    }

    /**
     * Puts each field on its own line with the separating comma at the start of the next line.
     * asankharid is not included, and numeric fields are quoted like the strings.
     */
    @Override
    public String toString() {
        // Prints the stored padded values, so the widths shown here are the ones validation()
        // checked.
        return "PcPosRequest{" + "pcPosVersion='" + pcPosVersion + '\'' + "\n" + ", serialNo='" + serialNo + '\'' + "\n" + ", merchantCount='" + merchantCount + '\'' + "\n" + ", merchantId='" + merchantId + '\'' + "\n" + ", terminalId='" + terminalId + '\'' + "\n" + ", type='" + type + '\'' + "\n" + ", amount='" + amount + '\'' + "\n" + ", paymentId='" + paymentId + '\'' + "\n" + ", serviceCount='" + serviceCount + '\'' + "\n" + ", serviceNumber='" + serviceNumber + '\'' + "\n" + ", settlementCount='" + settlementCount + '\'' + "\n" + ", settlementNumber='" + settlementNumber + '\'' + "\n" + ", participantCount='" + participantCount + '\'' + "\n" + ", participantAmount='" + participantAmount + '\'' + "\n" + ", bankCode='" + bankCode + '\'' + "\n" + ", billId='" + billId + '\'' + "\n" + ", billPaymentId='" + billPaymentId + '\'' + "\n" + ", checksum='" + checksum + '\'' + "\n" + '}';
    }
    //endregion

    //region static methods
    public static String whichType(int id) {
        // The initial "" is always overwritten because every case, including default, assigns. The
        // switch matches on the constant values, so type 4 yields the special-purchase label
        // regardless of the array order above.
        String result = "";
        switch (id) {
            case TYPE_PURCHASE_WITHOUT_ID:
                result = TYPE_PURCHASE_WITHOUT_ID_STRING;
                break;
            case TYPE_PURCHASE_WITH_ID:
                result = TYPE_PURCHASE_WITH_ID_STRING;
                break;
            case TYPE_PURCHASE_WITH_PARTICIPANT:
                result = TYPE_PURCHASE_WITH_PARTICIPANT_STRING;
                break;
            case TYPE_REMAIN_POINT:
                result = TYPE_REMAIN_POINT_STRING;
                break;
            case TYPE_PURCHASE_WITH_PARTICIPANT_WITH_ID:
                result = TYPE_PURCHASE_WITH_PARTICIPANT_WITH_ID_STRING;
                break;
            case TYPE_SPECIAL_PURCHASE:
                result = TYPE_SPECIAL_PURCHASE_STRING;
                break;
            case TYPE_BILL_PAYMENT:
                result = TYPE_BILL_PAYMENT_STRING;
                break;
            case TYPE_TELECOMMUNICATION:
                result = TYPE_TELECOMMUNICATION_STRING;
                break;
            case TYPE_ASAN_KHARID:
                result = TYPE_ASAN_KHARID_STRING;
                break;
            default:
                // Returned for any id outside 0 to 8, for example a type set to 9 through setType.
                result = "نوع اشتباه";
                break;
        }
        return result;
    }
    //endregion
}
