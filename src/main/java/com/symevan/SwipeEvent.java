package com.symevan;

public class SwipeEvent {
    public static int TYPE_DISCONNECTED = 1;
    public static int TYPE_CONNECTED = 2;
    public static int TYPE_STARTED = 3;
    /**
     * TYPE_STOPPED has its own value, distinct from TYPE_STARTED, so the type alone tells the two
     * events apart.
     */
    public static int TYPE_STOPPED = 6;
    public static int TYPE_READDATA = 4;
    public static int TYPE_PARSEDATA = 5;
    private Object source;
    private int type;
    private String value;

    public SwipeEvent(Object source, int type, String value) {
        this.source = source;
        this.type = type;
        this.value = value;
    }

    public Object getSource() {
        return this.source;
    }

    public int getType() {
        return this.type;
    }

    public String getValue() {
        return this.value;
    }
}
