package com.quanotra.SmartEco.Util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Helper class for file access.
 */
public final class FileUtil {
    
    private static final String LOG_TAG = FileUtil.class.getSimpleName();
    
    /**
     * Opens a file and returns its contents as an string.
     * @param aFileName path to file to open, should not be {@code null}.
     * @return an string with the contents of the file
     */
    public static final String getFileAsString( String aFileName ) {
        // Returns null for a null path or when reading fails. The failure is only logged as a
        // warning.
        String result = null;
        if ( aFileName != null ) {
            try {
                // FileReader decodes with the platform default charset.
                result = readStringFromReader( new FileReader( aFileName ) );
            }
            catch ( IOException ex ) {
                Log.w( LOG_TAG, "Error reading file " + aFileName + ": " + ex.getMessage() );
            }
        }
        
        return result;
    }
    
    /**
     * Returns string with contents of stream (will be read until end of stream).
     * @param aStream input which should not be {@code null}.
     * @return an string from stream.
     */
    public static final String getStreamAsString( InputStream aStream ) {
        // Returns null for a null stream or when reading fails.
        String result = null;
        if ( aStream != null ) {
            try {
                result = readStringFromReader( new InputStreamReader( aStream, Charset.defaultCharset() ) );
            }
            catch ( IOException ex ) {
                Log.w( LOG_TAG, "Error reading stream " + aStream.toString() + ": " + ex.getMessage() );
            }
        }
        
        return result;
    }
    
    /**
     * @param aReader an reader to read stream from.
     * @return a string representation of the stream.
     * @throws IOException
     */
    private static final String readStringFromReader( Reader aReader ) throws IOException {
        BufferedReader bufReader = new BufferedReader( aReader );
        StringBuilder stringBuilder = new StringBuilder();
        // Characters are copied as read, so line breaks stay as in the input. An empty input
        // yields an empty string.
        try {
            char[] buffer = new char[ 4096 ];
            int read;
            while ( ( read = bufReader.read( buffer ) ) != -1 ) {
                stringBuilder.append( buffer, 0, read );
            }
        }
        finally {
            bufReader.close();
        }
        
        return stringBuilder.toString();
    }
}
