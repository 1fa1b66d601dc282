/*
 * Keeps at most one live profile. The public constructor picks a random UUID and stores it in Pref
 * as the service UUID. get rebuilds a profile only for that stored UUID, reading the server
 * address from Pref afresh each time.
 */
package app.openconnect;

import java.util.UUID;

import app.utils.Pref;

public class VpnProfile {
	private UUID mUuid;
	private String mServerAddress;

	// A new profile for the server address in Pref; it becomes the one the service finds
	public VpnProfile() {
		mUuid = UUID.randomUUID();
		mServerAddress = Pref.getShareIns().getServerAddress();
		Pref.getShareIns().setServiceUUID(mUuid.toString());
	}

	private VpnProfile(String uuid, String serverAddress) {
		mUuid = UUID.fromString(uuid);
		mServerAddress = serverAddress;
	}

	// The profile with this UUID, or null
	public static VpnProfile get(String uuid) {
		Pref pref = Pref.getShareIns();
		// A null UUID, or one replaced by a later constructor call, gives null.
		if(uuid == null || !uuid.equals(pref.getServiceUUID()))
			return null;
		return new VpnProfile(uuid, pref.getServerAddress());
	}

	public UUID getUUID() {
		return mUuid;
	}

	// "host" or "host:port"
	public String getServerAddress() {
		return mServerAddress;
	}
}
