/*
 * Holds two static shift lists, one filled by setPlanList and one by setHistList, and turns a
 * chosen entry into styled text. It also opens the plan and history screens. Both setters store
 * clones, so later changes to the caller's list don't reach the stored copies. Position-based
 * getters check bounds and fall back to 0, false or a placeholder text instead of throwing on an
 * index outside the list. Buy and return results arrive as integer codes and become messages; a
 * successful return also closes the history screen registered through setShiftHistAct.
 */
package ru.zenrenix.www;

import android.app.Activity;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;

import java.util.ArrayList;
import java.util.Date;

import ru.zenrenix.www.ui.ShiftHistAct;
import ru.zenrenix.www.ui.ShiftPlanAct;
import ru.zenrenix.www.utils.Utils;

public class Shifts {
    /**
     * smenType 0 means the entry is shown with start and finish times; any other value shows
     * smenLength instead. type 0 adds two extra lines to the plan text.
     */
    public static class Shift {
        public int shiftID;
        public String name;
        public int startTime;
        public int finishTime;
        public float cost;
        public int state;
        public int type;

        public int smenType;
        public int smenLength;

        public Shift clone(){
            Shift shift = new Shift();
            shift.shiftID = shiftID;
            shift.name = name;
            shift.startTime = startTime;
            shift.finishTime = finishTime;
            shift.cost = cost;
            shift.state = state;
            shift.type = type;
            shift.smenType = smenType;
            shift.smenLength = smenLength;

            return shift;
        }
    }

//  СПИСОК СМЕН, ДОСТУПНЫХ ДЛЯ ПОКУПКИ
    private static ArrayList<Shift> planList = new ArrayList<Shift>();

    private static int planDateUnix;
    public static int getPlanDateUnix(){
        return planDateUnix;
    }

    public static void setPlanList(int onDateUnix, ArrayList<Shift> list){
        planDateUnix = onDateUnix;
        planList.clear();
        for (int i=0; i<list.size(); i++){
            planList.add(list.get(i).clone());
        }
    }

    public static int getPlanCount(){
        return planList.size();
    }

