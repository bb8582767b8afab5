/*
 * Holds a social-share result: error text, platform name and state, with getShareState giving the
 * enum's ordinal, e.g. SocialShareStateBegin gives 2.
 */
package com.aldelia.plugin;

public class SocialShareResponse {
  
    public static enum SocialShareState {
        SocialShareStateNone,
        SocialShareStateUnkonw,
        SocialShareStateBegin,
        SocialShareStateSuccess,
        SocialShareStateFail,
        SocialShareStateCancelled,
        SocialShareStateSelectShow,
        SocialShareStateSelected,
        SocialShareStateSelectCancelled,
    };
	
    public String error;
    public String platform;
    public SocialShareState state;

    
    public String getError() {
		return error;
	}
    
    public String getPlatform(){
    	return platform;
    }
    
    /**
     * Throws if state was never set.
     */
    public int getShareState(){
    	return state.ordinal();
    }
}
