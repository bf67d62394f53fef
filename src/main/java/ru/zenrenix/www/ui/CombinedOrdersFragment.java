/*
 * Shows the parts of one combined order on a single ListView, and a tab bar swaps its adapter
 * between the sub-order list and the list of visible route points. setData must run before the
 * fragment resumes: update() closes the host activity while no mode is set. The order is found
 * again on every update() from the stored mode, index and park id. Both adapters read it through
 * the enclosing fragment. While resumed, the fragment is registered with Core as the combined-list
 * listener. Once the order has no combined parts left, it hands over to the taximeter screen.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Order;
import ru.zenrenix.www.OrderList;
import ru.zenrenix.www.OrderListItem;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.UpdateListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.RoutePoint;
import ru.zenrenix.www.misc.RoutePoints;
import ru.zenrenix.www.service.TaximeterData;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.EclipsingTextView;
import ru.zenrenix.www.ImgButton;
import ru.zenrenix.www.view.SimpleButton;

public class CombinedOrdersFragment extends Fragment implements UpdateListener {
    /**
     * Preference key for the last chosen tab; true means the sub-order list, and it is also the
     * default when nothing has been saved.
     */
    private static String IS_SHOW_LIST = "isShowList";

    private CombinedOrdersAdapter listAdapter;
    private RouteAdapter routeAdapter;
    /**
     * Replaced on every update() by updateOrder(). Both inner adapters read this field to rebuild
     * their rows.
     */
    private Order order = null;

    /**
     * Stays null until setData runs, and update() closes the host activity while it is null.
     */
    private Enums.OrderViewActEnum orderViewActEnum;
    private int index;
    /**
     * Zero means the order is looked up by view type and index instead of by park.
     */
    private int parkId;

    /**
     * True when the shown order counts as in progress. That is the case when the view is the
     * current order, the order is opened from inside, or its id matches the taximeter's order, and
     * in addition the taximeter state is neither new nor none. Button visibility and the navigator
     * state both depend on it.
     */
    private boolean isWork()
    {
        TaximeterData taxm = Core.getTaximeterData();
        return (orderViewActEnum.isCurrentOrder() ||
                orderViewActEnum.equals(Enums.OrderViewActEnum.InsideOrder) ||
                taxm != null && order.id == taxm.getOrderId()) &&
                !taxm.getOrderState().isNewOrder() &&
                !taxm.getOrderState().isNone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_combined_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapters exist before a tab attaches them. When no order is resolved yet they start
        // empty, until update() fills them.
        listAdapter = new CombinedOrdersAdapter(getActivity());
        routeAdapter = new RouteAdapter(getActivity());

        // Restores the last tab. showList and showRoute also write the choice back.
        if (Preferences.getBoolean(IS_SHOW_LIST, true))
            showList();
        else
            showRoute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view is filled first, then the fragment registers for Core's callbacks. onPause
        // clears the registration, so callbacks only arrive while the fragment is resumed.
        update();
        Core.setUpdateCobinedListListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        Core.setUpdateCobinedListListener(null);
    }

    @Override
    public void update() {
        // Without a view or a prior setData call there is nothing to show, so the host activity is
        // closed instead.
        if (getView() == null || orderViewActEnum == null) {
            getActivity().finish();
            return;
        }

        updateOrder();

        // updateOrder has already closed the activity in this case.
        if (order == null)
            return;

        // Listeners and button visibility are re-applied on each update because isWork() can
        // change between calls.
        updateControl(getView());
        // Each adapter rebuilds its data from the order just resolved, before it is told to
        // redraw.
        listAdapter.updateData();
        listAdapter.notifyDataSetChanged();
        routeAdapter.updateData();
        routeAdapter.notifyDataSetChanged();

        // With no combined parts left, the screen switches to the taximeter and closes itself.
        if (order.combinedOrders.isEmpty())
            showTaximeter();
    }

    /**
     * Stores the lookup parameters used by updateOrder and by the info button. It has to be called
     * before onResume.
     */
    public void setData(int index, Enums.OrderViewActEnum orderViewActEnum, int parkId)
    {
        this.orderViewActEnum = orderViewActEnum;
        this.index = index;
        this.parkId = parkId;
    }

    private void updateControl(View v) {
        if (v == null)
            return;

        // While the order is in work, the info button opens the inside-order view; otherwise it
        // reopens the order view with the same index, mode and park. In both cases this activity
        // is closed.
        v.findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isWork())
                    Orders.showOrderViewAct(getActivity(), Enums.OrderViewActEnum.InsideOrder);
                else
                    Orders.showOrderViewAct(getActivity(), index, orderViewActEnum, parkId);

                getActivity().finish();
            }
        });

        ImgButton btnRoute = (ImgButton) v.findViewById(R.id.btn_route);
        // The route button is shown and wired only when navigator use is enabled.
        btnRoute.setVisibility(Preferences.isUseNavigator() ? View.VISIBLE : View.GONE);
        if (Preferences.isUseNavigator())
            btnRoute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The navigator is launched as Inside while the order is in work, otherwise
                    // with a new-order state, so the server's before-accept settings apply.
                    final Enums.OrderState state = isWork() ? Enums.OrderState.Inside : Enums.OrderState.NewOrder;
                    boolean isShowDestination = ServerSettings.isVisibleDestAdr(state, false);
                    // The full route is passed unless the server shortens the source address
                    // before acceptance and the state is new or none. In that case the navigator
                    // gets null points.
                    boolean isShowRoute = !ServerSettings.isUseShortSourceAddressBeforeAccept() || !state.isNone() && !state.isNewOrder();
                    RoutePoints routePoints = isShowRoute ? new RoutePoints(order.route) : null;
                    NavigatorManager.startNavigator(getActivity(), routePoints, isShowDestination, state);
                }
            });

        View btnCall = v.findViewById(R.id.btn_call);
        // The call button needs an order in work and a dispatcher phone. The click casts the host
        // activity to CommonAct.
        btnCall.setVisibility(isWork() && Core.isNotEmptyDispPhone() ? View.VISIBLE : View.GONE);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Core.makeDispCall((CommonAct) getActivity());
            }
        });

        View btnTaximeter = v.findViewById(R.id.btn_taximeter);
        btnTaximeter.setVisibility(isWork()? View.VISIBLE : View.GONE);
        btnTaximeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaximeter();
            }
        });

        /** tab **/
        v.findViewById(R.id.tabList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab click checks the saved choice, so the adapter that is already showing
                // is not attached again.
                if (!Preferences.getBoolean(IS_SHOW_LIST, true))
                    showList();
            }
        });

        v.findViewById(R.id.tabRoute).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (Preferences.getBoolean(IS_SHOW_LIST, true))
                    showRoute();
            }
        });
    }

    /**
     * Saves the list tab as the choice, highlights it and attaches the list adapter to the shared
     * ListView. showRoute does the mirror image.
     */
    private void showList() {
        View v = getView();
        if (v==null)
            return;

        Preferences.setValue(IS_SHOW_LIST, true);

        v.findViewById(R.id.tabList).setBackgroundResource(R.drawable.sel_tab_row_blue);
        v.findViewById(R.id.tabRoute).setBackgroundResource(R.drawable.sel_tab_row);

        ListView list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(listAdapter);
    }

    private void showRoute() {
        View v = getView();
        if (v==null)
            return;

        Preferences.setValue(IS_SHOW_LIST, false);

        v.findViewById(R.id.tabList).setBackgroundResource(R.drawable.sel_tab_row);
        v.findViewById(R.id.tabRoute).setBackgroundResource(R.drawable.sel_tab_row_blue);

        ListView list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(routeAdapter);
    }

    /**
     * Opens the taximeter screen and closes the host activity.
     */
    private void showTaximeter() {
        Core.showTaximeter(getActivity());
        getActivity().finish();
    }

    /**
     * Lookup order: the current order when the mode is current and one exists. Otherwise, with
     * park id 0, the order found by type and index, and with any other park id, the order found by
     * park and index. For example, a current-order view with no current order falls through to the
     * index lookup.
     */
    private void updateOrder() {
        if (orderViewActEnum.isCurrentOrder() && Orders.getCurrentOrder() != null)
            order = Orders.getCurrentOrder();
        else if (parkId == 0)
            order = Orders.getOrderByTypeAndIndex(orderViewActEnum, index);
        else
            order = Orders.getOrderByParkIdAndIndex(parkId, index);

        // A missing order closes the activity. getActivity() can be null when the fragment is
        // detached, and then nothing happens.
        if (order == null && getActivity() != null)
            getActivity().finish();
    }

    /**
     * Builds rows from the order's combinedOrders: source and destination addresses plus a
     * next-step button. It holds the order's own list reference, not a filtered copy.
     */
    class CombinedOrdersAdapter extends BaseAdapter {
        private Activity activity;
        private OrderList list;

        CombinedOrdersAdapter(Activity act) {
            activity = act;

            updateData();
        }

        @Override
        public int getCount() {
            // Zero rows until updateData has found an order.
            return list != null ? list.size() : 0;
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row tag is set to the position on every bind, so onClickListener maps a tap to
            // the current item.
            View item = getRowByConvertView(position, convertView);
            if (item == null)
                return item;

            try {
                // Returns the row unfilled when the list is missing or shorter than the position
                // asked for.
                if (list == null || position >= list.size())
                    return item;

                OrderListItem orderItem = list.getList().get(position);

                item.setBackgroundResource(position % 2 == 0 ? R.drawable.sel_row : R.drawable.sel_row_gray);

                EclipsingTextView sourceTV = (EclipsingTextView) item.findViewById(R.id.tv_source);
                sourceTV.setText(orderItem.sourceAddress);

                EclipsingTextView destTV = (EclipsingTextView) item.findViewById(R.id.tv_dest);
                destTV.setText(orderItem.destAddress);

                ImgButton button = (ImgButton) item.findViewById(R.id.btn_fast);
                configureButton(orderItem, button);
            }
            catch (Exception ex) {
                Logger.error(ex);
                updateData();
                notifyDataSetChanged();
            }

            return item;
        }

        private void updateData() {
            if (order != null)
                list = order.combinedOrders;
        }

        /**
         * Only freshly inflated rows get a click listener; recycled rows keep theirs, and only the
         * tag is refreshed.
         */
        private View getRowByConvertView(int position, View row) {
            View item = row;

            if (item == null) {
                item = activity.getLayoutInflater().inflate(R.layout.compound_order_item, null);
                item.setOnClickListener(onClickListener);
            }

            item.setTag(position);
            return item;
        }

        private void configureButton(OrderListItem orderItem, ImgButton button) {
            // The result is a string resource id. With 0 or less the label and icon are left
            // unchanged and the button is hidden. With a positive id the button shows only while
            // the order is in work.
            int text = orderItem.getTextForNextButton();
            if (text>0) {
                button.setText(text);
                button.setCompoundDrawablesWithIntrinsicBounds(0, orderItem.getDrawableForNextButton(), 0, 0);
            }

            button.setEnabled(true);
            // The tag holds the sub-order id, which btnClickListener looks up through getByID.
            button.setTag(orderItem.id);
            button.setVisibility(text > 0 && isWork() ? View.VISIBLE : View.GONE);
            button.setOnClickListener(btnClickListener);
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos = (Integer) v.getTag();

                // Opens the combined-order view for the parent order and the item at the tapped
                // position.
                Orders.showOrderViewAct(activity, order.id, Enums.OrderViewActEnum.CombinedOrder, list.getByIndex(pos));
            }
        };

        private View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer orderId = (Integer) v.getTag();

                OrderListItem item = list.getByID(orderId);

                // Advancing a part works only in current-order mode; presses in other modes do
                // nothing.
                if (orderViewActEnum.isCurrentOrder()) {
                    Orders.nextCombinedPart(getActivity(), item, true);
                    updateData();
                    v.setEnabled(true);
                }
            }
        };
    }

    /**
     * Lists the route points of the order that report themselves visible. Each row shows the point
     * type, name, client name and a fast-action button.
     */
    class RouteAdapter extends BaseAdapter {
        private Activity activity;
        /**
         * A separate RoutePoints that updateData fills, so positions index the filtered points and
         * not order.route.
         */
        private RoutePoints list;

        RouteAdapter(Activity act) {
            activity = act;

            updateData();
        }

        @Override
        public int getCount() {
            return list != null ? list.size() : 0;
        }

        @Override
        public RoutePoint getItem(int position) {
            // Positions past the end give null, and getView then returns the row unfilled.
            if (list != null && position < list.size())
                return list.get(position);
            else
                return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            View item = getRowByConvertView(row);

            try {
                RoutePoint point = getItem(position);

                if (item == null || point == null)
                    return item;

                item.setBackgroundResource(position % 2 == 0 ? R.drawable.sel_row : R.drawable.sel_row_gray);

                TextView typeTV = (TextView) item.findViewById(R.id.tv_type);
                typeTV.setText(point.getTypeText());
                typeTV.setTextColor(point.getTypeColor(activity));

                EclipsingTextView nameTV = (EclipsingTextView) item.findViewById(R.id.tv_point_name);
                nameTV.setText(point.name);

                EclipsingTextView clientNameTV = (EclipsingTextView) item.findViewById(R.id.tv_client_name);
                clientNameTV.setText(point.clientName);
                // The client name line is hidden when the name is null or empty.
                clientNameTV.setVisibility(point.clientName == null || point.clientName.equals("") ? View.GONE : View.VISIBLE);

                SimpleButton button = (SimpleButton) item.findViewById(R.id.btn_fast);
                configureButton(position, point, button);
            }
            catch (Exception ex) {
                Logger.error(ex);
                updateData();
                notifyDataSetChanged();
            }

            return item;
        }

        /**
         * Reuses one list object, clearing it and refilling it with visible points. For example, a
         * route of 5 points with 2 hidden gives 3 rows at positions 0 to 2. With no order the list
         * stays empty.
         */
        private void updateData() {
            if (list != null)
                list.clear();
            else
                list = new RoutePoints();

            if (order != null)
                for (RoutePoint point : order.route)
                    if (point.isVisble())
                        list.add(point);
        }

        /**
         * Route rows get no row click listener; only the fast button reacts.
         */
        private View getRowByConvertView(View row) {
            View item = row;

            if (item == null)
                item = activity.getLayoutInflater().inflate(R.layout.route_item, null);

            return item;
        }

        private void configureButton(int position, RoutePoint point, SimpleButton button) {
            button.setText(point.getTextForButton());
            button.setEnabled(true);
            // The tag is the position in the filtered list, which btnClickListener reads back with
            // list.get.
            button.setTag(position);
            button.setVisibility(isWork() && point.isVisibleFastButton() ? View.VISIBLE : View.GONE);
            button.setOnClickListener(btnClickListener);
        }

        private View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer pos = (Integer) v.getTag();
                RoutePoint p = list.get(pos);

                // Only in current-order mode: a stop point starts the taximeter's stopping mode
                // and marks the point as stopped, and a got-in or got-out point advances the
                // combined part using its order id and GPRS state. The list is then rebuilt. A
                // redraw is requested in every case.
                if (orderViewActEnum.isCurrentOrder()) {
                    if (p.type.isStop()) {
                        Core.getTaximeterData().startStoppingMode();
                        p.setStop();
                    }
                    else if (p.type.isGotInOrGotOut())
                        Orders.nextCombinedPart(getActivity(), p.orderId, p.gprsState, true);

                    updateData();
                }

                notifyDataSetChanged();
            }
        };
    }
}
