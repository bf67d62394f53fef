package ru.zenrenix.www;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;

import ru.zenrenix.www.misc.City;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Utils;

public class Network  {
	
	private Handler regParkingHandler;

	private Handler crewStateHandler;
	private Handler shiftsPlanHandler;
	private Handler shiftsHistHandler;
	private Handler parkingOrdersHandler, parkingCrewsHandler;
	private Handler alarmDelivHandler;
	private Handler balanceReqHandler;
	private Handler terminateOrderHandler;

	
	private Handler priorOrderCancelDrvHandler;
	private Handler orderRefuseHandler;
	private Handler mQueueOrdersHandler;
	
	private Handler ordersHistoryHandler;
	private ArrayList<OrderListItem> ordersHistoryList;
	private int ordersHistoryTime;
	private float totalOrderHistorySum;
	
	private ArrayList<City> citiesList;
	private boolean ignoreNextOrderAnotherDriverMsg;
	
	private byte outBuffer[] = new byte[1024];
	private byte inBuffer[] = new byte[8192];
	
	Handler recvDataHandler;
	
	private OrderListItem currentOrder;
	private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
	private ArrayList<OrderListItem> parkingOrders;
	
	private int shiftsPlanTime;
	private ArrayList<Shifts.Shift> shiftsPlanList, shiftsHistList;
	
	int shiftsHistPage, shiftsHistPageCount;
	
	/////////////////////////////////////////////////////////
	private void recvExtraShiftsPlan() {
		
		int offset = 0;
		
		shiftsPlanTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
		int shiftsCnt = inBuffer[offset++] & 0xFF;
		
		shiftsPlanList.clear();
		for(int i=0; i<shiftsCnt; i++)
		{
			Shifts.Shift sh = new Shifts.Shift();
			
			sh.shiftID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			int len = inBuffer[offset++] & 0xFF;
			sh.name = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			sh.startTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			sh.finishTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			sh.cost = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
			sh.type = inBuffer[offset++];
			sh.state = -1;
			
			shiftsPlanList.add(sh);
		}
	}

	private void recvExtraShiftsPlanExtraInfo() {
		
		int offset = 0;
		
		int shiftsCnt = inBuffer[offset++];
		
		for(int i=0; i<shiftsCnt; i++)
		{
			int shiftID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			
			for(int j=0; j<shiftsPlanList.size(); j++)
			{
				if(shiftsPlanList.get(j).shiftID != shiftID)
					continue;
				
				Shifts.Shift sh = shiftsPlanList.get(j);
				sh.smenType = inBuffer[offset++];
				sh.smenLength = Utils.ByteaToInt(inBuffer, offset); offset += 4;
				shiftsPlanList.set(j, sh);
				break;
			}
		}
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 31;
		recvDataHandler.sendMessage(msg);
	}

	private void recvExtraBuyShift() {
		
		int offset = 0;
		
		int success = inBuffer[offset];
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 33;
		Bundle b = new Bundle();
		b.putInt("result", success);
		msg.setData(b);		
		recvDataHandler.sendMessage(msg);
	}

	public void sendShiftHistReq(int page)
	{
		int msgLen = 1;
		
		int offset = prepareUniMsgHead(outBuffer, 0, (short) 15, msgLen);
		outBuffer[offset++] = (byte) page;
		
		writeBufferCache(outBuffer, offset, false, null);
	}

	public void sendSellShift(int shiftID)
	{
		int msgLen = 4;
		
		int offset = prepareUniMsgHead(outBuffer, 0, (short) 16, msgLen);
		Utils.IntToBytea(outBuffer, offset, shiftID); offset += 4;
		
		writeBufferCache(outBuffer, offset, false, null);
	}
	////////////////////////////////////////////////////////////
		
	private void recvExtraShiftsHistoryExtraInfo() {
		
		int offset = 0;
		
		int shiftsCnt = inBuffer[offset++];
		
		for(int i=0; i<shiftsCnt; i++)
		{
			int shiftID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			
			for(int j=0; j<shiftsHistList.size(); j++)
			{
				if(shiftsHistList.get(j).shiftID != shiftID)
					continue;
				
				Shifts.Shift sh = shiftsHistList.get(j);
				sh.smenType = inBuffer[offset++];
				sh.smenLength = Utils.ByteaToInt(inBuffer, offset); offset += 4;
				shiftsHistList.set(j, sh);
				break;
			}
		}
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 32;
		recvDataHandler.sendMessage(msg);
	}
	/////////////////////////////////////////////////////////
	
