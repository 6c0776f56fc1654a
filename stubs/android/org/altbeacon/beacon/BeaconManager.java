/*
 * Stand-in for the AltBeacon library (see Identifier). Keeps the monitored and ranged regions
 * and the notifiers; the radio's sightings come in through onBeaconsSeen, which tells monitor
 * notifiers of each region entered or left and range notifiers of the beacons in each ranged
 * region.
 */
package org.altbeacon.beacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BeaconManager {
	private static BeaconManager instance;

	private final List<BeaconParser> beaconParsers = new ArrayList<BeaconParser>();
	private final Set<RangeNotifier> rangeNotifiers = new LinkedHashSet<RangeNotifier>();
	private final Set<MonitorNotifier> monitorNotifiers = new LinkedHashSet<MonitorNotifier>();
	private final Set<BeaconConsumer> consumers = new LinkedHashSet<BeaconConsumer>();
	private final Set<Region> monitoredRegions = new LinkedHashSet<Region>();
	private final Set<Region> rangedRegions = new LinkedHashSet<Region>();
	private final Set<Region> insideRegions = new HashSet<Region>();
	private long foregroundScanPeriod;
	private long foregroundBetweenScanPeriod;
	private long backgroundScanPeriod;
	private long backgroundBetweenScanPeriod;

	public static synchronized BeaconManager getInstanceForApplication(Context context) {
		if (instance == null) {
			instance = new BeaconManager();
		}
		return instance;
	}

	public List<BeaconParser> getBeaconParsers() {
		return beaconParsers;
	}

	public void setForegroundScanPeriod(long millis) {
		foregroundScanPeriod = millis;
	}

	public void setForegroundBetweenScanPeriod(long millis) {
		foregroundBetweenScanPeriod = millis;
	}

	public void setBackgroundScanPeriod(long millis) {
		backgroundScanPeriod = millis;
	}

	public void setBackgroundBetweenScanPeriod(long millis) {
		backgroundBetweenScanPeriod = millis;
	}

	/**
	 * Calls onBeaconServiceConnect at once on the caller's thread; AltBeacon first binds to its
	 * scanning service and calls it only once connected.
	 */
	public synchronized void bind(BeaconConsumer consumer) {
		if (consumers.add(consumer)) {
			consumer.onBeaconServiceConnect();
		}
	}

	public synchronized void unbind(BeaconConsumer consumer) {
		consumers.remove(consumer);
	}

	public synchronized void addRangeNotifier(RangeNotifier notifier) {
		rangeNotifiers.add(notifier);
	}

	public synchronized void removeRangeNotifier(RangeNotifier notifier) {
		rangeNotifiers.remove(notifier);
	}

	public synchronized void addMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifiers.add(notifier);
	}

	public synchronized void removeMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifiers.remove(notifier);
	}

	public synchronized void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitoredRegions.add(region);
	}

	public synchronized void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitoredRegions.remove(region);
		insideRegions.remove(region);
	}

	public synchronized void startRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.add(region);
	}

	public synchronized void stopRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.remove(region);
	}

	public synchronized Collection<Region> getMonitoredRegions() {
		return new ArrayList<Region>(monitoredRegions);
	}

	public synchronized Collection<Region> getRangedRegions() {
		return new ArrayList<Region>(rangedRegions);
	}

	/**
	 * One scan's sightings, from the radio. Only bound managers report.
	 */
	public void onBeaconsSeen(Collection<Beacon> beacons) {
		List<MonitorNotifier> monitors;
		synchronized (this) {
			if (consumers.isEmpty()) {
				return;
			}
			monitors = new ArrayList<MonitorNotifier>(monitorNotifiers);
		}
		for (Region region : getMonitoredRegions()) {
			boolean inside = !matching(beacons, region).isEmpty();
			boolean wasInside = insideRegions.contains(region);
			if (inside != wasInside) {
				if (inside) {
					insideRegions.add(region);
				} else {
					insideRegions.remove(region);
				}
				for (MonitorNotifier notifier : monitors) {
					if (inside) {
						notifier.didEnterRegion(region);
					} else {
						notifier.didExitRegion(region);
					}
					notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
				}
			}
		}
		List<RangeNotifier> rangers;
		synchronized (this) {
			rangers = new ArrayList<RangeNotifier>(rangeNotifiers);
		}
		for (Region region : getRangedRegions()) {
			Collection<Beacon> seen = matching(beacons, region);
			for (RangeNotifier notifier : rangers) {
				notifier.didRangeBeaconsInRegion(seen, region);
			}
		}
	}

	private static Collection<Beacon> matching(Collection<Beacon> beacons, Region region) {
		List<Beacon> result = new ArrayList<Beacon>();
		for (Beacon beacon : beacons) {
			if (region.matchesBeacon(beacon)) {
				result.add(beacon);
			}
		}
		return result;
	}
}
