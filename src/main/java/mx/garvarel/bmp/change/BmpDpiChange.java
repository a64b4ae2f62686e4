/*
 * Turns a 240x200 one-byte-per-pixel image into a 256x360 one whose scale follows the ratio of
 * given X and Y dpi values to 500. The public entry rotates the source by 180 degrees and copies
 * it into a 120000-byte scratch buffer. A table-driven bilinear upscale then makes that buffer
 * 280x370, ConvertXT500 resamples its width into 256 columns and ConvertYT500 resamples its height
 * into 360 rows. Each pass rewrites the same buffer in place and expects the exact layout the
 * previous pass left, so the call order in ChansformImg240X244to256X360 and DpiChgT0500DPI must be
 * kept.
 */
package mx.garvarel.bmp.change;

import mx.garvarel.math.MathFunction;

/**
 * 对图片的插值处理
 * <br/>
 *
 */
public class BmpDpiChange {

	/**
	 * Old_X by Old_Y (280x370) is the layout after the fixed upscale; New_X by New_Y (256x360) is
	 * the final output layout.
	 */
	static final int Old_Y = 370;
	static final int Old_X = 280;
	static final int New_X = 256;
	static final int New_Y = 360; 

	/**
	 * Target dpi: an input dpi equal to this skips interpolation, and ratios in the Convert
	 * methods are scaled by it.
	 */
	static final int DSTDPI = 500;
	
	/**
	 * Indexed by destination row i (0..369 are used); the value is the weight of source row
	 * POSY_500[i], and 128 minus it is the weight of the row below.
	 */
	static final int[] WTY_500 =// 纵向插值权重表（分母为128），每行13个
		{
			128,60,119,50,109,40,99,30,89,20,79,10,69,
			128,60,119,50,109,40,99,30,89,20,79,10,69,
			128,59,119,50,109,40,99,30,89,20,79,10,69,
			128,59,118,50,109,40,99,30,89,20,79,10,69,
			128,59,118,49,109,40,99,30,89,20,79,10,69,
			128,59,118,49,108,40,99,30,89,20,79,10,69,
			128,59,118,49,108,39,99,30,89,20,79,10,69,
			128,59,118,49,108,39,98,30,89,20,79,10,69,
			128,59,118,49,108,39,98,29,89,20,79,10,69,
			128,59,118,49,108,39,98,29,88,20,79,10,69,
			128,59,118,49,108,39,98,29,88,20,79,10,69,
			128,59,118,49,108,39,98,29,88,19,79,10,69,
			128,59,118,49,108,39,98,29,88,19,78,10,69,
			128,59,118,49,108,39,98,29,88,19,78,9,69,
			128,59,118,49,108,39,98,29,88,19,78,9,68,
			128,59,118,49,108,39,98,29,88,19,78,9,68,
			127,59,118,49,108,39,98,29,88,19,78,9,68,
			127,58,118,49,108,39,98,29,88,19,78,9,68,
			127,58,117,49,108,39,98,29,88,19,78,9,68,
			127,58,117,48,108,39,98,29,88,19,78,9,68,
			127,58,117,48,108,39,98,29,88,19,78,9,68,
			127,58,117,48,107,39,98,29,88,19,78,9,68,
			127,58,117,48,107,38,98,29,88,19,78,9,68,
			127,58,117,48,107,38,97,29,88,19,78,9,68,
			127,58,117,48,107,38,97,28,88,19,78,9,68,
			127,58,117,48,107,38,97,28,87,19,78,9,68,
			127,58,117,48,107,38,97,28,87,18,78,9,68,
			127,58,117,48,107,38,97,28,87,18,77,9,68,
			127,58,117,48,107,38,97,28,87,18,77,8
		};

