/*
 * Builds an osmdroid map inside a given RelativeLayout and ties it to a GPS location provider,
 * route-point markers, a drawn route path and three button panels. The constructor restores the
 * saved zoom and center from NavDB, adds the my-location overlay, builds the panels and then the
 * marker overlay. The host activity forwards onResume, onPause and onActivityResult: onResume
 * picks the tile source from settings, and onPause saves the map center and zoom. setRoute keeps a
 * copy of the route points, which the route button, the order-info button, onActivityResult and
 * createRoutingTaskTo all read. Routing results come back through a callback and are posted to the
 * UI thread before being drawn.
 */
package ru.zenrenix.tmnavigator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import ru.zenrenix.tmnavigator.misc.NavDB;
import ru.zenrenix.tmnavigator.overlays.MyOsmOverlay;
import ru.zenrenix.tmnavigator.overlays.ResourceProxyImpl;
import ru.zenrenix.tmnavigator.overlays.YandexTilesOverlay;
import ru.zenrenix.tmnavigator.routing.RoutePath;
import ru.zenrenix.tmnavigator.ui.PointInfoActivity;
import ru.zenrenix.tmnavigator.ui.PreferencesActivity;
import ru.zenrenix.tmnavigator.ui.RouteInfoActivity;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.ui.CommonAct;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.ImgButton;
import ru.zenrenix.tmnavigator.misc.NavConsts;

public class TMNavigator {

    /**
     * Default tile edge in pixels, passed both to the MapView and to every tile source built
     * below.
     */
    private static final int TILE_SIZE = 256;
    /**
     * Zoom cap for the yandex map type; the zoom-in button and the yandex tile source both use it,
     * so their limits stay equal.
     */
    public static final int MAX_ZOOM_LVL_YANDEX_MAP = 17;

    private enum MapType {
        custom,
        yandex,
        google,
        mapnik,
        none
    }

    private CommonAct commonAct;
    private MapView mMap;
    /**
     * Starts as none, which update() never picks, so the first setCurrentMap call always installs
     * a tiles overlay.
     */
    private MapType mCurrentMap = MapType.none;
    private IMapController mMapController;
    private IMyLocationProvider myLocationProvider;
    private MyLocationNewOverlay mMyLocationNewOverlay;
    /**
     * Stays null until setRoute gets a non-null list; onActivityResult, createRoutingTaskTo and
     * the route button's click handler read it without a null check.
     */
    private ArrayList<RoutePoint> mRoutePoints;

    private int tileSize = TILE_SIZE;
    private ImageView btnHelp = null;
    /**
     * An empty string means there is no help to show; the help button's click handler tests for
     * it.
     */
    private String helpText = "";
    private ImageView mBtnRoute;
    private ImageView mBtnOrderInfo;
    private RoutePath mRoutePath;

    private ResourceProxy mResourceProxy;

    private ItemizedIconOverlay<OverlayItem> myOsmOverlay;
    private IOsmMapListener osmMapListener;

