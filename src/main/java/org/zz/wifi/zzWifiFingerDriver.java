/*
 * Controls a fingerprint reader over one TCP socket using a framed request/reply protocol, and
 * turns its replies into raw images, ISO image buffers, BMP files and Base64 feature or template
 * strings. OpenWifiDevice must succeed first, because every command writes to and reads from the
 * socket it creates. Each command builds one packet with SendPacketZZ and then parses one reply
 * with RecvPacketZZ, which uses RecvData to read exact byte counts. Higher-level calls chain these
 * steps: wait for a finger with the LED lit, capture, then upload the image, features or template.
 * If a read throws, the stored address and port are used to reconnect. Results are reported as
 * negative int codes.
 */
package org.zz.wifi;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Calendar;

import mx.garvarel.bmp.change.BmpDpiChange;
import mx.garvarel.bmp.change.ImgEnhance;
import mx.garvarel.bmp.change.ImgFormatTrans;

public class zzWifiFingerDriver{

  /**
   * Static, so every instance shares it. Most replies are read with this value for each RecvData
   * call, and UpImage and UpTcs1Image use three times it.
   */
  static int iRecvTimeout = 1000; // default timeout value (1000 ms)

	/**
	 * When true, RecvPacketZZ logs the framing bytes it collected as hex after a successful reply.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * 命令定义
	 */
	static byte bPackageStart = 0x02; // 命令包开始标记
	static byte bPackageEnd = 0x03; // 命令包结束标记

	/**
	 * Each command byte goes into byte 3 of the packet built by SendPacketZZ, and the same value
	 * is passed to RecvPacketZZ for the reply.
	 */
	static byte bCmdGetDeviceVersion= (byte)0x23; // 获得设备版本号
	static byte bCmdGetAlgVersion= (byte)0x28; // 获得算法版本号
	static byte bCmdDetectFinger= (byte)0x29; // 检测手指是否按上（0:无手指，1:有手指）
	static byte bCmdGenImage= (byte)0x30; // 获取指纹图像
	static byte bCmdUpImage= (byte)0x31; // 上传指纹图像
	static byte bCmdGenTz= (byte)0x33; // 生成指纹特征
	static byte bCmdUpTz= (byte)0x36; // 上传指纹特征
	static byte bCmdGenMb= (byte)0x34; // 生成模板
	static byte bCmdUpMb= (byte)0x35; // 上传模板
	static byte bCmdControlLed= (byte)0x50; // 控制LED
	static byte bCmdSetPowerOffTime= (byte)0x51; // 设置休眠时间
	static byte bCmdGetPowerOffTime= (byte)0x52; // 获得休眠时间
	static byte bCmdPowerOff= (byte)0x53; // 进入休眠模式
	static byte bCmdReadSensorPar= (byte)0x90; // 读取传感器参数

	// socket
	private Socket socket = null;
  
	/**
	 * Kept with m_serverPort so that RecvData can call OpenWifiDevice again after a read error.
	 */
	private String m_serverIp;
	private int    m_serverPort;
	
	/**
	 * 连接设备
	 * @param serverIp IP地址
	 * @param serverPort 端口号
	 * @return	0 成功
	 * 			-1 失败
	 */
	public int OpenWifiDevice(String serverIp, int serverPort) {
		int      ret = 0;

		try {
			// Any earlier connection is closed first, so calling this twice leaves only the newest
			// socket in use.
			if (socket != null) {
				socket.close();
				socket = null;
			}
			
			m_serverIp = serverIp;
			m_serverPort = serverPort;
			
			// If connect throws, this new unconnected socket stays in the field, so later SendData
			// and RecvData calls return -1 from their isConnected check.
			socket = new Socket();
			SocketAddress socAddress = new InetSocketAddress(serverIp, serverPort);
			socket.connect(socAddress, 5000);
			// The 5000 ms read timeout makes a blocked read throw, and RecvData then reconnects.
			// Nagle is disabled so that short command packets go out at once.
			socket.setSoTimeout(5000);
			socket.setTcpNoDelay(true);
				    
		} catch (IOException e) {
			Log.e("connect","",e);
			ret = -1;
		}
		
		return ret;
	}
	
	/**
	 * 关闭设备
	 */
	public void CloseWifiDevice() {
		// After this the socket field is null, so OpenWifiDevice must run again before any
		// command.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}    
	}

	/**
	 * 获取JAR版本号文件信息
	 * @return 版本号信息
	 */
	public String GetJarVersion() {
		return "EXAMPLECO Wifi Finger Driver V1.0.0.6 2014-04-04 ";
	}

	/**
	 * 获取设备版本信息
	 * @param bDeviceVer 存储设备版本信息的缓冲区
	 *  @return 设备版本信息长度
	 */
	public int GetDeviceVersion(byte[] bDeviceVer) {
  	
		byte nCommandId = bCmdGetDeviceVersion;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			// -0x6F (-111) is the code every command returns when the packet could not be written.
			return -0x6F;
		}
		
