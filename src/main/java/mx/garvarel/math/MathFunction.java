/*
 * Trigonometry on whole-degree angles by table lookup, plus small integer helpers. SinInt, CosInt,
 * TanInt and SinInt100 fold an angle into a full turn and mirror it into the first quadrant, where
 * a table indexed by degree gives the value. CosInt shifts by 90 degrees and hands off to SinInt.
 * ATanFloat goes the other way, binary searching TanTab for the nearest whole degree. The tables
 * are only read, so calls need no order; SinInt100 alone reads an instance table and so needs an
 * object.
 */
package mx.garvarel.math;

public class MathFunction {
	/**
	 * The index is the angle in whole degrees, 0 to 90 inclusive (91 entries), so callers must
	 * fold angles into that range first.
	 */
	static final float SinTab[] = 	{0,
									(float)0.017452,	(float)0.034899,	(float)0.052336,	(float)0.069756,	(float)0.087156,
									(float)0.104528,	(float)0.121869,	(float)0.139173,	(float)0.156434,	(float)0.173648,
									(float)0.190809,	(float)0.207912,	(float)0.224951,	(float)0.241922,	(float)0.258819,
									(float)0.275637,	(float)0.292372,	(float)0.309017,	(float)0.325568,	(float)0.34202,
									(float)0.358368,	(float)0.374607,	(float)0.390731,	(float)0.406737,	(float)0.422618,
									(float)0.438371,	(float)0.45399,		(float)0.469472,	(float)0.48481,		(float)0.5,
									(float)0.515038,	(float)0.529919,	(float)0.544639,	(float)0.559193,	(float)0.573576,
									(float)0.587785,	(float)0.601815,	(float)0.615661,	(float)0.62932,		(float)0.642788,
									(float)0.656059,	(float)0.669131,	(float)0.681998,	(float)0.694658,	(float)0.707107,
									(float)0.71934,		(float)0.731354,	(float)0.743145,	(float)0.75471,		(float)0.766044,
									(float)0.777146,	(float)0.788011,	(float)0.798636,	(float)0.809017,	(float)0.819152,
									(float)0.829038,	(float)0.838671,	(float)0.848048,	(float)0.857167,	(float)0.866025,
									(float)0.87462,		(float)0.882948,	(float)0.891007,	(float)0.898794,	(float)0.906308,
									(float)0.913545,	(float)0.920505,	(float)0.927184,	(float)0.93358,		(float)0.939693,
									(float)0.945519,	(float)0.951057,	(float)0.956305,	(float)0.961262,	(float)0.965926,
									(float)0.970296,	(float)0.97437,		(float)0.978148,	(float)0.981627,	(float)0.984808,
									(float)0.987688,	(float)0.990268,	(float)0.992546,	(float)0.994522,	(float)0.996195,
									(float)0.997564,	(float)0.99863,		(float)0.999391,	(float)0.999848,	1
	};
	/**
	 * Holds 90 entries, indices 0 to 89, with none for 90 degrees; TanInt and ATanFloat handle 90
	 * separately, and ATanFloat's search relies on the values rising with the index.
	 */
	static final float TanTab[] = {0,
									(float)0.017455,	(float)0.034921,	(float)0.052408,	(float)0.069927,	(float)0.087489,
									(float)0.105104,	(float)0.122785,	(float)0.140541,	(float)0.158384,	(float)0.176327,
									(float)0.19438,		(float)0.212557,	(float)0.230868,	(float)0.249328,	(float)0.267949,
									(float)0.286745,	(float)0.305731,	(float)0.32492,		(float)0.344328,	(float)0.36397,
									(float)0.383864,	(float)0.404026,	(float)0.424475,	(float)0.445229,	(float)0.466308,
									(float)0.487733,	(float)0.509525,	(float)0.531709,	(float)0.554309,	(float)0.57735,
									(float)0.600861,	(float)0.624869,	(float)0.649408,	(float)0.674509,	(float)0.700208,
									(float)0.726543,	(float)0.753554,	(float)0.781286,	(float)0.809784,	(float)0.8391,
									(float)0.869287,	(float)0.900404,	(float)0.932515,	(float)0.965689,	1,
									(float)1.03553,		(float)1.072369,	(float)1.110612,	(float)1.150368,	(float)1.191754,
									(float)1.234897,	(float)1.279942,	(float)1.327045,	(float)1.376382,	(float)1.428148,
									(float)1.482561,	(float)1.539865,	(float)1.600334,	(float)1.664279,	(float)1.732051,
									(float)1.804048,	(float)1.880726,	(float)1.96261,		(float)2.050304,	(float)2.144507,
									(float)2.246037,	(float)2.355852,	(float)2.475087,	(float)2.605089,	(float)2.747477,
									(float)2.904211,	(float)3.077683,	(float)3.270852,	(float)3.487414,	(float)3.732051,
									(float)4.010781,	(float)4.331476,	(float)4.70463,		(float)5.144554,	(float)5.671281,
									(float)6.313751,	(float)7.115369,	(float)8.144346,	(float)9.514363,	(float)11.430051,
									(float)14.300664,	(float)19.081133,	(float)28.636244,	(float)57.289917
	};

