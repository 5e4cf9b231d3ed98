/*
 * Holds static lookup tables and helpers that unpack length-prefixed byte data. Each read method
 * takes a one-element int array as a shared cursor, reads a signed count byte there, fills the
 * nested array and writes the advanced position back, so reads can be chained over one buffer.
 * loadStrings loads a whole string bank from a resource into stringCache on first use, then
 * decodes one group of two-byte chars from it.
 */
package app.resource;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class DataTables {
	final static String[] stringKeys = {"help0","about","begin","stageInf","teach0","teach1","bossdie0","bossdie1","win"};
	public final static int[] transforms = {0,90,180,270,8192,8282,8372,8462};
	public static final short[][][] frameTable = {
		{{0,2,3,4,5,6,7,8,9,14,23},{2,1,2,1,2,1,2,1,2,4}}};
	public static final short[] offsets = {2,0,4,8};
	static Random random = new Random();
	public static byte[][][] menuItems = {{{0,-1,1,2,3,4,5,0},{1,2,3},{0,0,-1,-1,-1,0},{1,2,3},{0},{0,0}},{{0,-1,1,2,0},{1,2,3},{0,-1,-1,-1,-1,0}}};
	public static byte[][][] menuItemLimits = {{{-1,-1,-1,-1,-1,-1,-1,-1},{2,3,4},{5,1,1,2,1,1},{1,1,1},{-1},{-1,-1}},{{-1,-1,-1,-1,-1},{2,3,4},{5,1,1,2,1,1}}};
	public static byte[][] helpPageLines = {{17}};
	public static byte[][] aboutPageLines = {{13}};
	public static byte[][] storyPageLines = {{6}};
	public static byte[][] goalBlockLines = {{2}};
	public static byte[] helpIconPages = {2,0,4,5};
	public static byte[][] typeIds = {{2}};
	public static byte[] stringBanks = {0};
	public final static int zeroIndex = 0;
	/**
	 * One buffer per entry of stringBanks; loadStrings fills a slot on the first request for that
	 * bank and reuses it afterwards.
	 */
	final static byte[][] stringCache = new byte[stringBanks.length][];
	public static int min(int a, int b) {
		return (a>b)?b:a;
	}
	public static int max(int a, int b) {
		return (a<b)?b:a;
	}
	public static byte abs(byte b) {
		return (byte)((b>=0)?b:-b);
	}
	public static int abs(int k) {
		return (k>=0)?k:-k;
	}
	/**
	 * Big-endian: bytes 0x01,0x02,0x03,0x04 at i give 0x01020304; masking with 0xFF stops negative
	 * bytes from sign-extending.
	 */
	public static int readInt(byte[] data, int i) {
		return (data[i]&0xFF)<<24|(data[i+1]&0xFF)<<16|(data[i+2]&0xFF)<<8|data[i+3]&0xFF;
	}
	/**
	 * The passed s is ignored and replaced. Layout: row count, then per row a length byte and that
	 * many little-endian shorts, so bytes 1,1,0x34,0x12 give {{0x1234}}; counts are signed bytes,
	 * so one above 127 reads as negative.
	 */
	public static short [][] readShortMatrix(byte[] data, short[][] s, int[] i) {
		s = new short[data[i[0]]][];
		int i2 = i[0];i2++;
		for (int l = 0; l < s.length; l++) {
			s[l] = new short[data[i2]];
			i2++;
			for (int m = 0; m < s[l].length; m++) {
				byte data1 = data[i2];
				i2++;
				byte data2 = data[i2];
				i2++;
				// Only the low byte is masked; the high byte keeps its sign, so 0xFF,0xFF yields
				// -1.
				s[l][m] = (short)(data2<<0x08|(data1&0xFF));
			}
		}
		i[0] = i2;
		return s;
	}
	/**
	 * Same layout as one row of readShortMatrix; i[0] ends just past the last pair.
	 */
	public static short[] readShortArray(byte[] data, short[] s, int[] i) {
		s = new short[data[i[0]]];
		int i2 = i[0];i2++;
		for (int l = 0; l < s.length; l++) {
			byte data2 = data[i2];
			i2++;
			byte data3 = data[i2];
			i2++;
			s[l] = (short)(data3<<0x08|(data2&0xFF));
		}
		i[0] = i2;
		return s;
	}
	/**
	 * Each of the three levels is preceded by its own count byte, so 1,1,2,7,8 yields {{{7,8}}}
	 * and advances s[0] by 5.
	 */
	public static byte[][][] readByteCube(byte[] data, byte[][][] b, int[] s) {
		int i = s[0];
		b = new byte[data[i]][][];
		i++;
		for (int i2 = 0; i2 < b.length; i2++) {
			b[i2] = new byte[data[i]][];
			i++;
			for (int l = 0; l < b[i2].length; l++) {
				b[i2][l] = new byte[data[i]];
				i++;
				for (int m = 0; m < b[i2][l].length; m++) {
					b[i2][l][m] = data[i];
					i++;
				}
			}
		}
		s[0] = i;
		return b;
	}
	public static byte[][] readByteMatrix(byte[] data, byte[][] b, int[] s) {
		int i = s[0];
		b = new byte[data[i]][];
		i++;
		for (int i2 = 0; i2 < b.length; i2++) {
			b[i2] = new byte[data[i]];
			i++;
			for (int l = 0; l < b[i2].length; l++) {
				b[i2][l] = data[i];
				i++;
			}
		}
		s[0] = i;
		return b;
	}
	public static byte[] readByteArray(byte[] data, byte[] b, int[] s) {
		int i = s[0];
		b = new byte[data[i]];
		i++;
		for (int i2 = 0; i2 < b.length; i2++) {
			b[i2] = data[i];
			i++;
		}
		s[0] = i;
		return b;
	}
	/**
	 * Writes the layout readByteMatrix reads: the row count, then per row a length byte and its
	 * contents, so {{1,2},{3}} becomes 2,2,1,2,1,3 in 6 bytes.
	 */
	public static byte[] packByteMatrix(byte[][] b) {
		int length = b.length+1;
		for (int i = 0; i < b.length; i++) {
			length += b[i].length;
		}
		byte[] data = new byte[length];
		int i2 = 0;
		data[i2] = (byte)b.length;
		i2++;
		for (int i = 0; i < b.length; i++) {
			data[i2] = (byte)b[i].length;
			i2++;
			for (int l = 0; l < b[i].length; l++) {
				data[i2] = b[i][l];
				i2++;
			}
		}
		return data;
	}
	/**
	 * Produces the layout readByteArray reads, e.g. {5,6} becomes {2,5,6}.
	 */
	public static byte[] prefixLength(byte[] b) {
		byte[] b2;
		(b2 = new byte[b.length + 1])[0] = (byte)b.length;
		for (int i = 1; i < b2.length; i++) b2[i] = b[i - 1];
		return b2;
	}
	/**
	 * Returns l with s[l] <= k < s[l+1] for ascending s; setting l to the end stops at the first
	 * match. With s={0,10,20}, k=15 gives 1, while k outside every segment also gives 0.
	 */
	public static int findSegment(short[] s, int k) {
		int i = 0;
		for(int l = 0; l < s.length-1; l++) {
			if (k>=s[l]&&k<s[l+1]) {
				i = l;
				l = s.length-1;
			}
		}
		return i;
	}
	/**
	 * Returns b.length when k is absent, so the result must be checked before indexing.
	 */
	public static int indexOfByte(byte[] b, int k) {
		int i=0;
		while(i<b.length){
			if(b[i]==k) break;
			i++;
		}
		return i;
	}
	public static int indexOfShort(short[] s, int k) {
		int i=0;
		while(i<s.length){
			if(s[i]==k) break;
			i++;
		}
		return i;
	}
	/**
	 * Returns s.length when k is absent; a null element makes compareTo throw.
	 */
	public static int indexOfString(String[] s, String k) {
		int i=0;
		while(i<s.length){
			if(s[i].compareTo(k)==0) return i;
			i++;
		}
		return i;
	}
	/**
	 * key is a one-digit bank number followed by a name from stringKeys, so "0about" picks bank 0,
	 * group 1. A group holds a count byte, then per string a big-endian char count and that many
	 * big-endian two-byte chars.
	 */
	public static String[] loadStrings(String key) {
		// start offset of each string group in a bank; the last entry is the bank size
		short[][] s = {{0,2087,2418,2653,3048,4907,6766,7415,7574,7837}};
		int i = Integer.parseInt(key.substring(0,1));
		int i2 = indexOfString(stringKeys, key.substring(1,key.length()));
		String[] strings = null;
		StringBuffer buffer = new StringBuffer();
		if (stringCache[i]==null) {
			// The bank size is the last offset; the file is read from its second byte, so byte 1
			// of "0.str" lands at index 0.
			stringCache[i] = new byte[s[i][s[i].length-1]];
			readResource(stringCache[i],new StringBuffer().append(i).append(".str").toString(),1);
		}
		int pos = s[i][i2];
		strings = new String[stringCache[i][pos++]];
		for (int i3 = 0; i3 < strings.length; i3++) {
			// The pos++ operands run left to right, so the first byte read is the high one.
			short length = (short)(stringCache[i][pos++]<<0x08|(stringCache[i][pos++]&0xFF));
			for (int i4 = 0; i4 < (length*2); i4+=2) {
				buffer.append((char)(stringCache[i][pos++]<<0x08|(stringCache[i][pos++]&0xFF)));
			}
			// Each decoded string is trimmed, and a fresh buffer keeps its text from carrying into
			// the next.
			strings[i3] = buffer.toString().trim();
			buffer = new StringBuffer();
		}
		return strings;
	}
	/**
	 * Looks the file up from the classpath root, skips offset bytes and fills data completely; any
	 * failure is only printed, leaving data partly or wholly unfilled.
	 */
	public static void readResource(byte[] data, String fileName, int offset) {
		try {
			InputStream is = new Object().getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).toString());
			DataInputStream dis = new DataInputStream(is);
			dis.skipBytes(offset);
			dis.readFully(data,0,data.length);
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Integer.MIN_VALUE stays negative, since its negation overflows.
	 */
	public static int nextRandom() {
		return abs(random.nextInt());
	}
	/**
	 * s holds x, y, width and height starting at i; transform 0 copies the region unchanged.
	 */
	public static Image cropImage(Image src, short[] s, int i) {
		return Image.createImage(src, s[i], s[i+1], s[i+2], s[i+3], 0);
	}
}
