package ru.zenrenix.www;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import ru.zenrenix.www.misc.DriverInfo;
import ru.zenrenix.www.misc.PaymentInfo;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class Network {

	private String address;
	private int port;
	private int login;
	private int passHash;
	private int carId;
	private static ArrayList<MarketsStorage.Market> marketsList = new ArrayList<MarketsStorage.Market>();
	private static DriverInfo drvInfo = new DriverInfo();
	private OutputStream outputStream;
    private byte[] outBuffer = new byte[1024];
	private byte[] inBuffer = new byte[8192];
	private ArrayList<String> msgTemplatesList;
	private ArrayList<TMDriverClasses.OrderParam> оrderParam = new ArrayList<TMDriverClasses.OrderParam>();
	private OrderListItem currentOrder;
	Handler recvDataHandler;
	private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
	private ArrayList<TariffShifts.TariffShift> tariffShiftsList;
	private ArrayList<TMDriverClasses.Tariff> tariffsList;
	private ArrayList<TermAccount> termAccounts;
	private String lastMinutesTemplatesStr;
	private boolean ignoreNextOrderAnotherDriverMsg;
	boolean ignoreNextOrderCancelDispMsg;
	
	private enum MeetOrderExtraInfoFor
	{
		PARKING_ORDERS, 
		INCOMING_ORDER, 
		CHANGED_ORDER
	}

	
	private void recvMarketsExtraInfo()
	{
		if (marketsList == null || marketsList.size() <= 0) {
			return;
		}
		int idx = 0;
		int cntRecords = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;

		for (int i = 0; i < cntRecords; i++)
		{
			int id = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			boolean canConnectClientAndDriver = false;
			if (inBuffer[idx++]==1)
				canConnectClientAndDriver = true;
			
			for (int j=0; j<marketsList.size(); j++)
				if (id == marketsList.get(j).id)
				{
					marketsList.get(j).canConnectClientAndDriver = canConnectClientAndDriver;
					break;
				}
		}	
			
		Bundle b = new Bundle();
		b.putInt("version", -1);
		sendDataHandler(75, b);
	}

	private void recvDriverAlarm()
	{
		int idx = 0;

		int len = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;
		String driverName = Utils.Bytea1251ToString(inBuffer, idx, len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;
		String driverPhone = Utils.Bytea1251ToString(inBuffer, idx, len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;
		String crewCode = Utils.Bytea1251ToString(inBuffer, idx, len);
		idx += len;

		float lat = Utils.ByteaToFloat(inBuffer, idx);
		idx += 4;
		float lon;
		lon = Utils.ByteaToFloat(inBuffer, idx);
		idx += 4;

		Bundle bndl = new Bundle();
		bndl.putString("driverName", driverName);
		bndl.putString("driverPhone", driverPhone);
		bndl.putString("crewCode", crewCode);
		bndl.putFloat("lat", lat);
		bndl.putFloat("lon", lon);

		sendDataHandler(76, bndl);

	}
	
	private void recvTaximeterOptions() {
		int idx = 0;

		// первый байт пропускается, флаг показа чека во втором
		idx++;
		Core.setShowBill(inBuffer[idx] == 1);

	}
	
	private void recvOrderParams()
	{
		int idx = 0;
		boolean onlyVersion;
		int orderParamsVersion = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;

		onlyVersion = (inBuffer[idx++] != 1);

		if (!onlyVersion) {
			int orderParamsCount = Utils.ByteaToInt(inBuffer, idx);
			idx +=4;
			
			if (оrderParam != null) {
				оrderParam.clear();
			} else
				оrderParam = new ArrayList<TMDriverClasses.OrderParam>();
				
			for (int i = 0; i < orderParamsCount; i++) {
				TMDriverClasses.OrderParam orderParam = new TMDriverClasses.OrderParam();
				orderParam.id = Utils.ByteaToInt(inBuffer, idx); idx += 4;
				
				int len = Utils.ByteaToInt(inBuffer, idx); idx += 4;
				orderParam.name = Utils.Bytea1251ToString(inBuffer, idx, len); idx += len;
				
				orderParam.sum = Utils.ByteaToFloat(inBuffer, idx); idx += 4;
				orderParam.percent = Utils.ByteaToFloat(inBuffer, idx); idx += 4;
				
				оrderParam.add(orderParam);
			}

			Bundle b = new Bundle();
			b.putInt("version", orderParamsVersion);
			sendDataHandler(74, b);
		} else {
			if ((Core.getTMService() == null)
					|| (Core.getTMService().getServicesStorage() == null)
					|| (orderParamsVersion != Core.getTMService().getServicesStorage().getOrderParamVersion()))
				getInstance().sendOrderParamsReq();
		}

	}

	private void recvCrewInfo()
	{
		if (drvInfo == null)
		{
			drvInfo = new DriverInfo();
		}

		int idx = 0;

		int len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvCarMark = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvCarModel = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvCarColor = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvCarGosnumber = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		drvInfo.drvGroupId = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;

		len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		drvInfo.drvGroupName = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		sendDataHandler(73, null);
	}

	public void setConnectParams(String address_, int port_, int login_, int passwordHash_, int carID_) {
		address = address_;
		port = port_;
		login = login_;
		passHash = passwordHash_;
		carId = carID_;
	}
	
	public void sendOnShift(boolean isOn)
	{
		int idx = 0;

		outBuffer[idx++] = (byte)((isOn)? 0x10 : 0x11);

		writeBuffer(outBuffer, idx);
	}
	
	private void recvMinutesTemplates()
	{
		int idx = 0;
		int len = Utils.ByteaToInt(inBuffer,idx);
		idx += 4;
		String minutesTemplatesStr = Utils.Bytea1251ToString(inBuffer,idx,len);
		idx += len;

		if (!minutesTemplatesStr.equals(lastMinutesTemplatesStr))
		{
			int[] minutesTemplates;
			if (len > 0)
			{
				int minutesArraySize = 8;
				int[] tempMinutes = new int[minutesArraySize];
				int curMinutesCount = 0;
				String minutesStr = "";
				for (int i=0; i<len; i++)			//проверка строки по символам
				{
					if ((minutesTemplatesStr.charAt(i) >=  '0') && (minutesTemplatesStr.charAt(i) <= '9'))
						minutesStr = minutesStr + minutesTemplatesStr.charAt(i);
					if (minutesTemplatesStr.charAt(i) == ',' || (i == len-1))	//по разделителю или в конце строки. Сохранение в временном массиве
					{
						if (minutesStr != "")
						{
							int minute = 0;
							try {
								minute = Integer.parseInt(minutesStr);
							} catch (NumberFormatException e) {

							}
							if (minute != 0 && curMinutesCount < tempMinutes.length)
							{
								tempMinutes[curMinutesCount++] = minute;
							}
						}
						minutesStr = "";
					}
				}				
				
				minutesTemplates = new int[curMinutesCount];
				for (int i=0; i<curMinutesCount; i++)		//сохранение минут в массиве
					minutesTemplates[i] = tempMinutes[i];
			}
			else
			{
				minutesTemplates = new int[0];	//пустая строка - пустой список минут
			}
			
			Message msg = Message.obtain(recvDataHandler);
			msg.what = 46;
			Bundle b = new Bundle();
			b.putIntArray("minutes", minutesTemplates);
			msg.setData(b);
			recvDataHandler.sendMessage(msg);

			lastMinutesTemplatesStr = minutesTemplatesStr;
		}
	}
	
	private void recvMessageTemplates() {
		int idx = 0;
		boolean onlyVersion;
		int messageTemplatesVersion = Utils.ByteaToInt(inBuffer, idx);
		idx += 4;

		onlyVersion = (inBuffer[idx++] != 1);

		if (!onlyVersion) {
			msgTemplatesList.clear();

			int messageTemplatesCount = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			for(int i=0; i<messageTemplatesCount; i++) {
				int len = Utils.ByteaToInt(inBuffer, idx);
				idx += 4;
				String tempName = Utils.Bytea1251ToString(inBuffer, idx, len);
				idx+=len;

				if (!tempName.equals(""))
					msgTemplatesList.add(tempName);
			}
			
			Message msg = Message.obtain(recvDataHandler);
			msg.what = 47;
			Bundle b = new Bundle();
			b.putInt("version", messageTemplatesVersion);
			msg.setData(b);
			recvDataHandler.sendMessage(msg);
			
		} else {
			if (messageTemplatesVersion != DrvMessages.getVersionTemplates()) {
				getInstance().sendMsgTemplateReq();
			} 
		}

	}

	
	private void sendMsgTemplateReq()
	{
		int idx = 0;

		idx += prepareUniMsgHead(outBuffer, idx, (short) 45, 0);
        writeBuffer(outBuffer,idx);
	}

	public void sendAlarm() {
		writeOneByteCache(0x1A);
	}


	private void recvResendChangedOrder() {
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.CHANGED_ORDER;
		int idx = 0;

		int orderID = Utils.ByteaToInt(inBuffer,idx); idx += 4;
		int strsize = Utils.ByteaToInt(inBuffer,idx); idx += 4;
		String str = Utils.Bytea1251ToString(inBuffer,idx,strsize); idx += strsize;

		if (Orders.getCurrentOrder() !=null){
			if (Orders.getCurrentOrder() .id == orderID){
				currentOrder = new OrderListItem();
				currentOrder.id = orderID;
				parseOrder(str, currentOrder);

				int msgSize = prepareUniMsgHead(outBuffer,0,(short) 12,0);

				writeBufferCache(outBuffer, msgSize, false, null);
			}
		}

	}
	
	private void recvOrderFinishedByDisp() {
		ignoreNextOrderCancelDispMsg = true;
		boolean success = (inBuffer[0] != 0);
		Bundle b = new Bundle();
		b.putBoolean("success", success);
		sendDataHandler(52, b);
		int msgSize = prepareUniMsgHead(outBuffer,0,(short) 57,0);
		writeBufferCache(outBuffer, msgSize, false, null);
		
	}
	
	private void recvCantGetOrderCrewOnBreak() {
		ignoreNextOrderAnotherDriverMsg = true;
		sendDataHandler(55, null); 
		
		int msgSize = prepareUniMsgHead(outBuffer,0,(short) 44,0); 
		writeBufferCache(outBuffer, msgSize, false, null);
	}

	private void sendDataHandler(int msgType, Bundle b)
	{
		Message msg = Message.obtain(recvDataHandler);
		msg.what = msgType;
		if (b != null)
			msg.setData(b);
		recvDataHandler.sendMessage(msg);
	}
	
	private void recvBlockTime() {
		int blockPeriodSeconds = Utils.ByteaToInt(inBuffer, 0);
		Bundle b = new Bundle();
		b.putInt("blockPeriodSeconds", blockPeriodSeconds);
		sendDataHandler(56, b);
	}

	private void recvTariffs() {
		tariffsList = new ArrayList<TMDriverClasses.Tariff>();

		int idx=0;
		int count = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		int version = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		for (int i=0; i<count; i++) {
			TMDriverClasses.Tariff tariff = new TMDriverClasses.Tariff();
			tariff.id = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			int len = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			tariff.name = Utils.Bytea1251ToString(inBuffer, idx, len);
			idx += len;

			int len2 = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			tariff.exec = new byte[len2];
			for (int j = 0; j < len2; j++) {
				tariff.exec[j] = inBuffer[idx + j];
			}

			idx += len2;

			tariffsList.add(tariff);
		}
		
		Bundle b = new Bundle();
		b.putInt("version", version);
		sendDataHandler(40, b);
	}
	
	private void recvTermAccounts() {
		termAccounts = new ArrayList<TermAccount>();

		int idx=0;
		int count = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		for (int i=0; i<count; i++) {
			TermAccount termAccount = new TermAccount();
			int len = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			termAccount.paySystem = Utils.Bytea1251ToString(inBuffer, idx, len);
			idx += len;
			
			len = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			termAccount.account = Utils.Bytea1251ToString(inBuffer, idx, len);
			idx += len;

			termAccounts.add(termAccount);
		}
		
		sendDataHandler(59, null); 
	}
	
	private void recvTariffShiftsVersion() {
		int idx=0;
		
		int version = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		
		if (version != TariffShifts.getVersion()) {
			int len = prepareUniMsgHead(outBuffer, 0, (short) 81, 0);
			writeBufferCache(outBuffer, len, false, null);
		}
		
		Bundle b = new Bundle();
		b.putInt("id", Utils.ByteaToInt(inBuffer, idx));
		sendDataHandler(61, b); 
	}
	
	private void recvTariffShifts() {
		tariffShiftsList = new ArrayList<TariffShifts.TariffShift>();

		int idx=0;
		int count = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		int version = Utils.ByteaToInt(inBuffer, idx); idx+= 4;
		for (int i=0; i<count; i++) {
			TariffShifts.TariffShift tariffShift = new TariffShifts.TariffShift();
			tariffShift.id = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			int len = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			tariffShift.name = Utils.Bytea1251ToString(inBuffer, idx, len);
			idx += len;
			int len2 = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			tariffShift.exec = new byte[len2];
			for (int j=0; j<len2; j++) {
				tariffShift.exec[j] = inBuffer[idx + j];
			}
			idx += len2;
			
			tariffShiftsList.add(tariffShift);
		}
		
		Bundle b = new Bundle();
		b.putInt("version", version);
		sendDataHandler(62, b); 
	}
	
	public void recvDriverReleaseParkAndTime() {
		try {
			int idx =0;
			
			int driverReleaseParkId = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;

			int releaseTime = Utils.ByteaToInt(inBuffer, idx);
			idx += 4;
			
			Bundle b = new Bundle();
			b.putInt("parkId", driverReleaseParkId);
			b.putLong("time", Utils.unixTime2Date(releaseTime).getTime());
			sendDataHandler(71, b);
		} catch (Exception e) {
			Logger.error(e);
		}
	}
	
	public void sendDriverReleaseParkAndTime() {
		try {
	    	int parkId = Core.getDriverReleaseParkId();
	    	Date releaseTime = new Date(Core.getDriverReleaseTime());

			int idx = prepareUniMsgHead(outBuffer, 0, (short) 95, 8); //8 - размер тела сообщения

			idx = Utils.IntToBytea(outBuffer, idx, parkId);
			idx = Utils.IntToBytea(outBuffer, idx, Utils.date2UnixTime(releaseTime));

			outputStream.write(outBuffer, 0, idx);
		} catch (Exception e) {
			Logger.error(e);
			this.disconnect();
		}
	}
	
	public void sendConnectClientAndDriver(int orderId) {
		try {
			int idx = prepareUniMsgHead(outBuffer, 0, (short) 116, 4); 
			idx = Utils.IntToBytea(outBuffer, idx, orderId);
			
			outputStream.write(outBuffer, 0, idx);
		} catch (Exception e) {
			Logger.error(e);
			this.disconnect();
		}		
	}

	public int sendCashlessPayment(int orderId, ArrayList<PaymentInfo> paymentsInfo, int pOffset) {
		if (paymentsInfo == null || paymentsInfo.size()<=0)
			return pOffset;
		
		try {
			int offset = pOffset;
			int msgBodySize = 8; //orderId + cntPayments
			int cntPayments = paymentsInfo.size(); 
			for (int i=0; i<cntPayments; i++) {
				msgBodySize += 4 + 4 + paymentsInfo.get(i).pan.length() + 4 + paymentsInfo.get(i).payment.length() + 4;
			}
			
			offset += prepareUniMsgHead(outBuffer, 0, (short) 105, msgBodySize);
			
			int orderServId = (orderId == -1)? 0 : orderId; 
			
			offset = Utils.IntToBytea(outBuffer, offset, orderServId);
			offset = Utils.IntToBytea(outBuffer, offset, cntPayments);

			for (int i=0; i<cntPayments; i++) {

				offset = Utils.FloatToBytea(outBuffer, offset, paymentsInfo.get(i).amount);

				adjustOutBuffer(4 + paymentsInfo.get(i).pan.length() + 1);
				offset = Utils.IntToBytea(outBuffer, offset, paymentsInfo.get(i).pan.length());
				offset = Utils.UTFToWin1251(outBuffer, offset, paymentsInfo.get(i).pan);
				
				adjustOutBuffer(4 + paymentsInfo.get(i).payment.length() + 1);
				offset = Utils.IntToBytea(outBuffer, offset, paymentsInfo.get(i).payment.length());
				offset = Utils.UTFToWin1251(outBuffer, offset, paymentsInfo.get(i).payment);

				Date releaseTime = new Date();
				offset = Utils.IntToBytea(outBuffer, offset, paymentsInfo.get(i).date - releaseTime.getTimezoneOffset()*60);
			}

			return offset;
		} catch (Exception e) {
			Logger.error(e);
			this.disconnect();
		}
		
		return pOffset;
	}
	
	public void sendPaymentInfo(int orderId, PaymentInfo paymentInfo) {
		
		if (paymentInfo == null)
			return;
		try {
			int orderServId = (orderId == -1)? 0 : orderId;
			String descr = "";
			int offset = 0;
			
			int msgBodySize = 13;
			msgBodySize += 4 + paymentInfo.pan.length();
			msgBodySize += 4 + paymentInfo.payment.length();
			msgBodySize += 4 + 4 + paymentInfo.phone.length();
			msgBodySize += 4 + descr.length();
			msgBodySize	+= 4;
			
			offset += prepareUniMsgHead(outBuffer, 0, (short) 133, msgBodySize);
			
			offset = Utils.IntToBytea(outBuffer, offset, orderServId);
			outBuffer[offset++] = paymentInfo.kind;
			offset = Utils.FloatToBytea(outBuffer, offset, paymentInfo.amount);

			adjustOutBuffer(4 + paymentInfo.pan.length() + 1);
			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.pan.length());
			offset = Utils.UTFToWin1251(outBuffer, offset, paymentInfo.pan);

			adjustOutBuffer(4 + paymentInfo.payment.length() + 1);
			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.payment.length());
			offset = Utils.UTFToWin1251(outBuffer, offset, paymentInfo.payment);

			Date releaseTime = new Date();
			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.date - releaseTime.getTimezoneOffset()*60);

			adjustOutBuffer(4 + paymentInfo.phone.length() + 1);
			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.phone.length());
			offset = Utils.UTFToWin1251(outBuffer, offset, paymentInfo.phone);

			offset = Utils.IntToBytea(outBuffer, offset, paymentInfo.currency);

			adjustOutBuffer(4 + descr.length() + 1);
			offset = Utils.IntToBytea(outBuffer, offset, descr.length());
			offset = Utils.UTFToWin1251(outBuffer, offset, descr);
			
			offset = Utils.IntToBytea(outBuffer, offset, 1);

			outputStream.write(outBuffer, 0, offset);
		} catch (Exception e) {
			Logger.error(e);
			this.disconnect();
		}
	}	
}
