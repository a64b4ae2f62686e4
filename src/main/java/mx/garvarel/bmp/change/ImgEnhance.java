/*
 * Enhances an 8-bit grayscale image of 256×360 pixels stored row by row. FPR600LImgEnhance shrinks
 * a copy to 152×212 by linear interpolation and, when that copy is dark, brightens it and
 * stretches its contrast. It then runs a block-based adaptive enhancement that writes the 152×212
 * result back into the caller's buffer, enlarges the buffer to 256×360 again and applies a global
 * brightness/contrast curve. Each resize pass handles one axis in place and hardcodes the layout
 * left by the previous pass, so X must run before Y both when shrinking and when enlarging. All
 * methods are static and keep no state between calls.
 */
package mx.garvarel.bmp.change;

import java.util.Arrays;

import mx.garvarel.math.MathFunction;

public class ImgEnhance {

	/**
	 * pImage needs at least 92160 bytes (256×360) and receives the result in place.
	 */
	public static void FPR600LImgEnhance(byte[] pImage) {
		int[] ExtBright = new int[1];
		byte[] ED = new byte[3600];
		Arrays.fill(ED, (byte) 0);
		byte[] Data = new byte[131072];
		Arrays.fill(Data, (byte) 0);
		// Data is larger than needed; only its first 92160 bytes are copied and read by the
		// resizers.
		System.arraycopy(pImage, 0, Data, 0, 92160);

		
		ChansformImg500to300(Data);
		

		// Mean of the shrunk 152×212 image. A mean below 50 shifts every pixel toward mean 100. If
		// fewer than 155 gray levels then occur at least five times, the span between the 2% and
		// 98% percentiles is also stretched toward 100.
		GetImgBright(Data, 152, 212, ExtBright);
		if (ExtBright[0] < 50) {
			SetImgBright(Data, 152, 212, 100, 0);
			int nContrast = DetectGrayRange(Data, 152, 212);
			if (nContrast < 155) {
				SetImgContrast(Data, 152, 212, 100, ED, 0, 8);
			}

		}

		// Reads the shrunk image from Data and writes its 152×212 result into the first 32224
		// bytes of pImage; the enlargement reads only those bytes, so the rest of pImage needs no
		// clearing.
		enhance_adaption_new(pImage, Data, 152, 212);

		ChansformImg300to500(pImage);

		// Brightness 180 equals the reference in SetImgBrightAndContrast, so no offset is added;
		// contrast 255 gives a gain of 1 + 75/256 around the median.
		int nBright = 180;
		int nContrast = 255;
		if ((nBright >= 0 && nBright <= 255) && (nContrast >= 0 && nContrast <= 255))
			SetImgBrightAndContrast(pImage, 256, 360, nBright, nContrast);

	}

	static void ChansformImg500to300(byte[] pImage) {
		ConvertX500T296_256T152(pImage);
		ConvertY500T295_360T212(pImage);
	}

	/**
	 * Horizontal shrink from 256 to 152 columns per row, with source step 54/32 = 1.6875 and 5-bit
	 * weights. Example: output column 100 gives 5400, so it blends source columns 168 and 169 with
	 * remA 24 and remB 8.
	 */
	static void ConvertX500T296_256T152(byte[] pImage) {
		int x, y, k;
		int[] wf = new int[300];
		int[] remA = new int[300];
		int[] remB = new int[300];
		int denom = 32;
		int pSrc = 0;
		int pDst = 0;
		int oriX = 256;
		int oriY = 360;
		int dstX = 152;
		int dstY = 360;

		byte[] tmpData = new byte[92160];
		Arrays.fill(tmpData, (byte) 0);
		System.arraycopy(pImage, 0, tmpData, 0, 92160);

		// fixed-point source position (step 54/32) and interpolation weights
		for (x = 0; x < dstX; x++) {
			wf[x] = (54 * x) >> 5;
			remA[x] = 54 * x - (wf[x] << 5);
			remB[x] = denom - remA[x];
		}
		if (wf[dstX - 1] >= oriX - 1) {
			wf[dstX - 1] = oriX - 2;
			remA[dstX - 1] = 1;
			remB[dstX - 1] = 0;
		}
		for (y = 0; y <= dstY - 1; y++) {
			pSrc = y * oriX;
			pDst = y * dstX;
			for (x = 0; x <= dstX - 2; x++) {
				k = wf[x];
				tmpData[y * dstX + x] = (byte) (MathFunction
						.JUnsigned((MathFunction.JUnsigned(tmpData[pSrc + k])
								* remB[x] + MathFunction
								.JUnsigned(tmpData[pSrc + k + 1])
								* remA[x]) >> 5));
			}
			// The last output column takes the last source column directly instead of being
			// interpolated. It is written after the row is read, since the rows shrink in place.
			tmpData[pDst + dstX - 1] = tmpData[pSrc + oriX - 1];

		}
		System.arraycopy(tmpData, 0, pImage, 0, 92160);
	}

