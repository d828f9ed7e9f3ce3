package unnamed;

/**
 * One in-place step over a block. The transforms here work on the words of a shared
 * BitsliceState; the byte arrays are part of the call's form and may be left unread.
 */
interface BlockTransform {

    void processBlock(byte[] in, byte[] out);
}
