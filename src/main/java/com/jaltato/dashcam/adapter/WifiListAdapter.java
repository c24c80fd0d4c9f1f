/*
 * Shows Wi-Fi scan results as rows of network name and a signal-strength icon picked from the
 * result's RSSI. Each row's views are cached in a holder on first inflation and reused when the
 * list recycles rows.
 */
package com.jaltato.dashcam.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltato.dashcam.R;

public class WifiListAdapter extends ArrayAdapter<ScanResult>{

	private LayoutInflater mInflater;
	
	public WifiListAdapter(Context context) {
		// Resource 0 because getView inflates its own layout.
		super(context, 0);
		
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	private class ViewHolder {
		TextView ssid;
		ImageView rssiLevel;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.item_wifi_scan, parent, false);
			
			holder = new ViewHolder();
			
			holder.ssid = (TextView)v.findViewById(R.id.tv_wifi_ssid);
			holder.rssiLevel = (ImageView)v.findViewById(R.id.iv_wifi_db);
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		
		ScanResult item = getItem(position);
		holder.ssid.setText(item.SSID);
		
		// Used when the computed level is 0, the one value the switch below does not cover.
		int res = R.drawable.img_wifi_level_9;
		
		// Maps RSSI in dBm to levels 0 to 4, e.g. -100 or lower gives 0 and keeps the default
		// icon, while -55 or stronger gives 4.
		int signalLevel = WifiManager.calculateSignalLevel(item.level, 5);
		switch (signalLevel) {
		case 1: res = R.drawable.img_wifi_level_1; break;
		case 2: res = R.drawable.img_wifi_level_2; break;
		case 3: res = R.drawable.img_wifi_level_3; break;
		case 4: res = R.drawable.img_wifi_level_4; break;
		}
		holder.rssiLevel.setImageResource(res);
		
		return v;
	}
}
