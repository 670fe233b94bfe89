/*
 * Per-file progress record kept by a transfer thread: a fixed id, name and size, a running byte
 * total, and a completion flag that is set once the total reaches the size.
 */
package com.gardevio.mrt;

public class MrtTransferInfo {
	private String fileId = new String();
	private String fileName = new String();
	private long fileSize = 0;
	private long transferSize = 0;
	private boolean transferCompleted = false;
	private boolean mrtSendCompleted = false;
	
	public MrtTransferInfo(String fileId, String fileName, long fileSize) {
		this.fileId = fileId;
		this.fileName = fileName;
		this.fileSize = fileSize;
	}
	
	public String getFileId() {
		return fileId;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public long getTransferSize() {
		return transferSize;
	}
	
	/**
	 * Completion needs the sum to equal fileSize exactly. Size 100 with chunks 60 and 40
	 * completes, while 60 and 50 overshoot to 110 and never do.
	 */
	public void incTransferSize(long transferSize) {

		this.transferSize += transferSize;
		
		if (fileSize == this.transferSize) {
			transferCompleted = true;
		}
	}
	
	public boolean isTransferCompleted() {
		return transferCompleted;
	}
	
	public void setTransferCompleted(boolean transferCompleted) {
		this.transferCompleted = transferCompleted;
	}

	public boolean isMrtSendCompleted() {
		return mrtSendCompleted;
	}

	public void setMrtSendCompleted(boolean mrtSendCompleted) {
		this.mrtSendCompleted = mrtSendCompleted;
	}
}
