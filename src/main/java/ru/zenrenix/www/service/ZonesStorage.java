/*
 * Keeps the zone list and the zone-to-zone paths in memory, each with its own version number, and
 * mirrors both to the private file Zones.dat. The constructor loads the file. Each setter replaces
 * its collection and then rewrites the whole file, so both collections are always saved together.
 * Lookups scan the in-memory lists in order. Read or write errors are only logged.
 */
package ru.zenrenix.www.service;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zenrenix.www.Storage.Zone.Zones;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;

public class ZonesStorage {

    private Context context = null;

    /**
     * Both versions stay -1 until a stored or supplied value replaces them.
     */
    private int zonesVersion = -1;
    private int zonePathsVersion = -1;
    private Zones zones = new Zones();
    private ArrayList<TMDriverClasses.ZonePath> zonePaths = new ArrayList<TMDriverClasses.ZonePath>();

    public ZonesStorage(Context pContext) {
        context = pContext;
        // If the file is missing or unreadable, the empty defaults above remain.
        load();
    }

    public int getZonesVersion() {
        return zonesVersion;
    }

    public int getZonePathsVersion() {
        return zonePathsVersion;
    }

    public Zones getZones() {
        return zones;
    }

    public ArrayList<TMDriverClasses.ZonePath> getZonePaths() {
        return zonePaths;
    }

    /**
     * The version is taken as given, even zero or negative. The old zones are cleared first, so an
     * empty list stores an empty set.
     */
    public void setZones(int pVersion, ArrayList<TMDriverClasses.Zone> pZones) {
        zones.clear();
        zonesVersion = pVersion;

        for (TMDriverClasses.Zone z : pZones) {
            zones.add(z);
        }

        save();
    }

    public void setZonePaths(int pVersion, ArrayList<TMDriverClasses.ZonePath> pZonePaths) {
        zonePaths.clear();
        // Only a positive version replaces the stored one. Otherwise the path list is still
        // replaced, but the previous version number is kept.
        if (pVersion > 0) {
            zonePathsVersion = pVersion;
        }

        for (TMDriverClasses.ZonePath zp : pZonePaths) {
            zonePaths.add(zp);
        }

        save();
    }

    public TMDriverClasses.Zone getZoneById(int pId) {

        if (zones != null) {
            for (int i = 0; i < zones.size(); i++) {
                if (zones.get(i).id == pId) {
                    return zones.get(i);
                }
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Returns the cost of the first path with matching endpoints whose group fits, where a group
     * of zero or less on either side matches any group. For example, a request from 3 to 5 in
     * group 2 matches a 3-to-5 path of group 0 or group 2, but not one of group 4. With no match
     * the result is 0.
     */
    public float getZonePathCost(int pFromZone, int pToZone, int pGroupId) {

        if (zonePaths != null) {
            for (TMDriverClasses.ZonePath zp : zonePaths) {
                if (zp.fromZone == pFromZone && zp.toZone == pToZone) {
                    if (pGroupId <= 0 || zp.groupId <= 0 || pGroupId == zp.groupId) {
                        return zp.cost;
                    }
                }
            }
        }

        //TODO более "продвинутый" алгоритм, поиск пути...
        return 0;
    }

    public void load() {
        try {
            // openFileInput throws when the file does not exist yet, which the outer catch only
            // logs.
            ObjectInputStream inputStream = new ObjectInputStream(context.openFileInput("Zones.dat"));

            try {
                TMDriverClasses.PreservingClassZones dataZones = (TMDriverClasses.PreservingClassZones) inputStream.readObject();

                this.zonesVersion = dataZones.zonesVersion;
                this.zones.clear();
                // zones is refilled in place, but zonePaths is swapped for the deserialized list,
                // so a list obtained earlier from getZonePaths is no longer the stored one.
                this.zones.addAll(dataZones.zones);
                this.zonePathsVersion = dataZones.zonePathsVersion;
                this.zonePaths = dataZones.zonePaths;
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public void save() {
        try {
            // Each save replaces the previous file content with a snapshot of all four fields.
            ObjectOutputStream outputStream = new ObjectOutputStream(context.openFileOutput("Zones.dat", Context.MODE_PRIVATE));

            try {
                TMDriverClasses.PreservingClassZones dataZones = new TMDriverClasses.PreservingClassZones(zonesVersion, zones, zonePathsVersion, zonePaths);

                outputStream.writeObject(dataZones);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

}
