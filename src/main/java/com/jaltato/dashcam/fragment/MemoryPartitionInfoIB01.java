/*
 * Provides two partition choices, stored as setting values 1 and 2. Each title is resolved from
 * its resource id on the first getItems call and then kept in the item.
 */
package com.jaltato.dashcam.fragment;

import android.content.res.Resources;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.dialog.PartitionDialog;

public class MemoryPartitionInfoIB01 implements MemoryPartitionInfo {
	/**
	 * The array is static, so every instance returned by getInstance shares these items and any
	 * titles already filled in.
	 */
	private static PartitionDialog.PartitionItem[] items = new PartitionDialog.PartitionItem[] {
		new PartitionDialog.PartitionItem(R.string.partition_type_continuous, 1, new float[] {66,23,0,0,10}),
		new PartitionDialog.PartitionItem(R.string.partition_type_event, 2, new float[] {57,39,0,0,3}),
	};
	
	@Override
	public PartitionDialog.PartitionItem[] getItems(Resources res) {
		for(PartitionDialog.PartitionItem item : items) {
			if(item.title == null) {
				item.title = res.getString(item.titleResId);
			}
		}
		return items;
	}
	
	public static MemoryPartitionInfo getInstance() {
		return new MemoryPartitionInfoIB01();
	}
}
