/*
 * Finds a peer device on a Wi-Fi Direct interface: one thread broadcasts a discovery text over UDP
 * from the local "p2p" address while another listens on a local port for a reply. A reply
 * containing the device-name marker records the sender's address, stops the broadcaster, sends an
 * HTTP "apkConnected" command to the peer and wakes callers blocked in waitForPeerAddress. The
 * constructor starts everything at once, and the threads share peerAddress, sendsLeft, unicastDone
 * and receiverEnded with the waiting callers, using this object's monitor for wait and notify.
 */
package com.selrinor.tcl.tv1link;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

	public class PeerDiscovery {

		String logTag = "TVLinkDiscoverPeers";
		
		/**
		 * The receiver binds localPort and the broadcaster sends to remotePort, both 1901.
		 */
		final Integer remotePort = 1901;
		final Integer altPort = 1902;
		final Integer localPort = 1901;
		private String peerAddress = null;
		private int receiveCount = 0;
		private boolean unicastDone = false;
		private boolean receiverEnded = false;
		final int waitMillis = 120 * 10;

		/**
		 * The broadcast budget: 30 sends 500 ms apart, about 15 s; the receiver sets it to 0 to
		 * stop sending once a peer answers.
		 */
		private int sendsLeft = 30;
		final int receiveLimit = sendsLeft;
		/**
		 * Used both as the socket's per-receive timeout and as the total listening window.
		 */
		final int timeoutMs = 7150;
		final int sendIntervalMs = 500;

		public PeerDiscovery() {
			Log.d(logTag, "DiscoverPeers service");
			startDiscovery();
			// Here peerAddress is normally still null, so the thread started does nothing; the
			// receiver sends the command itself when a peer replies.
			sendApkConnected(peerAddress);
		}

		public boolean hasPeer() {
			return  peerAddress != null;
		}

		/**
		 * Blocks until a peer is found or the receiver ends and returns the address, or null when
		 * listening ended without a reply. A wake-up with unicastDone set rechecks the loop and
		 * exits on the found address; any other wake-up ends waiting, while an interrupt or other
		 * exception goes back to waiting.
		 */
		public String waitForPeerAddress() {
			synchronized (this) {
				Log.d(logTag, "LOCKED!!!!");
				while (peerAddress == null && !receiverEnded) {
					try {
						wait();
						Log.d(logTag, "wait() finished!!!! getIPAddr : flagUnicastEnd :" + unicastDone + " V102DeviceIP : " + peerAddress );
						if (unicastDone) { continue; }
						Log.d(logTag, "No V102 discovered.");
					} catch (Exception e) {
						Log.e(logTag, "DiscoverPeers Class : ", e);
						continue;
					}
					// The receiver gave up without finding a peer
					break;
				}
			}
			Log.d(logTag, "UNLOCK OK!!!!");
			return peerAddress;
		}

		/**
		 * notifyAll must be called while holding this object's monitor, which is the same lock
		 * waitForPeerAddress waits on.
		 */
		public void wakeWaiters() {
			synchronized (this) {
				this.notifyAll();
			}
		}

		public void sendApkConnected(final String ip) {
			new Thread() {
				@Override
				public void run() {
					if (ip != null) {
						sendCommand(ip, "apkConnected");
						interrupt();
					}
				}
			}.start();
		}

		public String sendCommand(String addr, String command) {

			if (addr == null) {
				Thread.dumpStack();
				return "NG";
			}

			String response = "";

			HttpURLConnection urlConnection = null;
			try {
				URL url = new URL("http://"+addr+"/cgi-bin/web.cgi?command="+command);
				urlConnection = (HttpURLConnection) url.openConnection();
				BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				String line; 
				do {
					line = r.readLine();
					if (line != null) response += line;
				}
				while ( line != null );

			} catch (Exception e) {
				e.printStackTrace();
				response = "NG";
			} finally {
				urlConnection.disconnect();
			}

			Log.d(logTag, "sendcmd to " + addr + " responding : " + response);

			return response;
		}

		public void startDiscovery() {
			Log.d(logTag, "p2pDiscoverPeers");

			// Takes the first address starting with "192.168." on the first interface whose
			// display name starts with "p2p"; if none is found, localAddress stays null and the
			// broadcaster sends nothing.
			String localAddress = null;
			try {
				Enumeration<NetworkInterface> enumInterface = NetworkInterface.getNetworkInterfaces();
				while (enumInterface.hasMoreElements() && localAddress == null) {
					NetworkInterface ni = enumInterface.nextElement();

					if (!ni.getDisplayName().startsWith("p2p")) {
						Log.d(logTag, "Found Interface: "+ ni.getDisplayName());
						continue;
					}
					Enumeration<InetAddress> addrs = ni.getInetAddresses();
					while(addrs.hasMoreElements()) {
						InetAddress ia = addrs.nextElement();
						Log.d (logTag, "Found Address: " + ia.getHostAddress());
						if (ia.getHostAddress().startsWith("192.168.")) {
							localAddress = ia.getHostAddress();
							break;
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
				// Enumeration failure returns before either thread is started.
				return;
			}

			final String finalLocalAddress = localAddress;
			
			new Thread() {
				@Override
				public void run() {
					DatagramPacket packet = new DatagramPacket(new byte[256], 256);
					long start = 0;
					DatagramSocket socket = null;

					try {
						unicastDone = false;
						socket = new DatagramSocket(localPort);
						// A receive timeout throws SocketTimeoutException, a SocketException
						// subclass, so it lands in the inner catch, is logged, and leads to the
						// 250 ms pause instead of ending the thread.
						socket.setSoTimeout(timeoutMs);
						start = System.currentTimeMillis();
						while (true) {
							boolean received = false;
							try {
								socket.receive(packet);
								received = true;
							} catch (java.net.SocketException e) {
								Log.e(logTag, "socket receiver call socketException", e);
							} 
							if (received) {
								String payload = new String(packet.getData(), 0, packet.getLength());
								Log.d(logTag, "Received(unicat receiver thread): " + payload);
								// Any other payload only bumps receiveCount; listening continues
								// until the marker arrives or the window passes.
								if (payload.contains("selrinor_device_name:")) {
									peerAddress = packet.getAddress().getHostAddress();
									// Zeroing sendsLeft ends the broadcast loop at its next check.
									unicastDone = true; sendsLeft = 0;
									Log.d(logTag, "V102's IP is " + peerAddress);
									sendApkConnected(peerAddress);
									wakeWaiters();
									if (socket != null && !socket.isClosed()) { socket.close(); }
									interrupt();
									break;
								} else {
									receiveCount++;
									Log.d(logTag, "unicastThread received : (==)" + receiveCount + " receveLimit = " + receiveLimit);
								}
							} else {
								try { Thread.sleep(250); } catch (Exception e) {}
							}
							// Elapsed time is checked after each attempt, so one full idle receive
							// of timeoutMs plus the pause already ends listening.
							if (System.currentTimeMillis() - start >= timeoutMs) {
								break;
							}
						}
					} catch (java.net.SocketException e) {
						Log.e(logTag, "unicast receiver thread socketException ex", e);
						peerAddress = null;
					} catch (Exception e) {
						Log.e(logTag, "unicast receiver thread", e);
					} finally {
						// receiverEnded lets waitForPeerAddress stop waiting; waiters are woken
						// here only when no peer was found, since the success path already woke
						// them.
						receiverEnded = true;
						if (peerAddress == null) { 
							wakeWaiters();
						}
					}
					if (socket != null && !socket.isClosed()) { socket.close(); }
				}
			}.start();

			new Thread() {
				@Override
				public void run() {
					// No p2p address found, nothing to broadcast from
					if (finalLocalAddress == null) {
						return;
					}
					int end = finalLocalAddress.lastIndexOf(".");
					String address = finalLocalAddress.substring(0, end) + ".255";

					Log.d(logTag, address);

					// The payload tells the peer where to reply: this device's address and the
					// receiver's listening port.
					String discoverString =	"HOST: " + finalLocalAddress + ":" + localPort + "\n" +
											"ST: selrinor:device\n";
					DatagramSocket socket = null;
					try {
						socket = new DatagramSocket();
						socket.setBroadcast(true);
						DatagramPacket packet = new DatagramPacket(
								discoverString.getBytes(),
								discoverString.length(),
								InetAddress.getByName(address),
								remotePort);
						// Post-decrement sends exactly 30 packets unless the receiver zeroes the
						// budget first.
						while (sendsLeft-- > 0) {
							socket.send(packet);
							Log.d(logTag, "Data sent!(Broadcast)" + sendsLeft);
							Thread.sleep(sendIntervalMs);
						}
					} catch (SocketException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (socket != null && !socket.isClosed()) {
						socket.close();
					}
				}
			}.start();
		}
	}