		/**
		 * Source row for each destination row of the fixed upscale; indices 0..369 give values
		 * from 0 to 198.
		 */
		static final int[] POSY_500 =
			{
			0,0,1,1,2,2,3,3,4,4,5,5,6,7,7,8,
			8,9,9,10,10,11,11,12,12,13,14,14,15,15,16,16,
			17,17,18,18,19,19,20,21,21,22,22,23,23,24,24,25,
			25,26,26,27,28,28,29,29,30,30,31,31,32,32,33,33,
			34,35,35,36,36,37,37,38,38,39,39,40,40,41,42,42,
			43,43,44,44,45,45,46,46,47,47,48,49,49,50,50,51,
			51,52,52,53,53,54,54,55,56,56,57,57,58,58,59,59,
			60,60,61,61,62,63,63,64,64,65,65,66,66,67,67,68,
			68,69,70,70,71,71,72,72,73,73,74,74,75,75,76,77,
			77,78,78,79,79,80,80,81,81,82,82,83,84,84,85,85,
			86,86,87,87,88,88,89,89,90,91,91,92,92,93,93,94,
			94,95,95,96,96,97,98,98,99,99,100,100,101,101,102,102,
			103,103,104,105,105,106,106,107,107,108,108,109,109,110,110,111,
			112,112,113,113,114,114,115,115,116,116,117,117,118,119,119,120,
			120,121,121,122,122,123,123,124,124,125,126,126,127,127,128,128,
			129,129,130,130,131,131,132,133,133,134,134,135,135,136,136,137,
			137,138,138,139,140,140,141,141,142,142,143,143,144,144,145,145,
			146,147,147,148,148,149,149,150,150,151,151,152,152,153,154,154,
			155,155,156,156,157,157,158,158,159,159,160,161,161,162,162,163,
			163,164,164,165,165,166,166,167,168,168,169,169,170,170,171,171,
			172,172,173,173,174,175,175,176,176,177,177,178,178,179,179,180,
			180,181,182,182,183,183,184,184,185,185,186,186,187,187,188,189,
			189,190,190,191,191,192,192,193,193,194,194,195,196,196,197,197,
			198,198,199,199,200,200,201,201
			};

		/**
		 * Per-row horizontal step in 1/1024 source pixels; about 839/1024, so roughly 0.82 source
		 * columns per destination column.
		 */
		static final int[] RATIOX_500 =
			{
			839, 839, 839, 839, 839, 840, 840, 840, 840, 840, 840, 840, 840, 840, 841, 841, 841, 841,
			841, 841, 841, 841, 841, 841, 842, 842, 842, 842, 842, 842, 842, 842, 842, 842, 843, 843, 843, 843, 843,
			843, 843, 843, 843, 843, 844, 844, 844, 844, 844, 844, 844, 844, 844, 845, 845, 845, 845, 845, 845, 845,
			845, 845, 845, 846, 846, 846, 846, 846, 846, 846, 846, 846, 846, 847, 847, 847, 847, 847, 847, 847, 847,
			847, 847, 848, 848, 848, 848, 848, 848, 848, 848, 848, 848, 849, 849, 849, 849, 849, 849, 849, 849, 849,
			850, 850, 850, 850, 850, 850, 850, 850, 850, 850, 851, 851, 851, 851, 851, 851, 851, 851, 851, 851, 852,
			852, 852, 852, 852, 852, 852, 852, 852, 852, 853, 853, 853, 853, 853, 853, 853, 853, 853, 854, 854, 854,
			854, 854, 854, 854, 854, 854, 854, 855, 855, 855, 855, 855, 855, 855, 855, 855, 855, 856, 856, 856, 856,
			856, 856, 856, 856, 856, 856, 857, 857, 857, 857, 857, 857, 857, 857, 857, 858, 858, 858, 858, 858, 858,
			858, 858, 858, 858, 859, 859, 859, 859, 859, 859, 859, 859, 859, 859, 860, 860, 860, 860, 860, 860, 860,
			860, 860, 860, 861, 861, 861, 861, 861, 861, 861, 861, 861, 862, 862, 862, 862, 862, 862, 862, 862, 862,
			862, 863, 863, 863, 863, 863, 863, 863, 863, 863, 863, 864, 864, 864, 864, 864, 864, 864, 864, 864, 864,
			865, 865, 865, 865, 865, 865, 865, 865, 865, 865, 866, 866, 866, 866, 866, 866, 866, 866, 866, 867, 867,
			867, 867, 867, 867, 867, 867, 867, 867, 868, 868, 868, 868, 868, 868, 868, 868, 868, 868, 869, 869, 869,
			869, 869, 869, 869, 869, 869, 869, 870, 870, 870, 870, 870, 870, 870, 870, 870, 871, 871, 871, 871, 871,
			871, 871, 871, 871, 871, 872, 872, 872, 872, 872, 872, 872, 872, 872, 872, 873, 873, 873, 873, 873, 873,
			873, 873, 873, 873, 874, 874, 874, 874, 874, 874, 874, 874, 874, 875, 875, 875, 875, 875, 875, 875, 875,
			875, 875, 876, 876, 876, 876, 876, 876, 876, 876, 876, 876, 877, 877, 877, 877, 877, 877, 877, 877, 877,
			877
			};