		byte[] recvBuf = new byte[100];
		int iTimeout = iRecvTimeout;
		int iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);	// 接收数据包

		if (iRecvLen >= 0) {
			// Copies no more than the caller's buffer holds but still returns the full payload
			// length, so a return larger than bDeviceVer.length means the version was truncated.
			// Replies longer than 100 bytes fail with -11 inside RecvPacketZZ.
			for (int i=0; i<Math.min(iRecvLen, bDeviceVer.length); i++) {
				bDeviceVer[i] = recvBuf[i];
			}
			return iRecvLen;
		} else {
			return iRecvLen;
		}
	}
	
	/**
	 * 获得算法版本号
	 * @param bAlgVer 存储算法版本号信息
	 * @return 算法版本信息长度
	 */
	public int GetAlgVersion(byte[] bAlgVer) {
    
		byte nCommandId = bCmdGetAlgVersion;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		byte[] recvBuf = new byte[100];
		int iTimeout = iRecvTimeout;
		int iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);	// 接收数据包

		if (iRecvLen >= 0) {
			// Same truncating copy as GetDeviceVersion: the return value can exceed
			// bAlgVer.length.
			for (int i=0; i<Math.min(iRecvLen, bAlgVer.length); i++) {
				bAlgVer[i] = recvBuf[i];
			}
			return iRecvLen;
		} else {
			return iRecvLen;
		}
	}

	/**
	 * 获取指纹图像
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回值大于或者等于0表示成功，小于0表示失败
	 * 					-2 超时
	 * 					其他 参考错误码列表
	 */
	public int GenFingerImg(long iTimeout) {  
		int      ret= 0;
		long bt_time = 0;   
		Calendar time1 = Calendar.getInstance();

		// Lamp 1 is lit while polling and switched off at 183 on every path through the loop. The
		// results of both LED calls are not checked.
		ControlLed(1, 1);
		ret = DetectFinger();

		// Keeps polling while DetectFinger reports 0 (no finger). It stops on a finger (1), on any
		// error code, or once the elapsed wall-clock time reaches iTimeout.
		while (ret == 0 && bt_time < iTimeout) {       
			ret = DetectFinger(); // 检测手指是否按上
			
			Calendar time2 = Calendar.getInstance();
			bt_time = time2.getTimeInMillis() - time1.getTimeInMillis();
		} 
		ControlLed(1, 0);

		// Even if a finger was seen, a last poll that pushed the elapsed time past iTimeout still
		// returns -2.
		if (bt_time > iTimeout) {
			return -2;
		}

		// ret is 0 only when time ran out. Any other value besides 1 is a detection error,
		// including a positive payload length, and becomes -1.
		if (ret != 1) { // 没有检测到手指
			if(ret == 0) { // 超时仍无手指
				return -2;
			} else {
				return -1;
			}       
		} else {
			// 获取指纹图像
			ret = GenImage();
			if (ret != 0) {
				// A failed capture is reported as -3 whatever code GenImage gave. On success this
				// method returns 0, and callers test for exactly that.
				return -3;
			}
			return ret;
		}
	}
	
	/**
	 * 获取CMOS指纹图像
	 * @params bFingerImage 存储指纹图像信息缓冲区
	 * @params iImageSize 指纹图像缓冲区大小
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回值大于或者等于0表示成功，小于0表示失败
	 * 					-2 超时
	 * 					其他 参考错误码列表
	 */
	public int GetFingerImage(byte[] bFingerImage, long iImageSize, long iTimeout) {

		int TCS1_IMAGE_SIZE = 320 * 288;
		int ret = 0;
			
		ret = GenFingerImg(iTimeout);
		if (ret != 0) {
			return ret;
		}
       
		// A size of 320*288 = 92160 bytes selects the two-packet upload. Any other size is
		// requested as one packet of exactly iImageSize bytes.
		if (iImageSize == TCS1_IMAGE_SIZE) {
			ret = UpTcs1Image(bFingerImage, iImageSize);
		} else {
			ret = UpImage(bFingerImage, iImageSize);
		}		
		
		// A short, long or failed upload becomes -4. On success the image size is returned, not 0.
		if (ret != iImageSize) {
			return -4;
		} else {
			return ret;
		}		
	}
	
	/**
	 * 获得ISO指纹图像
	 * @params bIsoFingerImage 存储ISO指纹图像信息缓冲区
	 * @params iIsoImageSize ISO指纹图像缓冲区大小
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回值大于或者等于0表示成功，小于0表示失败
	 * 					其他 参考错误码列表
	 */
	public int GetIsoFingerImage(byte[] bIsoFingerImage, long iIsoImageSize, long iTimeout) {

		int iDpi = 363;
		int iWidth = 152;
		int iHeight = 200;
		int ret = 0;

		// 54 bytes of the caller's ISO buffer are set aside for what ImgToIso adds around the
		// pixels. For example, an ISO buffer of 30454 bytes leaves 30400 = 152*200 pixel bytes.
		int iImageSize = (int) (iIsoImageSize - 54); 
		byte[] bFingerImage = new byte[iImageSize];
		ret = GetFingerImage(bFingerImage, iImageSize, iTimeout); 
		if (ret < 0) {
			return ret;
		}
		
		// A 92160-byte image is described as 256x360 at 500 dpi (256*360 also equals 92160). Every
		// other size keeps the 152x200, 363 dpi defaults.
		if (iImageSize == 320*288) {
			iDpi = 500;
			iWidth = 256;
			iHeight = 360;
		} 

		ImgFormatTrans.ImgToIso(bFingerImage, iDpi, iWidth, iHeight, bIsoFingerImage);
		// Returns the pixel count plus the 54 extra bytes, e.g. 92160 + 54 = 92214.
		ret += 54;

		return ret;
	}

	/**
	 * 获取光学指纹图像
	 * @params bFingerImage 存储指纹图像信息缓冲区
	 * @params iImageSize 指纹图像缓冲区大小
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回值大于或者等于0表示成功，小于0表示失败
	 * 					-2 超时
	 * 					其他 参考错误码列表
	 */
	public int GetOptFingerImage(byte[] bFingerImage, long  iImageSize, long iTimeout) {
		int     OPT_IMAGE_SIZE  = 240 * 244;
		int            ret = 0;

		ret = GenFingerImg(iTimeout);
		if (ret != 0) {
			return ret;
		}

		// Always uploads 240*244 = 58560 bytes, whatever iImageSize says, so bFingerImage must
		// hold at least that.
		ret = UpImage(bFingerImage, OPT_IMAGE_SIZE);
		if (ret != OPT_IMAGE_SIZE) {
			return -4;
		}

		byte[] bSensorVer = new byte[30]; 

		// The parameters are copied into a zeroed 30-byte array. If fewer than 30 bytes come back,
		// the DPI bytes at 26..29 stay 0.
		if (ReadSensorPar(bSensorVer) <= 0) { 	
			return -5;
		}

		// 传感器参数中的DPI为大端无符号16位数
		int tmpDpiX = (JUnsigned(bSensorVer[26]) << 8) + JUnsigned(bSensorVer[27]);
		// Example: bytes 26,27 = 0x01,0xF4 give (1<<8)+244 = 500.
		int tmpDpiY = (JUnsigned(bSensorVer[28]) << 8) + JUnsigned(bSensorVer[29]);
		
		// bFingerImage is changed in place by both helper calls. The method returns the 58560
		// upload length, not a size for the changed image.
		BmpDpiChange.ChansformImg240X244to256X360(bFingerImage, tmpDpiX, tmpDpiY);

		ImgEnhance.FPR600LImgEnhance(bFingerImage);
		
		return ret;
	}
	
	/**
	 * 获得光学ISO指纹图像
	 * @params bIsoFingerImage 存储ISO指纹图像信息缓冲区
	 * @params iIsoImageSize ISO指纹图像缓冲区大小
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回值大于或者等于0表示成功，小于0表示失败
	 * 					其他 参考错误码列表
	 */
	public int GetOptIsoFingerImage(byte[] bIsoFingerImage, long iIsoImageSize, long iTimeout) {
		
		int iDpi = 500;
		int iWidth = 256;
		int iHeight = 360;
		
		int ret = 0;
		// A 92214-byte ISO buffer gives 92160 = 256*360 bytes here, which matches the fixed size
		// used below.
		int iImageSize = (int) (iIsoImageSize - 54);
		byte[] bFingerImage = new byte[iImageSize];
		
		ret = GetOptFingerImage(bFingerImage, iImageSize, iTimeout);
		if (ret < 0) {
			return ret;
		}

		ImgFormatTrans.ImgToIso(bFingerImage, iDpi, iWidth, iHeight, bIsoFingerImage);

		// The return is always 256*360 + 54 = 92214, not the value GetOptFingerImage returned.
		ret = iWidth * iHeight + 54;

		return ret;
	}
	
	/**
	 * 保存指纹图像到文件
	 * @params strFileName 文件名
	 * @params bFingerImage 指纹图像信息缓冲区
	 * @params iWidth 指纹图像宽度
	 * @params iHeight 指纹图像高度
	 * @return 保存文件成功返回0，否则返回小于0
	 */
	public int SaveFingerImage(String strFileName, byte[] bFingerImage, int iWidth, int iHeight) {
		// Passes straight through to zzJavaBMP.SaveBMP and returns its result.
		return zzJavaBMP.SaveBMP(strFileName, bFingerImage, iWidth, iHeight);
	}

	/**
	 * unsigned转为int型
	 * @params x 输入值
	 * @return 对应int的值
	 */
	public static int JUnsigned(int x) {
		// Maps a signed byte value to 0..255, e.g. (byte)0xF4 = -12 becomes 256-12 = 244.
		// Non-negative values are returned unchanged.
		return (x >= 0) ? x : 256 + x;
	}
	
	/**
	 * 保存ISO指纹图像到文件
	 * @params strFileName 文件名
	 * @params bIsoFingerImage 指纹图像信息缓冲区
	 * @return 保存文件成功返回0，否则返回小于0
	 * 				-1 参数错误
	 */
	public int SaveIsoFingerImage(String strFileName, byte[] bIsoFingerImage) {

		// The buffer must start with three fixed marker bytes, otherwise -1 is returned before any
		// size is read.
		if (bIsoFingerImage[0] != 0x46 || bIsoFingerImage[1] != 0x49 || bIsoFingerImage[2] != 0x52) {
			return -1;
		}

		// Width and height are read as high/low byte pairs at offsets 41..44. For example,
		// 0x01,0x00 gives 256.
		int iWidth = JUnsigned(bIsoFingerImage[41] << 8) + JUnsigned(bIsoFingerImage[42]);
    int iHeight = JUnsigned(bIsoFingerImage[43] << 8) + JUnsigned(bIsoFingerImage[44]);

    if (iWidth<0 || iWidth>1000)
        return -2;
    
    if (iHeight<0 || iHeight>1000)
        return -3;

    byte[] imageBuf = new byte[iWidth * iHeight];
    // Pixels are copied from offset 46, so the buffer must hold 46 + width*height bytes.
    System.arraycopy(bIsoFingerImage, 46, imageBuf, 0, iWidth * iHeight);
   	
    return zzJavaBMP.SaveBMP(strFileName, imageBuf, iWidth, iHeight);
	}
	
	/**
	 * 生成指纹特征值
	 * @params iPos 特征缓冲区号(1-3)
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回0表示成功，小于0表示失败
	 * 					其他 参考错误码列表
	 */
	public int GenFingerTz(int iPos, long iTimeout) {
		int ret = 0;
       
		ret = GenFingerImg(iTimeout);
		if (ret != 0) {
			return ret;
		}
      
		// iPos picks the device feature slot (1..3 per the doc). A failed extraction becomes -4,
		// and image errors pass through from GenFingerImg.
		ret = GenTz(iPos);
		if (ret != 0) {
			return -4;
		}

		return ret;
	}
	
	/**
	 * 获取指纹特征（256字节）
	 * @params bFingerTz 存储指纹特征数据的缓冲区
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回大于等于0表示成功(特征数据长度)，小于0表示失败
	 * 					其他 参考错误码列表
	 */
	public int GetFingerTz(byte[] bFingerTz, long iTimeout) {
		// 344 is the Base64 length of 256 bytes: 256/3 rounds up to 86 groups of 4 characters.
		return GetFingerTzBase64(bFingerTz, 344, iTimeout);
	}
	
	/**
	 * 获取BASE64编码的指纹特征（256字节）
	 * @params bFingerTz 存储BASE64编码的指纹特征数据的缓冲区
	 * @params iTzLen 设置存储BASE64编码的指纹特征数据的缓冲区的长度
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回大于=或者等于0表示成功(特征数据长度)，表示错误码失败
	 * 					其他 参考错误码列表
	 */
	public int GetFingerTzBase64(byte[] bFingerTz, int iTzLen, long iTimeout) {
		int ret = 0;
		int iPos = 1;
		int iDataLen = 0;
		byte[] tmpBuf = new byte[512];

		ret = GenFingerTz(iPos, iTimeout);
		if (ret != 0) {
			return ret;
		}

		iDataLen = UpTz(tmpBuf, iPos);
		// Only a 256- or 512-byte feature is encoded. Any other length, including a negative
		// error, becomes -5.
		if (iDataLen != 256 && iDataLen != 512) {
			return -5;
		}
		ret = zzJavaBase64.JavaBase64Encode(tmpBuf, iDataLen, bFingerTz, iTzLen);

		return ret;
	}
	
	/**
	 * 获得指纹模板（256字节）
	 * @params bFingerMb 模板缓冲区
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回指纹模版大于或者等于0则返回指纹模版的长度，小于0表示错误码	
	 * 					其他 参考错误码列表
	 */
	public int GetFingerMb(byte[] bFingerMb, long iTimeout) {
		return GetFingerMbBase64(bFingerMb, 344, iTimeout);
	}
	
	/**
	 * 获得BASE64编码的指纹模板（256字节）
	 * @params bFingerMb BASE64编码的模板缓冲区
	 * @params iMbLen 设置模板缓冲区长度
	 * @params iTimeout 超时值，单位毫秒
	 * @return 返回BASE64编码的指纹模版大于或者等于0则返回指纹模版的长度，小于0表示错误码	
	 * 					其他 参考错误码列表
	 */
	public int GetFingerMbBase64(byte[] bFingerMb, int iMbLen, long iTimeout) {
		int ret = 0;
		int iDataLen = 0;
		byte[] tmpBuf = new byte[512];

		// Three separate captures fill slots 1, 2 and 3. Each waits up to iTimeout on its own, so
		// the whole call can take about three times that. The first failure returns at once.
		ret = GenFingerTz(1, iTimeout);
		if (ret != 0) {
			return ret;
		}

		ret = GenFingerTz(2, iTimeout);
		if (ret != 0) {
			return ret;
		}
		
		ret = GenFingerTz(3, iTimeout);
		if (ret != 0) {
			return ret;
		}
		
		// The template is built on the device from the three slots, so all three captures must
		// have succeeded first.
		ret = GenMb();
		if (ret != 0) {
			return ret;
		}

		iDataLen = UpMb(tmpBuf);      
		// Same length rule as GetFingerTzBase64: only 256 or 512 bytes are encoded, anything else
		// gives -5.
		if (iDataLen != 256 && iDataLen != 512) {
			return -5;
		}
		ret = zzJavaBase64.JavaBase64Encode(tmpBuf, iDataLen, bFingerMb, iMbLen);

		return ret;
	}
	
  /**
   * 控制LED
   * @param iLamp  灯编号
   * @param iOnOff 0:灭， 1:亮
   * @return 成功返回0，否则返回负值
   */
  public int ControlLed(int iLamp, int iOnOff) {
  	
		byte nCommandId = bCmdControlLed;
		
		short iSendLen = 2;
		byte[] bSendData = new byte[iSendLen];
		// The payload is two bytes, lamp number then state. Both are cut to their low 8 bits.
		bSendData[0] = (byte) iLamp;
		bSendData[1] = (byte) iOnOff;

		int ret = SendPacketZZ(nCommandId, iSendLen, bSendData, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout;
		byte[] recvBuf = new byte[100];
		ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);				// 接收数据包
		
		// 0 on success. Other values are RecvPacketZZ codes or a payload length.
		return ret;
  }
  
	/**
	 * 检测手指是否按上
	 * @return 1 有手指按上
	 * 		   0 没有手指按上			
	 * 		   其他 参考错误码列表
	 */
	public int DetectFinger() {
		
		byte nCommandId = bCmdDetectFinger;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout;
		byte[] recvBuf = new byte[100];
		ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);				// 接收数据包

		// Status 0 means a finger is present. A non-zero device status (-13) is read as no finger,
		// and other errors pass through.
		if(ret == 0){
			ret = 1;
		} else if (ret == -13) {
			ret = 0;
		}

		return ret;
	}
	
	/**
	 * 设置休眠时间
	 * @params iSleepTime 休眠时间
	 * @return 成功返回0否则返回小于0	
	 * 					其他 参考错误码列表
	 */
	public int SetPowerOffTime(int iSleepTime) {

		// Values outside 0..120 are refused with -0x70 (-112) before anything is sent.
		if (iSleepTime < 0 || iSleepTime > 120)
			return -0x70;

		byte nCommandId = bCmdSetPowerOffTime;
		short iSendLen = 2;
		byte[] bSendData = new byte[iSendLen];
		bSendData[0] = 0; // 保留不用
		bSendData[1] = (byte) iSleepTime;

		int ret = SendPacketZZ(nCommandId, iSendLen, bSendData, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout;
		byte[] recvBuf = new byte[100];
		ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);						// 接收数据包

		return ret;
	}
	
	/**
	 * 获得休眠时间
	 * @return 设备当前设置的休眠时间	
	 * 					其他 参考错误码列表
	 */
	public int GetPowerOffTime() {

		byte nCommandId = bCmdGetPowerOffTime;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return (-0x6F);
		}
		
		int iTimeout = iRecvTimeout;
		byte[] recvBuf = new byte[100];
		ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);				// 接收数据包

		// A one-byte reply is read unsigned. A two-byte reply is big-endian, e.g. 0x00,0x78 gives
		// 120. Other positive lengths are returned as the length itself.
		if (ret > 0) {
			if (ret == 1)
				ret = recvBuf[0] < 0 ? 256 + recvBuf[0] : recvBuf[0];

			else if (ret == 2)
				ret = 256 * (recvBuf[0] < 0 ? 256 + recvBuf[0] : recvBuf[0]) + (recvBuf[1] < 0 ? 256 + recvBuf[1] : recvBuf[1]);
		}

		return ret;
	}
	
	/**
	 * 休眠设备
	 * @return 成功返回0，否则返回小于0
	 * 					其他 参考错误码列表
	 */
	public int PowerOff() {

		byte nCommandId = bCmdPowerOff;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout;
		byte[] recvBuf = new byte[100];
		ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);				// 接收数据包

		return ret;
	}

	/**
	 * 生成指纹图像
	 * @return 成功返回0，否则返回小于0
	 * 					其他 参考错误码列表
	 */
	public int GenImage() {

		byte nCommandId = bCmdGenImage;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout;
		byte[] recvBuf = new byte[100];
		ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);				// 接收数据包

		return ret;
	}
	
	/**
	 * 上传指纹图像
	 * @param dataBuf 存储图像数据的缓冲区
	 * @param iImageSize 期望的图像数据长度
	 * @return 成功返回图像数据的长度（大于等于0），否则返回小于0
	 * 					其他 参考错误码列表
	 */
	public int UpImage(byte[] dataBuf, long iImageSize) {

		byte nCommandId = bCmdUpImage;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		// The 256 KiB receive buffer sets the largest image this can accept. The read timeout is
		// three times the usual one.
		byte[] recvBuf = new byte[256*1024];
		int iTimeout = iRecvTimeout * 3;
		int iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);// 接收数据包

		if (iRecvLen >= 0) {
			// A length that does not match is returned without copying, so callers must compare
			// the result with iImageSize.
			if (iImageSize != iRecvLen) {
				return iRecvLen;
			}
			for (int i=0; i<iRecvLen; i++) {
				dataBuf[i] = recvBuf[i];
			}
			return iRecvLen;
		} else {
			return iRecvLen;
		}
	}
 
	/**
	 * 上传TCS1固件指纹图像（分两帧接收）
	 * @param dataBuf 存储图像数据的缓冲区
	 * @param iImageSize 期望的图像数据长度
	 * @return 成功返回图像数据的长度（大于等于0），否则返回小于0
	 */	
	public int UpTcs1Image(byte[] dataBuf, long iImageSize) {
		byte nCommandId = bCmdUpImage;
		
		int iTimeout = iRecvTimeout * 3;
		byte[] recvBuf = new byte[256*1024];
		int iRecvLen = 0;
		int ret = 0;

		ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		// The image arrives as two packets of iImageSize/2 bytes each, e.g. 46080 + 46080 for a
		// 92160-byte image.
		iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);		// 接收数据包！Part1
		// 存储第一帧数据到dataBuf
		if (iRecvLen >= 0) {
			if (iImageSize/2 != iRecvLen) {
				// If the first half fails, the second packet is still read and thrown away before
				// returning.
				RecvPacketZZ(nCommandId, iTimeout, recvBuf);
				return iRecvLen;
			}
			for (int i=0; i<iRecvLen; i++) {
				dataBuf[i] = recvBuf[i];
			}
		} else {
			RecvPacketZZ(nCommandId, iTimeout, recvBuf);
			return iRecvLen;
		}
		// 上传第二部分图像数据
		iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);		// 接收数据包！Part2
		// 存储第二帧数据到dataBuf
		if (iRecvLen >= 0) {
			if (iImageSize/2 != iRecvLen) {
				return iRecvLen;
			}
			for (int i=0; i<iRecvLen; i++) {
				// iRecvLen equals iImageSize/2 here, so the second half is placed right after the
				// first.
				dataBuf[i+iRecvLen] = recvBuf[i];
			}
			return (int)iImageSize;
		} else {
			return iRecvLen;
		}
	}
  
	/**
	 * 生成指纹特征
	 * @return 成功返回0，否则返回小于0
	 * 					其他 参考错误码列表
	 */
	public int GenTz(int iPos) {

		byte nCommandId = bCmdGenTz;
		short iSendLen = 1;
		byte[] bSendData = new byte[iSendLen];
		// The slot number is the single payload byte.
		bSendData[0] = (byte)iPos;
		
		int ret = SendPacketZZ(nCommandId, iSendLen, bSendData, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout;
		byte[] recvBuf = new byte[100];
		ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);				// 接收数据包

		return ret;
	}
	
	/**
	 * 上传指纹特征
	 * @param dataBuf 存储指纹特征数据的缓冲区
	 * @param iPos 指定上传特征缓冲区号
	 * @return 成功返回指纹特征数据的长度，否则返回小于0
	 * 					其他 参考错误码列表
	 */
	public int UpTz(byte[] dataBuf, int iPos) {

		byte nCommandId = bCmdUpTz;
		short iSendLen = 1;
		byte[] bSendData = new byte[iSendLen];
		bSendData[0] = (byte)iPos;
		
		int ret = SendPacketZZ(nCommandId, iSendLen, bSendData, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout; 
		// Payloads above 512 bytes return -11; dataBuf must hold the returned length.
		byte[] recvBuf = new byte[512];
		int iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);	// 接收数据包

		// The whole payload is copied, so dataBuf must be at least as long as the returned value.
		if (iRecvLen >= 0) {
			for (int i=0; i<iRecvLen; i++) {
				dataBuf[i] = recvBuf[i];
			}
			return iRecvLen;
		} else {
			return iRecvLen;
		}
	}
	
	/**
	 * 生成指纹模板
	 * @return 成功返回0，否则返回小于0
	 * 					其他 参考错误码列表
	 */
	public int GenMb() {

		byte nCommandId = bCmdGenMb;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout;
        byte[] recvBuf = new byte[100];
        ret = RecvPacketZZ(nCommandId, iTimeout, recvBuf);				// 接收数据包

        return ret;

	}
	
	/**
	 * 上传指纹模板
	 * @param dataBuf 存储指纹模板的缓冲区
	 * @return 成功返回指纹模板数据的长度，否则返回小于0
	 * 					其他 参考错误码列表
	 */
	public int UpMb(byte[] dataBuf) {
		
		byte nCommandId = bCmdUpMb;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		int iTimeout = iRecvTimeout;
		// Payloads above 512 bytes return -11; dataBuf must hold the returned length.
		byte[] recvBuf = new byte[512];
		int iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);	// 接收数据包

		// As in UpTz, the full payload is copied into dataBuf without checking its length.
		if (iRecvLen >= 0) {
			for (int i=0; i<iRecvLen; i++) {
				dataBuf[i] = recvBuf[i];
			}
			return iRecvLen;
		} else {
			return iRecvLen;
		}
	}
	
  /**
   * 读取传感器参数
   * @param bSensorVer 存储传感器参数信息的缓冲区
   * @return 成功返回传感器参数数据的长度，否则返回小于0
   * 					其他 参考错误码列表
   */
	public int ReadSensorPar(byte[] bSensorVer) {
		
		byte nCommandId = bCmdReadSensorPar;
		
		int ret = SendPacketZZ(nCommandId, (short)0, null, 0);		// 发送命令包
		if (ret != 0) {
			return -0x6F;
		}
		
		byte[] recvBuf = new byte[100];
		int iTimeout = iRecvTimeout;
		int iRecvLen = RecvPacketZZ(nCommandId, iTimeout, recvBuf);	// 接收数据包

		if (iRecvLen >= 0) {
			// Copies at most 30 bytes into the caller's buffer, matching the 30-byte array used by
			// GetOptFingerImage, and returns the full payload length.
			for (int i=0; i<Math.min(iRecvLen, bSensorVer.length); i++) {
				bSensorVer[i] = recvBuf[i];
			}
			return iRecvLen;
		} else {
			return iRecvLen;
		}
	}
  
	// ******************************************
	// 以下为内部函数
	// ******************************************
	protected int SendPacketZZ(byte nCommandId,
							  short iSendLen,
							  byte[] bSendData,
							  int iPackageNo)
	{	
		int iLen = 0;

		// Packet layout: 0x02, a big-endian length of payload+4, the command, the package number,
		// two zero bytes, the payload, an XOR checksum, then 0x03. For example, ControlLed(1,1)
		// sends 02 00 06 50 00 00 00 01 01 56 03.
		byte[] buffer = new byte[iSendLen+9];
		byte nCheckSum = 0;
       	
		buffer[iLen++] = bPackageStart; // 命令包开始标记
		buffer[iLen++] = (byte)((iSendLen+4) >> 8);
		buffer[iLen++] = (byte)((iSendLen+4) & 0xFF);
		buffer[iLen++] = nCommandId;
		buffer[iLen++] = (byte)iPackageNo;
		buffer[iLen++] = 0x00;
		buffer[iLen++] = 0x00;

		if (iSendLen > 0) {
			for (int i=0; i<iSendLen; i++) {
				buffer[iLen++] = bSendData[i];
			}
		}

		// The XOR covers every byte after the start marker up to the last payload byte. In the
		// example above, 00^06^50^00^00^00^01^01 = 0x56.
		for (int i=1; i<iLen; i++) {
			nCheckSum ^= (buffer[i]);
		}       	
		if (nCheckSum < 0) nCheckSum += 256;     
		buffer[iLen++] = nCheckSum;	// 校验位
		buffer[iLen++] = bPackageEnd; // 命令包结束标记

		return SendData(buffer);
	}
	
	/**
	 * Reads one reply: a start byte, a big-endian length N, N bytes (status byte, a second byte,
	 * then the payload), then a checksum and end byte. It copies the payload into dataBuf and
	 * returns N-2, or a negative code.
	 */
	protected int RecvPacketZZ(byte nCommandId,
							  int iTimeout,
							  byte[] dataBuf)
	{
		int ret = 0;
		byte[] tmpRecvBuf = new byte[100];
		byte[] recvBuf = new byte[100];
		int iRecvLen = 0, iDataLen = 0;
		byte bResultStatus = 0;
		byte nCheckSum = 0;
       	
		ret = RecvData(tmpRecvBuf, 1, iTimeout);					// 接收1字节的命令包开始标识
		if (ret != 0) {
			return (ret);
		}

		if (tmpRecvBuf[0] != bPackageStart) {			
			return (-10);	// 命令包开始标识错误
		}

		recvBuf[iRecvLen++] = tmpRecvBuf[0]; // 命令包开始标识

		ret = RecvData(tmpRecvBuf, 2, iTimeout);					// 接收2个字节的命令包长度
		if (ret != 0) {
			return (ret);
		}

		recvBuf[iRecvLen++] = tmpRecvBuf[0];
		recvBuf[iRecvLen++] = tmpRecvBuf[1];

		// Example: length bytes 0x01,0x02 give 258, which means 256 payload bytes after the two
		// leading bytes.
		iDataLen = JUnsigned(tmpRecvBuf[0]) * 256 + JUnsigned(tmpRecvBuf[1]);
		for (int i=0; i<2; i++) {
			nCheckSum ^= (tmpRecvBuf[i]); // 计算校验位
		}
		if (nCheckSum<0) {
			nCheckSum+=256;
		}

		if (iDataLen > 0) {
			byte[] tmpDataBuf = new byte[iDataLen];	
			ret = RecvData(tmpDataBuf, iDataLen, iTimeout);				// 接收输出结果数据			
			if (ret != 0) {
				return (ret);
			}

			// The body has already been read. This path also reads the trailing two bytes, so the
			// stream stays aligned with the next reply before -11 is returned.
			if (iDataLen < 2 || iDataLen - 2 > dataBuf.length) {
				RecvData(tmpRecvBuf, 2, iTimeout);							// 接收校验位和结束位
				return -11;
			}

			recvBuf[iRecvLen++] = tmpDataBuf[0];
			recvBuf[iRecvLen++] = tmpDataBuf[1];
			bResultStatus = tmpDataBuf[0];

			// dataBuf is written before the status and end byte are checked, so it can hold data
			// even when -14 or -13 is returned.
			for (int i=0; i<iDataLen-2; i++) {
				dataBuf[i] = tmpDataBuf[i+2];	// 获取执行结果，或上传图像或特征
			}

			// 计算校验位
			for (int i=0; i<iDataLen; i++) {
				nCheckSum ^= (tmpDataBuf[i]);
			}

			if (nCheckSum<0) {
				nCheckSum+=256;
			}
		}

		ret = RecvData(tmpRecvBuf, 2, iTimeout);							// 接收校验位和结束位
		if (ret != 0) {
			return (ret);
		}

		recvBuf[iRecvLen++] = tmpRecvBuf[0];
		recvBuf[iRecvLen++] = tmpRecvBuf[1];

		if (tmpRecvBuf[1] != bPackageEnd) { // 校验命令包结束标识
			return -14;
		}

		// Any non-zero status byte becomes -13. DetectFinger relies on this to report no finger.
		if (bResultStatus != 0x00) {
			return -13; // 操作失败
		}

		// 将缓冲区debug输出
		if (DEBUG) {
			String msg = zzStringTrans.hex2str(recvBuf);	
			Log.d("RECV", msg);
		}

		// Example: N = 258 returns 256.
		return (iDataLen-2);					// 返回数据包长度
	}
	
	/**
	 * Follows the same steps as RecvPacketZZ, but reads the length field and then always takes a
	 * fixed 92162-byte body (320*288 pixels plus two leading bytes).
	 */
	protected int RecvPacketTCS1(byte nCommandId,
			  int iTimeout,
			  byte[] dataBuf)
	{
		int ret = 0;
		byte[] tmpRecvBuf = new byte[100];
		byte[] recvBuf = new byte[100];
		int iRecvLen = 0, iDataLen = 0;
		byte bResultStatus = 0;
		byte nCheckSum = 0;
		
		ret = RecvData(tmpRecvBuf, 1, iTimeout);					// 接收1字节的命令包开始标识
		if (ret != 0) {
			return (ret);
		}
		if (tmpRecvBuf[0] != bPackageStart) {			
			return (-10);	// 命令包开始标识错误
		}
		recvBuf[iRecvLen++] = tmpRecvBuf[0]; // 命令包开始标识
	
		ret = RecvData(tmpRecvBuf, 2, iTimeout);					// 接收2个字节的命令包长度
		if (ret != 0) {
			return (ret);
		}
		recvBuf[iRecvLen++] = tmpRecvBuf[0];
		recvBuf[iRecvLen++] = tmpRecvBuf[1];
		iDataLen = JUnsigned(tmpRecvBuf[0]) * 256 + JUnsigned(tmpRecvBuf[1]);
		for (int i=0; i<2; i++) {
			nCheckSum ^= (tmpRecvBuf[i]); // 计算校验位
		}
		if (nCheckSum<0) {
			nCheckSum+=256;
		}
		// TCS1图像数据长度
		iDataLen = 320*288+2;
		
		// After the fixed length is set, this branch always runs, and dataBuf must hold 92160
		// bytes or -11 is returned.
		if (iDataLen > 0) {
			byte[] tmpDataBuf = new byte[iDataLen];	
			ret = RecvData(tmpDataBuf, iDataLen, iTimeout);				// 接收输出结果数据			
			if (ret != 0) {
				return (ret);
			}
			if (iDataLen - 2 > dataBuf.length) {
				RecvData(tmpRecvBuf, 2, iTimeout);							// 接收校验位和结束位
				return -11;
			}
			recvBuf[iRecvLen++] = tmpDataBuf[0];
			recvBuf[iRecvLen++] = tmpDataBuf[1];
			bResultStatus = tmpDataBuf[0];
			for (int i=0; i<iDataLen-2; i++) {
				dataBuf[i] = tmpDataBuf[i+2];	// 获取执行结果，或上传图像或特征
			}
			// 计算校验位
			for (int i=0; i<iDataLen; i++) {
				nCheckSum ^= (tmpDataBuf[i]);
			}
			if (nCheckSum<0) {
				nCheckSum+=256;
			}
		}
	
		ret = RecvData(tmpRecvBuf, 2, iTimeout);							// 接收校验位和结束位
		if (ret != 0) {
			return (ret);
		}
		recvBuf[iRecvLen++] = tmpRecvBuf[0];
		recvBuf[iRecvLen++] = tmpRecvBuf[1];
		if (tmpRecvBuf[1] != bPackageEnd) { // 校验命令包结束标识
			return -14;
		}
	
		if (bResultStatus != 0x00) {
			return -13; // 操作失败
		}
	
		// 将缓冲区debug输出
		if (DEBUG) {
			String msg = zzStringTrans.hex2str(recvBuf);	
			Log.d("RECV", msg);
		}
	
		return (iDataLen-2);					// 返回数据包长度
	}
	
	/**
	 * Writes the whole packet. Returns -1 if the socket is not connected or the write throws, and
	 * -2 if it is closed. It uses the socket field directly, so OpenWifiDevice must have been
	 * called.
	 */
	protected int SendData(byte[] dataBuf)
	{
		if (!socket.isConnected()) {
			return -1;
		}
		if (socket.isClosed()) {
			return -2;
		}
		
		try {
			OutputStream os = socket.getOutputStream();
			os.write(dataBuf);
		} catch (IOException e1) {
			e1.printStackTrace();
			return -1;
        }

	    return 0;
	}

	/**
	 * Blocks until exactly iRecvLen bytes have arrived and copies them into dataBuf. Returns 0, -2
	 * on timeout, -3 after a read exception (with reconnect), or -1/-2 for socket state.
	 */
	protected int RecvData(byte[] dataBuf, int iRecvLen, int iTimeout)
	{
		int ret = 0;
		byte[] buffer    = new byte[iRecvLen+1024];
		byte[] recvBuf = new byte[iRecvLen+1024];  
		int recvLen = 0, bytes;
		long bt_time;
		InputStream  mmInStream  = null ; 
		
		if (!socket.isConnected()) {
			return -1;
		}
		if (socket.isClosed()) {
			return -2;
		}
		
		try {
			mmInStream = socket.getInputStream();
        } catch (IOException e1) {
        	e1.printStackTrace();
			return -1;
        }
		
		Calendar time1 = Calendar.getInstance();
		
		try {
			while(true) {
				// Each read asks only for the bytes still missing, so a following packet is not
				// pulled in. An end-of-stream (-1) adds nothing and the loop keeps going until the
				// timeout.
				if ((bytes = mmInStream.read(buffer, 0, iRecvLen-recvLen)) > 0) {
					for (int i=0; i<bytes; i++) {
						recvBuf[recvLen+i] = buffer[i];
					}

					recvLen += bytes;
				}
				if (recvLen > iRecvLen) {
					String s = zzStringTrans.hex2str(recvBuf);
					Log.e("Error", "recvLen="+recvLen+" iRecvLen="+iRecvLen);
					Log.e("Error", "recvBuf="+s);
					ret = -401;
					break;    
				} else if (recvLen == iRecvLen) {
					for (int i=0; i<recvLen; i++) 
						dataBuf[i] = recvBuf[i];
					ret = 0;
					
					break;               
				}
				Calendar time2 = Calendar.getInstance();
				bt_time = time2.getTimeInMillis() - time1.getTimeInMillis();
				// Elapsed time is checked only after read returns, and a read can block up to the
				// 5000 ms socket timeout. So the real wait can be longer than iTimeout, and a
				// socket timeout goes to the exception path instead.
				if (bt_time > iTimeout) {
					ret = -2;
					break;
				}
			}

		} catch (IOException e) {
			// 读取异常时关闭输入流并重新连接设备
			try {
				Log.e("RecvData","IOException recvLen="+recvLen);
				// Closing a socket's input stream closes the socket itself. OpenWifiDevice then
				// opens a new one with the saved address, and this call still returns -3.
				mmInStream.close();
				OpenWifiDevice(m_serverIp, m_serverPort);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			ret = -3;
		}

		return ret;	
	}

	/**
	 * Busy-waits on the wall clock until more than 100 ms have passed since entry.
	 */
	void MySleep(int iTimeout)
	{
		long bt_time;

		Calendar time1 = Calendar.getInstance();
		while (true) {
			Calendar time2 = Calendar.getInstance();
			bt_time = time2.getTimeInMillis() - time1.getTimeInMillis();
			if (bt_time > 100) {
				break;
			}
		}
	}
	
}
