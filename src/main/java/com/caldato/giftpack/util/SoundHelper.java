/*
 * Resolves one sound from a priority-ordered list of names, caches it, and later plays the cached
 * sound to players. initialize must run before playSound. Until then, or when no name matched,
 * playSound does nothing and isAvailable returns false. Calling initialize again discards the
 * previous result and resolves anew.
 */
package com.caldato.giftpack.util;

import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * 音效辅助类
 * 预解析收发音效的名称，运行时通过缓存结果直接播放，避免每次播放都重新查找音效。
 * 使用回退链机制确保不同版本 Minecraft 的音效兼容性。
 */
public class SoundHelper {
    /** 缓存的音效对象，null 表示不可用 */
    private Sound cachedSound;
    /** 是否已初始化 */
    private boolean initialized = false;

    /** 预解析后命中的音效名称（用于日志展示） */
    private String matchedName;

    /**
     * 初始化音效
     * 按配置顺序依次尝试预解析音效，缓存第一个命中的结果。
     * @param soundNames 音效名称列表（按优先级排序），可为 null
     * @param logger 用于输出告警的 Logger，可为 null
     */
    public void initialize(List<String> soundNames, Logger logger) {
        // Reset first so that re-initializing with a new list never keeps an earlier match.
        this.cachedSound = null;
        this.matchedName = null;
        if (soundNames == null || soundNames.isEmpty()) {
            initialized = true;
            return;
        }

        for (String soundName : soundNames) {
            if (soundName == null || soundName.trim().isEmpty()) {
                continue;
            }
            try {
                // valueOf throws for names this server lacks, so the loop moves on; the break
                // keeps the first hit.
                cachedSound = Sound.valueOf(soundName.trim().toUpperCase());
                matchedName = soundName.trim().toUpperCase();
                if (logger != null) {
                    logger.info("Receive sound resolved: " + matchedName);
                }
                break;
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (cachedSound == null && logger != null) {
            logger.warning("No compatible receive sound found from configured list");
        }

        // Marked initialized even when nothing matched, so the empty result stands until the next
        // initialize.
        initialized = true;
    }

    /**
     * 播放音效给指定玩家
     * 直接复用预解析缓存，不进行音效回退查找。
     * @param player 目标玩家
     * @param volume 音量
     * @param pitch 音调
     */
    public void playSound(Player player, float volume, float pitch) {
        if (!initialized || cachedSound == null) {
            return;
        }
        try {
            // Playback exceptions are swallowed so a sound failure never interrupts the caller.
            player.playSound(player.getLocation(), cachedSound, volume, pitch);
        } catch (Exception ignored) {
        }
    }

    /**
     * 检查音效是否可用
     */
    public boolean isAvailable() {
        return initialized && cachedSound != null;
    }

    /**
     * 获取命中的音效名称，未命中时返回 null
     */
    public String getMatchedName() {
        return matchedName;
    }
}
