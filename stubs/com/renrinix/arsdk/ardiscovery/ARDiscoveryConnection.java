/*
 * Stand-in for the SDK's device discovery library (ardiscovery): the connection handshake between
 * a controller and a device, over TCP. The controller connects to the device's handshake port
 * (ControllerConnection), sends its JSON (onSendJson: e.g. its d2c port, where it listens), reads
 * the device's JSON answer and hands it to onReceiveJson (e.g. the device's c2d port); a status
 * key other than ARDISCOVERY_OK in the answer is the device's refusal and is returned. The device
 * side (DeviceListeningLoop) answers each connection the other way round: onReceiveJson with the
 * request, then onSendJson. Each message is UTF-8 JSON ended by a NUL byte. The device side
 * listens on the loopback address only.
 */
package com.renrinix.arsdk.ardiscovery;

import com.renrinix.arsdk.arsal.ARSALPrint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public abstract class ARDiscoveryConnection
{
    private static final String TAG = ARDiscoveryConnection.class.getSimpleName();

    public static final String ARDISCOVERY_CONNECTION_JSON_C2DPORT_KEY = "c2d_port";
    public static final String ARDISCOVERY_CONNECTION_JSON_D2CPORT_KEY = "d2c_port";
    public static final String ARDISCOVERY_CONNECTION_JSON_DEVICE_ID_KEY = "device_id";
    public static final String ARDISCOVERY_CONNECTION_JSON_STATUS_KEY = "status";
    public static final String ARDISCOVERY_CONNECTION_JSON_SKYCONTROLLER_VERSION = "skycontroller_version";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_SIZE_KEY = "arstream_fragment_size";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM_FRAGMENT_MAXIMUM_NUMBER_KEY = "arstream_fragment_maximum_number";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM_MAX_ACK_INTERVAL_KEY = "arstream_max_ack_interval";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_CLIENT_STREAM_PORT_KEY = "arstream2_client_stream_port";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_CLIENT_CONTROL_PORT_KEY = "arstream2_client_control_port";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_SERVER_STREAM_PORT_KEY = "arstream2_server_stream_port";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_SERVER_CONTROL_PORT_KEY = "arstream2_server_control_port";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_PACKET_SIZE_KEY = "arstream2_max_packet_size";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_LATENCY_KEY = "arstream2_max_latency";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_NETWORK_LATENCY_KEY = "arstream2_max_network_latency";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_MAX_BITRATE_KEY = "arstream2_max_bitrate";
    public static final String ARDISCOVERY_CONNECTION_JSON_ARSTREAM2_PARAMETER_SETS_KEY = "arstream2_parameter_sets";

    /** Connect and read time-out of one handshake, in ms. */
    private static final int TIMEOUT_MS = 5000;
    private static final int MAX_MESSAGE_SIZE = 64 * 1024;

    private volatile ServerSocket listeningSocket;
    private volatile boolean stopListening;

    /** @return the JSON text this side sends */
    protected abstract String onSendJson();

    /** @param ip the address of the other side */
    protected abstract ARDISCOVERY_ERROR_ENUM onReceiveJson(String dataRx, String ip);

    /** Runs the controller side of the handshake with the device at ip:port. */
    public ARDISCOVERY_ERROR_ENUM ControllerConnection(int port, String ip)
    {
        ARDISCOVERY_ERROR_ENUM error;
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            writeMessage(socket.getOutputStream(), onSendJson());
            String answer = readMessage(socket.getInputStream());
            error = onReceiveJson(answer, ip);
            if (error == ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK)
            {
                int status = new JSONObject(answer).optInt(ARDISCOVERY_CONNECTION_JSON_STATUS_KEY, ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK.getValue());
                error = ARDISCOVERY_ERROR_ENUM.getFromValue(status);
            }
        }
        catch (IOException | JSONException e)
        {
            ARSALPrint.e(TAG, "handshake with " + ip + ":" + port + " failed: " + e);
            error = ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_ERROR;
        }
        return error;
    }

    /** Runs the device side: answers handshakes on port until DeviceStopListening(). */
    public ARDISCOVERY_ERROR_ENUM DeviceListeningLoop(int port)
    {
        ServerSocket server;
        try
        {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        }
        catch (IOException e)
        {
            ARSALPrint.e(TAG, "cannot listen on port " + port + ": " + e);
            return ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_ERROR;
        }
        return listenOn(server);
    }

    /** Device side on an already bound socket, which it closes at the end. */
    ARDISCOVERY_ERROR_ENUM listenOn(ServerSocket server)
    {
        listeningSocket = server;
        while (!stopListening)
        {
            try (Socket socket = server.accept())
            {
                socket.setSoTimeout(TIMEOUT_MS);
                onReceiveJson(readMessage(socket.getInputStream()), socket.getInetAddress().getHostAddress());
                writeMessage(socket.getOutputStream(), onSendJson());
            }
            catch (IOException e)
            {
                if (!stopListening)
                {
                    ARSALPrint.w(TAG, "handshake failed: " + e);
                }
            }
        }
        closeQuietly(server);
        listeningSocket = null;
        // Ready to listen again; a stop that came before the loop started has ended it at once.
        stopListening = false;
        return ARDISCOVERY_ERROR_ENUM.ARDISCOVERY_OK;
    }

    public void DeviceStopListening()
    {
        stopListening = true;
        ServerSocket server = listeningSocket;
        if (server != null)
        {
            closeQuietly(server);
        }
    }

    private static void closeQuietly(ServerSocket server)
    {
        try
        {
            server.close();
        }
        catch (IOException e)
        {
            ARSALPrint.w(TAG, "close: " + e);
        }
    }

    private static void writeMessage(OutputStream out, String json) throws IOException
    {
        out.write((json != null ? json : "{}").getBytes(StandardCharsets.UTF_8));
        out.write(0);
        out.flush();
    }

    private static String readMessage(InputStream in) throws IOException
    {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) > 0)
        {
            if (message.size() >= MAX_MESSAGE_SIZE)
            {
                throw new IOException("message too long");
            }
            message.write(b);
        }
        return message.toString("UTF-8");
    }
}
