/*
 * Lists servers found on the local network and lets the user pick one. ServerDiscovery reports
 * each host through onServerFound, which drops the device's own address and unsupported types
 * before adding it to the ServerListAdapter. Clicks on list rows go to ServerItemClickListener.
 * Discovery runs only between onResume and onPause, and it relies on onCreate having built the
 * discovery object and the adapter first.
 */
package com.gallalio.android.ServerPicker;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.gallalio.android.WebCam.R;

import java.util.ArrayList;

public class ServerPickerActivity extends AppCompatActivity implements ServerListener {   
    
	/**
	 * Stays empty until onCreate fills it, so the self-filter in onServerFound depends on onCreate
	 * running before any discovery result arrives.
	 */
	private String localAddress = "";
	ServerDiscovery serverDiscovery;
	ServerListAdapter adapter;	

	@Override
	public void onServerFound(ServerInfo info) {
		// List only other hosts that run a supported server type
		if(!info.address.equals(localAddress) && (info.type == 1 || info.type == 2))
			adapter.addServer(info);		
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Has to be requested before setContentView; onResume later turns the spinner on.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
        setContentView(R.layout.server_picker);
        localAddress = ServerDiscovery.getLocalAddress(this);
        
        serverDiscovery = new ServerDiscovery(this);
        
        adapter = new ServerListAdapter(this, new ArrayList<ServerInfo>());
        
        ActionBar bar = getSupportActionBar();
		       
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(true);

        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setAdapter(adapter);
        lv.setEmptyView(findViewById(android.R.id.empty));
        lv.setOnItemClickListener(new ServerItemClickListener(this));        
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;		
		default:
			return super.onOptionsItemSelected(item);
		}
	}  

	@Override
	public void onPause()
	{
		super.onPause();
		serverDiscovery.stop();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		serverDiscovery.start(this);
		setSupportProgressBarIndeterminateVisibility(true);
	}
}
