package com.ge.med.terra.tap.dm.sessionFile;

/**
 * The link between two peer sessions that copy objects to each other. No
 * session here copies to another, so it holds nothing.
 */
public class peerToPeerComm {
}
