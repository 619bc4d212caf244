package com.minozo.util.list;

/**
 * A thread-safe doubly linked list of ListNodes, used as a first-in first-out queue.
 */
public class LinkedList {
    private ListNode first;
    private ListNode last;
    private int size;

    /**
     * Appends the object at the end of the list and wakes a thread waiting in removeFirst.
     */
    public synchronized void add(Object obj) {
        ListNode node = new ListNode(obj);
        if (last == null) {
            link(node, null, null);
        } else {
            addNodeAfter(last, node);
        }
    }

    public synchronized int size() {
        return size;
    }

    public synchronized ListNode getFirstNode() {
        return first;
    }

    /**
     * @return the first object, removed from the list, or null when the list is empty
     */
    public synchronized Object removeFirst() {
        if (first == null) {
            return null;
        }
        ListNode node = first;
        removeNode(node);
        return node.object;
    }

    /**
     * Waits up to the given time for an object to arrive when the list is empty.
     *
     * @param timeout milliseconds to wait; 0 waits without limit
     * @return the first object, removed from the list, or null when none came in time
     */
    public synchronized Object removeFirst(long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        while (first == null) {
            long left = end - System.currentTimeMillis();
            if (timeout == 0) {
                wait();
            } else if (left > 0) {
                wait(left);
            } else {
                return null;
            }
        }
        return removeFirst();
    }

    /**
     * Removes the first object; the same as removeFirst().
     */
    public synchronized Object pop() {
        return removeFirst();
    }

    synchronized void addNodeAfter(ListNode node, ListNode newnode) {
        link(newnode, node, node.next);
    }

    synchronized void insertNode(ListNode node, ListNode newnode) {
        link(newnode, node.prev, node);
    }

    synchronized void removeNode(ListNode node) {
        if (node.list != this) {
            return;
        }
        if (node.prev == null) {
            first = node.next;
        } else {
            node.prev.next = node.next;
        }
        if (node.next == null) {
            last = node.prev;
        } else {
            node.next.prev = node.prev;
        }
        node.list = null;
        node.prev = null;
        node.next = null;
        size--;
    }

    private void link(ListNode node, ListNode prev, ListNode next) {
        node.remove();
        node.list = this;
        node.prev = prev;
        node.next = next;
        if (prev == null) {
            first = node;
        } else {
            prev.next = node;
        }
        if (next == null) {
            last = node;
        } else {
            next.prev = node;
        }
        size++;
        notifyAll();
    }
}
