package ru.zenrenix.www.interfaces;

/**
 * A screen or part of one that can refresh itself from the current data.
 */
public interface UpdateListener {
    /**
     * Takes no arguments: the implementer reads the current data itself.
     */
    void update();
}
