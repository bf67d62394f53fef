/*
 * Keeps the latest device position from one of two listener implementations, filters incoming
 * fixes, passes them to the taximeter and to an osmdroid map consumer, and reports them to a
 * server. Fixes enter through onLocationChanged, and those that pass the AGPS, accuracy and
 * satellite filters become lastLocation. sendTimer calls sendLocationInServer, where checkNeedSend
 * applies one set of rules for a connected new-protocol server and a plain interval for the old
 * one. lastCoordsTimer checks whether any fix arrived since its last tick; if none did, it clears
 * the stored fixes and schedules a lost-location sound, and a later fix cancels that sound and
 * plays a new-location sound once. The constructor starts both timers and then connects, and a
 * preference change reconnects.
 */
package ru.zenrenix.www.Location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ChangeLocationListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.misc.LocationProvider;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Utils;

public class GPSLocationManager implements ChangeLocationListener, IMyLocationProvider {

    private static final int LOSE_LOCATION_TIME = 30000;
    private static final int SEND_GPS_TIME = 15000;
    private static final int MAX_SEND_GPS_TIME = 10_000;
    private static final int MIN_SEND_GPS_TIME = 1000;
    private static final int RANGE_ACCURACY = 1000;
    private static final double MAX_SEND_RANGE = 0.02;// если отошли на 20 метров, шлем на сервер
    /**
     * Bearing differences strictly between MIN_ANGLE and MAX_ANGLE count as a turn in either
     * direction around north, for example 30 and 60 differ by 30, which counts, while 350 and 5
     * differ by 345, which does not.
     */
    private static final int MIN_ANGLE = 20;
    private static final int MAX_ANGLE = 340;

    private Context context;
    private CommonLocationListener locationListener;
    private TaximeterData taximeterData;
    private Location lastLocation;
    private Location lastTaximeterLocation;
    private Location lastSendLocation;
    private long sendTime;
    private IMyLocationConsumer iMyLocationConsumer;
    /**
     * At three or more, network fixes are dropped and getProvider reports googleApiGPS.
     */
    private int usedSatellitesCount = 0;
    /**
     * Interval used only on the old-server path, 15 s until setUpdateGPSTimeSec changes it.
     */
    private int sendGpsTime = SEND_GPS_TIME;

    /**
     * wasNewLocation is set by each fix that passes the filters and cleared on each
     * lastCoordsTimer tick; needSoundNewLoacation starts true, so the first fix plays the
     * new-location sound.
     */
    private boolean wasNewLocation = false;
    private boolean needSoundNewLoacation = true;

