package ru.zenrenix.www;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.utils.MessageBox;
import ru.zenrenix.www.utils.Utils;

public class Network
{
	private MessageBox mMessageBox = new MessageBox();
	
	private byte[] outBuffer = new byte[1024];
	private byte[] inBuffer = new byte[8192];

	
// --------------------------------------
// Обработчики параковок
// --------------------------------------	
	private int lastCrewsParkId;
	private ArrayList<TMDriverClasses.CarListItem> parkingCrews = new ArrayList<>();	
	private int lastParkingReq;
	private enum MeetOrderExtraInfoFor { PARKING_ORDERS, INCOMING_ORDER, CHANGED_ORDER };
	private MeetOrderExtraInfoFor meetOrderExtraInfoFor;
	private ArrayList<OrderListItem> parkingOrders;
	private List<ParkingItem> parkingList;
	public ParkingItem ordersWOParkParking;
	public ParkingItem freePriorOrdersParking;
	// получатель ответа на запрос баланса
	private Handler balanceReqHandler;
	/**
	 * обработчик сетевой связи
	 * обрабатывает все сетевые сообщения и передает для дальнейшей обработки UI потоку
	 */
	Handler recvDataHandler;

	NotifyFreeOrdersOptions notifyFreeOrdersOptions;

	/* Properties */
	private void recvProperties() throws IOException
	{
		if (Core.getTMService() == null)
		{
			throw new IOException("not TMServices, need reload");
		}
		
		// состояния водителя
		readBuffer(inBuffer, 4);
		int drvStates = Utils.ByteaToInt(inBuffer, 0);
		switch (drvStates)
		{
		case 0:
			Core.driverStates = Enums.DriverStates.None;
			break;
		case 1:
			Core.driverStates = Enums.DriverStates.AtPlace;
			break;
		case 2:
			Core.driverStates = Enums.DriverStates.InCar;
			break;
		case 3:
			Core.driverStates = Enums.DriverStates.All;
			break;
		default:
			break;
		}
		
		if (Core.getTMService() != null)
		{
			Core.getTMService().getGPSLocationManager().setUpdateGPSTimeSec((byte) readOneByte());
		}
		
		// при расхождении версии тарифов запрашиваем их заново
		readBuffer(inBuffer, 4);
		int tariffVersion = Utils.ByteaToInt(inBuffer, 0);
		if (tariffVersion != TariffStorage.getVersion())
		{
			int c = prepareUniMsgHead(outBuffer, 0, (short) 68, 0);
			writeBuffer(outBuffer, c);
		}
		
		// то же для городских диапазонов
		readBuffer(inBuffer, 4);
		int cityRangeVersion = Utils.ByteaToInt(inBuffer, 0);
		if (cityRangeVersion != Core.getTMService().getCityRanges().getVersion())
		{
			writeOneByte(36);
		}
		
		switch (readOneByte())
		{
		case 0:
			if (Core.getTaximeterData() != null)
			{
				Core.getTaximeterData().setAmountModify(Enums.AmountModify.Always);
			}
			break;
		case 1:
			if (Core.getTaximeterData() != null)
			{
				Core.getTaximeterData().setAmountModify(Enums.AmountModify.IfZero);
			}
			break;
		case 2:
			if (Core.getTaximeterData() != null)
			{
				Core.getTaximeterData().setAmountModify(Enums.AmountModify.Never);
			}
			break;
		default:
			break;
		}
		
		Core.destAddrAccess = Enums.CommonAccessEnum.parseOf(readOneByte());
		Core.amountAccess = Enums.CommonAccessEnum.parseOf(readOneByte());
		
		readBuffer(inBuffer, 4);
		int tariffId = Utils.ByteaToInt(inBuffer, 0);
		
		// телефон диспетчерской
		int phonesize = readOneByte();
		readBuffer(inBuffer, phonesize);
		Core.setDispPhone(Utils.Bytea1251ToString(inBuffer, 0, phonesize));
		
		writeOneByte(27);
		
		if (mMessageBox != null)
		{
			getInstance().sendCacheMessages();
		}
		Core.resetLastAuthErrorCode();
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 4;
		Bundle b = new Bundle();
		b.putInt("tariffId", tariffId);
		m.setData(b);
		recvDataHandler.sendMessage(m);
		
		if (!Core.getInstance().connectionConfirmed)
		{
			Core.getInstance().connectionConfirmed = true;
		}
		
		if (MainAct.firstConnected && getConnectionServerState() == 0)
		{
			getInstance().sendSavedOrders();
			MainAct.firstConnected = false;
		}
		
		PaymentInfoStorage.sendAllPaymentInfo();
		getInstance().sendParkingOrdersReq(-3);
		Core.setUsePriority(false);
	}
	
