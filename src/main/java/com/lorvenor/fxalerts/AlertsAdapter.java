/*
 * Shows price alerts as one flat list holding Alert objects plus the two marker strings
 * "triggeredAlerts" and "pendingAlerts", which become section headers. Each row's view type is
 * worked out from the item on every call: an alert with a trigger date is triggered, one without
 * is pending. loadItems orders the list with the restore comparator into triggered header,
 * triggered alerts, pending header and pending alerts. The pending order comes from the
 * "pendingDisplayOrder" preference. Sorting, dragging, adding and removing rewrite that preference
 * through savePendingOrder. After changes, updateHeaders refreshes the header menus, and each
 * alert row runs a repeating timer that keeps its elapsed-time text current.
 */
package com.lorvenor.fxalerts;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvenor.fxalerts.binding.AlertItemBinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AlertsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // View types of the list rows
    private static final int TRIGGERED_GROUP_ALERT_TYPE = 1;
    /**
     * These numbers only tell rows apart; the section order comes from rankOf. getItemViewType
     * returns 0 for an item it does not recognise, and onCreateViewHolder gives that type an alert
     * row.
     */
    private static final int TRIGGERED_ALERT_TYPE = 2;
    private static final int PENDING_GROUP_ALERT_TYPE = 3;
    private static final int PENDING_ALERT_TYPE = 4;

    /**
     * Fired only by alert rows, with the adapter position and the alert at that position; header
     * rows set no click listener.
     */
    public interface ItemClickListener {
        void onItemClicked(int position, Alert alert);
    }

    /**
     * Receives a confirmation title and the ids of the alerts to delete. On these calls the
     * adapter removes nothing itself; rows leave the list only through removeAlert or
     * replaceAlerts.
     */
    public interface DeleteListener {
        void confirmDelete(String title, ArrayList<Integer> itemsToDelete);
    }

    private enum GroupType {
        GROUP_NONE,
        GROUP_TRIGGERED_ALERTS,
        GROUP_PENDING_ALERTS
    }

    /**
     * SORT_RESTORE is used by loadItems to rebuild the standard layout, and SORT_REVERSE flips the
     * current order of one group. The rest compare two alerts of the chosen group by a field.
     */
    private enum SortField {
        SORT_RESTORE,
        SORT_CREATE_TIME,
        SORT_SYMBOL,
        SORT_DISTANCE,
        SORT_DISTANCE_ABSOLUTE,
        SORT_TRIGGER_TIME,
        SORT_REVERSE
    }

    /**
     * Only DIRECTION_DESC changes a result, by negating it; DIRECTION_NONE and DIRECTION_ASC keep
     * the comparator's own order.
     */
    private enum SortDirection {
        DIRECTION_NONE,
        DIRECTION_ASC,
        DIRECTION_DESC
    }

    /**
     * One holder per header row. onCreateViewHolder keeps the most recently created one of each
     * kind in pendingHeader or triggeredHeader, so updateHeaders can reach it later.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private MenuItem deleteMenuItem;
        private MenuItem sortMenuItem;
        private int viewType;
        private Toolbar toolbar;

        /**
         * Scans the whole list by view type, so pending alerts are counted wherever they sit.
         */
        private int countPendingAlerts() {
            int count = 0;

            for (int i=0; i<items.size(); i++) {
                if (AlertsAdapter.this.getItemViewType(i) == PENDING_ALERT_TYPE) {
                    count++;
                }
            }

            return count;
        }

        /**
         * Delete-all follows isEnabled. Sort also needs at least two pending alerts, since a
         * single row has nothing to reorder: with one pending alert, sort stays disabled even when
         * isEnabled is true.
         */
        public void setMenuEnabled(boolean isEnabled) {
            if (deleteMenuItem != null) {
                deleteMenuItem.setEnabled(isEnabled);
            }
            if (viewType == PENDING_GROUP_ALERT_TYPE) {
                if (sortMenuItem != null) {
                    sortMenuItem.setEnabled(isEnabled && (countPendingAlerts() > 1));
                }
            }
            // Both views are invalidated so the changed enabled state of the menu items gets
            // redrawn.
            this.itemView.invalidate();
            toolbar.invalidate();
        }

        public HeaderViewHolder(View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;

            toolbar = itemView.findViewById(R.id.headerToolbar);
            // The menu has to be inflated before the findItem calls further down, or they find
            // nothing and setVisible would be called on null.
            toolbar.inflateMenu(R.menu.alerts_header_menu);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                // Records which pending sort was picked as a "pending_sort" analytics event.
                private void logSort(String sortName) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", sortName); // reverse, by_distance, by_absolute_distance, by_symbol, most_recent_first
                    AnalyticsHelper.getInstance().logEvent("pending_sort", bundle);
                }

                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch(menuItem.getItemId()) {
                        case R.id.reverseSortMenuItem:
                            logSort("reverse");
                            // Each sort case then calls notifyDataSetChanged to redraw every row
                            // and savePendingOrder, so a later loadItems restores the new pending
                            // order.
                            Collections.sort(items, new AlertComparator(SortField.SORT_REVERSE, GroupType.GROUP_PENDING_ALERTS, SortDirection.DIRECTION_NONE));
                            notifyDataSetChanged();
                            savePendingOrder();
                            break;
                        case R.id.symbolSortMenuItem:
                            logSort("by_symbol");
                            Collections.sort(items, new AlertComparator(SortField.SORT_SYMBOL, GroupType.GROUP_PENDING_ALERTS, SortDirection.DIRECTION_ASC));
                            notifyDataSetChanged();
                            savePendingOrder();
                            break;
                        case R.id.distanceSortMenuItem:
                            logSort("by_distance");
                            // Largest distance first, because DESC negates the comparison. For two
                            // alerts at distance 20, "EURUSD" and "GBPUSD", the tie-break gives -1
                            // times a negative number, which is positive, and the flip makes it
                            // negative, so EURUSD still comes first.
                            Collections.sort(items, new AlertComparator(SortField.SORT_DISTANCE, GroupType.GROUP_PENDING_ALERTS, SortDirection.DIRECTION_DESC));
                            notifyDataSetChanged();
                            savePendingOrder();
                            break;
                        case R.id.distanceAbsoluteSortMenuItem:
                            logSort("by_absolute_distance");
                            Collections.sort(items, new AlertComparator(SortField.SORT_DISTANCE_ABSOLUTE, GroupType.GROUP_PENDING_ALERTS, SortDirection.DIRECTION_ASC));
                            notifyDataSetChanged();
                            savePendingOrder();
                            break;
                        case R.id.mostRecentSortMenuItem:
                            logSort("most_recent_first");
                            // ASC here still puts the newest creation date first, because
                            // SORT_CREATE_TIME returns 1 when the first alert was created earlier.
                            Collections.sort(items, new AlertComparator(SortField.SORT_CREATE_TIME, GroupType.GROUP_PENDING_ALERTS, SortDirection.DIRECTION_ASC));
                            notifyDataSetChanged();
                            savePendingOrder();
                            break;
                        // Gathers the ids of the section the header belongs to, using the trigger
                        // date to choose them. Confirmation is asked for only when at least one id
                        // was found.
                        case R.id.deleteAllMenuItem:
                            if (deleteListener != null) {
                                ArrayList<Integer> itemsToDelete = new ArrayList<>();
                                if (viewType == TRIGGERED_GROUP_ALERT_TYPE) {
                                    for (int i=0; i<items.size(); i++) {
                                        if (items.get(i) instanceof Alert) {
                                            Alert alert = (Alert) items.get(i);
                                            if (alert.getTriggerDate() != null) { // Only triggered items
                                                itemsToDelete.add(alert.getId());
                                            }
                                        }
                                    }
                                    if (itemsToDelete.size() > 0) {
                                        deleteListener.confirmDelete(context.getString(R.string.confirm_delete_triggered_alerts), itemsToDelete);
                                    }
                                } else if (viewType == PENDING_GROUP_ALERT_TYPE) {
                                    for (int i=0; i<items.size(); i++) {
                                        if (items.get(i) instanceof Alert) {
                                            Alert alert = (Alert) items.get(i);
                                            if (alert.getTriggerDate() == null) { // Only pending items
                                                itemsToDelete.add(alert.getId());
                                            }
                                        }
                                    }
                                    if (itemsToDelete.size() > 0) {
                                        deleteListener.confirmDelete(context.getString(R.string.confirm_delete_pending_alerts), itemsToDelete);
                                    }
                                }
                            }
                            return true;
                        default:
                            break;
                    }

                    return false;
                }

            });

            deleteMenuItem = toolbar.getMenu().findItem(R.id.deleteAllMenuItem);
            sortMenuItem = toolbar.getMenu().findItem(R.id.sortMenuItem);
            // Sorting exists only for the pending section; the triggered header shows just
            // delete-all.
            sortMenuItem.setVisible(viewType == PENDING_GROUP_ALERT_TYPE);

            LinearLayout headerLinearLayout = itemView.findViewById(R.id.headerLinearLayout);
            TextView headerTextView = itemView.findViewById(R.id.headerTextView);

            // Both headers share one layout, and only the colour and title differ by section.
            if (viewType == TRIGGERED_GROUP_ALERT_TYPE) {
                headerLinearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.triggered_alerts_header_color));
                headerTextView.setText(R.string.triggered_alerts_header);
            } else if (viewType == PENDING_GROUP_ALERT_TYPE) {
                headerLinearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.pending_alerts_header_color));
                headerTextView.setText(R.string.pending_alerts_header);
            }
        }

    }

    /**
     * Binds one alert row through data binding and keeps the bound alert and quote, so the price
     * watchers, the timer and applyPriceEdit can use them.
     */
    public class AlertViewHolder extends RecyclerView.ViewHolder {
        AlertItemBinding binding;
        Alert alert;
        Quote quote;
        TextView bidView;
        TextView askView;

        /**
         * Needs both an alert and a quote. A price type of "Bid" takes the quote's bid and any
         * other value takes the ask, together with the quote's tick size.
         */
        private void applyPriceEdit() {
            if (quote != null && alert != null) {
                alert.setCurrentPrice(alert.getPriceType().equals("Bid") ? quote.bid : quote.ask, quote.tickSize);
            }
        }

        /**
         * The elapsed text is refreshed at once, instead of waiting up to refreshIntervalMs for
         * the timer.
         */
        public void bindAlert(Alert alert) {
            this.binding.setAlert(alert);
            this.alert = alert;
            updateElapsedText(); // Set the elapsed text time upon binding
        }

        // Seconds
        final static private long MINUTE_TIME = 60;
        /**
         * In seconds, to match elapsedTime in updateElapsedText.
         */
        final static private long HOUR_TIME = MINUTE_TIME * 60;
        final static private long DAY_TIME = HOUR_TIME * 24;

        /**
         * Only triggered alerts get a text. Example: triggered 90 minutes ago gives elapsedTime
         * 5400, which is at least HOUR_TIME but below DAY_TIME, so hours is 5400 / 3600 % 24 = 1
         * and the text is "1h ago". A trigger time ahead of the clock gives a negative value,
         * which reads "< 1m ago".
         */
        private void updateElapsedText() {
            if (alert != null && alert.getTriggerDate() != null) {
                Date today = new Date();
                long triggerTime = alert.getTriggerDate().getTime();
                long nowTime = today.getTime();

                // Integer division turns milliseconds into whole seconds and drops the remainder.
                long elapsedTime = (nowTime - triggerTime) / 1000;
                long minutes = elapsedTime / MINUTE_TIME % 60;
                long hours = elapsedTime / HOUR_TIME % 24;
                long days = elapsedTime / DAY_TIME;

                String elapsedText = "";

                if (elapsedTime < MINUTE_TIME) {
                    elapsedText = "< 1m ago";
                } else if (elapsedTime < HOUR_TIME) {
                    elapsedText = Long.toString(minutes) + "m ago";
                } else if (elapsedTime < DAY_TIME) {
                    elapsedText = Long.toString(hours) + "h ago";
                } else {
                    elapsedText = Long.toString(days) + "d ago";
                }

                alert.setElapsedText(elapsedText);
            }
        }

        /**
         * After storing the quote, applyPriceEdit recomputes the alert's current price from it.
         */
        public void bindQuote(Quote quote) {
            this.binding.setQuote(quote);
            this.quote = quote;
            applyPriceEdit(); // Make sure the edit price is current
        }

        /**
         * Resolves the theme's selectableItemBackground so the row goes back to its usual pressed
         * feedback after the drag colour.
         */
        public void setNormalBackground() {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
            this.itemView.setBackgroundResource(typedValue.resourceId);
        }

        public void setSelectedBackground() {
            this.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.alert_row_background_selected));
        }

        public AlertViewHolder(View itemView) {
            super(itemView);

            // Binds to a view that is already inflated, so the row layout must be a data-binding
            // layout.
            this.binding = DataBindingUtil.bind(itemView);
            this.bidView = itemView.findViewById(R.id.bidTextView);
            this.askView = itemView.findViewById(R.id.askTextView);

            // Apply the current quote price when the displayed bid or ask changes
            bidView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only the side the alert watches recomputes, so a bid change leaves an
                    // ask-based alert alone.
                    if (alert.getPriceType().equals("Bid")) {
                        applyPriceEdit();
                    }
                }
            });

            askView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (alert.getPriceType().equals("Ask")) {
                        applyPriceEdit();
                    }
                }
            });

            ImageButton deleteButton = itemView.findViewById(R.id.deleteButton);
            // Set once when the holder is created, from the adapter's editMode at that moment.
            deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // A negative position from getAdapterPosition() is ignored, and so is anything
                    // that is not an Alert.
                    if (pos >=0) {
                        Object object = items.get(pos);
                        if (object instanceof Alert) {
                            Alert alert = (Alert) object;
                            ArrayList<Integer> itemsToDelete = new ArrayList<Integer>();
                            // A one-id list, so a single delete goes through the same
                            // confirmDelete path as delete-all.
                            itemsToDelete.add(alert.getId());

                            if (deleteListener != null) {
                                deleteListener.confirmDelete(context.getString(R.string.confirm_delete_single_alert), itemsToDelete);
                            }
                        }
                    }
                }
            });

            ImageView handleImageView = itemView.findViewById(R.id.handleImageView);
            handleImageView.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Since long-press dragging is switched off, this handle is the only way to start a
            // drag. Returning false passes the touch on to the view.
            handleImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.performClick();
                    }
                    touchHelper.startDrag(AlertViewHolder.this);
                    return false;
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        int position = getAdapterPosition();
                        Log.d(tag, "itemView.onClick, position = " + position + " items.size = " + items.size());
                        // Checks the position against the list before the cast, so a stale or
                        // negative position never reaches the listener.
                        if (position >= 0 && position < items.size()) {
                            clickListener.onItemClicked(position, (Alert) items.get(position));
                        }
                    }
                }
            });

            // Start update elapsed timer
            // Reposts itself every refreshIntervalMs, so the elapsed text of whichever alert is
            // bound keeps refreshing. Posted on the row's view, it waits there while the row is
            // detached and goes on when it is attached again.
            final Runnable timerRunnable = new Runnable() {
                @Override
                public void run() {
                    updateElapsedText();
                    itemView.postDelayed(this, refreshIntervalMs);
                }
            };
            // The first tick comes one interval after the holder is created; until then the text
            // set by bindAlert shows.
            itemView.postDelayed(timerRunnable, refreshIntervalMs);
        }
    }

    /**
     * A new comparator is built for each sort. Its constructor reads the saved pending order once,
     * so it sees the order that was saved before that sort.
     */
    public class AlertComparator implements Comparator<Object> {
        private GroupType group;
        private SortField sortField;
        private SortDirection direction;
        private ArrayList<Integer> displayOrder;

        public AlertComparator(SortField sortField, GroupType group, SortDirection direction) {
            this.group = group;
            this.sortField = sortField;
            this.direction = direction;

            this.displayOrder = AppPreferences.getInstance().getIntArray(context, "pendingDisplayOrder");
            // With no saved order the list stays empty, indexOf returns -1 for every pending
            // alert, and they all compare equal.
            if (this.displayOrder == null) {
                this.displayOrder = new ArrayList<>();
            }
        }

        /**
         * Distances are parsed as integers. If either one fails to parse the pair counts as equal,
         * so the caller's tie-break decides. Example: "-15" against "20" gives -1.
         */
        private Integer comparePrice(Alert alert1, Alert alert2) {
            Integer price1 = ParseUtils.parseInt(alert1.getDistance());
            Integer price2 = ParseUtils.parseInt(alert2.getDistance());

            if (price1 != null && price2 != null) {
                return price1.compareTo(price2);
            }
            return 0;
        }

        /**
         * Smaller magnitude comes first, and when magnitudes tie the positive value comes first.
         * For "-20" against "20", 20.compareTo(-20) is positive, so "20" sorts ahead.
         */
        private Integer compareAbsolutePrice(Alert alert1, Alert alert2) {
            Integer price1 = ParseUtils.parseInt(alert1.getDistance());
            Integer price2 = ParseUtils.parseInt(alert2.getDistance());

            if (price1 != null && price2 != null) {
                Integer price1Abs = Math.abs(price1);
                Integer price2Abs = Math.abs(price2);

                if (price1Abs.equals(price2Abs)) {
                    // Account for positive or negative values of the same number
                    return price2.compareTo(price1);
                } else {
                    return price1Abs.compareTo(price2Abs);
                }
            }
            return 0;
        }

        // Defines the relative order of the different item types in the setup
        private Integer rankOf(int type) {
            // Ranks are triggered header 0, triggered alerts 1, pending header 2 and pending
            // alerts 3, which keeps the triggered section above the pending one.
            switch(type) {
                case TRIGGERED_ALERT_TYPE:
                    return 1;
                case TRIGGERED_GROUP_ALERT_TYPE:
                    return 0;
                case PENDING_ALERT_TYPE:
                    return 3;
                case PENDING_GROUP_ALERT_TYPE:
                    return 2;
                default:
                    return -1;
            }
        }

        /**
         * Mirrors getItemViewType, except that any string other than "pendingAlerts" counts as the
         * triggered header, and other objects get -1.
         */
        private int typeOf(Object object) {
            int type = -1;

            if (object instanceof Alert) {
                Alert alert = (Alert) object;
                if (alert.getTriggerDate() == null) {
                    type = PENDING_ALERT_TYPE;
                } else {
                    type = TRIGGERED_ALERT_TYPE;
                }
            } else if (object instanceof String) {
                if (object.equals("pendingAlerts")) {
                    type = PENDING_GROUP_ALERT_TYPE;
                } else {
                    type = TRIGGERED_GROUP_ALERT_TYPE;
                }
            }
            return type;
        }

        @Override
        public int compare(Object p1, Object p2) {
            int result = 0;
            int type1 = typeOf(p1);
            int type2 = typeOf(p2);

            if (sortField == SortField.SORT_RESTORE) {
                if (type1 != type2) {
                    // Order by item type first
                    return rankOf(type1).compareTo(rankOf(type2));
                } else {
                    // If the types are the same, then keep the triggered sorted in descending trigger time and pending items sorted by display order
                    if (type1 == TRIGGERED_ALERT_TYPE) { // Triggered item type
                        Alert item1 = (Alert) p1;
                        Alert item2 = (Alert) p2;

                        // Newest trigger first: an earlier trigger date returns 1 and sorts later.
                        // Triggered type guarantees both dates are set.
                        if (item1.getTriggerDate().before(item2.getTriggerDate())) {
                            result = 1;
                        } else if (item2.getTriggerDate().before(item1.getTriggerDate())) {
                            result = -1;
                        }
                    } else if (type1 == PENDING_ALERT_TYPE){
                        Alert item1 = (Alert) p1;
                        Alert item2 = (Alert) p2;
                        // Orders by position in the saved id list. Ids missing from it get -1 and
                        // come first. Example: with saved [7, 3], a new alert 9 sorts ahead of 7.
                        return Integer.valueOf(displayOrder.indexOf(item1.getId())).compareTo(Integer.valueOf(displayOrder.indexOf(item2.getId())));
                    }
                }
            } else if (sortField == SortField.SORT_REVERSE) {
                // With GROUP_NONE, checkType stays 0. typeOf never returns 0, so no pair gets
                // reordered.
                int checkType = 0;

                if (group == GroupType.GROUP_TRIGGERED_ALERTS) {
                    checkType = TRIGGERED_ALERT_TYPE;
                } else if (group == GroupType.GROUP_PENDING_ALERTS) {
                    checkType = PENDING_ALERT_TYPE;
                }

                if (type1 == checkType && type2 == checkType) {
                    // Compares the indexes in reverse, so the later item in the current list comes
                    // first.
                    return Integer.valueOf(items.indexOf(p2)).compareTo(Integer.valueOf(items.indexOf(p1)));
                }

            } else {
                int checkType = 0;

                if (group == GroupType.GROUP_TRIGGERED_ALERTS) {
                    checkType = TRIGGERED_ALERT_TYPE;
                } else if (group == GroupType.GROUP_PENDING_ALERTS) {
                    checkType = PENDING_ALERT_TYPE;
                }

                // Only items of the chosen group are sorted
                if (type1 == checkType && type2 == checkType) {
                    Alert item1 = (Alert) p1;
                    Alert item2 = (Alert) p2;

                    // A field that has no case here leaves result at 0.
                    switch (sortField) {
                        case SORT_CREATE_TIME:
                            // Most recent first
                            if (item1.getCreateDate() != null && item2.getCreateDate() != null) {
                                if (item1.getCreateDate().before(item2.getCreateDate())) {
                                    result = 1;
                                } else if (item2.getCreateDate().before(item1.getCreateDate())) {
                                    result = -1;
                                }
                            }
                            break;

                        case SORT_SYMBOL:
                            result = item1.getSymbol().compareTo(item2.getSymbol());
                            if (result == 0) {
                                // Same symbol: the larger distance comes first, because the price
                                // comparison is negated.
                                result = -1 * comparePrice(item1, item2);
                            }
                            break;
                        case SORT_DISTANCE:
                            result = comparePrice(item1, item2);
                            if (result == 0) {
                                result = -1 * item1.getSymbol().compareTo(item2.getSymbol());
                            }
                            break;
                        case SORT_DISTANCE_ABSOLUTE:
                            result = compareAbsolutePrice(item1, item2);
                            if (result == 0) {
                                result = item1.getSymbol().compareTo(item2.getSymbol());
                            }
                            break;
                    }
                    // DESC negates everything, including the tie-break, which is why SORT_DISTANCE
                    // negates its symbol tie-break first.
                    result = direction == SortDirection.DIRECTION_DESC ? -1 * result : result;
                }
            }

            return result;
        }
    }

    /**
     * Used as the log tag by the item click handler.
     */
    private final String tag = AlertsAdapter.class.getName();
    private Context context;
    private LayoutInflater inflater;
    private boolean editMode;

    /**
     * Alerts mixed with the two marker strings. After loadItems, every change goes through the
     * methods below so that positions, view types and stable ids stay consistent.
     */
    private ArrayList<Object> items;

    private RecyclerView recyclerView;

    /**
     * Static, so every row's elapsed-text timer uses the same 10-second period.
     */
    private static long refreshIntervalMs = 1000 * 10;

    private ItemClickListener clickListener;
    private DeleteListener deleteListener;
    private HeaderViewHolder triggeredHeader;
    private HeaderViewHolder pendingHeader;
    /**
     * Built in the constructor, but drags only work after onAttachedToRecyclerView attaches it to
     * the list.
     */
    private ItemTouchHelper touchHelper;

    /**
     * The markers must be added before sorting, since the restore comparator places them between
     * the two sections. An empty alert list still yields both headers.
     */
    private void loadItems(ArrayList<Alert> alerts) {
        items.clear();
        items.addAll(alerts);
        items.add("triggeredAlerts");
        items.add("pendingAlerts");
        Collections.sort(items, new AlertComparator(SortField.SORT_RESTORE, GroupType.GROUP_NONE, SortDirection.DIRECTION_NONE));
    }

    /**
     * Ids of 0 or below are never looked up and return -1, so callers treat such an alert as
     * absent.
     */
    private int findAlertPosition(int alertId) {
        int position = -1;

        if (alertId > 0) {
            for (int index = 0; index < items.size(); index++) {
                if ((items.get(index) instanceof Alert) &&
                    (((Alert) items.get(index)).getId().equals(alertId))) {
                    position = index;
                    break;
                }
            }
        }

        return position;
    }

    /**
     * Returns -1 when no item has that type, for example when no pending alerts remain.
     */
    private int findFirstPositionOfType(int type) {
        int position = -1;

        for (int index = 0; index < items.size(); index++) {
            if (getItemViewType(index) == type) {
                position = index;
                break;
            }
        }

        return position;
    }

    public AlertsAdapter(Context context, ArrayList<Alert> alerts) {
        this.context = context;
        this.items = new ArrayList<>();

        // Stable ids come from getItemId and are set before any items are loaded.
        setHasStableIds(true); // Initialize IDs

        loadItems(alerts);

        this.inflater = LayoutInflater.from(context);
        touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromType = from.getItemViewType();
                int toType = to.getItemViewType();

                if (fromType == toType && (
                        fromType == PENDING_ALERT_TYPE ||
                        fromType == TRIGGERED_ALERT_TYPE)) {
                    moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                    return true;
                }

                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            // Highlights the row as soon as a drag starts. clearView below restores the normal
            // background when the drag ends.
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Any state other than idle means a drag has started.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (viewHolder instanceof AlertViewHolder) {
                        ((AlertViewHolder) viewHolder).setSelectedBackground();
                    }
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                if (viewHolder instanceof AlertViewHolder) {
                    ((AlertViewHolder) viewHolder).setNormalBackground();
                }
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Off so that a drag starts only from the handle in edit mode, not from a long
                // press anywhere on the row.
                return false;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag up and down, no swipe
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

        });
    }

    /**
     * Stores pending alert ids in their current list order under "pendingDisplayOrder", which
     * AlertComparator reads back on the next restore.
     */
    private void savePendingOrder() {
        ArrayList<Integer> orderList = new ArrayList<>();
        for (Object alertObj : items) {
            if (alertObj instanceof Alert) {
                Alert alert = (Alert) alertObj;
                if (alert.getTriggerDate() == null) {
                    orderList.add(alert.getId());
                }
            }
        }

        AppPreferences.getInstance().putIntArray(context, "pendingDisplayOrder", orderList);
    }

    /**
     * ItemTouchHelper calls onMove one step at a time with neighbouring positions, so a swap acts
     * as a move. The list is changed before notifyItemMoved so the rebind sees the new order.
     */
    private void moveItem(int fromPos, int toPos) {
        Collections.swap(items, fromPos, toPos);
        savePendingOrder();
        notifyItemMoved(fromPos, toPos);
        updateHeaders();
    }

    /**
     * Ignores alerts that are already listed and alerts that already have a trigger date. A new
     * alert goes directly under the pending header: with the header at index 3 it is inserted at
     * 4, the top of the section.
     */
    public void addAlert(Alert alert) {
        int existingPos = findAlertPosition(alert.getId());
        if (existingPos < 0 && alert.getTriggerDate() == null) { // Don't allow multiple entries or add new ones as triggered
            // Find the pending group to add to the display list
            int pendingHeaderPos = findFirstPositionOfType(PENDING_GROUP_ALERT_TYPE);
            alert.setEditMode(editMode); // Initialize with the correct edit mode value
            items.add(pendingHeaderPos + 1, alert);
            notifyItemInserted(pendingHeaderPos + 1);
            if (recyclerView != null) {
                // Scrolls to the header rather than the new row, so the new alert appears just
                // below the header.
                recyclerView.scrollToPosition(pendingHeaderPos);
            }
            updateHeaders();
            savePendingOrder();
        }
    }

    public void removeAlert(int alertId) {
        // An unknown id is a no-op.
        int position = findAlertPosition(alertId);
        if (position >= 0) {
            items.remove(position);
            savePendingOrder();
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, 1);
            updateHeaders();
        }
    }

    /**
     * Updates the flag and every listed alert. Holders read the flag only when they are
     * constructed, for handle and delete button visibility.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        for (int index=0; index<items.size(); index++) {
            if (items.get(index) instanceof Alert) {
                ((Alert) items.get(index)).setEditMode(editMode);
            }
        }
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Replaces a pending alert in place. If the old entry was triggered, the alert is removed and
     * reinserted at the top of the pending section. The insert position is looked up after the
     * removal, so the index shift from the removed row is already counted.
     */
    public void updateAlert(Alert alert) {
        alert.setEditMode(editMode); // Initialize with the correct edit mode value
        int position = findAlertPosition(alert.getId());
        if (position >= 0) {
            // Pending alerts are replaced in place
            if (getItemViewType(position) == PENDING_ALERT_TYPE) {
                items.set(position, alert);
                notifyItemChanged(position);
                updateHeaders();
            } else if (getItemViewType(position) == TRIGGERED_ALERT_TYPE) {
                // Triggered alerts move back to the pending group
                items.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, 1);

                // Find where we need to add to the pending alerts group
                int pos = findFirstPositionOfType(PENDING_GROUP_ALERT_TYPE);
                if (pos >= 0) { // Found
                    items.add(pos + 1, alert);
                    notifyItemInserted(pos + 1);
                    if (recyclerView != null) {
                        recyclerView.scrollToPosition(pos);
                    }
                    updateHeaders();
                }
            }
        }
    }

    /**
     * Each header's menu is enabled only while its section has at least one alert; a header that
     * has not been created yet is skipped.
     */
    private void updateHeaders() {
        if (pendingHeader != null) {
            pendingHeader.setMenuEnabled(findFirstPositionOfType(PENDING_ALERT_TYPE) >= 0);
        }
        if (triggeredHeader != null) {
            triggeredHeader.setMenuEnabled(findFirstPositionOfType(TRIGGERED_ALERT_TYPE) >= 0);
        }
    }

    /**
     * Rebinds every row, so rows pick up the quotes of a new snapshot and their distances.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Edit mode is copied onto the new alerts before they are loaded, so rows bound afterwards
     * show the current mode.
     */
    public void replaceAlerts(ArrayList<Alert> alerts) {
        for (Alert alert : alerts) {
            alert.setEditMode(editMode); // Initialize with the correct edit mode value
        }

        loadItems(alerts);

        notifyDataSetChanged();
        updateHeaders();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        switch (getItemViewType(position)) {
            case TRIGGERED_GROUP_ALERT_TYPE:
                return -2000;
            case PENDING_GROUP_ALERT_TYPE:
                return -1000;
            case PENDING_ALERT_TYPE:
            case TRIGGERED_ALERT_TYPE:
                return ((Alert) items.get(position)).getId();
            default:
                return 0;
        }
    }

    @Override
    public int getItemViewType(int i) {
        if (items.get(i) instanceof Alert) {
            if (((Alert) items.get(i)).getTriggerDate() != null) {
                return TRIGGERED_ALERT_TYPE;
            } else {
                return PENDING_ALERT_TYPE;
            }
        } else if (items.get(i) instanceof String) {
            String aString = (String) items.get(i);

            if (aString.equals("triggeredAlerts")) {
                return TRIGGERED_GROUP_ALERT_TYPE;
            } else if (aString.equals("pendingAlerts")) {
                return PENDING_GROUP_ALERT_TYPE;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that adding or updating an alert can call scrollToPosition on the list.
        this.recyclerView = recyclerView;
        touchHelper.attachToRecyclerView(recyclerView); // Attach the drag recognizer
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case PENDING_ALERT_TYPE:
            case TRIGGERED_ALERT_TYPE:
                Alert alert = (Alert) items.get(position);
                AlertViewHolder aHolder = (AlertViewHolder) holder;
                aHolder.bindAlert(alert);
                // Bind available quote
                if (QuoteClient.getInstance().quotes.containsKey(alert.getSymbol())) {
                    aHolder.bindQuote(QuoteClient.getInstance().quotes.get(alert.getSymbol()));
                }
                break;
            case PENDING_GROUP_ALERT_TYPE:
                HeaderViewHolder hHolder = (HeaderViewHolder) holder;
                hHolder.setMenuEnabled(findFirstPositionOfType(PENDING_ALERT_TYPE) >= 0);
                break;
            case TRIGGERED_GROUP_ALERT_TYPE:
                HeaderViewHolder htHolder = (HeaderViewHolder) holder;
                htHolder.setMenuEnabled(findFirstPositionOfType(TRIGGERED_ALERT_TYPE) >= 0);
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (type) {
            case TRIGGERED_ALERT_TYPE:
                view = inflater.inflate(R.layout.alert_row, parent, false);
                holder = new AlertViewHolder(view);
                break;
            case PENDING_ALERT_TYPE:
                view = inflater.inflate(R.layout.alert_row, parent, false);
                holder = new AlertViewHolder(view);
                break;
            case PENDING_GROUP_ALERT_TYPE:
                view = inflater.inflate(R.layout.alerts_header, parent, false);
                pendingHeader = new HeaderViewHolder(view, PENDING_GROUP_ALERT_TYPE);
                holder = pendingHeader;
                break;
            case TRIGGERED_GROUP_ALERT_TYPE:
                view = inflater.inflate(R.layout.alerts_header, parent, false);
                triggeredHeader = new HeaderViewHolder(view, TRIGGERED_GROUP_ALERT_TYPE);
                holder = triggeredHeader;
                break;
            default:
                view = inflater.inflate(R.layout.alert_row, parent, false);
                holder = new AlertViewHolder(view);
                break;
        }
        return holder;
    }
}
