/*
 * Replacement for YukiNoaAPI's Ask: waits, on the calling (async) thread, for a player's next chat
 * line, which is taken as the answer and not broadcast. With setQuitClose(true) the wait ends
 * when the player leaves. The listeners belong to the YukiNoaAPI plug-in and are removed once the
 * wait ends; the wait is parked so the stand-in server does not count it as running work.
 */
package pers.tany.yukinoaapi.realizationpart.player;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import standin.StandInServer;

/**
 * One question put to a player in chat.
 */
public class Ask {

    /** Why the wait ended. */
    public enum Reason {
        /** The player typed an answer. */
        ANSWER,
        /** The player left (with quit-close on), or the wait was interrupted. */
        CLOSE;

        /** @return true when the player answered */
        public boolean isAnswer() {
            return this == ANSWER;
        }
    }

    private final UUID playerId;
    private final CompletableFuture<String> answer = new CompletableFuture<>();
    private final Listener listener = new Listener() {
        @EventHandler
        public void onChat(AsyncPlayerChatEvent event) {
            if (event.getPlayer().getUniqueId().equals(playerId) && !answer.isDone()) {
                event.setCancelled(true);
                finish(event.getMessage());
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            if (quitClose && event.getPlayer().getUniqueId().equals(playerId) && !answer.isDone()) {
                finish(null);
            }
        }
    };
    private final CountDownLatch resumed = new CountDownLatch(1);
    private volatile boolean quitClose;
    private Reason reason;
    private String text;

    /** Starts listening for the player's next chat line. */
    public Ask(Player player) {
        this.playerId = player.getUniqueId();
        Bukkit.getPluginManager().registerEvents(listener, Bukkit.getPluginManager().getPlugin("YukiNoaAPI"));
    }

    /**
     * Ends the wait; the event returns once the waiting thread runs again (up to a second), so
     * the server counts that thread as busy before it settles after the chat or quit.
     */
    private void finish(String line) {
        answer.complete(line);
        try {
            resumed.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** When true, the wait ends (not answered) if the player leaves. */
    public void setQuitClose(boolean quitClose) {
        this.quitClose = quitClose;
    }

    /** Blocks until the player answers or the wait is closed. */
    public Reason getReason() {
        if (reason == null) {
            try {
                text = StandInServer.parked(answer::get);
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                text = null;
            }
            resumed.countDown();
            HandlerList.unregisterAll(listener);
            reason = text != null ? Reason.ANSWER : Reason.CLOSE;
        }
        return reason;
    }

    /** @return the typed line, or null when the player did not answer */
    public String getAnswer() {
        getReason();
        return text;
    }
}
