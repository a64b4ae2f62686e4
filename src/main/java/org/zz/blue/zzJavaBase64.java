/*
 * Converts bytes to standard Base64 text and back, writing into caller-supplied arrays and
 * returning the count produced, or 0 when the output is too small or the text is rejected. The
 * encoder fills the padded last group first, then the full groups from the end backward. The
 * decoder rebuilds its lookup table on each call.
 */
package org.zz.blue;

public class zzJavaBase64 {
	public static int JavaBase64Encode(byte[] pInput, int inputLen, byte[] pOutput, int outputbufsize)
	{
		int currentin = 0;
		int currentin2 = 0;
		int currentin3 = 0;
		String codebuffer = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		byte[] encodingTable = codebuffer.getBytes();
		
		int outlen = (inputLen + 2) / 3 * 4;//0-3byte->4byte,0->0,1-3->4,4-6->8
		int modulus = inputLen % 3;//mod3
		// For 5 input bytes, modulus is 2, datalen is 3 bytes in full groups, and encodedatalen is
		// 4 characters written before the padded group.
		int datalen = inputLen - modulus;
		int encodedatalen = datalen * 4 / 3;

		if (outputbufsize < outlen)
			return 0;

		// trailing partial group with '=' padding
		switch (modulus)
		{
		// The last two bytes make 16 bits spread over three characters: 'M','a' (0x4D,0x61) give
		// 0x4D6100, indices 19, 22 and 4, so the text is TWE=.
		case 2:
			int i = inputLen - 2;
			int j = outlen - 4;
			
			currentin = pInput[i];

			if (currentin < 0)
				currentin = currentin + 256;
			
			currentin2 = pInput[i+1];

			if (currentin2 < 0)
				currentin2 = currentin2 + 256;
			
			long ltmp = ((long)pInput[i]) << 16 | ((long)currentin2) << 8;
			
			pOutput[j] = encodingTable[(int)((ltmp >> 18) & 0x3F)];
			pOutput[j + 1] = encodingTable[(int)((ltmp >> 12) & 0x3F)];
			pOutput[j + 2] = encodingTable[(int)((ltmp >> 6) & 0x3F)];
			pOutput[j + 3] = (byte)'=';
			break;

		// A single trailing byte gives two characters and two '=', so 'M' becomes TQ==.
		case 1:
			i = inputLen - 1;
			j = outlen - 4;

			currentin = pInput[i];
			if (currentin < 0)
				currentin = currentin + 256;

			ltmp = ((long)currentin) << 16;
			
			pOutput[j] = encodingTable[(int)((ltmp >> 18) & 0x3F)];
			pOutput[j + 1] = encodingTable[(int)((ltmp >> 12) & 0x3F)];
			pOutput[j + 2] = (byte)'=';
			pOutput[j + 3] = (byte)'=';
			break;
		}

		// The loop walks full groups from the last one toward index 0, and with datalen 0 it does
		// not run.
		for (int i = datalen - 3, j = encodedatalen - 4; i >= 0; i -= 3, j -= 4)
		{

			currentin = pInput[i];
			currentin2 = pInput[i+1];
			currentin3 = pInput[i+2];
			if (currentin < 0)
				currentin = currentin + 256;

			if (currentin2 < 0)
				currentin2 = currentin2 + 256;

			if (currentin3 < 0)
				currentin3 = currentin3 + 256;

			long ltmp = ((long)(currentin << 16)) | ((long)(currentin2 << 8)) | currentin3;

			pOutput[j] = encodingTable[(int)((ltmp >> 18) & 0x3F)];
			pOutput[j + 1] = encodingTable[(int)((ltmp >> 12) & 0x3F)];
			pOutput[j + 2] = encodingTable[(int)((ltmp >> 6) & 0x3F)];
			pOutput[j + 3] = encodingTable[(int)(ltmp & 0x3F)];

		}

		return outlen;
	}

	public static int JavaBase64Decode(byte[] pInput, int inputLen, byte[] pOutput)
	{
		char np = (char)0xff;
		// Maps each byte value to its six-bit digit, with np marking characters outside the
		// alphabet, '=' among them.
		char[] decodingTable = new char[256];
		
		for (int i = 0; i < 256; i++)
		{
			decodingTable[i] = np;
		}
		
		for (int i = 65; i <= 90; i++)
		{
			decodingTable[i] = (char)(i - 65);
		}
		
		for (int i = 97; i <= 122; i++)
		{
			decodingTable[i] = (char)(i - 97 + 26);
		}
		
		for (int i = 48; i <= 57; i++)
		{
			decodingTable[i] = (char)(i - 48 + 52);
		}
		
		decodingTable[43] = (char)62;
		decodingTable[47] = (char)63;

		int i;

		if (inputLen == 0 || inputLen % 4 != 0)
			return 0;
		
		int padnum;
		if (pInput[inputLen - 2] == '=')
			padnum = 2;
		else if (pInput[inputLen - 1] == '=')
			padnum = 1;
		else
			padnum = 0;

		int outlen = inputLen / 4 * 3 - padnum;
		// For 8 characters ending in one '=', outlen is 5 and datalen is 3, so this loop decodes
		// only the first group and leaves the padded one to the switch.
		int datalen = (inputLen - padnum) / 4 * 3;
		int j;
		
		for (i = 0, j = 0; i < datalen; i += 3, j += 4)
		{
			long ltmp = 0;
			for (int m = j; m < j + 4; m++)
			{
				// Masking turns negative bytes into indices 128..255, all of which hold np.
				char ctmp = decodingTable[pInput[m] & 0xFF];
				if (ctmp == np)
					return 0;
				ltmp = (ltmp << 6) | ctmp;
			}
			
			pOutput[i] = (byte)((ltmp >> 16) & 0xFF);
			pOutput[i + 1] = (byte)((ltmp >> 8) & 0xFF);
			pOutput[i + 2] = (byte)(ltmp & 0xFF);
		}
		
		long ltmp;
		switch (padnum)
		{
		case 1:
			ltmp = 0;
			for (int m = inputLen - 4; m < inputLen - 1; m++)
			{
				char ctmp = decodingTable[pInput[m] & 0xFF];
				
				if (ctmp == np)
					return 0;

				ltmp = (ltmp << 6) | ctmp;
			}
			
			// Three digits hold 18 bits, and shifting by 6 aligns them to 24, so TWE= yields
			// 0x4D6100 and the bytes 0x4D and 0x61.
			ltmp <<= 6;
			
			pOutput[outlen - 2] = (byte)((ltmp >> 16) & 0xFF);
			pOutput[outlen - 1] = (byte)((ltmp >> 8) & 0xFF);
			break;

		case 2:
			ltmp = 0;
			for (int m = inputLen - 4; m < inputLen - 2; m++)
			{
				char ctmp = decodingTable[pInput[m] & 0xFF];
				
				if (ctmp == np)
					return 0;

				ltmp = (ltmp << 6) | ctmp;
			}
			// Two digits hold 12 bits, and shifting by 12 aligns them, so TQ== yields the single
			// byte 0x4D.
			ltmp <<= 12;
			pOutput[outlen - 1] = (byte)((ltmp >> 16) & 0xFF);
			break;
		}

		return outlen;
	}
}
