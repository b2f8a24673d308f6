package lex.mexicomusic.biz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the live stream's SHOUTCAST (v1) server, for tries and tests: a small HTTP server on
 * 127.0.0.1 only. GET /7.html answers the status page
 * <html><body>current,status,peak,max,unique,bitrate,song title</body></html> from the line set
 * with setStatus; any other path answers the audio bytes set with setAudio as audio/mpeg. Each
 * connection gets one answer and is closed; at most 4 connections are served at once.
 */
public class StreamServer {

    private volatile String status = "1,1,1,32,1,128,Stand-in Stream";
    private volatile byte[] audio = new byte[0];
    private ServerSocket serverSocket;
    private ExecutorService workers;

    /**
     * Listens on 127.0.0.1 at the port; 0 takes a free one, see getPort.
     */
    public synchronized void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
        workers = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "StreamServer");
                thread.setDaemon(true);
                return thread;
            }
        });
        final ServerSocket listening = serverSocket;
        final ExecutorService pool = workers;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = listening.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // the socket was closed by stop()
                } catch (RejectedExecutionException e) {
                    // stopped while a connection came in
                }
            }
        }, "StreamServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Stops listening and ends the connections being served.
     */
    public synchronized void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        workers.shutdownNow();
    }

    public synchronized int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The status page's values as one line, for example "3,1,5,100,4,128,Band - Song".
     */
    public void setStatus(String csvLine) {
        status = csvLine;
    }

    public void setAudio(byte[] bytes) {
        audio = bytes;
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(5000);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String line;
            do {
                line = reader.readLine();
            } while (line != null && line.length() > 0);
            String path = "";
            if (requestLine != null) {
                String[] parts = requestLine.split(" ");
                if (parts.length > 1) {
                    path = parts[1];
                }
            }
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            byte[] body;
            String contentType;
            if ("/7.html".equals(path)) {
                body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
                contentType = "text/html; charset=utf-8";
            } else {
                body = audio;
                contentType = "audio/mpeg";
            }
            String head = "HTTP/1.0 200 OK\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // the client went away or sent nothing in time
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
