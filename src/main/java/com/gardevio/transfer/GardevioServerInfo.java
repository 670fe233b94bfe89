/*
 * Holds five text fields describing a server (host, id, group id, latitude, longitude) and renders
 * them as a block of tagged lines. Values can be filled through the full constructor, the
 * individual setters or set(), and runAction reads whatever is current at call time.
 */
package com.gardevio.transfer;

public class GardevioServerInfo
{
	/**
	 * Every field starts as an empty string, so an unset field renders as an empty element, while
	 * an explicitly passed null renders as the text "null" through string concatenation.
	 */
	protected String serverHost = "";
	protected String serverId = "";
	protected String serverGroupId = "";
	/**
	 * Coordinates are stored as strings, not numbers, and are never parsed or range-checked.
	 */
	protected String serverLatitude = "";
	protected String serverLongitude = "";
	
	public GardevioServerInfo()
	{
	}
	
	public GardevioServerInfo(String serverHost, String serverId, String serverGroupId, String serverLatitude, String serverLongitude)
	{
		this.serverHost = serverHost;
		this.serverId = serverId;
		this.serverGroupId = serverGroupId;
		this.serverLatitude = serverLatitude;
		this.serverLongitude = serverLongitude;
	}
	
	public String getServerHost()
	{
		return serverHost;
	}

	public void setServerHost(String serverHost)
	{
		this.serverHost = serverHost;
	}
	
	public String getServerId()
	{
		return serverId;
	}

	public void setServerId(String serverId)
	{
		this.serverId = serverId;
	}
	
	public String getServerGroupId()
	{
		return serverGroupId;
	}

	public void setServerGroupId(String serverGroupId)
	{
		this.serverGroupId = serverGroupId;
	}
	
	public String getServerLatitude()
	{
		return serverLatitude;
	}

	public void setServerLatitude(String serverLatitude)
	{
		this.serverLatitude = serverLatitude;
	}
	
	public String getServerLongitude()
	{
		return serverLongitude;
	}

	public void setServerLongitude(String serverLongitude)
	{
		this.serverLongitude = serverLongitude;
	}
	
	/**
	 * Overwrites all five fields in one call, matching the full constructor, so an existing
	 * instance can be reused.
	 */
	public void  set(String serverHost, String serverId, String serverGroupId, String serverLatitude, String serverLongitude)
	{
		this.serverHost = serverHost;
		this.serverId = serverId;
		this.serverGroupId = serverGroupId;
		this.serverLatitude = serverLatitude;
		this.serverLongitude = serverLongitude;
	}
	
	/**
	 * Emits one element per line in a fixed order with no enclosing root element, inserting values
	 * as given; for example, a host of "a" gives the first line "<server_host>a</server_host>".
	 */
	public String runAction()
	{
		String returnValue = "<server_host>" + serverHost + "</server_host>\n" + 
							"<server_id>" + serverId + "</server_id>\n" + 
							"<server_groupid>" + serverGroupId + "</server_groupid>\n" +
							"<server_latitude>" + serverLatitude + "</server_latitude>\n" + 
							"<server_longitude>" + serverLongitude + "</server_longitude>\n";

		return returnValue;
	}
}
