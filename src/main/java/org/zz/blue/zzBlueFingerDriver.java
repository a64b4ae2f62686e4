/*
 * Drives a fingerprint reader over a Bluetooth RFCOMM link using a small framed command protocol.
 * OpenBlueDevice stores the socket that every later call shares, so it must succeed before any
 * command is sent; CloseBlueDevice releases it. Each command method builds a frame with
 * SendPacketZZ and then reads the reply through RecvPacketZZ. RecvPacketZZ pulls bytes through
 * RecvData under a millisecond timeout and returns the payload length or a negative code.
 * Higher-level methods chain commands: GenFingerImg polls for a finger and captures an image,
 * image methods upload the pixels and may convert them with ImgFormatTrans.ImgToIso, and feature
 * methods extract a feature or a three-capture template and encode it as Base64 or digit text.
 */
package org.zz.blue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.UUID;

import org.zz.wifi.zzStringTrans;

import mx.garvarel.bmp.change.BmpDpiChange;
import mx.garvarel.bmp.change.ImgFormatTrans;

public  class zzBlueFingerDriver{	
	
	/**
	 * Receive timeout in milliseconds for one reply. It is static, so all instances share it;
	 * UpImage and UpTcs1Image wait three times this long for image frames.
	 */
	static int  iRecvTimeout = 1000;
	private static final boolean DEBUG = false;

	// 协议代码
	static byte bPackageStart     =(byte)0x02;
	/**
	 * Every frame sent or read starts with bPackageStart and ends with this byte. RecvPacketZZ
	 * returns -10 when the first byte differs and -14 when the last one does.
	 */
	static byte bPackageEnd       =(byte)0x03;
	
	/**
	 * Command IDs are written as the fourth byte of each frame built by SendPacketZZ, and each
	 * command method below sends one of them.
	 */
	static byte bCmdGetDeviceVersion = (byte)0x23;
	static byte bCmdGetAlgVersion = (byte)0x28;
	static byte bCmdDetectFinger =  (byte)0x29;
	static byte bCmdGenImage = (byte)0x30;
	static byte bCmdUpImage= (byte)0x31;
	static byte bCmdGenTz  = (byte)0x33;
	static byte bCmdUpTz= (byte)0x36;	
	static byte bCmdGenMb = (byte)0x34;
	static byte bCmdUpMb= (byte)0x35;
	static byte bCmdControlLed = (byte)0x50;
	static byte bCmdSetPowerOffTime = (byte)0x51;
	static byte bCmdGetPowerOffTime = (byte)0x52;
	static byte bCmdPowerOff = (byte)0x53;
	static byte bCmdReadSensorPar= (byte)0x90;
	
