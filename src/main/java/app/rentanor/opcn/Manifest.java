package app.rentanor.opcn;

/**
 * Declares the permission name string for the remote API.
 */
public final class Manifest {
    public static final class permission {

        public static final String REMOTE_API = "app.openconnect.REMOTE_API";
    }
}
