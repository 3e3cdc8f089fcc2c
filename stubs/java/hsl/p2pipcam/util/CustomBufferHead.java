package hsl.p2pipcam.util;

/**
 * Stand-in (old camera SDK): header of one buffered audio block.
 */
public class CustomBufferHead {
    public int startcode;
    public int length;
}
