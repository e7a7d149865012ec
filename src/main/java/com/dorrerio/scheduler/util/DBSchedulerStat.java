/*
 * Stores and reads scheduler tasks and their report settings in two database tables,
 * `schedulertask_` and `reporttable_`, each followed by a suffix taken from the working directory.
 * Each public method gets a connection from DBConnectionManager, runs one statement, and releases
 * the connection, statement and result set in closeDBResources. Text values go through
 * bindLiteral, which first runs decodeLiteral on them. Read methods return rows either as
 * pipe-joined strings or as json-simple objects. Some methods also run an init script through
 * executeShellCmd, and sendEmailWithAttachments mails a single file over authenticated SMTP.
 */
package com.dorrerio.scheduler.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class DBSchedulerStat
{
  private String className = DBSchedulerStat.class.getSimpleName() ;
  /**
   * Cached table-name suffix. While it is blank, getTableSuffix recomputes it on each call.
   */
  private String suffixName = "";


  /**
   * Builds the suffix from the last path segment of NS_WDIR, or uses "work" when the variable is
   * unset. For example, NS_WDIR=/home/ns/work2 gives "work2", so queries use schedulertask_work2
   * and reporttable_work2. If NS_WDIR ends in "/", the suffix comes out empty and is recomputed on
   * the next call.
   */
  private String getTableSuffix() {

    if (suffixName.trim().equals("")) {

       String workDir = System.getenv("NS_WDIR");

       if (workDir == null) {
           suffixName = "work";
       }else {

           // lastIndexOf returns -1 when there is no slash, so substring(0) keeps the whole value
           // as the suffix.
           int dirIndex = workDir.lastIndexOf("/");
           suffixName = workDir.substring(dirIndex+1);
       }
    }
      return suffixName;
  }

  /**
   * String.valueOf turns any value into text, so a null argument is bound as the four characters
   * "null", not as SQL NULL. Numbers such as ff1 are bound as their decimal text. The result is
   * passed with the generic Types.OTHER code rather than a Java type.
   */
  private void bindLiteral(PreparedStatement stmt, int index, Object value, boolean escapeString) throws SQLException {
    stmt.setObject(index, decodeLiteral(String.valueOf(value), escapeString), Types.OTHER);
  }

  private String decodeLiteral(String s, boolean escapeString) throws SQLException {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Checked before the backslash case, so '' collapses even when escaping is off.
      if (c == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
        sb.append('\'');
        i++;
      } else if (!escapeString || c != '\\' || i + 1 >= s.length()) {
        sb.append(c);
      } else {
        char e = s.charAt(++i);
        // For hex forms the digits start after the letter. For octal, the first digit is the
        // character just read, so start points back at it.
        int radix = 16, max = 0, start = i + 1;
        if (e >= '0' && e <= '7') { radix = 8; max = 3; start = i; }
        else if (e == 'x') max = 2;
        else if (e == 'u') max = 4;
        else if (e == 'U') max = 8;
        int end = start;
        while (end < s.length() && end - start < max && Character.digit(s.charAt(end), radix) >= 0) end++;
        // If no digits were found, for example "\x" followed by a non-hex character, the letter
        // falls through to the switch and "x" is kept literally.
        if (end > start) {
          long code = Long.parseLong(s.substring(start, end), radix);
          // Only \U can reach this limit. For example, \UFFFFFFFF parses to 4294967295, which is
          // above 0x10FFFF and rejects the whole string.
          if (code > Character.MAX_CODE_POINT) throw new SQLException("Invalid escape sequence in: " + s);
          sb.appendCodePoint((int) code);
          // Set to end-1 because the for loop's i++ then lands on the first character after the
          // digits.
          i = end - 1;
        } else {
          switch (e) {
            case 'b': sb.append('\b'); break;
            case 'f': sb.append('\f'); break;
            case 'n': sb.append('\n'); break;
            case 'r': sb.append('\r'); break;
            case 't': sb.append('\t'); break;
            default: sb.append(e);
          }
        }
      }
    }
    return sb.toString();
  }

  /**
   * Splits text such as 'Excel Report','Word Report' into its quoted items, here [Excel Report,
   * Word Report]. Commas and whitespace between items are skipped, and a doubled quote inside an
   * item yields one quote. An empty string gives an empty list. Any unquoted character or an
   * unterminated item throws SQLException.
   */
  private ArrayList<String> parseLiteralList(String list) throws SQLException {
    ArrayList<String> values = new ArrayList<String>();
    int i = 0, n = list.length();
    while (i < n) {
      char c = list.charAt(i);
      if (c == ',' || Character.isWhitespace(c)) { i++; continue; }
      if (c != '\'') throw new SQLException("Invalid value list: " + list);
      StringBuilder sb = new StringBuilder();
      i++;
      while (true) {
        if (i >= n) throw new SQLException("Invalid value list: " + list);
        char ch = list.charAt(i++);
        // A quote followed by another quote is an escaped quote. A single quote ends the item.
        if (ch != '\'') sb.append(ch);
        else if (i < n && list.charAt(i) == '\'') { sb.append('\''); i++; }
        else break;
      }
      values.add(sb.toString());
    }
    return values;
  }

  /**
   * Accepts null for any of the three. One try covers every close call, so the first SQLException
   * is logged and not rethrown, and any close call after it is not made.
   */
  private void closeDBResources(Connection con, PreparedStatement stmt, ResultSet rs){

    Log.debugLog(className,"closeDBResources","","","Method Start");
    try {
         if (stmt != null) {
               stmt.close();
             }

         if (rs != null) {
             rs.close();
         }

      if (con != null) {
         if(!con.isClosed()){
            con.close();
          }
      }
    } catch (SQLException e) {
      Log.stackTraceLog(className,"closeDBResources","","","Exception : ",e);
    }
  }

  /**
   * Inserts one task row and returns its generated key, read as an int from the first key column.
   * It returns -1 when no key comes back or when any exception is logged.
   */
  public int addTask(String cron , String taskName , String expiryTime, String time , String disable, String comment)
  {
    Log.debugLog(className,"addTask","","","Method Start and args - cron: " + cron +  ",taskName: " + taskName + ",expiryTime: " + expiryTime + ",time: " + time +",disable: " + disable +",comment: " + comment);
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = DBConnectionManager.getConnection();
      stmt = con.prepareStatement("insert into schedulertask_" + getTableSuffix() + "(cronstring,taskname,expirytime,schedule,disable,comments) values (?,?,?,?,?,?) ", Statement.RETURN_GENERATED_KEYS);
      bindLiteral(stmt, 1, cron, false);
      bindLiteral(stmt, 2, taskName, false);
      bindLiteral(stmt, 3, expiryTime, false);
      bindLiteral(stmt, 4, time, false);
      bindLiteral(stmt, 5, disable, false);
      // Only the comment column is decoded with escapeString true, so backslash sequences typed in
      // a comment are stored as the characters they encode.
      bindLiteral(stmt, 6, comment, true);
      stmt.executeUpdate();
      rs = stmt.getGeneratedKeys();
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (SQLException e) {
      Log.stackTraceLog(className,"addTask","","","Exception: ",e);
      return -1;
    }catch (Exception e) {
      Log.stackTraceLog(className,"addTask","","","Exception: ",e);
      return -1;
    }finally{

      closeDBResources(con, stmt, rs);
    }
    return -1;
  }

  /**
   * Defaults ff1 to the current time in milliseconds and status to "scheduled".
   */
  public int addTaskForReports(String cron , String taskName , String expiryTime, String time , String disable, String comment)
  {
    return addTaskForReports(cron, taskName, expiryTime,  time , disable,  comment, System.currentTimeMillis(), "scheduled");
  }

  /**
   * Inserts a report task with the given ff1 and status and returns the generated key, or -1. A
   * null status is written as a SQL null literal, not as a bound value.
   */
  public int addTaskForReports(String cron , String taskName , String expiryTime, String time , String disable, String comment, long ff1Value, String status)
  {
    Log.debugLog(className,"addTaskForReports","","","Method Start and args - cron: " + cron +  ",taskName: " + taskName + ",expiryTime: " + expiryTime + ",time: " + time + ",status: "+ status + ",disable: " + disable +",comment: " + comment);
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = DBConnectionManager.getConnection();
      // The two statements differ only in the status slot, so the null case has seven placeholders
      // instead of eight.
      if(status==null)
        stmt = con.prepareStatement("insert into schedulertask_" + getTableSuffix() + "(cronstring,ff1,taskname,expirytime,schedule,status,disable,comments) values (?,?,?,?,?,null,?,?) ", Statement.RETURN_GENERATED_KEYS);
      else
      stmt = con.prepareStatement("insert into schedulertask_" + getTableSuffix() + "(cronstring,ff1,taskname,expirytime,schedule,status,disable,comments) values (?,?,?,?,?,?,?,?) ", Statement.RETURN_GENERATED_KEYS);
      // A running index keeps the bind positions aligned in both forms. With a null status,
      // disable goes to position 6 and comment to 7; otherwise they go to 7 and 8.
      int index = 1;
      bindLiteral(stmt, index++, cron, false);
      bindLiteral(stmt, index++, ff1Value, false);
      bindLiteral(stmt, index++, taskName, false);
      bindLiteral(stmt, index++, expiryTime, false);
      bindLiteral(stmt, index++, time, false);
      if(status!=null)
        bindLiteral(stmt, index++, status, false);
      bindLiteral(stmt, index++, disable, false);
      bindLiteral(stmt, index++, comment, true);
      stmt.executeUpdate();
      rs = stmt.getGeneratedKeys();
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (SQLException e) {
      Log.stackTraceLog(className,"addTaskForReports","","","Exception: ",e);
      return -1;
    }catch (Exception e) {
      Log.stackTraceLog(className,"addTaskForReports","","","Exception: ",e);
      return -1;
    }finally{

      closeDBResources(con, stmt, rs);
    }
    return -1;
  }

  /**
   * Runs the same insert as addTask and returns the generated key or -1. Its log lines use the
   * name addTask.
   */
  public int addRunCmdTask(String cron , String taskName , String expiryTime, String time , String disable, String comment)
  {
    Log.debugLog(className,"addTask","","","Method Start and args - cron: " + cron +  ",taskName: " + taskName + ",expiryTime: " + expiryTime + ",time: " + time +",disable: " + disable +",comment: " + comment);
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = DBConnectionManager.getConnection();
      stmt = con.prepareStatement("insert into schedulertask_" + getTableSuffix() + "(cronstring,taskname,expirytime,schedule,disable,comments) values (?,?,?,?,?,?) ", Statement.RETURN_GENERATED_KEYS);
      bindLiteral(stmt, 1, cron, false);
      bindLiteral(stmt, 2, taskName, false);
      bindLiteral(stmt, 3, expiryTime, false);
      bindLiteral(stmt, 4, time, false);
      bindLiteral(stmt, 5, disable, false);
      bindLiteral(stmt, 6, comment, true);
      stmt.executeUpdate();
      rs = stmt.getGeneratedKeys();
      if (rs.next()) {
        return rs.getInt(1);
      }
    } catch (SQLException e) {
      Log.stackTraceLog(className,"addTask","","","Exception: ",e);
      return -1;
    }catch (Exception e) {
      Log.stackTraceLog(className,"addTask","","","Exception: ",e);
      return -1;
    }finally{

      closeDBResources(con, stmt, rs);
    }
    return -1;
  }

  /**
   * Stamps ff1 with the current time in milliseconds.
   */
  public boolean updateTask(int taskId , String cron , String taskName , String expiryTime, String time , String disable, String comment)
  {
    return updateTask(taskId,cron,taskName,expiryTime,time,disable,comment,System.currentTimeMillis()) ;

  }

  /**
   * Rewrites every editable column of the row with this taskid and always clears status to null.
   * It returns true whenever no SQLException occurs, including when no row matched, since the
   * update count is not checked.
   */
  public boolean updateTask(int taskId , String cron , String taskName , String expiryTime, String time, String disable, String comment, long ff1Value)
  {
    Log.debugLog(className,"updateTask","","","Method Start and args - taskid: " + taskId + ",cron: " + cron + ",taskName: " + taskName + ",expiryTime: " + expiryTime + ",time: " + time + ",disable: " + disable +",comment: " + comment);
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = DBConnectionManager.getConnection();
      stmt = con.prepareStatement("update schedulertask_" + getTableSuffix() + " set cronstring=?,taskname=?,expirytime=?, status=null,schedule=?,disable=?,comments=?,ff1=? where taskid = ?");
      bindLiteral(stmt, 1, cron, false);
      bindLiteral(stmt, 2, taskName, false);
      bindLiteral(stmt, 3, expiryTime, false);
      bindLiteral(stmt, 4, time, false);
      bindLiteral(stmt, 5, disable, false);
      bindLiteral(stmt, 6, comment, true);
      bindLiteral(stmt, 7, ff1Value, false);
      stmt.setInt(8, taskId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      Log.stackTraceLog(className,"updateTask","","","Exception: ",e);
      return false;
    }finally{
    closeDBResources(con, stmt, rs);
    }
      return true;
  }

  /**
   * reportType is either empty, a quoted name list understood by parseLiteralList, or the fixed
   * six-report prefix followed by "true" or "false". Each kept row becomes nine pipe-joined fields
   * taken by column position. On SQLException, the rows gathered so far are returned.
   */
  public ArrayList<String> getTasks(String reportType) {
//List of String containing data of either all tasks(schedule,excel report,pdf etc) or any particular type(excel,pdf) of task
//based on data contained in reportType string.

    Log.debugLog(className,"getTasks","","","Method Start and report Type: "+ reportType);

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    ArrayList<String> tasks = new ArrayList<String>();

    try {
      String str = "";
      // str holds whatever follows the fixed prefix. For example, prefix plus "true" gives str
      // "true", and a reportType without the prefix leaves str empty.
      if(reportType.startsWith("'Excel Report','Word Report','Html Report','Alert DigestEXCEL Report','Alert DigestWORD Report','Alert DigestPDF Report'"))
      {
         str=reportType.replace("'Excel Report','Word Report','Html Report','Alert DigestEXCEL Report','Alert DigestWORD Report','Alert DigestPDF Report'", "");
      }
      con = DBConnectionManager.getConnection();
        String query = "select * from schedulertask_" + getTableSuffix();
      ArrayList<String> values = new ArrayList<String>();
      // These types must name exactly one quoted value. That value is bound to a LIKE pattern, so
      // any % or _ in it acts as a wildcard.
      if(reportType.indexOf("Run Command") > -1 || reportType.indexOf("Scenario Schedule") > -1 || reportType.indexOf("Testsuite Schedule") > -1)
      {
        values = parseLiteralList(reportType);
        if(values.size() != 1)
          throw new SQLException("Invalid report type: " + reportType);
        query += " where taskname LIKE ?";
      }
      else
      {
    // An empty reportType adds no WHERE clause and lists every task.
    if(!reportType.equals("") && reportType.indexOf("Run Command") == -1)
    {
      // The prefix-plus-flag form matches every task name containing " Report". The row loop then
      // filters on the ",true" marker.
      if(str.length() > 0 && (str.equals("true") || str.equals("false")))
        query += " where taskname LIKE '% Report%'";
      else
      {
        // Otherwise each quoted name gets its own placeholder. For example, three names give "IN
        // (?,?,?)".
        values = parseLiteralList(reportType);
        StringBuilder placeholders = new StringBuilder();
        for(int i = 0; i < values.size(); i++)
          placeholders.append(i == 0 ? "?" : ",?");
        query += " where taskname IN ("+placeholders+")";
      }
    }

      }
      Log.debugLog(className,"getTasks","","","getTasks query: "+ query);

      stmt = con.prepareStatement(query);
      // Positions follow the list order, so values[0] binds to ?1.
      for(int i = 0; i < values.size(); i++)
        stmt.setObject(i + 1, values.get(i), Types.OTHER);
      rs = stmt.executeQuery();
      while (rs.next()) {
          // With str "true", only rows whose third column contains ",true" are kept.
          if( (str.length() > 0) && (str.equals("true")) && (rs.getString(3).indexOf(",true") == -1) )
          {
            continue;
          }
         // With any other non-empty str, rows carrying ",true" are dropped.
         if( (str.length() > 0) && (str.equals("true") == false) && (rs.getString(3).indexOf(",true") > -1) )
         {
           continue;
         }
        else if( (str.length() > 0) && (str.equals("true")) && (rs.getString(3).indexOf(",true") > -1))
        {
        tasks.add(rs.getInt(1)+ "|" + rs.getString(2)+ "|" +rs.getString(3).replace(",true", "")+ "|" +rs.getString(4)+ "|" +rs.getString(5)+ "|" +rs.getString(6)+"|"+rs.getString(7)+"|"+rs.getString(8)+"|"+rs.getLong(9));
        }
        else if( rs.getString(9) != null && !rs.getString(9).equals("null"))
          {
          tasks.add(rs.getInt(1)+ "|" + rs.getString(2)+ "|" +rs.getString(3)+ "|" +rs.getString(4)+ "|" +rs.getString(5)+ "|" +rs.getString(6)+"|"+rs.getString(7)+"|"+rs.getString(8)+"|"+rs.getLong(9));
          }
        else
        {
          tasks.add(rs.getInt(1)+ "|" + rs.getString(2)+ "|" +rs.getString(3)+ "|" +rs.getString(4)+ "|" +rs.getString(5)+ "|" +rs.getString(6)+"|"+rs.getString(7)+"|"+rs.getString(8)+"|0");
        }
      }
    } catch (SQLException e) {
      Log.stackTraceLog(className,"getTasks","","","Exception: ",e);
      return tasks;
    }finally{
    closeDBResources(con, stmt, rs);
    }
    return tasks;
  }

  /**
   * Returns each report row's template name, taken from column 7 and joined with "|". An empty
   * table gives "". On SQLException, the names gathered so far are returned.
   */
  public String getUsedTemplates() {
//String type  containing list of all templates used in scheduled reports/reports.

       Log.debugLog(className,"getUsedTemplates","","","Method called");

       Connection con = null;
       PreparedStatement stmt = null;
       ResultSet rs = null;

       String templates= "";

       try {
              con = DBConnectionManager.getConnection();
              stmt = con.prepareStatement("select * from reporttable_"+getTableSuffix() );
              rs = stmt.executeQuery();
              int i=0;
              // The counter only decides whether a "|" separator is needed before the next name.
              while (rs.next()) {
                if(i==0)
                templates = extractTemplateFromCrq(rs.getString(7));
                else
                templates += "|"+extractTemplateFromCrq(rs.getString(7));

                i++;
              }

         } catch (SQLException e) {
              Log.stackTraceLog(className,"getUsedTemplates","","","Exception: ",e);
              return templates;
         } finally{
             closeDBResources(con, stmt, rs);
         }

      return templates;
  }

  /**
   * Returns the templateName value from the stored JSON text. It returns "" when the text cannot
   * be parsed, and null when the key is absent.
   */
  public String extractTemplateFromCrq(String crqObj){
//Extracts name of template from crqObj of each(report/scheduled) tuple.
    String ret="";
    try{
         // Every single quote becomes a double quote first, so text stored with single-quoted keys
         // and strings can be parsed as JSON.
         crqObj = crqObj.replaceAll("'", "\"");
         JSONParser parser = new JSONParser();
         JSONObject obj = (JSONObject)parser.parse(crqObj);
         ret =  (String) obj.get("templateName");
      }catch(ParseException e){
            Log.stackTraceLog(className,"extractTemplateFromCrq","","","Exception: ",e);
      }
      return ret;
  }

  /**
   * Builds nine pipe-joined fields, with columns 1 and 2 read as ints. If several rows match, the
   * last one wins, and no match gives "".
   */
  public String getReportTaskInfo(int id)
  {
//Returns the report entry of the given task from the table named reporttable_suffixName.

    Log.debugLog(className,"getReportTaskInfo","","","Method Start and id: "+id);

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String task = "";
    Log.debugLog(className,"getReportTaskInfo","","","Method starts and id -"+id);

    try {
      con = DBConnectionManager.getConnection();
      stmt = con.prepareStatement("select * from reporttable_"+ getTableSuffix() + " where taskid="+id);
      rs = stmt.executeQuery();
      while (rs.next()) {
         task = rs.getInt(1)+ "|" + rs.getInt(2)+ "|" +rs.getString(3)+ "|" +rs.getString(4)+ "|" +rs.getString(5)+ "|" +rs.getString(6)+"|"+rs.getString(7)+"|"+rs.getString(8)+"|"+rs.getString(9);
      }
    } catch (SQLException e) {
      Log.stackTraceLog(className,"getReportTaskInfo","","","Exception: ",e);
      return task;
    }finally{
    closeDBResources(con, stmt, rs);
    }
    return task;
  }

  /**
   * Removes the scheduler row, then for report-like types also removes the matching reporttable
   * row. If the first delete throws, the method returns early and the report row is left in place.
   */
  public void deleteTask(int id, String type){

//Deletes record from schedulertask_suffixName table.

    Log.debugLog(className,"deleteTask","","","Method starts and id -"+id+",and type-"+type);
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = DBConnectionManager.getConnection();
       stmt = con.prepareStatement("delete from schedulertask_"+getTableSuffix()+" where taskid="+id);
       stmt.executeUpdate();
    } catch (SQLException e) {
       Log.stackTraceLog(className,"delete Task","","","Exception: ",e);
       return;
    }finally{
         closeDBResources(con, stmt, rs);
    }
      // Runs after the finally block has closed the first connection, so deleteTaskReport opens
      // its own. The last two types match anywhere in the string; the rest must match exactly.
      if(type.equals("report") || type.equals("Excel Report") || type.equals("Word Report")|| type.equals("Html Report") || type.equals("Run Command") ||type.indexOf("Scenario Schedule") > -1 || type.indexOf("Testsuite Schedule") > -1)
      {
           deleteTaskReport(id);
      }
  }

    /**
     * Errors are only logged, so callers cannot tell whether a row was removed.
     */
    public void deleteTaskReport(int id){

      Log.debugLog(className,"deleteTaskReport","","","Method starts and id- "+id);
      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
//Deletes record from reporttable_suffixName table.
      try {
          con = DBConnectionManager.getConnection();
          stmt = con.prepareStatement("delete from reporttable_"+getTableSuffix()+" where taskid="+id);
          stmt.executeUpdate();
      } catch (SQLException e) {
          Log.stackTraceLog(className,"deleteTaskReport","","","Exception: ",e);
      } finally{
      closeDBResources(con, stmt, rs);
      }
      return;
    }

    /**
     * The value is bound as text through bindLiteral. True means no SQLException, not that a row
     * changed.
     */
    public boolean disableEnableTask(int id, String disable){
//Sets the disable column to disable (true/false).

      Log.debugLog(className,"disableEnableTask","","","Method starts and args - id: "+id+",disable: "+disable );
      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
            con = DBConnectionManager.getConnection();
            stmt = con.prepareStatement("update schedulertask_"+getTableSuffix()+" set disable = ? where taskid="+id);
            bindLiteral(stmt, 1, disable, false);
            stmt.executeUpdate();
          } catch (SQLException e) {
            Log.stackTraceLog(className,"disableEnableTask","","","Exception: ",e);
            return false;
          } finally {
            closeDBResources(con, stmt, rs);
          }
      return true;
    }

    /**
     * Inserts the report settings held in the JSON object and returns the string "true" or
     * "false". A missing "mail" or "crqObj" key throws inside toString and yields "false".
     */
    public String insertNVReport(JSONObject data)
  {
    Log.debugLog(className,"insertNVReport","","","Method starts and jsonData: "+ data);

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    String status = "false";
    try {
      con = DBConnectionManager.getConnection();
      String insert = "insert into reporttable_"+getTableSuffix()+"(taskid,reporttype,format,datatime,mailobj,crqobj,bucket,reporttime) values(?,?,?,?,?,?,?,?)";
      Log.debugLogAlways(className,"insertNVReport(insert)","","","Query - "+insert);
      stmt = con.prepareStatement(insert);
      bindLiteral(stmt, 1, data.get("taskid"), false);
      bindLiteral(stmt, 2, data.get("reportType"), false);
      bindLiteral(stmt, 3, data.get("format"), false);
      bindLiteral(stmt, 4, data.get("dataTime"), false);
      // Each ' becomes \' here, and escape decoding turns \' back into ', so quotes come through
      // unchanged. Decoding also turns other backslash escapes, such as the \" that JSON toString
      // writes inside values, into plain characters. getNVReport re-escapes those quotes when it
      // reads the row back.
      bindLiteral(stmt, 5, data.get("mail").toString().replaceAll("'", "\\\\'"), true);
      bindLiteral(stmt, 6, data.get("crqObj").toString(), false);
      bindLiteral(stmt, 7, data.get("bucket"), false);
      // dataTime fills both the datatime and reporttime columns.
      bindLiteral(stmt, 8, data.get("dataTime"), false);
      stmt.executeUpdate();
      status = "true" ;
    } catch (Exception e) {
      Log.stackTraceLog(className,"insertNVReport","","","Exception: ",e);
      return status;
    } finally {
      closeDBResources(con, stmt, rs);
    }
    return status;
  }

  /**
   * Same encoding as insertNVReport, applied to the row with the given taskid. It returns false on
   * any exception, including a missing "mail" key.
   */
  public boolean updateNVReport(JSONObject data){
    Log.debugLog(className,"updateNVReport","","","Method starts and jsonData: "+ data);

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = DBConnectionManager.getConnection();
      String update = "update reporttable_"+getTableSuffix()+" set reporttype = ?,format=?,datatime=?,mailobj=?,crqobj=?,bucket=?,reporttime=? where taskid = ?";

      Log.debugLogAlways(className,"updateNVReport(insert)","","","Query - "+update);
      stmt = con.prepareStatement(update);
      bindLiteral(stmt, 1, data.get("reportType"), false);
      bindLiteral(stmt, 2, data.get("format"), false);
      bindLiteral(stmt, 3, data.get("dataTime"), false);
      bindLiteral(stmt, 4, data.get("mail").toString().replaceAll("'", "\\\\'"), true);
      bindLiteral(stmt, 5, data.get("crqObj"), false);
      bindLiteral(stmt, 6, data.get("bucket"), false);
      bindLiteral(stmt, 7, data.get("dataTime"), false);
      bindLiteral(stmt, 8, data.get("taskid"), false);
      stmt.executeUpdate();
    } catch (Exception e) {
      Log.stackTraceLog(className,"updateNVReport","","","Exception: ",e);
      return false;
    } finally {
      closeDBResources(con, stmt, rs);
    }
    return true;
  }

  /**
   * Replaces only the crqobj column of the task's report row. Both the object and the id are bound
   * as text.
   */
  public boolean updateNVReportForOffset(JSONObject data, String taskid){
    Log.debugLog(className,"updateNVReportForOffset","","","Method starts and jsonData: "+ data);

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      con = DBConnectionManager.getConnection();
      String update = "update reporttable_"+getTableSuffix()+" set crqobj = ? where taskid = ?";

      Log.debugLogAlways(className,"updateNVReportForOffset(insert)","","","Query - "+update);
      stmt = con.prepareStatement(update);
      bindLiteral(stmt, 1, data.get("crqObj"), false);
      bindLiteral(stmt, 2, taskid, false);
      stmt.executeUpdate();
    } catch (Exception e) {
      Log.stackTraceLog(className,"updateNVReportForOffset","","","Exception: ",e);
      return false;
    } finally {
      closeDBResources(con, stmt, rs);
    }
    return true;
  }

    /**
     * Runtime.exec(String) splits the command on whitespace and runs it without a shell, so pipes
     * and quoting are not interpreted. Only standard output is read.
     */
    public String executeShellCmd(String shellCommand)
	{
    Log.debugLog(className,"executeShellCmd","","","Method started and command: "+ shellCommand);

    Process process = null;
    BufferedReader bufferedReader = null;
    String line = "";
    String shellOutputStr = "";

      try {
    process = Runtime.getRuntime().exec(shellCommand);
        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((line = bufferedReader.readLine())!= null) {
          // Lines are joined with no separator. For example, output "a" newline "b" returns "ab".
          shellOutputStr += line;
        }
        bufferedReader.close();
        // Waits only after standard output reaches end of stream. The exit code is not checked.
        process.waitFor();

      } catch (Exception e) {
         Log.stackTraceLog(className,"","","","Exception while executing shell: ",e );
         // Callers get this fixed message rather than an exception.
         return "Exception while applying changes.";
      }
    Log.debugLog(className,"executeShell","","","Shell Executed : "+ shellOutputStr);
       return shellOutputStr;
    }

  /**
   * Returns the first matching row as eight pipe-joined fields, one fewer than getTasks, or "" if
   * none.
   */
  public String getTask(int id){

    Log.debugLog(className,"getTask","","","Method starts and taskid-"+id);
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String task = "";
    try {
      con = DBConnectionManager.getConnection();
        stmt = con.prepareStatement("select * from schedulertask_"+getTableSuffix()+" where taskid="+id);
        rs = stmt.executeQuery();
        if(rs.next()) {
          task = rs.getInt(1)+ "|" + rs.getString(2)+ "|" +rs.getString(3)+ "|" +rs.getString(4)+ "|" +rs.getString(5)+ "|" +rs.getString(6)+"|"+rs.getString(7)+"|"+rs.getString(8);
        }
      } catch (SQLException e) {
         Log.stackTraceLog(className,"getTask","","","Exception : ",e);
         return task;
      }finally{
        closeDBResources(con, stmt, rs);
      }
     return task;
  }

  /**
   * Sends one HTML message to a single address with exactly one attached file, read from the path
   * in attachFiles. Any exception is logged and returns false.
   */
  public boolean sendEmailWithAttachments(String toAddress, String subject, String message, String attachFiles) {
        try {

            // sets Property
            Properties props = new Properties();
            props.put("mail.smtp.host", "smtp.mail.example");
            props.put("mail.smtp.socketFactory.port", "587");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.user", "scheduler@mail.example");
            props.put("mail.password", "<MAIL_PASSWORD>");
            props.put("mail.smtp.ssl.trust", "smtp.mail.example");
            final String username = props.getProperty("mail.user");
            final String password = props.getProperty("mail.password");

            // The session calls this authenticator for SMTP login, using the user and password
            // read back from the same properties.
            Authenticator auth = new Authenticator() {
                public PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            };

            //sets auth into Session
            Session mailSession = Session.getInstance(props, auth);

            //creates a new e-mail message
            Message msg = new MimeMessage(mailSession);

            msg.setFrom(new InternetAddress(props.getProperty("mail.user")));
            InternetAddress[] toAddresses = {new InternetAddress(toAddress)};
            msg.setRecipients(Message.RecipientType.TO, toAddresses);
            msg.setSubject(subject);
            msg.setSentDate(new Date());

            // creates message part
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // The body is sent as text/html, so any markup in message is rendered by the mail
            // client.
            messageBodyPart.setContent(message, "text/html");

            //creates multi-part
            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            // adds attachment
            MimeBodyPart attachPart = new MimeBodyPart();
            // attachFile reads the file from disk. A missing path surfaces as an IOException and
            // returns false.
            attachPart.attachFile(attachFiles);
            multipart.addBodyPart(attachPart);

            // sets the multi-part as e-mail's content
            msg.setContent(multipart);

            // sends the e-mail
            Transport.send(msg);
            return true;
        } catch (AddressException ex) {
            Log.stackTraceLog(className, "sendEmailWithAttachments", "", "", "Exception : ", ex);
            return false;
        } catch (MessagingException ex) {
            Log.stackTraceLog(className, "sendEmailWithAttachments", "", "", "Exception : ", ex);
            return false;
        } catch (IOException ex) {
            Log.stackTraceLog(className, "sendEmailWithAttachments", "", "", "Exception : ", ex);
            return false;
        } catch (Exception e) {
            Log.stackTraceLog(className, "sendEmailWithAttachments", "", "", "Exception : ", e);
            return false;
        }
    }


     /**
      * Inserts a task with the caller's ff1, then tells the scheduler service to reload. It
      * returns true only when a generated key comes back.
      */
     public boolean addScheduleTest(String cron , String taskName , String expiryTime, String time , String disable, String comment, int ff1Value, String schedulerName)
    {
      Log.debugLog(className,"addTask","","","Method Start and args - cron: " + cron +  ",taskName: " + taskName + ",expiryTime: " + expiryTime + ",time: " + time +",disable: " + disable +",comment: " + comment);
      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          con = DBConnectionManager.getConnection();
          stmt = con.prepareStatement("insert into schedulertask_" + getTableSuffix() + "(cronstring,taskname,expirytime,schedule,disable,comments,ff1) values (?,?,?,?,?,?,?) ", Statement.RETURN_GENERATED_KEYS);
          bindLiteral(stmt, 1, cron, false);
          bindLiteral(stmt, 2, taskName, false);
          bindLiteral(stmt, 3, expiryTime, false);
          bindLiteral(stmt, 4, time, false);
          bindLiteral(stmt, 5, disable, false);
          bindLiteral(stmt, 6, comment, true);
          bindLiteral(stmt, 7, ff1Value, false);
          stmt.executeUpdate();
          // "work", in any case, selects the plain scheduler script; any other name selects
          // scheduler_<name>. The script output is ignored.
          if(schedulerName.toLowerCase().equals("work")){
              executeShellCmd("/etc/init.d/scheduler update");
          }else{
              executeShellCmd("/etc/init.d/scheduler_"+schedulerName+" update");
          }
          // The key is read after the reload command has already run.
          rs = stmt.getGeneratedKeys();
          if (rs.next()) {
              return true;
          }
      } catch (SQLException e) {
          Log.stackTraceLog(className,"addTask","","","Exception: ",e);
          return false;
      } catch (Exception e) {
          Log.stackTraceLog(className,"addTask","","","Exception: ",e);
          return false;
      } finally {
          closeDBResources(con, stmt, rs);
      }
      return false;
    }

  /**
   * Finds rows by ff1 rather than taskid, so every row sharing that ff1 is changed. Status is
   * forced to 'scheduled', and the service is then reloaded.
   */
  public boolean updateScheduleTest(String cron , String taskName , String expiryTime, String time, String disable, String comment, int ff1Value, String schedulerName)
    {
      Log.debugLog(className,"updateTask","","","Method Start and args - cron: " + cron + ",taskName: " + taskName + ",expiryTime: " + expiryTime + ",time: " + time + ",disable: " + disable +",comment: " + comment);
      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {

          con = DBConnectionManager.getConnection();
          stmt = con.prepareStatement("update schedulertask_" + getTableSuffix() + " set cronstring=?,taskname=?,expirytime=?, status='scheduled',schedule=?,disable=?,comments=? where ff1 = ?");
          bindLiteral(stmt, 1, cron, false);
          bindLiteral(stmt, 2, taskName, false);
          bindLiteral(stmt, 3, expiryTime, false);
          bindLiteral(stmt, 4, time, false);
          bindLiteral(stmt, 5, disable, false);
          // Unlike the other write paths, the comment is bound with escape decoding off here, so
          // backslashes are stored as written.
          bindLiteral(stmt, 6, comment, false);
          bindLiteral(stmt, 7, ff1Value, false);
          stmt.executeUpdate();
          if(schedulerName.toLowerCase().equals("work")){
              executeShellCmd("/etc/init.d/scheduler update");
          }else{
              executeShellCmd("/etc/init.d/scheduler_"+schedulerName+" update");
          }
      } catch (SQLException e) {
          Log.stackTraceLog(className,"addTask","","","Exception: ",e);
          return false;
      }catch (Exception e) {
          Log.stackTraceLog(className,"addTask","","","Exception: ",e);
          return false;
      }finally{
          closeDBResources(con, stmt, rs);
      }
      return true;
  }

  /**
   * Builds an object with mailObj and crqObj parsed from the report row for taskid. If several
   * rows match, the last row's values remain. On any exception it returns what has been filled in
   * so far.
   */
  public JSONObject getNVReport(String taskid){

    Log.debugLog(className,"getNVReport","","","Method starts and jsonData: "+ taskid);

    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    JSONObject object = new JSONObject();
    try {
     String query = "";
      con = DBConnectionManager.getConnection();
        query = "select * from  reporttable_"+getTableSuffix()+" where taskid=?";
      Log.debugLogAlways(className,"getNVReport()","","","Query - "+query);
      stmt = con.prepareStatement(query);
      bindLiteral(stmt, 1, taskid, false);
        rs = stmt.executeQuery();
        JSONParser parser = new JSONParser();

        while(rs.next()){
          String mailObj = rs.getString(6);

      // The offsets add the key length plus its opening quote: "body": is 7 characters, giving +8,
      // and "subject": is 10, giving +11. For {"subject":"Hi","body":"x"}, the subject runs from
      // index 12 to 14, giving "Hi". The body runs from 24 to the closing quote at 25, giving "x".
      int bodyStart = mailObj.indexOf("\"body\":")+8;
          int bodyEnd = mailObj.indexOf("\",\"", bodyStart) == -1 ? mailObj.indexOf("\"}", bodyStart) : mailObj.indexOf("\",\"", bodyStart); //falls back to the closing brace when body is the last field
      int subjectStart = mailObj.indexOf("\"subject\":")+11;
          int subjectEnd = mailObj.indexOf("\",\"", subjectStart)== -1 ? mailObj.indexOf("\"}", subjectStart) : mailObj.indexOf("\",\"", subjectStart); //falls back to the closing brace when subject is the last field

          Log.debugLog(className,"getNVReport","","","Start Index and End Index For Body" + bodyStart + "-" + bodyEnd);
          Log.debugLog(className,"getNVReport","","","Start Index and End Index For Subject" + subjectStart + "-" + subjectEnd);

          String body = mailObj.substring(bodyStart,bodyEnd);
          String subject = mailObj.substring(subjectStart,subjectEnd);

          Log.debugLog(className,"getNVReport","","","Substring for body" + body);
          Log.debugLog(className,"getNVReport","","","Substring for subjecy" + subject);

          // Each bare quote inside a value becomes \". The stored text lost those backslashes
          // during escape decoding, and without them the parser would reject it.
          body = body.replaceAll("\\\"" , "\\\\\"");
          subject = subject.replaceAll("\\\"" , "\\\\\"");

          String mailJson = null;
          // The two fields are spliced back in whichever order they appear, so all offsets still
          // refer to the original mailObj.
          if(bodyStart > subjectStart){
            mailJson = mailObj.substring(0, subjectStart) + subject + mailObj.substring(subjectEnd, bodyStart) + body + mailObj.substring(bodyEnd);
          }else{
            mailJson = mailObj.substring(0, bodyStart) + body + mailObj.substring(bodyEnd, subjectStart) + subject + mailObj.substring(subjectEnd);
          }
          Log.debugLog(className,"getNVReport","","","Mail JSON string: "+mailJson);
          object.put("mailObj",parser.parse(mailJson));
          object.put("crqObj", parser.parse(rs.getString(7)));
      }
    }catch(Exception e) {
       Log.stackTraceLog(className,"getNVReport","","","Exception: ",e);
     return object;
    }finally {
     closeDBResources(con, stmt, rs);
    }
    return object;
  }

    /**
     * Does the same mail repair as the single-task getNVReport for every report row and adds the
     * taskid from column 2. It returns one object per row in result order.
     */
    public JSONArray getNVReport(){

        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        JSONArray objArray = new JSONArray();
        try {
            String query = "";
            con = DBConnectionManager.getConnection();
            query = "select * from  reporttable_"+getTableSuffix();
            Log.debugLogAlways(className,"getNVReport()","","","Query - "+query);
            stmt = con.prepareStatement(query);
            rs = stmt.executeQuery();
            JSONParser parser = new JSONParser();

            while(rs.next()){
                JSONObject object = new JSONObject();
                String mailObj = rs.getString(6);

                int bodyStart = mailObj.indexOf("\"body\":")+8;
                int bodyEnd = mailObj.indexOf("\",\"", bodyStart) == -1 ? mailObj.indexOf("\"}", bodyStart) : mailObj.indexOf("\",\"", bodyStart); //falls back to the closing brace when body is the last field
                int subjectStart = mailObj.indexOf("\"subject\":")+11;
                int subjectEnd = mailObj.indexOf("\",\"", subjectStart)== -1 ? mailObj.indexOf("\"}", subjectStart) : mailObj.indexOf("\",\"", subjectStart); //falls back to the closing brace when subject is the last field

                Log.debugLog(className,"getNVReport","","","Start Index and End Index For Body" + bodyStart + "-" + bodyEnd);
                Log.debugLog(className,"getNVReport","","","Start Index and End Index For Subject" + subjectStart + "-" + subjectEnd);

                String body = mailObj.substring(bodyStart,bodyEnd);
                String subject = mailObj.substring(subjectStart,subjectEnd);

                Log.debugLog(className,"getNVReport","","","Substring for body" + body);
                Log.debugLog(className,"getNVReport","","","Substring for subjecy" + subject);

                body = body.replaceAll("\\\"" , "\\\\\"");
                subject = subject.replaceAll("\\\"" , "\\\\\"");

                String mailJson = null;
                if(bodyStart > subjectStart){
                    mailJson = mailObj.substring(0, subjectStart) + subject + mailObj.substring(subjectEnd, bodyStart) + body + mailObj.substring(bodyEnd);
                }else{
                    mailJson = mailObj.substring(0, bodyStart) + body + mailObj.substring(bodyEnd, subjectStart) + subject + mailObj.substring(subjectEnd);
                }
                Log.debugLog(className,"getNVReport","","","Mail JSON string: "+mailJson);
                object.put("mailObj",parser.parse(mailJson));
                object.put("crqObj", parser.parse(rs.getString(7)));
                // Column 2 is read as an int, so taskid is stored as a number in each object.
                object.put("taskid", rs.getInt(2));

                objArray.add(object);
            }
        }catch(Exception e) {
            Log.stackTraceLog(className,"getNVReport","","","Exception: ",e);
            // Rows parsed before a failure are kept; the failing row and all later rows are left
            // out.
            return objArray;
        }finally {
            closeDBResources(con, stmt, rs);
        }
        return objArray;
    }
}