		/**
		 * Per-row starting x position in 1/1024 source pixels, added to j * RATIOX_500[i].
		 */
		static final int[] OFFX_500 =
			{
			5452,5438,5423,5409,5394,5380,5365,5351,5336,5321,5307,5292,5278,5263,5249,5234,
			5220,5205,5191,5176,5161,5147,5132,5118,5103,5089,5074,5060,5045,5031,5016,5002,
			4987,4972,4958,4943,4929,4914,4900,4885,4871,4856,4842,4827,4813,4798,4783,4769,
			4754,4740,4725,4711,4696,4682,4667,4653,4638,4623,4609,4594,4580,4565,4551,4536,
			4522,4507,4493,4478,4464,4449,4434,4420,4405,4391,4376,4362,4347,4333,4318,4304,
			4289,4274,4260,4245,4231,4216,4202,4187,4173,4158,4144,4129,4115,4100,4085,4071,
			4056,4042,4027,4013,3998,3984,3969,3955,3940,3926,3911,3896,3882,3867,3853,3838,
			3824,3809,3795,3780,3766,3751,3736,3722,3707,3693,3678,3664,3649,3635,3620,3606,
			3591,3577,3562,3547,3533,3518,3504,3489,3475,3460,3446,3431,3417,3402,3388,3373,
			3358,3344,3329,3315,3300,3286,3271,3257,3242,3228,3213,3198,3184,3169,3155,3140,
			3126,3111,3097,3082,3068,3053,3039,3024,3009,2995,2980,2966,2951,2937,2922,2908,
			2893,2879,2864,2849,2835,2820,2806,2791,2777,2762,2748,2733,2719,2704,2690,2675,
			2660,2646,2631,2617,2602,2588,2573,2559,2544,2530,2515,2501,2486,2471,2457,2442,
			2428,2413,2399,2384,2370,2355,2341,2326,2311,2297,2282,2268,2253,2239,2224,2210,
			2195,2181,2166,2152,2137,2122,2108,2093,2079,2064,2050,2035,2021,2006,1992,1977,
			1963,1948,1933,1919,1904,1890,1875,1861,1846,1832,1817,1803,1788,1773,1759,1744,
			1730,1715,1701,1686,1672,1657,1643,1628,1614,1599,1584,1570,1555,1541,1526,1512,
			1497,1483,1468,1454,1439,1424,1410,1395,1381,1366,1352,1337,1323,1308,1294,1279,
			1265,1250,1235,1221,1206,1192,1177,1163,1148,1134,1119,1105,1090,1076,1061,1046,
			1032,1017,1003,988,974,959,945,930,916,901,886,872,857,843,828,814,
			799,785,770,756,741,727,712,697,683,668,654,639,625,610,596,581,
			567,552,538,523,508,494,479,465,450,436,421,407,392,378,363,348,
			334,319,305,290,276,261,247,232,218,203,189,174,159,145,130,116,
			101,87,72,58,43,29,14,0
			};


	/**
	 * Rotates the first X*Y bytes by 180 degrees in place: first mirrors every row left to right,
	 * then mirrors every column top to bottom. For odd X or Y the middle pixel is left where it is
	 * by the >>1 loop bounds.
	 */
	static void TransImage(byte[] pImage,int X,int Y)
	{
		int temp;

		for(int i = 0;i < Y;i ++)
		{
			for(int j = 0;j < (X>>1);j ++)
			{
				temp = pImage[i*X + j]  ;
				pImage[i*X + j] = pImage[i*X + X - 1 - j];
				pImage[i*X + X - 1 - j] = (byte)temp;
			}
		}

		for(int i = 0;i < X;i ++)
		{
			for(int j = 0;j < (Y>>1);j ++)
			{
				temp = pImage[j*X + i];
				pImage[j*X + i] = pImage[(Y - 1 - j)*X + i];
				pImage[(Y - 1 - j)*X + i] = (byte)temp;
			}
		}
	}

