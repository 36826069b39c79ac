/*
 * Checks the static helpers in Utils. These cover response-code texts and which failures are
 * printable, card masking and naming the bank by prefix, and thousands separators. They also cover
 * online detection through Robolectric's shadowed ConnectivityManager, hex and MD5 conversion, and
 * padding. Robolectric supplies the Android Context that isOnline needs.
 */
package ir.bralero.pc_pos_library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void responseCodesGiveTheirText() {
        assertEquals("عملیات موفق", Utils.getResponseCodeText(0));
        assertEquals("موجودی کافی نیست", Utils.getResponseCodeText(51));
        assertEquals("عملیات نامعتبر", Utils.getResponseCodeText(8));
        // 51 counts as a printable failure, and 0 does not.
        assertTrue(Utils.isPrintableFailedMessage(51));
        assertFalse(Utils.isPrintableFailedMessage(0));
    }

    @Test
    public void cardNumbersAreMaskedAndNamed() {
        // Keeps the first six and last four digits with three asterisks between them, so
        // 6037990000001234 becomes 603799***1234.
        assertEquals("603799***1234", Utils.getMasqueradeCardNumber("6037990000001234"));
        // A twelve-digit number and null both give empty text instead of a mask.
        assertEquals("", Utils.getMasqueradeCardNumber("603799000000"));
        assertEquals("", Utils.getMasqueradeCardNumber(null));
        assertEquals("بانک ملی", Utils.getCardBankName("6037990000001234"));
        // Another prefix, or a number shorter than six digits such as 60379, gets the fallback
        // name.
        assertEquals("سایر", Utils.getCardBankName("4111110000001234"));
        assertEquals("سایر", Utils.getCardBankName("60379"));
    }

    @Test
    public void amountsGetThousandsSeparators() {
        // Groups of three are counted from the right, so 1250000 becomes 1,250,000.
        assertEquals("1,250,000", Utils.currencyFormatForString("1250000"));
    }

    @Test
    public void onlineOnlyWithAConnectedNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Online only when the active network is connected.
        assertTrue(Utils.isOnline(context));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(Utils.isOnline(context));
        // A missing active network counts as offline rather than failing.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(Utils.isOnline(context));
    }

    @Test
    public void hexDigestAndPaddingHelpers() {
        byte[] bytes = {0x1A, (byte) 0xFF};
        // Both parsers accept mixed case, so 1A and ff become 0x1A and 0xFF; dumpByteArray writes
        // the result back in upper case.
        assertArrayEquals(bytes, Utils.hexStringToByteArray("1Aff"));
        assertArrayEquals(bytes, Utils.hexToBytes("1Aff"));
        assertEquals("1AFF", Utils.dumpByteArray(bytes));
        // Leading zeros are dropped, so 0F gives 1111, not 00001111.
        assertEquals("1111", Utils.hexToBinary("0F"));
        assertEquals("1017BFD4673955FFEE4641AD3D481B1C", Utils.dumpByteArray(Utils.md5ByteArray("50000")));
        // md5ByteArray returns the raw digest bytes, while md5HexString returns lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5HexString("abc"));

        assertEquals("000042", Utils.zeroLeftPadding("42", 6));
        assertEquals("ab  ", Utils.spaceRightPadding("ab", 4));
        // Pads on the right with the given character, so 12 at width 5 becomes 12***.
        assertEquals("12***", Utils.customLeftPadding("12", 5, '*'));
        assertEquals("120", Utils.removeZeroLeftPadding("00120"));
        // An all-zero string comes back unchanged rather than shortened to one zero, and null
        // gives empty text.
        assertEquals("000", Utils.removeZeroLeftPadding("000"));
        assertEquals("", Utils.removeZeroLeftPadding(null));
    }
}
