package com.galbenex.converter.api.Services;

import com.galbenex.converter.bluetooth.api.Services.BluetoothReceptionConnection;
import com.galbenex.converter.bluetooth.api.Services.BluetoothSendConnection;
import com.galbenex.converter.mqtt.api.Services.MQTTSendConnectionServices;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * 
 * The Purpose of this Class is to forward the JSON Message over Bluetooth and to publish the answer over MQTT
 *
 */
public class MQTTAndHTTPToBluetoothTranslatorServices extends Thread {
	
	/**
	 * Sends the message over Bluetooth, reads the Bluetooth answer and publishes it over MQTT.
	 * The whole work is done while constructing the object.
	 *   
	 * @param jsonMessage
	 * @param mqttClient 
	 * @throws MqttException 
	 * @throws MqttPersistenceException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws NumberFormatException 
	 * @throws ParseException 
	 */
	public MQTTAndHTTPToBluetoothTranslatorServices(
			JSONObject jsonMessage, MqttClient mqttClient) 
	throws FileNotFoundException, IOException, ParseException, MqttPersistenceException, MqttException  { 

		// Prepare the recived HTTP/MQTT Message for Bluetooth
		JSONObject bluetoothMessage = mqttAndHttpToBluetoothTranslator(jsonMessage);
		
		// Send the message through bluetooth
		BluetoothSendConnection bluetoothSendConnection = new BluetoothSendConnection();
		// The command is sent before the answer is read, and only the answer read afterwards is
		// published.
		bluetoothSendConnection.sendBluetoothCommand(bluetoothMessage);
		
    	// Declaring and Instance of the Receive Class
		BluetoothReceptionConnection bluetoothReceptionConnection = new BluetoothReceptionConnection();
		// This answer, not the original message, is what gets published over MQTT.
		JSONObject jsonObject = bluetoothReceptionConnection.reactToBluetoothAnswer();
		
		// The caller's client is used for publishing. Any exception here escapes from the
		// constructor, so no object is ever returned.
		MQTTSendConnectionServices.pahoMqttFactoryColorSorterSendConnection(jsonObject, mqttClient);
	}
	
    /**
     * Logs the message if stream logging is enabled and returns it unchanged
     * 
     * @param  jsonMessage the arguments, which are needed inside the method
  	 * @throws ParseException 
     * @throws IOException 
     * @throws FileNotFoundException 
     * @return JSONObject
     */
	protected JSONObject mqttAndHttpToBluetoothTranslator(JSONObject jsonMessage)
			throws FileNotFoundException, IOException, ParseException {		

    	// Variable Services
    	MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = 
    			new MQTTHTTPBluetoothVariablesServices();
    	
    	// Logger import the MQTT Message from JSON
    	if (Integer.parseInt(
    			mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_HTTP_BLUETOOTH_STREAM_LOGGER_MODE")
    			.get("value").toString()) == 1) {
	    	// Logger Variable
	    	MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger(jsonMessage.toJSONString(), "information");
	    	// The message is logged to file and stdout only when the mode is exactly 1. Any other
	    	// integer skips logging, and a non-numeric value throws NumberFormatException.
	    	System.out.println(jsonMessage.toJSONString());
    	}
    	
    	// Return the message unchanged
		return jsonMessage;
	}
}
