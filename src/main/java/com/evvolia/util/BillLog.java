/*
 * Sends one billing log record to a TCP server on a background thread. A static sendLog fills a
 * new instance, cuts each text field to its slot width and starts a thread. run then connects,
 * packs user ID, game ID, charge code and amount into a 32-byte record and XOR-masks it. sendData
 * prefixes the record with its length, androidMakeDataPacket prefixes a platform header, and the
 * frame is written in chunks before the socket is closed. The socket, streams and bConnected are
 * shared between connect, sendData, rcvData and disconnect, and each instance serves a single
 * send.
 */
package com.evvolia.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class BillLog implements Runnable {

	public final static String DEBUGTAG = BillLog.class.getSimpleName();
	public final static String BILLLOG_VERSION = "2015.02.23";//yyyy.mm.dd

	/**
	 * Platform ids passed as pPlatform. androidMakeDataPacket maps SKT, KT, LGU and GOOGLE to
	 * their three-letter headers, and every other value, EXTRA included, to the "MX"-plus-number
	 * form.
	 */
	public final static int SKT = 1;
	public final static int KT = 3;
	public final static int LGU = 4;
	public final static int GOOGLE = 5;
	public final static int EXTRA = 6;

	/**
	 * Milliseconds given to setSoTimeout, so a stalled read in rcvData fails after one minute
	 * instead of blocking the thread forever.
	 */
	private final static int TIMEOUT = 60000;	//1min
	/**
	 * sendData writes the frame in pieces of at most this many bytes, flushing after each.
	 */
	private final static int SND_ONEPACKET_LEN = 10240; //10KB

	private final static String BILL_HEADER_SKT    = "MXS";	//SKT
	private final static String BILL_HEADER_KT     = "MXK";	//KT
	private final static String BILL_HEADER_LGU    = "MXL";	//LGU
	private final static String BILL_HEADER_GOOGLE = "MXG";	//GOOGLE
	private final static String BILL_HEADER_EXTRA  = "MX";	//EXTRA

	/**
	 * Every outgoing frame starts with this many header bytes, and three-letter headers leave the
	 * last byte zero.
	 */
	private final static int ANDROID_HEADER_SIZE = 4;

	private final static int SENDPACKET_HEADER_SIZE = 4;
	private final static int SENDPACKET_DATA_SIZE = 4;
	/**
	 * Record layout: user ID 12 + game ID 4 + charge code 12 + amount 4 = 32 bytes, matching the
	 * slot sizes below.
	 */
	private final static int SENDPACKET_SIZE = 32;
	private final static int SENDPACKET_GAMEKIND_SIZE = 4;
	private final static int SENDPACKET_BILLCODE_SIZE = 12;
	private final static int SENDPACKET_PHONE_SIZE = 12;
	private final static int SENDPACKET_BILLMONEY_SIZE = 4;	

	private String mUrl;
	private int mPort;
	private String mUserID;
	private String mGameID;
	private String mChargeCode;
	private int mMoney;

	private int mPlatformId;

	private Activity mAct;
	
	private boolean mIsTest;

	/**
	 * 로거 프로세스에 로그 전송
	 *
	 * @param pAct Activity
	 * @param pUrl String
	 * @param pPort int
	 * @param pUserID String
	 * @param pGameID String
	 * @param pChargeCode String
	 * @param pMoney int
	 * @param pPlatform int
	 * @param bTest boolean
	 * @return void
	 */
	public static void sendLog(Activity pAct, String pUrl, int pPort, String pUserID, String pGameID, String pChargeCode, int pMoney, int pPlatform, boolean bTest){
		
		BillLog sLogger = new BillLog();
		
		sLogger.mAct = pAct;
		
		sLogger.mUrl = pUrl;
		sLogger.mPort = pPort;
		
		// Each text field is cut to its slot width in the record, and a null becomes the text
		// "NULL". Example: the 15-character ID "ABCDEFGHIJKLMNO" becomes "ABCDEFGHIJKL".
		if(pUserID != null){
			if(pUserID.length() > SENDPACKET_PHONE_SIZE)
				sLogger.mUserID = pUserID.substring(0, SENDPACKET_PHONE_SIZE);
			else
				sLogger.mUserID = pUserID;
		}else
			sLogger.mUserID = "NULL";
		if(pGameID != null){
			if(pGameID.length() > SENDPACKET_GAMEKIND_SIZE)
				sLogger.mGameID = pGameID.substring(0, SENDPACKET_GAMEKIND_SIZE);
			else
				sLogger.mGameID = pGameID;
		}else
			sLogger.mGameID = "NULL";
		if(pChargeCode != null){
			if(pChargeCode.length() > SENDPACKET_BILLCODE_SIZE)
				sLogger.mChargeCode = pChargeCode.substring(0, SENDPACKET_BILLCODE_SIZE);
			else
				sLogger.mChargeCode = pChargeCode;
		}else
			sLogger.mChargeCode = "NULL";
		
		sLogger.mMoney = pMoney;
		sLogger.mPlatformId = pPlatform;
		sLogger.mIsTest = bTest;
		
		// Stays false until connect succeeds, and sendData and the read methods do nothing while
		// it is false.
		sLogger.bConnected = false;
		
		// The method returns before anything is sent and reports no outcome. In test mode the
		// result appears only as a toast and a log line, which require pAct to be non-null.
		new Thread(sLogger).start();
	}
	
	/**
	 * 로거 프로세스에 로그 전송
	 *
	 * @param pAct Activity
	 * @param pUserID String
	 * @param pGameID String
	 * @param pChargeCode String
	 * @param pMoney int
	 * @param pPlatform int
	 * @param bTest boolean
	 * @return void
	 */
	public static void sendLog(Activity pAct, String pUserID, String pGameID, String pChargeCode, int pMoney, int pPlatform, boolean bTest){
		
		BillLog sLogger = new BillLog();
		
		sLogger.mAct = pAct;
		
		// The host comes from the billlog.server system property, with a built-in default, and
		// bTest picks between two fixed ports.
		sLogger.mUrl = System.getProperty("billlog.server", "203.0.113.21");
		if (bTest) {
			sLogger.mPort = 34599;
		} else {
			sLogger.mPort = 34500;
		}
		
		// Same truncation rules as the overload that takes an explicit host and port.
		if(pUserID != null){
			if(pUserID.length() > SENDPACKET_PHONE_SIZE)
				sLogger.mUserID = pUserID.substring(0, SENDPACKET_PHONE_SIZE);
			else
				sLogger.mUserID = pUserID;
		}else
			sLogger.mUserID = "NULL";
		if(pGameID != null){
			if(pGameID.length() > SENDPACKET_GAMEKIND_SIZE)
				sLogger.mGameID = pGameID.substring(0, SENDPACKET_GAMEKIND_SIZE);
			else
				sLogger.mGameID = pGameID;
		}else
			sLogger.mGameID = "NULL";
		if(pChargeCode != null){
			if(pChargeCode.length() > SENDPACKET_BILLCODE_SIZE)
				sLogger.mChargeCode = pChargeCode.substring(0, SENDPACKET_BILLCODE_SIZE);
			else
				sLogger.mChargeCode = pChargeCode;
		}else
			sLogger.mChargeCode = "NULL";
		
		sLogger.mMoney = pMoney;
		sLogger.mPlatformId = pPlatform;
		sLogger.mIsTest = bTest;
		
		sLogger.bConnected = false;
		
		new Thread(sLogger).start();
	}

	/**
	 * Connection state owned by this instance: set by connect and cleared by disconnect.
	 */
	private InetAddress serverAddr;
	private Socket socket = null;
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;
	private boolean bConnected;

	/**
	 * 로거 프로세스에 접속
	 *
	 * @return void
	 */
	private void connect() throws Exception{
		try {
			// A name that cannot be resolved ends the attempt before any socket is opened.
			serverAddr = InetAddress.getByName(mUrl);
		}catch(UnknownHostException e){
			if (mIsTest) Log.d(DEBUGTAG, "UnknownHostException : " + e);
			if (mIsTest) ShowToast(mAct, "UnknownHostException");
			throw new Exception();
						
		}		
		try{
			// bConnected becomes true only after the socket and both streams exist.
			socket = new Socket(serverAddr, mPort);
			socket.setSoTimeout(TIMEOUT); // 1min
			bis = new BufferedInputStream(socket.getInputStream());
			bos = new BufferedOutputStream(socket.getOutputStream());
			bConnected = true;		
			if (mIsTest) Log.d(DEBUGTAG, "connect OK");
		}catch(Exception e){
			// Releases whatever was opened before the failure, then rethrows so run takes its
			// failure path.
			disconnect();
			if (mIsTest) Log.d(DEBUGTAG, "connect ERROR : " + e);
			if (mIsTest) ShowToast(mAct, "connect ERROR");
			throw new Exception();
		}
	}

	/**
	 * 로거 프로세스에 접속 종료
	 *
	 * @return void
	 */
	protected void disconnect() {
		// Clearing the flag first makes later send and read calls return early. Nulling the
		// references in finally makes repeated calls harmless, and close errors are ignored.
		bConnected = false;
		try {
			if (bis != null) 
				bis.close();
			if (bos != null)
				bos.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		} finally {
			bis = null;
			bos = null;
			socket = null;
			if (mIsTest) Log.d(DEBUGTAG, "disconnect");		
		}		
	}

	/**
	 * 전송 데이터 패킷 생성
	 *  
	 * @param Datapacket byte[]
	 * @param nDataLength int
	 * @return byte[] 전송 패킷 
	 */
	private byte[] androidMakeDataPacket(byte[] Datapacket, int nDataLength) throws Exception
	{
		// For the 36 bytes that sendData passes (4 length + 32 record), nLen = 4 + 36 = 40.
		int nLen = ANDROID_HEADER_SIZE + nDataLength;

		byte Sendpacket[] = new byte[nLen];

		for(int i = 0; i < nLen ; i++){
			Sendpacket[i] = 0;
		}
		
		try{

			if (mPlatformId == SKT) {
				if (mIsTest) Log.d(DEBUGTAG, "MXS");
				System.arraycopy(BILL_HEADER_SKT.getBytes(), 0, Sendpacket,0, BILL_HEADER_SKT.length());
			}else if (mPlatformId == KT) {
				if (mIsTest) Log.d(DEBUGTAG, "MXK");
				System.arraycopy(BILL_HEADER_KT.getBytes(), 0, Sendpacket, 0,	BILL_HEADER_KT.length());
			}else if (mPlatformId == LGU) {
				if (mIsTest) Log.d(DEBUGTAG, "MXL");
				System.arraycopy(BILL_HEADER_LGU.getBytes(), 0, Sendpacket, 0,	BILL_HEADER_LGU.length());
			}else if (mPlatformId == GOOGLE) {
				if (mIsTest) Log.d(DEBUGTAG, "MXG");
				System.arraycopy(BILL_HEADER_GOOGLE.getBytes(), 0, Sendpacket, 0,	BILL_HEADER_GOOGLE.length());
			}else {
				// Other ids get "MX" followed by the id in decimal. Platform 6 (EXTRA) gives "MX6"
				// plus a zero byte, and 12 gives "MX12", filling all four header bytes.
				String pid = String.valueOf(mPlatformId);
				if (mIsTest) Log.d(DEBUGTAG, "MX");
				System.arraycopy(BILL_HEADER_EXTRA.getBytes(), 0, Sendpacket, 0, BILL_HEADER_EXTRA.length());
				System.arraycopy(pid.getBytes(),0, Sendpacket,
						BILL_HEADER_EXTRA.length(), pid.length());
			}
			// The data always starts right after the header, whatever the header's length.
			System.arraycopy(Datapacket, 0, Sendpacket, ANDROID_HEADER_SIZE, nDataLength);

			return Sendpacket;
		}catch(Exception e){
			throw new Exception();
		}
	}

	/**
	 * 로그 데이터 전송  
	 * 
	 * @param buf byte[]
	 * @return void
	 */
	private void sendData(byte[] buf) throws Exception {		
		byte  sndSKBuf[];
		// Sized for the 4-byte length prefix plus the payload.
		byte  sndbuf[] = new byte[buf.length + SENDPACKET_DATA_SIZE];
		
		if (bConnected == false) {
			return;
		}		

		try {
			int len = buf.length;
			int cur = 0;

			// The length goes first as 4 big-endian bytes, so for the 32-byte record this is
			// 0,0,0,32.
			byte[] lenByte = con_tobyte(len);

			System.arraycopy(lenByte, 0, sndbuf, 0, SENDPACKET_DATA_SIZE);	
			System.arraycopy(buf, 0, sndbuf, SENDPACKET_DATA_SIZE, buf.length);
			sndSKBuf = androidMakeDataPacket(sndbuf, sndbuf.length);
			// Example: a 25000-byte frame is written as 10240, 10240 and then the remaining 4520
			// bytes. The 40-byte log frame goes out in a single write.
			while (cur < sndSKBuf.length) { 
				if(cur < sndSKBuf.length - SND_ONEPACKET_LEN){
					bos.write(sndSKBuf, cur, SND_ONEPACKET_LEN);
					cur += SND_ONEPACKET_LEN;
				} else {
					bos.write(sndSKBuf, cur, sndSKBuf.length - cur);
					cur = sndSKBuf.length;
				}
				bos.flush();
			}			
			if (mIsTest) Log.d(DEBUGTAG, "sendData lenght : " + sndSKBuf.length + " OK");
		}catch(Exception e){
			// Any write failure closes the connection and rethrows so run reports failure.
			disconnect();
			if (mIsTest) Log.d(DEBUGTAG, "send ERROR : " + e);
			if (mIsTest) ShowToast(mAct, "\ufffd\ufffd\ufffd\u06ff\ufffd\ufffd\ufffd");
			throw new Exception();
		}
	}

	/**
	 * 로그 전송 후 반환 데이터 수신
	 * 
	 * @return byte[] 수신 데이터 (미접속 시 null)
	 */
	private byte[] readData() throws Exception {
		if (bConnected == false) {
			return null;
		}

		byte[] rcvBuf = null;		
		try {
			// The first 4-byte read is discarded, the size of the header field. The next 4 bytes
			// are decoded by con_makeint as the payload length, and that many bytes are then read.
			int rcvLen = SENDPACKET_DATA_SIZE;
			rcvData(rcvLen);
			rcvLen = con_makeint(rcvData(rcvLen));
			rcvBuf = rcvData(rcvLen);
		} catch (Exception e) {
			if (mIsTest) Log.d(DEBUGTAG, "read ERROR : " + e + "Don't Worry This Error is Expected !!");
			throw new Exception();
		} 
		return rcvBuf;
	}
	
	/**
	 * 데이터 수신 처리가 완료 될 때 까지 이어서 처리
	 * 
	 * @return byte[] 수신 데이터 (미접속 시 null)
	 */
	private byte[] rcvData(int len) throws Exception {
		int ret;
		byte[] rcvBuf = new byte[len];
		int total = 0;
		if (bConnected == false) {
			return null;
		}

		// read may return fewer bytes than asked for, so the loop continues from the running total
		// until exactly len bytes are filled.
		while(total < len) {
			try {
				ret = bis.read(rcvBuf, total, len - total);
				// A return of -1 means the peer closed the stream. This and a zero-byte read both
				// abort with an exception rather than spin.
				if (ret == 0) {
					throw new Exception();
				}else if (ret == -1) { //종료
					throw new Exception();
				}
				total += ret;
			}catch(Exception ex) {
				throw new Exception();
			}
		}
		return rcvBuf;
	}

	@Override
	public void run() {
		byte[] sndbuf = new byte[SENDPACKET_SIZE];
		try {
			connect();
			// build the fixed-size packet and XOR-mask it
			System.arraycopy(mUserID.getBytes(), 0, sndbuf, 0, mUserID.getBytes().length);
			System.arraycopy(mGameID.getBytes(), 0, sndbuf, SENDPACKET_PHONE_SIZE, SENDPACKET_GAMEKIND_SIZE);
			System.arraycopy(mChargeCode.getBytes(), 0, sndbuf, SENDPACKET_PHONE_SIZE + SENDPACKET_GAMEKIND_SIZE, mChargeCode.getBytes().length);
			byte[] billmoney = con_tobyte(mMoney);
			System.arraycopy(billmoney, 0, sndbuf, SENDPACKET_PHONE_SIZE + SENDPACKET_GAMEKIND_SIZE + SENDPACKET_BILLCODE_SIZE, SENDPACKET_BILLMONEY_SIZE);
			for(int i=0; i<SENDPACKET_SIZE; i++){
				// XOR with the same constant is its own inverse, so applying it again to the 32
				// bytes restores the record.
				sndbuf[i] ^= (byte)0x6D;
			}//for
			
			sendData(sndbuf);
			if (mIsTest) ShowToast(mAct, "Send Log Success!!");
			if (mIsTest) Log.d(DEBUGTAG, "Send LOG SUCCESS");
		} catch(Exception e) {
			if (mIsTest) ShowToast(mAct, "Send Log FAILED!!");
			if (mIsTest) Log.d(DEBUGTAG, "Send LOG ERROR : " + e);
		} finally{
			// Runs on success and failure alike, so the socket is always closed before the thread
			// ends.
			disconnect();
		}
	
		while(bConnected) {
			try {
				readData();
			} catch(Exception e) {
				break;
			}
			finally{
				disconnect();
			}
		}		
	}

	/**
	 * bin -> byte
	 *
	 * @param n int binary 값
	 * @return byte[] byte array
	 */
	private static final byte[] con_tobyte(int n)
	{
		byte	b[] = new byte[4];
		// Big-endian split: 1000 (0x000003E8) gives {0x00, 0x00, 0x03, 0xE8}.
		b[0] = (byte) ((n & 0xff000000) >>> 24);
		b[1] = (byte) ((n & 0x00ff0000) >>> 16);
		b[2] = (byte) ((n & 0x0000ff00) >>> 8);
		b[3] = (byte) (n & 0x000000ff);
		return (b);
	}
	/**
	 * byte[] -> bin
	 *
	 * @param byte 4 byte
	 * @return int binary value
	 */
	private static final int con_makeint (byte b1, byte b2, byte b3, byte b4)
	{
		// Masking with 0xff stops sign extension: byte 0xE8 (-24) becomes 232 before shifting, so
		// con_makeint reverses con_tobyte.
		int n1 = b1 & 0xff;
		int n2 = b2 & 0xff;
		int n3 = b3 & 0xff;
		int n4 = b4 & 0xff;
		return (n1 << 24 | n2 << 16 | n3 << 8 | n4);
	}
	private static final int con_makeint (byte b[])
	{
		return(con_makeint(b[0],b[1],b[2],b[3]));
	}
	
	/**
	 * Toast 처리
	 * 
	 */
	private void ShowToast(final Context context, final String str) {
        // Toasts must be shown on the UI thread, and this is called from the sending thread, so
        // the toast is posted through the activity.
        mAct.runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(mAct, str, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
