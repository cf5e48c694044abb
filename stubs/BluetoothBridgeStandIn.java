// Stand-in for the robot's Bluetooth bridge, a device this machine lacks; it is not part of the converter.
// It listens on BLUETOOTH_SOCKET and, for each connection, reads the command that the converter writes
// (no line end; the converter closes the socket after it). Then it connects back to the converter's host
// on BLUETOOTH_RECEPTION_SOCKET, retrying for a few seconds because the converter opens that listener only
// after it has sent, and writes one line holding a JSON object made from the command, such as
// {"command":"start","state":"done"}.
// Start: java stubs/BluetoothBridgeStandIn.java [BLUETOOTH_SOCKET BLUETOOTH_RECEPTION_SOCKET]
// Without ports it reads both from Micro_Services/MQTTToBluetooth.cfg in the working folder.

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class BluetoothBridgeStandIn {

    /**
     * Serves one converter connection after the other until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        Properties bluetoothSettings = new Properties();
        if (args.length < 2) {
            try (FileInputStream settingsFile = new FileInputStream("Micro_Services/MQTTToBluetooth.cfg")) {
                bluetoothSettings.load(settingsFile);
            }
            args = new String[] {bluetoothSettings.getProperty("BLUETOOTH_SOCKET"), bluetoothSettings.getProperty("BLUETOOTH_RECEPTION_SOCKET")};
        }
        int bluetoothReceptionSocket = Integer.parseInt(args[1].trim());
        try (ServerSocket bridgeSocket = new ServerSocket(Integer.parseInt(args[0].trim()))) {
            System.out.println("Bluetooth bridge stand-in listening on " + args[0] + ", answering on " + bluetoothReceptionSocket);
            while (true) {
                String command;
                InetAddress converterHost;
                try (Socket converterSocket = bridgeSocket.accept()) {
                    command = new String(converterSocket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                    converterHost = converterSocket.getInetAddress();
                }
                System.out.println("Received command: " + command);
                sendBluetoothAnswer(converterHost, bluetoothReceptionSocket,
                        "{\"command\":\"" + command.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"state\":\"done\"}");
            }
        }
    }

    /**
     * Writes the answer line to the converter, retrying for about five seconds while its listener is not open yet.
     */
    static void sendBluetoothAnswer(InetAddress converterHost, int bluetoothReceptionSocket, String jsonAnswer) throws InterruptedException {
        for (int attempt = 0; attempt < 50; attempt++) {
            try (Socket answerSocket = new Socket(converterHost, bluetoothReceptionSocket)) {
                answerSocket.getOutputStream().write((jsonAnswer + "\n").getBytes(StandardCharsets.UTF_8));
                System.out.println("Answered: " + jsonAnswer);
                return;
            } catch (IOException converterNotListeningYet) {
                Thread.sleep(100);
            }
        }
        System.err.println("No converter listened on port " + bluetoothReceptionSocket + "; the answer was dropped.");
    }
}
