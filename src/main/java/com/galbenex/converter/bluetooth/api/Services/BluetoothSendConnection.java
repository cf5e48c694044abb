/*
 * Forwards a command named in an incoming JSON object to a Bluetooth bridge over TCP.
 * sendBluetoothCommand reads the "command" value and compares it with each entry of the
 * semicolon-separated BLUETOOTH_COMMANDS setting. On a match it calls setBluetoothConnection,
 * which opens a fresh socket to the configured BLUETOOTH_IP_ADRESS and BLUETOOTH_SOCKET, writes
 * the command text and closes the socket. No state is kept between calls.
 */
package com.galbenex.converter.bluetooth.api.Services;

import com.galbenex.converter.api.Services.MQTTHTTPBluetoothLoggerServices;
import com.galbenex.converter.api.Services.MQTTHTTPBluetoothVariablesServices;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class BluetoothSendConnection {
    
    
    /**
     * A new connection is opened for every command. A non-numeric port setting fails with
     * NumberFormatException before anything is written.
     */
    protected void setBluetoothConnection(String command) throws IOException, NumberFormatException, ParseException {
        MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPBluetoothVariablesServices();
        // The socket is closed even when the write fails.
        try (Socket clientSocket = new Socket(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("BLUETOOTH_IP_ADRESS").get("value").toString(), Integer.parseInt(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("BLUETOOTH_SOCKET").get("value").toString()))) {
            DataOutputStream outToServer = new DataOutputStream(clientSocket.getOutputStream());
            // writeBytes keeps only the low byte of each char and appends no terminator, so a
            // "start" command reaches the peer as exactly five bytes.
            outToServer.writeBytes(command);
        }
        
    }
    
    public void sendBluetoothCommand(JSONObject jsonMessage) throws FileNotFoundException, IOException, ParseException {
        MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPBluetoothVariablesServices();
        if(jsonMessage.get("command") !=null)
        {
            // A "command" value that is not a string fails this cast with ClassCastException.
            String command = (String)jsonMessage.get("command");
            ArrayList<String> bluetoothCommandsArrayList = new ArrayList<String>();
            // With a ';' the setting is split into entries: "a;b" gives a and b, and a trailing
            // ';' adds no empty entry. Without one, the whole value is a single entry.
            if(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("BLUETOOTH_COMMANDS").get("value").toString().contains(";"))
            {
                 bluetoothCommandsArrayList = new ArrayList(Arrays.asList(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("BLUETOOTH_COMMANDS").get("value").toString().split(";")));
            }
            else
            {
                bluetoothCommandsArrayList.add(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("BLUETOOTH_COMMANDS").get("value").toString());
            }
            for(String commands : bluetoothCommandsArrayList)
            {
                // Matching is exact and case-sensitive. Every entry that does not match logs an
                // error, so with entries "a;b;c" and command "b" the command is sent once and two
                // errors are logged.
                if (command.equals(commands))
                {
                   setBluetoothConnection(commands);
                }
                else
                {
                    MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("The JSON MQTT/HTTP String contains no " + commands +" attribute.","error");
                     System.err.println("The JSON MQTT/HTTP String contains no " + commands +" attribute.");
                }
            }
        }
        else
        {
            MQTTHTTPBluetoothLoggerServices.getMQTTHTTPBluetoothLogger("There is no matching 'command' attribute in the JSON MQTT/HTTP String." ,"error");
            System.err.println("There is no matching 'command' attribute in the JSON MQTT/HTTP String.");
        }
        
    
    }
}
