package ru.zenrenix.www;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.misc.TaximeterState;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

public class Network {
        private OrderStorage mOrderStorage;
        private Handler orderGetedHandler;
        private Handler clientAbsentHandler;
        Handler recvDataHandler;
        private byte[] outBuffer = new byte[1024];
        private byte[] inBuffer = new byte[8192];
        private byte curOrderState;
        private int curOrderShowDelay;
        private OrderListItem currentOrder;

        private TMDriverClasses.MapPoint[] route;

        private enum MeetOrderExtraInfoFor {
            PARKING_ORDERS, INCOMING_ORDER, CHANGED_ORDER
        }

        private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
        private ArrayList<News.NewsItem> newsList;
        boolean ignoreNextOrderCancelDispMsg = false;
        private boolean ignoreNextOrderAnotherDriverMsg;


        public void sendGetPreOrder(int orderId) {
            //запрос предварительного заказа с заданным ид.
            int ofs = 0;
            outBuffer[ofs] = 24; ofs++;
            Utils.IntToBytea(outBuffer, ofs, orderId);ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
            ignoreNextOrderAnotherDriverMsg = true;
        }

        public void sendConfirmIncomingOrder(OrderListItem orderListItem, byte minutes) {
            int ofs = 0;
            outBuffer[ofs] = 21; ofs++;
            outBuffer[ofs] = minutes; ofs++;
            Utils.IntToBytea(outBuffer, ofs, orderListItem.id);ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
            currentOrder = orderListItem;
            Orders.setLastConfirmOrder(orderListItem.id, minutes);
        }


        private void recvIncomingOrder() throws IOException {
            meetOrderExtraInfoFor = MeetOrderExtraInfoFor.INCOMING_ORDER;
            readBuffer(inBuffer,10);
            int ofs = 0;
            int orderID = Utils.ByteaToInt(inBuffer, ofs);ofs+=4;
            int strsize = Utils.ByteaToInt(inBuffer, ofs);ofs+=4;
            curOrderState = inBuffer[ofs]; ofs++;
            curOrderShowDelay = inBuffer[ofs] & 255; ofs++;
            checkedSize(strsize, 1);
            adjustInBuffer(strsize);
            readBuffer(inBuffer, strsize);
            String incomingOrder = Utils.Bytea1251ToString(inBuffer, 0, strsize);
            if(Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.Border) {
                ofs = 0;
                outBuffer[ofs] = 43; ofs++;
                Utils.ShortToBytea(outBuffer, ofs, (short)21); ofs+=2;
                Utils.IntToBytea(outBuffer, ofs, 0); ofs+=4;
                writeBufferCache(outBuffer, ofs, false, null);
            } else {
                if(mOrderStorage == null) {
                    mOrderStorage = new OrderStorage(Core.getMainContext());
                }
                if((currentOrder != null && currentOrder.id == orderID) || mOrderStorage.orderExists(orderID)) {
                    String source = currentOrder.sourceAddress;
                    String dest = currentOrder.destAddress;
                    String pretime = currentOrder.preTime;
                    String chqName = currentOrder.counterName;
                    String tariff = currentOrder.counterTariff;
                    String comment = currentOrder.comments;
                    String customer = currentOrder.customer;
                    String clientPhone = currentOrder.clientPhone;
                    parseOrder(incomingOrder, currentOrder);
                    if (!source.equals(currentOrder.sourceAddress) ||
                            !dest.equals(currentOrder.destAddress) ||
                            !pretime.equals(currentOrder.preTime) ||
                            !chqName.equals(currentOrder.counterName) ||
                            !tariff.equals(currentOrder.counterTariff) ||
                            !comment.equals(currentOrder.comments) ||
                            !customer.equals(currentOrder.customer) ||
                            !clientPhone.equals(currentOrder.clientPhone)) {
                        sendDataHandler(51, null);
                    }
                } else {
                    currentOrder = new OrderListItem();
                    currentOrder.id = orderID;
                    parseOrder(incomingOrder, currentOrder);
                    writeOneByte(20);
                }
            }

        }


