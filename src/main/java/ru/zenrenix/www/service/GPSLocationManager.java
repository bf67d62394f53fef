package ru.zenrenix.www.service;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ru.zenrenix.www.Network;
import ru.zenrenix.www.SoundManager;
import ru.zenrenix.www.utils.Logger;

/**
 * Класс, который занимается обновлением координат.
 */
public class GPSLocationManager {
	
	/** Класс, отдающий данные на сервер и в сервис. */
	private TaximeterData taximeterData;
	
	/** Интервал проверки потери координат. */
	private final int LOSE_LOCATION_TIMER = 3 * 1000;
	
	/** Интервал для проигрывания звука уведомления о потере сигнала всех провайдеров. */
	private final int	LOSE_LOCATION_SOUND_TIMER = 30 * 1000;
	
	/** Слушатель обновлений координат. */
	private LocationListener locationListener;
	
	/** Поступила ли новая GPS-позиция. */
	private boolean	wasNewLocation = false;
	
	/** Нужно ли проигрывать звуковое уведомление о том, что получена новая координата.
	 * В случае если после долгого перерыва, снова получили координаты, то одним звуковым сигналом проигрываем.
	 * Гудок проигрывается кадлый раз, когда принимается событие о потере сигнала всех провайдеров.
	 */
	private boolean needSoundNewLoacation = true;
	
	/** Последняя поступившая позиция. */
	private Location lastLocation;
	
	/** Последняя долгота. */
	private float lastLon = 0;
	
	/** Последняя широта. */
	private float lastLat = 0;
	
	/** Последний замер скорости. */
	private float lastSpeed = 0;
	
	/** Период обновления GPS-координат. */
	private byte updateGPSTimeSec = 15;
	
	/** Провайдер позиционирования. */
	private LocationManager locationManager;
	
	/**
	 * Задаем время обновления GPS-координат.
	 * @param value период обновления GPS-координат. 
	 */
	public void setUpdateGPSTimeSec(byte value) {
		updateGPSTimeSec = value;
	}
	
	/**
	 * Получает период обновления позиций.
	 * @return Период обновления позиций.
	 */
	public byte getUpdateGPSTimeSec() {
		return updateGPSTimeSec;
	}
	
	public float getLastSpeed() {
		return lastSpeed;
	}

	public void setLastSpeed(float lastSpeed) {
		this.lastSpeed = lastSpeed;
	}

	public float getLastLon() {
		return lastLon;
	}

	public void setLastLon(float lastLon) {
		this.lastLon = lastLon;
	}

	public float getLastLat() {
		return lastLat;
	}

	public void setLastLat(float lastLat) {
		this.lastLat = lastLat;
	}

	/**
	 * Обработчик на посылку GPS-координат на сервер. Каждые 15 секунд
	 * посылает на сервер GPS-координаты.
	 */
	final private Handler sendGpsTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// сначала посылаем координату, потом обновляем
			if (getLastLon() != 0 && getLastLat() != 0) {
				Network.getInstance().sendGPS(getLastLon(), getLastLat(), getLastSpeed());
			}
			sendEmptyMessageDelayed(0, 15000);
		}
	};
	
	/**
	 * Конструктор, который инициализирует локатор.
	 * @param acontext контекст вызывающей программы.
	 * @param aTaximeterData класс, которому передаются обновления местоположения.
	 */
	public GPSLocationManager(final Context acontext, TaximeterData aTaximeterData) {
		taximeterData = aTaximeterData;
		
		try {
			locationManager = (LocationManager) acontext.getSystemService(Context.LOCATION_SERVICE);
			startGPS();
		}catch(Exception e) {
			Logger.error(e);
		}
	}
	
	/** 
	 * Определяет, потеряна ли связь с провайдерами позиционирования
	 * (никто из которых не обновлял в течение заданного интервала).
	 */
	final private Handler loseLocationHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	//Событие потеряно связи с GPS-провайдером
	        if (wasNewLocation) {
	            wasNewLocation = false;
	            if (loseLocationSoundHandler.hasMessages(0)) {
	            	loseLocationSoundHandler.removeMessages(0);
	            }
	            if (needSoundNewLoacation) {
	                needSoundNewLoacation = false;
	                SoundManager.playEvent(SoundManager.SoundEvents.NewLocation);
	            }
	        } else {
	            // Последнее обновление больше 3 с назад
	            if (taximeterData != null) {
	            	taximeterData.updateLocation(lastLocation, null);
	            }
	            if (lastLocation != null) {
	                loseLocationSoundHandler.sendEmptyMessageDelayed(0, LOSE_LOCATION_SOUND_TIMER);
	            }
	            lastLocation = null;
	        }
	        //Отсылаем сообщение через 3 секунды
	        sendEmptyMessageDelayed(0, LOSE_LOCATION_TIMER);
	    }
	};

	/**
	 * Таймер, проигрывающий звуковой сигнал при отсутствии сигнала GPS.
	 */
	final private Handler loseLocationSoundHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	needSoundNewLoacation = true;
	        SoundManager.playEvent(SoundManager.SoundEvents.LoseLocation);
	    }
	};
	
	/**
	 * Запускаем GPS и таймеры.
	 */
	public void startGPS() {

		//Проверяем, активен ли провайдер устройства
		if (locationManager != null) {
		
		    // Define a listener that responds to location updates
			locationListener = new LocationListener() {
	
				//Отображаем новые координаты
				public void onLocationChanged(Location location) {
					wasNewLocation = true;
					if (location != null) {
						setLastLon((float)location.getLongitude());
						setLastLat((float)location.getLatitude());
						setLastSpeed((float)(location.getSpeed()*3.6));
					} else {
						setLastLon(0);
						setLastLat(0);
						setLastSpeed(0);
					}
					if (taximeterData != null) {
			          	taximeterData.updateLocation(lastLocation, location);
					}
		            lastLocation = location;
				}
	
				public void onProviderDisabled(String provider) {
				}
	
				public void onProviderEnabled(String provider) {
				}
	
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
			};

			// Register the listener with the Location Manager to receive location updates
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			} catch(Exception e) {
				Logger.error(e);
			}

			// запускаем таймера
			loseLocationHandler.sendEmptyMessageDelayed(0, LOSE_LOCATION_TIMER);
			sendGpsTimerHandler.sendEmptyMessageDelayed(0, 15000);
			
			// listen satellites count
			try {
				GpsStatus.Listener lGPS = new GpsStatus.Listener() {
					public void onGpsStatusChanged(int event) {
						if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
							if (locationManager != null) {
								int count = 0;
								for (GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites())
									count++;
								taximeterData.setSatellitesCount(count); 
							}
						}
					}
				};
				locationManager.addGpsStatusListener(lGPS);
			}
			catch(Exception e) {
				Logger.error("startGPS satellite count "+e.toString());
			}
			
		}
	}

}