	/**
	 * Vertical shrink from 360 to 212 rows of width 152; row y blends source rows wf[y] and
	 * wf[y]+1. Example: row 211 gives 11394, so it uses rows 356 and 357 with weights 30 and 2 out
	 * of 32. Each output row y is at most wf[y], so rows still to be read are never overwritten.
	 */
	static void ConvertY500T295_360T212(byte[] pImage) {
		int x, y, k;

		int[] wf = new int[360];
		int[] remA = new int[360];
		int[] remB = new int[360];
		int denom = 32;
		int pSrc = 0;
		int pDst = 0;
		int oriX = 152;
		int oriY = 360;
		int dstX = 152;
		int dstY = 212;

		byte[] tmpData = new byte[92160];
		Arrays.fill(tmpData, (byte) 0);
		System.arraycopy(pImage, 0, tmpData, 0, 92160);

		for (y = 0; y < dstY; y++) {
			wf[y] = (54 * y) >> 5;
			remA[y] = 54 * y - (wf[y] << 5);
			remB[y] = denom - remA[y];
		}

		for (y = 0; y <= dstY - 1; y++) {
			pSrc = wf[y] * oriX;
			pDst = y * dstX;
			for (x = 0; x <= dstX - 1; x++) {
				k = x + pSrc;
				tmpData[pDst + x] = (byte) (MathFunction
						.JUnsigned((MathFunction.JUnsigned(tmpData[k]) * remB[y] + MathFunction
								.JUnsigned(tmpData[k + oriX]) * remA[y]) >> 5));
			}

		}
		System.arraycopy(tmpData, 0, pImage, 0, 92160);
	}
	
	static void ChansformImg300to500(byte[] pImage){
		ConvertX300T500(pImage);
		ConvertY300T500(pImage);
	}
	
	/**
	 * Horizontal enlarge from 152 to 256 columns with step 304/512, exactly 152/256, and 9-bit
	 * weights. Example: column 100 gives 30400, so it uses source column 59 with remA 192 and remB
	 * 320.
	 */
	static void ConvertX300T500(byte[] pImage){
		int x, y, k;
		int[] wf = new int[300];
		int[] remA = new int[300];
		int[] remB = new int[300];
		int denom = 512;
		int pSrc = 0;
		int pDst = 0;
		int oriX = 152;
		int oriY = 212;
		int dstX = 256;
		int dstY = 212;

		byte[] tmpData = new byte[92160];
		Arrays.fill(tmpData, (byte) 0);
		System.arraycopy(pImage, 0, tmpData, 0, 92160);

		for (x = 0; x < dstX; x++) {
			wf[x] = (304 * x) >> 9;
			remA[x] = 304 * x - (wf[x] << 9);
			remB[x] = denom - remA[x];
		}
		if (wf[dstX - 1] >= oriX - 1) {
			wf[dstX - 1] = oriX - 2;
			remA[dstX - 1] = 1;
			remB[dstX - 1] = 0;
		}
		
		// enlarging in place, so rows and columns are processed from the end
		for (y = dstY - 1; y >= 0; y--) {
			pSrc = y * oriX;
			pDst = y * dstX;
			// Column 255 is copied from source column 151 instead of interpolated, and it is
			// written first because it lies furthest right in the growing row.
			tmpData[pDst + dstX - 1] = tmpData[pSrc + oriX - 1];
			for (x = dstX - 2; x >= 0; x--) {
				k = wf[x];

				tmpData[pDst + x] = (byte) (MathFunction
						.JUnsigned((MathFunction.JUnsigned(tmpData[pSrc + k])
								* remB[x] + MathFunction
								.JUnsigned(tmpData[pSrc + k + 1])
								* remA[x]) >> 9));
			}

		}
		System.arraycopy(tmpData, 0, pImage, 0, 92160);
	}
	
