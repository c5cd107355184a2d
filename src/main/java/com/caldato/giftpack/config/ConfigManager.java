/*
 * Reads config.yml through IConfig into fields on each loadConfig call, using a default for every
 * key that is absent. It then repairs out-of-range values and logs a localized warning for each
 * one. parseRefreshTime turns the RefreshTime "HH:mm" string into an hour and a minute, and
 * validateConfig replaces negative or inconsistent counts, lengths, delays and expiry days.
 * Warnings and errors go through the plugin's language manager, so that manager must be loaded
 * before loadConfig runs. The getters return the stored values without re-reading the file.
 */
package com.caldato.giftpack.config;

import com.caldato.giftpack.GiftPack;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

public class ConfigManager {

    private GiftPack plugin;
    /**
     * Replaced by an empty YamlConfiguration when loading fails, so getConfig does not return null
     * once loadConfig has run.
     */
    private YamlConfiguration config;

    // 配置项
    private int defaultNumber;
    private int defaultCooling;
    private int defaultSpace;
    private boolean defaultEnableMessage;
    private boolean noDraw;
    private boolean showList;
    private int minLength;
    private int maxLength;
    /**
     * Hour and minute parsed from RefreshTime, kept within 0-23 and 0-59, and exposed through
     * getDailyHour and getDailyMinute.
     */
    private int refreshHour;
    private int refreshMinute;
    private List<String> drawCloseCommands;
    private boolean enableGiftPackCommands;
    private boolean enableGlobalCommands;
    private String commandExecutor;

    // 进服提醒、领取音效、邮箱及离线赠送配置项
    private boolean joinReminderEnabled;
    private int joinReminderDelay;
    private boolean receiveSoundEnabled;
    private float receiveSoundVolume;
    private float receiveSoundPitch;
    private List<String> receiveSoundNames;
    private boolean mailboxEnabled;
    private int mailboxMaxSize;
    private boolean mailboxJoinNotify;
    private int mailboxExpireDays;
    private int offlineGiveExpireDays;

    public ConfigManager(GiftPack plugin) {
        this.plugin = plugin;
    }

    /**
     * 加载配置文件
     */
    public void loadConfig() {
        config = IConfig.loadConfig(plugin, "", "config");
        // On failure the method returns before reading any key. The fields keep whatever values
        // they held before (0, false or null on the first load), and neither parseRefreshTime nor
        // validateConfig runs.
        if (config == null) {
            plugin.sendError(plugin.getLanguageManager().getMessage("error.config-load-failed"));
            config = new YamlConfiguration();
            return;
        }

        defaultNumber = config.getInt("DefaultNumber", 1);
        defaultCooling = config.getInt("DefaultCooling", 1);
        defaultSpace = config.getInt("DefaultSpace", 0);
        defaultEnableMessage = config.getBoolean("EnableMessage", true);
        noDraw = config.getBoolean("NoDraw", true);
        showList = config.getBoolean("ShowList", true);
        minLength = config.getInt("MinLength", 10);
        maxLength = config.getInt("MaxLength", 15);

        // 解析时间配置
        parseRefreshTime();

        // Bukkit's getStringList returns an empty list rather than null when the key is missing.
        drawCloseCommands = config.getStringList("DrawCloseCommands");
        enableGiftPackCommands = config.getBoolean("EnableGiftPackCommands", true);
        enableGlobalCommands = config.getBoolean("EnableGlobalCommands", false);
        commandExecutor = config.getString("CommandExecutor", "console");

        // 加载进服提醒、领取音效、邮箱及离线赠送配置项
        joinReminderEnabled = config.getBoolean("JoinReminder.Enabled", true);
        joinReminderDelay = config.getInt("JoinReminder.Delay", 60);
        receiveSoundEnabled = config.getBoolean("ReceiveSound.Enabled", true);
        // Read as a double and narrowed to float, as is the pitch on the next line.
        receiveSoundVolume = (float) config.getDouble("ReceiveSound.Volume", 1.0);
        receiveSoundPitch = (float) config.getDouble("ReceiveSound.Pitch", 1.0);
        receiveSoundNames = config.getStringList("ReceiveSound.Sounds");
        mailboxEnabled = config.getBoolean("Mailbox.Enabled", true);
        mailboxMaxSize = config.getInt("Mailbox.MaxSize", 200);
        mailboxJoinNotify = config.getBoolean("Mailbox.JoinNotify", true);
        mailboxExpireDays = config.getInt("Mailbox.ExpireDays", 3);
        offlineGiveExpireDays = config.getInt("OfflineGive.ExpireDays", 15);

        // 验证配置
        validateConfig();
    }

