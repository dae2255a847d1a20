package com.lorvenor.fxalerts;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.databinding.BaseObservable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One price alert. A pending alert has no trigger date. Stored and sent as a map of strings, so a
 * list survives Gson and the server round trip; the distance, edit mode and elapsed text are only
 * shown, never stored.
 */
public class Alert extends BaseObservable implements Parcelable {

    // binding property ids read by AlertItemBindingImpl.onChangeAlert
    private static final int BR_LABEL = 5;
    private static final int BR_EDIT_MODE = 6;
    private static final int BR_ELAPSED_TEXT = 15;

    private Integer id = 0;
    private String symbol;
    private String priceType = "Bid";
    private String price;
    private String createDate;
    private String triggerDate;
    private String distance;
    private boolean editMode = false;
    private String elapsedText = "";

    public Alert() {
    }

    /**
     * Reads a map written by toMap or sent by the server. False when the id, symbol or price is
     * missing or the id is not a number.
     */
    public boolean fromMap(Map<String, String> map) {
        Integer alertId = ParseUtils.parseInt(map.get("alertId"));
        if (alertId == null || map.get("symbol") == null || map.get("price") == null) {
            return false;
        }
        id = alertId;
        symbol = map.get("symbol");
        price = map.get("price");
        if (map.get("priceType") != null) {
            priceType = map.get("priceType");
        }
        createDate = map.get("createDate");
        triggerDate = map.get("triggerDate");
        return true;
    }

    public HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("alertId", String.valueOf(id));
        map.put("symbol", symbol);
        map.put("priceType", priceType);
        map.put("price", price);
        if (createDate != null) {
            map.put("createDate", createDate);
        }
        if (triggerDate != null) {
            map.put("triggerDate", triggerDate);
        }
        return map;
    }

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getPriceType() {
        return priceType;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public Date getCreateDate() {
        return createDate == null ? null : ParseUtils.parseDate(createDate);
    }

    public void setCreateDate(Date date) {
        createDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
    }

    public Date getTriggerDate() {
        return triggerDate == null ? null : ParseUtils.parseDate(triggerDate);
    }

    /** Saving an alert again makes it pending. */
    public void clearTriggerDate() {
        triggerDate = null;
    }

    /** Signed distance from the live price to the target, in ticks; null until a price is known. */
    public String getDistance() {
        return distance;
    }

    public void setCurrentPrice(Double currentPrice, Double tickSize) {
        Double target = ParseUtils.parseDouble(price);
        if (target == null || currentPrice == null || currentPrice <= 0 || tickSize == null || tickSize <= 0) {
            return;
        }
        String newDistance = String.valueOf(Math.round((target - currentPrice) / tickSize));
        if (!newDistance.equals(distance)) {
            distance = newDistance;
            notifyPropertyChanged(BR_LABEL);
        }
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        if (this.editMode != editMode) {
            this.editMode = editMode;
            notifyPropertyChanged(BR_EDIT_MODE);
        }
    }

    public String getElapsedText() {
        return elapsedText;
    }

    public void setElapsedText(String elapsedText) {
        if (!elapsedText.equals(this.elapsedText)) {
            this.elapsedText = elapsedText;
            notifyPropertyChanged(BR_ELAPSED_TEXT);
        }
    }

    // texts of the alert row

    /** Distance of a pending alert from the live price. */
    public String getLabel() {
        return distance == null ? "" : distance + " ticks";
    }

    public String getStatus() {
        return triggerDate == null ? "" : "Triggered";
    }

    public String getSubtitle() {
        return priceType;
    }

    public String getDescription() {
        Date created = getCreateDate();
        return created == null ? "" : "Created " + new SimpleDateFormat("d MMM", Locale.US).format(created);
    }

    public String getDateText() {
        Date triggered = getTriggerDate();
        return triggered == null ? "" : new SimpleDateFormat("d MMM HH:mm", Locale.US).format(triggered);
    }

    public String getValue() {
        return price;
    }

    // Parcelable: the stored fields travel in Intents as "alertItem"

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(symbol);
        dest.writeString(priceType);
        dest.writeString(price);
        dest.writeString(createDate);
        dest.writeString(triggerDate);
    }

    public static final Creator<Alert> CREATOR = new Creator<Alert>() {
        @Override
        public Alert createFromParcel(Parcel in) {
            Alert alert = new Alert();
            alert.id = in.readInt();
            alert.symbol = in.readString();
            alert.priceType = in.readString();
            alert.price = in.readString();
            alert.createDate = in.readString();
            alert.triggerDate = in.readString();
            return alert;
        }

        @Override
        public Alert[] newArray(int size) {
            return new Alert[size];
        }
    };
}