	/**
	 * The default adapter, looked up when the driver is constructed; OpenBlueDevice resolves the
	 * reader's address through it.
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	/**
	 * The single connection used by SendData and RecvData. It stays null until OpenBlueDevice
	 * connects, and every command needs it to be set.
	 */
	private BluetoothSocket socket = null ;	
	//bluetooth参数
	private BluetoothDevice device=null;		
	
/**
 * Connects to the reader at the given Bluetooth address. Returns 0 on success, or -1 if creating
 * the socket or connecting throws IOException.
 */
public int OpenBlueDevice(String strBlueToothAddress)
{
	    int ret = 0;
	    device=mBluetoothAdapter.getRemoteDevice(strBlueToothAddress);
	    try {
	    	// A socket left from an earlier open is closed first, so reopening does not keep the
	    	// old connection alive alongside the new one.
	    	if(socket != null) {
	    		socket.close();
	    		socket = null;
	    	}
	        // The UUID is the standard Serial Port Profile service, so the reader is reached as a
	        // serial byte stream; connect blocks until the link is up or fails.
	        socket=device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	        socket.connect(); 
	    } catch (IOException e) { 
	        Log.e("connect", "", e); 
	        ret = -1;
		} 
		return ret;
}

/**
 * Closes and forgets the socket. The null check makes a second call, or a call before any open, do
 * nothing.
 */
public void CloseBlueDevice()
{
	if(socket != null) {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
	}
}


public String GetJarVersion()
{
	return "EXAMPLE Bluetooth Finger Driver V1.0.3.1 2014-02-28";
}

//获得采集器型号ID,版本號，軟件版本号
public int GetDeviceVersion(byte[] bDeviceVer)
{
	                    byte nCommandId;
	                    int iSendLen; 	                    
	                    byte[] bSendData;
	                    int iTimeout;
	                    byte[] recvBuf;
	                    int iRecvLen;
	                    int ret = 0;
	
	                    // Sends the version query with no data and copies the reply payload into
	                    // bDeviceVer. Returns the payload length, -111 if sending fails, -401 if
	                    // bDeviceVer is shorter than the payload, or the negative code from
	                    // RecvPacketZZ.
	                    nCommandId = bCmdGetDeviceVersion;
	                    iSendLen = 0;
	                    bSendData = null;
	
	                    ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
	                    if (ret != 0)
	                    {
	                        return -111;
	                    }	               
	                    recvBuf = new byte[100];
	                    iTimeout = iRecvTimeout;
	                    iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
	                    if (iRecvLen >= 0)  //正确接受报文数据
	                    {                        
	                        if (iRecvLen > bDeviceVer.length)
	                        {
	                            return -401;
	                        }
	                        for (int i = 0; i < iRecvLen; i++)
	                        {
	                            bDeviceVer[i] = recvBuf[i];
	                        }
	                        return iRecvLen;
	                    }	                     	               
	                    else          //接受报文不正确
	                    {   
	                         return iRecvLen; 
	                    }                                                                                       
}

/**
 * Same exchange as GetDeviceVersion but with the algorithm-version command, and with the same
 * return codes.
 */
public int GetAlgVersion(byte[] bAlgVer)
{
	byte nCommandId;
    int iSendLen; 	                   
    byte[] bSendData;
    int iTimeout;
    byte[] recvBuf;
    int iRecvLen;
    int ret = 0;

    nCommandId = bCmdGetAlgVersion;
    iSendLen = 0;
    bSendData = null;
    ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
    if (ret != 0)
    {
        return -111;
    }	               
    recvBuf = new byte[100];
    iTimeout = iRecvTimeout;
    iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
    if (iRecvLen >= 0)  //正确接受报文数据
    {                        
        if (iRecvLen > bAlgVer.length)
        {
            return -401;
        }
        for (int i = 0; i < iRecvLen; i++)
        {
            bAlgVer[i] = recvBuf[i];
        }
        return iRecvLen;
    }	               
    return iRecvLen;
}

//获取图像函数
//函数类型：采集图像
public int GenFingerImg(long iTimeout)
{
	 // Lights lamp 1, polls DetectFinger until a finger is reported or iTimeout milliseconds pass,
	 // turns the lamp off and, if a finger was found, asks the device to capture an image. Returns
	 // 0 on capture, -2 on timeout, -3 if GenImage fails, and -1 if detection itself returned an
	 // error; the ControlLed results are not checked.
	 int ret = 0;	           
	 long bt_time=0;	           
	 Calendar time1 = Calendar.getInstance();
	 ControlLed(1, 1);
	 ret = DetectFinger();
	 // DetectFinger returns 1 for a finger, 0 for none and a negative code on failure, so the loop
	 // runs only while the answer is "no finger". Each poll can itself wait up to iRecvTimeout for
	 // its reply, and elapsed time is measured after the poll.
	 while(ret == 0)
	 {
	    	if(bt_time >= iTimeout) break;
	    	ret = DetectFinger(); 
	  	    Calendar time2 = Calendar.getInstance();
	        bt_time = time2.getTimeInMillis() - time1.getTimeInMillis();
	 }	            
	 ControlLed(1, 0);
	 // A bt_time exactly equal to iTimeout skips this branch and reaches the ret checks, where ret
	 // 0 still maps to -2.
	 if(bt_time > iTimeout) return -2;
	 else if(ret == 1) //手指按到
	 {	                
	      ret= GenImage();
	      if (ret != 0) 
	      {
	          return -3;
	      }
	      return ret;
	 }
	 else if(ret == 0) return -2; //超时没有按到
	 else return -1; 
}

/**
 * Captures a finger and uploads iImageSize raw pixel bytes into bFingerImage. Returns iImageSize
 * on success, the GenFingerImg code if capture fails, or -4 when the uploaded count differs.
 */
public int GetFingerImage(byte[] bFingerImage, long iImageSize, long iTimeout)
{
		final int TCS1_IMAGE_SIZE = 92160;
	    int ret = 0;
	    ret = GenFingerImg(iTimeout);
	    if (ret != 0) 
	    {
	        return ret;
	    }												   
	    // 92160 bytes (256 by 360) exceeds what one frame's 16-bit length can describe, so that
	    // size is fetched in two halves by UpTcs1Image; any other size arrives in one frame.
	    if(iImageSize == TCS1_IMAGE_SIZE) ret = UpTcs1Image(bFingerImage, iImageSize);
	    else ret = UpImage(bFingerImage, iImageSize);
	    if (ret != iImageSize)
	    {
	        return -4;
	    }	      
	    return ret;
}

/**
 * Captures a raw image sized to iIsoImageSize minus the 54-byte header, then converts it into
 * bIsoFingerImage with ImgFormatTrans.ImgToIso. The geometry follows the size: 92160 bytes means
 * 256 by 360 at 500 dpi, and any other size is treated as 152 by 200 at 363 dpi.
 */
public int GetIsoFingerImage(byte[] bIsoFingerImage, long iIsoImageSize, long iTimeout)
{
		final int BITMAP_FILHERD_LEN = 54;
		int iDpi = 363;
		int iWidth = 152;
		int iHeight = 200;
		
	    int ret = 0;
	    final int iImageSize =  (int)(iIsoImageSize - BITMAP_FILHERD_LEN);	    
	    byte[] bFingerImage = new byte[iImageSize];	    
	    ret = GetFingerImage(bFingerImage, iImageSize, iTimeout);       
	    if (ret < 0) 
	    {
	        return ret;		       
	    }
	    if(iImageSize == 92160) //256X360
	    {
	    	iDpi = 500;
	    	iWidth = 256;
	    	iHeight = 360;
	    }
	    
	    ImgFormatTrans.ImgToIso(bFingerImage,iDpi,iWidth,iHeight, bIsoFingerImage);
	    // The return value adds the header length to the pixel count; for example, 30400 pixels
	    // for 152 by 200 gives 30454.
	    ret += BITMAP_FILHERD_LEN;	    
	    return ret;
}

/**
 * Captures on the optical sensor and uploads its 58560-byte image (240 by 244). It then reads the
 * sensor parameters for the X and Y resolution and passes the buffer and both values to
 * BmpDpiChange for the 240 by 244 to 256 by 360 change named in its method. Returns 58560, -4 on a
 * short upload, -5 if the parameter read fails, or the GenFingerImg code.
 */
public int GetOptFingerImage(byte[] bFingerImage, long iImageSize, long iTimeout)
{
		final int OPT_IMAGE_SIZE = 58560;
	    int ret = 0;
        
		int tmpDpiX;
	    int tmpDpiY;
	    ret = GenFingerImg(iTimeout);

	    if (ret != 0) 
	    {
	        return ret;
	    }														   
												   
	    ret= UpImage(bFingerImage, OPT_IMAGE_SIZE);//点阵图
	    if (ret != OPT_IMAGE_SIZE)
	    {
	        return -4;
	    }	              
	    byte[] bSensorVer = new byte[30];
	    if (ReadSensorPar(bSensorVer) <= 0)//opt_dpiread
	    {
	        return -5;
	    }
	    
	    int hiByte, loByte;
	    
	    // Bytes 26-27 and 28-29 of the parameter block hold the X and Y resolution as unsigned
	    // big-endian values. Adding 256 undoes Java's signed bytes, so 0x01 0xF4 gives 1*256+244 =
	    // 500.
	    hiByte = bSensorVer[26];
	    if(hiByte < 0) hiByte = hiByte + 256;
	    loByte = bSensorVer[27];
	    if(loByte < 0) loByte = loByte + 256;
	    tmpDpiX = hiByte * 256 + loByte; 
	    
	    hiByte = bSensorVer[28];
	    if(hiByte < 0) hiByte = hiByte + 256;
	    loByte = bSensorVer[29];
	    if(loByte < 0) loByte = loByte + 256;
	    tmpDpiY = hiByte * 256 + loByte;
	    
	    BmpDpiChange.ChansformImg240X244to256X360(bFingerImage,tmpDpiX,tmpDpiY);
	    return ret;		
}

/**
 * Optical counterpart of GetIsoFingerImage: it fixes the geometry at 256 by 360 and 500 dpi, and
 * returns 256*360+54 = 92214 after ImgToIso fills bIsoFingerImage. The raw buffer is iIsoImageSize
 * minus 54 bytes, so iIsoImageSize must leave room for the 58560 uploaded bytes.
 */
public int GetOptIsoFingerImage(byte[] bIsoFingerImage, long iIsoImageSize, long iTimeout)
{
		final int BITMAP_FILHERD_LEN = 54;
		int iDpi = 500;
		int iWidth = 256;
		int iHeight = 360;				
	    int ret = 0;
	    final int iImageSize =  (int)(iIsoImageSize - BITMAP_FILHERD_LEN);	
	    byte[] bFingerImage = new byte[iImageSize];		    
	    ret = GetOptFingerImage(bFingerImage, iImageSize, iTimeout);       
	    if (ret < 0) 
	    {
	        return ret;		       
	    }	    
	    ImgFormatTrans.ImgToIso(bFingerImage,iDpi,iWidth,iHeight, bIsoFingerImage);//unsigned char* bi, int inch, int Width, int Height, unsigned char* bo
	    ret = iWidth * iHeight + BITMAP_FILHERD_LEN;	    
	    return ret;
}


//保存图像资料的接口
public int SaveFingerImage(String strFileName, byte[] bFingerImage, int iWidth, int iHeight)
{
		// Writes the raw 8-bit pixels to a BMP file through zzJavaBMP and passes on its result.
		return zzJavaBMP.SaveBMP(strFileName, bFingerImage, iWidth, iHeight);
}
/**
 * Maps a signed byte value from -128..-1 to 128..255; non-negative values are returned unchanged.
 */
public static int JUnsigned(int x) {
	return (x >= 0) ? x : x+256;
}
/**
 * Reads width, height and pixels out of a record in the layout ImgToIso produces, and saves them
 * as a BMP. The buffer must start with 'FIR', otherwise -1 is returned. Width (bytes 41-42) and
 * height (bytes 43-44) are big-endian, and each must lie in 0 to 1000, otherwise -2 or -3 is
 * returned.
 */
public int SaveIsoFingerImage(String strFileName, byte[] bIsoFingerImage)
{
	 if( (bIsoFingerImage[0] != 'F') ||
         (bIsoFingerImage[1] != 'I') ||
         (bIsoFingerImage[2] != 'R') 
         )
     {
         return -1;
     }
	 
     // Bytes 0x01 0x00 give a width of 256 and bytes 0x01 0x68 give a height of 256+104 = 360;
     // pixels are then copied from byte 46 onward, width*height of them.
     int iWidth = JUnsigned(bIsoFingerImage[41]<<8) + JUnsigned(bIsoFingerImage[42]);
     int iHeight = JUnsigned(bIsoFingerImage[43]<<8) + JUnsigned(bIsoFingerImage[44]);
     if (iWidth < 0 || iWidth > 1000) {
    	return -2;
     }
     if (iHeight < 0 || iHeight > 1000) {
     	return -3;
     }
     byte[] imageBuf = new byte[iWidth * iHeight];
     System.arraycopy(bIsoFingerImage, 46, imageBuf,0, iWidth * iHeight);
     return zzJavaBMP.SaveBMP(strFileName, imageBuf, iWidth, iHeight);
}
////////////////////////////////////////////////////////////////////////////////
//函数类型：获取特征值
//函数功能：获取手指特征值


public int GenFingerTz(int iPos, long iTimeout)
{
	 // Captures an image and turns it into a feature stored on the device in slot iPos, which UpTz
	 // or GenMb use later. Returns 0, the GenFingerImg code, or -4 when GenTz fails.
	 int ret = 0;
	 ret = GenFingerImg(iTimeout);
     if (ret != 0)
     {
         return ret;
     }
     ret = GenTz(iPos);            
     if (ret != 0) 
     {
         return -4;
     }	          
     return ret;
}

/**
 * 344 is the Base64 length of a 256-byte feature: 256 bytes form 86 three-byte groups, and each
 * group is encoded as four characters.
 */
public int GetFingerTz(byte[] bFingerTz, long iTimeout)
{
		return GetFingerTzBase64(bFingerTz, 344, iTimeout);
}

/**
 * Captures into slot 1, uploads the feature and Base64-encodes it into bFingerTz with limit
 * iTzLen. Only 256- or 512-byte features are accepted, otherwise -5; the result is whatever
 * JavaBase64Encode returns.
 */
public  int GetFingerTzBase64(byte[] bFingerTz, int iTzLen, long iTimeout)
{
	 int ret = 0;
	 int iPos = 1;
     int iDataLen = 0;
     byte[] tmpBuf = new byte[512];
	 ret = GenFingerTz(iPos, iTimeout);
	 if (ret != 0) 
	 {
	     return ret;
	 }
	 iDataLen = UpTz(tmpBuf, iPos);
	//仅支持Itempowansi和tcs1的特征值 
	 if (!(iDataLen == 256 || iDataLen == 512))
	 {
	     return -5;
	 }	        
	 ret = zzJavaBase64.JavaBase64Encode(tmpBuf, iDataLen, bFingerTz, iTzLen);
	 return ret;	
}

/**
 * Writes two characters per input byte, '0' plus each nibble, so 0x3A becomes '3' ':'. Nibbles 10
 * to 15 land on ':' through '?' rather than letters. ascii must hold 2*nLength bytes, and the
 * method always returns 0.
 */
int HexToAscii(byte[] hex, byte[] ascii, int nLength)
{
	        int i;
	        for(i = 0; i < nLength; i++)
	        {
	        	int higher4_bits = (hex[i] >> 4) & 0xf;
	            int lower4_bits = hex[i] & 0xf;
	            ascii[2 * i] = (byte)(higher4_bits + 0x30);
	            ascii[2 * i + 1] = (byte)(lower4_bits + 0x30);
	        }
	        return 0;
}

/**
 * Reverses HexToAscii. Each character must lie between '0' and '?', otherwise -1 is returned with
 * hex filled only up to the failing byte.
 */
int AsciiToHex(byte[] ascii, byte[] hex, int nLength)
{
	int i;
	        for(i = 0; i < nLength; i++)
	        {
	            int higher4_bits = ascii[2 * i] - 0x30;
	            if ( (higher4_bits < 0x00) || (higher4_bits > 0x0f) )
	            {
	                return -1;
	            }
	            int lower4_bits = ascii[2 * i + 1] - 0x30;
	           if ( (lower4_bits < 0x00) || (lower4_bits > 0x0f) )
	            {
	                return -1;
	            }
	            int result_bits = (higher4_bits << 4) + lower4_bits;
	            hex[i] = (byte)result_bits;
	        }
	        return 0;
} 

/**
 * Like GetFingerTzBase64, but emits a 256-byte feature as 512 HexToAscii characters and returns
 * 512. bFingerTz must hold 512 bytes, and any feature length other than 256 gives -5.
 */
public int GetFingerTz512(byte[] bFingerTz, long iTimeout)
{
	    int ret = 0;
		int iPos = 1;
		byte[] tmpBuf = new byte[512];
		ret = GenFingerTz(iPos, iTimeout);
	    if (ret != 0)
	    {
	        return ret;
	    }	
		ret = UpTz(tmpBuf, iPos);
//仅支持itempowansi的特征值 
	    if (ret == 256) 
	    {
	    	HexToAscii(tmpBuf, bFingerTz, 256);	
	    	return ret*2;
	    }
	    else
	    {
	        return -5;
	    }	    
	}


/**
 * Uses the same 344-character output size as GetFingerTz.
 */
public int GetFingerMb(byte[] bFingerMb, long iTimeout)
{
	return GetFingerMbBase64(bFingerMb, 344, iTimeout);
}

/**
 * Builds a template from three separate finger captures in slots 1, 2 and 3, has the device
 * combine them with GenMb, then uploads and Base64-encodes the result. Any failed step stops the
 * sequence and returns its code, and each capture waits up to iTimeout for a finger.
 */
public int GetFingerMbBase64(byte[] bFingerMb, int iMbLen, long iTimeout)
{
	int ret = 0;
	int iDataLen = 0;
    byte[] tmpBuf = new byte[512];

    ret = GenFingerTz(1, iTimeout);
    if (ret != 0)
    {
        return ret;
    }
    ret = GenFingerTz(2, iTimeout);
    if (ret != 0)
    {
        return ret;
    }

    ret = GenFingerTz(3, iTimeout);
    if (ret != 0)
    {
        return ret;
    }
    ret = GenMb();
    if (ret != 0)
    {
        return ret;
    }
    iDataLen = UpMb(tmpBuf);
    //仅支持Itempowansi和tcs1的特征值 
	if (!(iDataLen == 256 || iDataLen == 512))
	{
	    return -5;
	}
	ret = zzJavaBase64.JavaBase64Encode(tmpBuf, iDataLen, bFingerMb, iMbLen);
	return ret;	
}
/**
 * Three-capture template as in GetFingerMbBase64, returned as 512 HexToAscii characters for a
 * 256-byte template, or -5 for any other length.
 */
public int GetFingerMb512(byte[] bFingerMb, long iTimeout)
{
	    int ret = 0;
		byte[] tmpBuf = new byte[512];
		
		ret = GenFingerTz(1, iTimeout);
        if (ret != 0)
        {
            return ret;
        }
        ret = GenFingerTz(2, iTimeout);
        if (ret != 0)
        {
            return ret;
        }

        ret = GenFingerTz(3, iTimeout);
        if (ret != 0)
        {
            return ret;
        }
        ret = GenMb();
        if (ret != 0)
        {
            return ret;
        }
        ret = UpMb(tmpBuf);//特征值
	    if (ret == 256) 
	    {
	    	HexToAscii(tmpBuf, bFingerMb, 256);
	    	return ret*2;
	    }
	    else
	    {
	        return -5;
	    }	   
}


//////////////////////////////////////////////////////////////////////////////////
//函数类型：指令函数
//函数功能：采集器指令调用

public int ControlLed(int iLamp, int iOnOff)
{
	     // Sends the lamp number and on/off state as two single bytes. Returns -111 if sending
	     // fails, otherwise the RecvPacketZZ result, which is 0 for a status-0 reply with no
	     // payload.
	     byte nCommandId;
	     int iSendLen;
	     byte[] bSendData;
	     int iTimeout;
	     byte[] recvBuf;
	     int ret;
	     int iRecvLen;

         nCommandId = bCmdControlLed;
         iSendLen = 2;
         bSendData = new byte[iSendLen];
         bSendData[0] = (byte)iLamp;
         bSendData[1] = (byte)iOnOff;
         ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
	     if (ret != 0)
	     {
	         return -111;
	     }
	     
         iTimeout = iRecvTimeout;
         recvBuf = new byte[100];
         ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
  
	     return ret;
}
/**
 * The device signals "no finger" with a nonzero status, which RecvPacketZZ reports as -13. That
 * case and success are remapped to 0 and 1, and other negative codes pass through.
 */
public int DetectFinger()
{    
		byte nCommandId;
        int iSendLen;
        byte[] bSendData;
        int iTimeout;
        byte[] recvBuf;
        int ret;
        int iRecvLen;

        nCommandId = bCmdDetectFinger;
        iSendLen = 0;
        bSendData = null;
        ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
        if (ret != 0)
        {
            return -111;
        }
	       
	   	iTimeout = iRecvTimeout;
        recvBuf = new byte[100];
        ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
	    if (ret == 0) 
	    {
	        ret = 1;
	    }
	    else if (ret == -13) 
	    {
	        ret = 0;
	    }
	    return ret;
	}

/**
 * Sets the auto power-off time; values outside 0 to 120 return -112 before anything is sent. The
 * value goes as a zero high byte and then the low byte, so 90 is sent as 0x00 0x5A.
 */
public int SetPowerOffTime(int iSleepTime)
{
		byte nCommandId;
        int iSendLen;
        byte[] bSendData;
        int iTimeout;
        byte[] recvBuf;
        int ret;
        int iRecvLen;

        nCommandId = bCmdSetPowerOffTime;
        iSendLen = 2;
        bSendData = new byte[iSendLen];
        if ((iSleepTime < 0) || (iSleepTime > 120))
        {
            return -112;
        }
        bSendData[0] = 0;
        bSendData[1] = (byte)iSleepTime;
        ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
        if (ret != 0)
        {
            return -111;
        }	       
        iTimeout = iRecvTimeout;
        recvBuf = new byte[100];
        ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
        return ret;
}

//获取自动关机的时间 
public int GetPowerOffTime()
{
	    // Decodes a one-byte reply as 0 to 255 and a two-byte reply as an unsigned big-endian
	    // value, so 0x00 0x5A gives 90. Any other positive length is returned as the length
	    // itself, and errors pass through.
	    byte nCommandId;
        int iSendLen; 	                  
        byte[] bSendData;
        int iTimeout;
        byte[] recvBuf;
        int ret;
        int iRecvLen;
        nCommandId = bCmdGetPowerOffTime;
        iSendLen = 0;
        bSendData = null;
        ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
	    if (ret != 0)
	    {
	        return -111;
	    }
        iTimeout = iRecvTimeout;
        recvBuf = new byte[100];
	    ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
        if (ret > 0)
	    {
	        if (ret == 1)
	        {
	        	int value = recvBuf[0];
	            if(value < 0) value = value + 256;
	            ret = value;
	        }
	        else if (ret == 2)
	        {
	        	int hByte = recvBuf[0];
	        	if(hByte < 0) hByte = hByte + 256;
	        	int lByte = recvBuf[1];
	        	if(lByte < 0) lByte = lByte + 256;
	            ret = hByte * 256 + lByte;
	        }
	    }
	    return ret;
	}

//关机
public int PowerOff()
{
		// Sends the power-off command and returns -111 on send failure, otherwise the RecvPacketZZ
		// status result.
		byte nCommandId;
        int iSendLen; 	                   
        byte[] bSendData;
        int iTimeout;
        byte[] recvBuf;
        int ret;
        int iRecvLen;
	    nCommandId = bCmdPowerOff;
        iSendLen = 0;
        bSendData = null;
        ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
        if (ret != 0)
        {
            return -111;
        }
	    
	    iTimeout = iRecvTimeout;
        recvBuf = new byte[100];
	    ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
	    return ret;
}

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//函数类型：指令函数
//函数功能：磁点采集器私有指令
public int GenImage()
{
	    // Asks the device to capture an image once a finger is detected; the pixels are fetched
	    // afterwards by UpImage or UpTcs1Image.
	    byte nCommandId;
        int iSendLen; 	          
        byte[] bSendData;
        int iTimeout;
        byte[] recvBuf;
        int ret;
        int iRecvLen;
	    nCommandId = bCmdGenImage;
        iSendLen = 0;
        bSendData = null;
        ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
        if (ret != 0)
        {
            return -111;
        }	       
     	iTimeout = iRecvTimeout;
        recvBuf = new byte[100];
	    ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
	    return ret;
}


/**
 * Uploads the captured image in one frame. The payload is copied only when its length equals
 * iImageSize; otherwise the length is returned unchanged, so callers must compare it with the size
 * they asked for, as GetFingerImage does.
 */
public int UpImage(byte[] dataBuf, long iImageSize)
{
	byte nCommandId;
    int iSendLen; 	                  
    byte[] bSendData;
    int iTimeout;
    byte[] recvBuf;
    int ret;
    int iRecvLen;

    nCommandId = bCmdUpImage;
    iSendLen = 0;
    bSendData = null;
    ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
    if (ret != 0)
    {
        return -111;
    }	      
    // 256 KB leaves room for any payload a 16-bit length field can describe, which is at most
    // 65533 bytes after the two status bytes.
    recvBuf = new byte[256 * 1024];
    iTimeout = iRecvTimeout * 3;
    iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
    if (iRecvLen >= 0)
    {
        if (iImageSize == iRecvLen)
        {
            for (int i = 0; i < iRecvLen; i++)
            {
                dataBuf[i] = recvBuf[i];
            }
            return iRecvLen;
        }
    }
    return iRecvLen;
}


/**
 * Fetches a 92160-byte image as two consecutive reply frames of iImageSize/2 = 46080 bytes each,
 * both answering one request, and writes the second half at offset 46080. Returns iImageSize once
 * both halves match, otherwise the length or error of the frame that failed.
 */
public int UpTcs1Image(byte[] dataBuf, long iImageSize)
{
	byte nCommandId;
    int iSendLen; 	                   
    byte[] bSendData;
    int iTimeout;
    byte[] recvBuf;
    int ret;
    int iRecvLen;
	nCommandId = bCmdUpImage;
    iSendLen = 0;
    bSendData = null;
    ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
    if (ret != 0)
    {
        return -111;
    }	      
    recvBuf = new byte[256 * 1024];
    iTimeout = iRecvTimeout * 3;
	iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
    if (iRecvLen >= 0)
    {
        if (iImageSize/2 == iRecvLen)
        {
            for (int i = 0; i < iRecvLen; i++)
            {
                dataBuf[i] = recvBuf[i];
            }
            iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
            if (iRecvLen >= 0)
            {
                if (iImageSize/2 == iRecvLen)
                {
                	 for (int i = 0; i < iRecvLen; i++)
                     {
                         dataBuf[i+iRecvLen] = recvBuf[i];
                     }
                     return (int)iImageSize;
                }
             return iRecvLen;
            }
         return iRecvLen;
       }
    }
    return iRecvLen; 
}

//////////////////////////////////////////////////////////////////
//函数类型：指令函数

public int GenTz(int iPos)
{
	// Sends slot number iPos as the single data byte, so the feature from the latest image is
	// generated for that slot.
	byte nCommandId;
    int iSendLen; 	                  
    byte[] bSendData;
    int iTimeout;
    byte[] recvBuf;
    int ret;
    int iRecvLen;
	nCommandId = bCmdGenTz;
    iSendLen = 1;
    bSendData = new byte[iSendLen];
    bSendData[0] = (byte)iPos;
    ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
    if (ret != 0)
    {
        return -111;
    }
    iTimeout = iRecvTimeout;
    recvBuf = new byte[100];
	ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
	return ret;
}

/**
 * Uploads the feature held in slot iPos into dataBuf and returns its length or a negative code;
 * the callers here pass 512-byte buffers.
 */
public int UpTz(byte[] dataBuf, int iPos)
{
	byte nCommandId;
    int iSendLen; 	                   
    byte[] bSendData;
    int iTimeout;
    byte[] recvBuf;
    int ret;
    int iRecvLen;
	nCommandId = bCmdUpTz;
    iSendLen = 1;
    bSendData = new byte[iSendLen];
    bSendData[0] = (byte)iPos;
    ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
    if (ret != 0)
    {
        return -111;
    }	      
    iTimeout = iRecvTimeout;
    // The 512-byte receive buffer caps the payload, so a longer reply fails with -401 inside
    // RecvPacketZZ. dataBuf must hold as many bytes as were received.
    recvBuf = new byte[512];
	iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
    if (iRecvLen >= 0)
    {                      
        for (int i = 0; i < iRecvLen; i++)
        {
            dataBuf[i] = recvBuf[i];
        }
        return iRecvLen;
    }	               
    return iRecvLen;
}

/**
 * Sends the template command with no data; GetFingerMbBase64 and GetFingerMb512 fill slots 1 to 3
 * before calling it.
 */
public int GenMb()
{
	byte nCommandId;
    int iSendLen; 	               
    byte[] bSendData;
    int iTimeout;
    byte[] recvBuf;
    int ret;
    int iRecvLen;

	nCommandId = bCmdGenMb;
    iSendLen = 0;
    bSendData = null;
    ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
    if (ret != 0)
    {
        return -111;
    }
    iTimeout = iRecvTimeout;
    recvBuf = new byte[100];
	ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
	return ret;
}

/**
 * Uploads the template built by GenMb into dataBuf, returning its length or a negative code.
 */
public int UpMb(byte[] dataBuf)
{
		byte nCommandId;
        int iSendLen; 	                 
        byte[] bSendData;
        int iTimeout;
        byte[] recvBuf;
        int ret;
        int iRecvLen;
		nCommandId = bCmdUpMb;
        iSendLen = 0;
        bSendData = null;
        ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
        if (ret != 0)
        {
            return -111;
        }	      
        iTimeout = iRecvTimeout;
        // Same 512-byte cap as UpTz, so a longer template reply returns -401.
        recvBuf = new byte[512];
		iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
        if (iRecvLen >= 0)
        {
            for (int i = 0; i < iRecvLen; i++)
            {
                dataBuf[i] = recvBuf[i];
            }
            return iRecvLen;
        }	               
        return iRecvLen;
}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//函数类型：指令函数
//函数功能：读取参数

public int ReadSensorPar(byte[] bSensorVer)
{
	// Copies the parameter reply into bSensorVer and returns its length, -401 if it does not fit,
	// or the RecvPacketZZ code. GetOptFingerImage reads the resolution from bytes 26 to 29.
	byte nCommandId;
    int iSendLen; 	                  
    byte[] bSendData;
    int iTimeout;
    byte[] recvBuf;
    int ret;
    int iRecvLen;

    nCommandId = bCmdReadSensorPar;
    iSendLen = 0;
    bSendData = null;
    ret = SendPacketZZ(nCommandId, (short)iSendLen, bSendData, 0);
    if (ret != 0)
    {
        return -111;
    }
    recvBuf = new byte[100];
    iTimeout = iRecvTimeout;
    iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);
    if (iRecvLen >= 0)  //正确接受报文数据
    {                       
    	if (iRecvLen > bSensorVer.length)
    	{
    		return -401;
    	}
    	for (int i = 0; i < iRecvLen; i++)
    	{
        	bSensorVer[i] = recvBuf[i];
        }
        return iRecvLen;
    }	                         	               
    return iRecvLen;     
}

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//函数类型：协议函数
//函数功能：数据发送打包
protected int SendPacketZZ(byte nCommandId, short iSendLen, byte[] bSendData, int iPackageNo)
{
	// Frame layout: start byte, 2-byte big-endian length of iSendLen+4, command, package number,
	// two zero bytes, data, a checksum XOR over everything after the start byte, and the end byte,
	// 9+iSendLen bytes in total. ControlLed(1, 1) therefore sends 02 00 06 50 00 00 00 01 01 56
	// 03, where 0x56 = 0x06^0x50^0x01^0x01.
	int iLen = 0;
    byte[] buffer = new byte[9 + iSendLen];
    byte nCheckSum = 0;
    buffer[iLen++] = bPackageStart;
    //数据长度 2字节
    buffer[iLen++] = (byte)((iSendLen + 4) >> 8);
    buffer[iLen++] = (byte)((iSendLen + 4) & 0xff);

    //命令ID
    buffer[iLen++] = nCommandId;

    //包号
    buffer[iLen++] = (byte)iPackageNo;
    
    //保留
    buffer[iLen++] = 0;

    //错误处理
    buffer[iLen++] = 0;

    if (iSendLen > 0)	   //iSendLen  CommandData
    {		
        //发送数据
        for (int i = 0; i < iSendLen; i++)
        {
            buffer[iLen++] = bSendData[i];
        }		
    }
    //校验和 [Len][CMD][00][SendData]按位异或
    for (int i = 1; i < iLen; i++)
    {
        nCheckSum = (byte)(nCheckSum ^ buffer[i]);
    }
    if(nCheckSum < 0) nCheckSum = (byte)(nCheckSum + 256);

    buffer[iLen++] = nCheckSum;

    //结束符号 1字节
    buffer[iLen++] = bPackageEnd;
    
    // Returns 0 once the whole frame is written, or -1 on IOException.
    return SendData(buffer); 
}

