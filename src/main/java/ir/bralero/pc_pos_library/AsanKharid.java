/*
 * Holds an invoice number and a list of installments that a TYPE_ASAN_KHARID request carries, both
 * for validation and for packing.
 */
package ir.bralero.pc_pos_library;

import java.util.ArrayList;

public class AsanKharid {

    private String invoiceNumber = "";
    private ArrayList<Installment> installmentArrayList = new ArrayList<>();

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public ArrayList<Installment> getInstallmentArrayList() {
        // Returns the list itself, so callers such as PcPosRequestTest.asanKharid add installments
        // to it in place.
        return installmentArrayList;
    }

    public void setInstallmentArrayList(ArrayList<Installment> installmentArrayList) {
        this.installmentArrayList = installmentArrayList;
    }

}
