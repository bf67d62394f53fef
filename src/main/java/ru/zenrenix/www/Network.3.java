package ru.zenrenix.www;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import ru.zenrenix.www.misc.DelayCounter;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.OrderBox;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.misc.ParkingOrder;
import ru.zenrenix.www.ui.MainAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.MessageBox;
import ru.zenrenix.www.utils.OrderStorage;
import ru.zenrenix.www.utils.Utils;

/**
 * Connection to the server: connection state handling, socket reads and writes,
 * message caching, and the read loop that dispatches incoming messages.
 */
public class Network
{
	private volatile static Network instance = null;

	/**
	 * Attributes
	 */
	private static boolean isStopConnected = false;
	private int login;
	private int passHash;
	private int carId;
	private Socket tcp;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Thread readThread;
	private byte[] outBuffer = new byte[1024];
	private byte[] inBuffer = new byte[8192];
	private MessageBox mMessageBox = new MessageBox();
	private int countMsgId = 0;
	private long lastIncomingDataTime = 0;
	// 0 - соединение установлено, 1 - нет связи
	private int networkState = 1;
	private DelayCounter delayCounterPing = new DelayCounter();
	private boolean useDelayPingStatistics = false;
	
	// фоновая задача, которая будет просто проигрывать звук о том, что
	// телефон долго не подключается к серверу
	private Handler handlerDisconnectSound = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (networkState == 1)
				SoundManager.playEvent(SoundManager.SoundEvents.Disconnect);
		}
	};

	private int disconectIncomingDataTime = 0;
	private OrderStorage mOrderStorage;
	private boolean longReconnectPause = false;
	public ParkingItem ordersWOParkParking;
	public ParkingItem freePriorOrdersParking;


	public static Network getInstance()
	{
		Network localInstance = instance;
		if(localInstance == null)
		{
			synchronized (Network.class)
			{
				localInstance = instance;
				if (localInstance == null)
				{
					instance = localInstance = new Network();
				}
			}
		}

		return localInstance;
	}

	/**
	 * return the network connectivity state
	 */
	public int getConnectionServerState()
	{
		return networkState;
	}

	/**
	 * set the network connectivity state
	 */
	public void setConnectionServerState(int value)
	{
		if(networkState != value)
		{
			// Clearing the timestamp on every state change keeps the ping timeout from firing on
			// data that predates the new state.
			lastIncomingDataTime = 0;
			networkState = value;
			Core.networkStateUpdateHandler.sendEmptyMessage(value);
			// A negative delay setting turns the disconnect sound off; zero plays it at once. The
			// handler checks the state again when the message fires, so a reconnect within the
			// delay silences it.
			if (Preferences.getDisconnectSoundDelay() >= 0
				&& value == 1)
			{
				int delay = Preferences.getDisconnectSoundDelay() * 1000;
				this.handlerDisconnectSound.sendEmptyMessageDelayed(0, delay);
			}
		}
	}

	private void resetTimer()
	{
		if (
			this.getConnectionServerState() == 1
				&& Core.getTaximeterData().getCurrentOrderState() == Enums.OrderState.None
				&& Preferences.getIsResetDevice() && !isStopConnected)
		{
			// Counts consecutive ticks with no connection, no active order, reset enabled and no
			// stop requested; any tick that breaks these conditions starts the count over.
			disconectIncomingDataTime++;
			if (disconectIncomingDataTime > 10)
			{
				Core.resetDevice();
			}
		}
		else
		{
			disconectIncomingDataTime = 0;
		}
	}

	private boolean sendPing()
	{
		boolean retval = true;
		// A missing stream reports failure; a write error is ignored and still reports success.
		if (this.outputStream == null)
		{
			retval = false;
		}
		else
		{
			try
			{
				if (this.useDelayPingStatistics)
					this.delayCounterPing.addMsg(1);
				this.outputStream.write(1);
				this.incOutTraffic(1);
			}
			catch (IOException e)
			{
			}						
		}		
		return retval;
	}

	public void start()
	{
		isStopConnected = false;
		// Threads and timers are started only when the second-start flag is set, and the flag is
		// cleared, so repeated calls do not start a second read thread or duplicate timers.
		if (Core.getSecondStart())
		{
			Core.setSecondStart(false);
			readThread = new ReadThread();
			readThread.start();

			new SendPingHandler().sendEmptyMessageDelayed(0, 5000); // 5 секунд
			new DelayTimerHandler().sendEmptyMessageDelayed(0, 60000); // 60 секунд

			// проверяем, создан ли элемент, который хранит заказы, вышедшие из парка
			if (this.ordersWOParkParking != null)
			{
				// Fixed negative ids keep these synthetic parking entries apart from server
				// parking ids.
				this.ordersWOParkParking.id = -1;
				this.ordersWOParkParking.name = Core.getString(R.string.s_no_parks);
				// создаём пустой список заказов, если вышли из парка
				this.ordersWOParkParking.orders = new ParkingOrder[0];
			}
			// проверяем, создан ли элемент, который хранит предварительные заказы, свободные от парков
			if (this.freePriorOrdersParking != null)
			{
				this.freePriorOrdersParking.id = -2;
				this.freePriorOrdersParking.name = Core.getString(R.string.s_free_prior);
				// создаём пустой список предварительных, если вышли из парка
				this.freePriorOrdersParking.orders = new ParkingOrder[0];
			}
		}
	}

	public void finish()
	{
		// Interrupting does not unblock a socket read; disconnect is what makes a blocked read
		// fail.
		readThread.interrupt();
	}

	public void disconnect()
	{
		try
		{
			tcp.shutdownInput();
		}
		catch (Exception e)
		{
		}
	}

	// send one byte
	private boolean writeOneByte(int bt)
	{
		boolean retval = true;
		// Returns false only when there is no stream; when the stream exists but the state is not
		// connected, the byte is silently dropped and true is returned.
		if (this.outputStream == null)
			retval = false;
		else if (this.getConnectionServerState() == 0)
		{
			try
			{
				this.outputStream.write(bt);
				this.incOutTraffic(1);
			}
			catch (IOException e)
			{
			}
		}
		return retval;
	}

	// send one byte with cache
	private void writeOneByteCache(int bt)
	{
		if (mMessageBox == null)
			mMessageBox = new MessageBox();

		// Each cached message gets the next id; the same id is later sent in a type-59 header so
		// the server can acknowledge it and removeCacheMessages can drop it.
		this.countMsgId++;
		outBuffer[0] = (byte) bt;
		// The message is cached before any send attempt, so it is kept and resent by
		// sendCacheMessages even if the write below fails or the connection is down.
		mMessageBox.push(outBuffer, this.countMsgId, 1);

		if (this.getConnectionServerState() == 0)
		{
			try
			{
				if (this.outputStream != null)
				{
					this.outputStream.write(this.outBuffer, 0, 1);
					// sendMsgId sends the current countMsgId, so it must follow the increment
					// above with no other cached write in between.
					this.sendMsgId();
				}
			}
			catch (IOException e)
			{
			}
			this.incOutTraffic(1);
		}

	}

	private boolean writeBuffer(byte buffer[], int len)
	{
		boolean retval = false;
		// Like writeOneByte, true means a stream exists, not that the bytes were written.
		if (this.outputStream != null)
		{
			if (this.getConnectionServerState() == 0)
			{
				try
				{
					this.outputStream.write(buffer, 0, len);
					this.incOutTraffic(len);
				}
				catch (IOException e)
				{
				}
			}
			retval = true;
		}
		return retval;
	}

	private void writeBufferCache(byte bufer[], int len, boolean sOrder,
		OrderBox ob)
	{
		if (mMessageBox == null)
			mMessageBox = new MessageBox();

		this.countMsgId++;
		mMessageBox.push(bufer, this.countMsgId, len);

		if (sOrder && ob != null)
		{
			if(this.mOrderStorage == null)
				this.mOrderStorage = new OrderStorage(Core.getMainContext());
			
			// The message id is linked to the stored order so that an acknowledgement of this id
			// also removes the saved order.
			this.mOrderStorage.addNewMsgId(this.countMsgId);
			ob.setOrderMsgId(this.countMsgId);
			// если border, то хотя бы генерим для неё orderId
			if(ob.isBorder() && ob.getOrderId() == -1)
				ob.setOrderId(this.mOrderStorage.genBorderId());
			// сохраняем заказ
			mOrderStorage.saveOrder(ob);			
			// устанавливаем первый коннект в MainAct
			MainAct.firstConnected = true;
		}

		if (this.getConnectionServerState() == 0)
		{
			try
			{
				if (this.outputStream != null)
				{
					this.outputStream.write(bufer, 0, len);
					Network.getInstance().sendMsgId();
				}
			}
			catch (Exception e)
			{
				Logger.error(e);
			}
			this.incOutTraffic(len);
		}
	}

	public static boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) Core.getMainContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null);
	}

	// посылаем кеш сообщений на сервер
	private void sendCacheMessages()
	{
		if (!this.mMessageBox.isEmpty())
		{
			// Messages are resent in cache order, each followed by a type-59 header carrying its
			// original id rather than a new one.
			for (int i = 0; i < mMessageBox.getSize(); i++)
			{
				MessageBox.CacheMessage cmsg = mMessageBox.pull(i);
				
				byte[] msgBuf = cmsg.body;

				// то, что собственно отсылается из кеша
				try
				{
					this.outputStream.write(msgBuf, 0, msgBuf.length);

					
					int offset = 0;

					// id отправленного сообщения
					offset = prepareUniMsgHead(outBuffer, offset,
						(short) 59, 4);
					Utils.IntToBytea(outBuffer, offset, cmsg.id);
					offset += 4;

					this.outputStream.write(this.outBuffer, 0, offset);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				this.incOutTraffic(msgBuf.length);
			}
		}
	}

	private void removeCacheMessages(int pMsgId)
	{
		if (mMessageBox != null && !mMessageBox.isEmpty())
		{
			// прежде всего удаляем все поля order-а
			if(this.mOrderStorage != null &&
				this.mOrderStorage.msgIdExists(pMsgId))
			{
				ArrayList<OrderBox> obArray = 
					this.mOrderStorage.loadOrders();
				if(obArray != null)
				{
					// Every stored order with this message id is removed, not just the first
					// match.
					for(int i = 0; i < obArray.size(); i++)
					{
						OrderBox ob = obArray.get(i);
						if(ob.getOrderMsgId() == pMsgId)
						{
							this.mOrderStorage.removeOrder(ob.getOrderId(), ob.isBorder());
							this.mOrderStorage.removeMsgId(pMsgId);
						}
					}
				}
			}			
			// далее удаляем само сообщение
			mMessageBox.removeMsg(pMsgId);
		}
	}
	
	// посылка сохраненных заказов на сервер
	private void sendSavedOrders()
	{
		OrderStorage orderStorage = new OrderStorage(Core.getMainContext());
		ArrayList<OrderBox> orders = orderStorage.loadOrders();
		
		if (orders != null &&
			orders.size() > 0)
		{
			// Orders are sorted by their natural ordering before resending.
			Collections.sort(orders);
			for (int i = 0; i < orders.size(); i++)
			{
				// Orders whose message id is still in the live cache are skipped, since
				// sendCacheMessages already resends them.
				if(mOrderStorage == null ||
					!mOrderStorage.msgIdExists(orders.get(i).getOrderMsgId()))
				{
					if(orders.get(i).isBorder())
					{
						// A border order is sent as a start message followed by its terminate
						// message.
						Network.getInstance().sendStartBorderOrder(orders.get(i).getBorderTariff());
						Network.getInstance().sendTerminateBorder(orders.get(i));
					}
					else
						Network.getInstance().sendTerminateOrder(orders.get(i));
				}
			}
		}
	}

	private void sendMsgId() throws IOException
	{
		if (this.outputStream != null)
		{
			if (this.getConnectionServerState() == 0)
			{
				int offset = 0;

				offset = prepareUniMsgHead(outBuffer, offset,
					(short) 59, 4);
				Utils.IntToBytea(outBuffer, offset, countMsgId);
				offset += 4;

				try
				{
					this.outputStream.write(this.outBuffer, 0, offset);
				}
				catch (IOException e)
				{
					Logger.error(e);
				}
			}
		}
	}

	/**
	 * Send the hello byte.
	 */
	public void sendHello()
	{
		writeOneByte(120);
	}

	public void setLongReconnectPause(boolean value)
	{
		this.longReconnectPause = value;
	}

	public void stop()
	{
		isStopConnected = true;
	}

	/**
	 * @return byte
	 * @throws IOException
	 */
	private int readOneByte() throws IOException
	{
		int r;
		if (inputStream == null)
			throw new IOException("readOneByte " + 
					Core.getMainContext().getString(R.string.log_io_n));
		else
		{
			r = inputStream.read();
			if (r == -1)
				throw new IOException("readOneByte " + 
						Core.getMainContext().getString(R.string.log_io_r1));
			else
			{
				this.lastIncomingDataTime = SystemClock.uptimeMillis();
				this.incInTraffic(1);
			}
		}		
		return r;
	}

	/**
	 * Reads exactly count bytes into buffer.
	 * 
	 * @throws IOException
	 */
	private void readBuffer(byte[] buffer, int count) throws IOException
	{
		if (inputStream == null)
			throw new IOException("readBuffer " + 
					Core.getMainContext().getString(R.string.log_io_n));

		// A single read may return fewer than count bytes; the loop below keeps reading until
		// exactly count bytes are in buffer, so callers can parse fixed-size fields without
		// checking lengths.
		int got = inputStream.read(buffer, 0, count);
		if (got == -1)
			throw new IOException("readBuffer " + 
					Core.getMainContext().getString(R.string.log_io_r1));
		else
		{
			this.lastIncomingDataTime = SystemClock.uptimeMillis();
		}


		// Example: count 10, first read returns 4, so left is 6 and the loop asks for 6 more bytes
		// at offset 4.
		int left = count - got;

		while (left > 0)
		{
			int r = inputStream.read(buffer, got, left);
			if (r == -1)
				throw new IOException(
						Core.getMainContext().getString(R.string.log_io_r1));

			// Every partial read refreshes the last-data timestamp, so a slow but live transfer
			// does not trip the ping timeout.
			this.lastIncomingDataTime = SystemClock.uptimeMillis();

			got += r;
			left = count - got;
		}
		// Traffic is counted once for the whole block, only after all count bytes have arrived.
		this.incInTraffic(count);
	}

	void readThreadProc()
	{
		try
		{
			while (true)
			{
				int cmd = readOneByte();
				switch (cmd)
				{
					case 44:
						this.recvNoOrderAfterAuth();
						break;
					case 36:
						this.recvOldCityRanges();
						break;
					case 13:
						this.recvOrderAccepted();
						break;
					case 1:
						// ping
						if (this.useDelayPingStatistics)
							this.delayCounterPing.confirmMsg(1);
						break;
					case 28:
						Logger.debug(cmd + " MSGID_ATPLACE");
						this.sendDataHandler(22, null);
						break;
					case 32:
						Logger.debug(cmd + " MSGID_CLIENT_ABSENT");						
						this.sendDataHandler(24, null);
						break;
					case 29:
						Logger.debug(cmd + " MSGID_INSIDE");
						this.sendDataHandler(23, null);
						break;
					case 19:
						this.recvOrderCancelDisp();
						break;
					case 21:
						this.recvOrderConfirmed();
						break;
					case 33:
						this.sendDataHandler(50, null);
						break;
					case 11:
						this.recvGetOrder();
						break;
					case 12:
						this.recvOrderCancelDriver();
						break;
					case 14:
						Logger.debug(cmd + " MSGID_ORDER_TERMINATE");
						this.sendDataHandler(21, null);
						break;
					case 15:
						this.recvMessage();
						break;
					case 16:
						this.sendDataHandler(16, null);
						break;
					case 18:
						this.sendDataHandler(28, null);
						break;
					case 24:
						this.sendDataHandler(68, null);
						break;
					case 26:
						this.sendDataHandler(48, null);
						break;
					case 30:
						this.sendDataHandler(43, null);
						break;
					case 35:
						this.recvOrderTariffs();
						break;
					case 34:
						Logger.debug(cmd + " MSGID_ORDER_ANOTHER_DRIVER");
						this.recvOrderAnotherDriver();
						break;
					case 39:
						this.recvOrderRoute();
						break;
					case 43:
						this.recvUniMessage();
						break;
					case 27:
						this.recvProperties();						
						break;
					case 17:
						this.sendDataHandler(17, null);
						break;
					// эти сообщения игнорируются
					case 4:
					case 41:
						break;
					case 25:
						this.recvBalance();
						break;
					case 42:
						this.recvRushHour();
						break;	
					case 9:
						this.recvParkingRegister();
						break;
					case 22:
						this.recvParkPosition();
						break;
					case 8:
						this.recvParkCars();
						break;
					case 6:
						this.recvParksList();
						break;
					case 10:
						this.recvParkingOrders();
						break;
					case 20:
						this.recvIncomingOrder();
						break;					
					case 0:
					case 5:						
						this.sendDataHandler(44, null);
						break;

					// An unknown command byte means the stream position can no longer be trusted,
					// so the connection is dropped rather than guessing the message length.
					default:
						Logger.error("readThreadProc unknown message: " + cmd);						
						// force disconnect
						disconnect();
				}
			}
		}
		catch (IOException e)
		{
			Logger.error(e);
			e.printStackTrace();
		}
	}

	private void sendVersion()
	{
		int offset = 0;
		this.outBuffer[offset++] = 0x00; 
		this.outBuffer[offset++] = 3;
		this.outBuffer[offset++] = 0x00;
		
		Utils.IntToBytea(this.outBuffer, offset, 
				Utils.stringVersionToHex(
						Core.getMainContext().getString(R.string.app_version)));
		offset += 4;
		
		this.writeBuffer(this.outBuffer, offset);
	}

	private void sendProtoVersion()
	{
		int offset = 0;
		this.outBuffer[offset++] = 5;
		
		Utils.ShortToBytea(this.outBuffer, offset,
				0x0300);
		offset += 2;
		this.writeBuffer(this.outBuffer, offset);
	}

	private void sendExtraProtoVersion()
	{
		int offset = 0;

		offset = prepareUniMsgHead(outBuffer, offset, (short) 1,
			4);
		Utils.IntToBytea(outBuffer, offset, 95);
		offset += 4;

		this.writeBuffer(this.outBuffer, offset);
	}

	private void sendAuth()
	{
		int offset = 0;

		// The car id message is sent only when a car id is set, and always ahead of the login
		// message.
		if (carId != 0)
		{
			offset += prepareUniMsgHead(outBuffer, offset, (short) 72,
					4);
			
			Utils.IntToBytea(outBuffer, offset, carId);
			offset += 4;
			this.writeBuffer(this.outBuffer, offset);
		}

		
		
		// The offset is reset because the login message reuses outBuffer from the start.
		offset = 0;
		outBuffer[offset++] = 4;
		Utils.IntToBytea(this.outBuffer, offset, login);
		offset += 4;
		Utils.IntToBytea(this.outBuffer, offset, passHash);
		offset += 4;
		this.writeBuffer(this.outBuffer, offset);
	}

	private void adjustInBuffer(int newsize)
	{
		// The buffer only grows; existing contents are copied so partially parsed data survives
		// the resize.
		if (inBuffer.length < newsize)
		{
			byte [] newBuf = new byte[newsize];
			//copy old buffer contents
			System.arraycopy(inBuffer, 0, newBuf, 0, inBuffer.length);
			inBuffer = newBuf;
		}
	}

	class DelayTimerHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (Network.this.useDelayPingStatistics && Network.this.delayCounterPing.getTotalCount() > 0)
			{
				Network.getInstance().sendStatistic(1);
				Network.this.delayCounterPing.clearCounters();
			}
			// The handler reschedules itself, so statistics are checked every 60 seconds for as
			// long as the thread's looper runs.
			sendEmptyMessageDelayed(0, 60000); // 60 секунд
		}
		
	}
	
	class SendPingHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Network.getInstance().sendPing();
			// слишком долго не получали данных от сервера -
			// значит завершаем соединение
			if (
				Network.this.lastIncomingDataTime != 0                
					&&
				(
					(SystemClock.uptimeMillis() - Network.this.lastIncomingDataTime)
						> Network.this.socketDisconnectTimeout
				)
			)
			{
				// Shutting down the input makes the blocked read in the read thread fail, which
				// ends readThreadProc through its IOException handler.
				Network.this.disconnect();
			}
			// Called every 3 seconds, so the reset counter threshold of 10 in resetTimer amounts
			// to roughly 30 seconds of qualifying disconnection.
			Network.this.resetTimer();
			sendEmptyMessageDelayed(0, 3000); // 3 секунды
		}
		
	}
}
