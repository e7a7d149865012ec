/*
 * Loads report definitions stored as JSON files into one static map at web application startup and
 * serves them by key. The map holds the .crq files lying directly in customreports under key
 * standard. It also gets one entry per subfolder of customreports holding that folder's .crq
 * files, and the .dmcrq files of templatereports/datamodel under templatedatamodel.
 * contextInitialized and loadJSONDataArray fill the map in that order, and getJSONArrayData
 * combines the standard entry, the template entry and one chosen custom entry into a single JSON
 * object.
 */
package com.dorrerio.scheduler.util;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.HashMap;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import pac1.Bean.Config;

public class NVCustomReportData implements ServletContextListener{
	private static String className = "NVCustomReportData";
	private boolean response = false;
	private String reportsPath = Config.getWorkPath()+"/webapps/reports/"; 
	/**
	 * Shared by every instance and keyed by standard, templatedatamodel or a customreports
	 * subfolder name. Reloads put over existing keys without clearing, so a subfolder deleted from
	 * disk keeps its last array.
	 */
	private static HashMap<String, JSONArray> reportHashMap = new HashMap<>();

	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
	}
	/**
	 * Method will call on start server.
	 */
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		// Order matters: a customreports subfolder named standard would replace the entry loaded
		// here, while the templatedatamodel entry is written last and so comes from the template
		// folder.
		reportHashMap.put("standard", createJSONArrayData(reportsPath+"/customreports/"));// Load standard reports.
		getCustomReportData(); // Load custom reports.
		getTemplateReportData(); // load template reports.

	Log.debugLog(className, "contextInitialized", "", "", "crq complete data: "+reportHashMap);
	}
	
/**
 * load template reports
 */
	private void getTemplateReportData() {
		Log.debugLog(className, "getTemplateReportData", "", "", "method start.");
		reportHashMap.put("templatedatamodel", createJSONArrayTemplateData(".dmcrq"));
	}
	/**
	 * create data json array for template report set as key templatedatamodel
	 * @param extension
	 * @return
	 */
	private JSONArray createJSONArrayTemplateData(final String extension){
		File file = new File(reportsPath + "templatereports/datamodel/");
		JSONArray dataArray = new JSONArray();
		// A missing folder yields an empty array, so the key is still put into the map.
		if(!file.exists()) {
			return dataArray;
		}	

		// File.list gives names in no guaranteed order, so the array order follows the directory
		// listing.
		String[] fileList = file.list();
	    // A file that fails to read or parse, or whose top-level JSON is not an object, throws out
	    // of the loop. The outer catch logs it and returns the files added before it, skipping the
	    // rest.
	    try{
		    for (int i = 0; i < fileList.length; i++) {
				String filename = fileList[i];
				// The suffix match is case-sensitive, so for example a.DMCRQ is skipped.
				if (filename.endsWith(extension)){
					try (FileReader dataFileReader = new FileReader(file+ File.separator +filename)) {
			    	boolean response = dataArray.add((JSONObject)new JSONParser().parse(dataFileReader));
			    	if(!response){
			    		Log.errorLog(className, "createJSONArrayTemplateData", "", "", "error in file: "+filename+", response: "+response);
			    		}
					}
			    	}
			}
		    Log.debugLog(className, "createJSONArrayTemplateData: ", "", "", "data: "+dataArray.toString());
		} catch (Exception e) {
			Log.stackTraceLog(className, "createJSONArrayTemplateData", "", "", "Exception: ", e);
		}
		return dataArray;
	}
	
/**
 * load json array data
 */
	public void loadJSONDataArray(){
		Log.debugLog(className, "loadJSONDataArray", "", "", "method called.");
		// Runs the same load sequence as startup, so the shared map can be refreshed without
		// restarting.
		reportHashMap.put("standard", createJSONArrayData(reportsPath+"/customreports/"));
		getCustomReportData();
		getTemplateReportData();
	}	
	
/**
 * generate json array with crq extension
 * @return JSONArray
 */
	private JSONArray createJSONArrayData(String filepath){
		Log.debugLog(className, "createJSONArrayData", "", "", "method called and filepath = "+filepath);
		JSONArray dataArray = new JSONArray();
		File file = new File(filepath);
		if(!file.exists()) {
			return dataArray;
		}	

		String[] fileList = file.list();
	    // Same rule as the template loader: the first bad .crq file ends the loop and the partial
	    // array is returned.
	    try{
		    for (int i = 0; i < fileList.length; i++) {
				String filename = fileList[i];
				// Only files directly in filepath are read; for customreports itself, its
				// subfolders are loaded separately by getCustomReportData.
				if (filename.endsWith(".crq")){
					try (FileReader dataFileReader = new FileReader(filepath+ File.separator +filename)) {
			    	boolean response = dataArray.add((JSONObject)new JSONParser().parse(dataFileReader));
			    	if(!response){
			    		Log.errorLog(className, "createJSONArrayData", "", "", "error in file: "+filename+", response: "+response);
			    		}
					}
			    	}
			}
		    Log.debugLog(className, "createJSONArrayData: ", "", "", ""+dataArray);
		} catch (Exception e) {
			Log.stackTraceLog(className, "createJSONArrayData", "", "", "Exception: ", e);
		}
		return dataArray;
	}
	
/**
 * method to get custom report from the location
 */
	private void getCustomReportData() {
		Log.debugLog(className, "getCustomReportData", "", "", "method called.");
		try {
			final File file = new File(reportsPath + "customreports/");

			if (!file.exists()){
				return; 
			}

			//it will list all folders those are store in custom report folder.
			String[] filelist = file.list(new FilenameFilter() {

				@Override
				public boolean accept(File current, String folderName) {
					// Keeps directories only, so each subfolder becomes its own key while loose
					// .crq files stay under standard.
					return new File(current, folderName).isDirectory();
				}
			});
			
			for (int i = 0; i < filelist.length; i++) {
				String customFilePath = file+File.separator+filelist[i]+File.separator;
				Log.debugLog(className, "getCustomReportData", "", "", "customFilePath: "+customFilePath);
				reportHashMap.put(filelist[i], createJSONArrayData(customFilePath));
			}
		} catch (Exception e) {
			Log.stackTraceLog(className, "getCustomReportData", "", "", "Exception:", e);
		}
	}

	/**
	 * method to get json array data of standard reports, template reports and the custom report named by the argument
	 * @param keyName 
	 */
	public JSONObject getJSONArrayData(String keyName) {
		Log.debugLog(className, "getJSONArrayData", "", "", "method called.");
		JSONObject obj = new JSONObject();
		// Keys absent from the map are left out of the result rather than set to null; an unknown
		// keyName gives an object with at most standard and templatedatamodel.
		if(reportHashMap.containsKey("standard")){
			obj.put("standard", reportHashMap.get("standard"));
		}
		if(reportHashMap.containsKey(keyName)){
			obj.put(keyName, reportHashMap.get(keyName));
		}	
		if(reportHashMap.containsKey("templatedatamodel")){
			obj.put("templatedatamodel", reportHashMap.get("templatedatamodel"));
		}
		Log.debugLog(className, "getJSONArrayData", "", "", "Json Data: "+obj);
		return obj;
	}
	/**
	 * to get Json of all custom report
	 * @return HashMap jsonarray
	 */
	public  HashMap<String, JSONArray> getCustomReportJsonMap(){
		// Returns the shared map itself, not a copy, so the caller sees later reloads, and any
		// change it makes is seen by getJSONArrayData.
		return reportHashMap;
	}
}
