/*
 * Plain holder that pairs a paySystem string with an account string.
 */
package ru.zenrenix.www;

public class TermAccount {
    public String paySystem;
    public String account;
}
