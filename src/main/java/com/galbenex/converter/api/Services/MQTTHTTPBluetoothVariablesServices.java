package com.galbenex.converter.api.Services;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * 
 * The Purpose of this Class is to parse the input of a configuration file into a program.
 *
 */
public class MQTTHTTPBluetoothVariablesServices {	
	/**
	 * With this function, the value of a specific variable that defines the running conditions of the
	 * MicroService is read out of the configuration file and in turn returned.
	 *
	 * <p>Function return:
	 * <p>JSONObject <br>
	 * A JSON object holding the configured value under the key "value".
	 * 
	 * @param variableName
	 * @return JSONObject
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public JSONObject getMQTTHTTPBluetoothVariables(String variableName) throws FileNotFoundException, IOException, ParseException {
		// A new Properties object is loaded on every lookup, so each call re-reads the config file
		// from disk.
		Properties prop = new Properties();
		
		// Initialize the variables for the Property
		String jarFile = null;
		String jarDirectory = null;
		int cutFileSeperator = 0;
		int cutSemicolon = -1;
		
		// Get Configuration File out of the Micro_Services folder next to the jar
		jarFile = System.getProperty("java.class.path");
		// Example on Windows: the class path "lib\a.jar;C:\app\conv.jar" cuts at the last "\",
		// giving "lib\a.jar;C:\app". If the class path has no file separator at all, substring(0,
		// -1) throws.
		cutFileSeperator = jarFile.lastIndexOf(System.getProperty("file.separator"));
		jarDirectory = jarFile.substring(0, cutFileSeperator);
		// Keeps only the text after the last ';', so the example becomes "C:\app". With no ';',
		// lastIndexOf returns -1, substring starts at 0 and the whole string is kept.
		cutSemicolon = jarDirectory.lastIndexOf(';');
		jarDirectory = jarDirectory.substring(cutSemicolon+1, jarDirectory.length());
		// Gives a path such as "C:\app\/Micro_Services/MQTTToBluetooth.cfg".
		File file = new File(jarDirectory + System.getProperty("file.separator") 
			+ "/Micro_Services/MQTTToBluetooth.cfg");
		
		if (file.exists() && !file.isDirectory())
			try (FileInputStream configurationFileStream = new FileInputStream(file)) { prop.load(configurationFileStream); }
		else {
			// This changes user.home for the whole JVM for the rest of the run.
			// "../Micro_Services" resolves against the working directory, not the jar directory.
			System.setProperty("user.home", "../Micro_Services");
			file = new File(System.getProperty("user.home") 
					+ "/MQTTToBluetooth.cfg");
			if (file.exists() && !file.isDirectory())
				try (FileInputStream configurationFileStream = new FileInputStream(file)) { prop.load(configurationFileStream); }
			else {
				// Execution continues without loaded properties, and the file check below then
				// leaves the result empty.
				System.err.println("Please, place the config folder and file at the correct site.");
			}
		}
		
		// Declaring the Configuration Variables
		JSONObject configurationVariable = new JSONObject();

		// If neither file exists, the returned object has no "value" key, so callers doing
		// get("value").toString() get a NullPointerException.
		if (file.exists()) {
			if (String.valueOf(prop.getProperty(variableName)) == null
					&& String.valueOf(prop.getProperty(variableName)).equals("")) {
				// Error handling and logger
				configurationVariable.put("value", ""); 
				MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger(
						"Please, write a valid config String inside the '" + variableName + "' column.", "error");
				System.err.println(
						"Please, write a valid config String inside the '" + variableName + "' column.");
			}
			else {
				// Getting the variable from the config file 
				configurationVariable.put("value", String.valueOf(prop.getProperty(variableName)));
			}
		}
		// A key missing from the file is stored as the four-character string "null", because
		// String.valueOf turns a null reference into "null".
		return configurationVariable;
	}
}
