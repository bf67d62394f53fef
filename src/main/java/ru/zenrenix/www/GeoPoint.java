/*
 * Plain holder for a latitude and longitude pair as floats.
 */
package ru.zenrenix.www;

class GeoPoint
{
    public float  lat, lon;
}
