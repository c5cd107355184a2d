/*
 * Creates and owns a one-connection HikariCP pool over the SQLite file data.db in the plugin data
 * folder, and builds the schema on startup. initialize must be called before getConnection, which
 * throws when the pool is missing or closed. close shuts the pool down, and isAvailable reports
 * whether it is still open. Schema setup can run repeatedly: tables and indexes use IF NOT EXISTS,
 * newer gift_packs columns are added when absent, and unset sort_order values are filled from
 * rowid.
 */
package com.caldato.giftpack.database;

import com.caldato.giftpack.GiftPack;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 数据库管理器 - 使用 SQLite 存储礼包和玩家数据
 */
public class DatabaseManager {
    
    private GiftPack plugin;
    /**
     * Null until initialize creates the pool, and stays null if pool creation throws; closed again
     * when the schema fails. isAvailable and getConnection both check for this.
     */
    private HikariDataSource dataSource;
    private File databaseFile;
    
    public DatabaseManager(GiftPack plugin) {
        this.plugin = plugin;
        // The path is fixed here. The SQLite driver creates the file on the first connection if it
        // does not exist.
        this.databaseFile = new File(plugin.getDataFolder(), "data.db");
    }
    
    /**
     * 初始化数据库连接池
     */
    public void initialize() {
        try {
            // 确保数据文件夹存在
            if (!plugin.getDataFolder().exists()) {
                // The SQLite driver cannot create data.db when its parent folder is missing.
                plugin.getDataFolder().mkdirs();
            }
            
            // 配置 HikariCP 连接池
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            config.setDriverClassName("org.sqlite.JDBC");
            // A single connection serializes all database work, which suits SQLite's single
            // writer. Concurrent callers wait for it, up to the connection timeout.
            config.setMaximumPoolSize(1); // SQLite 使用单连接
            config.setMinimumIdle(1);
            // Values are in milliseconds: 30 s to wait for the connection, 10 min idle time, and a
            // 30 min maximum lifetime before the pool replaces the connection.
            config.setConnectionTimeout(30000);
            config.setIdleTimeout(600000);
            config.setMaxLifetime(1800000);
            config.setConnectionTestQuery("SELECT 1");
            config.setPoolName("GiftPack-Pool");
            
            // Creating the data source starts the pool. createTables needs this because it borrows
            // its connection through getConnection.
            dataSource = new HikariDataSource(config);
            
            // 创建表结构
            createTables();
            
            plugin.sendMessage("§7[§6GiftPack§7] §aDatabase initialized successfully");
        } catch (Exception e) {
            // Failures are logged rather than rethrown, so startup continues and later
            // getConnection calls throw instead; a pool whose schema failed is closed, so
            // isAvailable reports false.
            plugin.sendError("Failed to initialize database: " + e.getMessage());
            e.printStackTrace();
            close();
        }
    }
    