    public TMNavigator(RelativeLayout rl, CommonAct commonAct, IOsmMapListener osmMapListener) {
        this.commonAct = commonAct;
        this.osmMapListener = osmMapListener;
        // Read only here for the start zoom and center; saveLastLocation writes these values back
        // through its own NavDB instance.
        NavDB mNavDB = new NavDB(this.commonAct);

        mResourceProxy = new ResourceProxyImpl(commonAct);

        mMap = new MapView(this.commonAct, tileSize);
        // The map fills the parent and is added before the panels, so the panels are drawn over
        // it.
        rl.addView(mMap, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mMapController = mMap.getController();
        // The same provider feeds getMyGeoPoint and the my-location overlay, so both see the same
        // last known fix.
        myLocationProvider = Core.getTMService().getGPSLocationManager();

        mMap.setMultiTouchControls(true);
        mMap.setClickable(true);

        // Added before the marker overlay and any route path, which are appended to the overlay
        // list after it.
        mMyLocationNewOverlay = new MyLocationNewOverlay(myLocationProvider, mMap, mResourceProxy);
        mMap.getOverlays().add(mMyLocationNewOverlay);
        mMyLocationNewOverlay.enableMyLocation();

        // Zoom is set before centering on the stored point, so the saved view returns at its saved
        // scale.
        mMapController.setZoom(mNavDB.getDefZoom());

        mMapController.setCenter(mNavDB.getGeoPoint());

        // When the setting is on, the view starts at the saved center and moves to the user once a
        // fix arrives.
        if (getUseGoToMyPosition())
            goToMyLocation();

        // build widget
        createTopLeftPanel(rl);
        createTopRightPanel(rl);
        createBottomRightPanel(rl);

        // Built last; setRoute, addOverlayItem and clearItems all use this overlay.
        createMyOsmOverlay();

    }


    /**
     * A null or empty list hides the route and order-info buttons. A null list keeps the stored
     * points and markers. An empty list clears the stored points but draws nothing. New markers
     * are added without removing old ones, so calling this twice without clearItems stacks both
     * sets.
     */
    public void setRoute(ArrayList<RoutePoint> route) {
        mBtnRoute.setVisibility(route != null && route.size() > 0 ? View.VISIBLE : View.GONE);
        mBtnOrderInfo.setVisibility(route != null && route.size() > 0 ? View.VISIBLE : View.GONE);

        if (route != null) {
            if (mRoutePoints == null)
                mRoutePoints = new ArrayList<RoutePoint>();
            else
                mRoutePoints.clear();

            // Copies the elements into the class's own list, so later changes to the caller's list
            // do not alter the stored route.
            for (RoutePoint routePoint : route) {
                mRoutePoints.add(routePoint);
            }

            createRoutePointsOnMap(mRoutePoints);

        }
    }

    public GeoPoint getMyGeoPoint() {
        // Returns null while the provider has no fix; otherwise a new GeoPoint built from its last
        // known location.
        return myLocationProvider.getLastKnownLocation() != null ? new GeoPoint(myLocationProvider.getLastKnownLocation()) : null;
    }

    private android.widget.LinearLayout.LayoutParams getLinearLayoutParams() {
        return new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Builds wrap-content params carrying two RelativeLayout rules, used to pin each panel to an
     * edge or corner.
     */
    private RelativeLayout.LayoutParams getRelativeLayoutParams(int rule1, int rule2) {
        RelativeLayout.LayoutParams result = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        result.addRule(rule1);
        result.addRule(rule2);

        return result;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry an Intent are handled; cancelled or empty results
        // change nothing.
        if (data != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case NavConsts.REQUEST_CODE_ORDER:
                    // A missing extra gives 9999, which fails the size check for any shorter
                    // route. For example, with 3 stored points, 9999 < 3 is false, so the map does
                    // not move.
                    int pointIndex = data.getIntExtra(NavConsts.EXTRA_ORDERINFO, 9999);
                    if (pointIndex < mRoutePoints.size()) {
                        // A point with lat or lon equal to 0 counts as having no coordinates, so
                        // the map is not moved to it.
                        if (mRoutePoints.get(pointIndex) != null && mRoutePoints.get(pointIndex).lat != 0 && mRoutePoints.get(pointIndex).lon != 0) {
                            mMapController.animateTo(new GeoPoint((mRoutePoints.get(pointIndex).lat), (mRoutePoints.get(pointIndex).lon)));
                        }
                    }
                    break;

                case NavConsts.REQUEST_CODE_ROUTE:
                    // Action 0 routes through all stored points that have coordinates (index -1).
                    // Action 1 routes from the user's position to the first point (index 0). Any
                    // other value, including the 9999 default, does nothing.
                    int routeAction = data.getIntExtra(NavConsts.EXTRA_ROUTEINFO, 9999);
                    if (routeAction == 0) {
                        createRoutingTaskTo(-1);
                    } else if (routeAction == 1) {
                        createRoutingTaskTo(0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public boolean getGoToEndPoint() {
        // Read fresh from default SharedPreferences on each call, so changes made in the
        // preferences screen apply at once.
        return PreferenceManager.getDefaultSharedPreferences(commonAct).getBoolean("gotoEndPoint", false);
    }

    public boolean getUseGoToMyPosition() {
        return PreferenceManager.getDefaultSharedPreferences(commonAct).getBoolean("useGoToMyPosition", true);
    }

    /**
     * Polls every 100 ms on this Handler's looper until the provider reports a location. It then
     * asks the overlay to move the map on the first fix. Polling stops early if useGoToMyPosition
     * is switched off.
     */
    private void goToMyLocation() {
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (mMapController != null && getMyGeoPoint() != null) {
                    mMyLocationNewOverlay.runOnFirstFix(new Runnable() {
                        public void run() {
                            mMapController.animateTo(mMyLocationNewOverlay.getMyLocation());
                        }
                    });
                } else if (getUseGoToMyPosition() && mMapController != null)
                    sendEmptyMessageDelayed(0, 100);
            }
        };
        h.sendEmptyMessageDelayed(0, 100);
    }

    public void onResume() {
        // Reapplies the map type, since the preferences screen opened from the menu button may
        // have changed it.
        update();
        if (mMyLocationNewOverlay != null && !mMyLocationNewOverlay.isMyLocationEnabled())
            mMyLocationNewOverlay.enableMyLocation();
    }

    public void onPause() {
        // Saves the current center and zoom first, then stops location updates while the screen is
        // hidden.
        saveLastLocation();
        if (mMyLocationNewOverlay != null && mMyLocationNewOverlay.isMyLocationEnabled())
            mMyLocationNewOverlay.disableMyLocation();
    }


    private void createMyOsmOverlay() {
        // The marker overlay starts empty, with arrow_f as its default marker; map events are
        // passed to osmMapListener.
        myOsmOverlay = new MyOsmOverlay(new ArrayList<OverlayItem>(),
                commonAct.getResources().getDrawable(R.drawable.arrow_f), mResourceProxy, osmMapListener);

        mMap.getOverlays().add(myOsmOverlay);
    }

    /**
     * Title and snippet go into OverlayItem in that order, with the given drawable as this item's
     * own marker. Invalidating the map redraws it at once.
     */
    public void addOverlayItem(GeoPoint pGeoPoint, String text, String title, int drawableiD) {
        Drawable marker = commonAct.getResources().getDrawable(drawableiD);
        OverlayItem olItem = new OverlayItem(title, text, pGeoPoint);

        olItem.setMarker(marker);
        myOsmOverlay.addItem(olItem);
        mMap.invalidate();
    }

    public void clearItems() {
        // Removes every marker from this overlay, but leaves the stored route points and any drawn
        // route path in place.
        myOsmOverlay.removeAllItems();
        mMap.invalidate();
    }

    // Секция создания кнопок
    public void createHelpBtn(String text) {
        // Null or empty text hides the help button. Other text shows the button, and clicking it
        // displays the text through Core.showMessage.
        if (text == null || text.equals("")) {
            btnHelp.setVisibility(View.GONE);
        } else {
            btnHelp.setVisibility(View.VISIBLE);
            helpText = text;
        }
    }

    /**
     * Marks the first point as the source (arrow_s), inner points as stops (arrow_p) and the last
     * point as the destination (arrow_f), skipping null entries. For 4 points, index 0 is the
     * source, 1 and 2 are stops, and 3 is the destination. A one-point route gets only the source
     * marker.
     */
    public void createRoutePointsOnMap(ArrayList<RoutePoint> route) {
        if (route == null || route.size() == 0)
            return;

        if (route.get(0) != null) {
            addOverlayItem(new GeoPoint(route.get(0).lat, route.get(0).lon),
                    commonAct.getString(R.string.nav_source), route.get(0).name, R.drawable.arrow_s);
        }

        // Stops before size - 1, so the last point is never drawn as a stop.
        for (int i = 1; i < route.size() - 1; i++) {
            if (route.get(i) != null) {
                addOverlayItem(new GeoPoint(route.get(i).lat, route.get(i).lon),
                        commonAct.getString(R.string.nav_stop),  route.get(i).name, R.drawable.arrow_p);
            }
        }

        if (route.size() > 1) {
            if (route.get(route.size() - 1) != null) {
                addOverlayItem(new GeoPoint(route.get(route.size() - 1).lat, route.get(route.size() - 1).lon),
                        commonAct.getString(R.string.nav_destination), route.get(route.size() - 1).name, R.drawable.arrow_f);
            }
        }


    }

    private void createTopLeftPanel(RelativeLayout rl) {
        RelativeLayout rela = new RelativeLayout(commonAct);
        LinearLayout linla = new LinearLayout(commonAct);
        linla.setOrientation(LinearLayout.VERTICAL);

        ImageView ivZoomIn = new ImageView(commonAct);
        ivZoomIn.setImageResource(R.drawable.z_in);
        linla.addView(ivZoomIn, getLinearLayoutParams());
        ivZoomIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The yandex map type cannot zoom in past level 17; the other map types are not
                // capped here.
                if (!mCurrentMap.equals(MapType.yandex) || mMap.getZoomLevel() < MAX_ZOOM_LVL_YANDEX_MAP) {
                    mMapController.zoomIn();
                }
            }
        });

        ImageView ivZoomOut = new ImageView(commonAct);
        ivZoomOut.setImageResource(R.drawable.z_out);
        linla.addView(ivZoomOut, getLinearLayoutParams());
        ivZoomOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMapController.zoomOut();
            }
        });

        ImageView mIvTarget = new ImageView(commonAct);
        mIvTarget.setImageResource(R.drawable.target);
        linla.addView(mIvTarget, getLinearLayoutParams());
        rela.addView(linla);
        rl.addView(rela, getRelativeLayoutParams(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.CENTER_VERTICAL));

        // runOnFirstFix defers the move until a location fix exists, so a tap before any fix takes
        // effect only once one arrives.
        mIvTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMyLocationNewOverlay.runOnFirstFix(new Runnable() {
                    public void run() {
                        mMapController.animateTo(mMyLocationNewOverlay.getMyLocation());
                    }
                });

            }
        });
    }

    private void createTopRightPanel(RelativeLayout rl) {
        RelativeLayout rela = new RelativeLayout(commonAct);
        LinearLayout linla = new LinearLayout(commonAct);
        linla.setOrientation(LinearLayout.VERTICAL);

        // The alarm button exists only when the server setting allows it, and it sits above the
        // help button.
        if (ServerSettings.isAccessAlarmButton()) {
            ImgButton btnAlarm = new ImgButton(commonAct);
            btnAlarm.setBackgroundResource(R.drawable.r_alarm);
            linla.addView(btnAlarm, getLinearLayoutParams());
            commonAct.configureAlarmButton(btnAlarm);
        }

        btnHelp = new ImageView(commonAct);
        btnHelp.setImageResource(R.drawable.r_help);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!helpText.equals("")) {
                    Core.showMessage(helpText);
                }
            }
        });
        // Hidden until createHelpBtn receives non-empty text.
        btnHelp.setVisibility(View.GONE);
        linla.addView(btnHelp, getLinearLayoutParams());

        rela.addView(linla);
        rl.addView(rela, getRelativeLayoutParams(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    private void createBottomRightPanel(RelativeLayout rl) {
        RelativeLayout rela = new RelativeLayout(commonAct);
        LinearLayout linla = new LinearLayout(commonAct);
        linla.setOrientation(LinearLayout.HORIZONTAL);


        mBtnRoute = new ImageView(commonAct);
        mBtnRoute.setImageResource(R.drawable.r_route);
        linla.addView(mBtnRoute, getLinearLayoutParams());

        mBtnRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent routeIntent = new Intent(commonAct, RouteInfoActivity.class);
                // Sends the number of stored points to RouteInfoActivity. The button stays hidden
                // until setRoute gets a non-empty list, and mRoutePoints is set by then.
                routeIntent.putExtra("size", mRoutePoints.size());
                commonAct.startActivityForResult(routeIntent, NavConsts.REQUEST_CODE_ROUTE);

            }
        });

        mBtnOrderInfo = new ImageView(commonAct);
        mBtnOrderInfo.setImageResource(R.drawable.r_order_info);
        linla.addView(mBtnOrderInfo, getLinearLayoutParams());

        mBtnOrderInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRoutePoints != null && mRoutePoints.size() != 0) {

                    ArrayList<String> pointList = new ArrayList<String>();
                    for (int i = 0; i < mRoutePoints.size(); i++) {
                        // Null or unnamed points get a placeholder instead of being dropped, so
                        // each list position matches its route index. That index comes back as
                        // EXTRA_ORDERINFO in onActivityResult.
                        if (mRoutePoints.get(i) != null && !"".equals(mRoutePoints.get(i).name)) {
                            pointList.add(mRoutePoints.get(i).name);
                        } else {
                            pointList.add(commonAct.getString(R.string.s_address_unknown));
                        }
                    }

                    Intent intent = new Intent(commonAct, PointInfoActivity.class);
                    intent.putStringArrayListExtra(NavConsts.EXTRA_ORDERINFO, pointList);
                    commonAct.startActivityForResult(intent, NavConsts.REQUEST_CODE_ORDER);
                } else {
                    Core.showToast(R.string.no_route_order_data);
                }
            }
        });

        // During construction mRoutePoints is still null, so both buttons start hidden until
        // setRoute.
        mBtnRoute.setVisibility(mRoutePoints != null && mRoutePoints.size() > 0 ? View.VISIBLE : View.GONE);
        mBtnOrderInfo.setVisibility(mRoutePoints != null && mRoutePoints.size() > 0 ? View.VISIBLE : View.GONE);

        ImageView btnMenu = new ImageView(commonAct);
        btnMenu.setImageResource(R.drawable.r_menu);
        linla.addView(btnMenu, getLinearLayoutParams());
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.getMapCenter();
                Intent intent = new Intent(commonAct, PreferencesActivity.class);
                commonAct.startActivity(intent);
            }
        });
        rela.addView(linla);
        rl.addView(rela, getRelativeLayoutParams(RelativeLayout.ALIGN_PARENT_BOTTOM,
                RelativeLayout.ALIGN_PARENT_RIGHT));
    }


    /**
     * A non-empty custom tile host resource gives a custom tile source; an empty one falls back to
     * the mapnik overlay.
     */
    private TilesOverlay getCustomTilesOverlay() {
        TilesOverlay overlay;
        String url = commonAct.getString(R.string.custom_tile_host);
        if (!Utils.isEmpty(url)) {
            ITileSource tileSource = MyTileSource.createCustomTileSource(url, tileSize);
            overlay = new TilesOverlay(createTileProvider(tileSource), commonAct.getBaseContext());
        } else
            overlay = getOSMTilesOverlay();

        return overlay;
    }

    private TilesOverlay getGoogleTilesOverlay() {
        ITileSource tileSource = MyTileSource.createGoogleTileSource(tileSize);
        return new TilesOverlay(createTileProvider(tileSource), commonAct.getBaseContext());
    }

    private TilesOverlay getOSMTilesOverlay() {
        return new TilesOverlay(createTileProvider(TileSourceFactory.MAPNIK), commonAct.getBaseContext());
    }

    private TilesOverlay getYandexTilesOverlay() {
        ITileSource tileSource = MyTileSource.createYandexTileSource(MAX_ZOOM_LVL_YANDEX_MAP, tileSize);
        return new YandexTilesOverlay(createTileProvider(tileSource), commonAct.getBaseContext(), tileSize);
    }

    /**
     * Uses the map's tile-complete handler, so the map redraws as each tile arrives.
     */
    private MapTileProviderBasic createTileProvider(ITileSource tileSource) {
        MapTileProviderBasic result = new MapTileProviderBasic(commonAct);
        result.setTileRequestCompleteHandler(mMap.getTileRequestCompleteHandler());
        result.setTileSource(tileSource);
        return result;
    }

    private void update() {
        // The custom host resource overrides the preference. Otherwise the mapType value is
        // compared with localized strings, and an unset or unmatched value selects yandex.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(commonAct);
        String customUrlTile = commonAct.getString(R.string.custom_tile_host);
        if (!Utils.isEmpty(customUrlTile)) {
            setCurrentMap(MapType.custom);
        } else if (prefs.getString("mapType", "").equals(commonAct.getString(R.string.nav_str_mapnik))) {
            setCurrentMap(MapType.mapnik);
        } else if (prefs.getString("mapType", "").equals(commonAct.getString(R.string.nav_str_google))) {
            setCurrentMap(MapType.google);
        } else {
            setCurrentMap(MapType.yandex);
        }
    }

    private void setCurrentMap(MapType mapType) {
        // A new tile provider is built only when the type changes or no tiles overlay exists, so
        // repeated onResume calls reuse the current one.
        if (mMap.getOverlayManager().getTilesOverlay() == null || mCurrentMap != mapType) {
            mCurrentMap = mapType;
            switch (mCurrentMap) {
                case custom:
                    mMap.getOverlayManager().setTilesOverlay(getCustomTilesOverlay());
                    break;
                case google:
                    mMap.getOverlayManager().setTilesOverlay(getGoogleTilesOverlay());
                    break;
                case mapnik:
                    mMap.getOverlayManager().setTilesOverlay(getOSMTilesOverlay());
                    break;
                default:
                    mMap.getOverlayManager().setTilesOverlay(getYandexTilesOverlay());
                    break;
            }
            mMap.invalidate();
        }
    }

    /**
     * Index -1 builds a route through all stored points that have coordinates, in order. Any other
     * index builds a route from the user's location to that point. For index 0 with valid
     * coordinates the route is [my location, point 0]. If that point has no coordinates or the
     * index is out of range, only one point remains, and createRoutingTask shows the
     * not-enough-coordinates toast. Exceptions are logged.
     */
    public void createRoutingTaskTo(int index) {
        try {

            ArrayList<RoutePoint> newRoute = new ArrayList<RoutePoint>();

            switch (index) {
                case -1:
                    for (RoutePoint rp : mRoutePoints) {
                        if (rp != null && rp.lat != 0 && rp.lon != 0) {
                            newRoute.add(rp);
                        }
                    }
                    break;

                default:

                    // Uses the overlay's location; without a fix, a toast is shown and no request
                    // is made.
                    GeoPoint myLastKnownLocation = mMyLocationNewOverlay.getMyLocation();
                    if (myLastKnownLocation == null) {
                        // здесь ставим сообщение об ошибке
                        Core.showToast(R.string.route_no_my_location);
                        return;
                    }

                    newRoute.add(new RoutePoint(myLastKnownLocation.getLatitude(),  myLastKnownLocation.getLongitude(), ""));


                    if (index < mRoutePoints.size()) {
                        if (mRoutePoints.get(index).lat != 0 && mRoutePoints.get(index).lon != 0) {
                            newRoute.add(mRoutePoints.get(index));
                        }
                    }

                    break;
            }


            createRoutingTask(newRoute, new ApiWrapper.IRouteReceiver() {
                // The callback may run off the UI thread, so the work is posted to the UI thread.
                // An empty route result draws nothing and leaves the route button hidden.
                public void success(final ArrayList<IGeoPoint> route, int totalTime) {
                    if (commonAct != null) {
                        commonAct.runOnUiThread(new Runnable() {
                            public void run() {
                                if (route != null && route.size() != 0) {
                                    showRoutePath(route);
                                    Core.showToast(R.string.route_completed);
                                    mBtnRoute.setVisibility(View.VISIBLE);

                                }
                            }
                        });
                    }

                }

                public void failed() {
                    if (commonAct != null) {
                        commonAct.runOnUiThread(new Runnable() {
                            public void run() {
                                Core.showToast(R.string.route_request_error);
                                // The route button becomes visible again after a failed request.
                                mBtnRoute.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                }
            });

        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * создание маршрута из точек
     */
    public void createRoutingTask(ArrayList<RoutePoint> route, final ApiWrapper.IRouteReceiver routeReceiver) {
        // Needs at least two points. It clears the previous path before sending, and keeps the
        // route button invisible until a callback shows it again.
        if (route != null && route.size() > 1) {
            clearRoutePath();
            ApiWrapper.getMapQuestRoute(commonAct, route, routeReceiver);
            mBtnRoute.setVisibility(View.INVISIBLE);
            Core.showToast(R.string.route_request_send);
        } else
            Core.showToast(R.string.route_not_enough_coordinate);
    }

    public void showRoutePath(ArrayList<IGeoPoint> route) {
        if (route != null && route.size() != 0) {
            // A new RoutePath is added to the overlays on each call. clearRoutePath empties only
            // the most recent one.
            mRoutePath = new RoutePath(0, commonAct);
            mRoutePath.setPoints(route);
            mMap.getOverlays().add(mRoutePath);
            mMap.invalidate();
            // With gotoEndPoint on, the map moves to the first point of the returned path.
            if (getGoToEndPoint() && route.get(0) != null) {
                mMapController.animateTo(route.get(0));
            }
        }
    }

    public void clearRoutePath() {
        if (mRoutePath != null) {
            mRoutePath.clearPath();
        }
    }

    private void saveLastLocation() {
        // Saves the map center, not the GPS position, as floats, along with the zoom level; the
        // constructor restores both on the next start.
        IGeoPoint geoPoint = mMap.getMapCenter();
        NavDB db = new NavDB(commonAct);
        db.saveDefaultLat((float) geoPoint.getLatitude());
        db.saveDefaultLon((float) geoPoint.getLongitude());
        db.saveDefZoom(mMap.getZoomLevel());
    }
}
