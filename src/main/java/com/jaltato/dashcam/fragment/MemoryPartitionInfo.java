/*
 * Supplies PartitionDialog items, with titles resolved through the given Resources.
 */
package com.jaltato.dashcam.fragment;

import android.content.res.Resources;

import com.jaltato.dashcam.common.dialog.PartitionDialog;

public interface MemoryPartitionInfo {
	public PartitionDialog.PartitionItem[] getItems(Resources res);
}
