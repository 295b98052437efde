/*
 * Serializable holder for a Long array of space ids and a result time. The no-argument constructor
 * leaves the array null and the time 0.
 */
package com.dorrevan.confluentis.attachments;

import java.io.Serializable;

public class FindUnusedAttachmentsGlobalResult implements Serializable {
	private static final long serialVersionUID = 1L;
    private Long[] unusedAttachmentsSpaces;
    private long resultTime;
    
    public FindUnusedAttachmentsGlobalResult() {
    }

    public FindUnusedAttachmentsGlobalResult(Long[] unusedAttachmentsSpaces, long resultTime) {
        this.unusedAttachmentsSpaces = unusedAttachmentsSpaces;
        this.resultTime = resultTime;
    }

    /**
     * Returns the stored array itself, so a caller who changes it changes this result.
     */
    public Long[] getUnusedAttachmentsSpaces() {return this.unusedAttachmentsSpaces;};
    public long getResultTime() {return this.resultTime;};
}
