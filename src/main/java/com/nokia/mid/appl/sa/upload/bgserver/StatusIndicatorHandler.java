/*
 * Keeps one status-bar indicator whose icon switches between an upload image and an error image by
 * the sign of the status given to updateStatus. The indicator is created on first use. If the
 * upload image cannot be loaded it stays null and every call does nothing. errorShown records
 * which icon is set, so images are reloaded only when the icon must change.
 */
package com.nokia.mid.appl.sa.upload.bgserver;

import com.nokia.mid.ui.lcdui.Indicator;
import com.nokia.mid.ui.lcdui.IndicatorManager;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.Log;

/**
 * Simple class for showing indicator on statusbar
 */
public final class StatusIndicatorHandler {

	private IndicatorManager indicatorManager = null;
	private Indicator indicator = null;
	private boolean errorShown;
	
	/**
	 * Updates indicator status. Active means that indicator is drawn on screen,
	 * inactive not.
	 * @param status status of the indicator. Negative shows the error icon, otherwise the upload icon. 
	 */
	public final void updateStatus(int status){
		
		if(indicator == null){			
			Image icon = null;
			try{
				icon = Image.createImage("/dsi-upload.png");
			}
			catch(IOException e){
				Log.error("[StatusIndicatorHandler] error loading img: " + e); 
			}
			
			if(icon != null){
				indicator = new Indicator(1, icon);
				indicatorManager = IndicatorManager.getIndicatorManager();
				indicatorManager.appendIndicator(indicator, false);
				errorShown = false;
			}
		}
		
		if(indicator == null)
			return;
				
		// On a negative status, the first call swaps in the error icon and shows it; later calls
		// only reactivate the indicator if it was hidden.
		if(status < 0){
			if(errorShown == false){
				Image icon = null;
				try{
					icon = Image.createImage("/dsi-error.png");
				}
				catch(IOException e){
					Log.error("[StatusIndicatorHandler] error loading img: " + e); 
				}
				
				if(icon != null){
					indicator.setActive(false);
					indicator.setIcon(icon);
					indicator.setActive(true);
					
					errorShown = true;
				}
				
				return;
			}
			
			else if(indicator.getActive() == false){
				indicator.setActive(true);
				return;
			}
		} else{
			if(errorShown == true){
				Image icon = null;
				try{
					icon = Image.createImage("/dsi-upload.png");
				}
				catch(IOException e){
					Log.error("[StatusIndicatorHandler] error loading img: " + e); 
				}
				
				// The upload icon is set while the indicator is hidden, and the setIndicatorActive
				// call below shows it again.
				if(icon != null){
					indicator.setActive(false);
					indicator.setIcon(icon);
					errorShown = false;
				}
			}
			setIndicatorActive(true);
		}
	}
	

	public final void setIndicatorActive(boolean active){
		if(indicator != null && indicator.getActive() != active){
			indicator.setActive(active);
		}
	}
	
	
}
