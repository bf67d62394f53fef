/*
 * Wraps AlertDialog.Builder so that each dialog reports at most one answer. Each dialog keeps a
 * one-element boolean array captured by its listeners; firstAnswer sets it and lets only the first
 * answer through, so a button press followed by a cancel reaches the listener once. Every dialog
 * goes through show, which returns without building one when the activity is null or finishing;
 * the listener is then not called at all.
 */
package ru.zenrenix.www.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import ru.zenrenix.www.R;

/**
 * Simple dialogs over an activity: a message with OK, a question with OK and Cancel, a question
 * with three answers, and a choice from a list. Every answer, including Back, reaches the
 * listener exactly once.
 */
public class DialogMsg {

    /** The answer to a message or question: true for OK, false for Cancel or Back. */
    public interface IDialogQuestionListener {
        void onResult(boolean isOk);
    }

    /**
     * The choice from a list: ok with the chosen index, or not ok (Cancel or Back) with the index
     * last marked. After a choice, returning true closes the list, false keeps it open.
     */
    public interface IDialogSpinnerListener {
        boolean onResult(boolean ok, int index);
    }

    /** The three answers of a question; Back counts as the negative one. */
    public interface IDialogThreeListener {
        void onPositive();

        void onNegative();

        void onNeutral();
    }

    /**
     * Used for strings and as the dialogs' owner. show returns early when it is null or finishing.
     */
    private final Activity activity;

    public DialogMsg(Activity activity) {
        this.activity = activity;
    }

    public void showMessageWithOk(int titleResId, String message, final IDialogQuestionListener listener) {
        showMessage(activity.getString(titleResId), message, listener);
    }

    private void showMessage(String title, String message, final IDialogQuestionListener listener) {
        // An array so the anonymous listeners can share and change one flag; each dialog gets its
        // own.
        final boolean[] answered = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(answered, listener, true);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        answer(answered, listener, false);
                    }
                });
        show(builder);
    }

    public void showMessageWithOkAndCancel(int titleResId, String message, int okTextResId,
                                           IDialogQuestionListener listener) {
        showMessageWithOkAndCancel(activity.getString(titleResId), message, okTextResId, listener);
    }

    public void showMessageWithOkAndCancel(String title, String message, int okTextResId,
                                           IDialogQuestionListener listener) {
        // The cancel button's text is always R.string.s_cancel.
        showQuestion(title, message, activity.getString(okTextResId), activity.getString(R.string.s_cancel), listener);
    }

    /** The message is the two texts one under the other; the buttons have their own texts. */
    public void showMessageWithOkAndCancel(int titleResId, int messageResId, int message2ResId,
                                           int okTextResId, int cancelTextResId, IDialogQuestionListener listener) {
        // Messages "A" and "B" give the text "A\nB".
        showQuestion(activity.getString(titleResId),
                activity.getString(messageResId) + "\n" + activity.getString(message2ResId),
                activity.getString(okTextResId), activity.getString(cancelTextResId), listener);
    }

    private void showQuestion(String title, String message, String okText, String cancelText,
                              final IDialogQuestionListener listener) {
        final boolean[] answered = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(answered, listener, true);
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(answered, listener, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        answer(answered, listener, false);
                    }
                });
        show(builder);
    }

    /** OK is the positive answer, "more" the neutral one, Cancel the negative one. */
    public void showMessageWithOkMoreAndCancel(String title, String message, String okText, String moreText,
                                               String cancelText, final IDialogThreeListener listener) {
        final boolean[] answered = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All four routes share one flag, so only the first is reported; Back
                        // calls onNegative, as Cancel does.
                        if (firstAnswer(answered) && listener != null)
                            listener.onPositive();
                    }
                })
                .setNeutralButton(moreText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (firstAnswer(answered) && listener != null)
                            listener.onNeutral();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (firstAnswer(answered) && listener != null)
                            listener.onNegative();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (firstAnswer(answered) && listener != null)
                            listener.onNegative();
                    }
                });
        show(builder);
    }

    public void showSpinner(int titleResId, String[] items, int checkedItem, IDialogSpinnerListener listener) {
        showList(activity.getString(titleResId), items, checkedItem, listener);
    }

    public void showSpinner(String title, String[] items, IDialogSpinnerListener listener) {
        showList(title, items, -1, listener);
    }

    // a list with one item marked (checkedItem, -1 for none) and a Cancel button
    private void showList(String title, String[] items, int checkedItem, final IDialogSpinnerListener listener) {
        final boolean[] answered = {false};
        // Holds the index last marked, so a later Cancel or Back reports it; it starts at
        // checkedItem, which is -1 when nothing is marked.
        final int[] checked = {checkedItem};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checked[0] = which;
                        // A null listener always closes the list on a tap. If the listener returns
                        // false, answered stays false, so a later Cancel or Back still reports
                        // once with the index just tapped. For example, with 2 marked, a tap on 4
                        // that returns false followed by Back gives onResult(false, 4).
                        boolean close = listener == null || listener.onResult(true, which);
                        if (close) {
                            // Set directly, not through firstAnswer, because this tap has already
                            // been reported; any later cancel finds the flag set and stays silent.
                            answered[0] = true;
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (firstAnswer(answered) && listener != null)
                            listener.onResult(false, checked[0]);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (firstAnswer(answered) && listener != null)
                            listener.onResult(false, checked[0]);
                    }
                });
        show(builder);
    }

    private void show(AlertDialog.Builder builder) {
        // a closing activity can no longer show a window
        if (activity == null || activity.isFinishing())
            return;
        // Builder.show both creates the dialog and shows it.
        builder.show();
    }

    // true only for the first answer of a dialog
    private static boolean firstAnswer(boolean[] answered) {
        // The first call for a dialog returns true and sets the flag; every later call returns
        // false.
        if (answered[0])
            return false;
        answered[0] = true;
        return true;
    }

    /**
     * Shared by the OK and OK/Cancel dialogs. With a null listener, the answer is still marked as
     * given, but nothing is called.
     */
    private static void answer(boolean[] answered, IDialogQuestionListener listener, boolean isOk) {
        if (firstAnswer(answered) && listener != null)
            listener.onResult(isOk);
    }
}
