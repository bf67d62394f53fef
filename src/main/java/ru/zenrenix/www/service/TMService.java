package ru.zenrenix.www.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.zenrenix.www.CityRanges;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.Location.GPSLocationManager;
import ru.zenrenix.www.MarketsStorage;
import ru.zenrenix.www.TariffStorage;
import ru.zenrenix.www.script.ScriptManager;
import ru.zenrenix.www.ui.MainAct;

/** The app's long-lived service: it holds the trip's data and storages while the screens come and go. */
public class TMService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the storages are built, so anything they reach through Core already
        // finds this service.
        Core.setTMService(this);
        // the storages the server fills, as saved at the last run
        scriptManager = new ScriptManager();
        zonesStorage = new ZonesStorage(this);
        servicesStorage = new ServicesStorage(this);
        cityRanges = new CityRanges();
        CityRanges.loadCities();
        TariffStorage.loadTariff();
        TariffStorage.loadMarketTariffs(this);
        MarketsStorage.loadMarkets();
        // the taximeter, with the trip that was on when the app was stopped
        taximeterData = new TaximeterData(this, scriptManager, zonesStorage, cityRanges);
        // The saved trip is loaded before the GPS manager starts feeding locations into it.
        taximeterData.load();
        gpsLocationManager = new GPSLocationManager(this, taximeterData);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system restart the service after killing it, and onStartCommand
        // then gets a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared only if this is still the registered service, so an old instance being destroyed
        // cannot clear a newer one.
        if (Core.getTMService() == this) {
            Core.setTMService(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bound; callers reach the service through Core.
        return null;
    }

    /** Brings the app's screens back when a screen finds that the launcher is gone. */
    public void start() {
        Intent intent = new Intent(this, MainAct.class);
        // Starting an activity from a Service context requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public TaximeterData getTaximeterData() {
        return taximeterData;
    }

    public ZonesStorage getZonesStorage() {
        return zonesStorage;
    }

    public ServicesStorage getServicesStorage() {
        return servicesStorage;
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    public CityRanges getCityRanges() {
        return cityRanges;
    }

    public GPSLocationManager getGPSLocationManager() {
        return gpsLocationManager;
    }

    /**
     * These are null until onCreate has run.
     */
    private TaximeterData taximeterData;
    private ZonesStorage zonesStorage;
    private ServicesStorage servicesStorage;
    private ScriptManager scriptManager;
    private CityRanges cityRanges;
    private GPSLocationManager gpsLocationManager;
}
