/*
 * Decrypts a WLK1 container, which is a 24-byte header (magic, version, chunk size, 64-bit
 * plaintext length and an 8-byte prefix) followed by fixed-size ChaCha20-Poly1305 chunks.
 * decryptWlk parses and validates the header. For each chunk it builds a nonce and associated data
 * from the prefix and chunk index and hands them to decryptChunk. decryptChunk derives a Poly1305
 * key from ChaCha20 block 0 and checks the tag over the associated data and ciphertext. Only after
 * that does it XOR keystream from blocks 1 onward into the output. decryptWlk reports any format,
 * length or tag failure by returning null.
 */
package ru.alrivio.mobile.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Расшифровка контейнера WLK1: ChaCha20-Poly1305 по блокам в 4096 байт. */
public final class WlkDecryptor {
    public static final int CHUNK_SIZE = 4096;

    /**
     * Checks only the four magic bytes and that a full 24-byte header is present; it does not
     * check that any chunk data follows.
     */
    public static boolean isWlkHeader(byte[] data) {
        return data != null
                && data.length >= 24
                && data[0] == 'W'
                && data[1] == 'L'
                && data[2] == 'K'
                && data[3] == '1';
    }

    /**
     * Returns the plaintext, or null for a bad header, a key that is not 32 bytes, an unsupported
     * version or chunk size, truncated data, or any chunk whose tag fails. An original length of
     * zero yields an empty array without running the cipher.
     */
    public static byte[] decryptWlk(byte[] wlk, byte[] key) {
        if (!isWlkHeader(wlk) || key == null || key.length != 32) return null;
        // Header fields are little-endian: bytes 4-5 hold the version, 6-7 the chunk size and 8-15
        // the plaintext length.
        int version = (wlk[4] & 0xff) | ((wlk[5] & 0xff) << 8);
        int chunkSize = (wlk[6] & 0xff) | ((wlk[7] & 0xff) << 8);
        long originalLength = 0L;
        for (int i = 0; i < 8; i++) {
            originalLength |= (long) (wlk[8 + i] & 0xff) << (8 * i);
        }
        // A length with the top bit set reads as negative and is rejected here, which also keeps
        // the later (int) casts from overflowing.
        if (version != 1 || chunkSize != CHUNK_SIZE || originalLength < 0 || originalLength > Integer.MAX_VALUE - 64) {
            return null;
        }
        byte[] prefix = Arrays.copyOfRange(wlk, 16, 24);
        byte[] out = new byte[(int) originalLength];
        // Ceiling division: an original length of 5000 gives 2 chunks, holding 4096 and 904
        // plaintext bytes.
        int chunks = (int) ((originalLength + CHUNK_SIZE - 1) / CHUNK_SIZE);
        // The nonce is the 8-byte prefix followed by the chunk index. The AAD repeats the magic,
        // version, chunk size and prefix, and then, per chunk, the index and plain size.
        byte[] nonce = new byte[12];
        byte[] aad = new byte[24];
        System.arraycopy(prefix, 0, nonce, 0, prefix.length);
        System.arraycopy("WLK1".getBytes(StandardCharsets.US_ASCII), 0, aad, 0, 4);
        // AAD bytes 4-7 mirror header bytes 4-7: version 1 as (1, 0) and chunk size 4096 = 0x1000
        // as (0x00, 0x10). Any header declaring other values was already rejected above.
        aad[4] = 1;
        aad[5] = 0;
        aad[6] = 0;
        aad[7] = 16;
        System.arraycopy(prefix, 0, aad, 8, prefix.length);
        for (int index = 0; index < chunks; index++) {
            // Every chunk is full except possibly the last; in the 5000-byte example, index 1 gets
            // min(4096, 904) = 904.
            int plainSize = (int) Math.min(CHUNK_SIZE, originalLength - ((long) index * CHUNK_SIZE));
            // Каждый блок: шифротекст плюс 16 байт тега
            long cipherOffset = 24L + index * (CHUNK_SIZE + 16L);
            // In that example chunk 1 starts at 24 + 4112 = 4136, so the input must hold at least
            // 4136 + 904 + 16 = 5056 bytes.
            if (cipherOffset + plainSize + 16 > wlk.length) return null;
            // Nonce bytes 8-11 and AAD bytes 16-23 are rewritten on each pass, so the same arrays
            // serve every chunk. A chunk moved to another position is therefore checked against a
            // different nonce and AAD.
            writeLeInt(nonce, 8, index);
            writeLeInt(aad, 16, index);
            writeLeInt(aad, 20, plainSize);
            if (!decryptChunk(key, nonce, aad, wlk, (int) cipherOffset, plainSize, out, index * CHUNK_SIZE)) {
                return null;
            }
        }
        return out;
    }

