package com.calmevia.FireDrill.downloader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A queue made of multiple lists, each with its own max size.
 *
 * pollFirst iterates all of the lists in the order they were added to the
 * queue, so earlier lists are polled first. An option is to pass in an index
 * to pollFirst which allows polling from a specific list.
 */

class MultiQueue<E> {

    // the multi-lists
    private final ArrayList<LinkedList<E>> mQueues;

    // limit for each multi-list
    private final ArrayList<Integer> mQueueSizes;

    public MultiQueue() {
        super();

        mQueues = new ArrayList<LinkedList<E>>();
        mQueueSizes = new ArrayList<Integer>();
    }

    /**
     * Adds a new queue with maxSize of maxQueue.
     *
     * @param maxQueue
     *            the maximum size of the queue, set to -1 to disable the
     *            limit.
     * @return the id of the queue added
     */
    public int addQueue(int maxQueue) {
        final LinkedList<E> queue = new LinkedList<E>();
        mQueues.add(queue);

        mQueueSizes.add(maxQueue);

        // Ids are list indexes starting at 0. They stay valid because lists are never removed.
        return mQueues.size() - 1;
    }

    /**
     * Add object to the front of the queue.
     *
     * @param data
     *            the object to enqueue
     * @return the object removed from the end if maxQueue was exceeded,
     *         otherwise null
     *
     */
    public E addFirst(int queueId, E data) {
        final LinkedList<E> queue = mQueues.get(queueId);
        final int maxQueue = mQueueSizes.get(queueId);
        queue.addFirst(data);

        E removedData = null;
        // Here a limit of 0 or -1 means unlimited. With limit 2 and items [a,b], addFirst(c) gives
        // [c,a] and returns b.
        if (maxQueue > 0 && queue.size() > maxQueue) {
            removedData = queue.removeLast();
        }

        return removedData;
    }

    /**
     * Add object to the end of the queue.
     *
     * @param data
     *            the object to enqueue
     * @return the given object if maxQueue is reached and it was not added,
     *         otherwise null
     *
     */
    public E addLast(int queueId, E data) {
        final LinkedList<E> queue = mQueues.get(queueId);
        final int maxQueue = mQueueSizes.get(queueId);

        E rejectedData = null;
        // Here a limit of 0 rejects every item. With limit 2 and two items queued, the new item is
        // returned and not added.
        if (maxQueue >= 0 && queue.size() >= maxQueue) {
            // we have reached our limit, reject the new object
            rejectedData = data;
        } else {
            queue.addLast(data);
        }

        return rejectedData;
    }

    /**
     * Returns null only when every list is empty. Not synchronized: callers such as Downloader
     * lock on the MultiQueue themselves.
     */
    public E pollFirst() {
        E first = null;
        for (LinkedList<E> queue : mQueues) {
            first = queue.poll();
            if (first != null) {
                break;
            }
        }
        return first;
    }

    public E pollFirst(int queueId) {
        final LinkedList<E> queue = mQueues.get(queueId);
        return queue.poll();
    }

    /**
     * The iterator is live, so removing through it changes the queue. Use it under the same lock
     * as all other access.
     */
    public ListIterator<E> listIterator(int queueId) {
        final LinkedList<E> queue = mQueues.get(queueId);
        return queue.listIterator();
    }

    public void clear() {
        for (LinkedList<E> queue : mQueues) {
            queue.clear();
        }
    }

    public void clear(int queueId) {
        final LinkedList<E> queue = mQueues.get(queueId);
        queue.clear();
    }
}
