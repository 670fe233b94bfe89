/*
 * Base hooks for tracking upload progress by file path: each on-method does nothing or returns
 * null, so a subclass overrides only the hooks it needs.
 */
package com.gardevio.transfer;

import java.util.Hashtable;
import java.util.Vector;

public class UploadInfoCallBack {
	public Hashtable parameters = new Hashtable();
	
	public void setParameters(Hashtable parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * parameters maps a name to a Vector of strings; the last value wins, and an absent or empty
	 * entry gives null.
	 */
	public String getParameter(String name) {
		Vector values = (Vector)parameters.get(name);
		if ((values == null) || (values.size() == 0)) {
			return null;
		}
		String value = (String)values.elementAt(values.size() - 1);

		return value;
	}	
	
	public void onCreateUploadInfo(String filePath, long fileSize) {
		// virtual
	}
	
	public void onInsertUploadInfo(String filePath, long origStartOffset, long startOffset, long endOffset, long writeSize) {
		// virtual
	}
	
	public String onLoadUploadInfo(String filePath, long fileSize) {
		// virtual
		return null;
	}
	
	public void onRemoveUploadInfo(String filePath) {
		// virtual
	}
	
	public String onChangeServerFilePath(String serverFilePath) {
		// virtual
		return null;
	}
}
