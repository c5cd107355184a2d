/*
 * Mail record whose fields are fixed at construction except the item data, which setItemData can
 * replace. The constructor turns a null source into an empty string, so getSource never returns
 * null.
 */
package com.caldato.giftpack.entity;

public class MailData {

    private final long id;
    private final String playerName;
    private String itemData;
    private final String source;
    /**
     * Kept as the text passed in; this class never parses it.
     */
    private final String createTime;

    public MailData(long id, String playerName, String itemData, String source, String createTime) {
        this.id = id;
        this.playerName = playerName;
        this.itemData = itemData;
        this.source = source == null ? "" : source;
        this.createTime = createTime;
    }

    public long getId() {
        return id;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getItemData() {
        return itemData;
    }

    public void setItemData(String itemData) {
        this.itemData = itemData;
    }

    public String getSource() {
        return source;
    }

    public String getCreateTime() {
        return createTime;
    }
}
