package com.ge.med.terra.jami.remote;

/**
 * A command for a server-side engine: its id and its arguments.
 */
public class RmCommand {
    private byte commandId;
    private Object[] args;

    public RmCommand(byte commandId, Object[] args) {
        this.commandId = commandId;
        this.args = args;
    }

    public byte getCommandId() {
        return commandId;
    }

    public Object[] getArgs() {
        return args;
    }
}
