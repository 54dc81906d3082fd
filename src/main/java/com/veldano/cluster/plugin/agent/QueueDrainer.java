/*
 * Forwards events queued on a StreamProxyCoupler to its proxy one at a time until the stopped flag
 * is set, then clears what is left. The do-while makes at least one pass even when already
 * stopped.
 */
package com.veldano.cluster.plugin.agent;

import org.red5.server.api.event.IEvent;

class QueueDrainer implements Runnable {
	final StreamProxyCoupler coupler;

	QueueDrainer(StreamProxyCoupler coupler) {
		this.coupler = coupler;
	}

	@Override
	public void run() {

		do {
			try {
				// drain the queue
				IEvent p = coupler.eventQueue.poll();
				if (p != null && coupler.proxy != null) {
					coupler.proxy.pushMessage(null, p);
				} else {
					// An empty queue or a null proxy sleeps 5 ms before polling again; with a null
					// proxy the polled event is discarded.
					Thread.sleep(5);
				}
			} catch (Exception e) {
				// A failure reports a stream proxy error and the loop keeps going.
				StreamProxyCoupler.log.warn("Restreaming error {}", e);
				coupler.agent.streamProxyError(coupler.host, coupler.port, coupler.context, coupler.streamName);
			}
		} while (!coupler.stopped.get());

		// once stopped, clear the queue just in case
		coupler.eventQueue.clear();
	}

}
