package ru.zenrenix.www.utils;

import android.content.Context;

import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.interfaces.IOrderStorage;
import ru.zenrenix.www.misc.OrderBox;

/**
 * Provides access to simple and border orders
 * Each order is stored in a file named by its ID. Simple orders use the
 * extension ".ts", border orders use ".tb"
 */
public class OrderStorage implements IOrderStorage {
    private static OrderStorage instance;

    private static final String ORDER_TYPE_SIMPLE = ".ts";
    private static final String ORDER_TYPE_BORDER = ".tb";

    private ArrayList<Integer> mMsgIds;
    private ArrayList<Integer> mBorderIds;

    public static OrderStorage getInstance() {
        OrderStorage localInstance = instance;
        if (localInstance == null) {
            synchronized (OrderStorage.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new OrderStorage(Core.getApplication());
                }
            }
        }
        return localInstance;
    }

    /**
     * Files are reached through the application (Core.getApplication()), whatever context is
     * given. Each storage keeps its own message ids.
     */
    public OrderStorage(Context context) {
    }

    /**
     * Returns {@code true} if a simple order file with the given id exists
     * @param id It is file id (Order id)
     */
    public boolean orderExists(int id) {
        // Checks simple orders only; a border order with the same id is not seen.
        return new File(Core.getApplication().getFilesDir(), String.valueOf(id) + ORDER_TYPE_SIMPLE).exists();
    }

    /**
     * Saves the order box through object stream
     * @param msgId It is internal message ID
     * @param orderBox It is object of OrderBox class
     */
    public synchronized boolean saveOrderBox(int msgId, OrderBox orderBox) {
        try {
            // The msgId is recorded before the write, so it stays recorded even if writing the
            // file fails.
            addNewMsgId(msgId);

            orderBox.setOrderMsgId(msgId);
            // Border orders must have unique ID (File name)
            if (orderBox.isBorder() && orderBox.getOrderId() == -1)
                orderBox.setOrderId(genBorderId());

            // The file name is the order id plus the type extension, so saving the same id and
            // type again overwrites the file.
            ObjectOutputStream oost = new ObjectOutputStream(
                    Core.getApplication().openFileOutput(String.valueOf(orderBox.getOrderId()) +
                            getExtensionByOrderTyp(orderBox.isBorder()), Context.MODE_PRIVATE));

            try {
                oost.writeObject(orderBox);
                oost.flush();
            } finally {
                // Closed in finally so the file handle is released even when writeObject throws.
                oost.close();
            }
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
        return true;
    }

    /**
     * Saves an order box whose message id (and border id) the caller has already set with
     * addNewMsgId and genBorderId. The id is dropped first, since saveOrderBox records it again.
     */
    public boolean saveOrder(OrderBox orderBox) {
        removeMsgId(orderBox.getOrderMsgId());
        return saveOrderBox(orderBox.getOrderMsgId(), orderBox);
    }

    /**
     * Loads an order box from the given file
     * @param fileName File name
     * @return Object of OrderBox class, or {@code null} if it could not be read
     */
    private OrderBox loadOrderBox(String fileName) {
        OrderBox orderBox = null;

        try {
            ObjectInputStream oist = new ObjectInputStream(
                    Core.getApplication().openFileInput(fileName));
            try {
                orderBox = (OrderBox) oist.readObject();
            } finally {
                oist.close();
            }
        } catch (InvalidClassException e) {
            // Delete the file that no longer matches the class
            removeFile(fileName);
            Logger.error(e);
        } catch (Exception e) {
            Logger.error(e);
        }

        // Null on any read failure; loadOrderBoxes skips such entries.
        return orderBox;
    }

    /**
     * Reads from files, recovers objects of class OrderBox
     * @return List<OrderBox>
     */
    public synchronized ArrayList<OrderBox> loadOrderBoxes() {
        ArrayList<OrderBox> result = new ArrayList<OrderBox>();

        // Both simple and border files are loaded into one list.
        for (String fileName : getFilesNames()) {
            try {
                OrderBox orderBox = loadOrderBox(fileName);
                if (orderBox != null)
                    result.add(orderBox);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return result;
    }

    public ArrayList<OrderBox> loadOrders() {
        return loadOrderBoxes();
    }

    /**
     * Deletes the order file
     * @param msgId Message id
     * @param orderId Order id (file name)
     * @param isBorder Is border order
     * @return If file delete successful, return {@code true}
     */
    public boolean removeOrder(int msgId, int orderId, boolean isBorder) {
        // The msgId is dropped even when the file deletion fails.
        removeMsgId(msgId);
        return removeFile(String.valueOf(orderId) + getExtensionByOrderTyp(isBorder));
    }

    /**
     * Deletes the order file; the caller drops the message id with removeMsgId.
     */
    public boolean removeOrder(int orderId, boolean isBorder) {
        return removeFile(String.valueOf(orderId) + getExtensionByOrderTyp(isBorder));
    }

    /**
     * Deletes a file by name
     * @param fileName Name file
     * @return If file delete successful, return {@code true}
     */
    private boolean removeFile(String fileName) {
        File file = new File(Core.getApplication().getFilesDir(), fileName);
        return file.delete();
    }

    /**
     * Collects the names of all order files
     * @return Names of simple and border order files
     */
    private ArrayList<String> getFilesNames() {
        ArrayList<String> result = new ArrayList<String>();

        File filesDir = Core.getApplication().getFilesDir();
        if (filesDir != null) {
            for (File f : filesDir.listFiles()) {
                // Matching is by suffix only, so any file in the app files directory ending in
                // ".ts" or ".tb" is treated as an order.
                if (f.getPath().endsWith(ORDER_TYPE_SIMPLE) || f.getPath().endsWith(ORDER_TYPE_BORDER))
                    result.add(f.getName());
            }
        }
        return result;
    }

    /**
     * Counts the files that end with ".ts"
     * @return Simple orders count
     */
    public int getSimpleOrderCount() {
        int result = 0;

        for (File f : Core.getApplication().getFilesDir().listFiles())
            if (f.getPath().endsWith(ORDER_TYPE_SIMPLE))
                result++;
        return result;
    }

    public int getCountSimples() {
        return getSimpleOrderCount();
    }

    public int getOrdersCount() {
        return getSimpleOrderCount() + getBorderOrderCount();
    }

    /**
     * Counts the files that end with ".tb"
     * @return Border orders count
     */
    private int getBorderOrderCount() {
        int result = 0;

        for (File f : Core.getApplication().getFilesDir().listFiles())
            if (f.getPath().endsWith(ORDER_TYPE_BORDER))
                result++;
        return result;
    }

    /**
     * Adds message id to local ArrayList of mMsgIds
     * @param msgId id for add to local ArrayList
     */
    public void addNewMsgId(int msgId) {
        if (mMsgIds == null)
            mMsgIds = new ArrayList<Integer>();
        mMsgIds.add(msgId);
    }

    /**
     * Removes message id from local ArrayList of mMsgIds
     * @param msgId id for remove from local ArrayList
     */
    public void removeMsgId(int msgId) {
        if (mMsgIds != null)
            mMsgIds.remove(new Integer(msgId));
    }

    /**
     * Returns {@code true} if {@link ru.zenrenix.www.utils.OrderStorage#mMsgIds} contain message id
     * @param msgId Message ID from outside, checked in this source
     */
    public boolean msgIdExists(int msgId) {
        // Ids live only in memory, so after a restart this is false until the order is saved
        // again.
        return mMsgIds != null && mMsgIds.contains(msgId);
    }

    /**
     * Adds the unique ID (File name) to global Array BorderIds
     * @return Generated unique id for border orders
     */
    public int genBorderId() {
        int result = genNextBorderId();
        // genNextBorderId always creates mBorderIds before returning, so it is never null here.
        mBorderIds.add(result);
        return result;
    }

    /**
     * Get next unique border order id
     * @return Next unique number of border order
     */
    private int genNextBorderId() {
        int result = 1;
        if (mBorderIds == null) {
            // The list is created on this first call and filled with the border ids read from
            // disk; later calls look at those ids and at ids generated in this process.
            mBorderIds = new ArrayList<Integer>();
            if (this.getBorderOrderCount() > 0) {
                // Reentrant: saveOrderBox already holds this object's monitor, and loadOrderBoxes
                // locks the same one.
                ArrayList<OrderBox> orders = this.loadOrderBoxes();
                if (orders != null) {
                    for (OrderBox orderBox : orders) {
                        // The result ends above the highest id loaded, whatever the list order.
                        // Ids from all loaded files count here, simple orders included.
                        if (result <= orderBox.getOrderId())
                            result = orderBox.getOrderId() + 1;
                        if (orderBox.isBorder())
                            mBorderIds.add(orderBox.getOrderId());
                    }
                }
                return result;
            } else
                return result;
        } else {
            for (Integer integer : mBorderIds) {
                if (result <= integer)
                    result = integer + 1;
            }
            return result;
        }
    }

    /**
     * Get suffix for order
     * @param isBorder Is border order or simple
     * @return Suffix order
     */
    private String getExtensionByOrderTyp(boolean isBorder) {
        return isBorder ? ORDER_TYPE_BORDER : ORDER_TYPE_SIMPLE;
    }
}