	/**
	 * Vertical enlarge from 212 to 360 rows with step 301/512. Rows are processed bottom-up so
	 * each source row (wf[y] ≤ y) is read before a destination row covers it. Example: row 358
	 * gives 107758, so it uses rows 210 and 211 with remA 238 and remB 274.
	 */
	static void ConvertY300T500(byte[] pImage){
		int x, y, k;
		int[] wf = new int[360];
		int[] remA = new int[360];
		int[] remB = new int[360];
		int denom = 512;
		int pSrc = 0;
		int pDst = 0;
		int oriX = 256;
		int oriY = 212;
		int dstX = 256;
		int dstY = 360;

		byte[] tmpData = new byte[92160];
		Arrays.fill(tmpData, (byte) 0);
		System.arraycopy(pImage, 0, tmpData, 0, 92160);

		for (y = 0; y < dstY; y++) {
			wf[y] = (301 * y) >> 9;
			remA[y] = 301 * y - (wf[y] << 9);
			remB[y] = denom - remA[y];
		}
		
		// Row 359 copies source row 211 directly, since 301*359>>9 = 211 would need a row 212.
		for (x = dstX - 1; x >= 0; x--) {
			tmpData[(dstY - 1) * dstX + x] = tmpData[(oriY - 1) * oriX + x];
		}

		for (y = dstY - 2; y >= 0; y--) {
			pSrc = wf[y] * oriX;
			pDst = y * dstX;
			for (x = dstX - 1; x >= 0; x--) {
				k = x + pSrc;
				int a = MathFunction.JUnsigned(tmpData[k]) * remB[y];
				int b = MathFunction.JUnsigned(tmpData[k + oriX]) * remA[y];
				tmpData[x + pDst] = (byte) (MathFunction.JUnsigned(a + b) >> 9);
			}

		}
		System.arraycopy(tmpData, 0, pImage, 0, 92160);
	}
	
	/**
	 * Averages each row's integer mean and divides that total by Y, so per-row truncation can
	 * lower the result slightly. The mean goes in pnBright[0] and the return value is always 0.
	 */
	static int GetImgBright(byte[] ImgData, int X, int Y, int[] pnBright) {
		int i, j;
		int AverValue;
		int TmpData = 0;
		int pPix;
		int k = 0;
		TmpData = 0;
		for (i = 0; i < Y; i++) {
			AverValue = 0;
			for (j = 0; j < X; j++) {
				pPix = MathFunction.JUnsigned(ImgData[k++]);
				AverValue += pPix;
			}
			TmpData += AverValue / X;
		}
		AverValue = TmpData / Y;
		if (AverValue < 0)
			AverValue = 0;
		if (AverValue > 255)
			AverValue = 255;
		pnBright[0] = MathFunction.JUnsigned(AverValue);
		return 0;
	}

	static int myabs_int(int x) {
		if (x >= 0)
			return x;
		else
			return -x;
	}

	/**
	 * Shifts each of the first X*Y pixels by the gap between target and current mean, clamps to
	 * 0..255, and re-measures until the mean is within 1 of pnBright. Clamped pixels lose part of
	 * the shift, so one pass may not reach the target.
	 */
	static int SetImgBright(byte[] ImgData, int X, int Y, int pnBright,
			int offsetBright) {
		int i;
		int pnBrightDst;
		pnBrightDst = pnBright;
		int ImgSize = X * Y;
		int pPix = 0;
		int[] ExtBright = new int[1];

		// Targets 250 and 4 fill the whole array, not just X*Y bytes, with that value.
		if (pnBrightDst == 250 || pnBrightDst == 4) {
			Arrays.fill(ImgData, (byte) pnBrightDst);
			return 0;
		}
		GetImgBright(ImgData, X, Y, ExtBright);
		// Nothing changes when the mean is already within offsetBright of the target; with an
		// offset of 0, only an exact match skips the loop.
		if (myabs_int(pnBrightDst - ExtBright[0]) <= offsetBright)
			return 0;

		while (myabs_int(ExtBright[0] - pnBright) > 1) {
			int offset = pnBright - ExtBright[0];
			pPix = 0;
			for (i = 0; i < ImgSize; i++) {

				int TmpData = MathFunction.JUnsigned(ImgData[pPix]) + offset;
				if (TmpData < 0)
					TmpData = 0;
				if (TmpData > 255)
					TmpData = 255;
				ImgData[pPix] = (byte) TmpData;
				pPix++;
			}
			GetImgBright(ImgData, X, Y, ExtBright);
		}
		return 0;
	}

