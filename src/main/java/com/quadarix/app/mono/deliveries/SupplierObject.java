/*
 * Holds a supplier's number and name, plus three counts that the constructor sets but that have no
 * getters here.
 */
package com.quadarix.app.mono.deliveries;

public class SupplierObject {
    private int supplierNo;
    private String name;
    private int siteCount;
    private int purchaseCount;
    private int receiptCount;

    public SupplierObject(int supplierNo, String name, int siteCount, int purchaseCount, int receiptCount) {
        this.supplierNo = supplierNo;
        this.name = name;
        this.siteCount = siteCount;
        this.purchaseCount = purchaseCount;
        this.receiptCount = receiptCount;
    }

    public String getName() {
        return name;
    }

    public int getSupplierNo() {
        return supplierNo;
    }

    /**
     * Returns only the name, so any view that shows this object as text displays the supplier
     * name.
     */
    @Override
    public String toString() {
        return name;
    }
}
