package ru.zenrenix.tmnavigator.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zenrenix.tmnavigator.TMNavigator;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IOsmMapListener;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.ui.CommonAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class MapActivity extends CommonAct {

	private TMNavigator tmNavigator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.map_activity);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.map);

		this.tmNavigator = new TMNavigator(rl, this, new IOsmMapListener() {
			@Override
			public void onLongTap(GeoPoint geoPoint) {
			}

			@Override
			public boolean onItemSingleTapUp(int position, OverlayItem item) {
				Core.showToast(item.getTitle());
				return false;
			}

			@Override
			public boolean onItemLongPress(int position, OverlayItem item) {
				// Long press starts routing to the tapped item and consumes the event; a single
				// tap only shows the title and lets it propagate.
				tmNavigator.createRoutingTaskTo(position);
				return true;
			}
		});

		// A null result here means the intent carried no URI or its query could not be decoded; an
		// empty list comes back when "size" is missing, zero or unparsable.
		this.tmNavigator.setRoute(this.parseUriData(this.getIntent().getData()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.tmNavigator.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.tmNavigator.onResume();
	}

	@Override
	protected void onPause() {
		// Navigator is paused before the activity itself, the reverse of the order in onResume.
		this.tmNavigator.onPause();

		super.onPause();
	}

	/**
	 * Метод разбирает параметры URI в список точек маршрута RoutePoint
	 * 
	 * @param uri
	 *            URI с параметрами маршрута
	 * @return Список точек RoutePoint или null, если данных нет
	 */
	private ArrayList<RoutePoint> parseUriData(Uri uri) {
		String stringResult;
		int size = 0;
		RoutePoint rp;
		ArrayList<RoutePoint> arrayListResult = new ArrayList<RoutePoint>();

		// Если данные не пришли, то выходим из метода
		if (uri == null) {
			return null;
		}

		// Декодируем строку запроса URI
		try {
			// A URI with no query has nothing to decode, so no data is returned.
			if (uri.getQuery() == null) {
				return null;
			}
			stringResult = URLDecoder.decode(uri.getQuery(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}

		// Если полученные данные не null, то попробуем их разобрать
		if (stringResult == null) {
			return null;
		}

		try {
			size = Utils.str2Int(uri.getQueryParameter("size"), 0);

			// Количество точек не может превышать количество параметров в строке запроса
			size = Math.min(size, uri.getEncodedQuery().split("&").length);

			// Проходим циклом в зависимости от полученного значения "size" и пробуем отобразить полученные данные в RoutePoint
			for (int i = 0; i < size; i++) {
				rp = new RoutePoint();

				// Each field is parsed on its own, so a bad lat, lon or name only leaves that
				// field at its default and the point is still added.
				try {
					rp.lat = Float.parseFloat(uri.getQueryParameter("lat_" + i));
				} catch (Exception e) {
					Logger.error(e);
				}

				try {
					rp.lon = Float.parseFloat(uri.getQueryParameter("lon_" + i));
				} catch (Exception e) {
					Logger.error(e);
				}

				try {
					// Turns literal plus signs left in the decoded value into spaces.
					rp.name = uri.getQueryParameter("name_" + i).replaceAll("\\+", " ");
				} catch (Exception e) {
					Logger.error(e);
				}

				arrayListResult.add(rp);
			}
		} catch (Exception ex) {
			Logger.error(ex);
		}

		return arrayListResult;
	}
}
