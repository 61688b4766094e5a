package com.bradanor.velocityweather.Core;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out its base URLs in turn, so requests spread over all hosts.
 */
public class HostsControllerImpl implements IHostsController {
	private final List<String> hosts;
	private int next;

	public HostsControllerImpl(List<String> hosts) {
		this.hosts = new ArrayList<>(hosts);
	}

	@Override
	public synchronized void clear() {
		hosts.clear();
		next = 0;
	}

	@Override
	public synchronized void add(String baseUrl) {
		hosts.add(baseUrl);
	}

	@Override
	public synchronized String getHost() {
		if (hosts.isEmpty()) {
			return null;
		}
		next = next % hosts.size();
		return hosts.get(next++);
	}
}
