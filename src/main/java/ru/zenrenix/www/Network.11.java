package ru.zenrenix.www;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import ru.zenrenix.www.misc.ClientGroupsAccess;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.SaveFileParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.SaveFileAT;
import ru.zenrenix.www.utils.Utils;

public class Network {
	private static int[] $SWITCH_TABLE$ru$zenrenix$www$misc$Enums$OrderFiltersEnum;

	/** Хранить здесь и отдавать в любой момент. Если null - ещё нет данных с сервера */
	private static int[] zonePathsGroupsId = null;
	
	private static boolean isStopConnected = false;

	private byte[] outBuffer = new byte[1024];
	private byte[] inBuffer = new byte[8192];
	private long lastIncomingDataTime = 0;

	private String templateNormalOrder = "";
	private String templatePriorOrder = "";
	
	// Настройки доступа
	private ArrayList<ClientGroupsAccess> clientNameAccess = new ArrayList<ClientGroupsAccess>();

	private ArrayList<SoundStorage.Sound> soundList = new ArrayList<SoundStorage.Sound>();
	private ArrayList<SoundStorage.SoundPlayRule> soundPlayRuleList = new ArrayList<SoundStorage.SoundPlayRule>();

	private DelayCounter delayCounterPing = new DelayCounter();
	private boolean useDelayPingStatistics = false;

	private boolean extraServerTimeReceived = false;
	
	private Socket tcp;
	private String address;
	private int port;
	private OutputStream outputStream;
	private InputStream inputStream;

	private int socketDisconnectTimeout = 15000;

	private boolean longReconnectPause = false;

