package se.quamedex.firectrl.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.TreeMap;

import se.quamedex.util.Base64;

public class HttpRequest
{
  public final static int BAD_REQUEST           = -1;
  public final static int NONE                  = 0;
  public final static int GET                   = 1;
  public final static int HEAD                  = 2;
  public final static int PUT                   = 3;

  /**
   * Header names are uppercased when stored, so lookups must use these uppercase constants.
   */
  public final static String REQHDR_AUTHORIZATION = "AUTHORIZATION"; // Note that these will be uppercase!
  public final static String REQHDR_USERAGENT     = "USER-AGENT";
  public final static String REQHDR_CONTENTLENGTH = "CONTENT-LENGTH"; 

  private TreeMap<String, String> mHeaders  = new TreeMap<String, String>();
  private TreeMap<String, String> mQueryArgs = new TreeMap<String, String>();
  private String    mPath                   = null;
  private int       mRequestType            = NONE;
  
  public String getPath()
  {
    return mPath;
  }
  
  public String getRequestHeader( String field )
  {
    return mHeaders.get( field );
  }
  
  public int getRequestType()
  {
    return mRequestType;
  }
  
  
  public String[] getAuthData()
  {
    String auth = mHeaders.get( REQHDR_AUTHORIZATION );
    if (auth == null || auth.startsWith( "Basic " ) == false)
    {
      return null;
    }
    
    // There is authData: either "user:passwd" or some trash data.
    // This method needs to verify that there's a colon in the string,
    // and return something. The authentication stuff does the rest.
    
    auth = auth.substring( 6 /* "Basic " */ );
    // Decoding uses the platform default charset, so non-ASCII credentials may differ between
    // hosts.
    String userPasswd = new String(Base64.decode( auth ));
    
    // A colon at index 0 means an empty user name, which is rejected like a missing colon.
    if (userPasswd == null || userPasswd.indexOf(':') <= 0)
    {
      return null;
    }
    
    // Limit 2 keeps any further colons in the password, e.g. "bob:a:b" gives "bob" and "a:b".
    return userPasswd.split( ":", 2 );
    
  }
  
  public boolean hasAuthData()
  {
    return mHeaders.containsKey( REQHDR_AUTHORIZATION );
  }
  
  /**
   * 
   * @param reader
   * @return <code>BAD_REQUEST</code> if there was a problem with parsing the input, <code>HEAD</code>,
   * <code>GET</code> or <code>PUT</code> if such a request was found, <code>NONE</code> for other methods.
   */
  public int parseRequest(BufferedReader reader)
  {
    resetRequest();
    
    try
    {
      String line = reader.readLine();
      
      if (line == null)
      {
        return BAD_REQUEST;
      }
      
      System.out.println( line );
      if (line.startsWith( "HEAD " ))
      {
        mRequestType = HEAD;
      }
      else if (line.startsWith( "GET " ))
      {
        mRequestType = GET;
      }
      else if (line.startsWith( "PUT " ))
      {
        mRequestType = PUT;
      }
      
      // The path begins at the first '/' and ends at the last space, e.g. "GET /fireworks/x
      // HTTP/1.1" gives "/fireworks/x".
      int urlPos = line.indexOf( "/" );
      int httpPos = line.lastIndexOf( " " );

      if (urlPos < 0 || httpPos < urlPos)
      {
        return BAD_REQUEST;
      }
      
      // Query arguments are split on '&'; an argument without '=' is stored with a null value.
      int queryPos = line.indexOf( "?", urlPos );
      if (queryPos > 0)
      {
        mPath = line.substring( urlPos, queryPos );
        String[] args = line.substring( queryPos + 1, httpPos ).split( "&" );
        
        for (int i = 0; i < args.length; ++i)
        {
          int eqPos = args[ i ].indexOf( "=" );
          if (eqPos >= 0)
          {
            mQueryArgs.put( args[ i ].substring( 0, eqPos ), args[ i ].substring( eqPos + 1 ) );
          }
          else
          {
            mQueryArgs.put( args[ i ], null );
          }
        }
      }
      else
      {
        mPath = line.substring( urlPos, httpPos );
      }

      // Read the header fields up to the empty line; keys are stored in uppercase.
      
      line = reader.readLine();
      while (line != null)
      {
        if (line.compareTo( "" ) == 0)
        {
          break;
        }
        // Keep the credentials out of the log.
        if (!line.toUpperCase().startsWith( REQHDR_AUTHORIZATION ))
        {
          System.out.println( line );
        }
        
        String key = null;
        String value = null;
        
        int sep = line.indexOf( ":" );
        if (sep > 0)
        {
          key = line.substring( 0, sep );
          value = line.substring( sep + 1 ).trim(); // Skip the spaces around the value...
          
          mHeaders.put( key.toUpperCase(), value );
        }
        
        line = reader.readLine();
      }
    }
    catch (IOException e)
    {
      return BAD_REQUEST;
    }
    
    return mRequestType;
  }
  
  
  private void resetRequest()
  {
    // mQueryArgs is not cleared here, so query arguments from earlier requests on the same
    // connection remain.
    mRequestType    = NONE;
    
    mHeaders.clear();
  }

}
