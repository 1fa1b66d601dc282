/*
 * Wraps one private SharedPreferences file in a process-wide instance created on first use. It
 * holds credentials, the remember flag, server details and several switches. Each setter takes a
 * fresh editor and commits synchronously, so the value is written when the call returns. Getters
 * fall back to fixed defaults: empty strings, false, or true for the welcome and reconnect flags.
 * The custom methods let callers use arbitrary keys in the same file.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.rentanor.opcn.App;

public class Pref {
	/**
	 * Built from App's context on the first getShareIns call, so all later callers share this one
	 * instance.
	 */
	private static Pref ShareIns = null;
	
	private SharedPreferences mPreference;
	/**
	 * Every setter replaces this with a new editor, so the one made in the constructor is never
	 * used for a write.
	 */
	private SharedPreferences.Editor mEditor;
	
	private final String CONFIG_FILE_NAME = "account_config";
	private final String Account_Id = "account_id";
	private final String Account_Password = "account_password";
	private final String Account_Remember = "account_remember";
	private final String Server_Id = "server_id";
	private final String Service_uuid = "service_mUUID";
	private final String Show_Welcome = "show_welcome";
	private final String IMSI = "IMSI";
	private final String AccPremium = "AccPremium";
	
	//For VPN
	private final String vpn_username = "vpn_username";	
	private final String vpn_password = "vpn_password";
	private final String protocol_udp = "protocol_udp";
	
	public static Pref getShareIns()
	{
		if(ShareIns==null)
			ShareIns = new Pref(App.getAppContext());
		return ShareIns;
	}
	
	public SharedPreferences getPreference()
	{
		return mPreference;
	}
	
	/**
	 * Because the constructor is public, other instances over the same file can exist beside the
	 * shared one.
	 */
	public Pref(Context context) {
		
		this.mPreference = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		this.mEditor = mPreference.edit();
	}
	
	public void setAccountRemember(boolean flag)
	{
		mEditor = mPreference.edit();
		mEditor.putBoolean(this.Account_Remember, flag);
		// commit writes before returning, so a read right after this call sees the new value.
		mEditor.commit();
	}
	
	public boolean isAccountRemember()
	{
		return mPreference.getBoolean(this.Account_Remember, false);
	}
	
	
	public void setServerId(String serverId)
	{
		mEditor = mPreference.edit();
		mEditor.putString(this.Server_Id, serverId);
		mEditor.commit();
	}
	
	public String getServerId()
	{
		return mPreference.getString(Server_Id, "");
	}	
	
	public void setServerAddress(String serverAddress)
	{
		mEditor = mPreference.edit();
		// This key is spelled inline rather than held in a field constant; the getter must use the
		// same literal.
		mEditor.putString("server_address", serverAddress);
		mEditor.commit();
	}
	public String getServerAddress()
	{
		return mPreference.getString("server_address", "");
	}	
	
	public void setServiceUUID(String serviceUUID)
	{
		mEditor = mPreference.edit();
		mEditor.putString(Service_uuid, serviceUUID);
		mEditor.commit();
	}
	
	public String getServiceUUID()
	{
		return mPreference.getString(Service_uuid, "");
	}
	
	public void setIMSI(String strIMSI)
	{
		mEditor = mPreference.edit();
		mEditor.putString(this.IMSI, strIMSI);
		mEditor.commit();
	}
	
	public String getIMSI()
	{
		return mPreference.getString(IMSI, "");
	}
		

	public void setShowWelcome(boolean bshowwelcome)
	{
		mEditor = mPreference.edit();
		mEditor.putBoolean(this.Show_Welcome, bshowwelcome);
		mEditor.commit();
	}
	
	/**
	 * Returns true when the value was never set.
	 */
	public boolean getShowWelcome()
	{
		return mPreference.getBoolean(Show_Welcome, true);
	}
		
	public String getVPNUsername()
	{
		return mPreference.getString(vpn_username, "");
	}
	
	public void setVPNUsername(String strUsername)
	{
		mEditor = mPreference.edit();
		mEditor.putString(vpn_username, strUsername);
		mEditor.commit();
	}
	
	public String getVPNPassword()
	{
		return mPreference.getString(vpn_password, "");
	}
	
	public void setVPNPassword(String strPass)
	{
		mEditor = mPreference.edit();
		mEditor.putString(vpn_password, strPass);
		mEditor.commit();
	}
	
	public void setProtocolUDP(boolean bEnable)
	{
		mEditor = mPreference.edit();
		mEditor.putBoolean(protocol_udp, bEnable);
		mEditor.commit();
	}
	
	public boolean isProtocolUDP()
	{
		return mPreference.getBoolean(protocol_udp, false);
	}	
	
	public void setScreenOff(Boolean bOff)
	{
		mEditor = mPreference.edit();
		// Uses an inline key, "screenoff", which getScreenOff must match exactly.
		mEditor.putBoolean("screenoff", bOff);
		mEditor.commit();
	}
	
	public Boolean getScreenOff()
	{
		return mPreference.getBoolean("screenoff", false);
	}
	
	public void setNetChangeReconnect(Boolean bValue)
	{
		mEditor = mPreference.edit();
		mEditor.putBoolean("netchangereconnect", bValue);
		mEditor.commit();
	}
	
	public Boolean getNetChangeReconnect()
	{
		// Defaults to true when the value was never stored.
		return mPreference.getBoolean("netchangereconnect", true);
	}
	
	/**
	 * Writes into the same file as the named settings, so a key equal to one of the constants
	 * overwrites that setting.
	 */
	public void setCustomString(String Key, String sValue)
	{
		mEditor = mPreference.edit();
		mEditor.putString(Key, sValue);
		mEditor.commit();
	}
	
	public String getCustomString(String Key, String sDefaultValue)
	{
		return mPreference.getString(Key, sDefaultValue);
	}
	
	public void setCustomLong(String Key, Long lValue)
	{
		mEditor = mPreference.edit();
		mEditor.putLong(Key, lValue);
		mEditor.commit();
	}
	
	public Long getCustomLong(String Key, Long lDefaultValue)
	{
		return mPreference.getLong(Key, lDefaultValue);
	}
	
	public void setCustomBool(String Key, Boolean bValue)
	{
		mEditor = mPreference.edit();
		mEditor.putBoolean(Key, bValue);
		mEditor.commit();
	}
	
	public Boolean getCustomBool(String Key, Boolean bDefaultValue)
	{
		return mPreference.getBoolean(Key, bDefaultValue);
	}
	
	/**
	 * Deletes the key, so later getters return their defaults.
	 */
	public void removeAKey(String Key)
	{
		mEditor = mPreference.edit();
		mEditor.remove(Key);
		mEditor.commit();
	}
}
