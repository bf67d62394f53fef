package ru.zenrenix.www.reader;

enum PageStatus {
	
	WaitCardReader,			// ждем подключения ридера
	WaitCard,				// ждем карту
	ConfirmCard,			// карта подтверждена
	Sign,					// ставим подпись клиенту
	Bill,					// отправка чека покупателю
	/**
	 * Not set anywhere in this code.
	 */
	Final,
	None					// начальное состояние
}
