/*
 * Holds six distinct string constants, each prefixed with this package's name, to serve as action
 * identifiers.
 */
package ru.zenrenix.www.broadcast;

public interface Action {
    /**
     * Interface fields are implicitly public, static and final, so any code can read these values
     * without an instance.
     */
    String TMDRIVER_NEED_TO_UPDATE = "ru.zenrenix.www.broadcast.tmdriverneedtoupdate";
    String DIALOG_UPDATE_DISMISS = "ru.zenrenix.www.broadcast.dialogupdatedismiss";
    String DIALOG_DOWNLOAD_DISMISS = "ru.zenrenix.www.broadcast.dialogdownloaddismiss";
    String TMDRIVER_DONT_UPDATE = "ru.zenrenix.www.broadcast.tmdriverdontupdate";
    String MESSAGE_IS_DELIVERED = "ru.zenrenix.www.broadcast.messageisdelivered";
    String DOWNLOAD_FAILED = "ru.zenrenix.www.broadcast.downloadfailed";

}
