/*
 * Plain value holder for one delivery row, set through the constructor. It exposes supplier,
 * product, creation timestamp and order reference through getters, while container type and
 * quantity are kept only in fields.
 */
package com.quadarix.app.mono.management.daily_diary;

public class ReportDeliveryObject {

    String supplierName;
    String productName;
    String containerType;
    String quantity;
    String createdPurchaseDtm;
    String orderRef;


    public ReportDeliveryObject(String supplierName, String productName, String containerType, String quantity, String createdPurchaseDtm, String orderRef) {
        this.supplierName = supplierName;
        this.productName = productName;
        this.containerType = containerType;
        this.quantity = quantity;
        this.createdPurchaseDtm = createdPurchaseDtm;
        this.orderRef = orderRef;

    }

    public String getCreatedPurchaseDtm() {
        return createdPurchaseDtm;
    }

    public String getOrderRef() {
        return orderRef;
    }

    public String getProductName() {
        return productName;
    }

    public String getSupplierName() {
        return supplierName;
    }
}
