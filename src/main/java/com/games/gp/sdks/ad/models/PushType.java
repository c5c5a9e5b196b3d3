/*
 * Maps integer codes and names to three push kinds, each holding a numeric value and a text name;
 * both parsers return Null instead of failing.
 */
package com.games.gp.sdks.ad.models;

public enum PushType {
     Null(-1,"")
    ,AD(0,"ad")
    ,Video(1,"video");

    public int value = 0;
    public String name = "";

    PushType(int _value,String _name){
    	value = _value;
    	name = _name;
    }
    
    /**
     * Only 0 and 1 map to a kind; -1, 2 or any other code gives Null.
     */
    public static PushType Parse(int _value){
    	if(_value == 0)
    		return AD;
    	if(_value == 1)
    		return Video;
    	
    	return Null;
    }
    
    public static PushType ParseType(String name){
    	PushType _type = Null;
    	
    	try{
	    	for(PushType type : PushType.values()){
		    	// Matching ignores case; a null name throws here, is caught, and Null is returned.
		    	if(name.toLowerCase().equals(type.name.toLowerCase())){
		    		_type = type;
		    		break;
		    	}
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	return _type;
    }
}
