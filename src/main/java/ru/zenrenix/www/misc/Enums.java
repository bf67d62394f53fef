package ru.zenrenix.www.misc;

import ru.zenrenix.www.ServerSettings;

/**
 * Enums shared by the app. AmountModify, DriverStates and ParkColor were root-package enums;
 * CommonAccessEnum joins the former AmountAccessEnum, ClientNameAccessEnum, DestAddrAccessEnum,
 * PaymentTypeAccessEnum, PhoneAccessEnum and TariffAccessEnum.
 */
public class Enums {

	// спойлеры АПИ тм
	public enum AmountModify {
		Always,                 // всегда менять сумму (иначе вообще не меняем)
	    IfZero,                 // при наличии суммы не менять, если нет суммы - поставить свою
	    Never;                  // никогда не менять

		public boolean isIfZero() {
			return this == IfZero;
		}

		public boolean isNever() {
			return this == Never;
		}
	}

	public enum DriverStates {
		None,
		AtPlace,
		InCar,
		All;
	}

	public enum ParkColor
	{
		/**
		 * Display state of a park, from no parks up to the current one.
		 */
		NoParking,		// нет стоянок
		NoOrders,		// стоянок есть, заявок нет
		HasOrdersNoCars,// есть заявки, нет машин в радиусе
		HasOrdersAndCars,// есть заявки и машины в радиусе
		CurrentPark		// текущая стоянка
	}

	/**
	 * Набор вариантов доступ к тарифу (TariffAccessEnum)
	 * Stages of an order from which its payment type may be shown. (PaymentTypeAccessEnum)
	 * Stages of an order from which the client phone may be shown. (PhoneAccessEnum)
	 * The same stages are used for the client name, destination, amount, comment and other fields.
	 */
	public enum CommonAccessEnum
	{
		/**
		 * Использование тарифа всегда доступно. (TariffAccessEnum)
		 */
		// всегда показывать секцию "Учет денег" (AmountAccessEnum)
		// всегда показывать секцию "Клиент" с именем клиента и потом показывать кнопку "Позвонить" (при наличии номера телефона) (ClientNameAccessEnum)
		Always,

		/**
		 * Использование тарифа доступно только на новых заказах и на заказах с парковочного места. (TariffAccessEnum)
		 */
		// показывать секцию "Учет денег" при интеграции с сервером тм только для ордеров, которые еще не разобраны оператором телефона (AmountAccessEnum)
		// показывать секцию "Клиент", (показывать имя и кнопку) при интеграции с сервером тм только для ордеров, которые еще не разобраны оператором телефона (ClientNameAccessEnum)
		FreeOrdersParking,

		/**
		 * Использование тарифа доступно только на на заказах, состояние которых относится к состояниям "На месте". (TariffAccessEnum)
		 */
		// показывать секцию "Учет денег" начиная с состояния на точке (AmountAccessEnum)
		// показывать секцию "Клиент" (показывать имя и кнопку) начиная с состояния на точке (ClientNameAccessEnum)
		AfterAtPlace,

		/**
		 * Использование тарифа доступно только на на заказах, состояние которых относится к состояниям "В машине". (TariffAccessEnum)
		 */
		// показывать секцию "Учет денег" начиная с состояния выезда на точку (начало движения) (AmountAccessEnum)
		// показывать секцию "Клиент" (показывать имя и кнопку) начиная с состояния выезда на точку (начало движения) (ClientNameAccessEnum)
		AfterInCar,

		/**
		 * Использование тарифа недоступно. (TariffAccessEnum)
		 */
		// никогда (AmountAccessEnum)
		// никогда не показывать имя и никогда не показывать кнопку (ClientNameAccessEnum)
		Never,

		/**
		 * Использование тарифа доступно для заказов, которые находятся в состоянии "Принят". (TariffAccessEnum)
		 */
		// показывать секцию "Учет денег" начиная с состояния "водитель согласен" (AmountAccessEnum)
		// показывать секцию "Клиент" (показывать имя и кнопку) начиная с состояния "водитель согласен" (ClientNameAccessEnum)
		AfterAccepted,

		AfterClientAbsent;

		/**
		 * The server sends the stage as its number in this list; an unknown number gives Never.
		 */
		public static CommonAccessEnum parseOf(int value) {
			// Matching on ordinal makes the declaration order the server's numbering: Always 0,
			// FreeOrdersParking 1, AfterAtPlace 2, AfterInCar 3, Never 4, AfterAccepted 5,
			// AfterClientAbsent 6. Inserting or reordering a constant changes what every number
			// means. For example, 7 or -1 gives Never.
			for (CommonAccessEnum item : CommonAccessEnum.values()) {
				if (item.ordinal() == value)
					return item;
			}
			return Never;
		}

		/**
		 * Whether a field with this access stage may be shown for an order in this state.
		 */
		public boolean isHaveAccess(OrderState state, boolean isSecondOrder, boolean clientAbsent) {
			return ServerSettings.isHaveAccess(this, state, clientAbsent);
		}
	}

	public enum OrderState {
		/**
		 * Unlike the server enums, these states carry no number, and the checks below compare
		 * values directly.
		 */
		None, NewOrder, Confirmed, Accepted, AtPlace, Inside, Border;

		public boolean isNone() {
			return this == None;
		}

		public boolean isNewOrder() {
			return this == NewOrder;
		}

