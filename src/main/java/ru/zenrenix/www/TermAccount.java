package ru.zenrenix.www;

class TermAccount {
    public String paySystem;
    public String account;
}
