package ru.zenrenix.www;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.MarketTariff;
import ru.zenrenix.www.misc.MarketTariffParam;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaxiMarketTariffs;
import ru.zenrenix.www.utils.Base64;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Network {
	private static ArrayList<TMDriverClasses.ZonePath> zonePaths = new ArrayList<TMDriverClasses.ZonePath>();
	private static int[] zonePathsGroupsId = null;
	private static ArrayList<TMDriverClasses.Zone> zones = new ArrayList<TMDriverClasses.Zone>();
	private static ArrayList<MarketsStorage.Market> marketsList = new ArrayList<MarketsStorage.Market>();
	private OrderListItem currentOrder;

	private byte[] inBuffer = new byte[8 * 1024]; //приемный байтовый буфер
	Handler recvDataHandler;

	private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
	private ArrayList<OrderListItem> parkingOrders;

	ArrayList<TaxiMarketTariffs> newFullMarketTariffsList; //прочитанные в начале приема данных версии тарифов на каждый рынок

	private enum MeetOrderExtraInfoFor {
		PARKING_ORDERS, INCOMING_ORDER, CHANGED_ORDER
	}

	//прием списка заказов для более подробной инфы по ним (тип 14)
	private void recvOrderExtraInfoList14() {
		int offset = 0;
		int ordersCount;
		int orderID;
		float marketDiscountSum;
		float marketDiscountPercent;

		ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			marketDiscountSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			marketDiscountPercent = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;

			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (int j = 0; j < parkingOrders.size(); j++) { //в каждом принятом заказе известен только Id и доп инфа. Именно по этим параметрам ищется заказ в списке недавних заказов
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id == orderID) {
						oi.marketDiscountSum = marketDiscountSum;
						oi.marketDiscountPercent = marketDiscountPercent;
						break;
					}
				}
			} else {
				if (currentOrder != null) {
					if ((currentOrder.id == orderID)
							&& ((currentOrder.marketDiscountSum != marketDiscountSum) || (currentOrder.marketDiscountPercent != marketDiscountPercent))) {
						currentOrder.marketDiscountSum = marketDiscountSum;
						currentOrder.marketDiscountPercent = marketDiscountPercent;
					}
				}
			}
		}
	}

	//прием списка заказов для более подробной инфы по ним (тип 15)
	private void recvOrderExtraInfoList15() {
		int offset = 0;
		int ordersCount;
		int orderID;
		byte byte1; //вспомогательный байт для чтения логических полей
		boolean canUseBonus;
		float bankCardSum;
		float cashSum;
		float cashlessSum;
		float bonusSum;
		boolean clientUseBonus;
		float clientBonusBalance;
		float clientBalance;
		float clientMinBalance;
		boolean clientUseMinBalance;

		ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			byte1 = inBuffer[offset];
			canUseBonus = byte1 == 1;
			offset += 1;
			bankCardSum = 0; // значение из буфера пропускается
			offset += 4;
			cashSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			cashlessSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			bonusSum = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			byte1 = inBuffer[offset];
			clientUseBonus = byte1 == 1;
			offset += 1;
			clientBonusBalance = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			clientBalance = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			clientMinBalance = Utils.ByteaToFloat(inBuffer, offset);
			offset += 4;
			byte1 = inBuffer[offset];
			clientUseMinBalance = byte1 == 1;
			offset += 1;

			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (int j = 0; j < parkingOrders.size(); j++) { //в каждом принятом заказе известен только Id и доп инфа. Именно по этим параметрам ищется заказ в списке недавних заказов
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id == orderID) {
						oi.canUseBonus = canUseBonus;
						oi.cashSum = cashSum;
						oi.bankCardSum = bankCardSum;
						oi.cashlessSum = cashlessSum;
						oi.bonusSum = bonusSum;

						oi.clientUseBonus = clientUseBonus;
						oi.clientBonusBalance = clientBonusBalance;
						oi.clientBalance = clientBalance;
						oi.clientMinBalance = clientMinBalance;
						oi.clientUseMinBalance = clientUseMinBalance;
						break;
					}
				}
			} else {
				if (currentOrder != null) {
					if ((currentOrder.id == orderID)
							&& ((currentOrder.canUseBonus != canUseBonus) || (currentOrder.bankCardSum != bankCardSum) || (currentOrder.cashSum != cashSum)
									|| (currentOrder.cashlessSum != cashlessSum) || (currentOrder.bonusSum != bonusSum)
									|| (currentOrder.clientUseBonus != clientUseBonus)
									|| (currentOrder.clientBonusBalance != clientBonusBalance) || (currentOrder.clientBalance != clientBalance)
									|| (currentOrder.clientMinBalance != clientMinBalance) || (currentOrder.clientUseMinBalance != clientUseMinBalance))) {
						currentOrder.canUseBonus = canUseBonus;
						currentOrder.cashSum = cashSum;
						currentOrder.bankCardSum = bankCardSum;
						currentOrder.cashlessSum = cashlessSum;
						currentOrder.bonusSum = bonusSum;
						currentOrder.clientUseBonus = clientUseBonus;
						currentOrder.clientBonusBalance = clientBonusBalance;
						currentOrder.clientBalance = clientBalance;
						currentOrder.clientMinBalance = clientMinBalance;
						currentOrder.clientUseMinBalance = clientUseMinBalance;
					}
				}
			}
		}
	}

	//прием списка заказов для более подробной инфы по ним (тип 16)
	private void recvOrderExtraInfoList16() {
		int offset = 0;
		int strLen;
		int ordersCount;
		int orderID;
		int clientGroupId;
		String clientGroupName;
		Enums.OrderCreationWayEnum creationWay;
		int creationWayInt;

		ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (int i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			clientGroupId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			strLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			clientGroupName = Utils.Bytea1251ToString(inBuffer, offset, strLen);
			offset += strLen;
			creationWayInt = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			creationWay = Enums.OrderCreationWayEnum.parseOf(creationWayInt);

			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (int j = 0; j < parkingOrders.size(); j++) { //в каждом принятом заказе известен только Id и доп инфа. Именно по этим параметрам ищется заказ в списке недавних заказов
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id == orderID) {
						oi.clientGroupId = clientGroupId;
						oi.clientGroupName = clientGroupName;
						oi.creationWay = creationWay;
						break;
					}
				}
			} else {
				if (currentOrder != null) {
					if ((currentOrder.id == orderID)
							&& ((currentOrder.clientGroupId != clientGroupId) || (currentOrder.clientGroupName != clientGroupName) || (currentOrder.creationWay != creationWay))) {
						currentOrder.clientGroupId = clientGroupId;
						currentOrder.clientGroupName = clientGroupName;
						currentOrder.creationWay = creationWay;
					}
				}
			}
		}
	}

	//сообщение 17: прием списка заказов для более подробной инфы по их зонам и скидкам
	private void recvOrderExtraInfoList17() {
		int offset = 0;
		int strLen;
		int ordersCount;
		int orderID;
		int sourceZoneId;
		int destZoneId;
		int[] stopZones;
		int i, j;
		int discountId;
		String discountName;

		ordersCount = Utils.ByteaToShort(inBuffer, offset);
		offset += 2;
		for (i = 0; i < ordersCount; i++) {
			orderID = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			sourceZoneId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			destZoneId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			int stopZonesCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			stopZones = new int[stopZonesCount];
			for (j = 0; j < stopZonesCount; j++) {
				stopZones[j] = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
			}

			discountId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			strLen = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			discountName = Utils.Bytea1251ToString(inBuffer, offset, strLen);
			offset += strLen;

			if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
				for (j = 0; j < parkingOrders.size(); j++) { //в каждом принятом заказе известен только Id и доп инфа. Именно по этим параметрам ищется заказ в списке недавних заказов
					OrderListItem oi = parkingOrders.get(j);
					if (oi.id == orderID) {
						oi.sourceZoneId = sourceZoneId;
						oi.destZoneId = destZoneId;
						oi.stopZones = stopZones;
						oi.discountId = discountId;
						oi.discountName = discountName;
						break;
					}
				}
			} else {
				if (currentOrder != null) {
					if ((currentOrder.id == orderID)
							&& ((currentOrder.sourceZoneId != sourceZoneId) || (currentOrder.destZoneId != destZoneId) || (currentOrder.discountId != discountId)
									|| (currentOrder.discountName != discountName) || (!currentOrder.stopZones.equals(stopZones)))) {
						currentOrder.sourceZoneId = sourceZoneId;
						currentOrder.destZoneId = destZoneId;
						currentOrder.stopZones = stopZones;
						currentOrder.discountId = discountId;
						currentOrder.discountName = discountName;
					}
				}
			}
		}
	}

	//принимает список версий тарифов рынков, при отличии от сохраненных - отсылка запроса с получением всех тарифов всех рынков
	private void recvMarketTariffs() {
		int offset = 0;
		int strLen, len;
		boolean notOnlyVersions; //не только версии
		int taxiMarketsCount; //кол-во рынков
		int marketTariffsCount; //кол-во тарифов для конкретного рынка
		TaxiMarketTariffs tmt; //версии и параметры тарифов для рынков
		MarketTariff mt; //вспомогательная для разбора всех тарифов
		MarketTariffParam mtp; //вспомогательная для разбора всех параметров тарифов

		notOnlyVersions = inBuffer[offset] == 1;
		offset += 1;
		taxiMarketsCount = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;

		newFullMarketTariffsList.clear();
		for (int i = 0; i < taxiMarketsCount; i++) {
			tmt = new TaxiMarketTariffs();
			tmt.taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			tmt.marketTariffsVersion = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			if (notOnlyVersions) {
				marketTariffsCount = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				tmt.marketTariffs.clear();
				for (int j = 0; j < marketTariffsCount; j++) {
					mt = new MarketTariff();
					mt.id = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					strLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					mt.name = Utils.Bytea1251ToString(inBuffer, offset, strLen);
					offset += strLen;

					// _exec
					strLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					String execBase64 = Utils.Bytea1251ToString(inBuffer, offset, strLen);
					offset += strLen;
					len = execBase64.length() / 2;
					mt.exec = new byte[len];

					try {
						mt.exec = Base64.decode(execBase64);
					} catch (IOException e) {
						Logger.error(e);
						mt.exec = null;
					}

					int paramsCount = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					mt.tariffParams.clear();
					for (int k = 0; k < paramsCount; k++) {
						mtp = new MarketTariffParam();

						strLen = Utils.ByteaToInt(inBuffer, offset);
						offset += 4;
						mtp.сode = Utils.Bytea1251ToString(inBuffer, offset, strLen);
						offset += strLen;
						strLen = Utils.ByteaToInt(inBuffer, offset);
						offset += 4;
						mtp.descr = Utils.Bytea1251ToString(inBuffer, offset, strLen);
						offset += strLen;
						mtp.type = TariffStorage.MarketTariffParamType.values()[inBuffer[offset]];
						offset++;
						strLen = Utils.ByteaToInt(inBuffer, offset);
						offset += 4;
						mtp.defaultValue = Utils.Bytea1251ToString(inBuffer, offset, strLen);
						offset += strLen;

						mt.tariffParams.add(mtp);
					}

					tmt.marketTariffs.add(mt);
				}
			}

			newFullMarketTariffsList.add(tmt);
		}

		if (!notOnlyVersions) {
			boolean needGetNewMarketTariffs = false; //признак необходимости получения нового списка тарифов рынков
			boolean found;

			for (int i = 0; i < newFullMarketTariffsList.size(); i++) {
				found = false;
				if (TariffStorage.getMarketTariffs() != null) {
					for (int j = 0; j < TariffStorage.getMarketTariffs().size(); j++) {
						if (newFullMarketTariffsList.get(i).taxiMarketId == ((TaxiMarketTariffs) TariffStorage.getMarketTariffs().get(j)).taxiMarketId) {
							found = true;

							if (newFullMarketTariffsList.get(i).marketTariffsVersion != ((TaxiMarketTariffs) TariffStorage.getMarketTariffs().get(j)).marketTariffsVersion) {
								needGetNewMarketTariffs = true;
							} else {
								needGetNewMarketTariffs = false;
							}
							break;
						}
					}
				}
				if (!found) //если по приходящему рынку не нашлась версия тарифов (рынок новый) - надо свернуть цикл поиска и отправить запрос на получение всех тарифов со всех рынков
				{
					needGetNewMarketTariffs = true;
				}

				if (needGetNewMarketTariffs) {
					break;
				}
			}

			if (needGetNewMarketTariffs) {
				getInstance().sendMarketTariffsReq();
				return;
			}
		}
	}

	private void recvZones() {
		int offset = 0;
		int version;
		int nameLen, count, coordsCount;
		boolean notOnlyVersion;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		notOnlyVersion = inBuffer[offset] == 1;
		offset += 1;

		if (notOnlyVersion) {
			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			zones.clear();
			for (int i = 0; i < count; i++) {
				TMDriverClasses.Zone z = new TMDriverClasses.Zone();
				z.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				nameLen = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				z.name = Utils.Bytea1251ToString(inBuffer, offset, nameLen);
				offset += nameLen;

				z.inCost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				z.outCost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				z.stopCost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;

				coordsCount = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				z.coords.clear();
				for (int j = 0; j < coordsCount; j++) {
					TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
					mp.lat = Utils.ByteaToFloat(inBuffer, offset);
					offset += 4;
					mp.lon = Utils.ByteaToFloat(inBuffer, offset);
					offset += 4;

					z.coords.add(mp);
				}

				zones.add(z);
			}

			Message m = Message.obtain(recvDataHandler);
			m.what = 69;
			Bundle b = new Bundle();
			b.putInt("version", version);
			m.setData(b);
			recvDataHandler.sendMessage(m);
		} else {
			if (Core.getTMService() != null) {
				if ((Core.getTMService().getZonesStorage() == null) || (version != Core.getTMService().getZonesStorage().getZonesVersion())) {
					getInstance().sendZonesReq();
				}
			} else {
				getInstance().sendZonesReq();
			}
		}
	}

	private void recvZonePaths() {
		int offset = 0;
		int version, count;
		boolean notOnlyVersion;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		notOnlyVersion = inBuffer[offset] == 1;
		offset += 1;

		if (notOnlyVersion) {
			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			zonePaths.clear();
			for (int i = 0; i < count; i++) {
				TMDriverClasses.ZonePath zp = new TMDriverClasses.ZonePath();
				zp.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.fromZone = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.toZone = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				zp.cost = Utils.ByteaToFloat(inBuffer, offset);
				offset += 4;
				if ((zonePathsGroupsId != null) && (zonePathsGroupsId.length == count)) {
					zp.groupId = zonePathsGroupsId[i];
				}

				zonePaths.add(zp);
			}

			Message m = Message.obtain(recvDataHandler);
			m.what = 70;
			Bundle b = new Bundle();
			b.putInt("version", version);
			m.setData(b);
			recvDataHandler.sendMessage(m);
		} else {
			if (Core.getTMService() != null) {
				if ((Core.getTMService().getZonesStorage() == null) || (version != Core.getTMService().getZonesStorage().getZonePathsVersion())) {
					getInstance().sendZonePathsReq();
				}
			} else {
				getInstance().sendZonePathsReq();
			}
		}
	}

	// принимает список параметров тарифов рынков и помещает их в список тарифов рынков
	private void recvMarketTariffsExtraInfo() {
		int offset = 0;
		int strLen;
		int taxiMarketsCount; //кол-во рынков
		int taxiMarketId; //Id таксопарка
		int marketTariffsCount; //кол-во тарифов на рынке
		int marketTariffid; //Id тарифа
		MarketTariff mt = null; //ищем тариф с заданным Id
		int citiesCount; //кол-во городов в зоне покрытия тарифа
		City city; //вспомогательный для разбора городов в зоне покрытия тарифа
		TMDriverClasses.MapPoint mp; //вспомогательный для разбора точек городов в зоне покрытия тарифа
		int rangesCount;

		taxiMarketsCount = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;

		for (int i = 0; i < taxiMarketsCount; i++) {
			taxiMarketId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			marketTariffsCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			for (int j = 0; j < marketTariffsCount; j++) {
				marketTariffid = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				mt = null;

				for (int k = 0; k < newFullMarketTariffsList.size(); k++) {
					if (newFullMarketTariffsList.get(k).taxiMarketId == taxiMarketId) {
						mt = null;

						for (int m = 0; m < newFullMarketTariffsList.get(k).marketTariffs.size(); m++) {
							if (newFullMarketTariffsList.get(k).marketTariffs.get(m).id == marketTariffid) {
								mt = newFullMarketTariffsList.get(k).marketTariffs.get(m);
								break;
							}
						}
						break;
					}
				}

				citiesCount = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				if (mt != null) {
					mt.cities.clear();
				}

				for (int k = 0; k < citiesCount; k++) {
					city = new City();
					city.id = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					strLen = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;
					city.name = Utils.Bytea1251ToString(inBuffer, offset, strLen);
					offset += strLen;

					rangesCount = Utils.ByteaToInt(inBuffer, offset);
					offset += 4;

					city.points.clear();
					for (int m = 0; m < rangesCount; m++) {
						mp = new TMDriverClasses.MapPoint();
						mp.lat = Utils.ByteaToFloat(inBuffer, offset);
						offset += 4;
						mp.lon = Utils.ByteaToFloat(inBuffer, offset);
						offset += 4;

						city.points.add(mp);
					}

					if (mt != null) {
						mt.cities.add(city);
					}
				}
			}
		}

		Message m = Message.obtain(recvDataHandler);
		m.what = 63;
		recvDataHandler.sendMessage(m);
	}

	private void recvMarkets() {
		int offset = 0;
		int version;
		int nameLen, count;
		boolean notOnlyVersion;

		version = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		notOnlyVersion = inBuffer[offset] == 1;
		offset += 1;

		if (notOnlyVersion) {
			count = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;

			marketsList.clear();
			for (int i = 0; i < count; i++) {
				MarketsStorage.Market m = new MarketsStorage.Market();
				m.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				nameLen = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				m.name = Utils.Bytea1251ToString(inBuffer, offset, nameLen);
				offset += nameLen;

				m.type = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;

				m.showCreatorTaxiName = inBuffer[offset] == 1;
				offset += 1;
				m.canPutOrdersInQueue = inBuffer[offset] == 1;
				offset += 1;

				marketsList.add(m);
			}

			Bundle b = new Bundle();
			b.putInt("version", version);
			sendDataHandler(75, b);
		} else {
			if (version != MarketsStorage.getVersion()) {
				getInstance().sendMarketsReq();
			}
		}
	}
}
