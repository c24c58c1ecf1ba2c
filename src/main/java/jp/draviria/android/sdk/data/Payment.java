/*
 * Holds one page of payment entries as mutable values. The entries sit under info rather than
 * list, as in Board and Minimail, alongside the same three paging fields and a foreign_id_type
 * string. Each Info is a flat set of strings for ids, prices, coin values, payment type, date
 * ranges, delete_flg and note, plus an Integer tpoint. Every field has a plain getter/setter pair
 * with no validation, conversion or copying, so values read back exactly as set and are null until
 * set.
 */
package jp.draviria.android.sdk.data;

import java.util.List;

public class Payment extends BaseNS {

    /**
     * The entries are reached through getInfo and setInfo, so code written against Board.getList
     * does not carry over. The getter returns the stored List itself, not a copy.
     */
    private List<Info> info;
    /**
     * page_now and max_page are boxed, so they are null when unset. Auto-unboxing a null value
     * into an int throws NullPointerException.
     */
    private Integer page_now;
    private Integer max_page;
    private Integer[] page_index;
    private String foreign_id_type;

    public void setInfo(List<Info> info) {
        this.info = info;
    }

    public List<Info> getInfo() {
        return info;
    }

    public Integer getPage_now() {
        return page_now;
    }

    public void setPage_now(Integer page_now) {
        this.page_now = page_now;
    }

    public Integer getMax_page() {
        return max_page;
    }

    public void setMax_page(Integer max_page) {
        this.max_page = max_page;
    }

    public Integer[] getPage_index() {
        return page_index;
    }

    public void setPage_index(Integer[] page_index) {
        this.page_index = page_index;
    }

    public String getForeign_id_type() {
        return foreign_id_type;
    }

    public void setForeign_id_type(String foreign_id_type) {
        this.foreign_id_type = foreign_id_type;
    }

    /**
     * Unlike Board.Info, Info holds no nested objects, only scalar values. So a shallow copy of it
     * shares no mutable state except through the strings, which are immutable.
     */
    public static class Info extends BaseNS {
        private String payment_id;
        private String product_id;
        /**
         * display_price and transaction_price are Strings, not numbers. Any arithmetic, such as
         * taking the difference of the two, needs parsing by the caller first, and nothing here
         * checks their format.
         */
        private String display_price;
        private String transaction_price;
        private String tax_service;
        private String payment_name;
        private String app_id;
        private String coin_id;
        private String coin_issue;
        private String payment_type;
        /**
         * Effective and display dates come as start/end String pairs. Nothing here parses them or
         * checks that a start comes before its end.
         */
        private String effective_start_date;
        private String effective_end_date;
        private String display_start_date;
        private String display_end_date;
        private String last_update;
        private String entry_date;
        private String delete_flg;
        private String note;
        /**
         * tpoint is the only numeric field in Info. As an Integer it is null when unset, so int t
         * = info.getTpoint() throws NullPointerException until a value is set.
         */
        private Integer tpoint;

        public String getPayment_id() {
            return payment_id;
        }

        public void setPayment_id(String payment_id) {
            this.payment_id = payment_id;
        }

        public String getProduct_id() {
            return product_id;
        }

        public void setProduct_id(String product_id) {
            this.product_id = product_id;
        }

        public String getDisplay_price() {
            return display_price;
        }

        public void setDisplay_price(String display_price) {
            this.display_price = display_price;
        }

        public String getTransaction_price() {
            return transaction_price;
        }

        public void setTransaction_price(String transaction_price) {
            this.transaction_price = transaction_price;
        }

        public String getTax_service() {
            return tax_service;
        }

        public void setTax_service(String tax_service) {
            this.tax_service = tax_service;
        }

        public String getPayment_name() {
            return payment_name;
        }

        public void setPayment_name(String payment_name) {
            this.payment_name = payment_name;
        }

        public String getApp_id() {
            return app_id;
        }

        public void setApp_id(String app_id) {
            this.app_id = app_id;
        }

        public String getCoin_id() {
            return coin_id;
        }

        public void setCoin_id(String coin_id) {
            this.coin_id = coin_id;
        }

        public String getCoin_issue() {
            return coin_issue;
        }

        public void setCoin_issue(String coin_issue) {
            this.coin_issue = coin_issue;
        }

        public String getPayment_type() {
            return payment_type;
        }

        public void setPayment_type(String payment_type) {
            this.payment_type = payment_type;
        }

        public String getEffective_start_date() {
            return effective_start_date;
        }

        public void setEffective_start_date(String effective_start_date) {
            this.effective_start_date = effective_start_date;
        }

        public String getEffective_end_date() {
            return effective_end_date;
        }

        public void setEffective_end_date(String effective_end_date) {
            this.effective_end_date = effective_end_date;
        }

        public String getDisplay_start_date() {
            return display_start_date;
        }

        public void setDisplay_start_date(String display_start_date) {
            this.display_start_date = display_start_date;
        }

        public String getDisplay_end_date() {
            return display_end_date;
        }

        public void setDisplay_end_date(String display_end_date) {
            this.display_end_date = display_end_date;
        }

        public String getDelete_flg() {
            return delete_flg;
        }

        public void setDelete_flg(String delete_flg) {
            this.delete_flg = delete_flg;
        }

        public String getEntry_date() {
            return entry_date;
        }

        public void setEntry_date(String entry_date) {
            this.entry_date = entry_date;
        }

        public String getLast_update() {
            return last_update;
        }

        public void setLast_update(String last_update) {
            this.last_update = last_update;
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public Integer getTpoint() {
            return tpoint;
        }

        public void setTpoint(Integer tpoint) {
            this.tpoint = tpoint;
        }
    }
}
