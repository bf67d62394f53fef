package ru.zenrenix.www;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Network {
    /**
     * Класс работы с сервером. Включает в себя следующие функции:
     * - Считывание данных с сервера
     * - Отправка данных на сервер
     */

    // Буфер для работы с сокетом
    //-----------------------------------------------------------------------
    private byte[] outBuffer = new byte[1024];

    private byte[] inBuffer = new byte[8192];
    private int socketDisconnectTimeout = 15000;

    //-----------------------------------------------------------------------
    Handler recvDataHandler;

    private Handler mMarketOrderHandler; // Хэндлер для отображения сообщения о приеме заказа на бирже

    private ArrayList<CrewState> crewStates;

    private OrderListItem currentOrder;
    City marketCity;

    private Handler mQueueOrdersHandler;            // Хэндлер "Поставить заказ в очередь заказов"

    NotifyFreeOrdersOptions notifyFreeOrdersOptions;

    private void recvUniMessage() throws IOException {
        // Читаем заголовок: код сообщения (2b) и размер (4b)
        readBuffer(inBuffer, 6);

        int buffIndx = 0;
        int headID = Utils.ByteaToShort(inBuffer, buffIndx);
        buffIndx += 2;
        int packetsize = Utils.ByteaToInt(inBuffer, buffIndx);
        adjustInBuffer(packetsize);
        readBuffer(inBuffer, packetsize);
        // Определяем, что пришло
        int i = 0;

        switch (headID) {
            case 1: {
                Bundle b = new Bundle();
                b.putInt("version", Utils.ByteaToShort(inBuffer, 0));
                sendDataHandler(58, b);
                break;
            }
            case 2:
                recvTariffShiftsVersion();
                break;
            case 4:
                recvOrderExtraInfoList1();
                break;
            case 5:
                recvExtraDriverInfo();
                break;
            case 11:
                recvExtraPhoneAccess();
                break;
            case 12:
                recvResendChangedOrder();
                break;
            case 13:
                recvExtraShiftsPlan();
                break;
            case 14:
                recvExtraBuyShift();
                break;
            case 15:
                recvExtraShiftHistory();
                break;
            case 16:
                recvExtraSellShift();
                break;
            case 19:
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setAutoStartTaximeter(inBuffer[0] != 0);
                break;
            case 20:
                recvOrderExtraInfoList2();
                break;
            case 22:
                recvTaximeterOptions();
                break;
            case 23:
                recvExtraUseShifts();
                break;
            case 24:
                recvOrderExtraInfoList3();
                break;
            case 26: {
                Bundle b = new Bundle();
                b.putInt("code", inBuffer[0]);
                sendDataHandler(1, b);
                break;
            }
            case 27:
                recvExtraShiftsPlanExtraInfo();
                break;
            case 28:
                recvExtraShiftsHistoryExtraInfo();
                break;
            case 29:
                Core.clientNameAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
                break;
            case 30:
                recvCrewStates();
                break;
            case 31:
                recvCurCrewState();
                break;
            case 32:
                recvOrderExtraInfoList4();
                break;
            case 33:
                recvExtraBorderCrewState();
                break;
            case 36:
                recvTermAccounts();
                break;
            case 37:
                recvOrderExtraInfoList5();
                break;
            case 41:
                recvOrdersHistory();
                break;
            case 42:
                recvAllowCancelPriorOrder();
                break;
            case 43:
                recvPriorOrderCancelDrv();
                break;
            case 44:
                recvCantGetOrderCrewOnBreak();
                break;
            case 45:
                recvMessageTemplates();
                break;
            case 46:
                recvOrderExtraInfoList6();
                break;
            case 48:
                recvAllowOrdersHistory();
                break;
            case 49:
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setKoefGPSWayCorrection(Utils.ByteaToFloat(inBuffer, 0));
                break;
            case 50:
                recvAllCitiesInfo();
                break;
            case 51:
                socketDisconnectTimeout = Utils.ByteaToInt(inBuffer, 0) * 1000;
                break;
            case 52:
                recvExtraNewsList();
                break;
            case 53:
                recvExtraNewsItem();
                break;
            case 56:
                recvBlockTime();
                break;
            case 57:
                recvOrderFinishedByDisp();
                break;
            case 58:
                recvMinutesTemplates();
                break;
            case 59: {
                int messageID = Utils.ByteaToInt(inBuffer, i);
                if (messageID != 0)
                    removeCacheMessages(messageID);
                break;
            }
            case 60:
                Orders.setEnableRefuseAfterConfirm(inBuffer[0] == 0);
                break;
            case 61:
                recvOrderExtraInfoList7();
                break;
            case 62:
                sendDataHandler(57, null);
                break;
            case 63:
                recvOrderExtraInfoList8();
                break;
            case 66:
                recvExtraServerTime();
                break;
            case 68:
                recvTariffs();
                break;
            case 69:
                recvOrderExtraInfoList9();
                break;
            case 70:
                recvOrdersHistory2();
                break;
            case 71:
                Core.tariffAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
                break;
            case 73:
                Core.paymentTypeAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
                break;
            case 80:
                if (Core.getTaximeterData() != null) {
                    TaximeterData taximeterData = Core.getTMService().getTaximeterData();
                    taximeterData.setUseTaximeter(inBuffer[i++] == 1);
                }
                Core.getTaximeterData().setHandSumLessRestrict(inBuffer[i++] == 1);
                break;
            case 81:
                recvTariffShifts();
                break;
            case 82:
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setVisibilityStopingBtn(inBuffer[i++] == 1);
                break;
            case 83:
                recvOrderExtraInfoList10();
                break;
            case 84:
                switch (inBuffer[i]) {
                    case 0:
                        Orders.setOrdersSortType(Orders.OrdersSortType.BySourceTime);
                        return;
                    case 1:
                        Orders.setOrdersSortType(Orders.OrdersSortType.ByDistance);
                        return;
                    default:
                        return;
                }
            case 85:
                Orders.instance.queueOrdersCount = Utils.ByteaToInt(inBuffer, i);
                break;

            case 86:
                Orders.instance.setOrderInQueueResult = Utils.ByteaToInt(inBuffer, i);

                if (mQueueOrdersHandler != null)
                    mQueueOrdersHandler.sendEmptyMessage(0);
                break;

            case 87:
                recvGetMarketOrderReqSent();
                break;
            case 88:
                recvOrderExtraInfoList11();
                break;
            case 89:
                recvMarketTariffs();
                break;
            case 90:
                recvOrderExtraInfoList12();
                break;
            case 91:
                recvZones();
                break;
            case 92:
                recvZonePaths();
                break;
            case 93:
                if (Core.getTaximeterData() != null)
                    Core.getTaximeterData().setVisibilityPausingBtn(inBuffer[i++] == 1);
                break;
            case 94:
                Core.setUseDriverRelease(inBuffer[i] == 1);
                break;
            case 95:
                recvDriverReleaseParkAndTime();
                break;
            case 96:
                recvMarketTariffsExtraInfo();
                break;
            case 97:
                recvOrderMarketCity();
                break;
            case 98:
                recvParksStates();
                break;
            case 99:
                recvFreeOrdersNotifyOptions();
                break;
            case 100:
                recvCrewInfo();
                break;
            case 101:
                recvOrderParams();
                break;
            case 102:
                recvOrderExtraInfoList13();
                break;
            case 104:
                recvOrderExtraInfoList14();
                break;
            case 106:
                recvMarkets();
                break;
            case 107:
                recvDriverAlarm();
                break;
            case 108:
                recvOrderExtraInfoList15();
                break;
            case 110:
                recvDontShowParks();
                break;
            case 111:
                recvFastGetOrderButton();
                break;
            case 112:
                recvTemplateForFreeOrder();
                break;
            case 113:
                recvClientGroupsAccessSettings();
                break;
            case 114:
                recvOrderExtraInfoList16();
                break;
            case 115:
                recvMarketsExtraInfo();
                break;
            case 117:
                recvAtPlaceButtonSetting();
                break;
            case 118:
                recvTaximetrSoundPlayRules();
                break;
            case 119:
                recvSounds();
                break;
            case 120:
                recvSoundPlayRules();
                break;
            case 121: {
                sendDataHandler(86, null);
                break;
            }

            case 122: {
                int orderId = Utils.ByteaToInt(inBuffer, i);
                Bundle b = new Bundle();
                b.putInt("orderId", orderId);
                sendDataHandler(87, b);
            }
            break;

            case 123:
                recvStatisticsOptions();
                break;
            case 125:
                recvOrderFilters();
                break;
            case 126:
                recvZonePathsGroups();
                break;
            case 128: {
                int staticPriority = Utils.ByteaToInt(inBuffer, i);
                i += 4;
                int dynPriority = Utils.ByteaToInt(inBuffer, i);
                i += 4;
                int commonPriority = Utils.ByteaToInt(inBuffer, i);
                i += 4;
                Bundle b = new Bundle();
                b.putInt("staticPriority", staticPriority);
                b.putInt("dynPriority", dynPriority);
                b.putInt("commonPriority", commonPriority);
                sendDataHandler(89, b);
                break;
            }
            case 129:
                recvParkCarsExtraInfo();
                break;
            case 130:
                recvShowOtherCrewsPriorityAndState();
                break;
            case 131:
                Core.commentAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
                break;
            case 132:
                Core.canConnectClientAndDriver = inBuffer[i] == 1;
                break;
            case 133:
                recvConfirmPayment();
                break;
            case 134:
                Core.canReplenishBalanceBankCard = inBuffer[i] == 1;
                break;
            case 135:
                recvOrderExtraInfoList17();
                break;
            case 137:
                Core.udsNameAccess = Enums.CommonAccessEnum.parseOf(inBuffer[i++]);
                Core.prizeAccess = Enums.CommonAccessEnum.parseOf(inBuffer[i++]);
                break;
            case 138:
                Core.customerAccess = Enums.CommonAccessEnum.parseOf(inBuffer[i++]);
                break;
            default:
                break;
        }
    }

    private void recvGetMarketOrderReqSent() {
        // Очищаем состояние заказа
        Core.getTaximeterData().setCurrentOrderState(Enums.OrderState.None);
        currentOrder = null;

        if (mMarketOrderHandler != null)
            mMarketOrderHandler.sendEmptyMessage(0);
    }

    public void setMarketOrderHandler(Handler h) {
        mMarketOrderHandler = h;
    }

    // Запрос списка бирж
    public void sendMarketsReq() {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 106, 0);
            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception E) {
            Logger.error(E);
            disconnect();
        }
    }

    public void sendMarketTariffsReq() {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 89, 0);
            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception E) {
            Logger.error(E);
            disconnect();
        }
    }

    // Запрос зон
    public void sendZonesReq() {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 91, 0);

            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception E) {
            disconnect();
            Logger.error(E);
        }
    }

    // Запрос путей между зонами
    public void sendZonePathsReq() {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 92, 0);

            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception E) {
            disconnect();
            Logger.error(E);
        }
    }

    public void sendOrderParamsReq() {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 101, 0);

            writeBuffer(outBuffer, i);
        } catch (Exception e) {
            Logger.error(e);
            disconnect();
        }
    }

    private void recvExtraDriverInfo() {
        int i = 0;
        short namesize = Utils.ByteaToShort(inBuffer, i);
        i += 2;
        short callidsize = Utils.ByteaToShort(inBuffer, i);
        i += 2;
        String drvname = Utils.Bytea1251ToString(inBuffer, i, namesize);
        i += namesize;
        String callid = Utils.Bytea1251ToString(inBuffer, i, callidsize);

        Message m = Message.obtain(recvDataHandler);
        m.what = 3;
        Bundle b = new Bundle();
        b.putString("name", drvname);
        b.putString("code", callid);
        m.setData(b);
        recvDataHandler.sendMessage(m);
    }

    public void sendSetOrderInQueue(OrderListItem oi) {
        try {
            int i = prepareUniMsgHead(outBuffer, 0, (short) 86, 4);
            Utils.IntToBytea(outBuffer, i, oi.id);
            i += 4;
            writeBufferCache(outBuffer, i, false, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendCrewStatesReq() {
        int i = 0;
        // Посылаем запрос на список доступных статусов через унифицированное сообщение
        outBuffer[i] = (byte) 43;
        i++;

        Utils.ShortToBytea(outBuffer, i, (short) 30);
        i += 2;
        Utils.IntToBytea(outBuffer, i, (int) 0);
        i += 4;

        writeBuffer(outBuffer, i);
    }

    private void recvCrewStates() {
        int i = 0;
        // Принимаем список доступных статусов
        int version = Utils.ByteaToInt(inBuffer, i);
        i += 4;

        int count = Utils.ByteaToInt(inBuffer, i);
        i += 4;

        if (count == 0) {
            // Если ничего не приходит, значит, статусы только для чтения
            Message m = Message.obtain(recvDataHandler);
            m.what = 11;

            Bundle b = new Bundle();
            b.putInt("version", version);
            m.setData(b);

            recvDataHandler.sendMessage(m);
        } else {
            crewStates.clear();

            for (int j = 0; j < count; j++) {
                CrewState cs = new CrewState();

                cs.id = Utils.ByteaToInt(inBuffer, i);
                i += 4;

                cs.systemState = inBuffer[i];
                i++;

                int sz = Utils.ByteaToInt(inBuffer, i);
                i += 4;

                cs.name = Utils.Bytea1251ToString(inBuffer, i, sz);
                i += sz;

                cs.canSet = inBuffer[i] == 0 ? false : true;
                i++;

                crewStates.add(cs);
            }

            Bundle b = new Bundle();
            b.putInt("version", version);
            sendDataHandler(10, b);
        }
    }

    // Принимаем текущий статус
    private void recvCurCrewState() {
        int i = 0;
        int stateid = Utils.ByteaToInt(inBuffer, i);

        Message m = Message.obtain(recvDataHandler);
        m.what = 9;

        Bundle b = new Bundle();
        b.putInt("stateid", stateid);
        m.setData(b);

        recvDataHandler.sendMessage(m);
    }

    // Принимаем особый статус
    private void recvExtraBorderCrewState() {
        int i = 0;
        int stateid = Utils.ByteaToInt(inBuffer, i);

        Message m = Message.obtain(recvDataHandler);
        m.what = 12;

        Bundle b = new Bundle();
        b.putInt("stateid", stateid);
        m.setData(b);

        recvDataHandler.sendMessage(m);
    }

    private void recvOrderMarketCity() {
        int i = 0;
        int orderId = Utils.ByteaToInt(inBuffer, i);
        i += 4;

        if (currentOrder != null && (currentOrder == null || orderId == currentOrder.id)) {
            marketCity.id = Utils.ByteaToInt(inBuffer, i);
            i += 4;

            int propsize = Utils.ByteaToInt(inBuffer, i);
            i += 4;

            marketCity.name = Utils.Bytea1251ToString(inBuffer, i, propsize);
            i += propsize;

            int count = Utils.ByteaToInt(inBuffer, i);
            i += 4;

            marketCity.points.clear();

            for (int j = 0; j < count; j++) {
                TMDriverClasses.MapPoint mp = new TMDriverClasses.MapPoint();
                mp.lat = Utils.ByteaToFloat(inBuffer, i);
                i += 4;

                mp.lon = Utils.ByteaToFloat(inBuffer, i);
                i += 4;

                marketCity.points.add(mp);
            }

            Message m = Message.obtain(recvDataHandler);
            m.what = 64;
            recvDataHandler.sendMessage(m);
        } else {
            Logger.error("ERROR: wrong order (orderId = " + orderId + ")");
        }
    }

    private void recvFreeOrdersNotifyOptions() {
        int i = 0;

        boolean newUseFreeOrdersNotification = (inBuffer[i] == 0x01);
        i++;
        boolean newFreeCurOrdersNotify = (inBuffer[i] == 0x01);
        i++;
        boolean newFreePriorOrdersNotify = (inBuffer[i] == 0x01);
        i++;
        int newFreeCurOrdersNotifyPeriod = Utils.ByteaToInt(inBuffer, i);
        i += 4;
        int newFreePriorOrdersNotifyPeriod = Utils.ByteaToInt(inBuffer, i);
        i += 4;
        boolean newNotifyFreeCurOrdersIfOnOrder = (inBuffer[i] == 0x01);
        i++;
        boolean newNotifyFreePriorOrdersIfOnOrder = (inBuffer[i] == 0x01);
        i++;

        if ((notifyFreeOrdersOptions.useFreeOrdersNotification != newUseFreeOrdersNotification)
                || (notifyFreeOrdersOptions.freeCurOrdersNotify != newFreeCurOrdersNotify)
                || (notifyFreeOrdersOptions.freePriorOrdersNotify != newFreePriorOrdersNotify)
                || (notifyFreeOrdersOptions.freeCurOrdersNotifyPeriod != newFreeCurOrdersNotifyPeriod)
                || (notifyFreeOrdersOptions.freePriorOrdersNotifyPeriod != newFreePriorOrdersNotifyPeriod)
                || (notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder != newNotifyFreeCurOrdersIfOnOrder)
                || (notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder != newNotifyFreePriorOrdersIfOnOrder)) {
            notifyFreeOrdersOptions.useFreeOrdersNotification = newUseFreeOrdersNotification;
            notifyFreeOrdersOptions.freeCurOrdersNotify = newFreeCurOrdersNotify;
            notifyFreeOrdersOptions.freePriorOrdersNotify = newFreePriorOrdersNotify;
            notifyFreeOrdersOptions.freeCurOrdersNotifyPeriod = newFreeCurOrdersNotifyPeriod;
            notifyFreeOrdersOptions.freePriorOrdersNotifyPeriod = newFreePriorOrdersNotifyPeriod;
            notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder = newNotifyFreeCurOrdersIfOnOrder;
            notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder = newNotifyFreePriorOrdersIfOnOrder;

            Message m = Message.obtain(recvDataHandler);
            m.what = 67;
            recvDataHandler.sendMessage(m);
        }
    }
}
