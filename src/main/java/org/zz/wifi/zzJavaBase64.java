/*
 * Encodes bytes as standard Base64 and decodes it back into caller arrays, returning the number of
 * bytes produced, or 0 on a short output buffer or invalid text. Encoding handles the padded tail
 * group first, then full groups from the end backward. Decoding builds a 256-entry table per call,
 * decodes full groups, then the padded tail.
 */
package org.zz.wifi;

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
		// For 4 input bytes, modulus is 1, datalen is 3, and encodedatalen is 4 characters ahead
		// of the padded group.
		int datalen = inputLen - modulus;
		int encodedatalen = datalen * 4 / 3;

		if (outputbufsize < outlen)
			return 0;

		int i,j;
		long ltmp;

		// trailing partial group with '=' padding
		switch (modulus)
		{
		// The final two bytes fill three characters plus '=': 'M','a' becomes 0x4D6100, indices
		// 19, 22 and 4, giving TWE=.
		case 2:
			i = inputLen - 2;
			j = outlen - 4;
			
			currentin = pInput[i];

			if (currentin < 0)
				currentin = currentin + 256;
			
			currentin2 = pInput[i+1];

			if (currentin2 < 0)
				currentin2 = currentin2 + 256;
			
			ltmp = ((long)pInput[i]) << 16 | ((long)currentin2) << 8;
			
			pOutput[j] = encodingTable[(int)((ltmp >> 18) & 0x3F)];
			pOutput[j + 1] = encodingTable[(int)((ltmp >> 12) & 0x3F)];
			pOutput[j + 2] = encodingTable[(int)((ltmp >> 6) & 0x3F)];
			pOutput[j + 3] = (byte)'=';
			break;

		// One leftover byte fills two characters plus "==", so 'M' gives TQ==.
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
	
		// i and j are shared with the switch, so they are reset here before full groups are walked
		// from the end to index 0.
		i = datalen - 3;
		j = encodedatalen - 4;
		for (; i >= 0; i -= 3, j -= 4)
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

			ltmp = ((long)(currentin << 16)) | ((long)(currentin2 << 8)) | currentin3;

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
		// Values 0..63 fill the alphabet slots, and every other slot, '=' included, keeps np.
		char[] decodingTable = new char[256];
		int i;
		
		for (i = 0; i < 256; i++)
		{
			decodingTable[i] = np;
		}
		
		for (i = 65; i <= 90; i++)
		{
			decodingTable[i] = (char)(i - 65);
		}
		
		for (i = 97; i <= 122; i++)
		{
			decodingTable[i] = (char)(i - 97 + 26);
		}
		
		for (i = 48; i <= 57; i++)
		{
			decodingTable[i] = (char)(i - 48 + 52);
		}
		
		decodingTable[43] = (char)62;
		decodingTable[47] = (char)63;

		char ctmp;
		long ltmp;

		if (inputLen == 0 || inputLen % 4 != 0)
			return 0;
		final int padnum;
		if (pInput[inputLen - 2] == '=')
			padnum = 2;
		else if (pInput[inputLen - 1] == '=')
			padnum = 1;
		else
			padnum = 0;

		// For 8 characters ending "==", outlen is 4 and datalen is 3, so only the first group goes
		// through the loop.
		int outlen = inputLen / 4 * 3 - padnum;
		int datalen = (inputLen - padnum) / 4 * 3;
		int j;
		
		for (i = 0, j = 0; i < datalen; i += 3, j += 4)
		{
			ltmp = 0;
			for (int m = j; m < j + 4; m++)
			{
				// The mask maps negative bytes to indices 128..255, which are all np.
				ctmp = decodingTable[pInput[m] & 0xFF];
				if (ctmp ==np)
					return 0;
				ltmp = (ltmp << 6) | ctmp;
			}
			
			pOutput[i] = (byte)((ltmp >> 16) & 0xFF);
			pOutput[i + 1] = (byte)((ltmp >> 8) & 0xFF);
			pOutput[i + 2] = (byte)(ltmp & 0xFF);
		}
		
		switch (padnum)
		{
		case 1:
			ltmp = 0;
			for (int m = inputLen - 4; m < inputLen - 1; m++)
			{
				ctmp = decodingTable[pInput[m] & 0xFF];
				
				if ( ctmp == np)
					return 0;

				ltmp = (ltmp << 6) | ctmp;
			}
			
			// Three digits give 18 bits, and shifting by 6 fills 24, so TWE= gives 0x4D6100 and
			// the bytes 0x4D and 0x61.
			ltmp <<= 6;
			
			pOutput[outlen - 2] = (byte)((ltmp >> 16) & 0xFF);
			pOutput[outlen - 1] = (byte)((ltmp >> 8) & 0xFF);
			break;

		case 2:
			ltmp = 0;
			for (int m = inputLen - 4; m < inputLen - 2; m++)
			{
				ctmp = decodingTable[pInput[m] & 0xFF];
				
				if (ctmp == np)
					return 0;

				ltmp = (ltmp << 6) | ctmp;
			}
			// Two digits give 12 bits, and shifting by 12 aligns them, so TQ== gives 0x4D.
			ltmp <<= 12;
			pOutput[outlen - 1] = (byte)((ltmp >> 16) & 0xFF);
			break;
		}

		return outlen;
	}
}
