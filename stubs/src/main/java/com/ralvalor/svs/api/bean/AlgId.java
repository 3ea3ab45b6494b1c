/*
 * Stand-in for the signing server SDK's algorithm identifiers (values of GM/T 0006), only the one
 * the library uses.
 */
package com.ralvalor.svs.api.bean;

public class AlgId {
    public static final int SGD_SM3_SM2 = 0x00020201;
}
