/*
 * Decodes little-endian values from byte arrays and packages raw 8-bit pixels as a BMP, either as
 * an in-memory stream or as a file. RawToBMP builds the header and 256-entry gray palette, then
 * writes the rows bottom-up with row padding. SaveBMP reads that whole stream into a buffer of the
 * matching size and stores it.
 */
package org.zz.wifi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class zzJavaBMP {

	
	/**
	 * The byte at offset is the lowest, so bytes 01 02 03 04 give 0x04030201, and four bytes from
	 * offset must exist.
	 */
	public static int constructInt(byte[] in, int offset) {
		int ret = in[offset+3] &0xFF;
		ret = ((ret << 8) | (in[offset+2] &0xFF));
		ret = ((ret << 8) | (in[offset+1] &0xFF));
		ret = ((ret << 8) | (in[offset+0] &0xFF));
		return ret;
	}
	
	/**
	 * The top byte is always 0xFF above three little-endian bytes, so bytes 10 20 30 give
	 * 0xFF302010.
	 */
	public static int constructInt3(byte[] in, int offset) {
		int ret = 0xFF;
		ret = ((ret << 8) | (in[offset+2] &0xFF));
		ret = ((ret << 8) | (in[offset+1] &0xFF));
		ret = ((ret << 8) | (in[offset+0] &0xFF));
		return ret;
	}
	
	public static long constructLong(byte[] in, int offset) {
		long ret = (in[offset+7] &0xFF);
		ret = ((ret << 8) | (in[offset+6] &0xFF));
		ret = ((ret << 8) | (in[offset+5] &0xFF));
		ret = ((ret << 8) | (in[offset+4] &0xFF));
		ret = ((ret << 8) | (in[offset+3] &0xFF));
		ret = ((ret << 8) | (in[offset+2] &0xFF));
		ret = ((ret << 8) | (in[offset+1] &0xFF));
		ret = ((ret << 8) | (in[offset+0] &0xFF));
		return ret;
	}
	
	/**
	 * The eight little-endian bytes are read as raw IEEE 754 double bits.
	 */
	public static double constructDouble(byte[] in, int offset) {
		long ret = constructLong(in, offset);
		return (Double.longBitsToDouble(ret));
	}
	
	public static short constructShort(byte[] in, int offset) {
		// Bytes 34 12 give 0x1234, and a second byte of 0x80 or more gives a negative short.
		short ret = (short)(in[offset+1] &0xFF);
		ret = (short)((ret << 8) | (in[offset+0] &0xFF));
		return ret;
	}

	// Builds an 8-bit BMP (header plus 256-entry gray palette) from raw pixels, rows stored bottom-up
	static public InputStream RawToBMP(byte[] pImage, int X, int Y)
	{
		int j = 0;
		
		int i;
		
		// The 1078 bytes are 14 bytes of file header, 40 of info header and 1024 of palette.
		byte[] head = new byte[1078];
		head[0] = 'B';
		head[1] = 'M';

		// Bytes 10 and 11 hold the data offset 54 + 4*256 = 1078, and byte 14 holds the info
		// header size.
		head[10] = 54;
		head[11] = 4;
		head[14] = 40;

		head[26] = 1;
		head[28] = 8;

		int  num;
		num = X;
		// Width and height are stored low byte first, and the positive height is why rows go
		// bottom-up.
		head[18] = (byte)(num&0xFF);
		num = num>>8;
		head[19] = (byte)(num&0xFF);
		num = num>>8;
		head[20] = (byte)(num&0xFF);
		num = num>>8;
		head[21] = (byte)(num&0xFF);
		num = Y;
		head[22] = (byte)(num&0xFF);
		num = num>>8;
		head[23] = (byte)(num&0xFF);
		num = num>>8;
		head[24] = (byte)(num&0xFF);
		num = num>>8;
		head[25] = (byte)(num&0xFF);
		// Palette entry j gets blue = green = red = j and a zero reserved byte, giving a linear
		// gray ramp.
		for (i = 54; i < 1078; i=i+4)
		{
			head[i+2] = (byte)j;
			head[i+1] = (byte)j;
			head[i+0] = (byte)j;
			head[i+3] = 0;
			j++;
		}

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		try {
			bout.write(head);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Each row is padded with zeros to a multiple of four bytes, as BMP requires.
		byte[] temp = new byte[(X + 3) / 4 * 4];
		// pImage needs at least X*Y bytes. With X = 5 each row is 8 bytes, and bytes 5..7 of temp
		// are never written, so they stay zero.
		for (i = 0; i < Y; i++)
		{
			for (int k = 0; k < X; k++)
				temp[k] = pImage[(Y - 1 - i)*X + k];

			try {
				bout.write(temp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return new ByteArrayInputStream(bout.toByteArray());
	}

	public static int SaveBMP(String strFileName, byte[] pImage, int X, int Y)
	{
		// The method returns 0 on success and -1 after an IOException from the read or the file
		// write.
		int ret = 0;
		File targetFile = new File(strFileName);
		InputStream in = RawToBMP(pImage, X, Y);
		
		// Matches the RawToBMP stream length: 1078 header bytes plus Y padded rows.
		byte[] bBMPImage = new byte[(X + 3) / 4 * 4 * Y + 1078];
		
		try {
			in.read(bBMPImage);
			
			try (RandomAccessFile raf = new RandomAccessFile(targetFile, "rw")) {
				// An earlier, larger file must not leave its tail behind.
				raf.setLength(0);
				raf.write(bBMPImage);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			ret = -1;
		}

		return ret;
	}
}
