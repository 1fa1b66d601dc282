/*
 * Drives a sign-in-then-connect VPN screen. The connect button saves the typed credentials, locks
 * the inputs and runs SignInTask. When sign-in succeeds it starts two tasks: StartVPNTask fetches
 * a server address, stores it and launches GrantPermissionsActivity with a new profile's UUID,
 * while GetAccountInfoTask fills the account line. While the activity is resumed, a VPNConnector
 * passes service updates to updateUI, which maps the state codes 6, 4 and 5 onto the button and
 * status text. mConnectionState is the shared value that decides whether the button signs in or
 * stops the VPN.
 */
package app.rentanor.opcn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.network.HttpApi;
import app.openconnect.VpnProfile;
import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;
import app.utils.Pref;
import app.utils.RestURL;
import app.utils.Utils;

public class MainActivity extends Activity {
	public static final String TAG = "OpenConnect";
	
	
	// 6 = disconnected, 4 = connecting, 5 = connected
	private int mConnectionState = 6;

	/**
	 * Created in onResume and released in onPause. The button's stop branch, showLog and
	 * StartVPNTask all read it, so they assume the activity is resumed.
	 */
	private VPNConnector mConn;
	
	static final int REQUESTCODE_PERMISSION = 1;
	
	private CheckBox chkRememberme = null;
	
	private Button btnConnect = null;
	private Button btnLog = null;
		
	private TextView txtVpnStatus = null;
	