	// ##################################################################
	/**
	 * Посылаем запрос списка звуков c сервера
	 */
	public void sendReqSounds(ArrayList<SoundStorage.Sound> clientSound) {
		try {
			final int baseSize = 4;
			int offset = 0;
			int len = clientSound.size();
			// A 4-byte count plus one 4-byte id per sound. With 3 sounds the payload is 4 + 3*4 =
			// 16 bytes.
			int size = baseSize+len*4;
			// prepareUniMsgHead returns the header length, which is added to offset, while
			// IntToBytea returns the new offset itself.
			offset += prepareUniMsgHead(outBuffer, offset, (short) 119, size );
			offset = Utils.IntToBytea(outBuffer, offset, len);
			for (int i = 0; i < len; i++) {
				offset = Utils.IntToBytea(outBuffer, offset, clientSound.get(i).id);
			}
			
			// Writes straight to the stream, not through writeBuffer; if the socket is down,
			// outputStream is null and the exception is only logged.
			outputStream.write(outBuffer, 0, offset);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Посылаем запрос списка правил вопроизведения
	 */
	private void sendSoundPlayRuleListReq() {
		int offset = 0;
		offset += prepareUniMsgHead(outBuffer, offset, (short) 120, 0);
		writeBuffer(outBuffer, offset);
	}

	// ##################################################################
	/**
	 * Посылаем статистическую информацию серверу
	 */
	private void sendStatistic(int type) {
		int size, offset = 0;
		switch(type) {
			case 1:
				// тип статистики, средняя задержка пинга, количество замеров
				size = 12;
				offset += prepareUniMsgHead(outBuffer, offset, (short) 124, size);
				offset = Utils.IntToBytea(outBuffer, offset, 1);
				offset = Utils.IntToBytea(outBuffer, offset, delayCounterPing.getTotalAVG());
				offset = Utils.IntToBytea(outBuffer, offset, delayCounterPing.getTotalCount());
			break;
		}
		writeBuffer(outBuffer, offset);
	}

	// ##################################################################
	/**
	 * Посылаем фильтры заказов
	 * @param orderFilters
	 */
	public void sendOrderFilters(ArrayList<TMDriverClasses.OrderFilter> orderFilters) {
		if (orderFilters == null)
			return;
		
		int offset = 0;
		int size = 4;
		int countFilters = 0;
		
		for (TMDriverClasses.OrderFilter of : orderFilters) {
			if (!of.use)
				continue;

			countFilters ++;
			// 5 bytes per filter: a 4-byte type and a 1-byte use flag.
			size += 5;
			
			// Узнаем длину значений фильтра
			int lenValues = 0;
			// Mirrors the join done in the second pass: each value after the first adds one
			// separator byte. For values "a","bc" this gives 1 + 1 + 2 = 4, matching "a,bc".
			for (String value : of.values)
				lenValues += (lenValues > 0?1:0) + value.length();
			
			// Увеличиваем размер на размер значения фильтра плюс 4 байта - int
			// обозначающий длину самой строки
			size += lenValues+4; 
		}
		
		offset += prepareUniMsgHead(outBuffer, offset, (short) 125, size);
		
		offset = Utils.IntToBytea(outBuffer, offset, countFilters);
		
		// Второй проход для построения строк
		for (TMDriverClasses.OrderFilter of : orderFilters) {
			if (!of.use)
				continue;
			
			offset = Utils.IntToBytea(outBuffer, offset, of.type.getNumber());
			// Only filters with use set reach this line, so the byte written is always 1.
			outBuffer[offset++] = (byte) (of.use?1:0);
			
			
			//      Создаем строку значений
			StringBuilder valueString = new StringBuilder();
			for (String value : of.values)
				valueString.append((valueString.length() > 0?",":"") + value);
			
			// Подгоняем размер буфера под запись значения
			adjustOutBuffer(5+valueString.toString().length());
			
			// Записываем в буфер строку
			offset = Utils.IntToBytea(outBuffer, offset, valueString.toString().length());
			offset = Utils.UTFToWin1251(outBuffer, offset, valueString.toString());
		}
		writeBuffer(outBuffer, offset);
	}
	
	/**
	 * Посылаем клиентскую информацию (GPS координаты) серверу
	 * @param lastLongitude
	 * @param lastLatitude
	 * @param self
	 */
	public void sendGPS(float lastLongitude, float lastLatitude, float self) {

		// GPS is sent only after the server time has been received, because the timestamp is
		// device time corrected by the server delta.
		if (extraServerTimeReceived) {

			//создаем дату на основании времени устройства и разницы со временем
			//полученным от сервера
			Date serverDate = new Date(System.currentTimeMillis()+Core.getServerTimeDelta());

			// The declared size of 8 does not include the direction float, the source byte and the
			// coordinates written below.
			final int baseSize = 8;
			int offset = 0;
			int size = baseSize;

			//записываем команду
			offset += prepareUniMsgHead(outBuffer, offset, (short) 127, size);

			offset = Utils.FloatToBytea(outBuffer, offset, self);
			offset = Utils.IntToBytea(outBuffer, offset, Utils.date2UnixTime(serverDate));
			//записываем способ определения координат
			outBuffer[offset++] = 31;
			//записываем координаты
			offset = Utils.FloatToBytea(outBuffer, offset, lastLatitude);
			offset = Utils.FloatToBytea(outBuffer, offset, lastLongitude);

			// Goes through the cached writer, unlike the other messages here.
			writeBufferCache(outBuffer, offset,false,null);
		}
	}

	// ##################################################################
	/**
	 * Получаем информацию о серверном времени повторно
	 */
	public void recvExtraServerTime() {
		int offset = 0;
		try {

			//получаем серверное время
			int unixTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			//высчитываем разницу с клиентом
			long timeDelta = Utils.unixTime2Date(unixTime).getTime()-System.currentTimeMillis();

			//сохраняем полученные данные
			Bundle b = new Bundle();
			b.putLong("serverTimeDelta", timeDelta);
			sendDataHandler(72, b);
			
			// Set only after the delta has been handed off, so sendGPS never stamps a point with a
			// missing delta.
			extraServerTimeReceived = true;
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Прпинимает надо ли показывать паркинги
	 */
	public void recvDontShowParks() {
		try {
			
			//сохраняем полученные данные
			Bundle b = new Bundle();
			b.putBoolean("dontShowParks", inBuffer[0] == 1);
			sendDataHandler(77, b);
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	// ##################################################################
	/**
	 * Прпинимает надо ли показывать кнопо быстрого получения заказа
	 */
	public void recvFastGetOrderButton() {
		try {
			int offset = 0;
			boolean useFastGetOrderButton = inBuffer[offset++] == 1;
			byte fastGetOrderButtonMinute = inBuffer[offset++];
			
			//сохраняем полученные данные
			Bundle b = new Bundle();
			b.putBoolean("useFastGetOrderButton", useFastGetOrderButton);
			b.putByte("fastGetOrderButtonMinute", fastGetOrderButtonMinute);
			sendDataHandler(78, b);
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	// ##################################################################
	/**
	 * Прпинимает шаблоны для свободных заказов
	 */
	public void recvTemplateForFreeOrder() {
		int offset = 0;
		try {
			int len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			// Each string length is validated before decoding, so a bad length throws and is
			// logged instead of reading past inBuffer.
			checkInBufferRange(offset, len, 1);
			templateNormalOrder = Utils.Bytea1251ToString(inBuffer, offset, len);
			offset += len;
			
			len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			checkInBufferRange(offset, len, 1);
			templatePriorOrder = Utils.Bytea1251ToString(inBuffer, offset, len);
			// Templates are stored in fields and only signalled with message 79; the handler
			// carries no data.
			offset += len;
			
			sendDataHandler(79, null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	// ##################################################################
	/**
	 * Прпинимает настройки доступа к клиентам
	 */
	public void recvClientGroupsAccessSettings() {
		try {
			int offset = 0;
			int len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			// The old list is cleared before parsing, so a failure part-way leaves only the
			// entries parsed so far.
			clientNameAccess.clear();
			// len is not range-checked, so a large value fails only when the reads run past
			// inBuffer.
			for (int i = 0; i < len; i++) {
				ClientGroupsAccess cga = new ClientGroupsAccess();
				cga.clientGroupId = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				
				int accessType = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				cga.clientNameAccess = Enums.CommonAccessEnum.parseOf(accessType);
				
				clientNameAccess.add(cga);
			}

			sendDataHandler(80, null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Получаем информацию о включении кнопки "На месте"
	 */
	private void recvAtPlaceButtonSetting() {
		try {
			int offset = 0;
			boolean useEnableButtonAtPlaceInTime = inBuffer[offset++] == 1;
			int enableButtonAtPlaceInTime = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			boolean useEnableButtonAtPlaceInRadius = inBuffer[offset++] == 1;
			int enableButtonAtPlaceInRadius = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			Bundle b = new Bundle();
			b.putBoolean("useEnableButtonAtPlaceInTime", useEnableButtonAtPlaceInTime);
			b.putInt("enableButtonAtPlaceInTime", enableButtonAtPlaceInTime);
			b.putBoolean("useEnableButtonAtPlaceInRadius", useEnableButtonAtPlaceInRadius);
			b.putInt("enableButtonAtPlaceInRadius", enableButtonAtPlaceInRadius);
			
			sendDataHandler(81, b);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	/**
	 * Получаем информацию о правилах применения звуков на запуске и на остановке таксометра
	 */
	private void recvTaximetrSoundPlayRules() {
		int offset = 0;
		try {
			int startSoundPlayRules = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int finishSoundPlayRules = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			Bundle b = new Bundle();
			b.putInt("startSoundPlayRules", startSoundPlayRules);
			b.putInt("finishSoundPlayRules", finishSoundPlayRules);
			
			sendDataHandler(82, b);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Запросили звуки, принимаем их список, а потом какие то из них и сами звуки
	 */
	private void recvSounds() {
		try {
			int i, j;
			int id, execLen, len, count;

			if (soundList == null)
				soundList = new ArrayList<SoundStorage.Sound>();
			soundList.clear();

			String hash;

			int offset = 0;
			int version = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			// only version?
			boolean notOnlyVersion = inBuffer[offset] == 1;
			offset++;

			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			for (i = 0; i < count; i++) {
				id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				len = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				checkInBufferRange(offset, len, 1);
				hash = Utils.Bytea1251ToString(inBuffer, offset, len);
				offset += len;

				if (notOnlyVersion) {
					execLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					// copy sound data
					checkInBufferRange(offset, execLen, 1);
					// The body is copied out of inBuffer because inBuffer is reused for the next
					// message while the file is saved asynchronously.
					byte[] body = new byte[execLen];
					for (j = 0; j < execLen; j++)
						body[j] = inBuffer[offset + j];
					offset += execLen;

					// save
					SaveFileAT sFAT;

					try {
						sFAT = new SaveFileAT();
						sFAT.execute(new SaveFileParam(id, "" + id + ".s", SoundStorage.getHandler(), body));
					} catch (ExceptionInInitializerError eie) {
						// If the saver cannot be initialised, version 0 is reported, so the stored
						// sound version does not move forward.
						version = 0;
					}

				} else {
					SoundStorage.Sound s = new SoundStorage.Sound();
					s.id = id;
					s.hash = hash;
          			soundList.add(s);
				}
			}

			// check next action
			if (!notOnlyVersion) {
				// отправляем настоящее принятие версии звуков
				Bundle b = new Bundle();
				b.putInt("version", version);
				sendDataHandler(83, b);
			} else {
				// обновили звуки а нужно передать системе инфу что можно играть новые звуки
				Bundle b = new Bundle();
				b.putInt("version", version);
				sendDataHandler(84, b);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	// ##################################################################
	/**
	 * Получение правил воспроизведения звуков
	 * В сообщении приходит массив правил, каждое правило состоит из идентификатора, имени и скрипта.
	 * Скрипт набор команд для воспроизведения звука.
	 * Если пришла только версия и она отличается от текущей, запрашиваем список правил.
	 */
	private void recvSoundPlayRules() {
		try {
			int i, j;
			int execLen, len, count;
			if (soundPlayRuleList == null)
				soundPlayRuleList = new ArrayList<SoundStorage.SoundPlayRule>();
			soundPlayRuleList.clear();

			int offset = 0;
			int version = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			// only version?
			boolean notOnlyVersion = inBuffer[offset] == 1;
			offset += 1;

			// When only the version arrives, the full rule list is requested only if it differs
			// from the stored one; otherwise nothing is sent.
			if (notOnlyVersion) {
				count = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				for (i = 0; i < count; i++) {
					SoundStorage.SoundPlayRule soundPlayRule = new SoundStorage.SoundPlayRule();
					soundPlayRule.id = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					len = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					checkInBufferRange(offset, len, 1);
					soundPlayRule.name = Utils.Bytea1251ToString(inBuffer, offset, len);
					offset += len;

					execLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					checkInBufferRange(offset, execLen, 1);
					soundPlayRule.exec = new byte[execLen];
					for (j = 0; j < execLen; j++)
						soundPlayRule.exec[j] = inBuffer[offset + j];
					offset += execLen;

					soundPlayRuleList.add(soundPlayRule);
				}
				// отправляем настоящее принятие правил воспроизведения звуков
				Bundle b = new Bundle();
				b.putInt("version", version);
				sendDataHandler(85, b);
			} else {
				if (version != SoundStorage.getVersionSoundPlayRule()) {
					getInstance().sendSoundPlayRuleListReq();
				}
			}
		} catch (Exception e) {
			Logger.error(e);
		}

	}

	// ##################################################################
	/**
	 * Настройка серверной статистики
	 */
	private void recvStatisticsOptions() {
		try {
			int offset = 0;
			int type = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			switch(type) {
				case 1:
					Network.this.useDelayPingStatistics = inBuffer[offset] == 1;
					// Switching the ping statistics option discards any delays measured so far.
					Network.this.delayCounterPing.clearList();
				break;
			}
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	private TMDriverClasses.OrderFilter[] orderFilters = null;

	// ##################################################################
	/**
	 * Получение списка фильтров заказов
	 * В сообщении приходит массив фильтров, каждый фильтр состоит из типа фильтра, признака использования и строки значений
	 */
	private void recvOrderFilters() {
		try {
			int offset = 0;
			int countFilters = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			// Each filter takes at least 9 bytes (4 type, 1 use flag, 4 length), so a count that
			// cannot fit is rejected before the array is allocated.
			checkInBufferRange(offset, countFilters, 9);
			orderFilters = new TMDriverClasses.OrderFilter[countFilters];
			for (int i = 0; i < countFilters; i++) {
				
				TMDriverClasses.OrderFilter of = new TMDriverClasses.OrderFilter();
				
				int ordinal = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				of.type = Enums.OrderFiltersEnum.value(ordinal);
				
				of.use = inBuffer[offset++] == 1;
				
				int lenValue = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				
				checkInBufferRange(offset, lenValue, 1);
				String value = Utils.Bytea1251ToString(inBuffer, offset, lenValue);
				offset += lenValue;
				
				// Only the filter type mapped to case 4 parses its values; other types keep an
				// empty value list.
				switch ($SWITCH_TABLE$ru$zenrenix$www$misc$Enums$OrderFiltersEnum()[of.type.ordinal()]) {
					case 4:
						// значения приходят через ';'
						String[] values = value.split(";");
						for (String svalue : values)
							of.values.add(svalue.replaceAll(";", ""));
						
						of.values = OrderFilterStorage.sortDistance(of.values);
						break;
				}
				
				orderFilters[i] = of;
			}
			
			sendDataHandler(88, null);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Группы зон
	 */
	private void recvZonePathsGroups() {
		try {
			int offset = 0;
			int count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			// Each group id is a 4-byte int, so the count is checked against the remaining bytes
			// before the array is allocated.
			checkInBufferRange(offset, count, 4);
			// Until this reply has been parsed the field stays null, which callers read as "no
			// data from the server yet".
			zonePathsGroupsId = null;
			zonePathsGroupsId = new int[count];
			for (int i = 0; i < count; i++) {
				zonePathsGroupsId[i] = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	private ArrayList<TMDriverClasses.CarListItem> parkingCrews = new ArrayList<TMDriverClasses.CarListItem>();

	/**
	 * Получение списка приоритетов и статусов всех экипажей на паркинге согласно очереди
	 */
	private void recvParkCarsExtraInfo() {
		try {
			int offset = 0;
			int count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			// Entries are replaced wholesale; each one is a 4-byte state followed by a 4-byte
			// priority.
			parkingCrews.clear();
			for (int i = 0; i < count; i++) {
				int state = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				int priority = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				
				parkingCrews.add(new TMDriverClasses.CarListItem(priority,state));
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	private void recvShowOtherCrewsPriorityAndState() {
		try {
			int offset = 0;
			
			Bundle b = new Bundle();
			b.putBoolean("showOtherCrewsPriority", inBuffer[offset++] == 1);
			b.putBoolean("showOtherCrewsState", inBuffer[offset++] == 1);
			sendDataHandler(90, b);
			
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	private void recvConfirmPayment() {
		int offset = 0;
		try {
			int len = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			
			checkInBufferRange(offset, len, 1);
			String payment = Utils.Bytea1251ToString(inBuffer, offset, len);
			
			//сохраняем полученные данные
			Bundle b = new Bundle();
			b.putString("payment", payment);
			sendDataHandler(91, b);
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Проверяет, что count элементов размером itemSize помещаются во входном буфере начиная с offset
	 */
	private void checkInBufferRange(int offset, int count, int itemSize) {
		// Rejects a negative count or one whose items would run past the end of inBuffer; dividing
		// the free space by itemSize keeps count*itemSize from overflowing int. For example,
		// offset 4 and itemSize 9 in an 8192-byte buffer allow at most 909 items.
		if (offset < 0 || offset > inBuffer.length || count < 0 || count > (inBuffer.length - offset) / itemSize)
			throw new IndexOutOfBoundsException("offset=" + offset + ", count=" + count);
	}

	private enum MeetOrderExtraInfoFor {
		PARKING_ORDERS,
		INCOMING_ORDER,
		CHANGED_ORDER
	}

	private class ReadThread extends Thread implements Runnable {
		@Override
		public void run() {
			while (true) {
				// With no address, or while stopped, the thread polls every 300 ms without opening
				// a socket.
				if ("".equals(address)||isStopConnected) {
					try {
						sleep(300);
					} catch (InterruptedException e) {
						continue;
					}
					continue;
				}
				SocketAddress remoteAddr = new InetSocketAddress(address, port);
				try {
					ReadThread.sleep(500);
					// When the long pause is on, up to 20 extra 500 ms waits (10 s) are added,
					// ending early once the flag is cleared.
					if (longReconnectPause) {
						for (int i = 0; (longReconnectPause && (i < 20)); i++) 
							ReadThread.sleep(500);
					}
					
					tcp = new Socket();
					// The connect attempt gives up after 15 s; the failure drops to the state-1
					// reset below.
					tcp.connect(remoteAddr, 15000);

					setConnectionServerState(0);
					// read thread proc
					inputStream = tcp.getInputStream();
					outputStream = tcp.getOutputStream();
					
					// Version, protocol, extra protocol and auth headers go out in this order
					// before any reply is read.
					try {
						// шлем заголовок
						getInstance().sendVersion();
						
						//заголовок протокола
						getInstance().sendProtoVersion();
						
						//заголовок дополнительной версии протокола
						getInstance().sendExtraProtoVersion();

						//заголовок авторизации
						getInstance().sendAuth();
						
						//собсна цикл
						readThreadProc();
					} catch (Exception e) {
						Logger.error(e);
					}
					
					// The outer catch swallows connect and close failures, so every exit path
					// reaches the reset and the 4 s retry pause.
					tcp.close();
				} catch (Exception e) {

				}
				setConnectionServerState(1);
				tcp = null;
				inputStream = null;
				outputStream = null;
				
				// очищаем накопившиеся счётчики
				delayCounterPing.clearList();
				try {
					ReadThread.sleep(4000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	class SendPingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			getInstance().sendPing();
			// If nothing has arrived for longer than socketDisconnectTimeout (15 s by default),
			// the connection is dropped; a value of 0 means no data has been received yet.
			if (lastIncomingDataTime != 0 && SystemClock.uptimeMillis() - lastIncomingDataTime > socketDisconnectTimeout)
				disconnect();
			resetTimer();
			// Reschedules itself, so a ping goes out every 3 s.
			sendEmptyMessageDelayed(0, 3000);
		}
	}

	// #################################################################
	class DelayTimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Statistics go out only when enabled and there is at least one measurement; the
			// counters are then reset for the next minute.
			if (useDelayPingStatistics && delayCounterPing.getTotalCount() > 0) {
				getInstance().sendStatistic(1);
				delayCounterPing.clearCounters();
			}
			sendEmptyMessageDelayed(0, 60000);// раз в минуту
		}
	};
}