        private void recvOrderRoute() throws IOException {
            readBuffer(inBuffer, 8);
            int ofs = 0;
            int orderID = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int pointCount = Utils.ByteaToInt(inBuffer, ofs);
            int routeSize = checkedSize(pointCount, 4 * 2);
            adjustInBuffer(routeSize);
            readBuffer(inBuffer, routeSize);
            if( Orders.getCurrentOrder()!=null && Orders.getCurrentOrder().id == orderID && pointCount!=0 ) { //и заказ этот опознан
                route = new TMDriverClasses.MapPoint[pointCount];
                synchronized (route) {
                    ofs = 0;
                    for (int i = 0; i < pointCount; i++) {
                        final TMDriverClasses.MapPoint p = new TMDriverClasses.MapPoint();
                        p.lat = Utils.ByteaToFloat(inBuffer, ofs);
                        ofs += 4;
                        p.lon = Utils.ByteaToFloat(inBuffer, ofs);
                        ofs += 4;
                        route[i] = p;
                    }
                }
                sendDataHandler(60, null);
            }

        }


        public void sendAtPlace() {
            writeOneByteCache(28);
        }


        private void recvOrderCancelDisp() throws IOException {
            readBuffer(inBuffer, 4);
            writeOneByte(19);
            if(!ignoreNextOrderCancelDispMsg) {
                Message m = Message.obtain(recvDataHandler);
                m.what = 15;
                recvDataHandler.sendMessage(m);
            } else {
                ignoreNextOrderCancelDispMsg = false;
            }
        }

        public void sendCancelOrder(int id) {
            int ofs = 0;
            outBuffer[ofs] = 12;
            ofs++;
            Utils.IntToBytea(outBuffer, ofs, id);
            ofs += 4;
            writeBufferCache(outBuffer, ofs, false, null);
        }


        public void recvNoOrderAfterAuth() {
            Message m = Message.obtain(recvDataHandler);
            m.what = 19;
            recvDataHandler.sendMessage(m);
        }



        private void recvOrderCancelDriver() {
            Message m = Message.obtain(recvDataHandler);
            m.what = 20;
            recvDataHandler.sendMessage(m);
        }

        private void recvGetOrder() {
            if(orderGetedHandler != null) {
                orderGetedHandler.sendEmptyMessage(0);
                orderGetedHandler = null;
            }
        }

        public void setOrderGetedHandler(Handler h) {
            orderGetedHandler = h;
        }

        private void recvOrderConfirmed() {
            Message m = Message.obtain(recvDataHandler);
            m.what = 18;
            recvDataHandler.sendMessage(m);
        }

        public void sendClientAbsent(Handler respHandler) {
            writeOneByteCache(32);
            Orders.getCurrentOrder().clientAbsent = true;
            clientAbsentHandler = respHandler;
        }

        public void sendInside() {
            writeOneByteCache(29);
        }



        private void recvOrderAccepted() throws IOException {
            readBuffer(inBuffer, 4);
            Message m = Message.obtain(recvDataHandler);
            m.what = 25;
            recvDataHandler.sendMessage(m);
            writeOneByte(13);
        }

