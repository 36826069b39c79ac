/*
 * Checks how Installment splits its date and how its setters refuse bad input. The installments
 * are built through PcPosRequestTest.installment.
 */
package ir.bralero.pc_pos_library;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class InstallmentTest {

    @Test
    public void dateIsSplitIntoYearMonthAndDay() {
        Installment installment = PcPosRequestTest.installment("14020115", 30000);
        assertEquals("1402/01/15", installment.getFormattedDate());
        assertEquals("1402", installment.getYear());
        assertEquals("01", installment.getMounth());
        assertEquals("15", installment.getDay());
        // A new Installment has no date, so its formatted date is empty text.
        assertEquals("", new Installment().getFormattedDate());
    }

    @Test
    public void settersRefuseBadValuesAndKeepTheOldOnes() {
        Installment installment = new Installment();
        assertFalse(installment.setDate("1402"));
        assertFalse(installment.setDate(null));
        assertEquals("", installment.getDate());
        // An amount with a thousands separator is refused, and the unset amount stays at -1.
        assertFalse(installment.setAmount("30,000"));
        assertEquals(-1, installment.getAmount());
    }
}
