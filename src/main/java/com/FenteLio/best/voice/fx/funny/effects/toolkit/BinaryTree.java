/*
 * Wraps java.util.PriorityQueue in Node entries whose order field comes from a running counter, so
 * ties on priority break by insertion order. Every access is synchronized on the tree.
 */
package com.FenteLio.best.voice.fx.funny.effects.toolkit;

import java.util.PriorityQueue;

/**
 * Priority queue kept as a binary heap: popLowest returns the item with the smallest priority
 * value, and items of equal priority come out in the order they were added. Safe to share between
 * threads.
 */
public class BinaryTree<T> {
	private static class Node<T> implements Comparable<Node<T>> {
		final T item;
		final int priority;
		final long order;

		Node(T item, int priority, long order) {
			this.item = item;
			this.priority = priority;
			this.order = order;
		}

		@Override
		public int compareTo(Node<T> other) {
			if (priority != other.priority) {
				return Integer.compare(priority, other.priority);
			}
			return Long.compare(order, other.order);
		}
	}

	private final PriorityQueue<Node<T>> heap = new PriorityQueue<Node<T>>();
	/**
	 * Incremented under the lock on each add, giving every node a unique rising sequence number.
	 * For example, adds of (x,10), (y,5), (z,10) get orders 0, 1, 2 and pop as y, x, z.
	 */
	private long added = 0;

	public synchronized void add(T item, int priority) {
		heap.add(new Node<T>(item, priority, added++));
	}

	/** Returns null when empty. */
	public synchronized T popLowest() {
		Node<T> node = heap.poll();
		return node == null ? null : node.item;
	}
}
