/*
 * Plain mutable record of one device's cloud entry: nickname, UID, viewing account and password,
 * place, detail and location. All are strings that the constructor sets in parameter order, and
 * they stay public afterwards.
 */
package com.solnovan.P2PCam264.DeviceOnCloud;

public class OnCloudDeviceInfo
{
	public String	NickName;
	public String	UID;
	public String	View_Account;
	public String	View_Password;
	public String	Place;
	public String   Detail;
	public String Location;
	
	public OnCloudDeviceInfo(String NickName,String UID,String View_Account,String View_Password,
			String Place,String Detail,String Location)
	{
		this.NickName=NickName;
		this.UID=UID;
		this.View_Account=View_Account;
		this.View_Password=View_Password;
		this.Place=Place;
		this.Detail=Detail;
		this.Location=Location;
	}
}
