/*
 * Provides three partition choices with setting values 1 to 3. Titles are resolved on the first
 * getItems call and cached in this instance's items.
 */
package com.jaltato.dashcam.fragment;

import android.content.res.Resources;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.dialog.PartitionDialog;

public class MemoryPartitionInfoNormal implements MemoryPartitionInfo {
	private PartitionDialog.PartitionItem[] items = new PartitionDialog.PartitionItem[] {
		new PartitionDialog.PartitionItem(0, 1, new float[] {61,20,5,3,10}),
		new PartitionDialog.PartitionItem(R.string.label_b_type, 2, new float[] {36,15,5,3,40}),
		new PartitionDialog.PartitionItem(R.string.label_c_type, 3, new float[] {54,15,15,5,10}),
	};
	
	@Override
	public PartitionDialog.PartitionItem[] getItems(Resources res) {
		for(PartitionDialog.PartitionItem item : items) {
			if(item.title == null) {
				// A titleResId of 0 marks the first item. Its title is built from two resources,
				// giving for example "label_a_type text (common_recommend text)", while the other
				// items use their own resource string.
				if(item.titleResId == 0) {
					item.title = String.format("%s (%s)", res.getString(R.string.label_a_type), res.getString(R.string.common_recommend));
				} else item.title = res.getString(item.titleResId);
			}
		}
		return items;
	}
	
	public static MemoryPartitionInfo getInstance() {
		return new MemoryPartitionInfoNormal();
	}
}