	/**
	 * Counts the gray levels that hold at least five pixels, a value from 0 to 256 that measures
	 * how wide the histogram is.
	 */
	static int DetectGrayRange(byte[] pImageBuf, int X, int Y) {
		int i;
		int RealGray = 0;
		int[] HistGray = new int[256];
		Arrays.fill(HistGray, 0);
		for (i = 0; i < X * Y; i++)
			HistGray[MathFunction.JUnsigned(pImageBuf[i])]++;
		RealGray = 0;
		for (i = 0; i < 256; i++) {
			if (HistGray[i] >= 5)
				RealGray++;
		}
		return RealGray;
	}

	/**
	 * Stretches or compresses the gray span found by GetImgContrastBrightED toward pnContrast.
	 * Each pixel's distance from the mean is scaled by a ratio in 1/128 units, then clamped to
	 * [minValue, maxValue]. Returns -1 when pnContrast or flag_ED is out of range, otherwise 0.
	 */
	static int SetImgContrast(byte[] ImgData, int X, int Y, int pnContrast,
			byte[] ED, int flag_ED, int BlockWidth) {
		int i;
		int[] VarHist = new int[256];
		Arrays.fill(VarHist, 0);
		int ExtContrast = 0;
		int lowContrast = 0;
		int highContrast = 0;
		int OffsetContrast = 0;
		int lessRatio = 1;
		int overRatio = 1;
		int denom = 128;
		int pPix = 0;

		int BlockWidthReal = BlockWidth;

		int ImgWidth, ImgHeight, ImgSize;

		if (pnContrast > 255)
			return -1;
		if (pnContrast < 0)
			return -1;
		if (flag_ED < 0 || flag_ED > 1)
			return -1;

		ImgWidth = X;
		ImgHeight = Y;
		ImgSize = ImgWidth * ImgHeight;
		byte[] pED = new byte[3600];
		// Every block is marked, so the whole image feeds the contrast statistics.
		Arrays.fill(pED, (byte) 1);
		int pnBright = 0;

		int[] p_highContrast = new int[1];		
		int[] p_lowContrast = new int[1];
		int[] p_pnBright = new int[1];

		// If this call fails, the outputs stay 0, ExtContrast is 0, and the method returns below
		// without touching pixels.
		GetImgContrastBrightED(ImgData, ImgWidth, ImgHeight, p_highContrast,
				p_lowContrast, p_pnBright, pED, BlockWidthReal);
		highContrast = p_highContrast[0];
		lowContrast = p_lowContrast[0];
		pnBright = p_pnBright[0];

		ExtContrast = highContrast - lowContrast;

		// Spans under 32 levels are left alone, which also keeps the divisions by ExtContrast away
		// from zero.
		if (ExtContrast < 32)
			return 0;

		if (pnContrast == 0) {
			Arrays.fill(ImgData, (byte) pnBright);
			return 0;
		}
		int minValue;
		int maxValue;
		OffsetContrast = pnContrast - ExtContrast;
		// Span wider than the target: both ends move inward by half the excess, and both sides
		// scale by pnContrast/ExtContrast.
		if (OffsetContrast < 0) {
			int overAver = (-OffsetContrast) >> 1;
			int lessAver = (-OffsetContrast) >> 1;
			minValue = lowContrast + lessAver;
			maxValue = highContrast - overAver;

			lessRatio = (denom * pnContrast) / ExtContrast;
			overRatio = (denom * pnContrast) / ExtContrast;
		} else {
			int overAver = OffsetContrast >> 1;
			if ((highContrast + overAver) > 255)
				overAver = 255 - highContrast;
			int lessAver = OffsetContrast - overAver;
			minValue = lowContrast - lessAver;
			if (minValue < 0)
				minValue = 0;
			maxValue = highContrast + overAver;
			if (maxValue > 255)
				maxValue = 255;
			if ((pnBright - lowContrast) > 0)
				lessRatio = (denom * (pnBright - lowContrast + lessAver))
						/ (pnBright - lowContrast);
			else
				lessRatio = denom;
			if ((highContrast - pnBright) > 0)
				overRatio = (denom * (highContrast - pnBright + overAver))
						/ (highContrast - pnBright);
			else
				overRatio = denom;
		}
		if (ExtContrast == 0)
			return 0;
		else {
			int CenterGray = pnBright;
			OffsetContrast = (pnContrast - ExtContrast) >> 1;
			for (i = 0; i < ImgSize; i++) {
				// scale the distance from the center gray by the ratio (fixed point, /128)
				int TmpData = MathFunction.JUnsigned(ImgData[pPix + i]) - CenterGray;
				int DstData;
				if (MathFunction.JUnsigned(ImgData[pPix + i]) > CenterGray)
					DstData = CenterGray + ((overRatio * TmpData)>>7);
				else
					DstData = CenterGray
							+ ((lessRatio * TmpData)>>7);

				TmpData = DstData;
				if (TmpData > maxValue)
					TmpData = maxValue;
				if (TmpData < minValue)
					TmpData = minValue;
				ImgData[pPix + i] = (byte) TmpData;
			}
		}
		return 0;
	}

