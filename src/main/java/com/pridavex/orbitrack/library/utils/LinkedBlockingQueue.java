package com.pridavex.orbitrack.library.utils;

/**
 * Unbounded first-in first-out queue of a module's messages: put adds at the tail, take waits
 * until an element is there and removes the head. Both waits end with InterruptedException when
 * the waiting thread is interrupted.
 *
 * @param <E> the type of the queued elements
 */
public class LinkedBlockingQueue<E> {

	private final java.util.concurrent.LinkedBlockingQueue<E> elements = new java.util.concurrent.LinkedBlockingQueue<>();

	/**
	 * Adds the element at the tail of the queue. Null elements are refused with
	 * NullPointerException.
	 */
	public void put(E element) throws InterruptedException {
		elements.put(element);
	}

	/**
	 * Removes and returns the head of the queue, waiting until there is one.
	 */
	public E take() throws InterruptedException {
		return elements.take();
	}

	/**
	 * Drops every queued element.
	 */
	public void clear() {
		elements.clear();
	}
}