	private void recvBalance() throws IOException
	{
		readBuffer(inBuffer, 4);
		float balance = Utils.ByteaToFloat(inBuffer, 0);
		
		if (balanceReqHandler != null)
		{
                Message m = Message.obtain(balanceReqHandler);
                Bundle b = new Bundle();
                b.putFloat("balance", balance);
                m.setData(b);
                balanceReqHandler.sendMessage(m);
		}
	}
	
	private void recvRushHour() throws IOException
	{
		readBuffer(inBuffer, 1);
		Bundle b = new Bundle();
		b.putBoolean("on", inBuffer[0] == 1);
		sendDataHandler(49, b);
	}
	
	public void sendBalanceReq()
	{
		writeOneByteCache(25);
	}
	
	
	private void incInTraffic(int val)
	{
	}
	
	private void incOutTraffic(int val)
	{
	}
	
	
	private void recvParkingRegister() throws IOException
	{
		readBuffer(inBuffer, 4);
		int result = Utils.ByteaToInt(inBuffer, 0);
		Message m = Message.obtain(recvDataHandler);
		m.what = 6;
		Bundle b = new Bundle();
		b.putInt("parking", result);
		m.setData(b);
		recvDataHandler.sendMessage(m);
	}
	
	private void recvParkPosition() throws IOException
	{
		// позиция водителя на парковке; получение подтверждается серверу
		readBuffer(inBuffer, 2);
		int result = Utils.ByteaToShort(inBuffer, 0);
		
		writeOneByte(22);
		
		Message m = Message.obtain(recvDataHandler);
		m.what = 7;
		Bundle b = new Bundle();
		b.putInt("position", result);
		m.setData(b);
		recvDataHandler.sendMessage(m);		
	}
	
	private void recvParksList() throws IOException
	{
		// Пришел список парковок: количество, длина наименований, затем идентификаторы
		readBuffer(inBuffer, 2);
		int countparks = Utils.ByteaToShort(inBuffer, 0);
		readBuffer(inBuffer, 2);
		int parksnamebufsize = Utils.ByteaToShort(inBuffer, 0);
		adjustInBuffer(countparks * 4);
		readBuffer(inBuffer, countparks * 4);
		
		List<ParkingItem> newParkingList = new ArrayList<>();
		for (int i = 0; i < countparks; i++)
		{
			ParkingItem item = new ParkingItem();
			item.id = Utils.ByteaToInt(inBuffer, i*4);
			item.carsCount = 0;
			item.orders = new ParkingOrder[0];
			for (int j = 0; j < parkingList.size(); j++)
			{
				if (parkingList.get(j).id == item.id)
				{
					item.carsCount = parkingList.get(j).carsCount;
					item.orders = parkingList.get(j).orders;
				}
			}
			newParkingList.add(item);
		}

		// наименования
		adjustInBuffer(parksnamebufsize);
		readBuffer(inBuffer, parksnamebufsize);
		String parkingNames = Utils.Bytea1251ToString(inBuffer, 0, parksnamebufsize);

		// распределяем имена по их номерам
		int l = 0;
		for (int i = 0; i < newParkingList.size(); i++)
		{
			int prevl = l;
			String str;
			while (l < parkingNames.length() && parkingNames.charAt(l) != '\4')
			{
				l++;
			}

			str = parkingNames.substring(prevl, l);
			ParkingItem item = newParkingList.get(i);
			item.name = str;
			newParkingList.set(i, item);
			l++;
		}

		parkingList = newParkingList;

		Message m = Message.obtain(recvDataHandler);
		m.what = 5;
		recvDataHandler.sendMessage(m);
	}

