/*
 * Provides three partition choices with setting values 1 to 3. Each item has its own five-number
 * array, and titles are resolved on the first getItems call and cached per instance.
 */
package com.jaltato.dashcam.fragment;

import android.content.res.Resources;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.common.dialog.PartitionDialog;

public class MemoryPartitionInfoX350 implements MemoryPartitionInfo {
	private PartitionDialog.PartitionItem[] items = new PartitionDialog.PartitionItem[] {
		new PartitionDialog.PartitionItem(0, 1, new float[] {62,20,5,3,10}),
		new PartitionDialog.PartitionItem(R.string.label_b_type, 2, new float[] {37,15,5,3,40}),
		new PartitionDialog.PartitionItem(R.string.label_c_type, 3, new float[] {55,15,15,5,10}),
	};
	
	@Override
	public PartitionDialog.PartitionItem[] getItems(Resources res) {
		for(PartitionDialog.PartitionItem item : items) {
			if(item.title == null) {
				// Item 1, whose titleResId is 0, gets a combined title: the label_a_type text
				// followed by the common_recommend text in parentheses. The other items use their
				// own resource string.
				if(item.titleResId == 0) {
					item.title = String.format("%s (%s)", res.getString(R.string.label_a_type), res.getString(R.string.common_recommend));
				} else item.title = res.getString(item.titleResId);
			}
		}
		return items;
	}
	
	public static MemoryPartitionInfo getInstance() {
		return new MemoryPartitionInfoX350();
	}
}
