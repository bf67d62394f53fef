package ru.zenrenix.www;

/**
 * Путь между зонами
 *
 */
class ZonePath
{
    public int id;
    public int fromZone;
    public int toZone;
    public float cost;
}