/**
 * Reads one reply frame: start byte, 2-byte length, a body of that many bytes whose first two are
 * status bytes, then checksum and end byte. The payload after the status bytes goes to dataBuf,
 * and its length (body minus 2) is returned. Checks run in this order: -10 for a bad start byte,
 * -15 for a bad checksum, -14 for a bad end byte, and -13 for a nonzero status. Unlike sent
 * frames, this length counts only status and payload, so a length of 0x0004 means two payload
 * bytes.
 */
protected int RecvPacketZZ(byte nCommandId, int iTimeout, byte[] dataBuf)
{
	 int ret = 0;
	 byte[] tmpRecvBuf = new byte[100];
     byte[] recvBuf = new byte[100];
	 int iRecvLen = 0;
	 int iDataLen = 0;
	 byte bResultStatus = 0;
	 byte nCheckSum = 0;

     //接受数据
     ret = RecvData(tmpRecvBuf, 1, iTimeout);
    
     if (ret != 0)
     {
         return ret;
     }
     if (tmpRecvBuf[0] != bPackageStart)
     {
         return -10;
     }
	 recvBuf[iRecvLen++] = tmpRecvBuf[0];
     //接受数据包长度
     ret = RecvData(tmpRecvBuf, 2, iTimeout);
     if (ret != 0)
     {
         return ret;
     }
	 recvBuf[iRecvLen++] = tmpRecvBuf[0];
	 recvBuf[iRecvLen++] = tmpRecvBuf[1];
     int hiByte;
	 int loByte;
	 hiByte = tmpRecvBuf[0];
	 if(hiByte < 0) hiByte = hiByte + 256;
	 loByte = tmpRecvBuf[1];
	 if(loByte < 0) loByte = loByte + 256;
	 iDataLen = hiByte * 256 + loByte;
	 // The expected checksum is the XOR of both length bytes and the whole body, status bytes
	 // included.
	 for (int i = 0; i < 2; i++) 
	 {
		nCheckSum = (byte) (nCheckSum ^ tmpRecvBuf[i]);
	 }
     if(nCheckSum < 0) nCheckSum = (byte)(nCheckSum + 256);
    
     // A length of 1 cannot even hold the status bytes. A payload larger than the caller's buffer
     // is refused, after the rest of the frame is read so that the next reply starts aligned.
     if (iDataLen > 0 && (iDataLen < 2 || iDataLen - 2 > dataBuf.length))
     {
         RecvData(new byte[iDataLen], iDataLen, iTimeout);
         RecvData(tmpRecvBuf, 2, iTimeout);
         return -401;
     }
     if (iDataLen > 0)
     {
         byte [] tmpDataBuf = new byte[iDataLen];
         ret = RecvData(tmpDataBuf, iDataLen, iTimeout);
         if (ret != 0)
         {
             return ret;
         }	   
         recvBuf[iRecvLen++] = tmpDataBuf[0];
         recvBuf[iRecvLen++] = tmpDataBuf[1];
         // Only the first status byte decides success; the second is stored but never tested.
         bResultStatus = tmpDataBuf[0];
         for (int i = 0; i < iDataLen - 2; i++)
         {
             dataBuf[i] = tmpDataBuf[i + 2];
         }	     
         for (int i = 0; i < iDataLen; i++)
         {
        	 nCheckSum = (byte)(nCheckSum ^ tmpDataBuf[i]);
         }
         if(nCheckSum < 0) nCheckSum = (byte)(nCheckSum + 256);
     }
     //接受校验和和结束符号
     ret = RecvData(tmpRecvBuf, 2, iTimeout);
     if (ret != 0)
     {
         return ret;
     }
     recvBuf[iRecvLen++] = tmpRecvBuf[0];
     recvBuf[iRecvLen++] = tmpRecvBuf[1];
     //验证接受负载数据
     if (tmpRecvBuf[0] != nCheckSum)
     {
         return -15;
     }
     if (tmpRecvBuf[1] != bPackageEnd)
     {
         return -14;
     }
     if (bResultStatus != 0)  //返回状态 0是无错否则错误
     {
         return -13;
     }     
     return iDataLen - 2;
}

