package ru.zenrenix.tmnavigator.ui;

/**
 * Виды карт
 */
enum MapType {
	/** Карты от Яндекс */
	yandex,
	/** Карты от Google */
	google,
	/** Карты от OpenStreet */
	mapnik
}
