/*
 * Identifies a beacon by a one-character prefix plus two-byte major and minor values. Keys are
 * compared by array content, so separate arrays holding equal bytes match, and the key prints as
 * hex with a text rendering.
 */
package net.ov.orangebeacon.lib.monitoring.beacon;

import java.util.Arrays;

import net.ov.orangebeacon.lib.utils.ByteEncoder;

public class BeaconKey {
    public char prefix;
    public byte[] major;
    public byte[] minor;

    public BeaconKey(char prefix, byte[] major, byte[] minor) {
        // These asserts run only when assertions are enabled; otherwise any prefix and any array
        // length are accepted, and the caller's arrays are stored as given.
        assert prefix > 0;
        this.prefix = prefix;
        assert major.length == 2;
        this.major = major;
        assert minor.length == 2;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BeaconKey)) return false;

        BeaconKey that = (BeaconKey) o;

        if (prefix != that.prefix) return false;
        if (!Arrays.equals(major, that.major)) return false;
        if (!Arrays.equals(minor, that.minor)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines prefix, then major, then minor with the usual 31 multiplier, covering the same
        // fields that equals compares.
        int result = (int) prefix;
        result = 31 * result + (major != null ? Arrays.hashCode(major) : 0);
        result = 31 * result + (minor != null ? Arrays.hashCode(minor) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "[" + prefix + ",\t " +
                ByteEncoder.toHex(major) + " (" + ByteEncoder.toText(major) + "),\t " +
                ByteEncoder.toHex(minor) + " (" + ByteEncoder.toText(minor) + ")]";
    }
}
