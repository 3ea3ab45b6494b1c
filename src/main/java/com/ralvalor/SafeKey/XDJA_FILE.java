package com.ralvalor.SafeKey;

/**
 * File attributes for CreateFile: the two-byte file id, the read and write access conditions, the
 * size in bytes and the file type (JNIAPI.FILE_BINARY and the others).
 */
public class XDJA_FILE {
    public byte[] id;
    public byte read_Acl;
    public byte write_Acl;
    public short room;
    public byte type;
}
