package com.ge.med.terra.tap.dm.peer;

/**
 * A job that a peer session runs on its own.
 */
public interface DMiJob {
}