	/**
	 * Like SinTab, 91 entries indexed by degree 0 to 90, but held as instance fields, not static
	 * ones.
	 */
	final int SinTabInt100[]= {0,
									1,	3,	5,	6, 	8, 	10,	12,	13,	15, 17,
									19,	20,	22,	24,	25,	27,	29,	30,	32,	34,
									35,	37,39,	40,	42,	43,	45,	46,	48,	50,
									51,	52,54,	55,	57,	58,	60,	61,	62,	64,
									65,66,	68,69,	70,	71,	73,	74,	75,	76,
									77,	78,79,	80,	81,	82,	83,	84,	85,	86,
									87,88,89,	89,	90,	91,	92,	92,	93,	93,
									94,95,95,	96,	96,	97,	97,	97,	98,	98,
									98,99,99,	99,	99,	99,	99,	99,	99,	100
	};

	/**
	 * Also 91 entries, so unlike TanTab it has an entry at index 90.
	 */
	final int TanTabInt128[]= {0,
									2,	4,	6,	8, 	11,	13,	15,	17,	20, 22,
									24,	27,	29,	31,	34,	36,	39,	41,	44,	46,
									49,	51,54,	56,	59,	62,	65,	68,	70,	73,
									76,	79,83,	86,	89,	92,	96,	100,103,107,
									111,115,119,123,128,132,137,142,147,152,
									158,163,169,176,182,189,197,204,213,221,	230,240,251,262,274,287,
									301,316,333,351,371,393,418,446,477,513,
									554,602,658,725,808,910,1042,1217,1463,1830,2442,3665,7333,9999
	};

	final int SinTabInt1024[]= {0,
									17,	35,	53,	71, 	89, 	107,	124,	142,160, 177,
									195,	212,230,247,265,282,299,316,333,350,
									366,   383,400,416,432,448,464,480,496,512,
									527,   542,557,572,587,601,616,630,644,658,
									671,685,698,711,724,736,748,760,772,784,
									795,   806,817,828,838,848,858,868,877,886,
									895,   904,912,920,928,935,942,949,955,962,
									968,   973,979,984,989,993,997,1001,1005,1008,
									1011, 1014,1016,1018,1020,1021,1022,1023,1023,1024
	};	

	public static float TanInt( int i ) {
		int ang;

		ang = i;
		// only a single wrap in each direction is applied
		if( ang >= 360 ) {
			ang -= 360;
		}
		if( ang < 0 ) {
			ang += 360;
		}
		// Angles still outside 0 to 360 after the single wrap, such as 800 or -400, give 0; 90 and
		// 270 return plus and minus 100 because TanTab has no entry there.
		if( ang >= 0 && ang <= 360) {
			if( ang == 90 ) {
				return( 100 );
			}
			if( ang == 270 ) {
				return( -100 );
			}
			// Quadrant mirroring: 135 gives -TanTab[180-135] = -1, and 225 gives TanTab[225-180] =
			// 1.
			if( ang <= 90 ) {
				return( TanTab[ ang ]);
			} else if( ang <= 180 ) {
				return( -TanTab[ 180-ang ]);
			} else if( ang <= 270 ) {
				return( TanTab[ ang-180 ]);
			} else {
				return( -TanTab[ 360-ang ] );
			}
		} else {
			return( 0 );
		}	
	}

	/**
	 * Loops fold any int angle, e.g. -390 becomes 330 and returns -SinTabInt100[30].
	 */
	int SinInt100( int ang) {
		while( ang >= 360) {
			ang -= 360;
		}
		while( ang < 0) {
			ang += 360;
		}
		if( ang <= 90) {
			return SinTabInt100[ ang ];
		} else if( ang <= 180) {
			return SinTabInt100[ 180 - ang ];
		} else if( ang <= 270) {
			return -SinTabInt100[ ang - 180 ];
		} else {
			return -SinTabInt100[ 360 - ang ];
		}
	}

	/**
	 * Unlike TanInt, loops fold any angle into 0 to 359 before mirroring: 200 gives -SinTab[20] =
	 * -0.34202, and -30 becomes 330, giving -SinTab[30] = -0.5.
	 */
	public static float SinInt(int ang) {
		while( ang >= 360) {
			ang -= 360;
		}
		while( ang < 0) {
			ang += 360;
		}
		if( ang >= 0 && ang <= 360) {
			if( ang <= 90) {
				return( SinTab[ ang ] );
			} else if( ang <= 180) {
				return( SinTab[ 180 - ang ] );
			} else if( ang <= 270) {
				return ( -SinTab[ ang - 180 ] );
			} else {
				return( -SinTab[ 360 - ang ] );
			}
		} else {
			return( 0 );
		}
	}