    /**
     * Message 0 is posted with a delay after a silent timer window and is removed on the next tick
     * that saw a fix, so the sound plays only if the silence lasts.
     */
    @SuppressLint("HandlerLeak")
    private Handler loseLocationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            needSoundNewLoacation = true;
            SoundWrapper.getInstance().playEvent(SoundEvents.LoseLocation);
        }
    };

    private EverySecTimer sendTimer = new EverySecTimer(MIN_SEND_GPS_TIME) {
        @Override
        public void onTick() {
            sendLocationInServer();
        }
    };

    private EverySecTimer lastCoordsTimer = new EverySecTimer(LOSE_LOCATION_TIME) {
        @Override
        public void onTick() {
            if (wasNewLocation) {
                wasNewLocation = false;
                if (loseLocationHandler.hasMessages(0)) {
                    loseLocationHandler.removeMessages(0);
                }
                if (needSoundNewLoacation) {
                    needSoundNewLoacation = false;
                    SoundWrapper.getInstance().playEvent(SoundEvents.NewLocation);
                }
            } else {
                // On a tick with no fix, the taximeter is told the position is gone (previous fix,
                // then null) before both stored fixes are cleared.
                if (taximeterData != null) {
                    taximeterData.updateLocation(lastLocation, null);
                }

                // Only the first silent tick still has a non-null lastLocation, so the delayed
                // message is posted once per outage rather than on every tick.
                if (lastLocation != null) {
                    loseLocationHandler.sendEmptyMessageDelayed(0, LOSE_LOCATION_TIME);
                }
                lastLocation = null;
                lastTaximeterLocation = null;
            }
        }
    };

    public float getLat() {
        return lastLocation == null ? 0F : (float) lastLocation.getLatitude();
    }

    public float getLon() {
        return lastLocation == null ? 0F : (float) lastLocation.getLongitude();
    }

    /** Period of sending the position to an old server, as the server sets it. */
    public void setUpdateGPSTimeSec(byte value) {
        // The byte is read as unsigned seconds, for example -16 becomes 240 and gives 240000 ms.
        sendGpsTime = (value & 0xFF) * 1000;
    }

    public GeoPoint getGeoPoint() {
        // With no fix this yields (0, 0), which isExistLocation also treats as no position.
        return lastLocation == null ? new GeoPoint(0, 0) : new GeoPoint(lastLocation);

    }

    public GPSLocationManager(Context context, TaximeterData taximeterData) {
        this.context = context;
        this.taximeterData = taximeterData;

        // The timers run even when connect returns early for lack of permission, and checkNeedSend
        // then finds no location.
        sendTimer.start();
        lastCoordsTimer.start();

        // Reconnecting here applies a change between the Google service and the standard service
        // without recreating the manager.
        Preferences.setLocationPrefWasChangedHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                connect();
            }
        });

        connect();
    }

    private boolean isExistLocation(Location location) {
        // A latitude or longitude of exactly zero counts as no fix.
        return (location != null && location.getLatitude() != 0. && location.getLongitude() != 0.);
    }

    /**
     * Метод возвращает используемый провайдер для определения координат
     */
    private LocationProvider getProvider() {
        // The standard service is classified by the provider of the last fix, and the Google
        // service by the reported satellite count.
        if (locationListener instanceof StandartLocationService) {
            if (isNetworkProvider(lastLocation))
                return LocationProvider.standardNetwork;
            else
                return LocationProvider.standardGPS;
        } else {
            if (usedSatellitesCount >= 3)
                return LocationProvider.googleApiGPS;
            else
                return LocationProvider.googleApiUnknown;
        }
    }

    /**
     * Метод проверяет существует ли location, а также проверяет использование AGPS в таксометре, в случае если существует заказ
     */
    private boolean checkProvider(Location location) {
        // With an active order, a network fix is usable only if the server allows AGPS in the
        // taximeter; without an order, any non-null fix passes.
        return location != null && (!taximeterData.isExistOrder() || isCanUseLocationInOrder(location));
    }

    /**
     * Можно ли использовать координаты для таксометра
     */
    private boolean isCanUseLocationInOrder(Location location) {
        return !isNetworkProvider(location) || isNetworkProvider(location) && ServerSettings.isUseAGPSInTaximeter();
    }

    /**
     * Получена ли локация от сети (network)
     */
    private boolean isNetworkProvider(Location location) {
        return location != null && LocationManager.NETWORK_PROVIDER.equals(location.getProvider());
    }

