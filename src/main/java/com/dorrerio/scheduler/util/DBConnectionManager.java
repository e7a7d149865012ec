/*
 * Lazily builds one shared Apache Commons DBCP pool of PostgreSQL connections on the local host
 * and hands out connections from it. The first getConnection call reads overrides from Config into
 * the static settings and then builds the pool from them. Later calls borrow from that same pool,
 * so settings changed in Config afterwards are not picked up by it.
 */
package com.dorrerio.scheduler.util;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;

import pac1.Bean.Config;

public class DBConnectionManager  {
	
    /**
     * Null until the first getConnection call; the null check there is what triggers reading the
     * configuration and building the pool.
     */
    private static BasicDataSource bds;
    private static String port = "5432"; // pgsql port
    private static String username = "scheduser"; // pgsql username
    private static String password = "";  // pgsql password
    /**
     * Milliseconds; used both as the longest wait for a free connection and as the interval
     * between idle-eviction runs, so the default of 60000 means one minute for each.
     */
    private static long connectiontimeout = 60000;  // connection timeout
    private static int activeconnection = 8; // active connection
    /**
     * Seconds, the unit DBCP's removeAbandonedTimeout expects.
     */
    private static int abandonedconnection = 60; // abandoned connection timeout
    
    /**
     * Function to configure data source.
     */
    private static void configureDataSource() {
    	Log.debugLog("DBConnectionManager", "configureDataSource", "", "", "method called and configurations:- "+" port: "+port+",username: "+username+",connectiontimeout: "+connectiontimeout+",activeconnection: "+activeconnection);
       try{
       		bds = new BasicDataSource();
       		bds.setDriverClassName("org.postgresql.Driver");
            bds.setUrl("jdbc:postgresql://127.0.0.1:"+port+"/test");
            bds.setUsername(username);
            bds.setPassword(password);
            bds.setMaxWait(connectiontimeout);
            bds.setMaxActive(activeconnection);
            // With no idle connections allowed, a connection handed back to the pool is closed
            // instead of kept for reuse.
            bds.setMaxIdle(0);
            bds.setTimeBetweenEvictionRunsMillis(connectiontimeout);
            bds.setRemoveAbandoned(true);
            bds.setRemoveAbandonedTimeout(abandonedconnection);
        }catch(Exception e){
        	Log.stackTraceLog("DBConnectionManager", "configureDataSource", "", "", "Exception: ", e);
        }
    }
    /**
     * parse pgsql values from the configuration, keeping defaults for empty ones
     */
    private static void parseConfigureDataSource() {

         // Each key keeps its default when its value is blank after trimming. Numeric keys go
         // through Long.valueOf or Integer.valueOf, which throw NumberFormatException on
         // non-numeric text and so abort getConnection before the pool exists.
         String _port = Config.getValue("pgsql.port"); 
         if (!_port.trim().equals("")) 
            port = _port;
         String _username = Config.getValue("pgsql.username"); 
         if (!_username.trim().equals("")) 
            username = _username;
         String _password = Config.getValue("pgsql.password"); 
         if (!_password.trim().equals("")) 
            password = _password;
         String _connectiontimeout = Config.getValue("pgsql.connectiontimeout"); 
         if (!_connectiontimeout.trim().equals("")) 
          connectiontimeout = Long.valueOf(_connectiontimeout);  
         String _activeconnection = Config.getValue("pgsql.activeconnection"); 
         if (!_activeconnection.trim().equals("")) 
          activeconnection = Integer.valueOf(_activeconnection);
         String _abandonedconnection = Config.getValue("pgsql.abandonedconnection"); 
         if (!_abandonedconnection.trim().equals(""))
           abandonedconnection = Integer.valueOf(_abandonedconnection);  
    }
    
    /**
     * Function to get connection between java and dbms
     * 
     * @return java.sql.Connection object
     * @throws SQLException
     */
    public static synchronized Connection getConnection() throws SQLException {
        Connection con = null;
        Log.debugLog("DBConnectionManager", "getConnection", "", "", "method called.");
        	// getConnection is synchronized, so the null check and the build form one step and
        	// concurrent first callers create a single pool.
        	if(bds != null){
        		Log.debugLogAlways("DBConnectionManager", "getConnection", "", "", "max active: "+bds.getMaxActive()+", current active: "+bds.getNumActive());
        		con = bds.getConnection();
        	}else{
                // Parsing must run before configureDataSource, which reads the static fields that
                // parsing sets.
                parseConfigureDataSource();
                configureDataSource();
                con = bds.getConnection();
            }
        return con;
    }
}
