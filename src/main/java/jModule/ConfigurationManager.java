/*
 * Holds one shared configuration object that wraps an XMLslave for key lookups and writes to a log
 * file. Callers get it through getInstance, then must call init with the config path before any
 * lookup or log write. init replaces the empty default XMLslave with one built from that path,
 * reads the metrics and schema paths, and opens the log file. Every getKey, setKey and list method
 * passes straight through to the current XMLslave.
 */
package jModule;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

class ConfigurationManager {

	private static ConfigurationManager INSTANCE = null;
	XMLslave slave =  new XMLslave();
	String metricspath;
	String xsdpath;
	File file;

 	private ConfigurationManager() {

	}

	/**
	 * The instance is created on the first call and returned on every later call, so Evaluator,
	 * which calls getInstance itself, reads the same values that Installer loaded.
	 */
	static ConfigurationManager getInstance() {
	
		if (INSTANCE != null) {
			return INSTANCE;
		}
		else {
			INSTANCE = new ConfigurationManager();
			return INSTANCE;
		}
	}

	void init(String configpath) {

		slave = new XMLslave(configpath);
		metricspath = getKey("metricspath");
		xsdpath = getKey("xsdpath");
		initLog("logpath");

		// A value of DEFAULT is treated as a missing key; the program only prints a warning and
		// carries on.
		if ( metricspath.equals("DEFAULT") )
		{
			System.out.println("CHECK CONFIG FILE, COULD NOT FETCH METRICS PATH");
		} 

		if ( xsdpath.equals("DEFAULT") )
		{
			System.out.println("CHECK CONFIG FILE, COULD NOT FETCH XSD PATH");
		}

		
	}
	
	
	/**
	 * Opens the file in append mode and closes it on each call, so init must have run first or
	 * file is still unset. The space in the timestamp becomes T, giving a line such as
	 * "yyyy-MM-ddTHH:mm:ss critical  text".
	 */
	public void toLog(String testo, String tipo){
		
	     SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        Date now = new Date();
	        String strDate = sdfDate.format(now);
	        strDate = strDate.replaceAll("\\s","T");
		
	    try{
	        //append: this writes the string into the file, then appends a new line
	        //true is for append the text
	        FileWriter fileWritter = new FileWriter(file,true);
	        BufferedWriter bufferedWriter = new BufferedWriter(fileWritter);
	        bufferedWriter.write(strDate+" "+tipo+"  "+testo); 
	        bufferedWriter.newLine();
	        bufferedWriter.close();
	    }catch (IOException e){//Catch exception if any
	      e.printStackTrace();
	    }
	}

	/**
	 * The argument is a config key, not a path: its value is used as the log path. An empty file
	 * is created if none exists, and IO errors are only printed.
	 */
	void initLog(String key) {
	    try {
	        file = new File(getKey(key));
	        if (!file.exists()) { 
	            file.createNewFile();
	        }
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	    }

	}

	String getKey( String key,String id,String type ){

		return slave.getKey(key,id,type);

	}

	String getKey( String key ){

		return slave.getKey(key);

	}

	String setKey( String key,String value,String id,String type ){

		return slave.setKey(key,value,id,type);

	}

	String setKey( String key,String value ){

		return slave.setKey(key,value);

	}

	List<String> getKeyListByType( String type,String key ){

		return slave.getKeyListByType(type, key);

	}

	List<String> getIdListByType( String type ){

		return slave.getIdListByType(type);

	}


}
