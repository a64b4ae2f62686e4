/*
 * Reads little-endian numbers from byte arrays, and wraps a raw 8-bit pixel buffer as a BMP image
 * in memory or on disk. RawToBMP emits a 1078-byte header with a gray palette, then the pixel rows
 * padded to four bytes. SaveBMP buffers that stream at the same computed size and writes it to a
 * file.
 */
package org.zz.blue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class zzJavaBMP {

	
	/**
	 * Least significant byte first: bytes 01 02 03 04 at offset give 0x04030201, and offset+3 must
	 * lie inside the array.
	 */
	public static int constructInt(byte[] in, int offset) {
		int ret = in[offset+3] &0xFF;
		ret = ((ret << 8) | (in[offset+2] &0xFF));
		ret = ((ret << 8) | (in[offset+1] &0xFF));
		ret = ((ret << 8) | (in[offset+0] &0xFF));
		return ret;
	}
	
	/**
	 * Three bytes, low first, sit under a top byte fixed at 0xFF, so bytes 10 20 30 give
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
	
	public static double constructDouble(byte[] in, int offset) {
		long ret = constructLong(in, offset);
		return (Double.longBitsToDouble(ret));
	}
	
	public static short constructShort(byte[] in, int offset) {
		// Bytes 34 12 give 0x1234, and a set high bit in the second byte makes the short negative.
		short ret = (short)(in[offset+1] &0xFF);
		ret = (short)((ret << 8) | (in[offset+0] &0xFF));
		return ret;
	}

	// Builds an 8-bit BMP (header plus 256-entry gray palette) from raw pixels, rows stored bottom-up
	public static InputStream RawToBMP(byte[] pImage, int X, int Y)
	{
		int j = 0;
		
		int i;
		
		// 1078 is a 14-byte file header plus a 40-byte info header plus 256 palette entries of 4
		// bytes.
		byte[] head = new byte[1078];
		head[0] = 'B';
		head[1] = 'M';

		// The pixel data offset is 0x0436 = 1078, stored low byte first in bytes 10 and 11.
		head[10] = 54;
		head[11] = 4;
		head[14] = 40;

		head[26] = 1;
		head[28] = 8;

		int  num;
		num = X;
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
		// The loop runs 256 times, setting blue, green and red to the entry index with a zero
		// fourth byte, so pixel value v shows as gray level v.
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
		// pImage must hold X*Y bytes. Output row i copies source row Y-1-i, so with Y = 3 the
		// first row written is source row 2.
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
		// The result is 0 on success and -1 if reading the stream or writing the file throws
		// IOException.
		int ret = 0;
		File targetFile = new File(strFileName);
		InputStream in = RawToBMP(pImage, X, Y);
		
		// Same size as the stream RawToBMP builds: 1078 header bytes plus Y padded rows.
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
