// Stand-in for Confluence (stubs/): a plain in-memory version of the host API the plug-in calls.
package com.atlassian.sal.api.transaction;

/** Runs the callback; the in-memory model needs no transaction. */
public class TransactionTemplate {
	public <T> T execute(TransactionCallback<T> callback) {
		return callback.doInTransaction();
	}
}
