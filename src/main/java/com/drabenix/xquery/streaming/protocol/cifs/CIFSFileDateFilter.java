package com.drabenix.xquery.streaming.protocol.cifs;

import java.io.File;
import java.io.FileFilter;

public class CIFSFileDateFilter implements FileFilter
{
	long m_lowerBoundDate;
	long m_upperBoundDate;

	public CIFSFileDateFilter(long lowerBoundDate, long upperBoundDate)
	{
		m_lowerBoundDate = lowerBoundDate;
		m_upperBoundDate = upperBoundDate;
	}
	
	/**
	 * A bound of 0 means unbounded on that side; both 0 accepts everything. Files with no positive
	 * modification time are always accepted.
	 */
	public boolean accept(File file)
	{
		boolean ret = true;
		// If the lower bound and the upper bound is filter set
		// to no operation, all files will be selected.
		if (m_lowerBoundDate != 0 || m_upperBoundDate != 0)
		{
			long lastModifiedTime = file.lastModified();
			if (lastModifiedTime > 0)
			{
				if (m_lowerBoundDate != 0 && m_upperBoundDate != 0)
				{
					// Both bounds are inclusive, e.g. lower 100 and upper 200 accept 100 and 200.
					ret = (lastModifiedTime >= m_lowerBoundDate &&
							lastModifiedTime <= m_upperBoundDate);
				}
				else
				{	if (m_lowerBoundDate != 0)
						ret = (lastModifiedTime >= m_lowerBoundDate);
					else
						ret = (lastModifiedTime <= m_upperBoundDate);
				}
			}
		}
		return ret;
	}
}