/**
 * Reads the same framing as RecvPacketZZ, but the length field is only used for the checksum. The
 * body is always 1024*90+2 = 92162 bytes, so dataBuf must hold 92160 bytes or -401 is returned
 * once the frame is read.
 */
protected int RecvPacketTCS1(byte nCommandId, int iTimeout, byte[] dataBuf)
{
	int ret = 0;
	byte[] tmpRecvBuf = new byte[100];
    byte[] recvBuf = new byte[100];
	int iRecvLen = 0;
	int iDataLen = 0;
	byte bResultStatus = 0;
	byte nCheckSum = 0;
	    ret = RecvData(tmpRecvBuf, 1, iTimeout);
	   
	    if (ret != 0)
	    {
	        return ret;
	    }
	    if (tmpRecvBuf[0] != bPackageStart)
	    {
	        return -10;
	    }
		recvBuf[iRecvLen++] = tmpRecvBuf[0];
	    //接受数据包长度
	    ret = RecvData(tmpRecvBuf, 2, iTimeout);
	    if (ret != 0)
	    {
	        return ret;
	    }
		recvBuf[iRecvLen++] = tmpRecvBuf[0];
		recvBuf[iRecvLen++] = tmpRecvBuf[1];
	    int hiByte;
		int loByte;
		hiByte = tmpRecvBuf[0];
		if(hiByte < 0) hiByte = hiByte + 256;
		loByte = tmpRecvBuf[1];
		if(loByte < 0) loByte = loByte + 256;
		iDataLen = hiByte * 256 + loByte;
		for (int i = 0; i < 2; i++) 
		{
			nCheckSum = (byte) (nCheckSum ^ tmpRecvBuf[i]);
		}
	    if(nCheckSum < 0) nCheckSum = (byte)(nCheckSum + 256);
	    
	    // 固定长度：状态2字节 + 图像数据
	    iDataLen = 1024*90+2;
	    if (iDataLen - 2 > dataBuf.length)
	    {
	        RecvData(new byte[iDataLen], iDataLen, iTimeout);
	        RecvData(tmpRecvBuf, 2, iTimeout);
	        return -401;
	    }
	    if (iDataLen > 0)
	    {
	    	byte [] tmpDataBuf = new byte[iDataLen];
	        ret = RecvData(tmpDataBuf, iDataLen, iTimeout);
	        if (ret != 0)
	        {
	            return ret;
	        }
	        recvBuf[iRecvLen++] = tmpDataBuf[0];
	        recvBuf[iRecvLen++] = tmpDataBuf[1];
	        bResultStatus = tmpDataBuf[0];
	        for (int i = 0; i < iDataLen - 2; i++)
	        {
	            dataBuf[i] = tmpDataBuf[i + 2];
	        }	     
	        for (int i = 0; i < iDataLen; i++)
	        {
	        	nCheckSum = (byte)(nCheckSum ^ tmpDataBuf[i]);
	        }
	        if(nCheckSum < 0) nCheckSum = (byte)(nCheckSum + 256);
	    }
	    //接受校验和和结束符号
	    ret = RecvData(tmpRecvBuf, 2, iTimeout);
	    if (ret != 0)
	    {
	        return ret;
	    }
	    recvBuf[iRecvLen++] = tmpRecvBuf[0];
	    recvBuf[iRecvLen++] = tmpRecvBuf[1];
	    if (tmpRecvBuf[1] != bPackageEnd)
	    {
	        return -14;
	    }
	    if (bResultStatus != 0)  //返回状态 0是无错否则错误
	    {
	        return -13;
	    }     
	    return iDataLen - 2;
}

