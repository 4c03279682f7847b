/*
 * Runs one HTTP request (GET, POST or file download) on its own thread and reports the outcome to
 * a Handler as a Message. The what code of that Message tells success or the kind of failure. Its
 * Bundle carries the response string under "emailResponse" and, after an exception, a trace under
 * "stackTrace". run() first applies a delay that depends on the request code, then dispatches on
 * httpMethod and maps exceptions to 97 (file not found), 98 (network unreachable) or 99 (other
 * failure). It posts the result unless stopThread has been called. The static allocateUrls fills
 * the API_* endpoint fields, which stay null until it runs.
 */
package org.britelin.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class AsyncRequestRunner extends Thread
{
   /**
    * Result strings that doFileDownloadRequest returns and that reach the handler under
    * "emailResponse": AUTHENTICATION for HTTP 401, TIMEOUT for a socket timeout, OK after a
    * complete download.
    */
   public static final String AUTHENTICATION = "AUTHENTICATION";
   public static final String TIMEOUT = "TIMEOUT";
   public static final String OK = "OK";
   
   /**
    * These endpoint URLs stay null until allocateUrls sets each one to the host plus a path.
    */
   public static String API_CONVERSION_PROGRESS = null;
   public static String API_START_CONVERSION    = null;	
   public static String API_FEEDBACK            = null;
   public static String API_SUBSCRIBE           = null;
   public static String API_REGISTER            = null;	
   public static String API_EPUBLIST            = null;
   public static String API_REPORT_PURCHASE     = null;
   public static String API_VERIFY_PURCHASE     = null;
   public static String API_SERVER_TIME         = null;

   /**
    * Connect and read timeout, in milliseconds, for file downloads.
    */
   public static int TIME_OUT_VAL = 10000;

   /**
    * Each runner has its own stream, so stopThread closes only this runner's download.
    */
   private FileOutputStream downloadedFileStoreStream = null;
   
   /**
    * Receives the final result message and, for downloads, the progress messages too.
    */
   private Handler handler = null;

   String url  = "";
   /**
    * Message code sent to the handler; run() overwrites it with an error code on failure, so
    * originalWhat keeps the code the runner was created with.
    */
   int what    = 99;
   String httpMethod = "GET";
   boolean stopped = false;

   /**
    * Guards stopped so that the check-and-send at the end of run() cannot interleave with
    * stopThread; once stopThread returns, no final result message is posted.
    */
   Object syncObj = new Object();

   public long timeStamp = 0;
   public int  originalWhat = 0;

   public AsyncRequestRunner(String baseUrl , Handler handler , int what , Bundle params , String httpMethod)
   {
      super();
      this.handler  = handler;
      this.url     = baseUrl;
      this.what    = what;
      this.originalWhat = what;
      this.httpMethod = httpMethod;
      this.params     = params;

      Log.d("baseUrl=" + baseUrl);
      Log.d("params=" + params);
   }

   /**
    * Closing the stream makes the next write in the download loop throw, which ends the transfer.
    * The close is attempted even before any download has started, and any exception from it is
    * ignored.
    */
   public void stopThread()
   {
      synchronized(syncObj)
      {
         stopped = true;				 	
      }
      
      try
      {
         downloadedFileStoreStream.close();
      }
      catch (Exception e)
      {
      }
   }

   String emailResponse = null;

   @Override
   public void run() 
   {
      switch(what)
      {
         // Conversion requests wait a little before going to the server
         case 6:
         case 7:
         {
            try
            {
               Thread.sleep(5000);
            }
            catch (Exception e)
            {
            }
            break;
         }
         case 12:
         {
            // getBoolean yields false when the key is absent, so a missing flag takes the remote
            // path.
            boolean pauseLocally = params.getBoolean("pauseLocally");

            if (pauseLocally)
            {
               try
               {
                  Thread.sleep(1000);
               }
               catch (Exception e)
               {
               }

               // This early reply bypasses the stopped check at the end of run().
               Message msg = handler.obtainMessage(what);
               msg.setData(params);
               handler.sendMessage(msg);

               // Quickly return as we are not going to do any remote processing here
               return;
            }
            else
            { 
               // Remove the key as we do wish to send this updated flag to the server
               params.remove("pauseLocally");
            }
            break;
         }
      }

      String emailResponse = null;
      String stackTrace    = null;

      try
      {
         // An httpMethod other than GET, POST or DOWNLOADFILE makes no request and leaves the
         // response null, so the handler gets code 99.
         if (httpMethod.equals("GET"))
         {
            emailResponse = RestInterface.doHttpGetRequest(url, params);
         }
         else if (httpMethod.equals("POST"))
         {
            emailResponse = RestInterface.doHttpPostRequest(url, params);
         }
         else if (httpMethod.equals("DOWNLOADFILE"))
         {
            boolean showProgress = true;

            // Progress messages are on by default; a "showProgress" value of false turns them off.
            if (params.containsKey("showProgress"))
            {
               showProgress = params.getBoolean("showProgress");
            }

            emailResponse = doFileDownloadRequest(url, params , handler , what , showProgress);
         }
      }
      catch(Exception e)
      {
    	  // Builds a text dump of the exception followed by its stack frames, one per line.
    	  StackTraceElement[] elements = e.getStackTrace();
    	 
    	  stackTrace = e.toString() + "\n";
    	  
    	  for (int i=0; i<elements.length; i++)
    	  {
    		  stackTrace = stackTrace + elements[i] + "\n";
    	  }
    	  
         // Indicate the exception to the sender. Make sure about the message classification.

         if (e instanceof FileNotFoundException)
         {
            what = 97;
         }
         else if (e instanceof IOException)
         {
            // Get the exception message
            String msg = e.getMessage();

            // Network failures are recognised by type or by message text; e.g. an IOException
            // "Network is unreachable" gives 98, while "Connection reset" gives 99.
            if ((e instanceof UnknownHostException) || ((msg != null) && (msg.contains("Network") || msg.contains("route") || msg.contains("UnknownHost"))))
            {
               what = 98;					
            }
            else
            {
               what = 99;
            }
         }
         else
         {
            what = 99;
         }

         Log.w(e);					
      }

      // A null response with no 97 or 98 code becomes 99, even when no exception occurred.
      if ((emailResponse == null) && (what != 98) && (what != 97))
      {
         what = 99;
      }

      // Code 11 is reported as 11 even on failure, so its handler must inspect "emailResponse" or
      // "stackTrace" itself.
      if (originalWhat == 11)
      {
         what = 11;        
      }

      // The result travels in the Bundle the caller passed in, so that object gains these keys.
      if (params == null)
      {
         params = new Bundle();
      }

      params.putString("emailResponse", emailResponse);
      
      if (stackTrace != null)
      {
    	  params.putString("stackTrace", stackTrace);
      }
      
      synchronized(syncObj)
      {
         // A runner created with code 15 never posts a result message.
         if ((!stopped) && (originalWhat != 15))
         {
            Message msg = handler.obtainMessage(what);
            msg.setData(params);

            // Now we make this asynchronous call
            handler.sendMessage(msg);
         }
      }
   }

   Bundle params;


   /**
    * Downloads the URL rewritten by Utils.getReferralURL into a file chosen by what, and returns
    * OK, AUTHENTICATION or TIMEOUT, or null when params lack "file_path". Code 18 empties the
    * "file_path" directory and saves under a name built from the URL; codes 5 and 19 use
    * "file_path" as the file itself. Caught exceptions are held until both streams are closed,
    * then rethrown.
    */
   private String doFileDownloadRequest(String baseUrl , Bundle params , Handler handler , int what , boolean showProgress) throws IOException
   {								
      String emailResponse = null;

      if (params.containsKey("file_path"))
      {
         String file_path = params.getString("file_path");

         IOException   ioEx    = null;
         MalformedURLException malEx = null;
         FileNotFoundException fnfEx = null;

         // http GET method

         File file = null;

         if (what == 18)
         {
            // Lets wipe the existing stuff for a fresh start
            Utils.clearDir(file_path);

            String opds_file = baseUrl.replaceAll("[^a-zA-Z0-9.]" , "_");
            file = new File(file_path , opds_file);						
         }
         else if (what == 5)
         {
            file = new File(file_path);
         }
         else if (what == 19)
         {
            file = new File(file_path);
         }

         InputStream inputStream = null;

         try 
         {
            String modifiedURL = Utils.getReferralURL(baseUrl);

            Log.d("DevTag" , "modifiedURL " + modifiedURL);

            URL url = new URL(modifiedURL);

            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

            ucon.setConnectTimeout(TIME_OUT_VAL);
            ucon.setReadTimeout(TIME_OUT_VAL);   								

            // getResponseCode performs the request and only 401 is handled here; for other error
            // statuses getInputStream throws, for 404 a FileNotFoundException.
            int code = ucon.getResponseCode();

            if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
            {
               emailResponse = AsyncRequestRunner.AUTHENTICATION;					
            }
            else
            {
               // getContentLength gives -1 when the server sends no length; the percentage then
               // comes out negative, so no progress message is sent.
               long totalSize = ucon.getContentLength(); 
               long donwloadedSize = 0;

               //create a buffer...
               inputStream = ucon.getInputStream();
               byte[] buffer = new byte[1024];
               int bufferLength = 0; //used to store a temporary size of the buffer


               int myProgress = 0;
               int lastProgress = 0;


               // Kept in a field so stopThread can close it from another thread.
               downloadedFileStoreStream = new FileOutputStream(file);

               while ( (bufferLength = inputStream.read(buffer)) > -1 )
               {
                  //and write the contents to the file
                  downloadedFileStoreStream.write(buffer, 0, bufferLength);                               
                  donwloadedSize = donwloadedSize + bufferLength;
                  myProgress = (int )(((double )donwloadedSize / (double )totalSize) * 100);

                  // Progress is posted with the percentage as arg1 and the same what as the final
                  // result, only when it rises at least two points past the last report. With full
                  // 1024-byte reads, a 1,000,000-byte file first reports 2 after 20 reads (20,480
                  // bytes).
                  if (myProgress > lastProgress + 1)
                  {						
                     if (showProgress)
                     {
                        handler.sendMessage(handler.obtainMessage(what , myProgress, 0));
                     }
                     lastProgress = myProgress;
                  }
               } 

               emailResponse = OK;
            }
         }
         catch (MalformedURLException e)
         {
            malEx = e;
         }
         catch (java.io.FileNotFoundException e)
         {
            fnfEx = e;  									
         }
         catch (java.net.SocketTimeoutException e)
         {
            // A timeout is returned rather than thrown, so run() sees a non-null response and
            // keeps the request code.
            emailResponse = TIMEOUT;
         }
         catch (IOException e)
         {
            ioEx = e;
         }
         finally
         {
            // Both closes are attempted whatever happened; a stream that was never opened throws
            // here and the exception is ignored.
            try
            {
               downloadedFileStoreStream.close();			
            }
            catch (Exception e)
            {
            }

            try
            {
               inputStream.close();
            }
            catch (Exception e)
            {
            }
         }

         // At most one of these is set, because the more specific catch clauses take
         // MalformedURLException and FileNotFoundException before the IOException clause.
         if (ioEx != null)
         {
            throw ioEx;		
         }

         if (malEx != null)
         {
            throw malEx;
         }


         if (fnfEx != null)
         {
            throw fnfEx;
         }
         Log.d("DevTag" , "Email Res " + emailResponse );
      }

      return emailResponse;
   } 

   /**
    * Returns the name of the first account of type "com.google", or null when there is none.
    */
   public static String getAccountName(Context context)
   {
      AccountManager accountManager = AccountManager.get(context);

      Account[] accounts = accountManager.getAccountsByType("com.google");
      String name = null;

      if ((accounts != null) && (accounts.length > 0))
      {
         Account account = accounts[0];
         name = account.name;
      }

      return name;
   }

	public static void allocateUrls(String appDataDir)
	{
		 // A host read from the override file wins over the built-in host; each endpoint is that
		 // host followed by a path, and each is logged.
		 String API_HOSTNAME = getBaseApiUrlOverride(appDataDir);
		
		 if (API_HOSTNAME  == null)
		 {
			API_HOSTNAME = Utils.decrypt("grqln4('nml\"TUTerqf^g_g]ni#Wb Zn.gaa\\f");
		 }
		 
		 // Client module API
		 API_CONVERSION_PROGRESS = API_HOSTNAME + Utils.decrypt(".Aljq_kk`ecDeaXrdqp+");
		 Log.d(API_CONVERSION_PROGRESS );

		 API_START_CONVERSION = API_HOSTNAME  +  Utils.decrypt(".Qq]mn<gelZff[`n.");
		 
		 Log.d(API_START_CONVERSION );

		 API_FEEDBACK = API_HOSTNAME   +  Utils.decrypt(".Dba_\\Z[b%");
		 Log.d(API_FEEDBACK );
		
		 // Browser module
		 API_SUBSCRIBE = API_HOSTNAME  +  Utils.decrypt(".Qr^n]kaY[$");
		 Log.d(API_SUBSCRIBE );

		 API_REGISTER = API_HOSTNAME   +  Utils.decrypt(".Pbcdmm]i%");
		 Log.d(API_REGISTER );

		 API_EPUBLIST = API_HOSTNAME   +  Utils.decrypt(".Cmq]Fbkk%");
		 Log.d(API_EPUBLIST );

		 // Payment module
		 API_REPORT_PURCHASE = API_HOSTNAME + Utils.decrypt(".PbljlmHlhX\\TeV/");
		 Log.d(API_REPORT_PURCHASE);

		 API_VERIFY_PURCHASE = API_HOSTNAME + Utils.decrypt(".Tbnd`rHlhX\\TeV/");
		 Log.d(API_VERIFY_PURCHASE );

		 API_SERVER_TIME = API_HOSTNAME + Utils.decrypt(".Qbnq_kL`cZ#");
		 Log.d(API_SERVER_TIME);
	}

	 // Enabling ability to manually override
	 private static String getBaseApiUrlOverride(String appDataDir)
	 {
		 // Returns the contents of a file named ".baseurl.txt" directly inside appDataDir, or null
		 // when there is no such file or the directory cannot be listed.
		 File dir = new File(appDataDir);

		 String[] files = dir.list(); // Get list of existing files (all other work is based on it)

		 if(files != null)
		 {
			 String serverURL = null;

			 for(int tt = 0;tt < files.length;tt++) 
			 {
				 if (files[tt].equals(".baseurl.txt"))
				 {
					 // The path is built by plain concatenation, so appDataDir must end with a
					 // separator.
					 return readFromFile(appDataDir + files[tt]);
				 }
			 }
			 return serverURL;
		 }							 				 

		 return null;
	 }

	 public static String readFromFile(String file_path)
	 {
		 String info = "";

		 try
		 {
			 BufferedReader reader = new BufferedReader(new FileReader(file_path));

			 while (true)
			 {
				 String line = reader.readLine();

				 if (line == null)
				 {
					 reader.close();
					 break;
				 }
				 else
				 {
					 info = info + line;
				 }
			 }
		 }
		 catch (Exception e)
		 {
		 }

		 if (info.length() == 0)
		 {
			 info = null;
		 }

		 return info;
	 }
}
