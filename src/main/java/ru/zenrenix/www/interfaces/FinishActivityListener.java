package ru.zenrenix.www.interfaces;

/**
 * A screen that can be told to close (an Activity implements it with its own finish()).
 */
public interface FinishActivityListener {
    /**
     * Same signature as Activity.finish(), so an Activity needs no extra code.
     */
    void finish();
}
