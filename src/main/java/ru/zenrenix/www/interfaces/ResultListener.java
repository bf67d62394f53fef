package ru.zenrenix.www.interfaces;

/**
 * Receives the outcome of an operation: a result code and, depending on the code, its data.
 */
public interface ResultListener {
    /**
     * How data is read depends on result; both sides must agree on this for each code.
     */
    void onResult(int result, Object data);
}