	private void recvExtraShiftHistory() {
		
		int offset = 0;
		
		shiftsHistPage = inBuffer[offset++];
		shiftsHistPageCount = inBuffer[offset++];
		int shiftsCnt = inBuffer[offset++];
		
		if(shiftsHistPage == 0)
			shiftsHistList.clear();
		
		for(int i=0; i<shiftsCnt; i++)
		{
			Shifts.Shift sh = new Shifts.Shift();
			
			sh.shiftID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			int len = inBuffer[offset++] & 0xFF;
			sh.name = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			sh.startTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			sh.finishTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			sh.cost = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
			sh.state = inBuffer[offset++];
			
			boolean found = false;
			for(int j=0; j<shiftsHistList.size(); j++)
			{
				if(shiftsHistList.get(j).shiftID == sh.shiftID)
				{
					shiftsHistList.set(j, sh);
					found = true;
					break;
				}
			}
			if(!found)			
				shiftsHistList.add(sh);
		}
		
		// request the next page until all pages are received
		if(shiftsHistPage < shiftsHistPageCount-1)
			Network.getInstance().sendShiftHistReq(shiftsHistPage+1);
	}

	private void recvExtraSellShift() {
		
		int offset = 0;
		
		int success = inBuffer[offset];
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 34;
		Bundle b = new Bundle();
		b.putInt("result", success);
		msg.setData(b);		
		recvDataHandler.sendMessage(msg);
	}

