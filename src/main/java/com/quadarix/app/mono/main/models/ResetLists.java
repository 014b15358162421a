/*
 * Empties the static data stores shared through BaseTaskService, plus the location action store
 * held by TaskService. Later reads therefore start empty until something loads the stores again.
 * Constructing an instance performs the reset at once, and resetLists can be called again on the
 * same instance. Unlike TaskService.resetSiteObjects, it leaves the application-level lists in
 * MonikaApplication untouched.
 */
package com.quadarix.app.mono.main.models;

import com.quadarix.app.mono.main.BaseTaskService;
import com.quadarix.app.mono.main.TaskService;
import com.quadarix.app.mono.utils.LogUtils;

public class ResetLists {

    public ResetLists() {
        resetLists();
    }

    public void resetLists() {
        LogUtils.log("Sam Reset List");
        // Each clear acts on a shared static object, so every screen or service that reads these
        // stores sees them empty from this point on.
        BaseTaskService.taskOccurrencePrimeRS.clear();
        BaseTaskService.productBatchRS.clear();
        BaseTaskService.acceptConditionRS.clear();
        BaseTaskService.allergenRS.clear();
        BaseTaskService.areaRS.clear();
        BaseTaskService.areaTagRS.clear();
        BaseTaskService.batchRS.clear();
        BaseTaskService.categoryRS.clear();
        BaseTaskService.containerTypeRS.clear();
        BaseTaskService.handprobeActionRS.clear();
        BaseTaskService.handprobeCategoryRS.clear();
        BaseTaskService.handprobeNonContactRS.clear();
        BaseTaskService.handprobeProductRS.clear();
        BaseTaskService.handprobeReadingRS.clear();
        BaseTaskService.handprobeRS.clear();
        BaseTaskService.incidentCommentRS.clear();
        BaseTaskService.incidentRS.clear();
        BaseTaskService.incidentTypeRS.clear();
        BaseTaskService.procedureRS.clear();
        BaseTaskService.productAllergenCardRS.clear();
        BaseTaskService.productAllergenRS.clear();
        BaseTaskService.productFridgeRS.clear();
        BaseTaskService.productAll.clear();
        BaseTaskService.purchaseOrderProductRS.clear();
        BaseTaskService.purchaseOrderRS.clear();
        BaseTaskService.rangeRS.clear();
        BaseTaskService.rejectReasonRS.clear();
        BaseTaskService.severityRS.clear();
        BaseTaskService.supplierCategoryRS.clear();
        BaseTaskService.supplierProductRS.clear();
        BaseTaskService.supplierRS.clear();
        BaseTaskService.taskActionRS.clear();
        BaseTaskService.actionRS.clear();
        BaseTaskService.topicsRS.clear();
        BaseTaskService.userQualificationRS.clear();
        BaseTaskService.userRS.clear();
        BaseTaskService.usersListNoSiteRS.clear();
        BaseTaskService.usersListRS.clear();

        BaseTaskService.alarmCurrentRS.clear();
        BaseTaskService.alarmPastRS.clear();

        BaseTaskService.areaPrimeRS.clear();
        TaskService.locationActionRS.clear();

        // An empty sensor store makes StorageFunction.openEquipmentMonitoring show its "no
        // sensors" toast instead of opening the monitoring screen.
        BaseTaskService.sensorRS.clear();
    }
}
