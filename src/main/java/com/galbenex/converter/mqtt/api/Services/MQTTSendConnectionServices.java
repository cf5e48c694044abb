/*
 * Publishes one JSON object to each topic in the semicolon-separated MQTT_SEND_TOPIC_NAME setting,
 * using a client the caller must already have connected. "a;b" sends two copies, one per topic,
 * while a value without ';' is treated as a single topic.
 */
package com.galbenex.converter.mqtt.api.Services;

import com.galbenex.converter.api.Services.MQTTHTTPBluetoothVariablesServices;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class MQTTSendConnectionServices {

    public static void pahoMqttFactoryColorSorterSendConnection(JSONObject content, MqttClient mqttClient) throws FileNotFoundException, IOException, ParseException, MqttPersistenceException, MqttException {
        MQTTHTTPBluetoothVariablesServices mqttHTTPBluetoothVariableServices = new MQTTHTTPBluetoothVariablesServices();

        ArrayList<String> mqttTopicNameArrayList = new ArrayList<String>();

        if (mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_SEND_TOPIC_NAME").get("value").toString().contains(";")) {
            mqttTopicNameArrayList = new ArrayList(Arrays.asList(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_SEND_TOPIC_NAME").get("value").toString().split(";")));
        }
        else {
            mqttTopicNameArrayList.add(mqttHTTPBluetoothVariableServices.getMQTTHTTPBluetoothVariables("MQTT_SEND_TOPIC_NAME").get("value").toString());
        }

        for (final String topic: mqttTopicNameArrayList) {
            // Each topic gets a new message carrying the object's JSON text, encoded with the
            // platform default charset.
            MqttMessage message = new MqttMessage(content.toString().getBytes());
            // QoS 2 asks for exactly-once delivery, and the synchronous client's publish waits for
            // that exchange to complete. A failure on any topic throws and skips the remaining
            // topics.
            message.setQos(2);
            mqttClient.publish(topic, message);
        }
    }

}
