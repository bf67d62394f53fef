package ru.zenrenix.tmnavigator.ui;

/**
 * Перечисление типов точек маршрута
 */
enum StatusPoint {
    /** старт */
    start,
    /** финиш */
    finish,
    /** промежуточная точка */
    stop
}
