/*
 * All state is static and guarded by the class lock. init must run before tracking, and start
 * opens a run. trackBeacons maps each ranged region to its configured entry and notifies through
 * CommonUtilities. It remembers the region's unique id until start or shutdown clears the set.
 */
package com.evrorex.beacons.tracking;

import android.content.Context;

import com.evrorex.CommonUtilities;
import com.evrorex.beacons.enums.Proximity;
import com.evrorex.beacons.model.BeaconRegionEntry;
import com.evrorex.ui.framework.Session;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;

import java.util.HashSet;
import java.util.Set;

/**
 * Turns ranged beacons into notifications: when a beacon of a configured region comes within the
 * region's proximity, the region's message is shown once per tracking run (start to shutdown).
 */
public class BeaconTracker {
    private static Context context;
    private static boolean running = false;
    private static final Set<String> notifiedRegions = new HashSet<String>();

    public static synchronized void init(Context appContext) {
        if (context == null) {
            // Only the first context is kept, as its application context; later calls are ignored
            // and no activity is held.
            context = appContext.getApplicationContext();
        }
    }

    public static synchronized void start() {
        running = true;
        notifiedRegions.clear();
    }

    public static synchronized void shutdown() {
        running = false;
        notifiedRegions.clear();
    }

    public static synchronized void trackBeacons(Beacon[] beacons, Region region) {
        if (!running || context == null || notifiedRegions.contains(region.getUniqueId())) {
            return;
        }
        BeaconRegionEntry entry = findEntry(region);
        if (entry == null || entry.getMessage() == null || entry.getMessage().trim().length() == 0) {
            return;
        }
        for (Beacon beacon : beacons) {
            Proximity proximity = Proximity.cast(beacon.getDistance());
            // Unknown distances never trigger. Otherwise a proximity whose code is at most the
            // trigger's code passes, so this comparison counts lower codes as nearer.
            if (proximity != Proximity.CLProximityUnknown && proximity.code <= entry.getTriggerProximity().code) {
                // Marking the region before notifying, and returning after the first match, keep
                // this to one notification per region per run.
                notifiedRegions.add(region.getUniqueId());
                CommonUtilities.generateNotification(context, entry.getMessage(), entry.getLink());
                return;
            }
        }
    }

    private static BeaconRegionEntry findEntry(Region region) {
        // If several entries share the region's unique id, the first one wins.
        for (BeaconRegionEntry entry : Session.getInstance().getConfig().getBeaconSettings().getBeacons()) {
            if (region.getUniqueId().equals(entry.getIdentifier())) {
                return entry;
            }
        }
        return null;
    }
}