	/**
	 * Computes the mean and the 2% low and high percentiles of the pixels whose BlockWidth-square
	 * block is marked 1 in VarTable. VarTable is indexed as block row * (ImgWidth >> WidthDiv) +
	 * block column. Only BlockWidth 4 or 8 is accepted; otherwise -1 is returned and the outputs
	 * are left untouched.
	 */
	static int GetImgContrastBrightED(byte[] ImgData, int ImgWidth,
			int ImgHeight, int[] hContrast, int[] lContrast, int[] pnBright,
			byte[] VarTable, int BlockWidth) {
		int i, j;
		int[] VarHist = new int[256];
		Arrays.fill(VarHist, 0);
		int lowContrast = 0;
		int highContrast = 0;
		int TmpData = 0;
		int pPix = 0;
		int WidthDiv = 0;

		if (BlockWidth != 4 && BlockWidth != 8) {
			return -1;
		}

		if (BlockWidth == 4)
			WidthDiv = 2;
		if (BlockWidth == 8)
			WidthDiv = 3;

		int ImgSize = ImgHeight * ImgWidth;

		int EDX = ImgWidth >> WidthDiv;

		int SumNum = 0;
		int rowTmpData = 0;
		// only pixels whose block is marked 1 in VarTable are counted
		for (i = 0; i < ImgHeight; i++) {
			int tmp_i = (i >> WidthDiv) * EDX;
			pPix = i * ImgWidth;
			for (j = 0; j < ImgWidth; j++) {
				if (VarTable[tmp_i + (j >> WidthDiv)] ==  1) {
					TmpData = MathFunction.JUnsigned(ImgData[j + pPix]);
					rowTmpData += TmpData;
					VarHist[TmpData]++;
					SumNum++;
				}
			}
		}

		// With no marked pixel no mean exists, so -1 is returned before the division.
		if (SumNum == 0)
			return -1;
		rowTmpData /= SumNum;

		if (TmpData < 0)
			TmpData = 0;
		if (TmpData > 255)
			TmpData = 255;
		pnBright[0] = rowTmpData;
		int m = 0;
		// The threshold is 2% of all ImgSize pixels, not of the counted ones. Example: 152*212 =
		// 32224 stops at the first level where the running count reaches 645.
		for (i = 0; i < 256; i++) {
			m += VarHist[i];
			if (50 * m >= ImgSize) {
				lowContrast = i;
				break;
			}
		}
		m = 0;
		for (i = 255; i >= 0; i--) {
			m += VarHist[i];
			if (50 * m >= ImgSize) {
				highContrast = i;
				break;
			}
		}
		hContrast[0]=highContrast;
		lContrast[0]= lowContrast;
		return 0;
	}

