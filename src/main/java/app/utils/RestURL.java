package app.utils;

/**
 * Holds the fixed endpoints. Two of them end with a username query parameter that callers append
 * to.
 */
public class RestURL 
{
    static public final String Request_Auth_Url = "http://accounts.example/ovpn/auth.php?username=";
    static public final String download_profile_url = "http://accounts.example/ovpn/open.php";
    
    static public final String account_info_url = "http://accounts.example/ovpn/account.php?username=";
}
