/*
 * Holds one installment as a date string of exactly eight characters and an amount. The getters
 * cut that date at fixed offsets, 0–4 for the year, 4–6 for the month and 6–8 for the day, and
 * return "" while no date is set.
 */
package ir.bralero.pc_pos_library;

public class Installment {

    private String date = "";
    /**
     * Stays -1 until an amount is set.
     */
    private long amount = -1;

    public String getFormattedDate() {
        if (!date.equals("")) {
            // The text "abcdefgh" becomes "abcd/ef/gh".
            return (date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8));
        } else {
            return "";
        }
    }

    public String getYear() {
        if (!date.equals("")) {
            return (date.substring(0, 4));
        } else {
            return "";
        }
    }

    public String getMounth() {
        if (!date.equals("")) {
            return (date.substring(4, 6));
        } else {
            return "";
        }
    }

    public String getDay() {
        if (!date.equals("")) {
            return (date.substring(6, 8));
        } else {
            return "";
        }
    }

    public String getDate() {
        return date;
    }

    public boolean setDate(String date) {
        // Only the length is checked, so any eight characters are accepted. A rejected value
        // leaves the previous date as it was.
        if (date == null || date.length() != 8) {
            return false;
        }
        this.date = date;
        return true;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public boolean setAmount(String amount) {
        try {
            // Long.valueOf throws on null or non-numeric text. In that case false is returned and
            // the previous amount is kept.
            this.amount = Long.valueOf(amount);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

}
