/*
 * Byte-counted queue of DataChunks passed from a StreamPump producer to an HttpResponder consumer.
 * put does not enforce the 16 MiB limit in isFull; the producer checks it and waits. finished
 * tells the consumer that no more chunks will come once the queue is empty.
 */
package com.privilia.mobile.android.zerodrive.streaming;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ChunkQueue {

    private volatile long queuedBytes = 0L;
    private ConcurrentLinkedQueue<DataChunk> queue;

    public volatile boolean finished;


    public ChunkQueue() {
        queue = new ConcurrentLinkedQueue<DataChunk>();
        finished = false;
        queuedBytes = 0L;
    }


    public void setFinished(boolean val) {
        finished = val;
    }

    public boolean isFinished() {
        return finished;
    }

    public void put(DataChunk newChunk) {
        // ConcurrentLinkedQueue.offer never returns false, so this loop runs once.
        while (!queue.offer(newChunk)) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
            }
        }

        // += on a volatile is not atomic; the lock keeps concurrent put and take from losing
        // updates.
        synchronized (this) {
            queuedBytes += newChunk.getLength();
        }
    }

    public DataChunk take() {
        DataChunk chunk = queue.poll();
        if (chunk != null) {
            synchronized (this) {
                queuedBytes -= chunk.getLength();
            }
        }
        return chunk;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public boolean isFull() {
        // 16 * 1024 * 1024 = 16,777,216 bytes; only strictly more counts as full.
        return queuedBytes > 16L * 1024 * 1024;
    }

    public void clear() {
        queue.clear();
        queuedBytes = 0L;
        finished = false;
    }
}
