package ru.zenrenix.www.interfaces;

public interface IOrderBox {
    //Получить ID заказа
    int getOrderId();

    void setOrderId(int ID);

    //Получить ID сообщения для заказа
    int getOrderMsgId();

    void setOrderMsgId(int msgId);

    //Время окончания заказа
    long getFinishTime();

    void setFinishTime(long endTime);

    //Время начала заказа
    long getStartTime();

    void setStartTime(long StartOrder);

    //Успешно ли выполнен заказ
    boolean getOrderSuccess();

    void setOrderSuccess(boolean success);

    //Получить сумму заказа
    float getOrderAmount();

    void setOrderAmount(float amount);

    //Получить дистанцию поездки
    double getOrderTripDistance();

    void setOrderTripDistance(double distance);

    //Получить время поездки
    long getOrderTripTime();

    void setOrderTripTime(long time);

    //Получить текст для блока "Дополнительно"
    String getOrderBillExtra();

    void setOrderBillExtra(String billExtra);

    //Заполнить все поля за раз
    void fillOrderBox(int orderID, float orderAmount, boolean orderSuccess, String orderBillExtra);

    /**
     * Only the setter takes a boolean for the border aspect; it is read back through isBorder().
     */
    void setBorderAspect(boolean isBorderAspect);

    /**
     * The parameter is named like a flag but is an int, read back unchanged through
     * getBorderTariff().
     */
    void setBorderTariff(int tariff);

    boolean isBorder();

    int getBorderTariff();
}