	EditText edUsername = null;
	EditText edPassword = null;
	TextView tvExpired = null;
	TextView tvError = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aimantel_activity);
		
		txtVpnStatus = findViewById(R.id.txtVpnStatus);
		txtVpnStatus.setText("");
		
		tvError = findViewById(R.id.tvError);
		
		edUsername = findViewById(R.id.edUsername);
        edPassword = findViewById(R.id.edPassword);
        
        chkRememberme = findViewById(R.id.chkRememberme);
        chkRememberme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		Pref.getShareIns().setAccountRemember(isChecked);
        	}
        	
        });
       
        // The restored values are the last ones typed, because every connect click writes them
        // whether or not the box is checked.
        if(Pref.getShareIns().isAccountRemember()==true){      		       		
   		 	edUsername.setText(Pref.getShareIns().getVPNUsername());
   		 	edPassword.setText(Pref.getShareIns().getVPNPassword());
   		 	chkRememberme.setChecked(true);
        }
        
        btnConnect = findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any state other than 6, meaning connecting or connected, makes the same
					// button stop the VPN through the connector's service.
					if(mConnectionState==6)
					{
						Pref.getShareIns().setVPNUsername(edUsername.getText().toString());
						Pref.getShareIns().setVPNPassword(edPassword.getText().toString());
						
						setUIForStartConnectVPN();
						// Start Async Task
						new SignInTask(edUsername.getText().toString(), edPassword.getText().toString()).execute();
					} else	mConn.service.stopVPN();
				}
        	}
        );
                    
        btnLog = findViewById(R.id.btnLog);
        btnLog.setPaintFlags( btnLog.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
        btnLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showLog();				
			}
        });
        
        txtVpnStatus.setVisibility(View.VISIBLE);
        
        
        tvExpired = findViewById(R.id.tvExpired);
        
        // Puts the button and inputs in their idle form, with an empty status, before any service
        // update arrives.
        setUIForStopVPN("");
        
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUESTCODE_PERMISSION: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				
			}
			return;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		}		
	}
	
	/**
	 * Locks the inputs while sign-in runs. Only setUIForStopVPN enables them again, either after a
	 * failure or after a disconnect.
	 */
	public void setUIForStartConnectVPN() {
		txtVpnStatus.setText("Authenticating...");
		
		// Disable USERNAME/Password box
		edPassword.setEnabled(false);
		edUsername.setEnabled(false);		
		chkRememberme.setEnabled(false);
		
	}
	
	public void setUIForVPNConnecting() {
		btnConnect.setText(R.string.connecting);
	}
	
	public void setUIForVPNConnected() {
		txtVpnStatus.setText("VPN is connected");
		
		btnConnect.setText(R.string.connected);
		btnConnect.setBackgroundResource(R.drawable.round_darkgreen_button);
	}
	
	/**
	 * Returns the screen to idle: a red Connect button, editable inputs, and strStatus as the
	 * status line.
	 */
	public void setUIForStopVPN(String strStatus)
	{
		btnConnect.setText(R.string.connect);
		btnConnect.setBackgroundResource(R.drawable.round_red_button);
		
		// Enable USERNAME/Password box
		edPassword.setEnabled(true);
		edUsername.setEnabled(true);
		chkRememberme.setEnabled(true);
		
		txtVpnStatus.setText(strStatus);
    }
		
	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
	}
	
	/**
	 * Called on every connector update. The active dialog is started each time, but widgets change
	 * only when the code differs from the last one seen. For example, 6→4 shows Connecting, while
	 * a repeated 4 does nothing. Afterwards the status line shows the service's own state name,
	 * replacing the text the setUI method wrote.
	 */
	private void updateUI(OpenVpnService service) {
		int newState = service.getConnectionState();				
		final String stateName = service.getConnectionStateName();
				
		service.startActiveDialog(MainActivity.this);

		if (mConnectionState != newState) {
			mConnectionState = newState;

			// Codes other than 4, 5 and 6 still update mConnectionState but leave the widgets as
			// they are.
			if (mConnectionState==6) {
				setUIForStopVPN("VPN is disconnected");
			} else if (mConnectionState==4){ 				
				setUIForVPNConnecting(); 
			} else if (mConnectionState==5){ 				
				setUIForVPNConnected(); 
			}
			

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtVpnStatus.setText(stateName);
				}});						 			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new connector is made on each resume. Its onUpdate callback is the only route by which
		// service state reaches this screen.
		mConn = new VPNConnector(this, true) {
			@Override
			public void onUpdate(OpenVpnService service) {				
				updateUI(service);
			}
		};											
				
	}
		
	@Override
	protected void onPause() {
		// Undoes onResume: the dialog started from updateUI is stopped, then the binding is
		// released.
		mConn.stopActiveDialog();
		mConn.unbind();
		
		super.onPause();
	}


	/**
	 * The permission activity receives the profile only as a UUID string, under an extra keyed by
	 * the package name plus ".UUID".
	 */
	private void startVPN(VpnProfile profile) {
		Intent startVPN = new Intent(App.getAppContext(), GrantPermissionsActivity.class);
		String pkg = App.getAppContext().getPackageName();
		startVPN.putExtra(pkg + ".UUID", profile.getUUID().toString());
		startVPN.setAction(Intent.ACTION_MAIN);
		startActivity(startVPN);
	}
	
	void showLog() {
		LogDialog ld = new LogDialog(this, mConn);
        ld.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        ld.show();
	}
	
	private class GetAccountInfoTask extends AsyncTask<Void,Integer,String> 
	{
		@Override
		protected String doInBackground(Void... unused) {
			// Uses the stored username, which SignInTask has already written before this task
			// starts.
			String strUrl = (RestURL.account_info_url + Uri.encode(Pref.getShareIns().getVPNUsername())).replace(" ","%20");

			return HttpApi.sendRequestGet(strUrl);
		}
		
		@Override
		protected void onPostExecute(String strRes) {
			 // An empty reply shows "Undefined"; any other reply is shown as it is.
			 if(strRes.isEmpty() == true) 
			 	tvExpired.setText("Undefined");
			 else
			 	tvExpired.setText(strRes);
		}
	}
	
	private class StartVPNTask extends AsyncTask<Void,Integer,String> 
    {
		@Override
        protected String doInBackground(Void... unused) {
			// The whole response body is taken as the server address.
			String strUrl = RestURL.download_profile_url.replace(" ","%20");

            return HttpApi.sendRequestGet(strUrl);
        }

        @Override
        protected void onPostExecute(String strRes) {
            super.onPostExecute(strRes);
            
           // On a non-empty reply the old service log is cleared and the address is stored before
           // a fresh profile is handed to startVPN. An empty reply returns the screen to idle.
           if(strRes.isEmpty() == false) {
            	 if(mConn.service!=null)
            		 mConn.service.clearLog();
            	 
            	 Pref.getShareIns().setServerAddress(strRes);
                 
                 VpnProfile vpnProf = new VpnProfile();
                 
        		 startVPN(vpnProf);
           } else
        	   setUIForStopVPN("Getting the VPN server failed!");
        }        
    }

	
	/**
	 * Runs the login off the UI thread. strErr collects the reason text from Utils.Login_by, and
	 * onPostExecute reads it back.
	 */
	private class SignInTask extends AsyncTask<Void,Integer,Long> 
    {
        public String mstrUsername =  "";
        public String mstrPass =  "";
        
        /**
         * Kept as a buffer so Login_by can append the error text into it.
         */
        StringBuffer strErr = new StringBuffer("");
                
        public SignInTask(String sUsername, String sPass) {
			mstrUsername =  sUsername;
			mstrPass =  sPass;
		}

		@Override
        protected Long doInBackground(Void... v) {
            Boolean res = Utils.Login_by(mstrUsername, mstrPass, strErr);
            
            // Encodes the result as 1 for success and 0 for failure.
            Long l=0L;
            if(res==true) {
            	Pref.getShareIns().setVPNUsername(mstrUsername);
            	Pref.getShareIns().setVPNPassword(mstrPass);
            	l = 1L;
            }
            else {            	
            	l = 0L;
            }
            
            return l;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
                                
        }

        @Override
        protected void onPostExecute(Long result) {
        	// onPostExecute already runs on the UI thread, so both runOnUiThread calls execute at
        	// once.
        	if(result == 0L) {
        		 runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                    	 tvError.setText(strErr);
                    	 setUIForStopVPN("Authentication is fail!");
                     }
                 });
        	}
        	else {               
               runOnUiThread(new Runnable() {
                   @Override
           	       public void run() {                                                   
           	    	 // The two tasks start together, and neither waits for the other.
           	    	 txtVpnStatus.setText(R.string.setup);

           	    	 //Start VPN
            		 new StartVPNTask().execute();

            		 //Get Account info
            		 new GetAccountInfoTask().execute();
           	       }
               });
             }
         }
     }
}
