/*
 * Tracks one player's progress on one gift pack: how many times they received it and the time
 * until which it stays on cooldown. The two-argument constructor starts at zero receives and no
 * cooldown.
 */
package com.caldato.giftpack.entity;

import java.time.LocalDateTime;

public class PlayerGiftData {

    private String playerName;
    private String giftName;
    private int receiveCount;
    private LocalDateTime coolingTime;

    public PlayerGiftData(String playerName, String giftName, int receiveCount, LocalDateTime coolingTime) {
        this.playerName = playerName;
        this.giftName = giftName;
        this.receiveCount = receiveCount;
        this.coolingTime = coolingTime;
    }

    public PlayerGiftData(String playerName, String giftName) {
        this(playerName, giftName, 0, null);
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public int getReceiveCount() {
        return receiveCount;
    }

    public void setReceiveCount(int receiveCount) {
        this.receiveCount = receiveCount;
    }

    public LocalDateTime getCoolingTime() {
        return coolingTime;
    }

    public void setCoolingTime(LocalDateTime coolingTime) {
        this.coolingTime = coolingTime;
    }

    public void incrementReceiveCount() {
        this.receiveCount++;
    }

    /**
     * Takes minutes, not a time. Zero or less clears the cooldown; any other value ends it that
     * many minutes from now, so 30 sets the current time plus 30 minutes.
     */
    public void setCooling(int coolingMinutes) {
        if (coolingMinutes <= 0) {
            this.coolingTime = null;
        } else {
            this.coolingTime = LocalDateTime.now().plusMinutes(coolingMinutes);
        }
    }
}
