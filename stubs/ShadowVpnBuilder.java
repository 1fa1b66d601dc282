package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/* Stand-in for the VPN device, which Robolectric lacks: establish() answers one end of a pipe as the tunnel. */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		return ParcelFileDescriptor.createPipe()[0];
	}
}
