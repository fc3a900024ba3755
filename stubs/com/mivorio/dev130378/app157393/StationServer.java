package com.mivorio.dev130378.app157393;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the radio stations the screens play: a small HTTP server on this machine's loopback
 * address. It serves an endless MP3 stream with the SHOUTcast v1 status page {@code /7.html} (its
 * listener counts are the stream connections it really has), an .m3u and a .pls playlist that list
 * its own stream and track, a short MP3 file and an HTML page. A second station, without a status
 * page, serves only the stream. Started in-process by the tests and by the start command.
 */
public final class StationServer {

	public static final int PORT = 39157;
	public static final int BARE_PORT = 39158;
	public static final String URL = "http://localhost:" + PORT;
	public static final String BARE_URL = "http://localhost:" + BARE_PORT;

	static final int MAX_LISTENERS = 32;
	static final int BITRATE = 128;
	// MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417-byte frames; all-zero side info decodes to silence
	private static final byte[] FRAME = new byte[417];
	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0x44;
	}
	private static final int TRACK_FRAMES = 40;

	private static boolean started;
	private static int listeners;
	private static int peakListeners;
	private static final Set<String> uniqueListeners = new HashSet<String>();
	private static volatile boolean onAir = true;
	private static volatile String songTitle = "Stand-in Band - First Song";
	private static volatile boolean trackFirst;

	private StationServer() {
	}

	/** Starts both stations once per process; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (started) {
			return;
		}
		listen(PORT, true);
		listen(BARE_PORT, false);
		started = true;
	}

	/** What the station is playing now: the SONGTITLE of its status page. */
	public static void setSongTitle(String title) {
		songTitle = title;
	}

	/** Whether the playlists list the track before the stream (a changed playlist) or after it. */
	public static void setTrackFirst(boolean first) {
		trackFirst = first;
	}

	/** Whether the source is on air: the STREAMSTATUS of its status page. */
	public static void setOnAir(boolean on) {
		onAir = on;
	}

	private static void listen(int port, final boolean withStatusPage) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread("station-" + port) {
			@Override
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						Thread worker = new Thread("station-client") {
							@Override
							public void run() {
								serve(socket, withStatusPage);
							}
						};
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void serve(Socket socket, boolean withStatusPage) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			String line;
			while ((line = in.readLine()) != null && line.length() > 0) {
				// headers are not needed
			}
			OutputStream out = socket.getOutputStream();
			String[] parts = request == null ? new String[0] : request.split(" ");
			if (parts.length < 2) {
				return;
			}
			String path = parts[1];
			String base = "http://localhost:" + socket.getLocalPort();
			if ("/stream".equals(path)) {
				stream(socket, out);
			} else if (withStatusPage && "/7.html".equals(path)) {
				respond(out, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if (withStatusPage && "/playlist.m3u".equals(path)) {
				String stream = "#EXTINF:-1,Stand-in live stream\n" + base + "/stream\n";
				String track = "#EXTINF:1,Stand-in track\n" + base + "/track.mp3\n";
				respond(out, "audio/x-mpegurl", ("#EXTM3U\n" + (trackFirst ? track + stream : stream + track)).getBytes(StandardCharsets.UTF_8));
			} else if (withStatusPage && "/playlist.pls".equals(path)) {
				int streamRow = trackFirst ? 2 : 1, trackRow = 3 - streamRow;
				respond(out, "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\nFile" + streamRow + "=" + base + "/stream\nTitle" + streamRow
						+ "=Stand-in live stream\nLength" + streamRow + "=-1\nFile" + trackRow + "=" + base + "/track.mp3\nTitle" + trackRow
						+ "=Stand-in track\nLength" + trackRow + "=1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
			} else if (withStatusPage && "/track.mp3".equals(path)) {
				byte[] track = new byte[FRAME.length * TRACK_FRAMES];
				for (int i = 0; i < TRACK_FRAMES; i++) {
					System.arraycopy(FRAME, 0, track, i * FRAME.length, FRAME.length);
				}
				respond(out, "audio/mpeg", track);
			} else if (withStatusPage && "/page.html".equals(path)) {
				respond(out, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8));
			} else {
				out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	private static synchronized String statusLine() {
		return listeners + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
				+ uniqueListeners.size() + "," + BITRATE + "," + songTitle;
	}

	private static void respond(OutputStream out, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	private static void stream(Socket socket, OutputStream out) throws IOException {
		// Answers with an HTTP/1.0 status line and never interleaves icy-metaint metadata, even
		// when the request asks for it. A SHOUTcast v1 server instead answers ICY 200 OK and sends
		// titles inside the stream when asked.
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + BITRATE
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		synchronized (StationServer.class) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(socket.getInetAddress().getHostAddress());
		}
		try {
			while (true) {
				out.write(FRAME);
				out.flush();
				Thread.sleep(26);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (StationServer.class) {
				listeners--;
			}
		}
	}
}
