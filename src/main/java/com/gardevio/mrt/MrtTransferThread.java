/*
 * Background reporter for one transfer. Other threads add received bytes and file records through
 * setTransferInfo, while run wakes about once a second and POSTs the progress to targetUrl as form
 * data. Each report carries only the bytes added since the previous report, plus every file whose
 * record is complete; those records are dropped after a 2xx reply. The loop stops when the total
 * has not changed for over five seconds, or when the completed or cancel flag is set, either by a
 * setter or by the server's reply text.
 */
package com.gardevio.mrt;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class MrtTransferThread extends Thread {
	private String transferId = new String();
	private String targetUrl = new String();
	/**
	 * Random for each instance and sent as serverUuid, so a replacement thread for the same
	 * transfer reports under a new value.
	 */
	private String uuid = UUID.randomUUID().toString();
	private volatile long transferSize = 0;
	/**
	 * preTransferSize is touched only by run, for idle detection; preSendTransferSize is touched
	 * only by send, to compute the reported delta.
	 */
	private long preTransferSize = 0;
	private long preSendTransferSize = 0;
	private long lastUpdateTime = System.currentTimeMillis();
	/**
	 * A concurrent map, because send iterates and removes entries while setTransferInfo may add
	 * them from another thread.
	 */
	private Map transferInfo = new ConcurrentHashMap();
	private volatile boolean transferCancel = false;
	private volatile boolean transferCompleted = false;
	
	public MrtTransferThread(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	
	synchronized public String getTransferId() {
		return transferId;
	}
	
	/**
	 * Adds the bytes to the running total and to the file's record, creating the record on the
	 * first call for a fileId. transferId is overwritten on every call.
	 */
	synchronized public void setTransferInfo(String transferId, String fileId, String fileName, long fileSize, long transferSize) {
		this.transferId = transferId;
		this.transferSize += transferSize;
		
		MrtTransferInfo mrtTransferInfo = null;
		if (!transferInfo.containsKey(fileId)) {
			mrtTransferInfo = new MrtTransferInfo(fileId, fileName, fileSize);
			transferInfo.put(fileId, mrtTransferInfo);
		}

		mrtTransferInfo = (MrtTransferInfo)transferInfo.get(fileId);
		mrtTransferInfo.incTransferSize(transferSize);	
	}
	
    public void run()
    {
		// Any change in the total resets the idle clock. With one-second sleeps, the thread ends
		// about five to six passes after the last change, once more than 5000 ms have passed. The
		// first pass sends at once.
		while(true) {
			
			// 전송이 있는 경우 마지막 전송 시간을 갱신한다.
	        if (preTransferSize != transferSize) {
	        	preTransferSize = transferSize;
	        	lastUpdateTime = System.currentTimeMillis();
	        } else {
	        	long now = System.currentTimeMillis();
	        	if ((now - lastUpdateTime) > 5000) {
	        		break;
	        	}
	        }

 
	        // 취소 요청 및 전송이 완료된 경우 쓰레드를 종료한다.
	        if (isTransferCompleted() || isTransferCancel()) {
	        	break;
	        }
	        
	        // 결과를 MRT에 전달한다.
	        send();
	        
			// An interrupt only prints the trace and the loop keeps running, so the thread stops
			// only through the flags or the idle timeout.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 	
		}
	}
	
	synchronized public long getTransferSize() {
		return transferSize;
	}
	
	synchronized public void setTransferSize(long transferSize) {
		this.transferSize = transferSize;
	}
	
	public boolean isTransferCancel() {
		return transferCancel;
	}

	public void setTransferCancel(boolean transferCancel) {
		this.transferCancel = transferCancel;
	}

	public boolean isTransferCompleted() {
		return transferCompleted;
	}

	public void setTransferCompleted(boolean transferCompleted) {
		this.transferCompleted = transferCompleted;
	}
	
	private boolean send() {
		boolean result = false;
		
		if (!targetUrl.isEmpty()) {
			try {
				URL url = new URL(targetUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("POST"); // HTTP POST 메소드 설정
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setDoOutput(true);
				
		        String action = "DownloadStatus";
				// The delta is marked as sent before the request goes out. For example, a total of
				// 5000 after a previous 3000 reports 2000. If the request then fails, those 2000
				// bytes are not included in later reports.
				long nowTransferSize = transferSize - preSendTransferSize;
				preSendTransferSize += nowTransferSize;
				
		        String mrtTransferInfo = new StringBuffer("{\"action\":\"").append(action)
		        		.append("\", \"transferId\":\"").append(transferId)
		        		.append("\", \"serverUuid\":\"").append(uuid)
		        		.append("\", \"transferSize\":").append(nowTransferSize).append("}").toString();
		        
		        Vector sendFileId = new Vector(); 
		        String fileList = "[";
		        Iterator iter = transferInfo.entrySet().iterator();
		        boolean first = true;
		        while (iter.hasNext()) {
		            Map.Entry entry = (Map.Entry) iter.next();
		            MrtTransferInfo downloadFileInfo = (MrtTransferInfo)entry.getValue();
		            
		            // Only completed files are listed; records still in progress stay in the map
		            // and out of the list.
		            if (downloadFileInfo.isTransferCompleted()) {
		            	
		            	if (first) {
		            		first = false;
		            	} else {
		            		fileList = new StringBuffer(fileList).append(",").toString();
		            	}

		            	// 처리완료된 파일 정보 삭제를 위한 준비
	            		sendFileId.add(downloadFileInfo.getFileId());
	            		
		            	String fileInfo = new StringBuffer("{\"FileId\":\"").append(downloadFileInfo.getFileId()).append("\", \"DownloadFileName\":\"")
		            			.append(downloadFileInfo.getFileName()).append("\", \"FileSize\":").append(downloadFileInfo.getFileSize())
		            			.append(", \"Status\":\"Completed\"}").toString();
		            	fileList = new StringBuffer(fileList).append(fileInfo).toString();
		            }
		        }
		        
		        fileList = new StringBuffer(fileList).append("]").toString();

		        //payload
		        HashMap params = new HashMap();
		        params.put("_action", action);
		        params.put("_jsonData", mrtTransferInfo);
		        params.put("_fileList", fileList);

		        String postData = getDataString(params);
		        
		        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
		        wr.writeBytes(postData);
		        wr.flush();
		        wr.close();
		        		        
		        int responseCode = con.getResponseCode();
		        
		        // Completed records are removed only on a 2xx status; otherwise they stay and are
		        // listed again on the next pass.
		        if((2 == (responseCode/100))){
		        	int index;
		        	for (index=0;index<sendFileId.size();index++) {
		        		transferInfo.remove(sendFileId.get(index));
		        	}		        	
		        }
		        
		        // For a status of 400 or above, getInputStream throws IOException, which is caught
		        // and printed, so no flag is read from that reply.
		        BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	            String inputLine;
	            StringBuffer response = new StringBuffer();
	            while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	            }
	            
	            in.close();
	            
	            // A plain substring match on the whole body. Cancel is tested first, so a reply
	            // containing both words sets only the cancel flag.
	            if (response.toString().contains("transferCancel")) {
	            	transferCancel = true;
	            } else if (response.toString().contains("transferComplete")) {
	            	transferCompleted = true;
	            }
	            
	            result = true;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		}
		
		return result;
	}
	
	/**
	 * Builds an application/x-www-form-urlencoded body. Pairs follow HashMap iteration order, not
	 * insertion order. Spaces become %20 instead of the '+' that URLEncoder emits, while a literal
	 * '+' is already %2B and is left intact.
	 */
	private String getDataString(HashMap params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            
            if (first) {
                first = false;
            } else {
                result.append("&");
            }

            result.append(URLEncoder.encode((String)entry.getKey(), "UTF-8").replace("+", "%20"));
            result.append("=");
            result.append(URLEncoder.encode((String)entry.getValue(), "UTF-8").replace("+", "%20"));
        }

        return result.toString();
    }
}
