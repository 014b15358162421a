/*
 * Holds one comment on an incident, with its timestamps, incident type code and number; getters
 * expose every field except commentDtm.
 */
package com.quadarix.app.mono.occurrences;

public class CommentOccurrencesObject
{
    String comment;
    String commentDtm;
    String incidentTypeCode;
    String incidentDtm;
    String updatedDtm;
    int commentNo;

    /**
     * The parameter order (commentDtm before comment) differs from the field order, so callers
     * must pass the timestamp first.
     */
    public CommentOccurrencesObject(String commentDtm, String comment, String incidentTypeCode, String incidentDtm, String updatedDtm, int commentNo)
    {
        this.comment = comment;
        this.commentDtm = commentDtm;
        this.incidentTypeCode = incidentTypeCode;
        this.incidentDtm = incidentDtm;
        this.updatedDtm = updatedDtm;
        this.commentNo = commentNo;
    }

    public String getComment()
    {
        return comment;
    }

    public int getCommentNo()
    {
        return commentNo;
    }

    public String getIncidentDtm()
    {
        return incidentDtm;
    }

    public String getIncidentTypeCode()
    {
        return incidentTypeCode;
    }

    public String getUpdatedDtm()
    {
        return updatedDtm;
    }
}
