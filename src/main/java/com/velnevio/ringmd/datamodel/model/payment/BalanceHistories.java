/*
 * Holds a list of balance history entries alongside text totals for the balance, credits and
 * debits.
 */
package com.velnevio.ringmd.datamodel.model.payment;

import java.util.ArrayList;
import java.util.List;

public class BalanceHistories {
    private List<BalanceHistory> balance_histories;
    private String balance_total;
    private String credit_total;
    private String debit_total;

    public List<BalanceHistory> getBalanceHistories() {
        // A null list is replaced once by an empty ArrayList that is kept in the field, so later
        // calls return that same mutable list.
        if (balance_histories == null) {
            balance_histories = new ArrayList<>();
        }
        return balance_histories;
    }

    public String getCreditTotal() {
        return credit_total;
    }
}