	private int findNewOrdersCount(ParkingOrder[] oldOrders, ParkingOrder[] newOrders)
	{
		int newOrdersCount = 0;
		for (int i = 0; i < newOrders.length; i++)
		{
			boolean newOrder = true;
			for (int j = 0; j < oldOrders.length; j++)
			{
				if (newOrders[i].id == oldOrders[j].id)
				{
					if (oldOrders[j].canGet && newOrders[i].canGet)
					{
						newOrders[i].receiveTime = oldOrders[j].receiveTime;
					}
					newOrder = false;
					break;
				}
			}
			if (newOrder)
			{
				++newOrdersCount;
			}
		}

		return newOrdersCount;
	}
	
	private void recvParksStates() throws IOException
	{
		int count, parkId, carsCount, ordersCount;
		String priorOrdersNotification = "";
		String ordersWOParkNotification = "";
		String parkOrdersNotification = "";
		boolean needNotify;
		int newOrdersCount;
		
		int offset = 0;
		notifyFreeOrdersOptions.newOrdersNotification = "";
		needNotify = false;
		
		count = Utils.ByteaToInt(inBuffer, offset);
		offset += 4;
		for (int i = 0; i < count; ++i)
		{
			if (offset + 12 > inBuffer.length)
			{
				throw new IOException("invalid parks states data");
			}
			parkId = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			carsCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			ordersCount = Utils.ByteaToInt(inBuffer, offset);
			offset += 4;
			if (ordersCount < 0 || (long) ordersCount * 5 > inBuffer.length - offset)
			{
				throw new IOException("invalid parks states data");
			}

			ParkingOrder[] orders = new ParkingOrder[ordersCount];
			for (int j = 0; j < ordersCount; ++j)
			{
				ParkingOrder newOrders = new ParkingOrder();
				newOrders.id = Utils.ByteaToInt(inBuffer, offset);
				offset += 4;
				newOrders.canGet = inBuffer[offset] == 1;
				offset++;
				if (newOrders.canGet)
					newOrders.receiveTime = System.currentTimeMillis();
				else
					newOrders.receiveTime = 0;

				orders[j] = newOrders;
			}

			if (parkId == -2) // prior orders
			{
				newOrdersCount = findNewOrdersCount(freePriorOrdersParking.orders, orders);
				if (newOrdersCount > 0 &&
					notifyFreeOrdersOptions.useFreeOrdersNotification &&
					notifyFreeOrdersOptions.freePriorOrdersNotify &&
					(notifyFreeOrdersOptions.notifyFreePriorOrdersIfOnOrder ||
						(Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border &&
							Orders.getCurrentOrder() == null)))
				{
					needNotify = true;
					priorOrdersNotification = Core.getString(R.string.s_free_prior) + ": " + newOrdersCount + "\r\n";
				}
				freePriorOrdersParking.orders = orders;
			}
			else if (parkId != -1)
			{
				for (int j = 0; j < parkingList.size(); ++j)
				{
					if (parkingList.get(j).id == parkId)
					{
						newOrdersCount = findNewOrdersCount(parkingList.get(j).orders, orders);
						if (newOrdersCount > 0 &&
							notifyFreeOrdersOptions.useFreeOrdersNotification &&
							notifyFreeOrdersOptions.freeCurOrdersNotify &&
							(notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder ||
								(Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border &&
									Orders.getCurrentOrder() == null)))
						{
							needNotify = true;
							parkOrdersNotification += parkingList.get(j).name + ": " + newOrdersCount + "\r\n";
						}

						ParkingItem p = parkingList.get(j);
						p.carsCount = carsCount;
						p.orders = orders;
						parkingList.set(j, p);
						break;
					}
				}
			}
			else // orders without parks
			{
				newOrdersCount = findNewOrdersCount(ordersWOParkParking.orders, orders);
				if (newOrdersCount > 0 &&
					notifyFreeOrdersOptions.useFreeOrdersNotification &&
					notifyFreeOrdersOptions.freeCurOrdersNotify &&
					(notifyFreeOrdersOptions.notifyFreeCurOrdersIfOnOrder ||
						(Core.getTaximeterData().getCurrentOrderState() != Enums.OrderState.Border &&
							Orders.getCurrentOrder() == null)))
				{
					needNotify = true;
					ordersWOParkNotification = Core.getString(R.string.s_no_parks) + ": " + newOrdersCount + "\r\n";
				}
				ordersWOParkParking.orders = orders;
			}
		}

		if (needNotify)
		{
			notifyFreeOrdersOptions.newOrdersNotification = Core.getString(R.string.new_order) +
				priorOrdersNotification + ordersWOParkNotification + parkOrdersNotification;	
			sendDataHandler(66, null);
		}
		
		sendDataHandler(65, null);
	}
	
