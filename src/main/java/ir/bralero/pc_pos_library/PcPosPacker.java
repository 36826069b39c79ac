package ir.bralero.pc_pos_library;

import java.nio.charset.Charset;
import java.util.Locale;

public class PcPosPacker {

    private PcPosRequest pcPosRequest;

    public PcPosPacker(PcPosRequest pcPosRequest) {
        this.pcPosRequest = pcPosRequest;
    }

    public boolean isRequestValid() {
        return pcPosRequest.validation();
    }

    public byte[] packRequest() {
        byte[] packedRequest = null;
        try {
            StringBuilder output = new StringBuilder();

            // Start marker
            if (pcPosRequest.getPcPosVersion() == PcPosRequest.PC_POS_27_VERSION) {
                output.append((char) PcPosRequest.PC_POS_27_START_BYTE);
            } else if (pcPosRequest.getPcPosVersion() == PcPosRequest.PC_POS_28_VERSION) {
                output.append("\u0002");
            }

            // PC_POS Serial Number
            output.append(pcPosRequest.getSerialNo());
            output.append("|");
            // PC_POS Merchant Count
            output.append(pcPosRequest.getMerchantCount());
            output.append("|");
            // PC_POS Merchant Code
            output.append(pcPosRequest.getMerchantId());
            output.append("|");
            // PC_POS Terminal Code
            output.append(pcPosRequest.getTerminalId());
            output.append("|");
            // PC_POS Transaction Type
            output.append(pcPosRequest.getType());
            output.append("|");
            // PC_POS Transaction Amount
            output.append(pcPosRequest.getAmount());
            output.append("|");
            // PC_POS Transaction ID
            output.append(pcPosRequest.getPaymentId());

            // Sub data is only sent for types other than Asankharid (8)
            if (pcPosRequest.getType() != PcPosRequest.TYPE_ASAN_KHARID) {
                // PC_POS Service Count
                output.append("|");
                output.append(pcPosRequest.getServiceCount());
                output.append("|");
                // PC_POS Service Code
                output.append(pcPosRequest.getServiceNumber());
                output.append("|");
                // PC_POS Settlement Count
                output.append(pcPosRequest.getSettlementCount());
                output.append("|");
                // PC_POS Settlement Code
                output.append(pcPosRequest.getSettlementNumber());
                output.append("|");
                // PC_POS Part Of Money Count
                output.append(pcPosRequest.getParticipantCount());
                output.append("|");
                // PC_POS Part Of Money Amount
                output.append(pcPosRequest.getParticipantAmount());
                output.append("|");
                //PC_POS Bank Code
                output.append(pcPosRequest.getBankCode());
                output.append("|");
                // PC_POS Bill ID
                output.append(pcPosRequest.getBillId());
                output.append("|");
                // PC_POS Bill Payment Id
                output.append(pcPosRequest.getBillPaymentId());
            }

            if (pcPosRequest.getType() == PcPosRequest.TYPE_ASAN_KHARID) {

                //Installment Payment Data Packing
                StringBuilder installmentStringBuilder = new StringBuilder();
                installmentStringBuilder.append("|");
                int installmentCount = pcPosRequest.getAsankharid().getInstallmentArrayList().size();
                installmentStringBuilder.append(installmentCount);
                installmentStringBuilder.append("|");
                installmentStringBuilder.append(pcPosRequest.getAsankharid().getInvoiceNumber());
                installmentStringBuilder.append("|");
                Installment installmentTemp = null;
                for (int i = 0; i < installmentCount; i++) {
                    installmentTemp = pcPosRequest.getAsankharid().getInstallmentArrayList().get(i);
                    installmentStringBuilder.append(installmentTemp.getDate());
                    installmentStringBuilder.append(",");
                    installmentStringBuilder.append(installmentTemp.getAmount());
                    if (i != installmentCount - 1) {
                        installmentStringBuilder.append(",");
                    } else {
                        installmentStringBuilder.append("|");
                    }
                }

                // PC_POS Installment block length as three digits
                output.append("|");
                output.append(String.format(Locale.US, "%03d", (installmentStringBuilder.length() - 2)));
                output.append(installmentStringBuilder.toString());
            }

            if (pcPosRequest.hasChecksum()) {
                String removeZeroLeftTransactionId = "";
                // An all-zero payment id is left out of the checksum
                if (!pcPosRequest.getPaymentId().equals("000000000000000000")) {
                    // Strip the left zero padding of the payment id
                    removeZeroLeftTransactionId = Utils.removeZeroLeftPadding(pcPosRequest.getPaymentId());
                }
                // Unpadded amount followed by the unpadded payment id
                removeZeroLeftTransactionId = Utils.removeZeroLeftPadding(pcPosRequest.getAmount()) + removeZeroLeftTransactionId;

                String checksum = Utils.calculateChecksum(removeZeroLeftTransactionId);
                if (!checksum.equals("") && checksum.length() == 8) {
                    output.append("|");
                    output.append(checksum);
                }
            }


            // End marker
            if (pcPosRequest.getPcPosVersion() == PcPosRequest.PC_POS_27_VERSION) {
                output.append((char) PcPosRequest.PC_POS_27_END_BYTE);
            } else if (pcPosRequest.getPcPosVersion() == PcPosRequest.PC_POS_28_VERSION) {
                output.append("\u0004");
            }
            packedRequest = output.toString().getBytes(Charset.forName("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return packedRequest;
    }


}