	private void recvExtraUseShifts() {
		
		boolean use = (inBuffer[0] == 1);
				
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 35;
		Bundle b = new Bundle();
		b.putBoolean("use", use);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);
	}
	////////////////////////////////////////////////////////////

	private void recvAllowCancelPriorOrder()
	{
		boolean allow = (inBuffer[0] == 1);
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 36;
		Bundle b = new Bundle();
		b.putBoolean("allow", allow);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);
	}
	
	public void sendPriorOrderCancelDrv(int orederId)
	{
		int offset = prepareUniMsgHead(outBuffer, 0, (short) 43, 4);
				
		Utils.IntToBytea(outBuffer, offset, orederId); offset += 4;
				
		writeBufferCache(outBuffer, offset, false, null);
	}
	
	private void recvPriorOrderCancelDrv()
	{
		if(priorOrderCancelDrvHandler != null)
			priorOrderCancelDrvHandler.sendEmptyMessage(0);
	}

	public void setPriorOrderCancelDrvHandler(Handler handler)
	{
		priorOrderCancelDrvHandler = handler;
	}

	public void setOrderRefuseHandler(Handler handler)
	{
		orderRefuseHandler = handler;
	}
	
	public void setTerminateOrderHandler(Handler handler)
	{
		terminateOrderHandler = handler;
	}

	
	/**
	 * parking stuff
	 */
	public void setRegParkingHandler(Handler handler)
	{
		regParkingHandler = handler;
	}
	////////////////////////////////////
	
	public void setBalanceReqHandler(Handler handler)
	{
		balanceReqHandler = handler;
	}

	public void setParkingOrdersHandler(Handler handler)
	{
		parkingOrdersHandler = handler;		
	}

	public void setParkingCrewsHandler(Handler handler)
	{
		parkingCrewsHandler = handler;		
	}
	
	public void setShiftsPlanHandler(Handler handler)
	{
		shiftsPlanHandler = handler;
	}
	public void setShiftsHistHandler(Handler handler)
	{
		shiftsHistHandler = handler;
	}
	public void setCrewStateHandler(Handler handler)
	{
		crewStateHandler = handler;
	}
	public void setAlarmDelivHandler(Handler handler)
	{
		alarmDelivHandler = handler;
	}
	public void setQueueOrdersHandler(Handler handler)
	{
		mQueueOrdersHandler = handler;
	}

	private void recvOrderAnotherDriver() throws IOException {
		
		readBuffer(inBuffer, 4);
		
		if(!ignoreNextOrderAnotherDriverMsg)
		{
			Message msg = Message.obtain(recvDataHandler);;
			msg.what = 13;
			recvDataHandler.sendMessage(msg);
		}
		else
			ignoreNextOrderAnotherDriverMsg = false;
	}
	
	public void setOrdersHistoryHandler(Handler handler)
	{
		ordersHistoryHandler = handler;
	}
	
	private void recvAllowOrdersHistory()
	{
		boolean allow = (inBuffer[0] == 1);
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 37;
		Bundle b = new Bundle();
		b.putBoolean("allow", allow);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);
	}
	
	public void sendOrdersHistoryReq(int onDay)
	{
		int offset = prepareUniMsgHead(outBuffer, 0, (short) 41, 4);
		
		Utils.IntToBytea(outBuffer, offset, onDay); offset += 4;
		
		writeBufferCache(outBuffer, offset, false, null);
	}
	
	public void recvOrdersHistory()
	{
		ordersHistoryList.clear();
		
		int offset = 0;
		
		ordersHistoryTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
		int ordersCnt = inBuffer[offset++] & 0xFF;
		
		totalOrderHistorySum = 0;
		
		for(int i=0; i<ordersCnt; i++)
		{
			OrderListItem o = new OrderListItem();
			
			o.id = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			o.systemState = inBuffer[offset++];
			int len = inBuffer[offset++] & 0xFF;
			o.sourceAddress = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			len = inBuffer[offset++] & 0xFF;
			o.destAddress = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			o.sourceTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			o.finishTime = Utils.ByteaToInt(inBuffer, offset); offset += 4;

			len = inBuffer[offset++] & 0xFF;
			o.customer = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			len = inBuffer[offset++] & 0xFF;
			o.counterName = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			len = inBuffer[offset++] & 0xFF;
			o.clientPhone = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			len = inBuffer[offset++] & 0xFF;
			o.counterTariff = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			o.tariffID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			o.clientTariff = (inBuffer[offset++] == 1);
			// skip unused byte
			offset += 1;
			
			len = inBuffer[offset++] & 0xFF;
			o.orderParamName = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;			
			
			o.amount = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
			o.isBorderOrder = (inBuffer[offset++] == 1);
			o.isPrizeOrder = (inBuffer[offset++] == 1);
			o.isPrior = (inBuffer[offset++] == 1);
			o.isPersonalOrder = (inBuffer[offset++] == 1);
			
			len = inBuffer[offset++] & 0xFF;
			String s = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			o.comments = s;
			
			o.preTime = "";
			
			ordersHistoryList.add(o);
			
			if(o.systemState == 2)
				totalOrderHistorySum += o.amount;
		}		
	}
	
	public void recvOrdersHistory2()
	{
		int offset = 0;
		
		int ordersCnt = inBuffer[offset++];
		for(int i=0; i<ordersCnt; i++)
		{
			int orderID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			byte clientType = inBuffer[offset++];
			boolean cashless = inBuffer[offset++] == 0;
			
			for(int j=0; j<ordersHistoryList.size(); j++)
			{
				if(ordersHistoryList.get(j).id == orderID)
				{
					ordersHistoryList.get(j).clientType = clientType;
					ordersHistoryList.get(j).cashless = cashless;
					break;
				}
			}
		}
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 38;
		Bundle b = new Bundle();
		b.putInt("time", ordersHistoryTime);
		b.putFloat("sum", totalOrderHistorySum);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);		
	}
	
	private void recvOldCityRanges() throws IOException
	{
		int pointsCnt, offset;
		
		readBuffer(inBuffer, 8);
		
		offset = 0;
		offset += 4;
		
		pointsCnt = Utils.ByteaToInt(inBuffer, offset);
		if(pointsCnt < 0 || pointsCnt > Integer.MAX_VALUE / (4*2))
			throw new IOException("Invalid points count: " + pointsCnt);
			
		int leftToRead = pointsCnt*4*2;
		adjustInBuffer(leftToRead);
		readBuffer(inBuffer, leftToRead);			
	}
	
	private void recvAllCitiesInfo()
	{
		citiesList.clear();
		
		int offset = 0;
		
		int ver = Utils.ByteaToInt(inBuffer, offset); offset += 4;
		int citiesCnt = Utils.ByteaToInt(inBuffer, offset); offset += 4;
		
		for(int i=0; i<citiesCnt; i++)
		{
			City city = new City();
			
			city.id = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			int len = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			if(len < 0 || len > inBuffer.length - offset)
				break;
			city.name = Utils.Bytea1251ToString(inBuffer, offset, len); offset += len;
			
			int pointsCnt = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			if(pointsCnt < 0 || pointsCnt > (inBuffer.length - offset) / 8)
				break;
			
			for(int j=0; j<pointsCnt; j++)
			{
				TMDriverClasses.MapPoint m = new TMDriverClasses.MapPoint();
				
				m.lat = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
				m.lon = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
				
				city.points.add(m);
			}
			
			if(pointsCnt > 2)
				citiesList.add(city);
		}
		
		Message msg = Message.obtain(recvDataHandler);;
		msg.what = 39;
		Bundle b = new Bundle();
		b.putInt("version", ver);
		msg.setData(b);
		recvDataHandler.sendMessage(msg);				
	}
	
	private void recvOrderTariffs() throws IOException
	{
		int readLen, strCnt, len;
		
		readBuffer(inBuffer, 8);
		
		strCnt = Utils.ByteaToInt(inBuffer, 0);
		if(strCnt < 0 || strCnt > Integer.MAX_VALUE / (31 + 4*4))
			throw new IOException("Invalid tariffs count: " + strCnt);
		readLen = strCnt*31 + strCnt*4*4;
			
		adjustInBuffer(readLen);
		readBuffer(inBuffer, readLen);
			
		for(int i=0; i<strCnt; i++)
		{
			readBuffer(inBuffer, 4);
			len = Utils.ByteaToInt(inBuffer, 0);
			if(len < 0)
				throw new IOException("Invalid string length: " + len);
			adjustInBuffer(len);
			readBuffer(inBuffer, len);
		}				
	}
	
	private void recvOrderExtraInfoList1()
	{
		int offset = 0;
		
		int ordersCount = Utils.ByteaToShort(inBuffer, offset); offset += 2;
		
		for(int i=0; i<ordersCount; i++)
		{
			int orderID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			boolean personalOrder = (inBuffer[offset++] == 1);
			int orderTariffID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			// skip unused byte
			offset++;
			
			if(meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS)
			{
				for(int j=0; j<parkingOrders.size(); j++)
				{
					OrderListItem oi = parkingOrders.get(j);
					if(oi.id == orderID)
					{
						oi.isPersonalOrder = personalOrder;
						oi.tariffID = orderTariffID;						
						break;
					}
				}
			}
			else
			{
				if(currentOrder != null && currentOrder.id == orderID)
				{
					currentOrder.isPersonalOrder = personalOrder;
					currentOrder.tariffID = orderTariffID;													
				}				
			}
		}		
	}
	
	private void recvOrderExtraInfoList2()
	{
		int offset = 0;
		
		int ordersCount = Utils.ByteaToShort(inBuffer, offset); offset += 2;
		
		for(int i=0; i<ordersCount; i++)
		{
			int orderID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			boolean clientTariff = (inBuffer[offset++] == 1);
			boolean isPrizeOrder = (inBuffer[offset++] == 1);
			
			if(meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS)
			{
				for(int j=0; j<parkingOrders.size(); j++)
				{
					OrderListItem oi = parkingOrders.get(j);
					if(oi.id == orderID)
					{
						oi.clientTariff = clientTariff;
						oi.isPrizeOrder = isPrizeOrder;
						break;
					}
				}
			}
			else
			{
				if(currentOrder != null && currentOrder.id == orderID)
				{
					currentOrder.clientTariff = clientTariff;
					currentOrder.isPrizeOrder = isPrizeOrder;									
				}				
			}
		}		
	}
	
	private void recvOrderExtraInfoList3()
	{
		int offset = 0;
		
		int ordersCount = Utils.ByteaToShort(inBuffer, offset); offset += 2;
		
		for(int i=0; i<ordersCount; i++)
		{
			int orderID = Utils.ByteaToInt(inBuffer, offset); offset += 4;
			float taximeterZonesSum = Utils.ByteaToFloat(inBuffer, offset); offset += 4;
			
			if(meetOrderExtraInfoFor == MeetOrderExtraInfoFor.PARKING_ORDERS)
			{
				for(int j=0; j<parkingOrders.size(); j++)
				{
					OrderListItem oi = parkingOrders.get(j);
					if(oi.id == orderID)
					{
						oi.taximeterZonesSum = taximeterZonesSum;						
						break;
					}
				}
			}
			else
			{
				if(currentOrder != null && currentOrder.id == orderID)				
					currentOrder.taximeterZonesSum = taximeterZonesSum;													
			}
		}		
	}
	
	private enum MeetOrderExtraInfoFor
	{
		PARKING_ORDERS,
		INCOMING_ORDER,
		CHANGED_ORDER
	}

}