	public void sendParkingRegister(int parkingID)
	{
		int index = 0;
		outBuffer[index++] = 9;
		Utils.IntToBytea(outBuffer, index, parkingID);
		index += 4;
		Core.getInstance().myParkingPosition = -1;
		writeBufferCache(outBuffer, index, false, null);
	}
	
	public void sendParkInfoReq(int parkingID)
	{
		int index = 0;
		outBuffer[index++] = 8;
		Utils.IntToBytea(outBuffer, index, parkingID);
		index += 4;
		lastCrewsParkId = parkingID;
		writeBufferCache(outBuffer, index, false, null);
	}
	
	public boolean sendParkingOrdersReq(int parkingID)
	{
		int index = 0;
		outBuffer[index++] = 10;
		Utils.IntToBytea(outBuffer, index, parkingID);
		index += 4;
		lastParkingReq = parkingID;
		boolean result = writeBuffer(outBuffer, index);
		return result;
	}
	
	private void recvParkingOrders() throws IOException
	{
		meetOrderExtraInfoFor = MeetOrderExtraInfoFor.PARKING_ORDERS;

		parkingOrders.clear();
		readBuffer(inBuffer, 6);
		int count = Utils.ByteaToShort(inBuffer, 0);
		int strsize = Utils.ByteaToInt(inBuffer, 2);
		adjustInBuffer(count * 4 + strsize); // ids and orders itself
		readBuffer(inBuffer, count * 4 + strsize);
		
		int offset = 0;
		for (int i = 0; i < count; i++)
		{
			OrderListItem oi = new OrderListItem();
			oi.id = Utils.ByteaToInt(inBuffer, i * 4);
			parkingOrders.add(oi);
			offset += 4;
		}
		
		String parkOrders = Utils.Bytea1251ToString(inBuffer, offset, strsize);
		int l = 0;
		for (int i = 0; i < count; i++)
		{
			String oneOrder="";
			
			while (l < parkOrders.length() && parkOrders.charAt(l) != '\4')
			{
				oneOrder += parkOrders.charAt(l);
				l++;
			}
			l++;
			
			OrderListItem oi = parkingOrders.get(i);
			parseOrder(oneOrder, oi);
			parkingOrders.set(i, oi);
		}
		
		if (count == 0)
		{
			Message m = Message.obtain(recvDataHandler);
			m.what = 8;
			recvDataHandler.sendMessage(m);
		}
	}

