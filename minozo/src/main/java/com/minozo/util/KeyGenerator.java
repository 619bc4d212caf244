package com.minozo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

/**
 * KeyGenerator is essentially known as a transactor.<BR>
 * <BR>
 * Singleton class responsible for generating keys that are thread and server<BR>
 * instance application unique.<BR>
 * <BR>
 * Returned keys will be unique across all application hosts within the given<BR>
 * application scope address space namely due to the creation of a socket port<BR>
 * binding to the primary host interface.<BR>
 * <BR>
 * Returned keys are unique within the same thread by using a long based System<BR>
 * time tokenizer.<BR>
 */
public final class KeyGenerator {

	/** Single instance of this transactor. */
	private static  KeyGenerator		generator= null;

	private static volatile long		lasttimetoken= 0;

	private static ServerSocket			socket= null;


	/**
	 * Construct a host bound transactor.<BR>
	 * <BR>
	 * Construction will bind a <tt>ServerSocket</tt> to the primary network<BR>
	 * interface on a system defined port.<BR>
	 * The use of such a synchronization medium will ensure key uniqueness<BR>
	 * across all running application instances on all Hosts.<BR>
	 */
	private KeyGenerator() {
		InetAddress address= null;
		try {
			address= InetAddress.getByName(InetAddress.getLocalHost().getHostName());
		}
		catch (final UnknownHostException ex) {
			final ByteArrayOutputStream sw= new ByteArrayOutputStream();
			ex.printStackTrace(new PrintWriter(sw, true));
			System.err.println("KeyGenerator() Could not resolve the host address'\n"+sw+"\nPossible "+"causes include DNS error, name service lookup mis-configuration, network failure, or bad "+"luck.");
			System.err.flush();
			address= null;
		}
		// Any loopback address (127.x.x.x or ::1) is rejected because it is the same on every host
		// and could not tell hosts apart.
		if ((address == null)||address.isLoopbackAddress()) {
			System.err.println("Could not get primary host address");
			System.err.flush();
		}
		else {
			try {
				// Port 0 lets the system pick a free port, and holding it bound keeps other
				// processes on this interface from getting the same port. The address and port
				// together separate one running instance from another.
				socket= new ServerSocket(0, 0, address);
			}
			catch (final IOException ioe) {
				System.err.println("Could not bind to '"+address+"'");
				System.err.flush();
			}
		}
	}

	/**
	 * Retrieve the single instance of this transactor object.<BR>
	 * <BR>
	 * @return <tt>KeyGenerator</tt> object
	 */
	public static synchronized KeyGenerator getInstance() {
		if (generator == null) {
			generator= new KeyGenerator();
		}
		// Returns null whenever the bind failed. The instance is dropped, so the next call tries
		// construction again.
		if (socket == null) {
			generator= null;
		}
		return generator;
	}

	/**
	 * Generate key that is application and machine instance unique.<BR>
	 * <BR>
	 * Unique key creation is guaranteed accross all application instances<BR>
	 * on a host and across all hosts running the application simply as a<BR>
	 * result of binding a <tt>ServerSocket</tt> to the primary network<BR>
	 * interface on a free system assigned port.<BR>
	 * <BR>
	 * Created key should be usable as the primary key in a database table.<BR>
	 * <BR>
	 * @return key as <tt>String</tt> of HEX digits.
	 */
	public synchronized String generateKey() {
		// Spin until the clock passes the last token, so two calls never share a millisecond. The
		// token is static and the method is synchronized, so this holds across all threads in this
		// JVM.
		while (lasttimetoken >= System.currentTimeMillis()) {
			try {
				Thread.sleep(1);
			}
			catch (final Exception ex) {
				// The interrupt is kept for the caller.
				Thread.currentThread().interrupt();
			}
		}
		lasttimetoken= System.currentTimeMillis();
		if (socket != null) {
			final byte[] ip= socket.getInetAddress().getAddress();
			final byte[] pt= new byte[2];
			// Port split big-endian: port 8080 (0x1F90) becomes {0x1F, 0x90}.
			pt[0]= (byte)(socket.getLocalPort()>>>8);
			pt[1]= (byte)socket.getLocalPort();
			final byte[] tm=new byte[8];
			overlay(lasttimetoken, tm, 0);
			// The key is the address bytes, the two port bytes, then the low six bytes of the
			// time; the top two time bytes are dropped. An IPv4 host gives 4+2+6 = 12 bytes, or 24
			// hex characters.
			final byte[] keyBytes= new byte[ip.length+pt.length+tm.length-2];
			System.arraycopy(ip, 0, keyBytes, 0, ip.length);
			System.arraycopy(pt, 0, keyBytes, ip.length, pt.length);
			System.arraycopy(tm, 2, keyBytes, ip.length+pt.length, tm.length-2);
			final StringBuffer token= new StringBuffer();
			for (int i= 0; i < keyBytes.length; i++) {
				token.append(byteToHex(keyBytes[i]));
			}
			return token.toString();
		}
		return Long.toString(lasttimetoken);
	}

	/**
	 * Store hi and lo bits in buf, starting at offset. Assumes high bit is stored first.
	 */
	private static void overlay(final long x, final byte[] buf, int offset) {
		// Big-endian: the most significant byte goes to the lowest offset, which the key builder
		// relies on when it skips the first two bytes.
		buf[offset++]= (byte)(x>>>56);
		buf[offset++]= (byte)(x>>>48);
		buf[offset++]= (byte)(x>>>40);
		buf[offset++]= (byte)(x>>>32);
		buf[offset++]= (byte)(x>>>24);
		buf[offset++]= (byte)(x>>>16);
		buf[offset++]= (byte)(x>>>8);
		buf[offset++]= (byte)x;
	}

	private static final char digits[]= { '0', '1', '2', '3', '4',
	                                     '5', '6', '7', '8', '9',
	                                     'a', 'b', 'c', 'd', 'e',
	                                     'f', 'g', 'h', 'i', 'j',
	                                     'k', 'l', 'm', 'n', 'o',
	                                     'p', 'q', 'r', 's', 't',
	                                     'u', 'v', 'w', 'x', 'y',
	                                     'z' };

	/**
	 * Convert an octet to the string representation in Hex.<BR>
	 * <BR>
	 * @param i to convert
	 * @param num_bits number of bits per output digit
	 * @return String hex representation
	 */
	private static String show(byte i, final int num_bits) {
		// With 4 bits per digit this gives 8/4 = 2, less one, so buf holds two characters filled
		// right to left.
		int num_chars= 8/num_bits;
		if ((8%num_bits) == 0) {
			num_chars--;
		}
		final char[] buf= new char[num_chars+1];
		final int radix= 1<<num_bits;
		final long mask= radix-1;
		for (int charPos= num_chars; charPos >= 0; charPos--) {
			// The byte is sign-extended before each shift, but only the low num_bits are read per
			// step. So 0xAB still gives "ab": first 0xB gives 'b', then 0xFA masked gives 'a'.
			buf[charPos]= digits[(int)(i&mask)];
			i >>>= num_bits;
		}
		return new String(buf);
	}
	/**
	 * Convert Octet to hex String.<BR>
	 * <BR>
	 * @param b Octet to convert.
	 * @return String representation.
	 */
	private static String byteToHex(final byte b) {
		return show(b,4);
	}
}
