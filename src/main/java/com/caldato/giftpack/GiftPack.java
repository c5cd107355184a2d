/*
 * Serves as the plugin entry point. onEnable first checks that the scheduler class of the
 * YukiNoaAPI library can be loaded. It then builds the language, config, data, mail and
 * pending-give managers in that order, registers the command, tab completer and join listener,
 * looks up a Vault economy, and starts the refresh task and metrics. Other classes reach the
 * managers through the static instance and the getters. onDisable stops the task and closes data
 * and metrics, checking each for null because an early return from onEnable leaves them unset.
 */
package com.caldato.giftpack;

import org.bstats.bukkit.Metrics;
import com.caldato.giftpack.command.Commands;
import com.caldato.giftpack.command.TabCompleter;
import com.caldato.giftpack.config.ConfigManager;
import com.caldato.giftpack.config.DataManager;
import com.caldato.giftpack.config.LanguageManager;
import com.caldato.giftpack.listener.JoinReminderListener;
import com.caldato.giftpack.mail.MailManager;
import com.caldato.giftpack.pending.PendingGiveManager;
import com.caldato.giftpack.task.RefreshTask;
import com.caldato.giftpack.util.SoundHelper;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import pers.tany.yukinoaapi.interfacepart.register.IRegister;
import pers.tany.yukinoaapi.realizationpart.VaultUtil;

public class GiftPack extends JavaPlugin {

    /**
     * Assigned first thing in onEnable, so it is set even when the plugin disables itself right
     * afterwards.
     */
    private static GiftPack instance;
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DataManager dataManager;
    private MailManager mailManager;
    private PendingGiveManager pendingGiveManager;
    private Commands commands;
    /**
     * Stays null when VaultUtil finds no economy provider, and getEconomy then returns null as
     * well.
     */
    private Economy economy;
    private Metrics metrics;
    private RefreshTask refreshTask;
    private SoundHelper soundHelper;

    private static final int BSTATS_PLUGIN_ID = 29040;

    @Override
    public void onEnable() {
        instance = this;

        // 检查 YukiNoaAPI 3.6.0 或更高版本
        if (!hasScheduler()) {
            try {
                languageManager = new LanguageManager(this);
                languageManager.loadLanguage();
                sendMessage(languageManager.getMessage("plugin.require-yukinoaapi"));
            } catch (Throwable e) {
                languageManager = null;
                getLogger().severe("需要 YukiNoaAPI 3.6.0 及以上版本。YukiNoaAPI 3.6.0 or later is required.");
            }
            // Disabling and returning here leaves every other manager null, and the null checks in
            // onDisable depend on that.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 加载语言
        languageManager = new LanguageManager(this);
        languageManager.loadLanguage();

        // 加载配置
        configManager = new ConfigManager(this);
        // Must run before initSoundHelper, which reads the receive-sound settings from
        // configManager.
        configManager.loadConfig();

        // 初始化数据管理
        dataManager = new DataManager(this);
        dataManager.initialize();
        dataManager.loadData();

        // 初始化邮箱管理
        mailManager = new MailManager(this);
        mailManager.initialize();

        // 初始化离线发送管理
        pendingGiveManager = new PendingGiveManager(this);
        pendingGiveManager.initialize();

        // 注册命令
        commands = new Commands(this);
        IRegister.registerCommands(this, "GiftPack", commands);
        // The tab completer reads pack names from dataManager, which is already loaded by this
        // point.
        getCommand("GiftPack").setTabCompleter(new TabCompleter(this));

        // 注册事件监听
        Bukkit.getPluginManager().registerEvents(new JoinReminderListener(this), this);

        // 初始化声音辅助类
        initSoundHelper();

        // 加载经济插件
        economy = VaultUtil.getEconomy();
        if (economy == null) {
            sendWarning(languageManager.getMessage("error.economy-not-loaded"));
        }

        // 启动刷新任务
        refreshTask = new RefreshTask(this);
        refreshTask.start(1200L, 1200L);

        // bStats统计
        metrics = new Metrics(this, BSTATS_PLUGIN_ID);

        sendMessage(languageManager.getMessage("plugin.enabled"));
    }

    @Override
    public void onDisable() {
        // Each field is checked because a failed dependency check returns from onEnable before
        // these are created.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        if (dataManager != null) {
            dataManager.close();
        }
        if (metrics != null) {
            metrics.shutdown();
        }
        // Null when the plugin never got past the dependency check, or when loading the language
        // failed there.
        if (languageManager != null) {
            sendMessage(languageManager.getMessage("plugin.disabled"));
        }
    }

    /**
     * 初始化声音辅助类
     */
    public void initSoundHelper() {
        // A fresh SoundHelper is always built, so getSoundHelper is non-null after a full enable
        // even when receive sounds are off. It is given the configured sound names only when that
        // setting is on.
        soundHelper = new SoundHelper();
        if (configManager.isReceiveSoundEnabled()) {
            soundHelper.initialize(configManager.getReceiveSoundNames(), getLogger());
        }
    }

    /**
     * 检查 YukiNoaAPI 是否有 scheduler 模块（3.6.0 及以上版本才有）
     */
    private static boolean hasScheduler() {
        try {
            // Looks the class up by name, so a ClassNotFoundException is taken to mean the
            // scheduler module is absent, without the plugin linking against it.
            Class.forName("pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // 控制台消息方法
    public void sendMessage(String message) {
        Bukkit.getConsoleSender().sendMessage(message);
    }

    /**
     * 发送警告消息（使用语言文件前缀）
     */
    public void sendWarning(String message) {
        // Falls back to a fixed yellow §e prefix when languageManager is null, so the method works
        // before languages are loaded.
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.warning-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§e[WARNING] " + message);
        }
    }

    /**
     * 发送错误消息（使用语言文件前缀）
     */
    public void sendError(String message) {
        // Same fallback as sendWarning, but with a red §c prefix.
        if (languageManager != null) {
            String prefix = languageManager.getMessage("console.error-prefix");
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } else {
            Bukkit.getConsoleSender().sendMessage("§c[ERROR] " + message);
        }
    }

    // Getter方法
    public static GiftPack getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public MailManager getMailManager() {
        return mailManager;
    }

    public PendingGiveManager getPendingGiveManager() {
        return pendingGiveManager;
    }

    public Commands getCommands() {
        return commands;
    }

    public Economy getEconomy() {
        return economy;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public SoundHelper getSoundHelper() {
        return soundHelper;
    }
}