    /**
     * 创建数据库表
     */
    private void createTables() throws SQLException {
        // 礼包表
        String createGiftPacksTable = "CREATE TABLE IF NOT EXISTS gift_packs (" +
            "name TEXT PRIMARY KEY," +
            "color TEXT NOT NULL," +
            "type TEXT NOT NULL," +
            "icon TEXT," +
            "other_icon TEXT," +
            "enable_message INTEGER NOT NULL," +
            "message TEXT," +
            "number INTEGER NOT NULL," +
            "cooling INTEGER NOT NULL," +
            "space INTEGER NOT NULL," +
            "lore TEXT," +
            "item_list TEXT NOT NULL," +
            "money INTEGER DEFAULT 0," +
            "exp INTEGER DEFAULT 0," +
            "level INTEGER DEFAULT 0," +
            "sort_order INTEGER DEFAULT 0," +
            "expire_time TEXT DEFAULT NULL" +
            ")";
        
        // 玩家数据表（记录玩家领取次数和冷却时间）
        String createPlayerDataTable = "CREATE TABLE IF NOT EXISTS player_gift_data (" +
            "player_name TEXT NOT NULL," +
            "gift_name TEXT NOT NULL," +
            "receive_count INTEGER DEFAULT 0," +
            "cooling_time TEXT," +
            "PRIMARY KEY (player_name, gift_name)" +
            ")";
        
        // 兑换码表
        String createRedemptionCodesTable = "CREATE TABLE IF NOT EXISTS redemption_codes (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "gift_name TEXT NOT NULL," +
            "code TEXT NOT NULL UNIQUE" +
            ")";
        
        // 玩家设置表
        String createPlayerSettingsTable = "CREATE TABLE IF NOT EXISTS player_settings (" +
            "player_name TEXT NOT NULL," +
            "setting_key TEXT NOT NULL," +
            "setting_value TEXT NOT NULL," +
            "PRIMARY KEY (player_name, setting_key)" +
            ")";
        
        // 插件状态表
        String createPluginStateTable = "CREATE TABLE IF NOT EXISTS plugin_state (" +
            "state_key TEXT PRIMARY KEY," +
            "state_value TEXT NOT NULL" +
            ")";
        
        // 创建索引
        String createPlayerIndex = "CREATE INDEX IF NOT EXISTS idx_player_name ON player_gift_data(player_name)";
        String createGiftIndex = "CREATE INDEX IF NOT EXISTS idx_gift_name ON player_gift_data(gift_name)";
        String createCodeIndex = "CREATE INDEX IF NOT EXISTS idx_code ON redemption_codes(code)";
        
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // Tables are created before the indexes that depend on them and before the column
            // migrations below.
            stmt.execute(createGiftPacksTable);
            stmt.execute(createPlayerDataTable);
            stmt.execute(createRedemptionCodesTable);
            stmt.execute(createPlayerSettingsTable);
            stmt.execute(createPluginStateTable);
            stmt.execute(createPlayerIndex);
            stmt.execute(createGiftIndex);
            stmt.execute(createCodeIndex);
            
            // 迁移：添加新字段（如果不存在）
            tryAddColumn(stmt, "gift_packs", "sort_order", "INTEGER DEFAULT 0");
            // Databases made before these columns existed gain them here, and on newer ones the
            // ALTER fails quietly. Every row whose sort_order is 0 then takes its rowid, for
            // example three packs with rowids 1, 2 and 3 get orders 1, 2 and 3. This runs at every
            // startup, so any row stored with 0 is renumbered the same way.
            tryAddColumn(stmt, "gift_packs", "expire_time", "TEXT DEFAULT NULL");
            
            // 初始化旧数据的 sort_order（按 rowid 顺序）
            stmt.execute("UPDATE gift_packs SET sort_order = rowid WHERE sort_order = 0");
            
            plugin.sendMessage("§7[§6GiftPack§7] §7Database tables created/verified");
        } catch (SQLException e) {
            plugin.sendError("Failed to create database tables: " + e.getMessage());
            throw e;
        }
    }
    
    /**
     * Adds a column and swallows any SQLException, because SQLite has no ADD COLUMN IF NOT EXISTS
     * and a duplicate column raises one. Success is logged only when the column was really added.
     * Table and column names are concatenated into the SQL, so callers pass only fixed internal
     * names.
     */
    private void tryAddColumn(Statement stmt, String table, String column, String definition) {
        try {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
            plugin.sendMessage("§7[§6GiftPack§7] §7Added " + column + " column to " + table);
        } catch (SQLException e) {
            // 字段已存在或其他错误
        }
    }
    
    /**
     * 获取数据库连接
     */
    public Connection getConnection() throws SQLException {
        // Each call borrows the pool's only connection. Callers must close it, for example with
        // try-with-resources, or the next caller waits up to 30 s and then gets an SQLException.
        if (dataSource != null && !dataSource.isClosed()) {
            return dataSource.getConnection();
        }
        throw new SQLException("Database connection pool is not initialized");
    }
    
    /**
     * 关闭连接池
     */
    public void close() {
        // Guarded so that calling close twice, or before initialize, does nothing.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.sendMessage("§7[§6GiftPack§7] §7Database connection pool closed");
        }
    }
    
    /**
     * 检查数据库是否可用
     */
    public boolean isAvailable() {
        // True only between a successful initialize and close.
        return dataSource != null && !dataSource.isClosed();
    }
}
