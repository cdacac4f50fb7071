package com.drabenix.xquery.streaming.protocol.file.fileset;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;

public class FilesetNetworkInfo {

	private final CharArrayReference m_collectionURI;

	private final String m_protocol;

	// if any
	private final String m_domain;

	// if any
	private final String m_host;

	private final String m_credentialType;

	// if any
	private final String m_userName;

	// if any
	private final String m_password;

	private final boolean m_inherit;
	
	private boolean m_isSystemOrAdminUser;

	private UnsyncStringBuffer m_fullPrefix;

	public FilesetNetworkInfo(final CharArrayReference collectionURI,
			final String protocol, final String domain, final String host,
			final String credentialType, final String userName,
			final String password, final boolean inherit) {

		// The collection URI is copied into a new CharString, so later changes to the caller's
		// reference do not reach it.
		m_collectionURI = collectionURI != null 
			? new CharString(collectionURI.toString()) : null;
		m_protocol = protocol;
		m_domain = domain;
		m_host = host;
		m_credentialType = credentialType; 
		m_userName = userName;
		m_password = password;
		m_inherit = inherit;
		
		m_isSystemOrAdminUser = false;

		// The prefix is built only here, so a later setSystemOrAdminUser does not change it.
		setFullPrefix();
	}

	public final CharArrayReference getCollectionURI() {
		return m_collectionURI;
	}

	public final String getProtocol() {
		return m_protocol;
	}

	public final String getDomain() {
		return m_domain;
	}

	public final String getHost() {
		return m_host;
	}

	public final String getCredentialType() {
		return m_credentialType;
	}

	public final String getUserName() {
		return m_userName;
	}

	public final String getPassword() {
		return m_password;
	}

	/**
	 * The system-or-admin flag forces true and overrides the inherit value given at construction.
	 */
	public final boolean isInherited() {
		return m_isSystemOrAdminUser ? true : m_inherit;
	}
	
	public void setSystemOrAdminUser(boolean isSystemOrAdminUser) {
		this.m_isSystemOrAdminUser = isSystemOrAdminUser;
	}
	
	public UnsyncStringBuffer getFullPrefix() {
		return m_fullPrefix;
	}

	private void setFullPrefix() {
		boolean hasURI = m_collectionURI != null;
		
		m_fullPrefix = new UnsyncStringBuffer("cifs:///");
		if (m_domain != null && m_domain.length() > 0) {
			m_fullPrefix.append(m_domain);
			m_fullPrefix.append(';');
		}
		if (m_inherit && !hasURI) {
			if (m_userName != null && m_userName.length() > 0) {
				m_fullPrefix.append(m_userName);
				if (m_password != null && m_password.length() > 0) {
					m_fullPrefix.append(':');
					m_fullPrefix.append(m_password);
				}
				m_fullPrefix.append('@');
			}
		}
		if (m_host != null && m_host.length() > 0) {
			m_fullPrefix.append(m_host);
		}
	}
}