    /**
     * Maps each pixel between a per-pixel floor Mi and a global ceiling max_val, based on its drop
     * below a smoothed local maximum. The floor rises where the 4×4 block deviation is low, so
     * flat areas are lifted more than textured ones. The block arrays hold 3600 entries, so
     * (X>>2)*(Y>>2) must fit; 152×212 needs 38*53 = 2014.
     */
    static void enhance_adaption_new(byte[] pDstImg, byte[] pSrcImg, int X, int Y)
	{
		final int hThr = 20;
		final int BlockWidth = 4;	//windows size = BlockWidth
		final int DivNum = 2;
 

		int i, j,ii,jj,i1,i2,j1,j2; 
		int maxv,s,Svar,Svar2,sum,sum2;
		int max_val,max_minv,SS2,Mi,Mini;
		int I1,J;
		final int offsetX = 8;
		final int offsetY = 8;
		final int EDX = X >> DivNum;
		final int EDY = Y >> DivNum;

        byte []  TT2=new byte[X*Y];
		byte []  MaxVV=new byte[X*Y];  
		int []  SMaxVV=new int[(X+1)*(Y+1)];
		Arrays.fill(SMaxVV, 0);
        
        // integral image of the local maximum gray
        for(i=0; i<Y; i++)
        {
			// The vertical radius is 4 but shrinks within about 20 rows of the top or bottom edge,
			// never below 1. Example: row 22 gets radius 2 and row 10 gets 1.
			int MM = 4;
			if (i-hThr< MM) MM=i-hThr;
			if (Y-1-hThr-i< MM) MM=Y-1-hThr-i;
			if (MM<1) MM=1;
			i1=i-MM;
			i2=i+MM;
			if(i1<0) i1=0;
			if(i2>Y-1) i2=Y-1;
			for(j=0; j<X; j++)
			{
				j1=j-4;
				if(j1<0) j1=0;
				j2=j+4;
				if(j2>X-1) j2=X-1;
				maxv=-1;
				for(ii=i1; ii<=i2; ii++)
				{
					for(jj=j1; jj<=j2; jj++){
						//源图
						maxv=(maxv<MathFunction.JUnsigned(pSrcImg[jj+ii*X]))? MathFunction.JUnsigned(pSrcImg[jj+ii*X]):maxv;
					}
				}
				// SMaxVV is an integral image with an extra leading zero row and column, so any
				// rectangle sum takes four lookups.
				SMaxVV[(i+1)*(X+1)+j+1]=SMaxVV[(i+1)*(X+1)+j]+SMaxVV[(i)*(X+1)+j+1]-SMaxVV[(i)*(X+1)+j]+ maxv;
			}
		}

		// The average local maximum over the image; it later sets the output ceiling max_val.
		int Mean_Max = SMaxVV[Y*(X+1)+X]/(Y*X);

		// box mean of the local maximum, centered on the current point
        for(i=0; i<Y; i++)
        {
			// Same edge rule with radius 8; bb1 is the clipped window area, so border windows
			// still average correctly.
			int MM = 8;
			int bb1 =0;
			if (i-hThr< MM) MM=i-hThr;
			if (Y-1-hThr-i< MM) MM=Y-1-hThr-i;
			if (MM<1) MM=1;
			i1=i-MM;
			i2=i+MM;
			if(i1<0) i1=0;
			if(i2>Y-1) i2=Y-1;
			for(j=0; j<X; j++)
			{
					j1=j-8;
					j2=j+8;
					if(j1<0)j1=0;
					if(j2>=X)j2=X-1;
					bb1=(i2-i1+1)*(j2-j1+1);

					  maxv=SMaxVV[(i2+1)*(X+1)+j2+1]+SMaxVV[(i1)*(X+1)+j1]-SMaxVV[(i2+1)*(X+1)+j1]-SMaxVV[(i1)*(X+1)+j2+1];
					  maxv=maxv/bb1;
					  MaxVV[i*X+j] = (byte)maxv;
			}
		}

	    for(i=0; i<Y; i++)
        {
		    for(j=0; j<X; j++)
			{
	    		int max_3 = MathFunction.JUnsigned(MaxVV[i*X+j]);
				// Pixels as bright as their local background map to 230; darker pixels drop by
				// their distance below it, floored at 0.
				int tt = MathFunction.JUnsigned(pSrcImg[j+i*X]) - max_3 + 230;
				if (tt < 0)tt = 0;
                if (tt > 230) tt = 230;
		        TT2[(j + i * X)] = (byte) tt;
			}

		}

		Svar = 0;
		Svar2 = 0;
		int []  Var8=new int[3600];  
		int []  Min8=new int [3600];  
		int fnum,fnum2;
        fnum = 0;
        fnum2 = 0;
        
        final int hist_width = 100;
        final int lut_rate = 10;
        int []  Histo=new int[hist_width * lut_rate];
        Arrays.fill(Histo, 0);

		// per block: minimum gray and deviation
		for(i=0; i<EDY; i++)
        {
			for(j=0; j<EDX; j++)
			{
				int minv=256;
				sum=0;
				sum2=0;
				for(i1=i*BlockWidth; i1<i*BlockWidth+BlockWidth; i1++)
				{
					for(j1=j*BlockWidth; j1<j*BlockWidth+BlockWidth; j1++)
					{
						sum+=MathFunction.JUnsigned(TT2[j1+i1*X]);
				        sum2 += MathFunction.JUnsigned(TT2[j1+i1*X]) * MathFunction.JUnsigned(TT2[j1+i1*X]);
						if(MathFunction.JUnsigned(TT2[j1+i1*X])<minv) minv=MathFunction.JUnsigned(TT2[j1+i1*X]); 
					}
			    }
				Min8[i*EDX+j]=minv;
				// Subtracting sum²/16 leaves roughly the block's sum of squared deviations, so the
				// square root is about 4 times its standard deviation.
				sum2 -= (sum * sum) >> (2 * DivNum);
				sum2 = (int)((Math.sqrt(sum2)));
			    Var8[i*EDX+j]=sum2;
				
				// Only blocks at least two from the border are counted. Those above EDY (53 here)
				// feed Svar, and every counted block goes into Histo, capped at bin 999.
				if(i>1 && i<EDY-2 && j>1&& j<EDX-2) 
				{
				  if(sum2>EDY) 
				  {
					fnum++;
					Svar+=sum2;
				  }
				  fnum2++;
				  if(sum2>hist_width * lut_rate -1) sum2= hist_width * lut_rate -1;
				  Histo[sum2]++;
				}
			}
        }

	    //3*3 处理
		int []  Var82=new int[3600];  
		int []  Min82=new int[3600];  
		//复制
		System.arraycopy(Min8, 0, Min82, 0, 3600);
		System.arraycopy(Var8, 0, Var82, 0, 3600);

		int pp;
		for(i=1; i<EDY-1; i++)
	    {
		    for(j=1; j<EDX-1; j++)
    	    {
				pp=(i-1)*EDX+j-1;
				sum= Var82[pp+0]+Var82[pp+1]+Var82[pp+2]+
					Var82[pp+EDX]+Var82[pp+EDX+1]+Var82[pp+EDX+2]+
					Var82[pp+2*EDX]+Var82[pp+2*EDX+1]+Var82[pp+2*EDX+2];
				Var8[i*EDX+j]=(sum+4)/9;
				pp=(i-1)*EDX+j-1;
				sum= Min82[pp+0]+Min82[pp+1]+Min82[pp+2]+
					Min82[pp+EDX]+Min82[pp+EDX+1]+Min82[pp+EDX+2]+
					Min82[pp+2*EDX]+Min82[pp+2*EDX+1]+Min82[pp+2*EDX+2];
				Min8[i*EDX+j]=(sum+4)/9;
   
        	   }
	    }
	
		// few strong blocks: take the deviation of the top 1/16 from the histogram
		if(fnum<=30)
		{
		  sum=0;
		  for(i=hist_width * lut_rate -1; i>=0; i--)
		  {
			sum+=Histo[i];
			if(sum*4*4 > fnum2) {Svar = i;break;} 
		  }
		}
		else Svar /= fnum;

	    SS2 = 0;
		if(Svar>0)   
		{
          SS2=Svar;
		  if(SS2>554) SS2=554;//内部 方差值 限制
  		}

		//计算灰度直方图
		Arrays.fill(Histo, 0);

		for(i=offsetY; i<Y-offsetY; i++)
        {
			for(j=offsetX; j<X-offsetX; j++)
			{
				Histo[MathFunction.JUnsigned(TT2[i*X+j])]++;
			}
		}
		// Num counts the pixels inside the 8-pixel margin. Because TT2 never exceeds 230, Mini is
		// always found and lies in 0..230.
		int Num=(Y-2*offsetY)*(X-2*offsetX);
		sum=0;
		Mini=-1;
		// gray level below which 2% of the pixels lie
		for(i=0; i<256; i++)
		{
			sum+=Histo[i];
			if(sum*100>2*Num)
			{
			  Mini=i;
			  break;
			}
		}
		
		int NEED_MEAN = 245;
		// Maps Mean_Max 10..80 linearly to 20..245. Example: a Mean_Max of 45 gives 20 + 35*225/70
		// = 132.
		max_val = 20 + ((Mean_Max -10) *(NEED_MEAN - 20)) / 70;

		if(max_val< 20)max_val=20;
		if(max_val> NEED_MEAN)max_val=NEED_MEAN;
		// Higher block deviation lowers the floor minv, which is then rescaled from 20..230 into
		// 20..max_val, as is max_minv, the highest floor.
		int minv = 230-(SS2*210)/100;
		if(minv<20) minv=20;
	    if(minv> 228) minv = 228;
	    minv = 20 + ((minv -20) *(max_val -20)) / 210;
		max_minv = 20 + (208 * (max_val - 20)) / 210;
		// SS2 is raised to 150 only after minv is fixed, so this bound affects just the ratio
		// sum/SS2 below.
		if(SS2<150) SS2=150; 

		Mi = 0;
		for(i=0; i<Y; i++)
        {
			// i1 is the block whose center is at or above row i, and I1 (0..3) is the offset from
			// that center; at the edges, both neighbors clamp to one block. Example: row 5 gives
			// i1 0, I1 3 and i2 1.
			i1=((i+(BlockWidth>>1))>>DivNum)-1;
			I1=i-(BlockWidth>>1)-i1*BlockWidth;
			i2=i1+1;
             if(i1==-1){i1=0;}
			if(i2==EDY){i2=EDY-1;}
			for(j=0; j<X; j++)
			{
				
				j1=((j+(BlockWidth>>1))>>DivNum)-1;
				J =j-(BlockWidth>>1)-j1*BlockWidth;//找到所在块x值
				j2=j1+1;
				if(j1==-1) {j1=0;}
				if(j2==EDX) {j2=EDX-1;}
				// bilinear interpolation of the block values
				sum=(Var8[i1*EDX+j1]*(BlockWidth-I1)*(BlockWidth-J)+
				              Var8[i2*EDX+j1]*I1*(BlockWidth-J)+
				              Var8[i1*EDX+j2]*(BlockWidth-I1)*J+Var8[i2*EDX+j2]*I1*J+((BlockWidth*BlockWidth)>> (1))) >> (DivNum+DivNum);
			    sum2=(Min8[i1*EDX+j1]*(BlockWidth-I1)*(BlockWidth-J)+
				              Min8[i2*EDX+j1]*I1*(BlockWidth-J)+
				              Min8[i1*EDX+j2]*(BlockWidth-I1)*J+Min8[i2*EDX+j2]*I1*J+((BlockWidth*BlockWidth)>> (1))) >>(DivNum+DivNum);
			    if(Svar>0) 
				{
				   if(sum>SS2) Mi=minv;
				   else  {
				     // Below SS2 the floor rises toward max_minv with the cube of 1 - sum/SS2, so
				     // nearly flat regions get a floor close to max_minv.
				     Mi = minv + (int)((max_minv-minv)*(Math.pow((1.0-(sum*1.0/SS2)),3)));
				   }
				}
				if(Svar>0) 
				{
				    // A TT2 of 230 maps to max_val, and darker pixels fall with slope
				    // (max_val-Mi)/(230 - (2*sum2+Mini)/3). Since sum2 < 230 and Mini ≤ 230, that
				    // divisor is at least 1.
				    if(sum2<230) s=max_val+(MathFunction.JUnsigned(TT2[i*X+j])-230)*(max_val-Mi)/(230-(sum2*2+Mini*1)/3);
				    else s=max_val;
				    if(s>max_val) s=max_val;
				    if(s<Mi) s=Mi;
				}
				else s=max_val;

				if(j>=0 && j<X)
				{	
				  if(s>255) pDstImg[i * X + j] = (byte) 255;
				  else if(s<0) pDstImg[i * X + j] = 0;
				    else pDstImg[i * X + j] = (byte) s;
				}
			}

        }


	}
    
