/*
 * Holds one gift pack's settings as a mutable record. Lore and the item list are kept as JSON
 * strings, and the expiry is kept as ISO-8601 text. The list and time accessors convert those
 * stored strings to and from Java values on each call, so the raw string getters and setters and
 * the typed ones read and write the same field. The second constructor fills every field except
 * the name, the counts and the item list with fixed defaults.
 */
package com.caldato.giftpack.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class GiftPackData {

    /**
     * One Gson instance is shared by every pack; Gson instances are thread-safe, so this sharing
     * is allowed.
     */
    private static final Gson GSON = new Gson();

    private String name;
    private String color;
    private String type;
    private String icon;
    private String otherIcon;
    private boolean enableMessage;
    private String message;

    private int number;

    private int cooling;

    private int space;

    /**
     * Both hold a JSON array of strings. getLore and getItemList decode them, and setLore and
     * setItemList re-encode the whole list, so a change made to a returned list is not stored
     * until it is set back.
     */
    private String loreString;
    private String itemListString;

    private int money;
    private int exp;
    private int level;
    /**
     * Neither constructor takes a sort order; it always starts at 0 and changes only through
     * setSortOrder.
     */
    private int sortOrder;
    /**
     * Stored in LocalDateTime's ISO text form; null, an empty string or the text null all mean no
     * expiry.
     */
    private String expireTime;

    public GiftPackData(String name, String color, String type, String icon, String otherIcon,
                        boolean enableMessage, String message, int number, int cooling, int space,
                        String loreString, String itemListString, int money, int exp, int level, String expireTime) {
        this.name = name;
        this.color = color;
        this.type = type;
        this.icon = icon;
        this.otherIcon = otherIcon;
        this.enableMessage = enableMessage;
        this.message = message;
        this.number = number;
        this.cooling = cooling;
        this.space = space;
        this.loreString = loreString;
        this.itemListString = itemListString;
        this.money = money;
        this.exp = exp;
        this.level = level;
        this.sortOrder = 0;
        this.expireTime = expireTime;
    }

    public GiftPackData(String name, int defaultNumber, int defaultCooling, int defaultSpace,
                        boolean defaultEnableMessage, List<String> itemList) {
        this.name = name;
        // The defaults are the white color code, the type normal, and the literal text null as a
        // placeholder for both icons and the message, rather than a Java null.
        this.color = "§f";
        this.type = "normal";
        this.icon = "null";
        this.otherIcon = "null";
        this.enableMessage = defaultEnableMessage;
        this.message = "null";
        this.number = defaultNumber;
        this.cooling = defaultCooling;
        this.space = defaultSpace;
        // An empty lore list encodes to the JSON text [], so getLore on a new pack returns an
        // empty list.
        this.loreString = GSON.toJson(new ArrayList<String>());
        this.itemListString = GSON.toJson(itemList);
        this.money = 0;
        this.exp = 0;
        this.level = 0;
        this.sortOrder = 0;
        this.expireTime = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getOtherIcon() {
        return otherIcon;
    }

    public void setOtherIcon(String otherIcon) {
        this.otherIcon = otherIcon;
    }

    public boolean isEnableMessage() {
        return enableMessage;
    }

    public void setEnableMessage(boolean enableMessage) {
        this.enableMessage = enableMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getCooling() {
        return cooling;
    }

    public void setCooling(int cooling) {
        this.cooling = cooling;
    }

    public int getSpace() {
        return space;
    }

    public void setSpace(int space) {
        this.space = space;
    }

    public int getMoney() {
        return money;
    }

    public void setMoney(int money) {
        this.money = money;
    }

    public int getExp() {
        return exp;
    }

    public void setExp(int exp) {
        this.exp = exp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getLoreString() {
        return loreString;
    }

    public void setLoreString(String loreString) {
        this.loreString = loreString;
    }

    public String getItemListString() {
        return itemListString;
    }

    public void setItemListString(String itemListString) {
        this.itemListString = itemListString;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public LocalDateTime getExpireDateTime() {
        if (expireTime == null || expireTime.isEmpty() || "null".equalsIgnoreCase(expireTime)) {
            return null;
        }
        // Text that LocalDateTime.parse rejects also yields null, so a malformed value reads as
        // never expiring instead of throwing.
        try {
            return LocalDateTime.parse(expireTime);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void setExpireDateTime(LocalDateTime dateTime) {
        // toString writes the same ISO form that getExpireDateTime parses, so a value set here
        // reads back as an equal LocalDateTime.
        this.expireTime = dateTime == null ? null : dateTime.toString();
    }

    public boolean isExpired() {
        LocalDateTime expire = getExpireDateTime();
        // The check is strict: at exactly the expiry instant the pack is not yet expired, and a
        // pack with no expiry never is.
        return expire != null && LocalDateTime.now().isAfter(expire);
    }

    public List<String> getLore() {
        // A null or empty string decodes to a new empty list; any other value is parsed as a JSON
        // string array, which gives a fresh list on each call.
        if (loreString == null || loreString.isEmpty()) {
            return new ArrayList<>();
        }
        return GSON.fromJson(loreString, new TypeToken<List<String>>() {
        }.getType());
    }

    public void setLore(List<String> lore) {
        this.loreString = GSON.toJson(lore);
    }

    public List<String> getItemList() {
        if (itemListString == null || itemListString.isEmpty()) {
            return new ArrayList<>();
        }
        return GSON.fromJson(itemListString, new TypeToken<List<String>>() {
        }.getType());
    }

    public void setItemList(List<String> itemList) {
        this.itemListString = GSON.toJson(itemList);
    }
}
