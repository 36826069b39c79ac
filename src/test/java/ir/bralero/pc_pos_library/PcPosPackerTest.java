package ir.bralero.pc_pos_library;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class PcPosPackerTest {

    private static final String HEAD = "000001234567|15|000000987654321|11223344|";
    private static final String SUB_DATA = "|18|000000000000000000|00|000000000000000000|00|000000000000|00"
            + "|00000000000000000000|00000000000000000000";

    private static String pack(PcPosRequest request) {
        return new String(new PcPosPacker(request).packRequest(), StandardCharsets.UTF_8);
    }

    @Test
    public void version27WithChecksumOverAmount() {
        assertEquals("\u0002" + HEAD + "0|000000050000|000000000000000000" + SUB_DATA + "|C4121E4D\u0004",
                pack(PcPosRequestTest.purchase(27, true, "50000")));
    }

    @Test
    public void version28WithoutChecksum() {
        assertEquals("\u0002" + HEAD + "0|000000050000|000000000000000000" + SUB_DATA + "\u0004",
                pack(PcPosRequestTest.purchase(28, false, "50000")));
    }

    @Test
    public void checksumTakesThePaymentIdAfterTheAmount() {
        PcPosRequest request = new PcPosRequest(21, true, "1234567", "987654321", PcPosRequest.LEFT_ZERO_PADDING,
                "11223344", PcPosRequest.TYPE_PURCHASE_WITH_ID, "50000", "123");
        assertEquals(HEAD + "1|000000050000|000000000000000123" + SUB_DATA + "|1D870CEB", pack(request));
    }

    @Test
    public void asanKharidSendsItsInstallmentBlockWithItsLength() {
        PcPosRequest request = PcPosRequestTest.asanKharidPurchase(PcPosRequestTest.asanKharid("123", 30000, 20000));
        assertEquals("\u0002" + HEAD + "8|000000050000|000000000000000000"
                + "|035|2|123|14020115,30000,14020116,20000|\u0004", pack(request));
    }
}