	/**
	 * Stretches gray values around nX0 by 1 + (pnContrast-180)/256 and adds pnBright-180. Values
	 * at or below 180 then follow a steeper line that maps 69 to 0. Example with 180 and 255: a
	 * stretched value of 120 becomes 180 - 60*180/111 = 83.
	 */
	static int SetImgBrightAndContrast(byte[] ImgData, int X, int Y, int pnBright, int pnContrast) {
		int BestBright = 180;
		int BestContrast = 180;
		int pnBrightDst;
		pnBrightDst = pnBright;
		int ImgSize = X * Y;
		int pPix = 0;

		int[] Histogram = new int[256];
		int nX0 = 0;
		
		int[] ExtBright = new int[1];	

		int i;
		for(i=0; i<X*Y; i++)
		{
			int TmpData = MathFunction.JUnsigned(ImgData[i]);
			Histogram[TmpData]++;
		}
		int num = 0;
		for (i = 0; i < 256; i++) {
			num += Histogram[i];
			// 46080 is half of 256*360, so for the full image nX0 is the median gray.
			if (num >= 46080) {
				nX0 = i;
				break;
			}
		}
		GetImgBright(ImgData, X, Y, ExtBright);

		double alp = (pnContrast -BestContrast);
		alp /= (256.0);
		alp += 1;
		double bet = pnBright - BestBright;
		
		// c keeps nX0 fixed under the gain, since c + nX0*alp equals nX0.
		double c = (1- alp)*nX0;
		
		for (i = 0; i < X*Y; i++) {
			int TmpData = MathFunction.JUnsigned(ImgData[i]);
			TmpData = (int)(c+TmpData*alp+bet);
			if (TmpData <= BestBright) {
				TmpData = BestBright - (BestBright - TmpData) * (BestBright)
						/ (BestBright - 69);
			}
			if (TmpData < 0)
				TmpData = 0;
			if (TmpData > 255)
				TmpData = 255;
			ImgData[i] = (byte) TmpData;
		}
		return 0;
	}

}
