/*
 * XOR-scrambles a serialized payload with a keystream derived from a 64-bit key. writeTo writes
 * version, key and scrambled bytes; the ObjectStreamer constructor reads them back and unscrambles
 * with the same key. Because XOR is its own inverse, scrambling twice restores the original bytes.
 */
package unnamed;

import java.io.IOException;

public final class StreamScrambler {

    public Object payload;


    private long key;
    private byte[] keyBytes;
    private int keyHigh;
    private int position;

    private static int protocolVersion() {
        return 1;
    }
    

    public StreamScrambler(long key, Object payload) {
        this.key = key;
        this.payload = payload;
    }

    /**
     * keyBytes holds the key little-endian, lowest byte first, and keyHigh its upper 32 bits.
     */
    private void initialize() {
        keyBytes = new byte[8];
        long xor = key;
        for (int i = 0; i < 8; i++) {
            keyBytes[i] = (byte)(xor & 0xff);
            xor = xor >> 8;
        }
        keyHigh = (int)(key >> 32);
        position = 0;
    }

    public StreamScrambler(ObjectStreamer inStream) throws Exception {
        inStream.readInt(); // protocol version
        key = inStream.readLong();
        payload = inStream.deserialize(
                       unscramble((byte[])inStream.readObject()));
    }

    public final boolean sameKey(StreamScrambler other) {
        if (key == other.key) return true;
        return false;
    }


    // encryption is symmetrical
    private byte[] scramble(byte[] baseValue) {
        // The stream state is reset on every call, so each byte array starts at position 0, which
        // is what lets unscramble reuse this method.
        initialize();
        byte[] scrambled = new byte[baseValue.length];
        for (int i = 0; i < baseValue.length; i++)
            scrambled[i] = transformByte(baseValue[i]);
        return scrambled;
    }

    private byte[] unscramble(byte[] scrambled) {
        return scramble(scrambled);
    }

    private byte transformByte(byte baseByte) {
        // position is incremented before it is used in the sum, so byte i uses keyBytes[i % 8] and
        // multiplier i + 1; with key 0x0000000100000002, the first byte is XORed with 1*1 + 2 = 3.
        byte token = keyBytes[position++ % keyBytes.length];
        int targetSum = keyHigh * position + token;
        return (byte)((baseByte & 0xff) ^ (targetSum & 0xff));
    }


    public final void writeTo(ObjectStreamer outStream) throws IOException {
        outStream.writeLong(protocolVersion());
        outStream.writeLong(key);
        outStream.writeObject(scramble(outStream.serialize(payload)));
    }

}
