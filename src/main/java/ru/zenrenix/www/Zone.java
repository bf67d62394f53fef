package ru.zenrenix.www;

import java.util.ArrayList;

import ru.zenrenix.www.utils.Utils;

/**
 * Зона
 *
 */
class Zone
{
    public int id;
    public String name;
    public float inCost;
    public float outCost;
    public float stopCost;
    public ArrayList<Utils.MapPoint> coords = new ArrayList<Utils.MapPoint>();
}