    /**
     * Bilinear upscale of 240x200 to 284x370 in pImageData, then a centred 256x360 crop written to
     * the start of pImage. pImage must hold at least 92160 bytes, and reads of row m+1 can reach
     * row 200.
     */
    static void DpiTransform_OPT_500dpi_240X200T256X360(byte[]pImage)
    {
        int OldX = 240;
        int OldY  = 200;	  
        int	NewX =0x11c;
        int	NewY =0x172;
        int	DstX =0x100;
        int	DstY =0x168;

        byte[]ImageTemp=new byte[NewX];

        // Centring crop margins: (284-256)>>1 = 14 columns and (370-360)>>1 = 5 rows.
        int offsetX = (NewX-DstX) >> 1;
        int offsetY = (NewY-DstY) >> 1;
        int denom = 128;
    	int num = 0;
        byte[] pImageData=new byte[NewX*NewY];
        // Rows run bottom-up; each finished row is assembled in ImageTemp and then copied into
        // place.
        for(int i = NewY-1;i >= 0 ;i --)
        {
            int m = POSY_500[i];
    		int wty0 = WTY_500[i];
    		int wty1 = denom - wty0;

    		// For i in 0..369 the table values stay at most 198, so this branch is taken and m+1
    		// stays within the rows read below.
    		if(m <= OldY - 1)
    		{
		        // Starts at NewX-2 because the last column is filled afterwards by copying its
		        // neighbour.
		        for(int j = NewX-2;j >= 0;j --)
		    	{
	        	
					// Fixed-point x position. For row 0 and j = 0, tmp = 5452, which gives n = 5;
					// tmp>>3 = 681, so wtx1 = 681 - 640 = 41 and wtx0 = 87.
					long tmp = j * RATIOX_500[i] + OFFX_500[i];
				   
					// n is the integer source column (10 fraction bits dropped), and wtx1 is the
					// next 7 fraction bits, so both x weights are in 128ths.
					int n = (int)( tmp >> 10 );// POSX
					int wtx1 = (int)((tmp>>3) - n*denom );
					int wtx0 = denom - wtx1;

	        		// Clamps at the right edge so n+1 is never read past column 239. For row 369
	        		// and j = 282, tmp = 247314 and n = 241, so the edge pixel of row m is used.
	        		if(n >= OldX - 1)
	        		{
	        			ImageTemp[j] = pImage[m*OldX+(OldX-1)];
	        			continue;
	        		}
					// The x weights and the y weights each sum to 128, so the four products sum to
					// 16384 = 2^14; the shift that follows returns the blend to the one-byte
					// range.
					tmp =  MathFunction.JUnsigned(pImage[m*OldX+n])*wtx0*wty0 +
							MathFunction.JUnsigned(pImage[(m+1)*OldX+n])*wtx0*wty1 +

							MathFunction.JUnsigned(pImage[m*OldX+n+1])*wtx1*wty0+
							MathFunction.JUnsigned(pImage[(m+1)*OldX+n+1])*wtx1*wty1;
					tmp = MathFunction.JUnsigned((int)(tmp >> 14));
	        		ImageTemp[j] = (byte)tmp;
		        } 
	            ImageTemp[NewX - 1] = ImageTemp[NewX - 2];

	            System.arraycopy(ImageTemp,0,pImageData,i*NewX,NewX);           
    		}
    		else//(m > OldY - 1)
            {
                // Counts rows with no source row; those rows of pImageData are left unwritten.
                num++;                
                continue;
            }
        }
        //调整array
        for (int i = 0; i < num; i++)
        {
            System.arraycopy(pImageData,NewX - 1 - num,pImageData,NewX - 1 - i,NewX);
        }


        // Packs each cropped 256-byte run from the 284-wide buffer into consecutive rows of
        // pImage. This is safe only because every source pixel was already read into pImageData.
        for(int i=0;i<DstY;i++)
        {
              System.arraycopy(pImageData,(offsetY+i)*NewX + offsetX,pImage, i*DstX,DstX);
         }
           
    }

