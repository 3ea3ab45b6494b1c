package com.ralvalor.SafeKey;

/**
 * Device information filled by GetDevInfo; only the card id is read.
 */
public class XDJA_DEVINFO {
    public byte[] cardid;
}
