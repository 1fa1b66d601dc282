/*
 * Shows a plain ListView of the service's log, reached through the VPNConnector passed in.
 */
package app.rentanor.opcn;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.openconnect.core.VPNConnector;

// Lists the service's log lines
public class LogDialog extends Dialog {
	private VPNConnector mConn;

	public LogDialog(Context context, VPNConnector conn) {
		super(context);
		mConn = conn;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once when the dialog is created, so later lines are not shown; an unbound connector
		// gives an empty list.
		String[] lines = mConn.service == null ? new String[0] : mConn.service.getLog();
		ListView list = new ListView(getContext());
		list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, lines));
		setContentView(list);
	}
}
