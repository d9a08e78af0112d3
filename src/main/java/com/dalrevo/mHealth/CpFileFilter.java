/*
 * Accepts only file names starting with the constructor's prefix; an empty prefix accepts every
 * name.
 */
package com.dalrevo.mHealth;

import java.io.File;
import java.io.FilenameFilter;

class CpFileFilter implements FilenameFilter{
	private String mFilterName = "";
	
	public CpFileFilter(String pFilterName) {
		mFilterName = pFilterName;
	}

	@Override
	public boolean accept(File dir, String name) {
		
		return name.startsWith(mFilterName);
	}
	
}
