package com.minozo.util.list;

/**
 * Base class to represent a Node in a doubly linked list.
 */
public class ListNode {
    /**
     * Null while the node is detached; remove() relies on this to report false.
     */
    LinkedList list;
    ListNode prev;
    ListNode next;
    Object object;

    public ListNode() {
    }

    public ListNode(Object obj) {
        object = obj;
    }

    /**
     * Returns the object associated with this node
     */
    public Object getObject() {
        return object;
    }

    public LinkedList getList() {
        return list;
    }

    public ListNode getPrevious() {
        return prev;
    }

    public ListNode getNext() {
        return next;
    }

    /**
     * Delegates to the owning list, so calling this on a detached node throws
     * NullPointerException.
     */
    public void setNext(ListNode node) {
        list.addNodeAfter(this, node);
    }

    /**
     * Like setNext, this needs the node to be attached to a list.
     */
    public void setPrevious(ListNode node) {
        list.insertNode(this, node);
    }

    /**
     * Removes this node from the list.  If the node is not currently
     * attached to a list, simply does nothing.
     *
     * @return returns true if successful, false if otherwise
     */
    public boolean remove() {
        if (list != null) {
            list.removeNode(this);
            return true;
        }
        return false;
    }
}
