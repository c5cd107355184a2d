/*
 * Loads the plugin's message texts from YAML files in the data folder's lang directory and serves
 * them by key path. loadLanguage must run before any lookup. It first syncs config.yml and the
 * language files with the plugin's major version, copies any missing bundled language files, picks
 * a language from the Language setting or the JVM locale, and loads that file. Lookups then fall
 * through three layers: the file on disk, the same language bundled in the jar, and the bundled
 * en_us file. getMessage and getMessageList return visible marker strings instead of null when a
 * key is missing.
 */
package com.caldato.giftpack.config;

import com.caldato.giftpack.GiftPack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import pers.tany.yukinoaapi.interfacepart.configuration.IConfig;

/**
 * 语言文件管理器 - 管理多语言支持
 */
public class LanguageManager {
    
    private GiftPack plugin;
    /**
     * Lower-cased language code. It may be reset to DEFAULT_LANGUAGE during loading if the chosen
     * file fails to load, so it always names the file actually in use.
     */
    private String currentLanguage;
    /**
     * Null until loadLanguage runs. Once it completes normally this is never null, at worst an
     * empty configuration.
     */
    private FileConfiguration langConfig;
    private static final String DEFAULT_LANGUAGE = "en_us";
    
    // 支持的语言列表
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
        "en_us", "zh_cn"
    );
    
    /**
     * Only stores the plugin. Nothing is read until loadLanguage is called.
     */
    public LanguageManager(GiftPack plugin) {
        this.plugin = plugin;
    }
    
    /**
     * 加载语言文件
     */
    public void loadLanguage() {
        // 检查配置版本（大版本不同时强制覆盖）
        handleConfigVersion();

        // 始终确保所有语言文件都存在（不影响已存在的文件）
        ensureAllLanguageFiles();

        // 从config读取语言设置，默认为 en_us
        String configLang = plugin.getConfig().getString("Language", DEFAULT_LANGUAGE);
        
        // 检查是否为 "default"，如果是则自动检测系统语言
        if ("default".equalsIgnoreCase(configLang)) {
            // A Language value of default in any letter case, such as Default, triggers locale
            // detection instead of being used as a file name.
            currentLanguage = detectSystemLanguage();
            plugin.getServer().getConsoleSender().sendMessage("§7[§6GiftPack§7] §7Auto-detected system language: §e" + currentLanguage);
        } else {
            // Lower-casing maps a setting like ZH_CN to the zh_cn file name. Any other code is
            // accepted as is and is rejected only if its file fails to load below.
            currentLanguage = configLang.toLowerCase();
        }
        
        // 尝试加载目标语言文件
        YamlConfiguration targetLangConfig = IConfig.loadConfig(
            plugin, "lang", currentLanguage
        );
        
        // 如果目标语言文件不存在或加载失败，回退到默认语言
        if (targetLangConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage("§e[GiftPack] Failed to load language file '" + currentLanguage + "', using default");
            currentLanguage = DEFAULT_LANGUAGE;
            // Second attempt with en_us. currentLanguage is reset first so that getCurrentLanguage
            // reports the file actually loaded.
            targetLangConfig = IConfig.loadConfig(
                plugin, "lang", DEFAULT_LANGUAGE
            );
        }
        
        // 如果仍然失败，创建空配置（避免 NPE）
        if (targetLangConfig == null) {
            plugin.getServer().getConsoleSender().sendMessage("§c[GiftPack] Failed to load language file, using empty config");
            // An empty configuration keeps lookups from failing on null, and every getMessage then
            // returns a Missing marker. Returning here skips the bundled fallbacks.
            langConfig = new YamlConfiguration();
            return;
        }
        

        // 设置主配置
        langConfig = targetLangConfig;

        // 加载 jar 内默认语言文件作为 fallback（处理文件缺失新增的 key）
        try {
            // 1. 加载 en_us 作为最底层 fallback
            FileConfiguration defaultLangConfig = loadBundledLanguage("en_us");

            // 2. 如果不是 en_us，加载目标语言 jar 里的版本，其 fallback 是 en_us
            if (!"en_us".equals(currentLanguage)) {
                // Chain example for zh_cn: a key absent from the disk file is looked up in the
                // jar's zh_cn.yml, and if it is absent there too, in the jar's en_us.yml.
                FileConfiguration bundledTargetLang = loadBundledLanguage(currentLanguage);
                if (bundledTargetLang != null) {
                    if (defaultLangConfig != null) {
                        bundledTargetLang.setDefaults(defaultLangConfig);
                    }
                    defaultLangConfig = bundledTargetLang;
                }
            }

            // 3. 设置最终 fallback（可能是 bundled 的目标语言或 en_us）
            if (defaultLangConfig != null) {
                // With setDefaults, getString consults the chain only when the disk file lacks the
                // path, so edits made on disk still take precedence.
                langConfig.setDefaults(defaultLangConfig);
            }
        } catch (Exception e) {
            // If this step fails, langConfig stays usable but has no fallbacks, so only keys
            // present on disk resolve.
            plugin.getServer().getConsoleSender().sendMessage("§e[GiftPack] Failed to load default language fallback: " + e.getMessage());
        }
    }

    /**
     * Reads a language file packaged in the jar under lang/ and decodes it as UTF-8 so that
     * non-ASCII text such as Chinese is kept intact. Returns null when the jar has no such
     * resource. The stream is closed by try-with-resources after parsing.
     */
    private FileConfiguration loadBundledLanguage(String langCode) throws IOException {
        try (InputStream stream = plugin.getResource("lang/" + langCode + ".yml")) {
            if (stream == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(
                new InputStreamReader(stream, StandardCharsets.UTF_8)
            );
        }
    }
    
    /**
     * 确保所有支持的语言文件都存在
     */
    private void ensureAllLanguageFiles() {
        // The lang directory must exist before files can be copied into it.
        IConfig.createDir(plugin, "lang");
        
        List<String> createdFiles = new ArrayList<>();
        List<String> skippedFiles = new ArrayList<>();
        
        for (String langCode : SUPPORTED_LANGUAGES) {
            String fileName = langCode + ".yml";
            File langFile = new File(plugin.getDataFolder(), "lang/" + fileName);
            
            // Existing files are left untouched so user edits survive. Only absent files are
            // copied from the jar.
            if (!langFile.exists()) {
                // 尝试从 jar 包中复制
                boolean created = IConfig.createResource(
                    plugin, "lang", fileName, false
                );
                // A false result from createResource is reported in the log as not present in the
                // jar.
                if (created) {
                    createdFiles.add(fileName);
                } else {
                    skippedFiles.add(fileName);
                }
            }
        }
        
        if (!createdFiles.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage("§a[GiftPack] Created language files: §e" + String.join(", ", createdFiles));
        }
        if (!skippedFiles.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage("§e[GiftPack] Skipped (not in jar): §7" + String.join(", ", skippedFiles));
        }
    }
    
    /**
     * 检测系统语言
     * @return 匹配的语言代码，未找到则返回默认语言
     */
    private String detectSystemLanguage() {
        // Uses the JVM default locale, which is the server host's setting, not any player's client
        // language.
        Locale systemLocale = Locale.getDefault();
        String language = systemLocale.getLanguage().toLowerCase(); // 如: zh, en, ja
        String country = systemLocale.getCountry().toLowerCase();   // 如: cn, us, jp
        
        // 尝试精确匹配 (如: zh_cn)
        String langCode = language + "_" + country;
        // Only files present in the data folder count, so detection can pick any language file
        // placed there, not just the ones in SUPPORTED_LANGUAGES.
        File langFile = new File(plugin.getDataFolder(), "lang/" + langCode + ".yml");
        if (langFile.exists()) {
            return langCode;
        }
        
        // 尝试该语言的常见地区变体
        String[] commonVariants = {
            language + "_" + language,  // zh_zh
            language + "_cn",            // zh_cn
            language + "_us",            // en_us
            language + "_gb"             // en_gb
        };
        
        // Example: for locale en_AU with no en_au file, this tries en_en, en_cn, en_us and en_gb
        // in order and returns en_us if that file exists.
        for (String variant : commonVariants) {
            File variantFile = new File(plugin.getDataFolder(), "lang/" + variant + ".yml");
            if (variantFile.exists()) {
                return variant;
            }
        }
        
        // 都未找到，返回默认语言
        return DEFAULT_LANGUAGE;
    }
    
    /**
     * 处理配置版本更新
     * 当插件版本升级（大版本不同）时，强制覆盖配置文件
     */
    private void handleConfigVersion() {
        // The version comes from the plugin descriptor and is compared with the ConfigVersion key
        // stored in the existing config.yml.
        String pluginVersion = plugin.getDescription().getVersion();
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        
        // 检查是否需要强制覆盖
        boolean forceOverwrite = false;
        boolean configExisted = configFile.exists();
        
        if (configExisted) {
            YamlConfiguration existingConfig = YamlConfiguration.loadConfiguration(configFile);
            String configVersion = existingConfig.getString("ConfigVersion", "");
            
            // 提取大版本号并比较
            int pluginMajor = extractMajorVersion(pluginVersion);
            // A missing or non-numeric ConfigVersion yields -1, which differs from any parsed
            // plugin major and so forces an overwrite. If neither version parses, both are -1 and
            // nothing is overwritten. Example: config 1.4.2 against plugin 2.0.0 compares 1 with 2
            // and overwrites.
            int configMajor = extractMajorVersion(configVersion);
            
            // 如果大版本不同，强制覆盖
            if (pluginMajor != configMajor) {
                forceOverwrite = true;
                plugin.getServer().getConsoleSender().sendMessage("§e[GiftPack] Major version changed (" + configVersion + " → " + pluginVersion + "), overwriting config files");
            }
        } else {
            // 配置文件不存在，强制创建
            forceOverwrite = true;
        }
        
        // 强制覆盖或创建配置文件
        IConfig.createResource(
            plugin, "", "config.yml", forceOverwrite
        );

        // 如果强制覆盖了 config.yml，同时强制覆盖语言文件
        if (forceOverwrite) {
            // On a forced update every bundled language file replaces its disk copy, discarding
            // edits. This runs before ensureAllLanguageFiles, which then only fills in gaps.
            IConfig.createDir(plugin, "lang");
            for (String langCode : SUPPORTED_LANGUAGES) {
                IConfig.createResource(
                    plugin, "lang", langCode + ".yml", true
                );
            }
            // Checked against the state before the copy so the update message is printed only
            // when an existing config.yml was replaced, not on first start.
            if (configExisted) {
                plugin.getServer().getConsoleSender().sendMessage("§a[GiftPack] Config files updated to new version");
            }
        }
    }
    
    /**
     * 提取版本号的大版本部分
     * 例如: 1.0.0 -> 1, 2.1.3 -> 2
     */
    private int extractMajorVersion(String version) {
        // -1 means unknown. The caller compares it like any other major number.
        if (version == null || version.isEmpty()) {
            return -1;
        }
        
        try {
            String[] parts = version.split("\\.");
            if (parts.length > 0) {
                // Only the text before the first dot is parsed: 2.1.3 gives 2 and 10 gives 10,
                // while v2.0 throws and ends as -1. The length guard covers input like "...",
                // which splits to an empty array.
                return Integer.parseInt(parts[0].trim());
            }
        } catch (NumberFormatException e) {
            plugin.getServer().getConsoleSender().sendMessage("§e[GiftPack] Unable to parse version: " + version);
        }
        
        return -1;
    }
    
    /**
     * 获取语言文本
     */
    public String getMessage(String path) {
        // Null only before loadLanguage has run.
        if (langConfig == null) {
            return "§c[Language Error] " + path;
        }
        
        String message = langConfig.getString(path);
        // A missing key is logged on every call and a visible marker is returned, so callers never
        // receive null.
        if (message == null) {
            plugin.getServer().getConsoleSender().sendMessage("§e[GiftPack] Missing message: §7" + path);
            return "§c[Missing: " + path + "]";
        }
        
        return message;
    }
    
    /**
     * 获取语言文本列表
     */
    public List<String> getMessageList(String path) {
        if (langConfig == null) {
            List<String> list = new ArrayList<>();
            list.add("§c[Language Error] " + path);
            return list;
        }
        
        // getStringList yields an empty list for a missing path, so a list left empty on purpose
        // in the file is also treated as missing.
        List<String> messages = langConfig.getStringList(path);
        if (messages.isEmpty()) {
            plugin.getServer().getConsoleSender().sendMessage("§e[GiftPack] Missing message list: §7" + path);
            List<String> list = new ArrayList<>();
            list.add("§c[Missing: " + path + "]");
            return list;
        }
        
        return messages;
    }
    
    /**
     * 获取语言文本并替换变量
     */
    public String getMessage(String path, Map<String, String> placeholders) {
        String message = getMessage(path);
        
        // Each {key} token is replaced in every place it occurs, and a null map leaves the text
        // unchanged. Example: Hello {player} with player=Alex gives Hello Alex. Values must be
        // non-null because String.replace rejects null.
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        
        return message;
    }
    
    /**
     * 获取语言文本并替换单个变量
     */
    public String getMessage(String path, String key, String value) {
        // Same replacement as the map form, for a single token. The value must be non-null.
        return getMessage(path).replace("{" + key + "}", value);
    }
    
    /**
     * 获取当前语言
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * 获取语言配置
     */
    public FileConfiguration getConfig() {
        // Returns the live configuration with its fallback chain attached, so changes made through
        // it affect later getMessage results.
        return langConfig;
    }
}
