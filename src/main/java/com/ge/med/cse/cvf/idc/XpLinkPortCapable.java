package com.ge.med.cse.cvf.idc;

/**
 * What holds ports that can page together.
 */
public interface XpLinkPortCapable {
	void setPortsLinked(boolean linked);
}
