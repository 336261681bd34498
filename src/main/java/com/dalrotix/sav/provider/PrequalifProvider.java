/*
 * Process-wide holder for the current prequalification list, with a check for whether any entry in
 * the tree carries a video URL.
 */
package com.dalrotix.sav.provider;

import com.dalrotix.sav.bean.EligibilitePrequalification;

import java.util.ArrayList;
import java.util.List;

public class PrequalifProvider {

	private static PrequalifProvider instance = null;
	private List<EligibilitePrequalification> prequalifList = new ArrayList<EligibilitePrequalification>();
	
	private PrequalifProvider() {};
	
	public static PrequalifProvider getInstance(){
		if(instance == null)
			instance = new PrequalifProvider();
		return instance;
	}

	public List<EligibilitePrequalification> getPrequalifList() {
		return prequalifList;
	}

	public void setPrequalifList(List<EligibilitePrequalification> prequalifList) {
		this.prequalifList = prequalifList;
	}
	
	public boolean hasVideoPrequalif(){
		return hasVideo(prequalifList);
	}
	
	/**
	 * Walks the list and, recursively, each entry's child list, giving true when any entry at any
	 * depth has a non-empty video URL. A null or empty list gives false, which also ends the
	 * recursion at leaves.
	 */
	private boolean hasVideo(List<EligibilitePrequalification> prequalifList) {
		boolean hasVideo = false;
		if(prequalifList != null && !prequalifList.isEmpty()) {
			for(EligibilitePrequalification prequalif : prequalifList) {
				if(prequalif.getUrlVideo() != null && prequalif.getUrlVideo().length() > 0)
					hasVideo = true;
				if(hasVideo(prequalif.getPrequalifsChilds()))
					hasVideo = true;
			}
		}
		
		return hasVideo;
	}
	
}
