/*
 * Data record for one incident. An incident counts as closed when closedBy is non-null and not
 * blank, which is the test CloseFragment applies. setClosedBy is the only setter, so every other
 * field is fixed at construction.
 */
package com.quadarix.app.mono.occurrences;

public class IncidentNewObject
{

    String closedBy;
    String incidentDtm;
    String incidentType;
    String severity;
    String summary;
    String updatedDtm;
    String siteCode;
    String areaCode;
    boolean isLocallysetToClosed = false;

    /**
     * siteCode and incidentDtm together also form the photo-name prefix in
     * AddDeliveryPictureActivity.
     */
    public IncidentNewObject(String siteCode, String incidentDtm, String incidentType, String severity, String summary, String closedBy, String updatedDtm, String areaCode)
    {
        this.siteCode = siteCode;
        this.incidentDtm = incidentDtm;
        this.incidentType = incidentType;
        this.severity = severity;
        this.summary = summary;
        this.closedBy = closedBy;
        this.updatedDtm = updatedDtm;
        this.areaCode = areaCode;
    }

    public String getAreaCode()
    {
        return areaCode;
    }

    public String getClosedBy()
    {
        return closedBy;
    }

    public String getIncidentDtm()
    {
        return incidentDtm;
    }

    public String getIncidentType()
    {
        return incidentType;
    }

    public String getSeverity()
    {
        return severity;
    }

    public String getSiteCode()
    {
        return siteCode;
    }

    public String getSummary()
    {
        return summary;
    }

    public String getUpdatedDtm()
    {
        return updatedDtm;
    }

    public void setClosedBy(String closedBy)
    {
        this.closedBy = closedBy;
    }
}
