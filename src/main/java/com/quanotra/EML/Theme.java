/*
 * Reference-counted Java handle to a native colour theme. Unlike the other handle classes, its
 * public constructor creates the native side directly. Colours are read and written per ColorName,
 * or loaded from a file, through native calls on mNativeID. finalize runs checkRelease and clears
 * the handle, and initIDs runs once at class initialization.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

/**
 * Theme Wrapper
 * 
 */
public class Theme implements ReferenceCountable
{ 
 private static native void initIDs(); 
 public Theme() { nativeConstructor();}  
  
 private native void nativeConstructor();
  
 /**
  * The try/finally makes super.finalize run even if checkRelease throws.
  */
 protected void finalize() throws Throwable 
 {   
  try
  {    
   this.checkRelease();    
   this.mNativeID = 0;   
  } 
  finally 
  {
   super.finalize();
  }	  
 }  

 private native void checkRelease();	 
	  
 /**
  * Starts at zero and is set back to zero by finalize; no Java code here gives it any other value.
  */
 private int mNativeID = 0; 
 /**
  * Named colour slots passed to getColor and setColor.
  */
 public enum ColorName  
 {
     ColorName_GENERAL_LAND,		 
     ColorName_GENERAL_WATER,		 
     ColorName_GENERAL_SKY,  
     
     ColorName_AREA_PARK_FOREST,    
     ColorName_AREA_BEACH,  
     ColorName_AREA_BUILT_UP,		 
     ColorName_AREA_BUILDING_FOOTPRINT,		 
     ColorName_AREA_PARKING,		 
     ColorName_AREA_OTHER,		
	    
     ColorName_ROAD_FREEWAY,    
     ColorName_ROAD_MAJOR,    
     ColorName_ROAD_NORMAL, 
     ColorName_ROAD_MINOR,  
     ColorName_ROAD_TINY,   
     ColorName_ROAD_FERRY, 
     ColorName_ROAD_PEDESTRIAN,   
     ColorName_ROAD_OTHER,  
    
     ColorName_LABEL_ROAD,
     ColorName_LABEL_PLACE,
     ColorName_LABEL_ANCHOR,				

     ColorName_MISC_RAILWAY_TRACK_A, 
     ColorName_MISC_RAILWAY_TRACK_B, 
     ColorName_MISC_COUNTRY_STATE_BORDER,   
     ColorName_MISC_ROUTE_HIGHLIGHT,				     
     ColorName_MISC_ALT_ROUTE_HIGHLIGHT,		     
     ColorName_MISC_OFFROAD_HIGHLIGHT_A,    
    
     ColorName_MISC_OFFROAD_HIGHLIGHT_B,    
     ColorName_MISC_TURN_ARROW_FILL,    
     ColorName_MISC_TURN_ARROW_BORDER_INNER,	
     ColorName_MISC_TURN_ARROW_BORDER_OUTER,	
     ColorName_MISC_ONE_WAY_ARROW
 }; 
	  
 public native Color getColor(ColorName colorName);
 public native void loadFromFile(String themeFileName, boolean localFont);
 public native void logRefCount();
 public native void retain();
 public native void release(); 
	 
 public native void setColor(ColorName cno, Color theColour); 


 static
 {
     initIDs();
 }
}
