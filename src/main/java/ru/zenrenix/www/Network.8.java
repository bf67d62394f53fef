package ru.zenrenix.www;

import android.os.Bundle;
import java.util.ArrayList;
import java.util.Collections;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

public class Network {

    private int curOrderShowDelay;
    private byte curOrderState;
    private OrderListItem currentOrder;
    private OrderStorage mOrderStorage; // хранилище заказов
    private byte[] inBuffer = new byte[8192];
    private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
    private ArrayList<OrderListItem> parkingOrders;

    private enum MeetOrderExtraInfoFor {PARKING_ORDERS, INCOMING_ORDER, CHANGED_ORDER}

    private boolean fitsInBuffer(int offset, int count, int itemSize) {
        return offset >= 0 && offset <= inBuffer.length && count >= 0
                && count <= (inBuffer.length - offset) / itemSize;
    }

    private void recvOrderExtraInfoList4() {
        int recordId;
        boolean isPrior;
        float totalAbsDisc;
        float totalRelDisc;
        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            isPrior = false;
            if (inBuffer[skip] == 1) {
                isPrior = true;
            }
            skip += 1;
            totalAbsDisc = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;
            totalRelDisc = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.isPrior = isPrior;
                        oi.totalAbsDisc = totalAbsDisc;
                        oi.totalRelDisc = totalRelDisc;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.isPrior = isPrior;
                currentOrder.totalAbsDisc = totalAbsDisc;
                currentOrder.totalRelDisc = totalRelDisc;
            }
        }
        switch (meetOrderExtraInfoFor) {
            case PARKING_ORDERS:
                sendDataHandler(8, null); // список заказов стоянки
                break;
            case INCOMING_ORDER:
                // Завершили запрос дополнительной информации по заказу.
                // Начинаем вывод заказа на экран
                Bundle b = new Bundle();
                if (mOrderStorage == null) mOrderStorage = new OrderStorage(Core.getMainContext());
                if (currentOrder != null && Orders.getCurrentOrder() != null && currentOrder.id == Orders.getCurrentOrder().id && Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.None
                        || Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.Border
                        || Orders.getCurrentOrder() != null && mOrderStorage.orderExists(Orders.getCurrentOrder().id))
                    b.putByte("state", (byte) 0xFF);
                else b.putByte("state", curOrderState);
                b.putInt("timeout", curOrderShowDelay);
                sendDataHandler(14, b); // входящий заказ
                break;
            case CHANGED_ORDER:
                sendDataHandler(51, null); // изменение параметров заказа
                break;
            default:
                break;
        }
    }

    private void recvOrderExtraInfoList5() {
        int recordId;
        int recordIdLower;
        String orderParamNameStr;
        float orderParamSum;
        float orderParamPercent;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            recordIdLower = Utils.ByteaToInt(inBuffer, skip); // Длина имени
            skip += 4;
            if (!fitsInBuffer(skip, recordIdLower, 1)) return;
            orderParamNameStr = Utils.Bytea1251ToString(inBuffer, skip, recordIdLower); // Имя
            skip += recordIdLower;
            orderParamSum = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;
            orderParamPercent = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.orderParamName = orderParamNameStr;
                        oi.orderParamSum = orderParamSum;
                        oi.orderParamPercent = orderParamPercent;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.orderParamName = orderParamNameStr;
                currentOrder.orderParamSum = orderParamSum;
                currentOrder.orderParamPercent = orderParamPercent;
            }
        }
    }

    private void recvOrderExtraInfoList6() {
        int recordId;
        boolean backWay;
        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            backWay = false;
            if (inBuffer[skip] == 1) {
                backWay = true;
            }
            skip += 1;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.backWay = backWay;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.backWay = backWay;
            }
        }
    }

    private void recvOrderExtraInfoList7() {
        int recordId;
        int recordIdLower;
        String sourcePointDescription;
        String destPointDescription;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            recordIdLower = Utils.ByteaToInt(inBuffer, skip); // Длина описания адреса подачи
            skip += 4;
            if (!fitsInBuffer(skip, recordIdLower, 1)) return;
            sourcePointDescription = Utils.Bytea1251ToString(inBuffer, skip, recordIdLower); // Описание адреса подачи
            skip += recordIdLower;
            recordIdLower = Utils.ByteaToInt(inBuffer, skip); // Длина описания пункта назначения
            skip += 4;
            if (!fitsInBuffer(skip, recordIdLower, 1)) return;
            destPointDescription = Utils.Bytea1251ToString(inBuffer, skip, recordIdLower); // Описание пункта назначения
            skip += recordIdLower;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.sourcePointDescription = sourcePointDescription;
                        oi.destPointDescription = destPointDescription;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.sourcePointDescription = sourcePointDescription;
                currentOrder.destPointDescription = destPointDescription;
            }
        }
    }

    private void recvOrderExtraInfoList8() {
        int recordId;
        float sourceOutOfCity;
        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;

        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            sourceOutOfCity = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;

            if(meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS){
                for(int j= 0; j < parkingOrders.size();j++){
                    OrderListItem oi = parkingOrders.get(j);
                    if(oi.id == recordId){
                        oi.sourceOutOfCity = sourceOutOfCity;
                        break;
                    }
                }
            }else if(currentOrder != null && currentOrder.id == recordId){
                currentOrder.sourceOutOfCity = sourceOutOfCity;
            }
        }
    }

    private void recvOrderExtraInfoList9() {
        int recordId;
        byte clientType;
        boolean cashless;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            clientType = inBuffer[skip];
            skip += 1;
            cashless = false;
            if (inBuffer[skip] == 0) // 0 => безнал
            {
                cashless = true;
            }
            skip += 1;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.clientType = clientType;
                        oi.cashless = cashless;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                currentOrder.clientType = clientType;
                currentOrder.cashless = cashless;
            }
        }
    }

    private void recvOrderExtraInfoList10() {
        int recordId;
        boolean isCountry;
        boolean isHourly;
        float distFromCrew;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            isCountry = false;
            if (inBuffer[skip] == 1) {
                isCountry = true;
            }
            skip += 1;
            isHourly = false;
            if (inBuffer[skip] == 1) {
                isHourly = true;
            }
            skip += 1;
            distFromCrew = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                if (currentOrder != null && currentOrder.id == recordId) {
                    if (currentOrder.isCountry != isCountry || currentOrder.isHourly != isHourly) {
                        currentOrder.isCountry = isCountry;
                        currentOrder.isHourly = isHourly;
                    }
                }
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.isCountry = isCountry;
                        oi.isHourly = isHourly;
                        oi.mDistFromCrew = distFromCrew;
                        break;
                    }
                }
            }
        }

        if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS && Orders.sOrdersSortType == Orders.OrdersSortType.ByDistance
                && Core.getOrdersListParkId() >= -1) {
            // сортируем только если хотя бы у одного заказа известно расстояние (dist>-1)
            for (OrderListItem orderListItem : parkingOrders) {
                if (orderListItem.mDistFromCrew > -1.0f) {
                    Collections.sort(parkingOrders, new OrderListItem());
                    break;
                }
            }
        }
    }

    private void recvOrderExtraInfoList11() {

        int recordId = 0;
        boolean virtualMarketOrder = false;
        int creatorTaxiMarketId = 0;
        String creatorTaxiMarketName = "";
        int creatorTaxiMarketType = 0;
        int creatorTaxiId = 0;
        String creatorTaxiName = "";

        int recordIdLower = 0;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {
            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Это заказ который продается на бирже.
            virtualMarketOrder = false;
            if (inBuffer[skip] == 1) {
                virtualMarketOrder = true;
            }
            skip += 1;
            // Идентификатор такси на бирже создавший заказ.
            creatorTaxiMarketId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Позывной создавшего заказ.
            recordIdLower = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, recordIdLower, 1)) return;
            creatorTaxiMarketName = Utils.Bytea1251ToString(inBuffer, skip, recordIdLower);
            skip += recordIdLower;
            // Тип такси на бирже.
            creatorTaxiMarketType = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Идентификатор таксопарка создавшего заказ.
            creatorTaxiId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Позывной таксопарка создавшего заказ.
            recordIdLower = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, recordIdLower, 1)) return;
            creatorTaxiName = Utils.Bytea1251ToString(inBuffer, skip, recordIdLower);
            skip += recordIdLower;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.virtualMarketOrder = virtualMarketOrder;
                        oi.creatorTaxiMarketId = creatorTaxiMarketId;
                        oi.creatorTaxiMarketName = creatorTaxiMarketName;
                        oi.creatorTaxiMarketType = creatorTaxiMarketType;
                        oi.creatorTaxiId = creatorTaxiId;
                        oi.creatorTaxiName = creatorTaxiName;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                if (currentOrder.virtualMarketOrder != virtualMarketOrder)
                    currentOrder.virtualMarketOrder = virtualMarketOrder;
                if (currentOrder.creatorTaxiMarketId != creatorTaxiMarketId)
                    currentOrder.creatorTaxiMarketId = creatorTaxiMarketId;
                if (currentOrder.creatorTaxiMarketName != creatorTaxiMarketName)
                    currentOrder.creatorTaxiMarketName = creatorTaxiMarketName;
                if (currentOrder.creatorTaxiMarketType != creatorTaxiMarketType)
                    currentOrder.creatorTaxiMarketType = creatorTaxiMarketType;
                if (currentOrder.creatorTaxiId != creatorTaxiId)
                    currentOrder.creatorTaxiId = creatorTaxiId;
                if (currentOrder.creatorTaxiName != creatorTaxiName) currentOrder.creatorTaxiName = creatorTaxiName;
            }
        }
    }

    private void recvOrderExtraInfoList12() {
        int recordId = 0;
        String marketOrderId = "";
        float marketFixedSum = 0;
        int marketTariffId = 0;
        String marketTariffParams = "";
        int recordIdLower = 0;

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {

            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // идентификатор заказа на бирже.
            recordIdLower = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, recordIdLower, 1)) return;
            marketOrderId = Utils.Bytea1251ToString(inBuffer, skip, recordIdLower);
            skip += recordIdLower;
            // фикс. стоимость.
            marketFixedSum = Utils.ByteaToFloat(inBuffer, skip);
            skip += 4;
            // тариф с биржи.
            marketTariffId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // параметры тарифа.
            recordIdLower = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, recordIdLower, 1)) return;
            marketTariffParams = Utils.Bytea1251ToString(inBuffer, skip, recordIdLower);
            skip += recordIdLower;

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.marketOrderId = marketOrderId;
                        oi.marketFixedSum = marketFixedSum;
                        oi.marketTariffId = marketTariffId;
                        oi.marketTariffParams = marketTariffParams;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                if (currentOrder.marketOrderId != marketOrderId) currentOrder.marketOrderId = marketOrderId;
                if (currentOrder.marketFixedSum != marketFixedSum) currentOrder.marketFixedSum = marketFixedSum;
                if (currentOrder.marketTariffId != marketTariffId) currentOrder.marketTariffId = marketTariffId;
                if (currentOrder.marketTariffParams != marketTariffParams)
                    currentOrder.marketTariffParams = marketTariffParams;
            }
        }
    }

    private void recvOrderExtraInfoList13() {
        int recordId = 0;
        int clientId = 0;
        int len = 0;
        String clientName = "";
        String clientNumber = "";
        String passenger = "";
        int udsId = 0;
        String udsName = "";
        String discountCardName = "";
        int cnt = 0;
        int[] orderParams = new int[0];
        String[] stops = new String[0];
        TMDriverClasses.MapPoint[] coords = new TMDriverClasses.MapPoint[0];

        int itemCount = Utils.ByteaToShort(inBuffer, 0);
        int skip = 2;
        for (int i = 0; i < itemCount; i++) {

            recordId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Идентификатор клиента.
            clientId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // ФИО клиента.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            clientName = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;
            // Номер телефона клиента.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            clientNumber = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;
            // Данные пассажира.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            passenger = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;
            // Идентификатор УДС работающей с заказом.
            udsId = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            // Название УДС.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            udsName = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;

            // Номер дисконтной карты, если таковая привязана к данному заказу.
            len = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, len, 1)) return;
            discountCardName = Utils.Bytea1251ToString(inBuffer, skip, len);
            skip += len;

            // список параметров заказа
            cnt = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, cnt, 4)) return;
            orderParams = new int[cnt];
            for (int j = 0; j < cnt; j++) {
                orderParams[j] = Utils.ByteaToInt(inBuffer, skip);
                skip += 4;
            }


            // список остановок
            cnt = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, cnt, 4)) return;
            stops = new String[cnt];
            for (int j = 0; j < cnt; j++) {
                len = Utils.ByteaToInt(inBuffer, skip);
                skip += 4;
                if (!fitsInBuffer(skip, len, 1)) return;
                stops[j] = Utils.Bytea1251ToString(inBuffer, skip, len);
                skip += len;
            }
            // список координат заказа
            cnt = Utils.ByteaToInt(inBuffer, skip);
            skip += 4;
            if (!fitsInBuffer(skip, cnt, 8)) return;
            coords = new TMDriverClasses.MapPoint[cnt];
            for (int j = 0; j < cnt; j++) {
                TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
                mp.lat = Utils.ByteaToFloat(inBuffer, skip);
                skip += 4;
                mp.lon = Utils.ByteaToFloat(inBuffer, skip);
                skip += 4;
                coords[j] = mp;
            }

            if (meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS) {
                for (int j = 0; j < parkingOrders.size(); j++) {
                    OrderListItem oi = parkingOrders.get(j);
                    if (oi.id == recordId) {
                        oi.clientId = clientId;
                        oi.clientName = clientName;
                        oi.clientNumber = clientNumber;
                        oi.passenger = passenger;
                        oi.udsId = udsId;
                        oi.udsName = udsName;
                        oi.discountCardName = discountCardName;
                        oi.orderParams = orderParams;
                        oi.stops = stops;
                        oi.coords = coords;
                        break;
                    }
                }
            } else if (currentOrder != null && currentOrder.id == recordId) {
                boolean orderParamsChanged = currentOrder.orderParams.length != orderParams.length;
                if (!orderParamsChanged) {
                    for (int j = 0; j < orderParams.length; j++) {
                        if (currentOrder.orderParams[j] != orderParams[j]) {
                            orderParamsChanged = true;
                            break;
                        }
                    }
                }
                boolean stopsChanged = currentOrder.stops.length != stops.length;
                if (!stopsChanged) {
                    for (int j = 0; j < stops.length; j++) {
                        if (currentOrder.stops[j] != stops[j]) {
                            stopsChanged = true;
                            break;
                        }
                    }
                }
                boolean coordsChanged = currentOrder.coords.length != coords.length;
                if (!coordsChanged) {
                    for (int j = 0; j < coords.length; j++) {
                        if (currentOrder.coords[j].lat != coords[j].lat || currentOrder.coords[j].lon != coords[j].lon) {
                            coordsChanged = true;
                            break;
                        }
                    }
                }
                if (currentOrder.clientId != clientId
                        || currentOrder.clientName != clientName
                        || currentOrder.clientNumber != clientNumber
                        || currentOrder.passenger != passenger
                        || currentOrder.udsId != udsId
                        || currentOrder.udsName != udsName
                        || currentOrder.discountCardName != discountCardName
                        || orderParamsChanged
                        || stopsChanged
                        || coordsChanged
                        ) {
                    currentOrder.clientId = clientId;
                    currentOrder.clientName = clientName;
                    currentOrder.clientNumber = clientNumber;
                    currentOrder.passenger = passenger;
                    currentOrder.udsId = udsId;
                    currentOrder.udsName = udsName;
                    currentOrder.discountCardName = discountCardName;
                    currentOrder.orderParams = orderParams;
                    currentOrder.stops = stops;
                    currentOrder.coords = coords;
                }
            }
        }
    }
}
