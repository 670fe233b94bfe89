/*
 * Process-wide registry that maps each transferId to its reporting thread. setTransferInfo starts
 * a thread the first time it sees an id. If the mapped thread has already ended, it installs and
 * starts a new one before forwarding the bytes. The other methods read the cancel flag and the
 * byte total from the mapped thread, and every public method is synchronized on the single
 * instance.
 */
package com.gardevio.mrt;

import java.util.HashMap;
import java.util.Map;

public class MrtTransferThreadManager {
	private Map transferInfo = new HashMap();
	
	private MrtTransferThreadManager() {
	}
	
	/**
	 * The holder class creates the instance on the first getInstance call, and class
	 * initialization ensures there is only one across threads.
	 */
	private static class LazyHolder { 
		private static final MrtTransferThreadManager INSTANCE = new MrtTransferThreadManager();
	 } 
	 
	public static MrtTransferThreadManager getInstance() { 
		return LazyHolder.INSTANCE; 
	} 

	synchronized public void setTransferInfo(String targetUrl, String transferId, String fileId, String fileName, long fileSize, long transferSize) {
		if ( transferId != null && targetUrl != null  && !targetUrl.isEmpty() && !transferId.isEmpty() ) {
			MrtTransferThread mrtTransferThread;
			
			if (!transferInfo.containsKey(transferId)) {
				mrtTransferThread = new MrtTransferThread(targetUrl);
				transferInfo.put(transferId, mrtTransferThread);
				mrtTransferThread.start();
			}
		
			// An existing thread keeps the URL it was created with; a later targetUrl matters only
			// when a thread is created.
			mrtTransferThread = (MrtTransferThread)transferInfo.get(transferId);
			
			// A finished thread is replaced by a new one for the same transfer
			if (!mrtTransferThread.isAlive()) {
				// The replacement first receives the file with 0 bytes, which only registers its
				// record. It then counts from this call's transferSize, so its total restarts
				// instead of carrying over the old one.
				long preTransferSize = 0;
				
				if (!mrtTransferThread.isTransferCompleted()) {
					mrtTransferThread.getTransferSize();
				}
				
				mrtTransferThread = new MrtTransferThread(targetUrl);
				transferInfo.put(transferId, mrtTransferThread);
				mrtTransferThread.setTransferInfo(transferId, fileId, fileName, fileSize, preTransferSize);
				mrtTransferThread.start();
			}
			
			mrtTransferThread.setTransferInfo(transferId, fileId, fileName, fileSize, transferSize);
		}
	}
	
	synchronized public boolean isTransferCancel(String transferId) {
		boolean isTransferCancel = false;
		if ( transferId != null && !transferId.isEmpty() ) {
			
			if (transferInfo.containsKey(transferId)) {
				MrtTransferThread mrtTransferThread = (MrtTransferThread)transferInfo.get(transferId);
				isTransferCancel = mrtTransferThread.isTransferCancel();
				
			}
		}
		
		return isTransferCancel;
	}
		
	/**
	 * An unknown id yields transferSize 0, and the id is written into the JSON text as given.
	 */
	synchronized public String getTransferInfo(String transferId) {
		long transferSize = 0;
		
		if (transferInfo.containsKey(transferId)) {
			MrtTransferThread mrtTransferThread = (MrtTransferThread)transferInfo.get(transferId);
			transferSize = mrtTransferThread.getTransferSize();			
		}

		return new StringBuffer("{\"transferId\" : \"").append(transferId).append("\", \"transferSize\" : ").append(transferSize).append("}").toString();
	}
}