/*
    Обработчики методов
 */

    @Override
    public void onLocationChanged(Location newLocation, boolean fromMap) {
        // The map consumer receives every fix, including those that the checks below reject.
        if (iMyLocationConsumer != null) {
            iMyLocationConsumer.onLocationChanged(newLocation, this);
        }
        // Fixes with fromMap false go only to the map consumer and never change the stored
        // position.
        if (!fromMap) {
            return;
        }
        // если пришла локация из соты и исходя из настройки мы не можем ее использовать
        if (isNetworkProvider(newLocation) && !ServerSettings.isUseAGPS())
            return;

        // если точность больше 1000 метров то игнорируем
        if (newLocation != null && newLocation.getAccuracy() > RANGE_ACCURACY) return;

        // если подключено не меньше 3 спутников, то локацию из соты мы не используем
        if (isNetworkProvider(newLocation) && (usedSatellitesCount >= 3)) return;

        // A null fix passes every filter above, because isNetworkProvider(null) is false, so it
        // also counts as activity.
        wasNewLocation = true;

        // если можно использовать координаты в таксометре
        if (taximeterData != null && isCanUseLocationInOrder(newLocation)) {
            // The taximeter receives the previous fix that it accepted together with the new one,
            // so its pair advances only on fixes it is allowed to use, while lastLocation below
            // advances on all fixes that passed the filters.
            taximeterData.updateLocation(lastTaximeterLocation, newLocation);
            lastTaximeterLocation = newLocation;
            // если нет сигнала то координаты отсутствуют
        } else if (taximeterData != null && newLocation == null) {
            taximeterData.updateLocation(lastTaximeterLocation, null);
            lastTaximeterLocation = null;
        }

        lastLocation = newLocation;

    }

    @Override
    public void onChangedSatellitesCount(int count) {
        usedSatellitesCount = count;
        // The count is also kept locally because it decides network-fix rejection and the provider
        // code.
        taximeterData.setSatellitesCount(count);
    }

    @Override
    public void onConnectionFailed(boolean needUpdateService) {
        // A service that needs an update only sets a global flag, and any other failure falls back
        // to the standard service.
        if (needUpdateService)
            Core.needUpdateGoogleService = true;
        else
            connectAfterFailed();
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
        // Always succeeds, because the consumer is only stored and then fed from
        // onLocationChanged.
        iMyLocationConsumer = myLocationConsumer;
        return true;
    }

    @Override
    public void stopLocationProvider() {
        iMyLocationConsumer = null;
    }

    @Override
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    public void connect() {
        // Without both permissions the current listener is left as it is, not destroyed.
        if (Core.notPermission(Manifest.permission.ACCESS_COARSE_LOCATION) || Core.notPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            return;
        // The old listener is destroyed first so that two listeners never deliver fixes at once.
        disconnect();
        locationListener = (Preferences.isUseGoogleService()) ?
                new MyGoogleApiService(context, this) : new StandartLocationService(context, this);
        locationListener.connect(context);
    }

    private void connectAfterFailed() {
        disconnect();

        locationListener = new StandartLocationService(context, this);
        locationListener.connect(context);
        // The send timer is restarted in case it is no longer running.
        if (!sendTimer.isLaunched())
            sendTimer.start();
    }


    private void disconnect() {
        if (locationListener != null) {
            locationListener.destroy();
            locationListener = null;
        }
    }

    private void sendLocationInServer() {
        if (checkNeedSend()) {
            // Speed from Location is in m/s and is scaled by 3.6 to km/h, so 10 m/s is sent as 36;
            // longitude precedes latitude.
            Network.getInstance().sendGPS((float) lastLocation.getLongitude(), (float) lastLocation.getLatitude(),
                    (float) (lastLocation.getSpeed() * 3.6), lastLocation.getBearing(), getProvider().constantValue);
            // These two values are the reference point for the next checkNeedSend.
            lastSendLocation = lastLocation;
            sendTime = Core.getServerCurrentTimeMillis();
        }
    }

    private boolean isOldServer() {
        return !ServerSettings.isNewCoords();
    }

    private boolean checkNeedSend() {
        if (!isExistLocation(lastLocation)) return false;
        if (!checkProvider(lastLocation)) return false;

        long nowTime = Core.getServerCurrentTimeMillis();

        // New-server rules apply only while connected; otherwise the old fixed interval is used.
        // On the first check sendTime is 0, so the interval test returns true before
        // lastSendLocation, still null, is read.
        if (!isOldServer() && Network.getInstance().isConnectionServer()) {
            // новый сервер

            // с последней отправки прошло больше 10 секунд
            if (nowTime - sendTime > MAX_SEND_GPS_TIME)
                return true;


            // отправляем координаты если изменился угол движения
            if (lastLocation.getBearing() != 0&&lastSendLocation.getBearing()!=0&&Math.abs(lastLocation.getBearing() - lastSendLocation.getBearing()) > MIN_ANGLE&&Math.abs(lastLocation.getBearing() - lastSendLocation.getBearing())<MAX_ANGLE) {
                // Android reports bearing 0 when a fix has no bearing, so zero on either side
                // skips the turn test.
                return true;
            }

            // если расстояние составляет больше, чем 20 метров
            if (Utils.segmentLength(lastLocation.getLongitude(), lastLocation.getLatitude(),
                    lastSendLocation.getLongitude(), lastSendLocation.getLatitude()) > MAX_SEND_RANGE) {
                return true;
            }

        } else {
            // старый сервер

            // координаты не чаще 15 секунд
            if (nowTime - sendTime > sendGpsTime)
                return true;
        }

        // Reached when no time, turn or distance condition triggered.
        return false;
    }
}