    /**
     * 解析刷新时间配置
     */
    private void parseRefreshTime() {
        // Example: "04:00" gives 4 and 0. " 7 : 30" splits into " 7 " and " 30", which trim to 7
        // and 30. "24:00", "4" and "04:00:00" all throw and fall back to 4:00.
        String refreshTime = config.getString("RefreshTime", "04:00");
        try {
            String[] parts = refreshTime.split(":");
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid time format");
            }
            refreshHour = Integer.parseInt(parts[0].trim());
            refreshMinute = Integer.parseInt(parts[1].trim());
            if (refreshHour < 0 || refreshHour > 23) {
                throw new IllegalArgumentException("Hour must be between 0-23");
            }
            if (refreshMinute < 0 || refreshMinute > 59) {
                throw new IllegalArgumentException("Minute must be between 0-59");
            }
        } catch (Exception e) {
            // The catch handles both NumberFormatException from parsing and the range checks. Both
            // fields are reset because the hour may already be assigned when the minute fails.
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-refresh-time"));
            refreshHour = 4;
            refreshMinute = 0;
        }
    }

    /**
     * 验证配置项
     */
    private void validateConfig() {
        // Negative counts fall back to 1, while zero is accepted.
        if (defaultNumber < 0) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-default-number"));
            defaultNumber = 1;
        }
        // A negative cooling is reset to 0, not to 1, which is the default used when the key is
        // absent.
        if (defaultCooling < 0) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-default-cooling"));
            defaultCooling = 0;
        }
        // minLength is repaired before maxLength is compared. So MinLength 0 with MaxLength 5
        // first becomes 10, and then, since 5 < 10, maxLength also becomes 10.
        if (minLength < 1) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-min-length"));
            minLength = 10;
        }
        if (maxLength < minLength) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-max-length"));
            maxLength = minLength;
        }
        // Unlike the other checks, this one also rejects zero: any delay below 1 is reset to 60.
        if (joinReminderDelay < 1) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-join-reminder-delay"));
            joinReminderDelay = 60;
        }
        // A mailbox size of zero, and zero expiry days below, pass validation; only negative
        // values are replaced.
        if (mailboxMaxSize < 0) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-mailbox-max-size"));
            mailboxMaxSize = 200;
        }
        if (mailboxExpireDays < 0) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-mailbox-expire-days"));
            mailboxExpireDays = 3;
        }
        if (offlineGiveExpireDays < 0) {
            plugin.sendWarning(plugin.getLanguageManager().getMessage("config.invalid-offline-give-expire-days"));
            offlineGiveExpireDays = 15;
        }
    }

    // Getter方法
    public int getDefaultNumber() {
        return defaultNumber;
    }

    public int getDefaultCooling() {
        return defaultCooling;
    }

    public int getDefaultSpace() {
        return defaultSpace;
    }

    public boolean isDefaultEnableMessage() {
        return defaultEnableMessage;
    }

    public boolean isNoDraw() {
        return noDraw;
    }

    public boolean isShowList() {
        return showList;
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * Returns the hour parsed from RefreshTime, which is 4 when that value was invalid.
     */
    public int getDailyHour() {
        return refreshHour;
    }

    public int getDailyMinute() {
        return refreshMinute;
    }

    public List<String> getDrawCloseCommands() {
        return drawCloseCommands;
    }

    public boolean isEnableGiftPackCommands() {
        return enableGiftPackCommands;
    }

    public boolean isEnableGlobalCommands() {
        return enableGlobalCommands;
    }

    public String getCommandExecutor() {
        return commandExecutor;
    }

    /**
     * Exposes the raw YAML for keys that have no field here; it is empty after a failed load.
     */
    public YamlConfiguration getConfig() {
        return config;
    }

    public boolean isJoinReminderEnabled() {
        return joinReminderEnabled;
    }

    public int getJoinReminderDelay() {
        return joinReminderDelay;
    }

    public boolean isReceiveSoundEnabled() {
        return receiveSoundEnabled;
    }

    public float getReceiveSoundVolume() {
        return receiveSoundVolume;
    }

    public float getReceiveSoundPitch() {
        return receiveSoundPitch;
    }

    public List<String> getReceiveSoundNames() {
        return receiveSoundNames;
    }

    public boolean isMailboxEnabled() {
        return mailboxEnabled;
    }

    public int getMailboxMaxSize() {
        return mailboxMaxSize;
    }

    public boolean isMailboxJoinNotify() {
        return mailboxJoinNotify;
    }

    public int getMailboxExpireDays() {
        return mailboxExpireDays;
    }

    public int getOfflineGiveExpireDays() {
        return offlineGiveExpireDays;
    }
}
