/*
 * Serializable holder for a Long array of attachment ids and a result time. The no-argument
 * constructor leaves the array null and the time 0.
 */
package com.dorrevan.confluentis.attachments;

import java.io.Serializable;

public class FindUnusedAttachmentsSpaceResult implements Serializable {
	private static final long serialVersionUID = 1L;
    private Long[] unusedAttachments;
    private long resultTime;
    
    public FindUnusedAttachmentsSpaceResult() {
    }

    public FindUnusedAttachmentsSpaceResult(Long[] unusedAttachments, long resultTime) {
        this.unusedAttachments = unusedAttachments;
        this.resultTime = resultTime;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public Long[] getUnusedAttachments() {return this.unusedAttachments;};
    public long getResultTime() {return this.resultTime;};
}
