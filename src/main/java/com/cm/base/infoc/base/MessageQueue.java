/*
 * Buffers items and feeds them one at a time to a Consumer on a background thread that enqueue
 * creates lazily. The thread waits up to waitTimeout for new items and ends when none arrive, so a
 * later enqueue starts a new one. The queue's monitor guards the queue and the thread field.
 */
package com.cm.base.infoc.base;

import java.util.LinkedList;
import java.util.Queue;

import com.cm.base.infoc.util.Logger;

public final class MessageQueue<E> {

	public interface Consumer<E> {
		void accept(E item);
	}

	final Consumer<E> listener;
	int waitTimeout = 17 * 1000;
	boolean firstRun = true;//首次运行时先延时3秒钟再开始消费
	Thread consumer = null;
	final Queue<E> queue = new LinkedList<E>();

	private MessageQueue(Builder<E> b) {
		listener = b.listener;
	}

	public final void enqueue(E e) {
		if (e == null) {
			return;
		}
		synchronized (queue) {
			queue.offer(e);
			if (consumer == null) {
				consumer = new Thread() {
					@Override
					public final void run() {
						Logger.debug("创建消费队列线程");

						if (firstRun) {
							firstRun = false;
							try {
								sleep(3000);//延时3秒钟
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						while (true) {
							E cur;
							synchronized (queue) {
								if (queue.isEmpty()) {
									try {
										queue.wait(waitTimeout);
										if (queue.isEmpty()) {
											// If the queue is still empty after 17000 ms, consumer
											// is cleared under the lock, so the next enqueue sees
											// null and starts a new thread.
											consumer = null;
											break;
										}
									} catch (InterruptedException e) {
										consumer = null;
										break;
									}
								}
								cur = queue.poll();
							}
							if (listener != null) {
								// The listener runs outside the lock, so enqueue is not blocked
								// while an item is handled.
								listener.accept(cur);
							}
						}
					}
				};
				consumer.start();
			}
			// Wakes a consumer blocked in queue.wait so the new item is taken without waiting out
			// the timeout.
			queue.notify();
		}
	}

	static final class Builder<E> {
		Consumer<E> listener = null;

		final MessageQueue<E> build() {
			return new MessageQueue<E>(this);
		}
	}

}
