/*
 * A fileset entry whose directory comes from resolving a volume label instead of being fixed.
 * update asks the resolver for the label's current pathname and overrides the directory only when
 * the name differs; a failed resolution sets an empty path. The directory-name, existence and File
 * accessors each call update first, and all are synchronized so the resolution and the read happen
 * together.
 */
package com.drabenix.xquery.streaming.protocol.file.fileset;

import com.drabenix.xquery.streaming.protocol.file.FileFactoryImpl;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolutionException;
import com.drabenix.xquery.streaming.protocol.file.VolumeResolver;

import java.io.File;

class VolumeEntry extends FilesetEntry
{
	private final VolumeResolver m_volumeResolver;
	private final String m_label;
	
	VolumeEntry(VolumeResolver volumeResolver, String label, boolean inclusive,
				boolean recursive, boolean fetchingData)
	{
		// The entry starts with an empty directory name, which update fills in.
		super(null, "", inclusive, recursive, fetchingData, new FileFactoryImpl(), null);
		m_volumeResolver = volumeResolver;
		m_label = label;
		update();
	}
	
	public final String getLabel() {
		return m_label;
	}
	
	synchronized String getDirectoryName() {
		update();
		return super.getDirectoryName();
	}
	
	synchronized boolean exists() {
		update();
		return super.exists();
	}

	synchronized File getDirectory() {
		update();
		return super.getDirectory();
	}
	
	synchronized void update() {
		if (m_volumeResolver != null) {
			try {
				String pathname = m_volumeResolver.resolve(m_label, 0, m_label.length()).toString();
				if (!pathname.equals(super.getDirectoryName())) {
					override(pathname, new File(pathname));
				}
			}
			catch (VolumeResolutionException e) {
				override("", new File(""));
			}
		}
	}
}
