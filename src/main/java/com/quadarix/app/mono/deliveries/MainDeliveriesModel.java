/*
 * Holds one saved delivery entry: the chosen supplier, category and product with their ids and
 * names, a use-by value, and a temperature reading with probe number, process, range and comment.
 * It also holds the query string that submit sends to the outgoing service, and an out-of-range
 * flag. All fields are set once in the constructor, and there are no setters. Getters exist only
 * for the displayed names, reference number, temperature, action name, query and out-of-range
 * flag.
 */
package com.quadarix.app.mono.deliveries;

public class MainDeliveriesModel {


    private String referenceNumber;
    private String supplierName;
    private String useBy;
    private String categoryName;
    private String productName;
    private String actionName;
    /**
     * A boxed Double; the list treats exactly 0.0 as "no reading" and hides the temperature line.
     */
    private Double temperature;
    private String process;
    private String matric;
    private String range;
    private String comment;
    /**
     * Passed unchanged to OutgoingService as the "query" extra when the deliveries are submitted.
     */
    private String queryDetail;
    private int supplierNo;
    private int categoryId;
    private int productId;
    private int handprobeNo;
    /**
     * True marks a reading outside the range; the list then shows its temperature in red instead
     * of green.
     */
    private boolean outrange;


    /**
     * The parameter order differs from the field order; queryDetails fills queryDetail and out
     * fills outrange.
     */
    public MainDeliveriesModel(String referenceNumber, int supplierNo, String supplierName, int categoryId, String categoryName, int productId, String productName, String useBy, Double temperature, int handprobeNo, String process, String matric, String range, String comment, String queryDetails, String actionName, boolean out) {
        this.referenceNumber = referenceNumber;
        this.supplierNo = supplierNo;
        this.supplierName = supplierName;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.productId = productId;
        this.productName = productName;
        this.useBy = useBy;
        this.temperature = temperature;
        this.handprobeNo = handprobeNo;
        this.process = process;
        this.matric = matric;
        this.range = range;
        this.comment = comment;
        this.queryDetail = queryDetails;
        this.actionName = actionName;
        this.outrange = out;
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * properties getter methods
     */
    public String getCategoryName() {
        return categoryName;
    }
    public String getProductName() {
        return productName;
    }
    public String getQueryDetail() { return queryDetail; }
    public String getReferenceNumber() { return referenceNumber; }
    public String getSupplierName() { return supplierName;}
    public Double getTemperature() { return temperature;}
    public boolean isOutrange() {
        return outrange;
    }
}