    /**
     * Verifies the 16-byte tag stored right after the plainSize ciphertext bytes at offset. Only
     * on success does it write plainSize plaintext bytes into out at outOffset; on a mismatch it
     * returns false without writing. The key must be 32 bytes and the nonce 12.
     */
    public static boolean decryptChunk(byte[] key, byte[] nonce, byte[] aad, byte[] cipher, int offset, int plainSize, byte[] out, int outOffset) {
        byte[] block = new byte[64];
        // Only the first 32 bytes of the counter-0 block are used, as the one-time Poly1305 key;
        // the payload keystream starts at counter 1.
        chachaBlock(key, 0, nonce, block);
        // Данные для MAC: aad и шифротекст, выровненные до 16 байт, затем их длины
        int aadPadded = (aad.length + 15) & ~15;
        // For the 24-byte AAD and a 904-byte chunk, aadPadded is 32, the ciphertext pads to 912
        // and macLength is 944, plus 16 length bytes for 960 in total. The padding bytes stay zero
        // from allocation, and the total is always a multiple of 16, so poly1305Mac sees only full
        // blocks here.
        int macLength = ((plainSize + 15) & ~15) + aadPadded;
        byte[] macData = new byte[macLength + 16];
        System.arraycopy(aad, 0, macData, 0, aad.length);
        System.arraycopy(cipher, offset, macData, aadPadded, plainSize);
        long aadLength = aad.length;
        long dataLength = plainSize;
        for (int i = 0; i < 8; i++) {
            macData[macLength + i] = (byte) (aadLength >>> (8 * i));
            macData[macLength + 8 + i] = (byte) (dataLength >>> (8 * i));
        }
        byte[] mac = poly1305Mac(Arrays.copyOf(block, 32), macData);
        // All 16 bytes are folded into diff before deciding, so the comparison takes the same
        // steps whichever byte differs.
        int diff = 0;
        for (int i = 0; i < 16; i++) {
            diff |= mac[i] ^ cipher[offset + plainSize + i];
        }
        // Key-derived bytes are wiped from block on both the failure and the success path.
        Arrays.fill(block, (byte) 0);
        if (diff != 0) return false;
        int counter = 1;
        // Each ChaCha block yields 64 keystream bytes, and the last block supplies only the
        // remaining count. For example, 904 bytes take 15 blocks, with 8 bytes taken from the
        // last.
        for (int pos = 0; pos < plainSize; pos += 64) {
            chachaBlock(key, counter++, nonce, block);
            int count = Math.min(64, plainSize - pos);
            for (int i = 0; i < count; i++) {
                out[outOffset + pos + i] = (byte) (cipher[offset + pos + i] ^ block[i]);
            }
        }
        Arrays.fill(block, (byte) 0);
        return true;
    }

    /**
     * Writes one 64-byte ChaCha20 keystream block into out, which must hold 64 bytes. The state is
     * four fixed constant words, eight key words, the 32-bit counter and three nonce words, all
     * read little-endian.
     */
    public static void chachaBlock(byte[] key, int counter, byte[] nonce, byte[] out) {
        int[] state = new int[16];
        state[0] = 0x61707865;
        state[1] = 0x3320646e;
        state[2] = 0x79622d32;
        state[3] = 0x6b206574;
        for (int i = 0; i < 8; i++) state[4 + i] = readLeInt(key, i * 4);
        state[12] = counter;
        state[13] = readLeInt(nonce, 0);
        state[14] = readLeInt(nonce, 4);
        state[15] = readLeInt(nonce, 8);
        int[] working = state.clone();
        // Ten passes of four column and four diagonal quarter rounds give 20 rounds in total. The
        // untouched state is then added word by word before serialising.
        for (int i = 0; i < 10; i++) {
            quarterRound(working, 0, 4, 8, 12);
            quarterRound(working, 1, 5, 9, 13);
            quarterRound(working, 2, 6, 10, 14);
            quarterRound(working, 3, 7, 11, 15);
            quarterRound(working, 0, 5, 10, 15);
            quarterRound(working, 1, 6, 11, 12);
            quarterRound(working, 2, 7, 8, 13);
            quarterRound(working, 3, 4, 9, 14);
        }
        for (int i = 0; i < 16; i++) writeLeInt(out, i * 4, working[i] + state[i]);
    }

