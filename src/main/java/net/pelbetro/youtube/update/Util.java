/*
 * Pulls the versionCode and versionLib values out of a version XML document and returns them
 * joined as "versionCode:versionLib". The reader is first drained into a string, and an
 * XmlPullParser then walks that string. Any parser or IO failure logs a short message and returns
 * null.
 */
package net.pelbetro.youtube.update;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Util {
	private static final String TAG = "Util";
	
    /**
     * Missing tags default to "0". For example, a document with only <versionCode>12</versionCode>
     * gives "12:0". If a tag repeats, its last text wins.
     */
    public static String readXmlVersion (BufferedReader in) {
    	String s = null;

	    String apk_version = "0";
	    String jni_version = "0";
	    
		XmlPullParserFactory factory = null;  
		try {  
		    factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException e1) {
			Log.d(TAG, "XmlPullParserException");
			return s;
		}
		// With namespaces on, getName returns the local name, so a prefixed tag still matches.
		factory.setNamespaceAware(true);
		
		XmlPullParser xpp = null;
		try {
			xpp = factory.newPullParser();
		} catch (XmlPullParserException e) {
			Log.d(TAG, "XmlPullParserException");
			return s;
		}
		
		try {
            StringBuffer buf = new StringBuffer();
            String line = null;
            while((line = in.readLine()) != null) {
                buf.append(line + System.getProperty("line.separator"));
            }

            xpp.setInput(new StringReader(buf.toString()));

            // The caller's reader is closed here once its content is buffered.
            in.close();

        } catch(XmlPullParserException e) {
			Log.d(TAG, "XmlPullParserException");
			return s;
		} catch (FileNotFoundException e) {
			Log.d(TAG, "FileNotFoundException");
			return s;
		} catch (IOException e) {
			Log.d(TAG, "IOException");
			return s;
		}
		
		try {
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if(xpp.getEventType() == XmlPullParser.START_TAG){
					String thisTag = xpp.getName();
					if(thisTag.equals("versionCode")) {
						// nextText leaves the parser on the matching end tag, which the next()
						// below steps past.
						apk_version = xpp.nextText();
					}
					
					if(thisTag.equals("versionLib")) {
						jni_version = xpp.nextText();
					}
	            }	
				xpp.next();
			}
		} catch(XmlPullParserException e){
			Log.d(TAG, "XmlPullParserException");
			return s;
		} catch (IOException e) {
			Log.d(TAG, "IOException");
			return s;
		}
		
		s = apk_version+":"+jni_version;
		return s;
	}
}
