/*
 * Serves the requests on one TLS connection: each request is parsed by HttpRequest, its Basic
 * credentials are checked by the parent daemon, and it is then handed to the GET, HEAD or PUT
 * handler. GET returns a landing page, an XML list of fireworks, a single firework file or the
 * system log. HEAD reports whether a firework path exists. PUT stores an uploaded firework file,
 * reading lines up to a closing CUELIST tag, and refuses to overwrite the firework that is
 * currently active. A handler's return value decides whether the loop in run() reads another
 * request from the same socket. The reader and writer fields are opened in run() and used by every
 * handler; they are closed in its finally block, which then notifies the daemon.
 */
package se.quamedex.firectrl.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import se.quamedex.firectrl.BUILD;
import se.quamedex.firectrl.GUI;
import se.quamedex.firectrl.SystemLog;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkInterface;
import se.quamedex.firectrl.firework.FireworkStorage;

public class FwkTransferThread extends Thread 
{ 
  // Each connection's thread formats its own dates; a SimpleDateFormat is not thread-safe.
  private final SimpleDateFormat mDateFormatter =
      new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);
  
  /**
   * Set once in the static block and sent as the Server header of every reply.
   */
  private static final String SERVERSTRING;
  
  private FireCtrl            mFireCtrl           = null;
  private FireworkStorage     mFireworkStorage    = null;
  private FwkTransferDaemon   mParentDaemon       = null;   // Daemon object
  
  private SSLSocket           mSocket             = null;   // Data socket
  private BufferedReader      mSocketReader       = null;   // Reads from socket
  private BufferedWriter      mSocketWriter       = null;   // Writes to socket

  /**
   * One parser is reused for every request on this connection, and parseRequest resets its request
   * type and headers each time.
   */
  private HttpRequest         mHttpRequest        = new HttpRequest();

  
  static
  {
    SERVERSTRING = "FireCtrl/" + BUILD.VERSION;
  }
  
  public FwkTransferThread(FireCtrl fireCtrl, FwkTransferDaemon parentDaemon, SSLSocket socket, SSLSession session, FireworkStorage fireworkStorage)
  {
    mFireCtrl         = fireCtrl;
    mParentDaemon     = parentDaemon;
    mSocket           = socket;
    mFireworkStorage  = fireworkStorage;
    // The "z" pattern then prints the zone as GMT, the zone that HTTP Date headers use.
    mDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  public void run()
  {
    try
    {
      // The streams are opened inside the try, so a failure here still reaches the finally block
      // and the daemon is still notified.
      mSocketReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), "UTF-8"));
      mSocketWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8"));
      
      int requestType = 0;
      // parseRequest returns -1 on end of stream or a malformed line and 0 for methods other than
      // GET, HEAD and PUT. Only GET (1), HEAD (2) and PUT (3) reach handleRequest, and the loop
      // keeps going only while the handler returns true.
      do
      {
        requestType = mHttpRequest.parseRequest( mSocketReader );
      } while ( requestType > 0 && handleRequest( mHttpRequest, mSocketReader, mSocketWriter ) );
    }
    catch (Exception e)
    {
      // Everything is handled by the "finally"-clause below. :-)
    }
    finally
    {
      // Either field can still be null if opening the socket streams threw an exception.
      if (mSocketReader != null)
      {
        try
        {
          mSocketReader.close();
        }
        catch (Exception e)
        {
          // ignore
        }
      }

      if (mSocketWriter != null)
      {
        try
        {
          mSocketWriter.close();
        }
        catch (Exception e)
        {
          // ignore
        }
      }
   
      // This runs on every exit path, including exceptions, so the daemon always learns that this
      // thread has ended.
      mParentDaemon.requestThreadExited(this);
    }
  }
  
  /**
   * Credentials are checked again for every request, not only the first one. getAuthData splits
   * the decoded value at its first colon, so "user:pa:ss" becomes ["user", "pa:ss"]. It returns
   * null for a missing or non-Basic header, or when no colon follows at least one character.
   */
  private boolean handleRequest(HttpRequest req, BufferedReader reader, BufferedWriter writer) throws IOException
  {
    String[] authVals = req.getAuthData();
    if (authVals == null || 
        authVals.length != 2 || 
        mParentDaemon.authenticate( authVals[0], authVals[1] ) == false)
    {
      // A false return ends the connection after the 401 reply.
      send401Unauthorized(writer);
      writer.flush();
      return false;
    }
    
    if (req.getRequestType() == HttpRequest.HEAD)
    {
      return handleHEADRequest(req, reader, writer);
    }
    else if (req.getRequestType() == HttpRequest.GET)
    {
      return handleGETRequest(req, reader, writer);
    }
    else if (req.getRequestType() == HttpRequest.PUT)
    {
      return handlePUTRequest(req, reader, writer);
    }
    
    send501NotImplemented(writer);
    writer.flush();
    
    return false;
  }
  
  /**
   * Only the firework-list reply returns true. It is the only reply here that carries a
   * Content-Length, so the client can find where the body ends on a connection that stays open.
   */
  private boolean handleGETRequest(HttpRequest req, BufferedReader reader, BufferedWriter writer) throws IOException
  {
    String path = req.getPath();

    if (req.hasAuthData() == false) 
    { 
      send401Unauthorized(writer); 
      writer.flush(); 
      return false;
    } 
      
    // ... check path
    if (path.equals( "/" ))
    {
      // Send the landing page.
      String strWwwPath = GUI.getHomeDir() + "www" + File.separator;
      
      // The page is read from the "www" folder under the application's home directory.
      sendFile(writer, strWwwPath + "index.html", "text/html");
      return false;
    }
    else if (path.startsWith( "/fireworks/" ))
    {
      // 11 is the length of "/fireworks/", so a request for exactly that path gets the whole list
      // as XML.
      if (path.length() == 11)
      {
        sendReply( writer, mFireworkStorage.getListAsXML() );
        writer.flush();
        return true;
      }
      
      // For example, "/fireworks/show.xml" gives "show.xml". If storage returns null for the name,
      // the code falls through to the 404 reply.
      String fwkname = path.substring( 11 );
      String fullpath = mFireworkStorage.getFullPath( fwkname );
      if (fullpath != null)
      {
        sendFile( writer, fullpath, "text/xml" );
        return false;
      }
    }
    else if (path.startsWith( "/syslog/" ))
    {
      ArrayList<SystemLog.Entry> log = SystemLog.copy();
      // A length of -1 leaves out Content-Length, so the log entries follow the header as a body
      // of open length.
      sendReply( writer, "200 OK", "text/plain", -1 );
      for (int i = 0; i < log.size(); ++i)
      {
        // Each entry is written with its toString(); no separator is added here.
        writer.write( log.get( i ).toString() );
      }
    
      writer.flush();
      return false;
    }
    
    send404NotFound( writer );
    writer.flush();
    return false;
  }
  
  /**
   * Handles the /fireworks/ paths the same way as GET but answers 204 with no body. The root page
   * and /syslog/ are not recognised here and get a 404.
   */
  private boolean handleHEADRequest(HttpRequest req, BufferedReader reader, BufferedWriter writer) throws IOException
  {
    String path = req.getPath();

    if (req.hasAuthData() == false) 
    { 
      send401Unauthorized(writer); 
      writer.flush(); 
      return true;
    } 
    
    // ... check path
    if (path.startsWith( "/fireworks/" ))
    {
      if (path.length() == 11)
      {
        // They're asking if there is a /fireworks/ directory. Say 'yes' (obviously!).
        send204NoContent( writer );
        writer.flush();
        return false;
      }
    
      String fwkname = path.substring( 11 );
      String fullpath = mFireworkStorage.getFullPath( fwkname );
      if (fullpath != null)
      {
        // This happens if they're asking for a specific firework file.
        send204NoContent( writer );
        writer.flush();
        return false;
      }
    }
    
    send404NotFound( writer );
    writer.flush();
    return true;
  }
  
  
  /**
   * The upload has no set length: lines are read up to and including the first line that contains
   * "</CUELIST>".
   */
  private boolean handlePUTRequest(HttpRequest req, BufferedReader reader, BufferedWriter writer) throws IOException
  {
    if (req.hasAuthData() == false) 
    { 
      send401Unauthorized(writer); 
      writer.flush(); 
      return false;
    } 

    String path = req.getPath();
    // A bare "/fireworks/" (length 11) names no file, so the request ends with no reply and a
    // false return.
    if (path == null || path.startsWith( "/fireworks/" ) == false || path.length() == 11)
    {
      return false;
    }
    

    // ... check path
    String fwkname = path.substring( 11 );
    // This keeps the upload a single path component inside the storage directory. Empty names, "."
    // and "..", any slash or backslash, and NUL are rejected.
    if (isPlainFileName( fwkname ) == false)
    {
      return false;
    }
    try
    {
      // Let's see if we already have a file for the Firework we're getting...
      File tmpFile = null;
      File curFile = null;

      String curPath = mFireworkStorage.getFullPath(fwkname, true);
      curFile = new File(curPath);

      FireworkInterface fwk = null;
      // Three cases are handled. If the file exists and is loaded, the upload is written to
      // curPath + "~" and then swapped in. If it exists but is not loaded, it is overwritten
      // directly. If it does not exist, it is created. In the two direct cases curFile is set to
      // null, so the swap step later is skipped.
      if (curFile.exists())
      {
        // Yup, we do => is it loaded?
        fwk = mFireworkStorage.getFireworkForFile( curFile );
        if (fwk != null)
        {
          if (mFireCtrl.getFirework() == fwk)
          {
            // It's the active firework: skip the uploaded data and refuse.
            String line = reader.readLine();
            // The upload is read and discarded up to the closing tag before the 409 reply is sent.
            while (line != null && line.indexOf( "</CUELIST>" ) == -1)
            {
              line = reader.readLine();
            }
            
            send409Conflict(writer);
            writer.flush();
            return false;
          }
        
          mFireworkStorage.unloadFirework( fwk );
          // write a temporary file...
          tmpFile = new File(curPath + "~");
        }
        else
        {
          // ...we can use it directly
          tmpFile = curFile;
          curFile = null;
        }
      }
      else
      {
        tmpFile = curFile;
        curFile = null;
      }

      // Creates the storage directory if it is missing, since FileOutputStream fails when the
      // parent directory does not exist.
      tmpFile.getParentFile().mkdirs();
      FileOutputStream fos = new FileOutputStream(tmpFile);
      OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
      BufferedWriter fileWriter = new BufferedWriter(osw);

      String line = reader.readLine();
      while (line != null)
      {
        // readLine strips the line endings, so each stored line is ended with CRLF whatever the
        // client sent.
        fileWriter.write(line + "\r\n");
        if (line.contains( "</CUELIST>" ))
        {
          // The marker line is kept in the file. Reading stops right after it, so any later bytes
          // on the socket are left for the next parseRequest.
          break;
        }
        line = reader.readLine();
      }

      // Closing flushes the buffered data, so the temporary file is complete before it is renamed
      // or copied.
      fileWriter.close();
      if (curFile != null)
      {
        // If we unloaded the old file, we now need to get rid of the
        // old instance of the Firework *and* replace the old file
        // with the new one we've created.
        if (fwk != null)
        {
          mFireworkStorage.del(fwk);
        }

        if (curPath != null)
        {
          // Try to rename the new file.
          File target = new File(curFile.getAbsolutePath());
          // If the rename fails, the bytes are copied over the old file instead. Opening a
          // FileOutputStream on the target truncates it first.
          if (tmpFile.renameTo(target) == false)
          {
            // It didn't help, so we copy the data into the old file.
            FileInputStream in = new FileInputStream(tmpFile);
            FileOutputStream out = new FileOutputStream(target);

            FileChannel src = in.getChannel();
            FileChannel dst = out.getChannel();

            // Copies tmpFile.length() bytes starting at offset 0 of the temporary file.
            src.transferTo(0, tmpFile.length(), dst);
            dst.close();
            src.close();
          }
        }
      }

      // Reloads storage so the uploaded file is picked up.
      mFireworkStorage.loadStoredFireworks();
      
    }
    catch (Exception e)
    {
      // Any failure while storing ends the connection with no reply.
      return false;
    }
    
    send204NoContent( writer );
    writer.flush();
    
    return true;
  }
  
  private static boolean isPlainFileName(String name)
  {
    // For example, "show.xml" is accepted, while "../x" (slash), ".." and "" are rejected.
    return name.length() > 0
        && name.indexOf( '/' ) < 0
        && name.indexOf( '\\' ) < 0
        && name.indexOf( File.separatorChar ) < 0
        && name.indexOf( '\0' ) < 0
        && name.equals( "." ) == false
        && name.equals( ".." ) == false;
  }
  
  /**
   * Unlike sendReply, this adds a WWW-Authenticate header whose realm is the host name, which
   * prompts clients to send Basic credentials.
   */
  private void send401Unauthorized(BufferedWriter writer) throws IOException
  {
    StringBuilder sb = new StringBuilder(256);
    sb.append("HTTP/1.1 401 Unauthorized\r\n");
    sb.append("Date: ").append(mDateFormatter.format( new Date()));
    sb.append("\r\n");
    sb.append("WWW-Authenticate: Basic realm=\"").append(mFireCtrl.getHostName()).append("\"");
    sb.append("\r\n");
    sb.append("Server: ").append(SERVERSTRING);
    sb.append("\r\n");
    sb.append("Connection: close\r\n");
    sb.append("Content-Type: ").append("text/html").append("\r\n\r\n");

    writer.write(sb.toString());    
  }
  
  private void send409Conflict(BufferedWriter writer) throws IOException
  {
    sendReply( writer, 409, "Conflict" );
  }
  
  /**
   * The 200 header is written only after the file has been opened. A missing file can therefore
   * still be answered with a 404, while other I/O errors end the reply silently. The body is sent
   * line by line with CRLF endings and has no Content-Length.
   */
  private void sendFile(BufferedWriter writer, String fullpath, String mimetype)
  {
    String line;
    FileReader fr = null;
    BufferedReader reader = null;

    try
    {
      File file = new File(fullpath);
      fr = new FileReader(file, StandardCharsets.UTF_8);
      reader = new BufferedReader(fr);
      writer.write("HTTP/1.1 200 OK\r\nDate: " + 
                  mDateFormatter.format(new Date()) + 
                  "\r\n" + "Server: " + SERVERSTRING + 
                  "\r\nConnection: close\r\n" + 
                  "Content-Type: " + mimetype + "\r\n\r\n");

      line = reader.readLine();
      while (line != null)
      {
        writer.write(line + "\r\n");
        line = reader.readLine();
      }
      writer.flush();
    }
    catch (FileNotFoundException fnfe)
    {
      try
      {
        send404NotFound(writer);
      }
      catch (IOException ioe)
      {
        ; // ignore!
      }
    }
    catch (IOException ioe)
    {
      ; // ignore!
    }
    finally 
    {
      // Closing the BufferedReader also closes the FileReader it wraps. The FileReader is closed
      // directly only when the BufferedReader was never created.
      if (reader !=  null)
      {
        try
        {
          reader.close();
        } 
        catch (IOException ioe) 
        {
          ; // ignore!
        }  
      } 
      else if (fr != null) 
      {
        try
        {
          fr.close();
        } 
        catch (IOException ioe) 
        {
          ; // ignore!
        }  
      }
    }
  }
  
  private void send404NotFound(BufferedWriter writer) throws IOException
  {
    sendReply(writer, 404, "Not Found");
  }

  private void send204NoContent(BufferedWriter writer) throws IOException
  {
    sendReply(writer, 204, "OK");
  }

  private void send501NotImplemented(BufferedWriter writer) throws IOException
  {
    sendReply(writer, 501, "Not Implemented");
  }


  /**
   * Sends a status line and headers with no body, for example "HTTP/1.1 404 Not Found".
   */
  private void sendReply(BufferedWriter writer, int code, String cause) throws IOException
  {
    StringBuilder sb = new StringBuilder(256);
    sb.append("HTTP/1.1 " + code + " " + cause + "\r\nDate: ");
    sb.append(mDateFormatter.format(new Date()));
    sb.append("\r\n");
    sb.append("Server: ").append(SERVERSTRING);
    sb.append("\r\n");
    sb.append("Connection: close\r\n");
    sb.append("Content-Type: ").append("text/html").append("\r\n\r\n");
    
    String str = sb.toString();
    System.out.println("Sending reply: " + str);
    writer.write( str );
  }
  
  /**
   * Content-Length counts UTF-8 bytes, not characters: "å" counts as 2. If encoding fails, the
   * header goes out without a length.
   */
  private void sendReply(BufferedWriter writer, String response) throws IOException
  {
    StringBuilder hdr = new StringBuilder(256);
    hdr.append("HTTP/1.1 200 OK\r\nDate: ");
    hdr.append(mDateFormatter.format(new Date()));
    hdr.append("\r\n");
    hdr.append("Server: ").append(SERVERSTRING);
    hdr.append("\r\n");
    hdr.append("Connection: close\r\n");
    hdr.append("Content-Type: ").append("text/xml").append("\r\n");
    
    try
    {
      byte[] rspData = response.getBytes("UTF-8");
      hdr.append("Content-Length: ").append(rspData.length);
    } 
    catch (Exception e)
    {
      ; // ignore!
    }
    
    hdr.append("\r\n\r\n");
    writer.write( hdr.toString() );
    writer.write(response);
  }

  /**
   * cause carries the whole status text, such as "200 OK". A negative len leaves out
   * Content-Length.
   */
  private void sendReply(BufferedWriter writer, String cause, String mimetype, int len) throws IOException
  {
    StringBuilder hdr = new StringBuilder(256);
    hdr.append("HTTP/1.1 ").append( cause ).append("\r\nDate: ");
    hdr.append(mDateFormatter.format(new Date()));
    hdr.append("\r\n");
    hdr.append("Server: ").append(SERVERSTRING);
    hdr.append("\r\n");
    hdr.append("Connection: close\r\n");
    hdr.append("Content-Type: ").append(mimetype).append("\r\n");
    hdr.append((len >= 0) ? ("Content-Length: " + len) : "").append("\r\n\r\n");
    
    writer.write( hdr.toString() );
  }
}