/**
 * Writes the whole frame to the socket's output stream in one call, so the socket must already be
 * open.
 */
protected int SendData(byte[] dataBuf)
{
	OutputStream os = null;
    try {
        os = socket.getOutputStream();
        os.write(dataBuf); 
    } catch (IOException e) { 
    	e.printStackTrace(); 
    	return -1;
    } 
    return 0;
}

/**
 * Collects exactly iRecvLen bytes into dataBuf, reading in pieces because a stream read may return
 * fewer bytes than asked. Returns 0 when complete, -2 once more than iTimeout milliseconds have
 * passed since the call began, -3 after an IOException (the input stream is then closed), or -1 if
 * the stream cannot be obtained.
 */
protected int RecvData(byte[] dataBuf, int iRecvLen, int iTimeout)
{
	int ret = 0;
    byte[] buffer=new byte[iRecvLen+1024];  
    byte[] recvBuf = new byte[iRecvLen+1024];
    int recvLen=0;
    int bytes;
    InputStream mmInStream = null;
    
    try {
		mmInStream = socket.getInputStream();
	} catch (IOException e1) {
		e1.printStackTrace();
		return -1;
	} 

    Calendar time1 = Calendar.getInstance();
    long bt_time;
    
    while(true)
    {   
    	try {
    		// Each read asks only for the bytes still missing. Elapsed time is checked only after
    		// a read returns, and a stream read with no data available blocks until bytes arrive.
    		bytes=mmInStream.read(buffer,0,iRecvLen - recvLen);
			if(bytes > 0)
			{
				for(int i=0;i<bytes;i++)
				{
					recvBuf[recvLen+i] = buffer[i];
				}
				recvLen += bytes;
			}
			if(recvLen > iRecvLen)
			{
				String s = zzStringTrans.hex2str(recvBuf);
				Log.e("Error", "recvLen=" + recvLen + " iRecvLen=" + iRecvLen);
				Log.e("Error", "recvBuf="+ s);
				ret = -401;
				break;
			}
			else if(recvLen==iRecvLen) 
			{
				for(int i=0;i<recvLen;i++)
				{
					dataBuf[i] = recvBuf[i];
				}
				ret = 0;
				break;
			}
			else
			{		
				Calendar time2 = Calendar.getInstance();
				bt_time = time2.getTimeInMillis() - time1.getTimeInMillis();
			    if(bt_time>iTimeout)
			    {
			    	ret = -2;
			    	break;   		     
			    }
			    continue;
			}
		} 
    	catch (IOException e) {
			try {
				mmInStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ret = -3;
			break;
		}       
    }    
    return ret;    
}


}
