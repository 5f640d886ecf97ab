/*
 * Describes a single balance history entry with ids, a credit flag, amounts and a creation time
 * kept as strings, and a linked PackageRequest; only the converted amount, creation time and
 * package request have getters.
 */
package com.velnevio.ringmd.datamodel.model.payment;

public class BalanceHistory {
    private long id;
    private boolean credit;
    private String converted_amount;
    private String created_at;
    private long user_balance_id;
    private String name;
    private String reference;
    private long source_id;
    private String source_type;
    private String amount;
    private com.velnevio.ringmd.datamodel.model.PackageRequest package_request;

    public String getConvertedAmount() {
        return converted_amount;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public com.velnevio.ringmd.datamodel.model.PackageRequest getPackageRequest() {
        return package_request;
    }
}
