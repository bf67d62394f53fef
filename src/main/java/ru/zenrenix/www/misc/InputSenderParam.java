package ru.zenrenix.www.misc;

import android.os.Handler;

/**
 * Параметры для класса отправки на сервер запроса {@link InputSender}.
 */
public class InputSenderParam {

	/** Url сервера, на который отправляется запрос. */
	public String url;

	/** Тип запроса. */
	public String nameRequests;

	/** Данные для запроса. */
	public QueryParams requests;

	/** Метод, куда приходит ответ с сервера на отправленный запрос. */
	public Handler handler;

	/** Тип отправителя. */
	public String typeSender = "";

	/** Имя файла отправляемого файла */
	public String fileName = "";

	/** Конструктор, в который добавляем параметры */
	public InputSenderParam(String asURL, String asNameRequests, QueryParams aRequests, Handler aHandler, String asTypeSender, String asFileName) {
	    url = asURL;
	    nameRequests = asNameRequests;
	    requests = aRequests;
	    handler = aHandler;
	    typeSender = asTypeSender;
	    fileName = asFileName;
	}

}
