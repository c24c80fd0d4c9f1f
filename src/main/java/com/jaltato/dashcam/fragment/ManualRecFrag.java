/*
 * Configures the generic record list for manual recordings, setting its title, menu button, remote
 * root path, Manual storage type and the MAN file prefix.
 */
package com.jaltato.dashcam.fragment;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.core.AmbaFile;

public class ManualRecFrag extends RecordListFrag {

	@Override
	protected int getTitleResId() {
		return R.string.menu_manual_rec;
	}
	
	@Override
	protected TitleBarFrag.ButtonType getTitleLeftButtonType() {
		return TitleBarFrag.ButtonType.MENU_LIST;
	}
	
	@Override
	protected String getRemoteRootPath() {
		return "/tmp/fuse_d";
	}
	
	@Override
	protected AmbaFile.Type getStorageType() {
		return AmbaFile.Type.Manual;
	}
	
	@Override
	protected String getFilePrefix() {
		return "MAN";
	}
}
