/*
 * Builds requests with fixed serial, merchant and terminal ids and checks PcPosRequest.validation
 * for each type. It also checks that PcPosPacker.isRequestValid gives the same answer, that
 * PcPosTransaction refuses a bad address before it sends anything, and that whichType falls back
 * for unknown codes. PcPosPackerTest and InstallmentTest reuse its static builders, so changing
 * their fixed values changes what those tests expect.
 */
package ir.bralero.pc_pos_library;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PcPosRequestTest {

    static PcPosRequest purchase(int version, boolean checksum, String amount) {
        return new PcPosRequest(version, checksum, "1234567", "987654321", PcPosRequest.LEFT_ZERO_PADDING,
                "11223344", PcPosRequest.TYPE_PURCHASE_WITHOUT_ID, amount);
    }

    static Installment installment(String date, long amount) {
        Installment installment = new Installment();
        installment.setDate(date);
        installment.setAmount(amount);
        return installment;
    }

    static AsanKharid asanKharid(String invoiceNumber, long... amounts) {
        AsanKharid asanKharid = new AsanKharid();
        asanKharid.setInvoiceNumber(invoiceNumber);
        for (int i = 0; i < amounts.length; i++) {
            // The day is 15 plus the index, so the amounts 30000 and 20000 get 14020115 and
            // 14020116, the dates PcPosPackerTest expects in the packed block.
            asanKharid.getInstallmentArrayList().add(installment("140201" + (15 + i), amounts[i]));
        }
        return asanKharid;
    }

    static PcPosRequest asanKharidPurchase(AsanKharid asanKharid) {
        // The total is fixed at 50000, and the installments must add up to it for validation to
        // pass.
        return new PcPosRequest(28, false, "1234567", "987654321", PcPosRequest.LEFT_ZERO_PADDING,
                "11223344", PcPosRequest.TYPE_ASAN_KHARID, "50000", asanKharid);
    }

    @Test
    public void purchaseWithoutIdNeedsAnAmountOfTwelveDigitsFromOneThousand() {
        assertTrue(purchase(28, true, "50000").validation());
        // 999 is below one thousand and 1000000000000 has thirteen digits, so both fail.
        assertFalse(purchase(28, true, "999").validation());
        assertFalse(purchase(28, true, "1000000000000").validation());
    }

    @Test
    public void purchaseWithIdNeedsAPaymentId() {
        assertTrue(new PcPosRequest(28, true, "1234567", "987654321", PcPosRequest.LEFT_ZERO_PADDING,
                "11223344", PcPosRequest.TYPE_PURCHASE_WITH_ID, "50000", "123").validation());
        // Without the payment-id argument, the with-id type fails validation.
        assertFalse(new PcPosRequest(28, true, "1234567", "987654321", PcPosRequest.LEFT_ZERO_PADDING,
                "11223344", PcPosRequest.TYPE_PURCHASE_WITH_ID, "50000").validation());
    }

    @Test
    public void asanKharidNeedsInstallmentsThatSumToTheAmountAndAnInvoice() {
        assertTrue(asanKharidPurchase(asanKharid("123", 30000, 20000)).validation());
        // 30000 plus 10000 is 40000, not the request's 50000, so the request is refused.
        assertFalse(asanKharidPurchase(asanKharid("123", 30000, 10000)).validation());
        // Installments that add up still fail when the invoice number is empty.
        assertFalse(asanKharidPurchase(asanKharid("", 30000, 20000)).validation());
    }

    @Test
    public void packerAnswersFromTheRequestsValidation() {
        assertTrue(new PcPosPacker(purchase(28, true, "50000")).isRequestValid());
        assertFalse(new PcPosPacker(purchase(28, true, "999")).isRequestValid());
    }

    @Test
    public void transactionWithABadAddressIsNotSent() {
        final List<Boolean> responses = new ArrayList<>();
        DoTransactionAsyncCallback callback = new DoTransactionAsyncCallback() {
            @Override
            public void response(boolean result) {
                responses.add(result);
            }
        };
        PcPosTransaction badIp = new PcPosTransaction("127.0.0.256", 8888, 5, purchase(28, true, "50000"), callback);
        badIp.validate();
        assertFalse(badIp.doTransaction(false));
        PcPosTransaction oneDigitPort = new PcPosTransaction("127.0.0.1", 8, 5, purchase(28, true, "50000"), callback);
        oneDigitPort.validate();
        assertFalse(oneDigitPort.doTransaction(false));
        // doTransaction returned false for both, and the callback was never told, so nothing was
        // recorded.
        assertTrue(responses.isEmpty());
    }

    @Test
    public void whichTypeNamesKnownTypesAndFallsBackForOthers() {
        assertEquals(PcPosRequest.TYPE_SPECIAL_PURCHASE_STRING, PcPosRequest.whichType(PcPosRequest.TYPE_SPECIAL_PURCHASE));
        // 42 is not a known type, so whichType returns its fallback text.
        assertEquals("نوع اشتباه", PcPosRequest.whichType(42));
    }
}