    /**
     * Same interpolation as the 256x360 variant, but keeps 280x370. The crop is (284-280)>>1 = 2
     * columns and 0 rows, and it writes 103600 bytes from the start of pImage.
     */
    static void DpiTransform_OPT_500dpi_240X200T280X370(byte[] pImage)
    {
        int OldX = 240;
        int OldY = 200;
        int NewX = 0x11c;
        int NewY = 0x172;
        int DstX = 0x118;
        int DstY = 0x172;
        
        byte[] pImageData = new byte[NewX * NewY];
        byte[] ImageTemp = new byte[NewX];

		int offsetX = (NewX - DstX) >> 1;
		int offsetY = (NewY - DstY) >> 1;

		int denom = 128;
		int num = 0;
		

		for (int i = NewY - 1; i >= 0; i--)
		{
			int m = POSY_500[i];
			int wty0 = WTY_500[i];
			int wty1 = denom - wty0;
			if (m <= OldY - 1)
			{
				
				for (int j = NewX -2; j >= 0;j--)
				{
					
					long tmp = j * RATIOX_500[i] + OFFX_500[i];

					

					int n = (int)(tmp >> 10);
					int wtx1 = (int)((tmp >> 3) - n * denom);
					int wtx0 = (denom - wtx1);

					if (n >= OldX - 1)
					{
						ImageTemp[j] = pImage[m * OldX + (OldX - 1)];
						continue;
					}
					tmp = MathFunction.JUnsigned(pImage[m * OldX + n]) * wtx0 * wty0 + MathFunction.JUnsigned(pImage[(m + 1) * OldX + n]) * wtx0 * wty1 + MathFunction.JUnsigned(pImage[m * OldX + n + 1]) * wtx1 * wty0 + MathFunction.JUnsigned(pImage[(m + 1) * OldX + n + 1]) * wtx1 * wty1;
					tmp = MathFunction.JUnsigned((int)(tmp >> 14));
					ImageTemp[j] = (byte)tmp;
				}
				// The column loop stopped at NewX-2, so the last column repeats its left
				// neighbour.
				ImageTemp[NewX-1] = ImageTemp[NewX-2];   //处理图像最后一列像素的问题
				System.arraycopy(ImageTemp, 0, pImageData, i * NewX, NewX);	
			}
			else //(m > OldY - 1)
			{
				num++;				
				continue;
			}
		}
		//调整array
		for (int i = 0; i < num; i++)
		{
			System.arraycopy(pImageData , NewX - 1 - num, pImageData, NewX - 1 - i, NewX);
		}


		// Copies 280 bytes per row starting 2 columns in, repacking from width 284 to 280.
		for (int i = 0; i < DstY; i++)
		{
			System.arraycopy(pImageData, (offsetY + i)*NewX + offsetX, pImage, i*DstX, DstX);
		}
		    	
    }
	
  
    /**
     * Resamples each 280-wide row of the 280x370 buffer so that X_RealDPI maps to 500, then writes
     * a 256-wide by 370-row image at the start of pImage. Margins are filled with 0xFF when the
     * result is narrower than 256, and the middle is cropped when it is wider.
     */
    static void ConvertXT500(byte[] pImage,int X_RealDPI)
    {    
        byte[]ImageData=null;
        int[]WeightFactor=null;
        int[] fRem1=null;
        int[] fRem2 = null;
        int denom = 128;
    	int POSX;
    	int OldX = 280;
    	int OldY = 370;
    	// Step in 1/128 source pixels per output pixel; the +1 rounds the step up. Example: 450
    	// dpi gives 57600/500 = 115, so ratio = 116.
    	int  ratio =  denom * X_RealDPI/DSTDPI+1;
    	// Width after resampling: for ratio 116, 35840/116 = 308; for 550 dpi, ratio 141 gives
    	// 254.
    	int NewX = OldX * denom/ratio;
    	int DstX = New_X-1;//255
    	int DstY =  Old_Y;
		// Half the width difference: 308 gives (256-308)>>1 = -26 (crop), and 254 gives 1 (a
		// margin on each side).
		int offsetX = (New_X-NewX) >> 1;   

        // At exactly 500 dpi no interpolation is done; the 280-wide rows are cropped by 12 columns
        // per side and packed to width 256 in place.
        if(X_RealDPI == DSTDPI)
        {
            offsetX = (Old_X-New_X)/2;
            for(int i=0;i<Old_Y;i++)
            {
                System.arraycopy(pImage,i*Old_X+offsetX,pImage,i*New_X, New_X);
            }
            return;
        }

        // Buffers are sized for the larger of 256 and NewX, with spare entries in the weight
        // arrays.
        if(offsetX > 0)
        {
        	int c = New_X + 10;
            ImageData = new byte[New_X*380];
            WeightFactor = new int[c];
            fRem1 = new int[c];
            fRem2 = new int[c];
        }
        else
        {
            ImageData = new byte[NewX*470];
            WeightFactor = new int[NewX+10];
            fRem1 = new int[NewX+10];
            fRem2 = new int[NewX+10];
        }
        if(ImageData==null||WeightFactor==null ||fRem1==null||fRem2==null)  return;
       
        // For each output column, WeightFactor is the left source column (i*ratio/128), fRem1 is
        // the right pixel's weight in 128ths, and fRem2 is the left pixel's weight.
        for (int i = 0; i < NewX; i++)
        {
            WeightFactor[i] = i*ratio >> 7;
            fRem1[i] = ratio*i - (WeightFactor[i] << 7);
            fRem2[i] = denom - fRem1[i];
        }
        // Keeps POSX+1 within the 280 source columns for the last output column.
        if (WeightFactor[NewX - 1] > OldX - 2) 
        {
            WeightFactor[NewX - 1] = OldX - 2;
        }
        for (int i=0;i<OldY;i++)
        {
            int pSrc = i * OldX;
            int pDst = i * NewX;

            for (int j = 0; j < NewX; j++)
            {
                POSX = WeightFactor[j];
                // Linear blend of two neighbouring source pixels; the weights sum to 128, so >>7
                // restores the pixel range.
                long tmp = (MathFunction.JUnsigned(pImage[POSX+pSrc])*fRem2[j] + MathFunction.JUnsigned(pImage[POSX + pSrc + 1]) * fRem1[j]);
                tmp = MathFunction.JUnsigned((int)(tmp >> 7));
                ImageData[j + pDst] = (byte)tmp;
            }
            // The last output column takes the source row's last pixel directly.
            ImageData[NewX - 1 + pDst] = pImage[OldX -1 + pSrc];
        }

        // Pre-fills the 256x370 output area with -1 (0xFF) so that any margin left by a narrow
        // result has that value.
        for (int k = 0; k < New_X*Old_Y; k++)
        {
            pImage[k] = -1;
        }

        // Narrower result: each row is placed offsetX columns in from the left of a 256-wide row.
        if(offsetX >0)
        {
            for(int i=0;i<DstY;i++)
            {            
                System.arraycopy(ImageData,i*NewX,pImage, i*New_X + offsetX ,NewX);
            }
            return;
        }
        else
        {
         
            // Wider result: copying starts -offsetX columns into each resampled row, so the middle
            // 256 columns are kept. With 308 columns that is columns 26..281.
            for(int i=0;i<DstY;i++)
            {
                System.arraycopy(ImageData, i*NewX  - offsetX, pImage,i*New_X, New_X);
            }
            return;
        }
    }
    /**
     * Vertical counterpart of ConvertXT500. It reads the 256x370 layout ConvertXT500 leaves, so it
     * must run after it, and writes 256x360 at the start of pImage.
     */
    static void ConvertYT500(byte[] pImage,int Y_RealDPI)
    {
        byte[]ImageData=null;
        int[]WeightFactor=null;
        int[] fRem1=null;
        int[] fRem2=null;
        int denom = 128;
    	int NewY;
    	int OldX = 256;
    	int OldY = 370;
    	// Example: 450 dpi gives ratio 116 and NewY = 47360/116 = 408, so offsetY = (360-408)>>1 =
    	// -24. 550 dpi gives ratio 141, NewY 335 and offsetY 12.
    	int  ratio =  denom * Y_RealDPI/DSTDPI+1;
    	int DstX;
    	 NewY = OldY * denom/ratio;
    	 DstX = OldX;
    	int DstY = NewY - 1;
		int offsetY = (New_Y-NewY) >> 1;       

        // At exactly 500 dpi, rows 5..364 are moved up to rows 0..359 without interpolation.
        if(Y_RealDPI == DSTDPI)
        {
            offsetY = (Old_Y-New_Y)/2;
            for (int i = 0; i < New_Y; i++)
            {
                System.arraycopy(pImage,(i+offsetY)*OldX,pImage,i*DstX, DstX);
            }
            return;
        }
        // Buffers are sized for the taller of 360 and NewY output rows.
        if(offsetY > 0)
        {
            ImageData = new byte[New_Y*OldX];  //360 * 256;//
            WeightFactor = new int[OldY];
            fRem1 = new int[OldY];
            fRem2 = new int[OldY];
        }
        else
        {
            ImageData = new byte[OldX*NewY];
            WeightFactor = new int[NewY+10];     
            fRem1 = new int[NewY+10];
            fRem2 = new int[NewY+10];
        }
        if(ImageData==null||WeightFactor==null ||fRem1==null||fRem2==null)  return;
       
        // Per output row: WeightFactor is the upper source row, fRem1 is the lower row's weight
        // and fRem2 is the upper row's weight, all in 128ths.
        for (int i = 0; i < NewY; i++)
        {
            WeightFactor[i] = i*ratio >> 7;
            fRem1[i] = ratio*i - (WeightFactor[i] << 7);
            fRem2[i] = denom - fRem1[i];
        }
        // Clamps the second-to-last output row so its lower neighbour stays within row 369.
        if (WeightFactor[DstY - 1] > OldY - 2) 
        {
            WeightFactor[DstY - 1] = OldY - 2;
        }
        // Blends whole 256-wide source rows pairwise; the weights sum to 128, so >>7 restores the
        // pixel range.
        for (int i = 0;i < NewY; i++)
        {
            int pSrc = WeightFactor[i]*OldX;
            int pDst = i * DstX;
            for(int j = 0;j < DstX;j ++)
            {
                   long tmp1 = (MathFunction.JUnsigned(pImage[j+pSrc]) * fRem2[i]  + MathFunction.JUnsigned(pImage[j+pSrc+OldX]) * fRem1[i]);
                   tmp1 = MathFunction.JUnsigned((int)(tmp1 >> 7));
                   ImageData[j+pDst]  = (byte)tmp1;
            }
        }
        if(WeightFactor[DstY - 1]>OldY-2)
        {
            for (int k = 0; k < OldX; k++)
            {
                ImageData[k+(NewY-2)*OldX] = pImage[k+(OldY-2)*OldX];
            }
        }
        // The last output row copies the last source row exactly, replacing its interpolated
        // values.
        for (int l = 0; l < DstX; l++)
        {
            ImageData[l+(NewY-1)*DstX] = pImage[l+(OldY-1)*OldX];
        }
            
        // 清空256*360的输出区域
        for (int k = 0; k < OldX*New_Y; k++)
        {
            // Pre-fills the 256x360 output with 0xFF; this is what shows in the bands above and
            // below a short result.
            pImage[k] = -1;
        }

        // Shorter result: rows are centred, with offsetY rows of 0xFF left above.
        if(offsetY > 0)
        {
            for(int i=0;i<NewY;i++)
            {
                System.arraycopy(ImageData,i*DstX,pImage,(offsetY +i)*DstX ,DstX);
            }
            return;
        }
        else
        {
            // Taller result: the middle 360 rows are kept. For NewY 408, rows 24..383 are kept.
            for(int i=0;i<New_Y;i++)
            {              
                System.arraycopy(ImageData,(i- offsetY)*DstX,pImage,i*DstX,DstX);
            }
            return;
        }
    }
    /**
     * Width must be resampled before height, because ConvertYT500 assumes the 256-wide rows
     * ConvertXT500 produces.
     */
    static void DpiChgT0500DPI(byte[] ioptrImage, int X_RealDPI,int Y_RealDPI)
    {
        ConvertXT500(ioptrImage,X_RealDPI);
        ConvertYT500(ioptrImage,Y_RealDPI);
    }

    /**
     * pImage holds the 240x200 source in its first 48000 bytes and receives the 256x360 result
     * (92160 bytes), so it must be at least that long.
     */
    public static void ChansformImg240X244to256X360(byte[] pImage,int X_realDPI,int Y_realDPI)
    {
        byte[] tmpImageData = null;                
        TransImage(pImage, 240, 200);		//将240*200的图像旋转180度
        // Large enough for the 280x370 intermediate (103600 bytes) and the resampling steps that
        // reuse it.
        tmpImageData = new byte[120000];	//中间结果缓冲区
        System.arraycopy(pImage,0,tmpImageData,0,200*240);
        DpiTransform_OPT_500dpi_240X200T280X370(tmpImageData);           //粗定
        // X and Y dpi are applied independently, each scaling its axis relative to 500.
        DpiChgT0500DPI(tmpImageData,X_realDPI,Y_realDPI);
        System.arraycopy(tmpImageData,0,pImage,0,New_X*New_Y);		/*新图*/
    }
}
