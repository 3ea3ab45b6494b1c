/*
 * Stand-in for the HSM SDF SDK's algorithm identifiers (values of GM/T 0006), only those the
 * library uses.
 */
package com.ralvalor.hsm.api.alg;

public class AlgId {
    public static final int SGD_SM4_CBC = 0x00000402;
    public static final int SGD_SM3 = 0x00000001;
    public static final int SGD_SM2 = 0x00020100;
}
