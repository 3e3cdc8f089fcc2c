package hsl.p2pipcam.util;

import java.util.LinkedList;

/**
 * Stand-in (old camera SDK): a queue of audio blocks between the SDK's callbacks and AudioPlayer.
 */
public class CustomBuffer {
    private final LinkedList<CustomBufferData> queue = new LinkedList<>();

    public synchronized void addData(CustomBufferData data) {
        queue.add(data);
    }

    /** The oldest block, or null when empty. */
    public synchronized CustomBufferData RemoveData() {
        return queue.poll();
    }

    public synchronized void ClearAll() {
        queue.clear();
    }
}