		public boolean isAccepted() {
			return this == Accepted;
		}

		public boolean isAtPlace() {
			return this == AtPlace;
		}

		public boolean isInside() {
			return this == Inside;
		}

		public boolean isBorder() {
			return this == Border;
		}

		public boolean isInsideOrBorder() {
			return this == Inside || this == Border;
		}

		public boolean isInsideOrAtPlace() {
			return this == Inside || this == AtPlace;
		}

		public boolean isInsideOrAtPlaceOrAccepted() {
			return this == Inside || this == AtPlace || this == Accepted;
		}

		/**
		 * True for None, NewOrder and Confirmed: the driver has not yet been given the order.
		 */
		public boolean isBeforeAccepted() {
			// Accepted, AtPlace, Inside and Border all give false, and so does Confirmed for none
			// of them.
			return this == None || this == NewOrder || this == Confirmed;
		}
	}

	/**
	 * State of an order (or of a part of a combined order) as the server reports it.
	 */
	public enum GPRSOrderStateEnum {
		/**
		 * The numbers are the server's, and value() matches on them, not on ordinal, so the list
		 * may be reordered. A new state must keep its server number.
		 */
		None(0), Confirmed(1), UnConfirmed(2), Accepted(3), AtPlace(4), Inside(5), CancelledDrv(6);

		private int number;

		GPRSOrderStateEnum(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public boolean isNone() {
			return this == None;
		}

		// Unknown numbers map to None.
		public static GPRSOrderStateEnum value(int number) {
			for (GPRSOrderStateEnum item : GPRSOrderStateEnum.values())
				if (item.number == number)
					return item;
			return None;
		}
	}

	public enum OrderViewActEnum {
		CurrentOrder, InsideOrder, OrderHistory, MyPreOrder, InQueueOrder, RequestOrder, CombinedOrder;

		public boolean isCurrentOrder() {
			return this == CurrentOrder;
		}
	}

	/**
	 * Order filter types. The server numbers them by getNumber(); only Distance carries a list of
	 * distances, the others carry zone or park ids.
	 */
	public enum OrderFiltersEnum {
		None(0), SourceZones(1), DestZones(2), Distance(3), SourceParks(4), DestParks(5);

		private int number;

		OrderFiltersEnum(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		// Unknown numbers map to None.
		public static OrderFiltersEnum value(int number) {
			for (OrderFiltersEnum item : OrderFiltersEnum.values())
				if (item.number == number)
					return item;
			return None;
		}
	}

	/**
	 * Kind of an order-distribution collection: one the user made, one of the two built-in ones
	 * (off and default), or one sent by the server.
	 */
	public enum CollectionType {
		User(0), System(1), Default(2);

		private int number;

		CollectionType(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public boolean isDefault() {
			return this == Default;
		}

		// Unknown numbers map to User.
		public static CollectionType value(int number) {
			for (CollectionType item : CollectionType.values())
				if (item.number == number)
					return item;
			return User;
		}
	}

	public enum TemplateType {
		User, System
	}

	/**
	 * How an order was created. The server sends the number.
	 */
	public enum OrderCreationWayEnum {
		/**
		 * parseOf falls back to Dispatcher, which is also OrderData's default creation way.
		 */
		Dispatcher(0), Driver(1), Taxophone(2);

		private int number;

		OrderCreationWayEnum(int number) {
			this.number = number;
		}

		public int getNumber() {
			return number;
		}

		public boolean isFromTaxophone() {
			return this == Taxophone;
		}

		// Unknown numbers map to Dispatcher.
		public static OrderCreationWayEnum parseOf(int number) {
			for (OrderCreationWayEnum item : OrderCreationWayEnum.values())
				if (item.number == number)
					return item;
			return Dispatcher;
		}
	}

	/**
	 * Status of the automatic cashless payment of an order; -1 means no status yet.
	 */
	public enum AutoPayStatusEnum {
		/**
		 * A 0 from the server reads as InProgress; only -1 or an unknown number gives None.
		 */
		None(-1), InProgress(0), Paid(1), NotPaid(2);

		private int number;

		AutoPayStatusEnum(int number) {
			this.number = number;
		}

		public boolean isNone() {
			return this == None;
		}

		// A result came back, whether the payment went through or not.
		public boolean isReceivedPaymentResult() {
			return this == Paid || this == NotPaid;
		}

		// Unknown numbers map to None.
		public static AutoPayStatusEnum value(int number) {
			for (AutoPayStatusEnum item : AutoPayStatusEnum.values())
				if (item.number == number)
					return item;
			return None;
		}
	}

	/**
	 * Status of the fiscal operation of an order.
	 */
	public enum FiscalOperationStatusEnum {
		/**
		 * Here 0 is None, unlike AutoPayStatusEnum, where 0 is InProgress.
		 */
		None(0), InProgress(1), Completed(2), Error(3);

		private int number;

		FiscalOperationStatusEnum(int number) {
			this.number = number;
		}

		public boolean isCompleted() {
			return this == Completed;
		}

		public boolean isError() {
			return this == Error;
		}

		// Unknown numbers map to None.
		public static FiscalOperationStatusEnum value(int number) {
			for (FiscalOperationStatusEnum item : FiscalOperationStatusEnum.values())
				if (item.number == number)
					return item;
			return None;
		}
	}
}
