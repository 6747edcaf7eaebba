/*
 * Reads and writes a boolean byte through the aligned int word that holds it, shifting to the
 * byte's bit position; each operation has a big-endian and a little-endian variant, and zza gives
 * the native order for choosing between them.
 */
package com.google.android.gms.internal.auth;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import sun.misc.Unsafe;

/**
 * Byte-sized (boolean) reads and writes done through the aligned int word that holds the byte, for
 * each byte order; zza tells which order this machine has.
 */
final class zzhi {

    static final boolean zza = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    private static final Unsafe UNSAFE = loadUnsafe();

    private zzhi() {
    }

    private static Unsafe loadUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int bigEndianShift(long offset) {
        // Big-endian puts the lowest address in the top byte, so offset 5 gives (~5 & 3) = 2 and a
        // shift of 16.
        return (int) ((~offset & 3) << 3);
    }

    private static int littleEndianShift(long offset) {
        // Little-endian: offset 5 gives (5 & 3) = 1, so the shift is 8.
        return (int) ((offset & 3) << 3);
    }

    private static void putByte(Object target, long offset, boolean value, int shift) {
        // Rounding down to a multiple of 4 turns offset 5 into word offset 4.
        long wordOffset = offset & ~3L;
        int word = UNSAFE.getInt(target, wordOffset);
        int b = value ? 1 : 0;
        // Only the target byte's 8 bits are cleared and set to 1 or 0; the other three bytes are
        // written back as read.
        UNSAFE.putInt(target, wordOffset, (word & ~(0xFF << shift)) | (b << shift));
    }

    private static boolean getByte(Object target, long offset, int shift) {
        // Any nonzero byte reads as true.
        return ((UNSAFE.getInt(target, offset & ~3L) >>> shift) & 0xFF) != 0;
    }

    static void access$44500(Object target, long offset, boolean value) {
        putByte(target, offset, value, bigEndianShift(offset));
    }

    static void access$46300(Object target, long offset, boolean value) {
        putByte(target, offset, value, littleEndianShift(offset));
    }

    static boolean zzq(Object target, long offset) {
        return getByte(target, offset, bigEndianShift(offset));
    }

    static boolean zzr(Object target, long offset) {
        return getByte(target, offset, littleEndianShift(offset));
    }
}
