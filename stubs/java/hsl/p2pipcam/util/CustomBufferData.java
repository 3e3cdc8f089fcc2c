package hsl.p2pipcam.util;

/**
 * Stand-in (old camera SDK): one buffered audio block, its header and its PCM bytes.
 */
public class CustomBufferData {
    public CustomBufferHead head;
    public byte[] data;
}
