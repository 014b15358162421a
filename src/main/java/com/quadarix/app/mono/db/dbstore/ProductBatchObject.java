/*
 * A Product extended with batch details that ProductBatchRS builds from one site_product_batch_v
 * row. The getters expose the batch number, category name, open flag, last update time and a
 * sample size that is never below 1 when the stored value is 0.
 */
package com.quadarix.app.mono.db.dbstore;

import com.quadarix.app.mono.cooking_and_chilling.Product;

import java.io.Serializable;

public class ProductBatchObject extends Product implements Serializable {
    String batchNo;
    String categoryName;
    boolean batchIsOpen;
    int batchSampleSize;
    int shelfLifeMinutes;
    String createdDateTime;
    String createdBy;
    String updatedDateTime;
    String updatedBy;

    /**
     * The parameter order puts shelfLifeMinutes before batch_sample_size, which differs from the
     * field order. It matches ProductBatchRS columns 7 and 8, so the two must change together.
     */
    public ProductBatchObject(int category_id, String product_name, int product_id, String batch_no, boolean batch_isOpen,
                              String categoryName, int shelfLifeMinutes, int batch_sample_size,
                              String createdDateTime, String createdBy, String updatedDateTime, String updatedBy) {
        super(category_id, product_name, product_id);
        this.batchNo = batch_no;
        this.categoryName = categoryName;
        this.batchIsOpen = batch_isOpen;
        this.batchSampleSize = batch_sample_size;
        this.shelfLifeMinutes = shelfLifeMinutes;
        this.createdDateTime = createdDateTime;
        this.createdBy = createdBy;
        this.updatedDateTime = updatedDateTime;
        this.updatedBy = updatedBy;
    }

    public String getBatchNo() {
        return batchNo;
    }

    /**
     * A stored size of 0 is reported as 1, so callers always sample at least one item in that
     * case. For example, 0 becomes 1 and 5 stays 5.
     */
    public int getSampleSize() {
        if (batchSampleSize == 0)
            return 1;
        else
            return batchSampleSize;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getUpdatedDateTime() {
        return updatedDateTime;
    }

    public boolean isBatchOpen() {
        return batchIsOpen;
    }
}