    /**
     * Appends label lines and value runs, taking each value's start and end offsets right after
     * its append so only those runs get the pixel size given in size. For a timed shift the text
     * reads: name label, newline, name, blank line, period label, newline, times, blank line, cost
     * label and cost.
     */
    public static Spannable getTextPlan(int pos, int size){
        Spannable spannableString;
                               
        if (pos>=0 && pos<planList.size()){
            StringBuilder sb = new StringBuilder();

            sb.append(Core.getString(R.string.s_name)+"\n");
            int nameBegin = sb.length();
            sb.append(planList.get(pos).name);
            int nameEnd = sb.length();

            int periodBegin = 0;
            int periodEnd = 0;
            int lengthBegin = 0;
            int lengthEnd = 0;

            if (planList.get(pos).smenType==0) {
                sb.append("\n\n"+Core.getString(R.string.s_period)+"\n");
                periodBegin = sb.length();
                // Local seconds are multiplied by 1000L so the product stays in long and does not
                // wrap as an int would.
                long sTime = Utils.unixTime2LocalSec(planList.get(pos).startTime) * 1000L;
                long fTime = Utils.unixTime2LocalSec(planList.get(pos).finishTime) * 1000L;
                Date sDate = new Date(sTime);
                Date fDate = new Date(fTime);
                // Same month and day of month prints only the clock times. The year is not
                // compared, so two dates exactly a year apart also take this short form.
                if (sDate.getMonth() == fDate.getMonth() && sDate.getDate() == fDate.getDate())
                    sb.append(DateFormat.format("kk:mm", sTime) + " - " + DateFormat.format("kk:mm", fTime));
                else
                    sb.append(DateFormat.format("dd.MM kk:mm", sTime) + " - " + DateFormat.format("dd.MM kk:mm", fTime));
                periodEnd = sb.length();
            } else {
                // The length label has no newline after it, so the value follows on the same line;
                // the cost label below works the same way.
                sb.append("\n\n"+Core.getString(R.string.s_length));
                lengthBegin = sb.length();
                sb.append(planList.get(pos).smenLength);
                lengthEnd = sb.length();
            }

            sb.append("\n\n"+Core.getString(R.string.s_cost));
            int costBegin = sb.length();
            sb.append(planList.get(pos).cost);
            int costEnd = sb.length();

            int usingBegin = 0;
            int usingEnd = 0;

            // For type 0, usingBegin is set after the first line, so only the second line is
            // enlarged.
            if (planList.get(pos).type==0){
                sb.append("\n\n"+Core.getString(R.string.s_lease_with_order));
                usingBegin = sb.length();
                sb.append("\n"+Core.getString(R.string.s_using));
                usingEnd = sb.length();
            }

            spannableString = new SpannableString(sb.toString());
            spannableString.setSpan(new AbsoluteSizeSpan(size), nameBegin, nameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (planList.get(pos).smenType==0)
                spannableString.setSpan(new AbsoluteSizeSpan(size), periodBegin, periodEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            else
                spannableString.setSpan(new AbsoluteSizeSpan(size), lengthBegin, lengthEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableString.setSpan(new AbsoluteSizeSpan(size), costBegin, costEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (planList.get(pos).type==0)
                spannableString.setSpan(new AbsoluteSizeSpan(size), usingBegin, usingEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // An out-of-range position gives the placeholder in angle brackets, enlarged as a
            // whole.
            spannableString = new SpannableString("<"+Core.getString(R.string.s_not_shift)+">");
            spannableString.setSpan(new AbsoluteSizeSpan(size), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Gives 0 for a position outside the list, so a shift whose id is 0 cannot be told apart from
     * no selection.
     */
    public static int getIdPlan(int pos){
        if (pos>=0 && pos<planList.size())
            return planList.get(pos).shiftID;
        else
            return 0;
    }

//  СПИСОК КУПЛЕННЫХ СМЕН
    private static ArrayList<Shift> histList = new ArrayList<Shift>();

    public static int getIdHist(int pos){
        if (pos>=0 && pos<histList.size())
            return histList.get(pos).shiftID;
        else
            return 0;
    }

    public static void showPlan(){
        Intent i = new Intent(Core.getMainContext(), ShiftPlanAct.class);
        // REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking
        // a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Core.getMainContext().startActivity(i);
    }

    /**
     * Codes 0, 3 and 8 pick their own messages; every other code gets the general failure message.
     */
    public static void showBuyResult(int result){
        switch (result) {
            case 0:
                Core.showServiceMessage(R.string.s_shift_success_buy);
                break;
            case 3:
                Core.showServiceMessage(R.string.s_no_balance_buy_shift);
                break;
            case 8:
                Core.showServiceMessage(R.string.s_dubl_shift);
                break;
            default:
                Core.showServiceMessage(R.string.s_not_buy_shift);
                break;
        }
    }

    public static void showSellResult(int result){
        switch (result) {
            case 0:
                Core.showToast(R.string.s_shift_success_returned);
                if (shiftHistAct!=null)
                    shiftHistAct.finish();
                break;
            default:
                Core.showServiceMessage(R.string.s_not_return_shift);
                break;
        }
    }

    public static void setHistList(ArrayList<Shift> list){
        histList.clear();
        for (int i=0; i<list.size(); i++){
            histList.add(list.get(i).clone());
        }
    }

    public static int getHistCount(){
        return histList.size();
    }

    public static void showHist(){
        Intent i = new Intent(Core.getMainContext(), ShiftHistAct.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Core.getMainContext().startActivity(i);
    }

    private static Activity shiftHistAct;
    public static void setShiftHistAct(Activity act){
        shiftHistAct = act;
    }

    /**
     * Builds history text through TwoTypesText, with addFirstType carrying the labels and
     * addSecondType the values. When vertical, each value goes under its label and the period
     * splits over two lines; otherwise values follow after a space.
     */
    public static Spannable getTextHist(int pos, boolean vertical){
        TwoTypesText info = new TwoTypesText();
        if (pos>=0 && pos<histList.size()) {
            info.addFirstType(Core.getString(R.string.s_state)+"\n");
            // States 0 and 1 both read as new. A state outside 0 to 4 adds no value, leaving the
            // label with nothing after it.
            switch (histList.get(pos).state) {
                case 0: case 1: info.addSecondType(Core.getString(R.string.s_new)); break;
                case 2: info.addSecondType(Core.getString(R.string.s_in_work)); break;
                case 3: info.addSecondType(Core.getString(R.string.s_success)); break;
                case 4: info.addSecondType(Core.getString(R.string.s_not_success)); break;
                default: break;
            }

            if (vertical)
                info.addFirstType("\n"+Core.getString(R.string.s_name)+"\n");
            else
                info.addFirstType("\n" + Core.getString(R.string.s_name) + " ");
            info.addSecondType(histList.get(pos).name);

            if (histList.get(pos).smenType==0) {
                if (vertical)
                    info.addFirstType("\n"+Core.getString(R.string.s_period)+"\n");
                else
                    info.addFirstType("\n" + Core.getString(R.string.s_period) + " ");

                long sTime = Utils.unixTime2LocalSec(histList.get(pos).startTime) * 1000L;
                long fTime = Utils.unixTime2LocalSec(histList.get(pos).finishTime) * 1000L;
                if (vertical)
                    info.addSecondType(DateFormat.format("dd.MM kk:mm", sTime) + " -\n" + DateFormat.format("dd.MM kk:mm", fTime));
                else
                    info.addSecondType(DateFormat.format("dd.MM kk:mm", sTime) + " - " + DateFormat.format("dd.MM kk:mm", fTime));
            } else {
                info.addFirstType("\n"+Core.getString(R.string.s_length));
                info.addSecondType(histList.get(pos).smenLength + "");
            }

            info.addFirstType("\n"+Core.getString(R.string.s_cost));
            info.addSecondType(histList.get(pos).cost+"");
        } else{
            info.addFirstType("");
            info.addSecondType("<" + Core.getString(R.string.s_not_shift)+">");
        }

        return info.getResultSpannable(Core.getMainContext());
    }

    /**
     * Only state 0 is sellable, so an entry in state 1 reads as new in getTextHist yet gives false
     * here. Out-of-range positions also give false.
     */
    public static boolean canSellShiftHist(int pos) {
        if (pos>=0 && pos<histList.size()) {
            return (histList.get(pos).state == 0);
        }
        else
            return false;
    }
}