	private void parseOrder(String orderString, OrderListItem oi)
	{		
		int state = 0;
		int l = 0;						
		String source = "";
		String customer = "";
		String dest = "";
		String pretime = "";
		String chqName = "";
		String tariff = "";
		String comment = "";
		String amount = "";
		char type = 'O';
		String clientPhone = "";
		
		// управляющие символы переключают поле, в которое пишутся следующие символы
		while (l < orderString.length())
		{
			char ch = orderString.charAt(l);			
			if (ch < 32)
			{
				switch (ch)
				{
				case 1:
					state = 1;
					l++;
					continue;
				case 2:
					state = 2;
					l++;
					continue;
				case 3:
					state = 3;
					l++;
					continue;
				case 5:
					state = 4;
					l++;
					continue;
				case 6:
					state = 5;
					l++;
					continue;
				case 7:
					state = 6;
					l++;
					continue;
				case 8:
					state = 7;
					l++;
					continue;
				case 9:
					state = 8;
					l++;
					continue;
				case 10:
					state = 9;
					l++;
					continue;
				case 11:
					state = 10;
					l++;
					continue;
				case 13:
					ch = '\n';
					l++;
					break;
				default:
					l++;
					continue;
				}
			}
						
			switch (state)
			{
			case 1:
				source += ch;
				break;
			case 2:
				customer += ch;
				break;
			case 3:
				dest += ch;
				break;
			case 4:
				pretime += ch;
				break;
			case 5:
				chqName += ch;
				break;
			case 6:
				tariff += ch;
				break;
			case 7:
				comment += ch;
				break;
			case 8:
				amount += ch;
				break;
			case 9:
				type = ch;
				break;
			case 10:
				clientPhone += ch;
				break;
			}
			l++;
		}
		
		oi.sourceAddress = source;
		oi.name = source;
		oi.destAddress = dest;
		oi.preTime = pretime;
		oi.preTimeMsec = 0;
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
		try 
		{
			Date date = dateFormat.parse(pretime);
			oi.preTimeMsec = date.getTime();
		} 
		catch (Exception e) {}
		oi.counterName = chqName;
		oi.counterTariff = tariff;
		oi.comments = comment;
		oi.customer = customer;
		oi.clientPhone = clientPhone;
		amount = amount.replace(",", ".");
		try
		{
			if (!amount.equals(""))
				oi.amount = Float.parseFloat(amount);
			else
				oi.amount = 0f;
		}
		catch (Exception e)
		{
			oi.amount = 0f;
		}
		oi.isCountry = false;
		oi.isHourly = false;
		if (type == 'O')
		{
			oi.isCountry = true;
			oi.isHourly = false;
		}
		else if (type == 'H')
		{
			oi.isHourly = true;
			oi.isCountry = false;
		}
		else
		{
			oi.isCountry = false;
			oi.isHourly = false;
		}		
	}
		
	private void recvParkCars() throws IOException
	{		
		readBuffer(inBuffer, 2);
		int strsize = Utils.ByteaToShort(inBuffer, 0);
		if (strsize < 0)
		{
			throw new IOException("invalid park cars data");
		}
		adjustInBuffer(strsize);
		readBuffer(inBuffer, strsize);
		
		String parkCarsStr = Utils.Bytea1251ToString(inBuffer, 0, strsize);
		
		int index = 0;
		int id = 0;
		boolean needCreate = parkingCrews.isEmpty();
		int l = 0;
		while (l < parkCarsStr.length())
		{
			int prevl = l;
			while (l < parkCarsStr.length() && parkCarsStr.charAt(l) != '\4')
			{
				l++;
			}
			boolean online = false;
			
			// символ \1 в конце имени означает, что экипаж на связи
			if (l > prevl && parkCarsStr.charAt(l-1) == '\1')
				online = true;
			
			String name;
			if (online)
				name = parkCarsStr.substring(prevl, l-1);
			else
				name = parkCarsStr.substring(prevl, l);
			if (needCreate || index >= parkingCrews.size()) {
				parkingCrews.add(new TMDriverClasses.CarListItem(id, name, online));
			}
			else {
				parkingCrews.get(index).id = id;
				parkingCrews.get(index).name = name;
				parkingCrews.get(index).online = online;
			}
			index++;
			id++;
			l++;
		}
				
		sendDataHandler(45, null);		
	}
	
	public void sendSetCrewState(int stateId)
	{
		int index = 0;
		
		outBuffer[index++] = 43;
		Utils.ShortToBytea(outBuffer, index, 31);
		index += 2;
		Utils.IntToBytea(outBuffer, index, 4);
		index += 4;
		Utils.IntToBytea(outBuffer, index, stateId);
		index += 4;		

		writeBufferCache(outBuffer, index, false, null);
	}
	
	
	private OrderListItem currentOrder;
	
	public void sendGetOrder(OrderListItem orderListItem, byte minutes)
	{
		int index = 0;
		outBuffer[index++] = 11;
		Utils.IntToBytea(outBuffer, index, orderListItem.id);
		index += 4;
		outBuffer[index++] = minutes;
		
		writeBufferCache(outBuffer, index, false, null);
		currentOrder = orderListItem;
		Orders.setLastConfirmOrder(orderListItem.id, minutes);
	}

}
