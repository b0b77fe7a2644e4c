/*
 * Keeps one copy of the monitor running by using a loopback TCP port as both a lock and a command
 * channel. The first copy starts this daemon thread, which binds the port and reads one line from
 * each connection. ACTIVATE shows the monitor window; EXIT removes the tray icon and ends the
 * process. Both get an OK reply. A later copy sends these commands through activateInstance or
 * terminateInstance.
 */
package com.alterel.tm.monitor;

import java.awt.SystemTray;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class SingleInstance extends Thread {
	
	private static final int SINGLETON_PORT = 63548;
	private static final String RESPONSE = "OK";
	
	private ServerSocket ss;
	
	public SingleInstance() {
		this.setDaemon(true);
	}
	
	/**
	 * Returns true only when a listener answers OK within the 1 s connect timeout and 0.5 s read
	 * timeout. Any IO failure, including no listener on the port, gives false.
	 */
	public static boolean activateInstance() {
		try(Socket s = new Socket();) {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), SINGLETON_PORT), 1000);
			s.setSoTimeout(500);
			
			new PrintStream(s.getOutputStream()).println("ACTIVATE");
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			return RESPONSE.equals(r.readLine());
		} catch (IOException e) {
		}
		
		return false;
	}
	
	public static void terminateInstance() {
		try(Socket s = new Socket();) {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), SINGLETON_PORT), 1000);
			s.setSoTimeout(500);
			
			new PrintStream(s.getOutputStream()).println("EXIT");
			BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
			r.readLine();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Closing the server socket makes the blocked accept in run throw a SocketException, which
	 * ends that loop; System.exit ends the process in any case.
	 */
	public void stopInstance() {
		if(ss != null) {
			try{
				ss.close();
			} catch (IOException e) {}
		}
		
		if(SystemTray.getSystemTray().getTrayIcons().length > 0) {
			SystemTray.getSystemTray().remove(SystemTray.getSystemTray().getTrayIcons()[0]);
		}
		
		System.exit(0);
	}
	
	@Override
	public void run() {
		try {
			// Binding fails if the port is already taken, and the thread then ends without
			// listening.
			ss = new ServerSocket(SINGLETON_PORT, 0, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			return;
		}
		
		while(!isInterrupted()) {
			try {
				Socket client = ss.accept();
				BufferedReader r = new BufferedReader(new InputStreamReader(client.getInputStream()));
				
				// Only the first line of each connection is read; other commands get no reply.
				String cmd = r.readLine();
				
				if("ACTIVATE".equals(cmd)) {
					Main.monitorWindow.setVisible(true);
					client.getOutputStream().write(RESPONSE.getBytes());
					client.getOutputStream().write("\r\n".getBytes());
					client.close();
				} else
				if("EXIT".equals(cmd)) {
					client.getOutputStream().write(RESPONSE.getBytes());
					client.getOutputStream().write("\r\n".getBytes());
					client.close();
					stopInstance();
				}
			} catch (SocketException e) {
				return;
			} catch(IOException e) {
			}
		}
	}
}
