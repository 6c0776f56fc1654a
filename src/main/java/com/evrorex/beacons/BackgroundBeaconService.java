/*
 * Runs beacon detection in the background through the AltBeacon library and feeds the ranged
 * beacons to BeaconTracker. Each start command resets scanning, starts the tracker and binds to
 * the BeaconManager. Once the binding connects, every region in the session's beacon settings is
 * monitored. An INSIDE state for a region starts ranging there, any other state stops it, and each
 * ranging result goes to the tracker. Destroying the service shuts the tracker down and unbinds.
 */
package com.evrorex.beacons;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.evrorex.beacons.tracking.BeaconTracker;
import com.evrorex.beacons.model.BeaconRegionEntry;
import com.evrorex.ui.framework.Session;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BackgroundBeaconService extends Service implements RangeNotifier, BeaconConsumer, MonitorNotifier {
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        try {
            // Ranging runs only while inside a monitored region, so beacons are measured only
            // where they are expected.
            if (state == MonitorNotifier.INSIDE)
                BeaconManager.getInstanceForApplication(getApplicationContext()).startRangingBeaconsInRegion(region);
            else
                BeaconManager.getInstanceForApplication(getApplicationContext()).stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
        }
    }

    @Override
    public void didEnterRegion(Region region) {

    }

    @Override
    public void didExitRegion(Region arg0) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets each scan to 10 ms with 250,000,000 ms between scans, so the library barely scans even
     * if it keeps running. It then detaches both notifiers, unbinds, and stops every ranged and
     * monitored region.
     */
    private void stopBeaconScanning() {

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplication());
        beaconManager.setBackgroundScanPeriod(10l);
        beaconManager.setForegroundScanPeriod(10l);
        beaconManager.setBackgroundBetweenScanPeriod(250 * 1000000l);
        beaconManager.setForegroundBetweenScanPeriod(250 * 1000000l);
        beaconManager.removeRangeNotifier(this);
        beaconManager.removeMonitorNotifier(this);
        beaconManager.unbind(this);

        try {
            for (Region region : beaconManager.getRangedRegions()) {
                beaconManager.stopRangingBeaconsInRegion(region);
            }
            for (Region region : beaconManager.getMonitoredRegions()) {
                beaconManager.stopMonitoringBeaconsInRegion(region);
            }
        } catch (RemoteException e) {

        }
    }

    private void startBeaconScanning() {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplication());
        // Only the iBeacon parser is kept: if it is missing, every other registered parser is
        // cleared before it is added.
        if (!beaconManager.getBeaconParsers().contains(iBeaconParser)) {
            beaconManager.getBeaconParsers().clear();
            beaconManager.getBeaconParsers().add(iBeaconParser);
        }
        // Each scan lasts 5,100 ms, with a 250 ms gap, in both foreground and background.
        beaconManager.setBackgroundScanPeriod(1000l * 5 + 100);
        beaconManager.setForegroundScanPeriod(1000l * 5 + 100l);
        beaconManager.setBackgroundBetweenScanPeriod(250l);
        beaconManager.setForegroundBetweenScanPeriod(250l);

        // bind leads to onBeaconServiceConnect, which starts region monitoring.
        beaconManager.bind(this);
        beaconManager.addMonitorNotifier(this);
        beaconManager.addRangeNotifier(this);
    }

    private void startMonitoringRegions() {
        BeaconTracker.init(getApplication().getApplicationContext());
        ArrayList<BeaconRegionEntry> regionEntries = Session.getInstance().getConfig().getBeaconSettings().getBeacons();
        // With no configured regions there is nothing to watch, so scanning is shut down entirely.
        if (regionEntries.size() == 0) {
            stopBeaconScanning();
            return;
        }

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(getApplication());
        try {
            for (BeaconRegionEntry regionEntry : regionEntries) {
                beaconManager.startMonitoringBeaconsInRegion(regionEntry.getRegion());
            }
        } catch (RemoteException e) {

        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        BeaconTracker.init(getApplication().getApplicationContext());
        BeaconTracker.trackBeacons(beacons.toArray(new Beacon[beacons.size()]), region);
    }

    @Override
    public void onBeaconServiceConnect() {
        startMonitoringRegions();
    }

    @Override
    public void onDestroy() {
        BeaconTracker.shutdown();
        stopBeaconScanning();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stopping first clears the notifiers, binding and regions left by an earlier start, so
        // repeated start commands do not register this service twice.
        stopBeaconScanning();
        BeaconTracker.init(getApplication().getApplicationContext());
        BeaconTracker.start();
        startBeaconScanning();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private static final BeaconParser iBeaconParser = new BeaconParser("iBeacon").setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");
}
