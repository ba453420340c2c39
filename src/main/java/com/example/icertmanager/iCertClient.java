/*
 * Fetches a certificate from a SOAP web service on a background thread, stores it on external
 * storage and reports its DN through a callback. SetServiceUrl and SetCertCb are meant to be
 * called before GetCertification, which clears gCertDN and starts CertThread. The thread posts the
 * response string to mHandler with what 0, or what 1 on an exception. The handler splits the
 * string on '^', checks that the first field resolves under the user directory, writes the decoded
 * second and third fields as signCert.der and signPri.key, and passes the DN to the callback.
 * DeleteCertification removes those files after the same path check.
 */
package com.example.icertmanager;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class iCertClient {
	private static String TAG = "ClientActivity";
	/**
	 * Holds the DN of the last stored certificate. It is cleared on each request, set by the
	 * handler, and reset to empty if either file write fails.
	 */
	public String gCertDN = "";
	private CertThread cThread = null;
	public interface OnCertResultCb {
		void onCertDN(String cdn);
	}
	public OnCertResultCb myCallback = null;
	private String SOAP_ACTION = "http://tempuri.org/GetCertificate";
	private String NAMESPACE = "http://tempuri.org/";
	private String METHOD_NAME = "GetCertificate";
	/**
	 * Stays empty until SetServiceUrl is called; the thread reads it only when it runs.
	 */
	private String URL = "";
	public void SetServiceUrl(String url)
	{
		URL = url;
	}
	public void SetCertCb(OnCertResultCb callback)
	{
		myCallback = callback;
	}
	public void GetCertification(String wkpers)
	{
		gCertDN = "";
		cThread = new CertThread(wkpers);
		cThread.start();
	}
	public boolean DeleteCertification(String dn)
	{
		boolean result = false;
		String dir = Environment.getExternalStorageDirectory()
				+ String.format("/NPKI/SignKorea/USER/%s/",dn);
		String der_file = "signCert.der";
		String key_file = "signPri.key";
		File derFile = new File(dir + der_file);
		File keyFile = new File(dir + key_file);
		File certdir = new File (dir);
		// A dn such as "../x" canonicalizes outside the base directory, so the method returns
		// false before anything is deleted.
		if(!isInUserDir(certdir))
			return result;
		try
		{
			if(derFile.exists())
				derFile.delete();
			if(keyFile.exists())
				keyFile.delete();
			// File.delete on a directory succeeds only when it is empty, so any other file in it
			// keeps the directory in place.
			if(certdir.isDirectory())
				certdir.delete();
		}catch(Exception ex)
		{
			result = false;
			return result;
		}
		// Only the two files decide the result; a directory that remains does not make it false.
		result = !derFile.exists() && !keyFile.exists();
		return result;
	}
	private static boolean isInUserDir(File dir)
	{
		try
		{
			String base = new File(Environment.getExternalStorageDirectory(),
					"NPKI/SignKorea/USER").getCanonicalPath() + File.separator;
			return dir.getCanonicalPath().startsWith(base);
		}catch(IOException ex)
		{
			// A path that cannot be canonicalized is treated as outside the base.
			return false;
		}
	}
	class CertThread extends Thread
	{
		public String id = "";
		public CertThread(String wkpers)
		{
			id = wkpers;
		}
		public void run()
		{
			
			SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);
			PropertyInfo pi = new PropertyInfo();
			pi.setName("wkpers");
			pi.setValue(id);
			pi.setType(String.class);
			request.addProperty(pi);
			SoapSerializationEnvelope envelope =
					new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true; // .NET web service
			envelope.setOutputSoapObject(request);
			try{
				HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
				Log.d(TAG,"request : " + request);
				androidHttpTransport.debug = true;
				androidHttpTransport.call(SOAP_ACTION,envelope);
				SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
				// The response carries the private key, so only its presence is logged
				Log.d(TAG,"response : " + (response == null ? "null" : "received"));
				String dump = androidHttpTransport.requestDump;
				Log.d(TAG,"dump : " + dump);
				
				// A null response posts nothing, so the callback is never called for it.
				if (response != null) {
					Message msg = new Message(); 
					msg.what = 0; 
					msg.obj = response.toString();
					// Hand the result over to the handler thread, which writes the files
					mHandler.sendMessage(msg);
				}
			}catch(Exception e){
				e.printStackTrace();
				// Any failure of the call reaches the callback as an empty DN.
				mHandler.sendEmptyMessage(1);
			}
		};
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so the
	 * handler and the callback run on that thread.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 0:
				String message = msg.obj.toString();
				Log.d(TAG,"Message length : " + message.length());
				// Response format: DN^base64(signCert.der)^base64(signPri.key)
				String []data = message.split("\\^");
				Log.d(TAG,String.valueOf(data.length));

				File userDir = new File(Environment.getExternalStorageDirectory(),
						String.format("/NPKI/SignKorea/USER/%s",data[0]));
				if (!isInUserDir(userDir)) {
					Log.v(TAG, " Invalid certificate DN");
					// On a rejected DN the break skips the callback entirely.
					break;
				}
                gCertDN = data[0];
				try { 
					File mydir = new File(Environment.getExternalStorageDirectory(),
							String.format("/NPKI/SignKorea/USER/%s",data[0])); 
					// mkdirs reports failure by returning false rather than throwing, so a failure
					// only shows up when the files are written.
					mydir.mkdirs(); 
				} catch (Exception e)
				{
					Log.v(TAG, " Make dir Fail Exception "+ e);
				} 
			    try {
			         File copy = new File(Environment.getExternalStorageDirectory(),
			        		 String.format("/NPKI/SignKorea/USER/%s/signCert.der",data[0]));
                    byte[] signedBuffer = Base64.decode(data[1], Base64.DEFAULT);
                    Log.d(TAG,String.valueOf(signedBuffer.length));
				    // If the file already exists, createNewFile returns false and the stream
				    // truncates it, so an older certificate is overwritten.
				    copy.createNewFile();
				    try (FileOutputStream fos_1 = new FileOutputStream(copy)) {
				    	fos_1.write(signedBuffer);
				    	fos_1.flush();
				    }
				} catch (Exception e)
				{
					Log.v(TAG, " Der File Save Fail Exception "+ e);
					// The key file is still written after a failed certificate write, but the
					// callback then receives an empty DN.
					gCertDN = "";
				}
			    
			    try {
			         File copy = new File(Environment.getExternalStorageDirectory(),
			        		 String.format("/NPKI/SignKorea/USER/%s/signPri.key",data[0]));
                    byte[] signedKey = Base64.decode(data[2], Base64.DEFAULT);
				    Log.d(TAG,String.valueOf(signedKey.length));
				    copy.createNewFile();
				    try (FileOutputStream fos_1 = new FileOutputStream(copy)) {
				    	fos_1.write(signedKey);
				    	fos_1.flush();
				    }
				} catch (Exception e)
				{
					Log.v(TAG, " Key File Save Fail Exception "+ e);
					gCertDN = "";
				}
			    if(myCallback != null){
			    	myCallback.onCertDN(gCertDN);
			    }
				
			    
	            break;
			case 1:
			    if(myCallback != null){
			    	myCallback.onCertDN("");
			    }
			    break;
			}
		};
	};
}
