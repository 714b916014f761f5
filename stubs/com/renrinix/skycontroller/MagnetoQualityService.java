/*
 * Stand-in for the SkyController system's magnetometer-quality service: it listens on the local
 * socket "skycontroller.magneto.quality" (in the LocalSocketNamespace folder) and holds the
 * quality of each axis of the controller's magnetometer, 0 to 255. Each reader that connects is
 * sent one line "x;y;z" with the quality it holds, and every reader gets a new line each time the
 * quality changes. A run or a test sets the quality through setQuality, as the magnetometer
 * readings would on the controller.
 *
 * The quality it holds when started is a setting, the Java system property
 * "skycontroller.magneto.quality" (QUALITY_PROPERTY), "x,y,z" (or "x;y;z"); 0,0,0 without it. The start
 * harness starts it when the app runs as on a SkyController and stops it when the app ends.
 */
package com.renrinix.skycontroller;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class MagnetoQualityService
{
    public static final String SOCKET_NAME = "skycontroller.magneto.quality";
    public static final String QUALITY_PROPERTY = "skycontroller.magneto.quality";

    private static MagnetoQualityService running;

    private final Path path;
    private final ServerSocketChannel server;
    private final List<SocketChannel> readers = new ArrayList<>();
    private final int[] quality = new int[3];

    /** Starts the service, in place of one still running. */
    public static synchronized MagnetoQualityService start() throws IOException
    {
        if (running != null)
        {
            running.stop();
        }
        running = new MagnetoQualityService(LocalSocketNamespace.path(SOCKET_NAME));
        return running;
    }

    /** The running service, or null. */
    public static synchronized MagnetoQualityService get()
    {
        return running;
    }

    private MagnetoQualityService(Path path) throws IOException
    {
        this.path = path;
        String initial = System.getProperty(QUALITY_PROPERTY);
        if (initial != null)
        {
            String[] values = initial.trim().split("[;,]");
            setQuality(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()));
        }
        Files.createDirectories(path.getParent());
        path.getParent().toFile().deleteOnExit();
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread thread = new Thread(this::accept, "magneto quality service");
        thread.setDaemon(true);
        thread.start();
    }

    /** Sets the quality of each axis (0 to 255); a change is sent to every reader. */
    public synchronized void setQuality(int x, int y, int z)
    {
        for (int value : new int[] {x, y, z})
        {
            if (value < 0 || value > 255)
            {
                throw new IllegalArgumentException("quality out of 0-255: " + value);
            }
        }
        if (quality[0] != x || quality[1] != y || quality[2] != z)
        {
            quality[0] = x;
            quality[1] = y;
            quality[2] = z;
            for (SocketChannel reader : new ArrayList<>(readers))
            {
                send(reader);
            }
        }
    }

    /** How many readers are connected. */
    public synchronized int readers()
    {
        return readers.size();
    }

    public void stop()
    {
        try
        {
            server.close();
        }
        catch (IOException ignored)
        {
            // closed already
        }
        synchronized (this)
        {
            for (SocketChannel reader : new ArrayList<>(readers))
            {
                drop(reader);
            }
        }
        try
        {
            Files.deleteIfExists(path);
        }
        catch (IOException ignored)
        {
            // nothing left to listen on anyway
        }
        synchronized (MagnetoQualityService.class)
        {
            if (running == this)
            {
                running = null;
            }
        }
    }

    private void accept()
    {
        try
        {
            while (true)
            {
                final SocketChannel reader = server.accept();
                synchronized (this)
                {
                    readers.add(reader);
                    send(reader);
                }
                Thread watch = new Thread(() -> watch(reader), "magneto quality reader");
                watch.setDaemon(true);
                watch.start();
            }
        }
        catch (IOException closed)
        {
            // stopped
        }
    }

    /** A reader sends nothing: the end of what it sends is its close. */
    private void watch(SocketChannel reader)
    {
        ByteBuffer buffer = ByteBuffer.allocate(64);
        try
        {
            while (reader.read(buffer) >= 0)
            {
                buffer.clear();
            }
        }
        catch (IOException ignored)
        {
            // closed
        }
        synchronized (this)
        {
            drop(reader);
        }
    }

    private void send(SocketChannel reader)
    {
        ByteBuffer line = ByteBuffer.wrap((quality[0] + ";" + quality[1] + ";" + quality[2] + "\n").getBytes(StandardCharsets.US_ASCII));
        try
        {
            while (line.hasRemaining())
            {
                reader.write(line);
            }
        }
        catch (IOException gone)
        {
            drop(reader);
        }
    }

    private void drop(SocketChannel reader)
    {
        readers.remove(reader);
        try
        {
            reader.close();
        }
        catch (IOException ignored)
        {
            // closed already
        }
    }
}
