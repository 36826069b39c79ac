/*
 * Checks PcPosUnPacker and PcPosResponse.deserialize on a nine-field, pipe-separated reply. Field
 * values lose their zero padding, and a negative device code turns into a message text. Short or
 * non-numeric replies fail with an empty message. validationResponse reports the length of each
 * wrong field.
 */
package ir.bralero.pc_pos_library;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PcPosUnPackerTest {

    /**
     * The fields are STAN, RRN, response code, serial, date-time, amount, merchant id, terminal id
     * and card number, the same order the device script writes.
     */
    private static final String REPLY =
            "000042|000000000042|00|000001234567|20261217101500|000000050000|000000987654321|11223344|6037990000001234";

    @Test
    public void nineFieldsGiveAResponseWithoutPadding() {
        PcPosUnPacker unPacker = new PcPosUnPacker();
        assertTrue(unPacker.isUnPackable(REPLY));
        // unPack takes no argument, so it works on the reply that isUnPackable last accepted;
        // isUnPackable must be called first.
        PcPosResponse response = unPacker.unPack();
        assertEquals("42", response.getSTAN());
        assertEquals("00", response.getRESPONSE_CODE());
        assertEquals("1234567", response.getSERIAL_NO());
        assertEquals("50000", response.getAMOUNT());
        assertEquals("987654321", response.getMERCHANT_ID());
        assertEquals("11223344", response.getTERMINAL_ID());
        assertEquals("6037990000001234", response.getCARD_NUMBER());
    }

    @Test
    public void aDeviceErrorCodeGivesItsMessage() {
        PcPosUnPacker unPacker = new PcPosUnPacker();
        // -204 is a device error code, and the unpacker's message becomes ERROR_WRONG_CRC_STRING.
        assertFalse(unPacker.isUnPackable("-204"));
        assertEquals(PcPosResponse.ERROR_WRONG_CRC_STRING, unPacker.getErrorMessage());
    }

    @Test
    public void tooFewFieldsOrTextGiveNoMessage() {
        PcPosUnPacker unPacker = new PcPosUnPacker();
        assertFalse(unPacker.isUnPackable("000042|000000000042|00"));
        assertFalse(unPacker.isUnPackable("busy"));
        // Neither a short reply nor text sets a message, so getErrorMessage stays empty.
        assertEquals("", unPacker.getErrorMessage());
    }

    @Test
    public void deserializeAndCheckTheFieldLengths() {
        PcPosResponse response = new PcPosResponse();
        assertTrue(response.deserialize(REPLY));
        assertEquals("", response.validationResponse());
        assertTrue(response.deserialize(REPLY.replace("|6037990000001234", "|603799")));
        // A six-digit card number still deserializes; only validationResponse reports it, as one
        // line for each wrong field.
        assertEquals("CARD_NUMBER is wrong+ (length is 6)\n", response.validationResponse());
        // an empty field stays in its place, and fewer than nine fields fail
        assertTrue(response.deserialize(REPLY.replace("|000000000042|", "||")));
        assertEquals("RRN is wrong+ (length is 0)\n", response.validationResponse());
        // Three fields are fewer than nine, so deserialize refuses the reply.
        assertFalse(response.deserialize("000042|000000000042|00"));
    }
}
