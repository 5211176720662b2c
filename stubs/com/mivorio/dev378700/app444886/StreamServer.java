/*
 * Reads the whole file when built, then serves each connection on its own daemon thread, keeping
 * listener counts under the object's lock; closing the server socket ends the accept loop and
 * every looping /live stream.
 */
package com.mivorio.dev378700.app444886;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a live-stream server (a Shoutcast-style radio server), on 127.0.0.1 at a port
 * picked at run time. It streams one audio file at /live, over and over at the bitrate it was
 * given, serves the file itself at /NAME at that bitrate too, and answers /7.html with its status page:
 * "current,status,peak,max,unique,bitrate,title", counted from the stream connections it serves.
 *
 * Run it alone with: java -cp target/classes com.mivorio.dev378700.app444886.StreamServer FILE TITLE KBPS
 */
public class StreamServer implements Closeable {
    private final byte[] audio;
    private final String fileName;
    private final String title;
    private final int bitrate;
    private final int maxListeners;
    private final ServerSocket socket;
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean online = true;

    public StreamServer(File file, String title, int bitrateKbps, int maxListeners) throws IOException {
        this.audio = Files.readAllBytes(file.toPath());
        this.fileName = file.getName();
        this.title = title;
        this.bitrate = bitrateKbps;
        this.maxListeners = maxListeners;
        this.socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "StreamServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The base URL, http://127.0.0.1:PORT. */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** The status page reports the stream as off the air. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread handler = new Thread(() -> serve(client), "StreamServer client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client; OutputStream out = c.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // the request's headers are not needed
            }
            String path = (request.length > 1) ? request[1] : "";
            if (path.equals("/7.html")) {
                byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(header("200 OK", "text/html", page.length));
                out.write(page);
            } else if (path.equals("/live")) {
                stream(c, out);
            } else if (path.equals("/" + fileName)) {
                out.write(header("200 OK", "audio/wav", audio.length));
                for (int position = 0; position < audio.length; position += chunk()) {
                    out.write(audio, position, Math.min(chunk(), audio.length - position));
                    out.flush();
                    Thread.sleep(100);
                }
            } else {
                out.write(header("404 Not Found", "text/plain", 0));
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    private synchronized String status() {
        return currentListeners + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                + listenerAddresses.size() + "," + bitrate + "," + title;
    }

    private void stream(Socket client, OutputStream out) throws IOException {
        synchronized (this) {
            // Connections past maxListeners are still let in and counted here, whereas a Shoutcast
            // server turns new listeners away once its listener limit is reached.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.add(client.getInetAddress().getHostAddress());
        }
        try {
            out.write(header("200 OK", "audio/wav", -1));
            for (int position = 0; !socket.isClosed(); position = (position + chunk()) % audio.length) {
                out.write(audio, position, Math.min(chunk(), audio.length - position));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** What the bitrate sends in a tenth of a second. */
    private int chunk() {
        return Math.max(1, bitrate * 1000 / 8 / 10);
    }

    private byte[] header(String status, String type, int length) {
        return ("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nicy-name: " + title + "\r\nicy-br: " + bitrate
                + (length >= 0 ? "\r\nContent-Length: " + length : "") + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        try (StreamServer server = new StreamServer(new File(args[0]), args[1], Integer.parseInt(args[2]), 100)) {
            System.out.println(server.url() + "/live  status: " + server.url() + "/7.html  (Enter stops it)");
            System.in.read();
        }
    }
}