    /**
     * Performs add, XOR and rotate by 16, 12, 8 and 7 bits on four words in place. Java int
     * addition wraps, giving the addition modulo 2^32 that the cipher uses.
     */
    public static void quarterRound(int[] values, int a, int b, int c, int d) {
        values[a] += values[b]; values[d] = Integer.rotateLeft(values[d] ^ values[a], 16);
        values[c] += values[d]; values[b] = Integer.rotateLeft(values[b] ^ values[c], 12);
        values[a] += values[b]; values[d] = Integer.rotateLeft(values[d] ^ values[a], 8);
        values[c] += values[d]; values[b] = Integer.rotateLeft(values[b] ^ values[c], 7);
    }

    /**
     * Computes a 16-byte Poly1305 tag, where key bytes 0-15 give r and bytes 16-31 give s. h and r
     * are held as five 26-bit limbs in longs so that limb products fit without overflow.
     */
    public static byte[] poly1305Mac(byte[] oneTimeKey, byte[] data) {
        // Limb i starts at bit 26*i, hence the offset/shift pairs 0/0, 3/2, 6/4, 9/6 and 12/8 (26
        // = 3*8+2, 104 = 12*8+8). The masks also clear the clamped bits of r.
        long r0 = readLeUnsigned(oneTimeKey, 0) & 0x3ffffffL;
        long r1 = (readLeUnsigned(oneTimeKey, 3) >>> 2) & 0x3ffff03L;
        long r2 = (readLeUnsigned(oneTimeKey, 6) >>> 4) & 0x3ffc0ffL;
        long r3 = (readLeUnsigned(oneTimeKey, 9) >>> 6) & 0x3f03fffL;
        long r4 = (readLeUnsigned(oneTimeKey, 12) >>> 8) & 0x00fffffL;
        // Multiplying by 5 precomputes the reduction: since p = 2^130 - 5, any part of a product
        // at 2^130 or above wraps back multiplied by 5.
        long s1 = r1 * 5;
        long s2 = r2 * 5;
        long s3 = r3 * 5;
        long s4 = r4 * 5;
        long h0 = 0, h1 = 0, h2 = 0, h3 = 0, h4 = 0;
        byte[] block = new byte[17];
        for (int pos = 0; pos < data.length; pos += 16) {
            int len = Math.min(16, data.length - pos);
            Arrays.fill(block, (byte) 0);
            System.arraycopy(data, pos, block, 0, len);
            long hibit;
            // A full block gets its extra 2^128 bit as 1 << 24 in limb 4 (bit 104 + 24). A short
            // final block instead has a 1 byte placed right after its data.
            if (len == 16) hibit = 1L << 24;
            else {
                block[len] = 1;
                hibit = 0;
            }
            long t0 = h0 + (readLeUnsigned(block, 0) & 0x3ffffffL);
            long t1 = h1 + (readLeUnsigned(block, 3) >>> 2 & 0x3ffffffL);
            long t2 = h2 + (readLeUnsigned(block, 6) >>> 4 & 0x3ffffffL);
            long t3 = h3 + (readLeUnsigned(block, 9) >>> 6 & 0x3ffffffL);
            long t4 = h4 + (readLeUnsigned(block, 12) >>> 8) + hibit;
            // Schoolbook product of (h + block) and r modulo p, with each d carrying its bits
            // above 26 into the next. The carry out of d4 is multiplied by 5 and folded into limb
            // 0.
            long d0 = t0 * r0 + t1 * s4 + t2 * s3 + t3 * s2 + t4 * s1;
            long d1 = t0 * r1 + t1 * r0 + t2 * s4 + t3 * s3 + t4 * s2 + (d0 >>> 26);
            long d2 = t0 * r2 + t1 * r1 + t2 * r0 + t3 * s4 + t4 * s3 + (d1 >>> 26);
            long d3 = t0 * r3 + t1 * r2 + t2 * r1 + t3 * r0 + t4 * s4 + (d2 >>> 26);
            long d4 = t0 * r4 + t1 * r3 + t2 * r2 + t3 * r1 + t4 * r0 + (d3 >>> 26);
            long h5 = (d0 & 0x3ffffffL) + (d4 >>> 26) * 5;
            h1 = (d1 & 0x3ffffffL) + (h5 >>> 26);
            h2 = d2 & 0x3ffffffL;
            h3 = d3 & 0x3ffffffL;
            h4 = d4 & 0x3ffffffL;
            h0 = h5 & 0x3ffffffL;
        }
        // A full carry pass brings every limb below 2^26 before the final comparison with p.
        h2 += h1 >>> 26; h1 &= 0x3ffffffL;
        h3 += h2 >>> 26; h2 &= 0x3ffffffL;
        h4 += h3 >>> 26; h3 &= 0x3ffffffL;
        h0 += (h4 >>> 26) * 5; h4 &= 0x3ffffffL;
        h1 += h0 >>> 26; h0 &= 0x3ffffffL;
        // h + 5 - 2^130: если не отрицательно, берём его вместо h
        long g0 = h0 + 5;
        long g1 = h1 + (g0 >>> 26); g0 &= 0x3ffffffL;
        long g2 = h2 + (g1 >>> 26); g1 &= 0x3ffffffL;
        long g3 = h3 + (g2 >>> 26); g2 &= 0x3ffffffL;
        long g4 = h4 + (g3 >>> 26) - (1L << 26); g3 &= 0x3ffffffL;
        // A non-negative g4 means h was at least p, so the reduced value g replaces it.
        if (g4 >= 0) {
            h0 = g0;
            h1 = g1;
            h2 = g2;
            h3 = g3;
            h4 = g4;
        }
        // Repacks the five 26-bit limbs into four 32-bit words, dropping bits above 2^128.
        long tag0 = ((h0 >>> 0) | (h1 << 26)) & 0xffffffffL;
        long tag1 = ((h1 >>> 6) | (h2 << 20)) & 0xffffffffL;
        long tag2 = ((h2 >>> 12) | (h3 << 14)) & 0xffffffffL;
        long tag3 = ((h3 >>> 18) | (h4 << 8)) & 0xffffffffL;
        // Adds s modulo 2^128, passing each 32-bit carry to the next word and discarding the final
        // one.
        long f0 = tag0 + readLeUnsigned(oneTimeKey, 16);
        long f1 = tag1 + readLeUnsigned(oneTimeKey, 20) + (f0 >>> 32);
        long f2 = tag2 + readLeUnsigned(oneTimeKey, 24) + (f1 >>> 32);
        long f3 = (tag3 + readLeUnsigned(oneTimeKey, 28) + (f2 >>> 32)) & 0xffffffffL;
        byte[] out = new byte[16];
        writeLeInt(out, 0, (int) (f0 & 0xffffffffL));
        writeLeInt(out, 4, (int) (f1 & 0xffffffffL));
        writeLeInt(out, 8, (int) (f2 & 0xffffffffL));
        writeLeInt(out, 12, (int) f3);
        return out;
    }

    /**
     * Little-endian 32-bit read; needs four bytes starting at offset.
     */
    public static int readLeInt(byte[] data, int offset) {
        return (data[offset] & 0xff)
                | ((data[offset + 1] & 0xff) << 8)
                | ((data[offset + 2] & 0xff) << 16)
                | ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * The same value zero-extended to long, so bit 31 does not spread into the upper half.
     */
    public static long readLeUnsigned(byte[] data, int offset) {
        return readLeInt(data, offset) & 0xffffffffL;
    }

    /**
     * Little-endian write of the low four bytes of value at offset.
     */
    public static void writeLeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >>> 8);
        data[offset + 2] = (byte) (value >>> 16);
        data[offset + 3] = (byte) (value >>> 24);
    }
}
