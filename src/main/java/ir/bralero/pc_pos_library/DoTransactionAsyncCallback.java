package ir.bralero.pc_pos_library;

/**
 * Told by PcPosTransaction when a transaction, verify or reverse ends: true when it succeeded,
 * otherwise PcPosTransaction.getErrorMessage() says why.
 */
public interface DoTransactionAsyncCallback {

    void response(boolean result);

}
