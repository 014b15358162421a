/*
 * Groups a supplier number and name with a purchase order number and an internal order reference,
 * all set once in the constructor, where the Name parameter fills supplierName.
 */
package com.quadarix.app.mono.deliveries;

public class OrderPurchaseObject {
    int supplierNo;
    String orderPurchaseNo;
    String internalOrderRef;
    String supplierName;
    public OrderPurchaseObject(int supplierNo, String orderPurchaseNo, String internalOrderRef, String Name) {
        this.supplierNo = supplierNo;
        this.orderPurchaseNo = orderPurchaseNo;
        this.internalOrderRef = internalOrderRef;
        this.supplierName = Name;
    }
}