        public void sendTaximeterState(TaximeterState ts) {
            final int uni_id = 9;
            int ofs = 0;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 1);
            if(ts == TaximeterState.Started) {
                outBuffer[ofs] = 1;
                ofs++;
            } else {
                outBuffer[ofs] = 0;
                ofs++;
            }
            writeBufferCache(outBuffer, ofs, false, null);
        }



        public void sendTerminateOrder(OrderBox ob) {
            int ofs = 0;
            // prologue
            ofs = sendCashlessPayment(ob.getOrderId(), ob.getCashlessPayment(), ofs);
            // 0th message body
            final int uni_id = 109;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 20);
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getCashSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getCashlessSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getBonusSum());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getBankCardSum());ofs+=4;
            // 1st message body
            final int uni_id_1 = 136;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_1, 4);
            Utils.IntToBytea(outBuffer, ofs, ob.getTariffId());ofs+=4;
            // 2nd message body
            outBuffer[ofs] = 14; ofs++;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getOrderAmount());ofs+=4;
            outBuffer[ofs] = (byte) (ob.getOrderSuccess() ? 1 : 0); ofs++;
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            // 3rd message body
            final int uni_id_3 = 65;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_3, ob.getOrderBillExtra().length() + 8);
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderBillExtra().length());ofs+=4;
            adjustOutBuffer(ofs+ob.getOrderBillExtra().length()+100);
            Utils.UTFToWin1251(outBuffer, ofs, ob.getOrderBillExtra());ofs+=ob.getOrderBillExtra().length();
            // 4th message body
            final int uni_id_4 = 6;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_4, 48);
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderId());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getOrderTripDistance());ofs+=4;
            for(int i=0;i<20;i++) { //zero fill
                outBuffer[ofs] = 0; ofs++;
            }
            Utils.IntToBytea(outBuffer, ofs, (int)ob.getOrderTripTime());ofs+=4;
            for(int i=0;i<16;i++) { //zero fill
                outBuffer[ofs] = 0; ofs++;
            }
            writeBufferCache(outBuffer, ofs, true, ob);
        }

        public void sendStartBorderOrder(int pBorderTariffType) {
            int ofs = 0;
            outBuffer[ofs] = 41; ofs++;
            outBuffer[ofs] = 0; ofs++;
            Utils.IntToBytea(outBuffer, ofs, pBorderTariffType);ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, 0.0f);ofs+=4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        public void sendTerminateBorder(OrderBox ob) {
            int ofs = 0;
            // prologue
            ofs = sendCashlessPayment(-1, ob.getCashlessPayment(), ofs);
            // 1st message body
            final int uni_id_1 = 136;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_1, 4);
            Utils.IntToBytea(outBuffer, ofs, ob.getTariffId());ofs+=4;
            // 2nd message body
            final int uni_id_2 = 17;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_2, 1);
            outBuffer[ofs] = (byte) (ob.getOrderSuccess() ? 1 : 0); ofs++;
            // 3rd message body
            final int uni_id_3 = 103;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_3, 8);
            Date time = new Date(ob.getStartTime());
            Utils.IntToBytea(outBuffer, ofs, Utils.date2UnixTime(time));ofs+=4;
            time = new Date(ob.getFinishTime());
            Utils.IntToBytea(outBuffer, ofs, Utils.date2UnixTime(time));ofs+=4;
            outBuffer[ofs] = 41; ofs++;
            outBuffer[ofs] = 1; ofs++;
            Utils.IntToBytea(outBuffer, ofs, ob.getBorderTariff());ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getOrderAmount());ofs+=4;
            // 4th message body
            final int uni_id_4 = 65;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_4, ob.getOrderBillExtra().length() + 8);
            Utils.IntToBytea(outBuffer, ofs, -1);ofs+=4;
            Utils.IntToBytea(outBuffer, ofs, ob.getOrderBillExtra().length());ofs+=4;
            adjustOutBuffer(ofs+ob.getOrderBillExtra().length()+100);
            Utils.UTFToWin1251(outBuffer, ofs, ob.getOrderBillExtra());ofs+=ob.getOrderBillExtra().length();
            // 5th message body
            final int uni_id_5 = 6;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id_5, 48);
            Utils.IntToBytea(outBuffer, ofs, -1);ofs+=4;
            Utils.FloatToBytea(outBuffer, ofs, (float)ob.getOrderTripDistance());ofs+=4;
            for(int i=0;i<20;i++) { //zero fill
                outBuffer[ofs] = 0; ofs++;
            }
            Utils.IntToBytea(outBuffer, ofs, (int)ob.getOrderTripTime());ofs+=4;
            for(int i=0;i<16;i++) { //zero fill
                outBuffer[ofs] = 0; ofs++;
            }
            writeBufferCache(outBuffer, ofs, true, ob);
        }

        private int prepareUniMsgHead(byte[] buffer, int pos, short uni_id, int body_size) {
            buffer[pos] = 43; pos++;
            Utils.ShortToBytea(buffer, pos, (short)uni_id); pos+=2;
            Utils.IntToBytea(outBuffer, pos, body_size); pos+=4;
            return 7; //fixed header size
        }

        private void recvExtraPhoneAccess() {
            Core.phoneAccess = Enums.CommonAccessEnum.parseOf(inBuffer[0]);
        }

        private void recvMessage() throws IOException {
            readBuffer(inBuffer, 2);
            int messageSize = Utils.ByteaToShort(inBuffer,0);
            checkedSize(messageSize, 1);
            adjustInBuffer(messageSize);
            readBuffer(inBuffer, messageSize);
            final String message = Utils.Bytea1251ToString(inBuffer, 0, messageSize);
            Message m = Message.obtain(recvDataHandler);
            m.what = 27;
            Bundle b = new Bundle();
            b.putString("message", message);
            m.setData(b);
            recvDataHandler.sendMessage(m);
            writeOneByte(18);
        }

        public void sendMessage(String recepient, String messageText) {
            final String message = recepient + ":" + messageText;
            int needSize = message.length() + 3;
            adjustOutBuffer(needSize);
            int ofs = 0;
            outBuffer[ofs] = 15;
            ofs++;
            Utils.ShortToBytea(outBuffer, ofs, (short)message.length());
            ofs+=2;
            Utils.UTFToWin1251(outBuffer, ofs, message);
            ofs+=message.length();

            writeBufferCache(outBuffer, ofs, false, null);

        }

        private static int checkedSize(int count, int unit) throws IOException {
            if (count < 0 || count > Integer.MAX_VALUE / unit) {
                throw new IOException("Invalid data size: " + count);
            }
            return count * unit;
        }

        private void adjustOutBuffer(int newsize) {
            if (outBuffer.length < newsize) {
                byte[] newBuf = new byte[newsize];
                System.arraycopy(outBuffer, 0, newBuf, 0, outBuffer.length);
                outBuffer = newBuf;
            }
        }

        private void recvExtraNewsList() throws IOException {
            int ofs = 0;
            final int version = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            final boolean notOnlyVersion = inBuffer[ofs] == 1; ofs++;
            if(notOnlyVersion) {
                int count = Utils.ByteaToInt(inBuffer, ofs); ofs += 4;
                newsList.clear();
                for (int i = 0; i < count; i++) {
                    News.NewsItem nvi = new News.NewsItem();
                    nvi.id = Utils.ByteaToInt(inBuffer, ofs);
                    ofs+=4;
                    nvi.version = Utils.ByteaToInt(inBuffer, ofs);
                    ofs+=4;
                    int nameLen = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
                    if (nameLen < 0 || nameLen > inBuffer.length - ofs) {
                        throw new IOException("Invalid data size: " + nameLen);
                    }
                    nvi.header = Utils.Bytea1251ToString(inBuffer, ofs, nameLen);
                    ofs+=nameLen;
                    newsList.add(nvi);
                }
                Message m = Message.obtain(recvDataHandler);
                m.what = 29;
                Bundle b = new Bundle();
                b.putInt("version", version);
                m.setData(b);
                recvDataHandler.sendMessage(m);
            } else if(version!=News.getVersion()) {
                    Network.getInstance().sendNewsListReq();
            }
        }

        private void sendNewsListReq() {
            int ofs = 0;
            final int uni_id = 52;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 0);
            writeBuffer(outBuffer, ofs);
        }


        public void sendNewsItemReq(int id) {
            int ofs = 0;
            final int uni_id = 53;
            ofs += prepareUniMsgHead(outBuffer, ofs, (short)uni_id, 4);
            Utils.IntToBytea(outBuffer,ofs,id);
            ofs += 4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        public void recvExtraNewsItem() {
            int ofs = 0;
            int id = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int changeVersion = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int createDate = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int changeDate = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            int headLen = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            String headStr = Utils.Bytea1251ToString(inBuffer, ofs, headLen); ofs+=headLen;
            int bodyLen = Utils.ByteaToInt(inBuffer, ofs); ofs+=4;
            String bodyStr = Utils.Bytea1251ToString(inBuffer, ofs, bodyLen); ofs+=bodyLen;

            Message m = Message.obtain(recvDataHandler);
            m.what = 30;
            Bundle b = new Bundle();
            b.putInt("id", id);
            b.putInt("version", changeVersion);
            b.putInt("createDate", createDate);
            b.putInt("changeDate", changeDate);
            b.putString("head", headStr);
            b.putString("body", bodyStr);
            m.setData(b);
            recvDataHandler.sendMessage(m);
        }

        public void sendShiftPlanReq(int onDay) {
            int ofs = prepareUniMsgHead(outBuffer, 0, (short)13, 4);
            Utils.IntToBytea(outBuffer,ofs,onDay);
            ofs += 4;
            writeBufferCache(outBuffer, ofs, false, null);
        }

        public void sendBuyShift(int shiftID) {
            int ofs = prepareUniMsgHead(outBuffer, 0, (short)14, 4);
            Utils.IntToBytea(outBuffer,ofs,shiftID);
            ofs += 4;
            writeBufferCache(outBuffer, ofs, false, null);
        }
}
