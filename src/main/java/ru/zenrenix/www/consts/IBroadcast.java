package ru.zenrenix.www.consts;

import ru.zenrenix.www.broadcast.Action;

/**
 * The broadcast actions the app sends (broadcast.Action), for the classes that send them.
 */
public interface IBroadcast extends Action {
}
