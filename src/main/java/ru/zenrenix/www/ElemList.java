/*
 * Plain holder pairing an icon value with its text.
 */
package ru.zenrenix.www;

class ElemList {
    public int     icon = 0;
    public String text = "";
}