	public static float CosInt( int ang) {
		// Uses cos(a) = sin(90 - a); SinInt folds the possibly negative difference, so CosInt(180)
		// becomes SinInt(-90), i.e. 270, giving -1.
		return( SinInt( 90-ang ) );
	}

	/**
	 * Integer.MIN_VALUE has no positive counterpart, so negating it wraps back and that input
	 * comes back negative.
	 */
	public static int myabs_i( int a ) {
		if( a >= 0 )
			return( a );
		else
			return( -a );
	}
	
	/**
	 * A NaN fails the comparison and is returned negated, still NaN; -0.0f passes the test and is
	 * returned as is.
	 */
	public static float myfabs_f( float a ) {
		if( a >= 0 )
			return( a );
		else
			return( -a );
	}

	/**
	 * Returns the whole degree, -90 to 90, whose TanTab entry lies nearest to the magnitude of aa,
	 * carrying aa's sign; for example -1.0 returns -45.
	 */
	public static int ATanFloat( float aa ) {
		float fa, FErr1, FErr2, FErr3;
		int ind, ind_s, ind_e, flip_sign;
		
		if( aa >= 0 )
			flip_sign = 1;
		else
			flip_sign = -1;
		fa = myfabs_f( aa );
	
		if( fa == 0 )
			return( 0 );
		// Above tan(89.5) the nearest angle is 90.
		if( fa > (float)114.588650 ) {
				return( 90 * flip_sign );
		}
		// binary search for the table entry, then pick the closest neighbour
		ind_s = 0;
		ind_e = 89;
		// ind_e moves to ind-1 even when TanTab[ind] equals fa, so the loop can stop one index off
		// the best entry, which the three-way comparison below repairs. Tracing fa = 1.0 ends at
		// ind_s = 45, where the error is 0.
		while( ind_s < ind_e ) {
			ind = ( ind_s + ind_e ) >> 1;
			if( fa > TanTab[ ind ] )
				ind_s = ind+1;
			else
				ind_e = ind-1;
		}
		// At either end one neighbour would fall outside TanTab, so only the inner one is compared.
		if( ind_s == 0 )
			return( ( TanTab[ 1 ] - fa < fa ) ? flip_sign : 0 );
		// Values between TanTab[89] and the cutoff land here and get 89, being closer to
		// TanTab[89] than to TanTab[88].
		if( ind_s == 89 )
			return( ( fa - TanTab[ 88 ] <= TanTab[ 89 ] - fa ) ? 88 * flip_sign : 89 * flip_sign );
		FErr1 = myfabs_f( TanTab[ ind_s-1 ] - fa );
		FErr2 = myfabs_f( TanTab[ ind_s ] - fa );
		FErr3 = myfabs_f( TanTab[ ind_s+1 ] - fa );
		// Ties favour the smaller angle because the lower neighbour is tested first.
		if( FErr1 <= FErr2 && FErr1 <= FErr3 )
			return( (ind_s-1) * flip_sign );
		if( FErr2 <= FErr1 && FErr2 <= FErr3 )
			return( ind_s * flip_sign );
		return( (ind_s+1) * flip_sign );
	}
	
	/**
	 * Maps a signed byte value -128..-1 to 128..255, e.g. -1 to 255; inputs below -256 stay
	 * negative.
	 */
	public static int JUnsigned( int a ) {
		if( a >= 0 )
			return( a );
		else 
			return( a + 256 );
	}
	
	/**
	 * Seeks the largest y with y*y <= xx. For 10, counting base-4 digits gives y = 2, so the
	 * search runs over 2 to 4 and stops at y_s = 4; since 25 and 16 exceed 10, it returns 3.
	 */
	public static int SqrtLong( int xx ) {
		int x, y, y_s, y_e;
		
		if( xx <= 0 )
			return( 0 );
		// estimate the bit range of the root, then binary search it
		x = xx;
		y = 0;
		// Each shift by 2 consumes two bits, so y ends as half the bit length of xx rounded up,
		// and the root lies between y_e/2 and y_e.
		while( x > 0 ) {
			x = x >> 2;
			y++;
		}
		y_e = 1 << y;
		y_s = y_e >> 1;
		while( y_s < y_e ) {
			y = ( y_s + y_e ) >> 1;
			// The long casts keep y*y from overflowing int: the largest input gives y_e = 65536,
			// whose square exceeds Integer.MAX_VALUE.
			if( xx > (long)y * y )
				y_s = y + 1;
			else
				y_e = y - 1;
		}
		// Like ATanFloat's search this can stop one off, so the neighbours are checked from the
		// top down.
		if( (long)(y_s+1) * (y_s+1) <= xx )
			return( y_s+1 );
		if( (long)y_s * y_s <= xx )
			return( y_s );
		return( y_s-1 );
	}
	public MathFunction() {}
}
